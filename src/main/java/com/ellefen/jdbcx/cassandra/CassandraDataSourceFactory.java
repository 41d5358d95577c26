/*
 * Restores a CassandraDataSource from a JNDI Reference. The base factory loads the shared
 * properties first, and then each Cassandra key found in the reference overwrites the matching
 * field. Keys that are absent leave the field at its constructor or initializer default.
 */
package com.ellefen.jdbcx.cassandra;

import com.ellefen.jdbcx.cassandrabase.BaseDataSource;
import com.ellefen.jdbcx.cassandracloud.CloudDataSourceFactory;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Restores the properties of a CassandraDataSource from a JNDI Reference.
 */

public class CassandraDataSourceFactory extends CloudDataSourceFactory {
	private static String footprint = "$Revision$";

	protected void implLoadProperties(Reference ref, BaseDataSource base_ds) {
		super.implLoadProperties(ref, base_ds);
		// The data source passed in must be a CassandraDataSource, or this cast throws
		// ClassCastException.
		CassandraDataSource cds = (CassandraDataSource) base_ds;
		RefAddr val;

		if ((val = ref.get("keyspacename")) != null)
			cds.keyspaceName = (String) val.getContent();
		if ((val = ref.get("authenticationmethod")) != null)
			cds.authenticationMethod = (String) val.getContent();
		// schemadefinition is taken only when no schema definition is set yet, so an existing
		// value is kept.
		if (cds.schemaDefinition == null && (val = ref.get("schemadefinition")) != null)
			cds.schemaDefinition = (String) val.getContent();
		// Integer.parseInt throws NumberFormatException on a non-numeric entry.
		if ((val = ref.get("nativefetchsize")) != null)
			cds.nativeFetchSize = Integer.parseInt((String) val.getContent());
		if ((val = ref.get("readconsistency")) != null)
			cds.readConsistency = (String) val.getContent();
		if ((val = ref.get("writeconsistency")) != null)
			cds.writeConsistency = (String) val.getContent();
		if ((val = ref.get("serviceprincipalname")) != null)
			cds.servicePrincipalName = (String) val.getContent();
		if ((val = ref.get("loginconfigname")) != null)
			cds.loginConfigName = (String) val.getContent();
		// Fields are assigned directly, so the setter's replacement of null with noEncryption is
		// not applied here.
		if ((val = ref.get("encryptionMethod")) != null)
			cds.encryptionMethod = (String) val.getContent();
		if ((val = ref.get("keyStore")) != null)
			cds.keyStore = (String) val.getContent();
		if ((val = ref.get("keyStorePassword")) != null)
			cds.keyStorePassword = (String) val.getContent();
		if ((val = ref.get("keyPassword")) != null)
			cds.keyPassword = (String) val.getContent();
		if ((val = ref.get("trustStore")) != null)
			cds.trustStore = (String) val.getContent();
		if ((val = ref.get("trustStorePassword")) != null)
			cds.trustStorePassword = (String) val.getContent();
		// Boolean.parseBoolean gives true only for true in any letter case; any other text, such
		// as yes, gives false.
		if ((val = ref.get("validateServerCertificate")) != null)
			cds.validateServerCertificate = Boolean
					.parseBoolean((String) val.getContent());
		if ((val = ref.get("hostNameInCertificate")) != null)
			cds.hostNameInCertificate = (String) val.getContent();
		if ((val = ref.get("secureconnectbundle")) != null)
			cds.secureConnectBundle = (String) val.getContent();

	}
}
