package com.ellefen.jdbc.cassandrabase;

import com.ellefen.jdbc.cassandracloud.BaseMessages;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ResourceBundle;

/**
 * Creates the driver's numbered SQLExceptions with texts from the connection's messages.
 */
public class ExceptionFactory {
	static final String CLOUD_BUNDLE = "com.ellefen.jdbc.cassandracloud.CloudLocal";

	/**
	 * Texts for the static notSupported, which has no connection; the bundle loads once with the
	 * class, and a missing bundle fails class initialisation.
	 */
	private static final BaseMessages cloudMessages = new BaseMessages();
	static {
		cloudMessages.setBundle(ResourceBundle.getBundle(CLOUD_BUNDLE));
	}

	private final BaseMessages messages;

	public ExceptionFactory(BaseMessages messages) {
		this.messages = messages;
	}

	public BaseMessages getMessages() {
		return messages;
	}

	public SQLException createException(int number) {
		return createException(number, null);
	}

	public SQLException createException(int number, String args[]) {
		// The state comes from the message number, never from the caller.
		return create(number, args, sqlState(number), null);
	}

	public SQLException create(int number, String sqlState) {
		return create(number, null, sqlState, null);
	}

	public SQLException create(int number, String args[], String sqlState, Throwable cause) {
		return new SQLException(messages.getMessage(number, args, true), sqlState, number, cause);
	}

	public SQLException fromIOException(IOException e) {
		// String.valueOf turns a null message into the text "null", so the message still gets its
		// argument.
		return create(6213, new String[] {String.valueOf(e.getMessage())}, "HY000", e);
	}

	/**
	 * The one answer of every JDBC method this driver does not implement.
	 */
	public static SQLFeatureNotSupportedException notSupported(String method) {
		return new SQLFeatureNotSupportedException(cloudMessages.getMessage(6201, new String[] {method}, true),
			"0A000", 6201);
	}

	// SQLSTATE of the driver's own messages; the texts are in the bundle, the states are not localised.
	static String sqlState(int number) {
		switch (number) {
		case 6173:
			return "01000";
		case 6202:
			return "HY010";
		case 6203:
		case 6204:
			return "07009";
		case 6205:
			return "07002";
		case 6206:
			return "22018";
		case 6209:
			return "42S22";
		case 6210:
			return "24000";
		case 6211:
			return "08001";
		// Every number not listed, a new message included, gets the general state HY000.
		default:
			return "HY000";
		}
	}
}
