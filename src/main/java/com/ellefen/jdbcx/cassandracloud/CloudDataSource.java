package com.ellefen.jdbcx.cassandracloud;

import com.ellefen.jdbcx.cassandrabase.BaseDataSource;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * A data source of a cloud product; it adds the schema definition to the JNDI Reference.
 */
public class CloudDataSource extends BaseDataSource {
	private static final long serialVersionUID = 1L;

	protected int mode;
	public String schemaDefinition;

	@Override
	protected void implAddProperties(Reference ref) {
		// A null schema definition leaves the entry out of the Reference.
		if (schemaDefinition != null)
			ref.add(new StringRefAddr("schemadefinition", schemaDefinition));
	}
}
