/*
 * Adds no writing methods; it offers XmlWriter's helpers plus a VERSION constant.
 */
package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.adapter.ErrorFactory;

public class NativeWriter extends XmlWriter {
	static String revision = "$Revision$";

	public final static int VERSION = 2;

	public NativeWriter(ErrorFactory errors) {
		super(errors);
	}

}
