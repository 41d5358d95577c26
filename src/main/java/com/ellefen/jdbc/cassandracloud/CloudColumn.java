package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseData;
import com.ellefen.jdbc.cassandrabase.ColumnDescriptor;

/**
 * A result column: its description, the holder of its current value and the setter that fills
 * the holder.
 */
public class CloudColumn extends ColumnDescriptor {
	public int internalType;
	public BaseData data;
	public ColumnValueSetter valueSetter;

	/**
	 * Sets only the JDBC type; internalType, data and valueSetter start empty.
	 */
	public CloudColumn(int jdbcType) {
		type = jdbcType;
	}
}
