package com.ellefen.jdbcx.cassandracloud;

import com.ellefen.jdbcx.cassandrabase.DataSourceReferenceFactory;

/**
 * Builds a cloud product's data source from its JNDI Reference; the product factory reads the
 * product's properties.
 */
public class CloudDataSourceFactory extends DataSourceReferenceFactory {
}
