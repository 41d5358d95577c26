package com.ellefen.jdbc.cassandrabase;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The connection properties of one URL and Properties object, keyed by upper-cased name so that
 * every spelling of a name finds the same value; also the driver's version text.
 */
public class DriverInfo {
	public static final int MAJOR_VERSION = 1;
	public static final int MINOR_VERSION = 0;

	private final String product;
	private final String buildId;
	private final Map<String, String> properties = new LinkedHashMap<>();
	private String url;

	public DriverInfo(String product, String buildId) {
		this.product = product;
		this.buildId = buildId;
	}

	/**
	 * Reads prefix//host[:port][;name=value]...; host and port become serverName and portNumber,
	 * and the Properties come last, so they win.
	 *
	 * @return false when the URL does not start with the prefix (compared ignoring case).
	 */
	public boolean parse(String url, Properties info, String prefix) {
		if (url == null || !url.regionMatches(true, 0, prefix, 0, prefix.length()))
			return false;
		this.url = url;
		// Text after the prefix splits on ';'; the first piece is the server part, the rest are
		// name=value pairs. Example: prefix//db1:9042;user=a gives serverName db1, portNumber 9042
		// and USER a.
		String parts[] = url.substring(prefix.length()).split(";");
		String server = parts[0].startsWith("//") ? parts[0].substring(2) : parts[0];
		// Only the text after the last colon becomes the port, kept as given without being read as
		// a number.
		int colon = server.lastIndexOf(':');
		if (colon >= 0) {
			setProperty("portNumber", server.substring(colon + 1));
			server = server.substring(0, colon);
		}
		if (server.length() > 0)
			setProperty("serverName", server);
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			// A piece with no '=' or an empty name is skipped; the value keeps its spaces.
			if (eq > 0)
				setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
		}
		if (info != null)
			for (String name : info.stringPropertyNames())
				setProperty(name, info.getProperty(name));
		return true;
	}

	/**
	 * Locale.ROOT keeps the upper-casing the same whatever the default locale is.
	 */
	private static String key(String name) {
		return name.toUpperCase(Locale.ROOT);
	}

	public String getProperty(String name) {
		return properties.get(key(name));
	}

	/**
	 * A null value removes the name, so getProperty answers null just as for an unset name.
	 */
	public void setProperty(String name, String value) {
		if (value == null)
			remove(name);
		else
			properties.put(key(name), value);
	}

	public void remove(String name) {
		properties.remove(key(name));
	}

	public String getUser() {
		return getProperty("user");
	}

	public String getPassword() {
		return getProperty("password");
	}

	public String getUrl() {
		return url;
	}

	public String getProduct() {
		return product;
	}

	public String getVersion() {
		return "[ellefen][" + product + " JDBC Driver]Driver Version: " + MAJOR_VERSION + "." + MINOR_VERSION
			+ " (" + buildId + ")";
	}
}
