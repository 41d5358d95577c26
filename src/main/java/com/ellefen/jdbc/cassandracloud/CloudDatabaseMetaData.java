package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.DatabaseMetaDataBase;

import java.sql.SQLException;

/**
 * DatabaseMetaData of the cloud engine; the product class sets the values of its server.
 */
public class CloudDatabaseMetaData extends DatabaseMetaDataBase {
	public CloudDatabaseMetaData(CloudConnection connection) throws SQLException {
		super(connection);
	}
}
