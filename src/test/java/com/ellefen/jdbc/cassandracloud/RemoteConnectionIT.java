/*
 * Checks that a JDBC URL carrying BrokerPortNumber makes the driver start a broker, which launches
 * exactly one data server as a child process of the test JVM. It also checks that queries and
 * updates sent over that connection reach the keyspace that the Cql helper reads directly. The
 * test picks a free broker port, finds the data server by its command line, and at the end asks
 * every descendant process to stop.
 */
package com.ellefen.jdbc.cassandracloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cassandracloud.adapter.cassandra.Cql;
import com.ellefen.cassandracloud.sql.JniCommunicatorIT;

/**
 * A JDBC connection with BrokerPortNumber set: the driver starts the broker, which launches a
 * data server, and the statements run there.
 */
class RemoteConnectionIT
{
    @TempDir
    Path dir;

    @Test
    void runsStatementsOnADataServer() throws Exception
    {
        JniCommunicatorIT.tables();

        int brokerPort;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the broker
        // can bind the same number.
        try (ServerSocket free = new ServerSocket(0))
        {
            brokerPort = free.getLocalPort();
        }
        String url = Cql.url("wire_it", dir) + ";BrokerPortNumber=" + brokerPort;

        try (Connection conn = DriverManager.getConnection(url, "cassandra", "cassandra");
            Statement st = conn.createStatement())
        {
            // Processes without a readable command line map to an empty string and drop out of the
            // filter.
            List<String> servers = ProcessHandle.current().descendants()
                .map(p -> p.info().commandLine().orElse(""))
                .filter(c -> c.contains("com.ellefen.cassandracloud.sql.Server --port 0 --brokeraddr"))
                .collect(Collectors.toList());
            assertEquals(1, servers.size(), "data server launched by the broker");

            ResultSet rs = st.executeQuery("SELECT k, v FROM items ORDER BY k");
            assertTrue(rs.next());
            assertEquals("one", rs.getString(2));
            assertTrue(rs.next());
            assertEquals(2, rs.getInt("k"));
            rs.close();

            assertEquals(1, st.executeUpdate("INSERT INTO items (k, v) VALUES (4, 'four')"));
            // Reads the inserted row back through Cql instead of JDBC, so this check does not
            // depend on the data server path.
            assertEquals("[{\"v\": \"four\"}]", Cql.run("SELECT JSON v FROM wire_it.items WHERE k = 4").toString());
        }
        finally
        {
            // Runs even when an assertion fails, so broker and data server are asked to stop
            // rather than left running after the test.
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        }
    }
}
