package com.ellefen.cassandracloud.adapter.cassandra;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * CQL on the test Cassandra for the tests of other packages: runs statements, and reads the rows
 * of SELECT JSON queries, one text per row.
 */
public class Cql {

	/** The JDBC URL of a keyspace on the test Cassandra, with the engine's files in dir. */
	public static String url(String keyspace, Path dir) {
		// Unlike AdapterIT there is no default here. An unset property is concatenated as the text
		// null.
		return "jdbc:ellefen:cassandra://" + System.getProperty("cassandra.host") + ":"
			+ System.getProperty("cassandra.port") + ";KeyspaceName=" + keyspace + ";persistenceInfo=" + dir;
	}

	public static List<String> run(String... cql) {
		// Protocol version 4. The connection is closed in finally, so a failing statement still
		// releases it.
		CassandraProtocol protocol = TestConnection.open(new TestConnection(), 4);
		List<String> rows = new ArrayList<String>();
		Codec text = new TypeRegistry(4).lookup("text");
		try {
			for (String statement : cql) {
				// Only statements starting exactly with SELECT JSON have their rows read. Any
				// other statement is run as an update.
				if (!statement.startsWith("SELECT JSON")) {
					protocol.executeUpdate(statement, false);
					continue;
				}
				// Keeps fetching pages until a fetch returns no rows. Each JSON row is a single
				// text column.
				for (int n = protocol.executeQuery(statement, false); n > 0; n = protocol.fetchNextPage()) {
					for (int r = 0; r < n; r++) {
						protocol.consumeRow();
						rows.add((String) text.decode(protocol.channel));
					}
				}
				protocol.finishResult();
			}
		} finally {
			protocol.connection.close();
		}
		return rows;
	}
}
