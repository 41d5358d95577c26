/*
 * Answers JDBC metadata for a driver with forward-only, read-only cursors and no transactions,
 * mostly as fixed constants. A handful of answers read protected fields that a product subclass
 * may assign after construction, with defaults already in place, and the URL, user and driver name
 * come from the DriverInfo held by the ImplConnection. Every catalog query that would return a
 * ResultSet throws the SQLFeatureNotSupportedException built by ExceptionFactory.notSupported,
 * naming the method, unless a subclass overrides it.
 */
package com.ellefen.jdbc.cassandrabase;

import static com.ellefen.jdbc.cassandrabase.ExceptionFactory.notSupported;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * DatabaseMetaData of a connection: the product layers set the protected fields, the catalog
 * queries are theirs to answer.
 */
public class DatabaseMetaDataBase implements DatabaseMetaData {
	/**
	 * Source of the Connection returned by getConnection and of the DriverInfo behind getURL,
	 * getUserName and getDriverName; that DriverInfo is assigned in ImplConnection.open, so those
	 * three need open to have run.
	 */
	protected final ImplConnection connection;
	/**
	 * Product name and version text stay null, and the major and minor versions 0, until a
	 * subclass assigns them.
	 */
	protected String databaseVersion;
	protected String productName;
	/**
	 * Returned as is by getSQLKeywords, which JDBC defines as a comma-separated list of keywords
	 * beyond SQL:2003.
	 */
	protected String sqlKeywords = "";
	protected int majorVersion;
	protected int minorVersion;
	/**
	 * The capability fields are boxed and unboxed on return, so a subclass that sets one to null
	 * makes its getter throw NullPointerException.
	 */
	protected Boolean supportsMixedCaseIdentifiers = Boolean.FALSE;
	/**
	 * With the default false, storesUpperCaseIdentifiers reports true.
	 */
	protected Boolean storesMixedCaseIdentifiers = Boolean.FALSE;
	/**
	 * These fields are read only by their matching supports methods, so assigning the field is
	 * enough to change the answer a tool sees.
	 */
	protected Boolean supportsAlterTableAddColumn = Boolean.FALSE;
	protected Boolean supportsBatchUpdates = Boolean.TRUE;
	protected Boolean supportsSavepoints = Boolean.FALSE;
	/**
	 * Zero defaults; a subclass assigns a real limit, which getMaxColumnNameLength and
	 * getMaxCatalogNameLength unbox.
	 */
	protected Integer maxColumnNameLength = 0;
	protected Integer maxCatalogNameLength = 0;

	public DatabaseMetaDataBase(ImplConnection connection) {
		this.connection = connection;
	}

	/**
	 * Both wrapper methods hand the check to WrapperHelper with this metadata object as the
	 * candidate.
	 */
	public boolean isWrapperFor(Class<?> iface) {
		return WrapperHelper.isWrapperFor(iface, this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return WrapperHelper.unwrapOrFail(iface, this);
	}

	/**
	 * All tables are selectable, but no procedures are callable, in line with
	 * supportsStoredProcedures returning false.
	 */
	public boolean allProceduresAreCallable() throws SQLException { return false; }
	public boolean allTablesAreSelectable() throws SQLException { return true; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
	/**
	 * The row-change detection and visibility answers are false for every result set type passed
	 * in.
	 */
	public boolean deletesAreDetected(int p0) throws SQLException { return false; }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
	/**
	 * Each ResultSet-returning catalog query, like this one, throws the exception from
	 * notSupported: SQLSTATE 0A000, vendor code 6201, with a message naming the method, such as
	 * DatabaseMetaData.getAttributes.
	 */
	public ResultSet getAttributes(String p0, String p1, String p2, String p3) throws SQLException { throw notSupported("DatabaseMetaData.getAttributes"); }
	public ResultSet getBestRowIdentifier(String p0, String p1, String p2, int p3, boolean p4) throws SQLException { throw notSupported("DatabaseMetaData.getBestRowIdentifier"); }
	/**
	 * An empty separator, with isCatalogAtStart false and catalogs allowed in no statement kind,
	 * tells tools not to qualify names with a catalog.
	 */
	public String getCatalogSeparator() throws SQLException { return ""; }
	public String getCatalogTerm() throws SQLException { return "catalog"; }
	public ResultSet getCatalogs() throws SQLException { throw notSupported("DatabaseMetaData.getCatalogs"); }
	public ResultSet getClientInfoProperties() throws SQLException { throw notSupported("DatabaseMetaData.getClientInfoProperties"); }
	public ResultSet getColumnPrivileges(String p0, String p1, String p2, String p3) throws SQLException { throw notSupported("DatabaseMetaData.getColumnPrivileges"); }
	public ResultSet getColumns(String p0, String p1, String p2, String p3) throws SQLException { throw notSupported("DatabaseMetaData.getColumns"); }
	/**
	 * Returns the JDBC-facing BaseConnection the ImplConnection was opened for, not the
	 * ImplConnection itself; null if open has not run.
	 */
	public Connection getConnection() throws SQLException { return connection.baseConnection; }
	public ResultSet getCrossReference(String p0, String p1, String p2, String p3, String p4, String p5) throws SQLException { throw notSupported("DatabaseMetaData.getCrossReference"); }
	public int getDatabaseMajorVersion() throws SQLException { return majorVersion; }
	public int getDatabaseMinorVersion() throws SQLException { return minorVersion; }
	public String getDatabaseProductName() throws SQLException { return productName; }
	public String getDatabaseProductVersion() throws SQLException { return databaseVersion; }
	/**
	 * TRANSACTION_NONE agrees with supportsTransactions returning false and with
	 * supportsTransactionIsolationLevel accepting only this level.
	 */
	public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
	/**
	 * The driver version answers come from DriverInfo's constants, so with MAJOR_VERSION 1 and
	 * MINOR_VERSION 0 getDriverVersion gives "1.0"; these two getters declare no SQLException, as
	 * the interface allows.
	 */
	public int getDriverMajorVersion() { return DriverInfo.MAJOR_VERSION; }
	public int getDriverMinorVersion() { return DriverInfo.MINOR_VERSION; }
	/**
	 * The product text from DriverInfo followed by " JDBC Driver", the same wording
	 * DriverInfo.getVersion uses.
	 */
	public String getDriverName() throws SQLException { return connection.properties.getProduct() + " JDBC Driver"; }
	public String getDriverVersion() throws SQLException { return DriverInfo.MAJOR_VERSION + "." + DriverInfo.MINOR_VERSION; }
	public ResultSet getExportedKeys(String p0, String p1, String p2) throws SQLException { throw notSupported("DatabaseMetaData.getExportedKeys"); }
	public String getExtraNameCharacters() throws SQLException { return ""; }
	public ResultSet getFunctionColumns(String p0, String p1, String p2, String p3) throws SQLException { throw notSupported("DatabaseMetaData.getFunctionColumns"); }
	public ResultSet getFunctions(String p0, String p1, String p2) throws SQLException { throw notSupported("DatabaseMetaData.getFunctions"); }
	/**
	 * Double quotes mark quoted identifiers, whose case is kept as written per
	 * storesMixedCaseQuotedIdentifiers.
	 */
	public String getIdentifierQuoteString() throws SQLException { return "\""; }
	public ResultSet getImportedKeys(String p0, String p1, String p2) throws SQLException { throw notSupported("DatabaseMetaData.getImportedKeys"); }
	public ResultSet getIndexInfo(String p0, String p1, String p2, boolean p3, boolean p4) throws SQLException { throw notSupported("DatabaseMetaData.getIndexInfo"); }
	/**
	 * Declares JDBC 4.2.
	 */
	public int getJDBCMajorVersion() throws SQLException { return 4; }
	public int getJDBCMinorVersion() throws SQLException { return 2; }
	/**
	 * Each fixed zero here is the JDBC answer for no limit or an unknown one.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
	public int getMaxCatalogNameLength() throws SQLException { return maxCatalogNameLength; }
	public int getMaxCharLiteralLength() throws SQLException { return 0; }
	public int getMaxColumnNameLength() throws SQLException { return maxColumnNameLength; }
	public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
	public int getMaxColumnsInIndex() throws SQLException { return 0; }
	public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
	public int getMaxColumnsInSelect() throws SQLException { return 0; }
	public int getMaxColumnsInTable() throws SQLException { return 0; }
	public int getMaxConnections() throws SQLException { return 0; }
	public int getMaxCursorNameLength() throws SQLException { return 0; }
	public int getMaxIndexLength() throws SQLException { return 0; }
	public int getMaxProcedureNameLength() throws SQLException { return 0; }
	public int getMaxRowSize() throws SQLException { return 0; }
	public int getMaxSchemaNameLength() throws SQLException { return 0; }
	public int getMaxStatementLength() throws SQLException { return 0; }
	public int getMaxStatements() throws SQLException { return 0; }
	public int getMaxTableNameLength() throws SQLException { return 0; }
	public int getMaxTablesInSelect() throws SQLException { return 0; }
	public int getMaxUserNameLength() throws SQLException { return 0; }
	/**
	 * All function lists are empty, so tools learn of no scalar functions of any kind.
	 */
	public String getNumericFunctions() throws SQLException { return ""; }
	public ResultSet getPrimaryKeys(String p0, String p1, String p2) throws SQLException { throw notSupported("DatabaseMetaData.getPrimaryKeys"); }
	public ResultSet getProcedureColumns(String p0, String p1, String p2, String p3) throws SQLException { throw notSupported("DatabaseMetaData.getProcedureColumns"); }
	public String getProcedureTerm() throws SQLException { return "procedure"; }
	public ResultSet getProcedures(String p0, String p1, String p2) throws SQLException { throw notSupported("DatabaseMetaData.getProcedures"); }
	public ResultSet getPseudoColumns(String p0, String p1, String p2, String p3) throws SQLException { throw notSupported("DatabaseMetaData.getPseudoColumns"); }
	/**
	 * Holdability answers agree: this default and supportsResultSetHoldability both name
	 * HOLD_CURSORS_OVER_COMMIT only.
	 */
	public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
	public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
	public String getSQLKeywords() throws SQLException { return sqlKeywords; }
	/**
	 * SQLSTATE codes follow the SQL standard form, like the 0A000 and HY000 states
	 * ExceptionFactory assigns.
	 */
	public int getSQLStateType() throws SQLException { return DatabaseMetaData.sqlStateSQL; }
	/**
	 * Keyspace is the term tools show for the schema level, which is also the only level allowed
	 * to qualify names in data manipulation.
	 */
	public String getSchemaTerm() throws SQLException { return "keyspace"; }
	public ResultSet getSchemas() throws SQLException { throw notSupported("DatabaseMetaData.getSchemas"); }
	public ResultSet getSchemas(String p0, String p1) throws SQLException { throw notSupported("DatabaseMetaData.getSchemas"); }
	/**
	 * A backslash escapes the wildcards _ and % in pattern arguments of catalog queries; for
	 * example a table pattern a\_b matches only the literal name a_b.
	 */
	public String getSearchStringEscape() throws SQLException { return "\\"; }
	public String getStringFunctions() throws SQLException { return ""; }
	public ResultSet getSuperTables(String p0, String p1, String p2) throws SQLException { throw notSupported("DatabaseMetaData.getSuperTables"); }
	public ResultSet getSuperTypes(String p0, String p1, String p2) throws SQLException { throw notSupported("DatabaseMetaData.getSuperTypes"); }
	public String getSystemFunctions() throws SQLException { return ""; }
	public ResultSet getTablePrivileges(String p0, String p1, String p2) throws SQLException { throw notSupported("DatabaseMetaData.getTablePrivileges"); }
	public ResultSet getTableTypes() throws SQLException { throw notSupported("DatabaseMetaData.getTableTypes"); }
	public ResultSet getTables(String p0, String p1, String p2, String[] p3) throws SQLException { throw notSupported("DatabaseMetaData.getTables"); }
	public String getTimeDateFunctions() throws SQLException { return ""; }
	public ResultSet getTypeInfo() throws SQLException { throw notSupported("DatabaseMetaData.getTypeInfo"); }
	public ResultSet getUDTs(String p0, String p1, String p2, int[] p3) throws SQLException { throw notSupported("DatabaseMetaData.getUDTs"); }
	/**
	 * The URL exactly as passed to DriverInfo.parse.
	 */
	public String getURL() throws SQLException { return connection.properties.getUrl(); }
	/**
	 * Looked up under user in the case-insensitive DriverInfo map, so a URL or Properties entry
	 * named USER or User gives the same value; null when absent.
	 */
	public String getUserName() throws SQLException { return connection.properties.getUser(); }
	public ResultSet getVersionColumns(String p0, String p1, String p2) throws SQLException { throw notSupported("DatabaseMetaData.getVersionColumns"); }
	public boolean insertsAreDetected(int p0) throws SQLException { return false; }
	public boolean isCatalogAtStart() throws SQLException { return false; }
	public boolean isReadOnly() throws SQLException { return false; }
	public boolean locatorsUpdateCopy() throws SQLException { return false; }
	/**
	 * Concatenating null with a non-null value yields null.
	 */
	public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
	public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
	public boolean nullsAreSortedAtStart() throws SQLException { return false; }
	public boolean nullsAreSortedHigh() throws SQLException { return false; }
	/**
	 * Of the four null-ordering answers only nullsAreSortedLow is true, so nulls sort as lower
	 * than any value: first in ascending order, last in descending.
	 */
	public boolean nullsAreSortedLow() throws SQLException { return true; }
	public boolean othersDeletesAreVisible(int p0) throws SQLException { return false; }
	public boolean othersInsertsAreVisible(int p0) throws SQLException { return false; }
	public boolean othersUpdatesAreVisible(int p0) throws SQLException { return false; }
	public boolean ownDeletesAreVisible(int p0) throws SQLException { return false; }
	public boolean ownInsertsAreVisible(int p0) throws SQLException { return false; }
	public boolean ownUpdatesAreVisible(int p0) throws SQLException { return false; }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseIdentifiers() throws SQLException { return storesMixedCaseIdentifiers; }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	/**
	 * Negation of the same field that storesMixedCaseIdentifiers returns, so exactly one of the
	 * two is true; storesLowerCaseIdentifiers stays false either way.
	 */
	public boolean storesUpperCaseIdentifiers() throws SQLException { return !storesMixedCaseIdentifiers; }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws SQLException { return false; }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return supportsAlterTableAddColumn; }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
	public boolean supportsBatchUpdates() throws SQLException { return supportsBatchUpdates; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
	public boolean supportsColumnAliasing() throws SQLException { return true; }
	public boolean supportsConvert() throws SQLException { return false; }
	public boolean supportsConvert(int p0, int p1) throws SQLException { return false; }
	public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
	public boolean supportsFullOuterJoins() throws SQLException { return false; }
	/**
	 * No generated keys, matching generatedKeyAlwaysReturned false.
	 */
	public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
	/**
	 * GROUP BY is reported unsupported, so the two GROUP BY refinements that follow are false too.
	 */
	public boolean supportsGroupBy() throws SQLException { return false; }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
	public boolean supportsGroupByUnrelated() throws SQLException { return false; }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
	public boolean supportsLikeEscapeClause() throws SQLException { return true; }
	public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
	/**
	 * Only the minimum ODBC grammar is claimed; core, extended and every ANSI-92 level are false.
	 */
	public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return supportsMixedCaseIdentifiers; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	/**
	 * One result at a time: neither several result sets nor several open results per statement.
	 */
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	public boolean supportsMultipleResultSets() throws SQLException { return false; }
	public boolean supportsMultipleTransactions() throws SQLException { return false; }
	public boolean supportsNamedParameters() throws SQLException { return false; }
	public boolean supportsNonNullableColumns() throws SQLException { return true; }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
	/**
	 * Statements remain usable across commit and rollback.
	 */
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
	public boolean supportsOrderByUnrelated() throws SQLException { return true; }
	/**
	 * Outer joins are claimed in limited form only, since full outer joins are false.
	 */
	public boolean supportsOuterJoins() throws SQLException { return true; }
	public boolean supportsPositionedDelete() throws SQLException { return false; }
	public boolean supportsPositionedUpdate() throws SQLException { return false; }
	/**
	 * Only the pair TYPE_FORWARD_ONLY with CONCUR_READ_ONLY returns true; for example
	 * TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY, or TYPE_FORWARD_ONLY with CONCUR_UPDATABLE,
	 * returns false.
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
	public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
	/**
	 * Consistent with supportsResultSetConcurrency: scrollable types are refused whatever the
	 * concurrency.
	 */
	public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
	public boolean supportsSavepoints() throws SQLException { return supportsSavepoints; }
	public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
	/**
	 * No SELECT FOR UPDATE, and with it no positioned update or delete.
	 */
	public boolean supportsSelectForUpdate() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException { return false; }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
	public boolean supportsStoredProcedures() throws SQLException { return false; }
	/**
	 * Subqueries are claimed in comparisons, EXISTS and IN, but not in quantified comparisons.
	 */
	public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
	public boolean supportsSubqueriesInExists() throws SQLException { return true; }
	public boolean supportsSubqueriesInIns() throws SQLException { return true; }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
	/**
	 * Table correlation names are allowed, and with supportsDifferentTableCorrelationNames false
	 * they need not differ from the table names.
	 */
	public boolean supportsTableCorrelationNames() throws SQLException { return true; }
	/**
	 * True only for TRANSACTION_NONE; TRANSACTION_READ_COMMITTED or any other level gives false.
	 */
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_NONE; }
	public boolean supportsTransactions() throws SQLException { return false; }
	public boolean supportsUnion() throws SQLException { return true; }
	public boolean supportsUnionAll() throws SQLException { return true; }
	public boolean updatesAreDetected(int p0) throws SQLException { return false; }
	public boolean usesLocalFilePerTable() throws SQLException { return false; }
	public boolean usesLocalFiles() throws SQLException { return false; }
}
