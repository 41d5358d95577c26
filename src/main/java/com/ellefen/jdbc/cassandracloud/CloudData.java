package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;
import com.ellefen.jdbc.cassandrabase.BaseData;

/**
 * Holder of a column's current value: setValue converts the engine value to the Java class of
 * the column's JDBC type; null stays null.
 */
abstract class CloudData extends BaseData implements ColumnValueSetter {
	final CloudConnection connection;

	CloudData(BaseConnection connection) {
		// Takes the product connection wrapped inside the base connection; that connection must be
		// a CloudConnection.
		this.connection = (CloudConnection) connection.implConnection;
	}

	@Override
	public void setValue(Object engineValue) {
		// convert never sees null, so the subclasses need no null check.
		value = (engineValue == null) ? null : convert(engineValue);
	}

	abstract Object convert(Object engineValue);
}
