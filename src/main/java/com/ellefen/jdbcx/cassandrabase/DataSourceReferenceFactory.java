/*
 * Rebuilds a data source object from a JNDI Reference. getObjectInstance checks that the reference
 * names this product's data source class, creates either the class with a "40" suffix or, failing
 * that, the plain class, and passes it to populateDataSource. That method looks up each known
 * property through findRefAddr and converts its string content to the field's type. It then calls
 * implLoadProperties last, so a subclass can add its own properties or override values read here.
 * The product name, and with it the expected class name, comes from getProductName, which derives
 * it from this factory's toString().
 */
package com.ellefen.jdbcx.cassandrabase;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * This class is used for JNDI referencing of data sources.
 */
public class DataSourceReferenceFactory implements ObjectFactory
{

  /**
   * Returns null when the reference names any other class, which JNDI treats as this factory not
   * handling the reference; name, nameCtx and environment are not read.
   */
  @Override
  public Object getObjectInstance(Object obj,
                                  Name name,
                                  Context nameCtx,
                                  Hashtable<?,?> environment) throws Exception 
  {
    BaseDataSource ds = null;
    // The cast is not checked first, so an obj that is not a Reference throws ClassCastException
    // here.
    Reference ref = (Reference)obj;
    String productName = getProductName();
    // For a product name "Cassandra" this gives "com.ellefen.jdbcx.cassandra.CassandraDataSource",
    // so the package segment is the lowercased name and the class keeps its case.
    String classPrefix = "com.ellefen.jdbcx." 
                          + productName.toLowerCase() + "." 
                          + productName + "DataSource";
    
    // This comparison is exact and case-sensitive, unlike the property lookups in findRefAddr,
    // which ignore case.
    if (ref.getClassName().equals(classPrefix)) {
      try {
        // The "40" variant is preferred when it can be loaded: for the Cassandra example it first
        // tries com.ellefen.jdbcx.cassandra.CassandraDataSource40. newInstance needs an accessible
        // no-argument constructor, and a loaded class that is not a BaseDataSource fails at the
        // cast.
        ds = (BaseDataSource)Class.forName(classPrefix + "40").newInstance();
      } catch (ClassNotFoundException e) {
        // Only ClassNotFoundException leads to this fallback; instantiation or access errors from
        // the first attempt propagate to the caller.
        ds = (BaseDataSource)Class.forName(classPrefix).newInstance();
      }
      populateDataSource(ref,ds);
    }
    return ds;
  }
  
  /**
   * Every property is optional, and a missing address leaves the field's existing value. Each
   * address's content is cast to String, so a non-string address throws ClassCastException.
   * Numeric properties throw NumberFormatException on text such as "ten", which propagates out of
   * getObjectInstance.
   */
  private final void populateDataSource(Reference ref,BaseDataSource ds)
  {
    RefAddr rf = findRefAddr(ref,"databaseName");
    if (rf != null) 
    { ds.databaseName = (String)rf.getContent(); }   
  
    rf = findRefAddr(ref,"dataSourceName");
    if (rf != null) 
    { ds.dataSourceName = (String)rf.getContent(); }   
   
    rf = findRefAddr(ref,"description");
    if (rf != null) 
    { ds.description = (String)rf.getContent(); }   
 
    // User, password and JDBCBehavior go through setters rather than direct field writes, so
    // whatever those setters do also runs here.
    rf = findRefAddr(ref,"password");
    if (rf != null) 
    { ds.setPassword((String)rf.getContent()); }   

    rf = findRefAddr(ref,"portNumber");
    if (rf != null) 
    { ds.portNumber = (String)rf.getContent(); }   

    rf = findRefAddr(ref,"roleName");
    if (rf != null) 
    { ds.roleName = (String)rf.getContent(); }   

    rf = findRefAddr(ref,"serverName");
    if (rf != null) 
    { ds.serverName = (String)rf.getContent(); }   

    rf = findRefAddr(ref,"user");
    if (rf != null) 
    { ds.setUser((String)rf.getContent()); }   
    
    rf = findRefAddr(ref,"spyAttributes");
    if (rf != null) 
    { ds.spyAttributes = (String)rf.getContent(); }   

    rf = findRefAddr(ref,"loginTimeout");
    // Integer.parseInt accepts an optional sign but no surrounding spaces, so "30" parses and "
    // 30" throws; the same holds for every int property below.
    if (rf != null) 
    { ds.loginTimeout = Integer.parseInt((String)rf.getContent()); }   

    rf = findRefAddr(ref,"alternateServers");
    if (rf != null) 
    { ds.alternateServers = (String)rf.getContent(); }   

    rf = findRefAddr(ref,"connectionRetryCount");
    // new Integer parses the text the same way as Integer.parseInt; connectionRetryCount,
    // bulkLoadBatchSize and catalogOptions are set this way.
    if (rf != null) 
    { ds.connectionRetryCount = new Integer((String)rf.getContent()); }   

    rf = findRefAddr(ref,"connectionRetryDelay");
    if (rf != null) 
    { ds.connectionRetryDelay = Integer.parseInt((String)rf.getContent()); }  
    
    rf = findRefAddr(ref,"loadBalancing");
    // Boolean.parseBoolean yields true only for "true" in any case, so "yes" or "1" set false;
    // every boolean property in this method behaves the same.
    if (rf != null) 
    { ds.loadBalancing = Boolean.parseBoolean((String)rf.getContent()); }   

    rf = findRefAddr(ref,"JavaDoubleToString");
    if (rf != null) 
    { ds.javaDoubleToString = Boolean.parseBoolean((String)rf.getContent()); }   

    rf = findRefAddr(ref,"enableBulkLoad");
    if (rf != null) 
    { ds.enableBulkLoad = Boolean.parseBoolean((String)rf.getContent()); }   

    rf = findRefAddr(ref,"bulkLoadBatchSize");
    if (rf != null) 
    { ds.bulkLoadBatchSize = new Integer((String)rf.getContent()); }   

    rf = findRefAddr(ref,"JDBCBehavior");
    if (rf != null) 
    { ds.setJDBCBehavior(Integer.parseInt((String)rf.getContent())); }
  
    rf = findRefAddr(ref,"batchPerformanceWorkaround");
    if (rf != null) 
    { ds.batchPerformanceWorkaround = Boolean.parseBoolean((String)rf.getContent()); }

    rf = findRefAddr(ref,"registerStatementPoolMonitorMBean");
    if (rf != null) 
    { ds.registerStatementPoolMonitorMBean = Boolean.parseBoolean((String)rf.getContent()); }

    rf = findRefAddr(ref,"maxPooledStatements");
    if (rf != null) 
    { ds.maxPooledStatements = Integer.parseInt((String)rf.getContent()); }

    rf = findRefAddr(ref,"importStatementPool");
    if (rf != null) 
    { ds.importStatementPool = (String)rf.getContent(); }           
 
    //Connection Pool Properties
    rf = findRefAddr(ref,"initialPoolSize");
    if (rf != null) 
    { ds.initialPoolSize = Integer.parseInt((String)rf.getContent()); }
    
    rf = findRefAddr(ref,"minPoolSize");
    if (rf != null) 
    { ds.minPoolSize = Integer.parseInt((String)rf.getContent()); }

    rf = findRefAddr(ref,"maxPoolSize");
    if (rf != null) 
    { ds.maxPoolSize = Integer.parseInt((String)rf.getContent()); }
    
    rf = findRefAddr(ref,"maxIdleTime");
    if (rf != null) 
    { ds.maxIdleTime = Integer.parseInt((String)rf.getContent()); }

    rf = findRefAddr(ref,"propertyCycle");
    if (rf != null) 
    { ds.propertyCycle = Integer.parseInt((String)rf.getContent()); }

    rf = findRefAddr(ref,"insensitiveResultSetBufferSize");
    if (rf != null) 
    { ds.insensitiveResultSetBufferSize = Integer.parseInt((String)rf.getContent()); }

    rf = findRefAddr(ref,"extendedOptions");
    if (rf != null) 
    { ds.extendedOptions = (String)rf.getContent(); }

    rf = findRefAddr(ref,"resultsetMetaDataOptions");
    if (rf != null) 
    { ds.resultsetMetaDataOptions = Integer.parseInt((String)rf.getContent()); }

    rf = findRefAddr(ref,"initializationString");
    if (rf != null) 
    { ds.initializationString = (String)rf.getContent(); }
  
    rf = findRefAddr(ref,"loadLibraryPath");
    if (rf != null) 
    { ds.loadLibraryPath = (String)rf.getContent(); }
    
    rf = findRefAddr(ref,"applicationName");
    if (rf != null) 
    { ds.applicationName = (String)rf.getContent(); }

    rf = findRefAddr(ref,"clientHostName");
    if (rf != null) 
    { ds.clientHostName = (String)rf.getContent(); }

    rf = findRefAddr(ref,"clientUser");
    if (rf != null) 
    { ds.clientUser = (String)rf.getContent(); }

    rf = findRefAddr(ref,"accountingInfo");
    if (rf != null) 
    { ds.accountingInfo = (String)rf.getContent(); }

    rf = findRefAddr(ref,"programID");
    if (rf != null) 
    { ds.programID = (String)rf.getContent(); }

    rf = findRefAddr(ref,"workarounds");
    if (rf != null) 
    { ds.workarounds = Integer.parseInt((String)rf.getContent()); }

    rf = findRefAddr(ref,"convertNull");
    if (rf != null) 
    { ds.convertNull = Integer.parseInt((String)rf.getContent()); }

    rf = findRefAddr(ref,"queryTimeout");
    if (rf != null) 
    { ds.queryTimeout = Integer.parseInt((String)rf.getContent()); }

    rf = findRefAddr(ref,"failoverMode");
    if (rf != null) 
    { ds.failoverMode = (String)rf.getContent(); }

    rf = findRefAddr(ref,"failoverGranularity");
    if (rf != null) 
    { ds.failoverGranularity = (String)rf.getContent(); }

    rf = findRefAddr(ref,"failoverPreconnect");
    if (rf != null) 
    { ds.failoverPreconnect = Boolean.parseBoolean((String)rf.getContent()); }   

    // An explicit catalogOptions value takes precedence; catalogIncludesSynonyms is read only when
    // catalogOptions is absent.
    rf = findRefAddr(ref,"catalogOptions");
    if (rf != null) 
    { ds.catalogOptions = new Integer((String)rf.getContent()); }
    else {
        rf = findRefAddr(ref,"catalogIncludesSynonyms");
        if (rf != null)
        {
        	String value = (String)rf.getContent();
        	// Only "false" in any case maps to 0; any other value, such as "true" or "no", maps to
        	// 2.
        	if(value.equalsIgnoreCase("FALSE")) ds.catalogOptions = 0;
        	else ds.catalogOptions = 2;	
        }
    }
    
    //Encryption
    rf = findRefAddr(ref, "cryptoProtocolVersion");
    if (rf != null) 
    { ds.cryptoProtocolVersion = (String)rf.getContent(); }

    //Encryption - Kerberos   
    rf = findRefAddr(ref, "servicePrincipalName");
    if (rf != null) 
    { ds.servicePrincipalName = (String)rf.getContent(); }
    
    rf = findRefAddr(ref, "loginConfigName");
    if (rf != null) 
    { ds.loginConfigName = (String)rf.getContent(); }
    
    rf = findRefAddr(ref, "randomGenerator");
    if (rf != null) 
    { ds.randomGenerator = (String)rf.getContent(); }
    
    rf = findRefAddr(ref, "secureRandomAlgorithm");
    if (rf != null) 
    { ds.secureRandomAlgorithm = (String)rf.getContent(); }

    rf = findRefAddr(ref, "hostNameInCertificate");
    if (rf != null) 
    { ds.hostNameInCertificate = (String)rf.getContent(); }

    rf = findRefAddr(ref,"isTLSTunnel");
    if (rf != null) 
    { ds.isTLSTunnel = Boolean.parseBoolean((String)rf.getContent()); }   

	//mTLS 
    rf = findRefAddr(ref,"keyPassword");
    if (rf != null) 
    { ds.keyPassword = (String)rf.getContent(); }

    rf = findRefAddr(ref,"keystore");
    if (rf != null) 
    { ds.keystore = (String)rf.getContent(); }

    rf = findRefAddr(ref,"keystorePassword");
    if (rf != null) 
    { ds.keystorePassword = (String)rf.getContent(); }

    rf = findRefAddr(ref,"truststore");
    if (rf != null) 
    { ds.truststore = (String)rf.getContent(); }

    rf = findRefAddr(ref,"truststorePassword");
    if (rf != null) 
    { ds.truststorePassword = (String)rf.getContent(); }

    // System Proxy 
    rf = findRefAddr(ref,"proxyHost");
    if (rf != null) 
    { ds.proxyHost = (String)rf.getContent(); }

    rf = findRefAddr(ref,"proxyPort");
    if (rf != null) 
    { ds.proxyPort = Integer.parseInt((String)rf.getContent()); }

    rf = findRefAddr(ref,"proxyUser");
    if (rf != null) 
    { ds.proxyUser = (String)rf.getContent(); }

    rf = findRefAddr(ref,"proxyPassword");
    if (rf != null) 
    { ds.proxyPassword = (String)rf.getContent(); }

    // Access Token  
    rf = findRefAddr(ref,"entraAccessToken");
    if (rf != null) 
    { ds.entraAccessToken = (String)rf.getContent(); }

    rf = findRefAddr(ref,"useSystemProxyOptions");
    if (rf != null) 
    { ds.useSystemProxyOptions = Boolean.parseBoolean((String)rf.getContent()); }   

    rf = findRefAddr(ref,"validateIsClosed");
    if (rf != null) 
    { ds.validateIsClosed = Boolean.parseBoolean((String)rf.getContent()); }   

    rf = findRefAddr(ref,"validateServerCertificate");
    if (rf != null) 
    { ds.validateServerCertificate = Boolean.parseBoolean((String)rf.getContent()); }

    // Give product specific datasources a chance to load any 
    // additional properties
    implLoadProperties(ref, ds);
  }
  
  // Override in subclasses if there are additional properties
  protected void implLoadProperties(Reference ref, BaseDataSource ds)
  {
    
  }
  
  /**
   * Passes toString() to ClassNames.removeSuffix with the suffix "DataSourceFactory".
   * getObjectInstance builds the expected class name from this result, so a subclass whose
   * toString() does not follow that naming matches no reference.
   */
  public String getProductName() 
  {
    // By convention the subclasses all have names that start with the
    // productName and end in DataSourceFactory.
    String name = this.toString();
    return com.ellefen.jdbc.cassandrabase.ClassNames.removeSuffix(name,
        "DataSourceFactory");
  }

  /**
   * Scans the reference's addresses in order and compares type names case-insensitively, so
   * "PortNumber" matches "portNumber". With duplicate types the first one wins, and null means the
   * property is absent.
   */
  protected final RefAddr findRefAddr(Reference ref,String fieldName)
  {
    int addrCnt = ref.size();
    for (int i = 0; i < addrCnt; i++)
    {
      RefAddr rAddr = ref.get(i);
      if (rAddr.getType().equalsIgnoreCase(fieldName))
        return rAddr;
    }
    return null;
  }

}
