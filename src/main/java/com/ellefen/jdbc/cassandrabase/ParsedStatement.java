package com.ellefen.jdbc.cassandrabase;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the driver reads from SQL text before the engine sees it: its kind, its parameter
 * markers and the schema it reads from.
 */
public class ParsedStatement {
	/**
	 * Case-insensitive; the group is the quoted or plain name before the first dot after FROM.
	 */
	private static final Pattern FROM_SCHEMA = Pattern.compile("(?is)\\bFROM\\s+(\"[^\"]+\"|\\w+)\\s*\\.");

	private final String sql;
	private final String code; // the text with comments removed and quoted parts blanked
	private final int parameterCount;

	public ParsedStatement(String sql) {
		this.sql = sql;
		StringBuilder sb = new StringBuilder(sql.length());
		int count = 0;
		// Each pass takes one token from i to end and jumps i there; quoted text and comments
		// become one space, but double-quoted names stay whole so the FROM pattern can match them.
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			int end = i;
			if (c == '\'' || c == '"') {
				end = sql.indexOf(c, i + 1);
				// A doubled quote is an escaped quote, so the scan goes past it. Example: 'it''s'
				// ends at its last quote.
				while (end > 0 && end + 1 < sql.length() && sql.charAt(end + 1) == c)
					end = sql.indexOf(c, end + 2);
			} else if (c == '-' && sql.startsWith("--", i)) {
				end = sql.indexOf('\n', i);
			} else if (c == '/' && sql.startsWith("/*", i)) {
				end = sql.indexOf("*/", i);
				end = (end < 0) ? -1 : end + 1;
			} else if (c == '?') {
				// Only ? outside quotes and comments gets here, since those are skipped whole.
				count++;
			}
			// An unclosed quote or comment runs to the end of the text.
			if (end < 0)
				end = sql.length() - 1;
			if (end == i || c == '"')
				sb.append(sql, i, end + 1);
			else
				sb.append(' ');
			i = end;
		}
		this.code = sb.toString().trim();
		this.parameterCount = count;
	}

	public String getSql() {
		return sql;
	}

	/**
	 * 1 for a query (SELECT, WITH, VALUES, also inside parentheses), 2 for anything else.
	 */
	public int getStatementType() {
		String head = code.replaceFirst("^[\\s(]+", "");
		for (String keyword : new String[] {"SELECT", "WITH", "VALUES"})
			if (head.regionMatches(true, 0, keyword, 0, keyword.length())
				&& (head.length() == keyword.length() || !Character.isLetterOrDigit(head.charAt(keyword.length()))))
				return 1;
		return 2;
	}

	/**
	 * Number of ? markers outside quotes and comments.
	 */
	public int getParameterCount() {
		return parameterCount;
	}

	/**
	 * The schema qualifier of the first table after FROM, else the connection's schema.
	 */
	public String getSchemaName(BaseConnection connection) throws SQLException {
		Matcher m = FROM_SCHEMA.matcher(code);
		if (!m.find())
			return connection.getSchema();
		String name = m.group(1);
		// Quoted names lose the quotes and keep their case; plain names are upper-cased.
		return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
	}
}
