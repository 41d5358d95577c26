package com.ellefen.cassandracloud.adapter.metadata;

/**
 * The native metadata behind the schemas of one SQL view.
 */
public class MetadataContext {

	static String revision = "$Revision$";

	private final NativeMetadata nativeMetadata;

	/**
	 * NameBuilder.build shares one context among all the schemas it creates.
	 */
	public MetadataContext(NativeMetadata nativeMetadata) {
		this.nativeMetadata = nativeMetadata;
	}

	public NativeMetadata getNativeMetadata() {
		return nativeMetadata;
	}
}
