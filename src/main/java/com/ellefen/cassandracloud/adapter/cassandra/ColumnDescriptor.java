package com.ellefen.cassandracloud.adapter.cassandra;

/**
 * What the protocol layer needs of a column: the codec of its values (of its elements, for a
 * collection part). CassandraColumn is the column of the metadata.
 */
public interface ColumnDescriptor {

	/**
	 * Returns a Codec, not a ColumnType; TypeRegistry.getCodec maps a ColumnType to its Codec.
	 */
	Codec getDataType();
}
