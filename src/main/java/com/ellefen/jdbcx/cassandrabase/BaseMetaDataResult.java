package com.ellefen.jdbcx.cassandrabase;

import java.sql.DatabaseMetaData;

/**
 * Base of a result that holds a connection's DatabaseMetaData and a log writer until it is
 * disposed.
 */
public class BaseMetaDataResult {

  protected DatabaseMetaData metaData;
  protected LogWriter logWriter;

  /**
   * The fields stay null until init; subclasses must not use them after dispose.
   */
  protected void init(DatabaseMetaData metaData, LogWriter logWriter) {
    this.metaData = metaData;
    this.logWriter = logWriter;
  }

  /**
   * Gives up the metadata and the log writer; later calls do nothing.
   */
  protected void dispose() {
    metaData = null;
    logWriter = null;
  }
}
