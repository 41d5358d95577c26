/*
 * Starts the data server as a separate Java process on a free port and runs a whole client session
 * against it through RemoteSession. The server's first line on standard output gives the port, and
 * its error output is discarded. The single test connects with bag(), prepares and executes a
 * parameterized SELECT, and inserts a row that is checked back through CQL. It then opens a
 * blocked result and closes it, after which a fetch on the same id must fail. The server is
 * destroyed and awaited in finally, even when an assertion fails.
 */
package com.ellefen.cassandracloud.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cassandracloud.adapter.cassandra.Cql;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.result.ResultProperties;
import com.ellefen.cassandracloud.sql.server.RemoteSession;

/**
 * A client against the data server process (java ... sql.Server --port 0): connect, prepare and
 * execute a SELECT, an INSERT, and a streamed result closed by its close request.
 */
class ServerIT
{
    /**
     * The persistence directory for the connect properties, new for each test run.
     */
    @TempDir
    Path dir;

    @Test
    void clientRunsStatementsOnTheServer() throws Exception
    {
        // Resets wire_it to its two rows, so the row with k = 3 inserted below is new on each run.
        JniCommunicatorIT.tables();

        // The child JVM reuses this JVM's java home and class path, and --port 0 lets the server
        // pick a free port.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "com.ellefen.cassandracloud.sql.Server", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();

        try
        {
            // Blocks until the server prints its first line, which must be the port number;
            // parseInt fails the test if the line is anything else.
            int port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
            RemoteSession session = new RemoteSession("127.0.0.1", port);
            Result ack = session.execute(Result.newConnectRequest(JniCommunicatorIT.bag(dir, "wire_it"), "password=cassandra;"));

            assertEquals(6, ack.getType(), ack.getMessage());

            Result prepare = Result.newPrepareRequest();
            prepare.setStatement("SELECT v FROM wire_it.items WHERE k = ?", 0, 0, 0, 0, 0, 2, null, null);
            Result prepared = session.execute(prepare);
            assertEquals(4, prepared.getType(), prepared.getMessage());
            assertEquals(1, prepared.parameterMetaData.getColumnCount());

            Result execute = Result.newExecuteRequest(prepared.parameterMetaData.getTypes(), prepared.getStatementId());
            execute.setParameters(new Object[] {2}, 0, 0, 0, 0);
            Result rows = session.execute(execute);
            assertEquals("two", QueryEngineTest.rows(rows));
            // Rows that came from the server are marked as remote in their result properties.
            assertTrue(ResultProperties.isRemote(rows.resultProperties));

            Result insert = Result.newExecuteDirectRequest();
            insert.setStatement("INSERT INTO wire_it.items (k, v) VALUES (3, 'three')", 0, 0, 0, 0, 0, 2, null, null);
            Result inserted = session.execute(insert);
            assertEquals(1, inserted.getUpdateCount(), inserted.getType() + " " + inserted.getMessage());
            assertEquals("[{\"v\": \"three\"}]", Cql.run("SELECT JSON v FROM wire_it.items WHERE k = 3").toString());

            Result stream = Result.newExecuteDirectRequest();
            // The third integer is 1 and the last is 4, as in JniCommunicatorIT's blocked query,
            // so only the first row comes back at once.
            stream.setStatement("SELECT k FROM wire_it.items ORDER BY k", 0, 0, 1, 0, 0, 4, null, null);
            Result first = session.execute(stream);
            assertEquals("1", QueryEngineTest.rows(first));
            // The navigator supplies the close request for its own remote statement.
            assertFalse(session.execute(first.getNavigator().getCloseRequest()).isError());
            Result fetch = Result.closeRequest(first.getStatementId());
            // The request type is changed to 37, the fetch frame type used in JniCommunicatorIT. A
            // fetch by the closed id then gets the same error code as an execute of a closed
            // statement in QueryEngineTest.
            fetch.type = 37;
            assertEquals(5511, session.execute(fetch).getErrorCode());
            session.close();
        }
        finally
        {
            // destroy is followed by waitFor, so the child process has ended before the test
            // returns.
            server.destroy();
            server.waitFor();
        }
    }
}
