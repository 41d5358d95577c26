/*
 * Sets the JDBC meta-data values for a Cassandra connection on top of the generic cloud meta-data.
 * The constructor runs the superclass setup first, then overwrites selected fields: version
 * numbers parsed from the server version string, product name, feature flags, name-length limits
 * and the keyword list.
 */
package com.ellefen.jdbc.cassandra;

import com.ellefen.jdbc.cassandracloud.CloudConnection;
import com.ellefen.jdbc.cassandracloud.CloudDatabaseMetaData;

import java.sql.SQLException;

/**
 * <p>
 * Sets up the Cassandra-specific database meta-data values.
 *
 */

public class CassandraDatabaseMetaData extends CloudDatabaseMetaData
{
  
  /**
   * Create a Cassandra meta-data object for a connection.
   *
   * @param conn The connection to which this meta-data object belongs.
   */
  public CassandraDatabaseMetaData(CloudConnection conn)
    throws SQLException
  {
    // Every assignment below overrides a superclass value, so it must stay after this call.
    super(conn);
    
    // Split the version info
    databaseVersion = conn.getServerInfo().getVersionString();
    // At least two dot-separated numeric parts are needed: "3.11.4" gives major 3 and minor 11. A
    // single part throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
    // NumberFormatException.
    String[] versionnumbers = databaseVersion.split("\\."); //$NON-NLS-1$

    majorVersion = Integer.parseInt(versionnumbers[0]);
    minorVersion = Integer.parseInt(versionnumbers[1]);
    
    // Adjust Generic Feature Support
    productName = "Apache Cassandra";
    supportsMixedCaseIdentifiers = Boolean.FALSE;
    storesMixedCaseIdentifiers = Boolean.TRUE;
    supportsAlterTableAddColumn = Boolean.FALSE;
    supportsBatchUpdates = Boolean.FALSE;


    maxColumnNameLength = MAX_IDENTIFIER_LENGTH;
    // Zero is the JDBC meta-data convention for no known limit.
    maxCatalogNameLength = ZERO_INTEGER;
    supportsSavepoints = Boolean.FALSE;

    // Comma-separated with no spaces, and no trailing comma after the last entry.
    sqlKeywords = "ADD," +
	"AGGREGATE," +
	"ALLOW," +
	"ALTER," +
	"AND," +
	"ANY," +
	"APPLY," +
	"ASC," +
	"AUTHORIZE," +
	"BATCH," +
	"BEFORE," +
	"BEGIN," +
	"BIGINT," +
	"BINARY," +
	"BY," +
	"CACHED," +
	"COLUMNFAMILY," +
	"CREATE," +
	"DATETIME," +
	"DELETE," +
	"DESC," +
	"DROP," +
	"EACH_QUORUM," +
	"ENTRIES," +
	"FROM," +
	"FULL," +
	"GRANT," +
	"IF," +
	"IN," +
	"INDEX," +
	"INET," +
	"INFINITY," +
	"INSERT," +
	"INTO," +
	"KEYSPACE," +
	"KEYSPACES," +
	"LIMIT," +
	"LOCAL_ONE," +
	"LOCAL_QUORUM," +
	"LONGVARBINARY," +
	"LONGVARCHAR," +
	"MATERIALIZED," +
	"MODIFY," +
	"NAN," +
	"NORECURSIVE," +
	"NOT," +
	"OBJECT," +
	"OF," +
	"ON," +
	"ONE," +
	"ORDER," +
	"OTHER," +
	"PARTITION," +
	"PASSWORD," +
	"PER," +
	"PRIMARY," +
	"QUORUM," +
	"RENAME," +
	"REVOKE," +
	"SAVEPOINT," +
	"SCHEMA," +
	"SELECT," +
	"SET," +
	"TABLE," +
	"TEMP," +
	"TEXT," +
	"TIME," +
	"TINYINT," +
	"THREE," +
	"TO," +
	"TOKEN," +
	"TOP," +
	"TRIGGER," +
	"TRUNCATE," +
	"TWO," +
	"UNLOGGED," +
      "UPDATE," +
	"USE," +
	"USING," +
      "VARBINARY," +
	"VARCHAR_IGNORECASE," +
      "VIEW," +
	"WHERE," +
	"WITH";


  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Fields
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  private static String footprint= "$Revision$";
  
  /**
   * The limit reported for column names.
   */
  static final int MAX_IDENTIFIER_LENGTH = 48;

  //used internally
  final static Integer ZERO_INTEGER= new Integer(0); 

}
