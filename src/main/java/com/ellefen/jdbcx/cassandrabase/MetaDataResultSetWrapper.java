/*
 * Wraps database metadata and a log writer through the inherited init, and calls the inherited
 * dispose when finalized.
 */
package com.ellefen.jdbcx.cassandrabase;

import java.sql.DatabaseMetaData;

public class MetaDataResultSetWrapper extends BaseMetaDataResult {
  private static String footprint = "$Revision$";
  
  public MetaDataResultSetWrapper(DatabaseMetaData metaData,LogWriter logwriter) {
    init(metaData,logwriter);
  }

  @Override
  protected void finalize() throws Throwable {
    super.dispose();
  }

}
