package com.ellefen.cassandracloud.adapter.metadata;

/**
 * A named package of a schema of the SQL view.
 */
public class PackageMetadata extends MetadataElement {

	static String revision = "$Revision$";

	/**
	 * A package carries only its name.
	 */
	public PackageMetadata(String name) {
		this.name = name;
	}
}
