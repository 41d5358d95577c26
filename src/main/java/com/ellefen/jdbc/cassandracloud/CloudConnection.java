package com.ellefen.jdbc.cassandracloud;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.SessionFactory;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.server.RemoteSession;
import com.ellefen.cassandracloud.sql.types.BytesValue;
import com.ellefen.cassandracloud.sql.types.DateTimeValue;
import com.ellefen.cassandracloud.sql.types.DateValue;
import com.ellefen.cassandracloud.sql.types.TimeValue;
import com.ellefen.jdbc.broker.BrokerConfig;
import com.ellefen.jdbc.broker.client.BrokerConnector;
import com.ellefen.jdbc.broker.utilities.BrokerLogger;
import com.ellefen.jdbc.cassandrabase.BaseBulkLoad;
import com.ellefen.jdbc.cassandrabase.BaseData;
import com.ellefen.jdbc.cassandrabase.DriverInfo;
import com.ellefen.jdbc.cassandrabase.ImplConnection;
import com.ellefen.jdbc.cassandrabase.ImplStatement;
import com.ellefen.jdbc.cassandrabase.StatementContext;
import com.ellefen.jdbc.cassandrabase.ValueConversion;
import com.ellefen.jdbc.cassandrabase.Warnings;

import java.io.File;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * A JDBC connection to the cloud SQL engine: builds the engine's connection properties, opens
 * an in-process engine session with them and serves the statements run on it.
 */
public abstract class CloudConnection extends ImplConnection {
	private static final Logger logger = Logger.getLogger(CloudConnection.class.getName());

	/** The engine session. */
	EngineSession session;
	/**
	 * Set first in close, before the session itself is closed.
	 */
	boolean sessionClosed;
	/** Groups connections to one server; set by the driver before the connection opens. */
	String serverKey;
	protected int resultMode;
	/**
	 * The JVM's default zone at construction until applyClientTimezone replaces it.
	 */
	private TimeZone clientTimeZone = TimeZone.getDefault();
	private ServerInfo serverInfo;
	private final StatementContext context = new StatementContext();

	/**
	 * A file-safe name of the secure connect bundle, if one is set.
	 */
	public static String findServerKey(DriverInfo info) {
		String bundle = info.getProperty("secureconnectbundle");
		// Null or empty means no bundle and so no server key.
		if (bundle == null || bundle.length() == 0)
			return null;
		String name = new File(bundle).getName();
		// Drops only the last extension; a name starting with a dot keeps it. Example: /x/my
		// db.zip gives my_db.
		int dot = name.lastIndexOf('.');
		return fileSafe(dot > 0 ? name.substring(0, dot) : name);
	}

	private static String fileSafe(String name) {
		// Every character but letters, digits, '_', '.' and '-' becomes '_'.
		return name.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	protected String normalizeUser(String user) {
		return user.trim();
	}

	/**
	 * The engine's database name (the prefix of its files): the given name, else the server key,
	 * else the server name.
	 */
	protected String buildDatabaseName(String name, String servername) {
		// String.valueOf turns the case where all three are null into the text "null", never a
		// null name.
		return fileSafe(String.valueOf(name != null ? name : serverKey != null ? serverKey : servername));
	}

	/**
	 * Appends key=value; unless the value is null or empty.
	 */
	protected void appendOption(StringBuilder options, String key, String value) {
		if (value != null && value.length() > 0)
			options.append(key).append('=').append(value).append(';');
	}

	protected void applyClientTimezone(String timezone) {
		// An unknown zone id gives GMT, as TimeZone.getTimeZone does.
		clientTimeZone = TimeZone.getTimeZone(timezone);
	}

	/**
	 * Opens the engine session with the connection properties; the password option reaches the
	 * adapter only. With the property BrokerPortNumber the session runs on a data server that
	 * the broker on that port hands out, else in this process.
	 */
	protected void openSession(DatabaseProperties pBag, String passwordOption) throws SQLException {
		try {
			// Names match ignoring case, so the property BrokerPortNumber is found under this
			// spelling.
			String brokerPort = properties.getProperty("brokerportnumber");
			// A port of 0 or less runs in process; text that is not a number throws
			// NumberFormatException, not SQLException.
			RemoteSession remote = brokerPort != null && Integer.parseInt(brokerPort.trim()) > 0
				? openRemoteSession(Integer.parseInt(brokerPort.trim())) : null;
			Result request = Result.newConnectRequest(pBag, passwordOption);
			Result reply = remote != null ? remote.execute(request) : EngineSession.connect(logger, new ErrorFactory(logger), request);
			if (reply.isError()) {
				// No field holds the remote session yet, so it is closed here when the connect is
				// refused.
				if (remote != null)
					remote.close();
				throw toSQLException(reply);
			}
			// Chained results of type 19 become connection warnings; other chained results are
			// dropped.
			for (Result r = reply.getChainedResult(); r != null; r = r.getChainedResult())
				if (r.getType() == 19)
					baseConnection.warnings.addWarning(6001, new String[] {r.getMessage()}, r.getSqlState(), r.getErrorCode());
			// An in-process session is built from the connect info and options of the reply.
			session = remote != null ? remote : SessionFactory.create(reply.getConnectInfo(), reply.getConnectOptions());
		} catch (DriverException e) {
			throw toSQLException(e);
		}
	}

	/**
	 * A session on the data server the broker hands out; the broker, when none runs, and the data
	 * server are started with this JVM, and with this driver's class path followed by the JVM's
	 * (for the libraries the driver uses).
	 */
	private RemoteSession openRemoteSession(int brokerPort) throws SQLException {
		BrokerConfig config = new BrokerConfig(new BrokerLogger(logger));
		config.brokerPortNumber = brokerPort;
		config.javaHome = BrokerConfig.findJavaHome();
		// The driver's own class path comes first, so its classes win over same-named ones on the
		// JVM's path.
		config.classPath = BrokerConfig.getClassPathRoot(CloudConnection.class) + File.pathSeparator
			+ System.getProperty("java.class.path");
		config.jvmArgs = "";
		try {
			String address = new BrokerConnector(1, config).request(null, properties.getVersion(), config);
			return new RemoteSession(BrokerConnector.parseHost(address), BrokerConnector.parsePort(address));
		} catch (Exception e) {
			// Any failure reaching the broker or reading its address becomes message 6211 with
			// state 08001.
			throw exceptions.create(6211, new String[] {String.valueOf(e.getMessage())}, "08001", e);
		}
	}

	/**
	 * Moves the warnings the session holds to a statement's warnings.
	 */
	void fetchWarnings(Warnings holder) {
		// Each becomes message 6001 with the engine's state and code.
		for (DriverException w : session.getWarnings())
			holder.addWarning(6001, new String[] {w.getMessage()}, w.getSqlState(), w.getErrorCode());
	}

	SQLException toSQLException(DriverException e) {
		// The engine's state and code pass through; only the text is wrapped in message 6001.
		return new SQLException(exceptions.getMessages().getMessage(6001, new String[] {e.getMessage()}, true),
			e.getSqlState(), e.getErrorCode(), e);
	}

	SQLException toSQLException(Result error) {
		return new SQLException(exceptions.getMessages().getMessage(6001, new String[] {error.getMessage()}, true),
			error.getSqlState(), error.getErrorCode());
	}

	boolean supportsCursorName() {
		return false;
	}

	String getUserTypeName(int typeId) {
		return null;
	}

	int getCursorMode() {
		return resultMode;
	}

	/**
	 * A calendar in the client time zone.
	 */
	Calendar getCalendar() {
		return Calendar.getInstance(clientTimeZone);
	}

	/**
	 * The Java value of an engine value: bytes for binary, Date, Time or Timestamp for the date
	 * and time values (a time of day in the client time zone); others as they are.
	 */
	Object toJava(Object value) {
		if (value instanceof BytesValue)
			return ((BytesValue) value).getBytes();
		if (value instanceof DateValue)
			return new Date(((DateValue) value).getTime());
		if (value instanceof TimeValue) {
			TimeValue t = (TimeValue) value;
			// The time of day is rebuilt in the client zone as seconds past midnight on 1 January
			// 1970 there. Example: 3600 seconds in a +01:00 zone gives 0 millis.
			Calendar c = getCalendar();
			// clear zeroes the hour, minute, second and millisecond fields, else the current time
			// of day would stay in them.
			c.clear();
			c.set(1970, Calendar.JANUARY, 1);
			c.add(Calendar.SECOND, (int) t.seconds);
			// Only whole milliseconds of the nanos are added; the rest is dropped.
			return new Time(c.getTimeInMillis() + t.nanos / 1000000);
		}
		if (value instanceof DateTimeValue) {
			// seconds counts from the epoch; setNanos then sets the full fraction of the second.
			Timestamp ts = new Timestamp(((DateTimeValue) value).seconds * 1000L);
			ts.setNanos(((DateTimeValue) value).nanos);
			return ts;
		}
		return value;
	}

	/**
	 * The conversion is not read; every value goes through toJava.
	 */
	BaseData wrapValue(Object value, ValueConversion conversion) {
		return new BaseData(toJava(value));
	}

	StatementContext getContext() {
		return context;
	}

	/**
	 * The server's version, asked once.
	 */
	public ServerInfo getServerInfo() throws SQLException {
		// Asked once and kept; a query with no row still stores a ServerInfo built from null.
		if (serverInfo == null)
			try (Statement st = baseConnection.createStatement();
				ResultSet rs = st.executeQuery("SELECT PRODUCT_VERSION FROM INFORMATION_SCHEMA.JDBC_SERVER")) {
				serverInfo = new ServerInfo(rs.next() ? rs.getString(1) : null);
			}
		return serverInfo;
	}

	@Override
	public ImplStatement createImplStatement() {
		return new CloudStatement(this);
	}

	@Override
	public BaseBulkLoad createBulkLoad() {
		return new BulkInsertJob(this);
	}

	@Override
	public int[] getPorts() {
		// An unset or empty port gives no ports; text that is not a number throws
		// NumberFormatException.
		String port = properties.getProperty("portnumber");
		return (port == null || port.isEmpty()) ? new int[0] : new int[] {Integer.parseInt(port.trim())};
	}

	/**
	 * Ends the engine session; the statements have released their handles.
	 */
	@Override
	public void close() {
		// The flag is set before session.close, so it holds even if that call throws.
		sessionClosed = true;
		if (session != null)
			session.close();
	}
}
