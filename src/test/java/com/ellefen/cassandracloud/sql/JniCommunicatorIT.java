/*
 * Drives JniCommunicator with raw byte frames, as a native host does, and decodes its byte replies
 * back into Result objects. tables() builds the wire_it keyspace with two rows, frame() writes a
 * request as type byte, length and body, and decode() reads a reply through RowReader.
 * hostSendsFrames sends a request before any connect, then the connect itself, a full query, a
 * query returned in blocks, and malformed frames. detailLoggingDumpsShortFrames repeats malformed
 * frames with detail logging on. bag() is also used by EngineIT and ServerIT to build their
 * connect properties.
 */
package com.ellefen.cassandracloud.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cassandracloud.adapter.cassandra.Cql;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.rowio.RowReader;

/**
 * JniCommunicator driven as a native host drives it: request frames built byte by byte (type,
 * big-endian length, body, no chained results), reply frames decoded.
 */
public class JniCommunicatorIT
{
    /**
     * The persistence directory passed to bag() for the wire_it connection.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    public static void tables()
    {
        // Dropping the keyspace first resets wire_it, so ServerIT, which calls this again, starts
        // from the same two rows even though it adds a third.
        Cql.run("DROP KEYSPACE IF EXISTS wire_it",
            "CREATE KEYSPACE wire_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
            "CREATE TABLE wire_it.items (k int PRIMARY KEY, v text)",
            "INSERT INTO wire_it.items (k, v) VALUES (1, 'one')",
            "INSERT INTO wire_it.items (k, v) VALUES (2, 'two')");
    }

    /** The connect request's properties for a keyspace, as the JDBC layer sets them. */
    public static DatabaseProperties bag(Path dir, String keyspace)
    {
        DatabaseProperties bag = new DatabaseProperties();

        // The keyspace goes both to the database name and, inside the connection string, to
        // keyspacename; host and port come from the cassandra.host and cassandra.port system
        // properties.
        bag.setProperty("database", keyspace);
        bag.setProperty("cloudadapter", "Cassandra");
        bag.setProperty("cloudconnectionstring", "servername=" + System.getProperty("cassandra.host")
            + ";portnumber=" + System.getProperty("cassandra.port") + ";userid=cassandra;keyspacename=" + keyspace + ";");
        bag.setProperty("cloudschema", "cassandra");
        bag.setProperty("clouddefaultschema", keyspace);
        bag.setProperty("cloudpersistenceinfo", dir.toString());
        return bag;
    }

    /**
     * Writes the type byte and a zero length placeholder, then each body item: an Integer as 4
     * bytes, a Long as 8, and anything else cast to String and written as a 4-byte length followed
     * by UTF-8 bytes. A closing zero int follows, and the placeholder is then overwritten with the
     * whole frame's size.
     */
    static byte[] frame(int type, Object... body) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        out.writeByte(type);
        out.writeInt(0);
        for (Object item : body)
        {
            if (item instanceof Integer)
            {
                out.writeInt((Integer) item);
            }
            else if (item instanceof Long)
            {
                out.writeLong((Long) item);
            }
            else
            {
                byte[] text = ((String) item).getBytes(StandardCharsets.UTF_8);

                out.writeInt(text.length);
                out.write(text);
            }
        }
        // The trailing zero int means the frame carries no chained result.
        out.writeInt(0);

        byte[] frame = bytes.toByteArray();

        // The length sits at byte offset 1, after the type byte; for frame(36) with no body, the
        // frame is 1 + 4 + 4 = 9 bytes long.
        ByteBuffer.wrap(frame).putInt(1, frame.length);
        return frame;
    }

    static Result decode(byte[] reply)
    {
        // The reply's own length, read at offset 1, limits how many bytes the reader takes after
        // the type byte.
        int length = ByteBuffer.wrap(reply).getInt(1);

        return Result.read(null, null, reply[0], null, new RowReader(reply, 1, length - 1, new GregorianCalendar()), true);
    }

    @Test
    void hostSendsFrames() throws Exception
    {
        JniCommunicator jni = new JniCommunicator("jdbc:ellefen:cassandra://" + System.getProperty("cassandra.host"), "cassandra");

        // A statement sent before any connect frame gets an error-type reply rather than a thrown
        // exception.
        assertEquals(2, decode(jni.execute(frame(34, "SELECT 1 FROM (VALUES 0) v(z)", 0, 0, 2))).getType(), "no session yet");

        DatabaseProperties bag = bag(dir, "wire_it");
        // The body holds 17, the option string, the pair count, and then one key and one value per
        // property, so 3 + 2 × size items.
        Object[] connect = new Object[3 + 2 * bag.size()];
        int i = 0;

        connect[i++] = 17;
        connect[i++] = "password=cassandra;";
        connect[i++] = bag.size();
        for (String key : bag.stringPropertyNames())
        {
            connect[i++] = key;
            connect[i++] = bag.getProperty(key);
        }
        Result ack = decode(jni.execute(frame(31, connect)));
        assertEquals(6, ack.getType(), ack.getMessage());

        // A SELECT frame with the same trailing integers as the first request now returns rows,
        // because the session exists.
        Result data = decode(jni.execute(frame(34, "SELECT k, v FROM wire_it.items ORDER BY k", 0, 0, 2)));
        assertEquals(3, data.getType(), data.getMessage());
        assertEquals("1,one;2,two", QueryEngineTest.rows(data));
        assertEquals("V", data.metaData.columnLabels[1].toUpperCase());

        // Asynchronous: blocks of one row, the second fetched by id.
        Result first = decode(jni.execute(frame(34, "SELECT v FROM wire_it.items ORDER BY k DESC", 0, 1, 4)));
        assertEquals("two", QueryEngineTest.rows(first));
        // The first block carries one of the two rows, so its resultType differs from the last
        // block's 0.
        assertEquals(1, first.resultType);
        // The fetch frame carries only the statement id taken from the first block.
        Result last = decode(jni.execute(frame(37, first.getStatementId())));
        assertEquals("one", QueryEngineTest.rows(last));
        assertEquals(0, last.resultType);

        // A frame shorter than its length gets the fixed abort reply; a body that does not fit its
        // type, an error reply.
        byte[] abort = jni.execute(new byte[] {34, 0, 0, 0, 99});
        // The reply is 37 bytes long, with ABORT in ASCII at offsets 20 to 24.
        assertEquals(37, abort.length);
        assertEquals("ABORT", new String(abort, 20, 5, StandardCharsets.US_ASCII));
        // frame(36) carries an empty body, which does not fit its type.
        assertEquals(9516, decode(jni.execute(frame(36))).getErrorCode());
    }

    @Test
    void detailLoggingDumpsShortFrames()
    {
        Logger logger = Logger.getLogger("datadirect.cloud.drivercommunication.cassandra");
        Level level = logger.getLevel();

        // The logger's previous level is restored in finally, so other tests are not left logging
        // at FINER.
        logger.setLevel(Level.FINER);
        try
        {
            JniCommunicator jni = new JniCommunicator("jdbc:ellefen:cassandra://" + System.getProperty("cassandra.host"), "cassandra");

            // shorter than the header, and shorter than its length: the abort reply
            for (byte[] frame : new byte[][] { {34, 0}, {34, 0, 0, 0, 99} })
            {
                assertEquals("ABORT", new String(jni.execute(frame), 20, 5, StandardCharsets.US_ASCII));
            }
            // a connect too short for its body: an error reply
            assertEquals(2, decode(jni.execute(new byte[] {31, 0, 0, 0, 6, 0})).getType());
        }
        finally
        {
            logger.setLevel(level);
        }
    }
}
