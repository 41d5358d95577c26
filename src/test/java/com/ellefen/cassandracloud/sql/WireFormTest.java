/*
 * Checks the reply form of an in-memory engine session: a reply is written with RowWriter, read
 * back with Result.read from the frame's first byte and the rest, and compared value by value.
 * Statements are sent through direct with a fetch size and a mode, and follow-up requests through
 * request, which reuses a close request with its type replaced. The streaming tests fetch a result
 * in blocks by its navigator's statement id. After the last block or a close, that id is answered
 * with error 5511.
 */
package com.ellefen.cassandracloud.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.rowio.RowReader;
import com.ellefen.cassandracloud.sql.rowio.RowWriter;
import com.ellefen.cassandracloud.sql.types.DateValue;

/**
 * Replies of the in-memory engine written as frames and read back (a reader in another time zone
 * reads the same values), and results streamed in blocks: FETCH, FETCHALL and CLOSE.
 */
class WireFormTest
{
    /**
     * JUnit makes a new instance for each test method, so each test gets a new session over the
     * in-memory database named test.
     */
    final EngineSession session = new EngineSession(Database.forName("test"), new DatabaseProperties());

    private Result direct(String sql, int fetchSize, int mode)
    {
        Result request = Result.newExecuteDirectRequest();

        request.setStatement(sql, 0, 0, fetchSize, 0, 0, mode, null, null);
        return session.execute(request);
    }

    private Result request(int type, long id)
    {
        // Built as a close request for the id and then given the wanted type, so one helper sends
        // types 36, 37 and 38.
        Result request = Result.closeRequest(id);

        request.type = type;
        return session.execute(request);
    }

    private static String values(int count)
    {
        // For a count of 3 this builds SELECT x FROM (VALUES 1,2,3) a(x); a count of 1 gives a
        // single row.
        StringBuilder sb = new StringBuilder("SELECT x FROM (VALUES 1");

        for (int i = 2; i <= count; i++)
        {
            sb.append(',').append(i);
        }
        return sb.append(") a(x)").toString();
    }

    @Test
    void framesReadBack()
    {
        // The warning is added before the query so that the reply carries it.
        session.addWarning(ErrorCheck.error(9088));

        Result reply = direct("SELECT 1, 10000000000, 2.5, 1.5e0, 'tw\u00f6', TRUE, NULL, DATE '2024-01-02',"
            + " TIME '10:11:12', TIMESTAMP '2024-01-02 10:11:12.5' FROM (VALUES 0) v(z)", 0, 2);
        // The writer starts from an 8-byte buffer, smaller than this reply, so writing must grow
        // it.
        RowWriter writer = new RowWriter(new byte[8], new GregorianCalendar());

        reply.write(writer, false);

        byte[] frame = writer.getBuffer();
        int length = writer.getPosition();
        GregorianCalendar here = new GregorianCalendar();
        // The frame's first byte goes in as the reply type and the reader covers the rest, from
        // offset 1 for length - 1 bytes.
        Result read = Result.read(null, null, frame[0], null, new RowReader(frame, 1, length - 1, here), true);

        assertEquals(3, read.getType());
        assertEquals(QueryEngineTest.rows(reply), QueryEngineTest.rows(read));
        reply.getNavigator().beforeFirst();
        read.getNavigator().beforeFirst();
        reply.getNavigator().next();
        read.getNavigator().next();
        // All ten columns must come back with the same Java class, or null on both sides, and the
        // same type code.
        for (int i = 0; i < 10; i++)
        {
            Object value = reply.getNavigator().getCurrent()[i];

            assertEquals(value == null ? null : value.getClass(), read.getNavigator().getCurrent()[i] == null ? null
                : read.getNavigator().getCurrent()[i].getClass());
            assertEquals(reply.metaData.types[i].typeCode, read.metaData.types[i].typeCode);
        }
        GregorianCalendar tokyo = new GregorianCalendar(TimeZone.getTimeZone("Asia/Tokyo"));
        // Read with a Tokyo calendar, the DATE column's seconds equal midnight of 2024-01-02 in
        // Tokyo, so the date keeps its calendar day in the reader's zone.
        Result there = Result.read(null, null, frame[0], null, new RowReader(frame, 1, length - 1, tokyo), true);
        there.getNavigator().next();
        assertEquals(LocalDate.of(2024, 1, 2).atStartOfDay(ZoneId.of("Asia/Tokyo")).toEpochSecond(),
            ((DateValue) there.getNavigator().getCurrent()[7]).seconds);
        // The warning arrives as a chained result of type 19 with code 9088.
        assertEquals(19, read.getChainedResult().getType());
        assertEquals(9088, read.getChainedResult().getErrorCode());

        // A frame whose length says more than it holds, or less than its body takes.
        assertThrows(DriverException.class,
            () -> Result.read(null, null, frame[0], null, new RowReader(frame, 1, length - 2, here), true));
        // Changes one byte of the written frame, then reads it at full length with the last
        // argument false, which must fail.
        frame[4]--;
        assertThrows(DriverException.class,
            () -> Result.read(null, null, frame[0], null, new RowReader(frame, 1, length - 1, here), false));
    }

    @Test
    void streamsInBlocks()
    {
        // With fetch size 2, resultType is 1 while rows remain and 0 on the last block.
        Result first = direct(values(5), 2, 4 | 2);
        long id = first.getNavigator().statementId;

        assertEquals("1;2", QueryEngineTest.rows(first));
        assertEquals(1, first.resultType);
        // Type 37 returns the next block of two rows for the statement id.
        Result next = request(37, id);
        assertEquals("3;4", QueryEngineTest.rows(next));
        assertEquals(1, next.resultType);
        Result last = request(37, id);
        // The fifth row comes alone with resultType 0 and still carries the one-column metadata.
        assertEquals("5", QueryEngineTest.rows(last));
        assertEquals(0, last.resultType);
        assertEquals(1, last.metaData.getColumnCount());
        // Once the last block has gone, a further fetch for the id fails with 5511.
        assertEquals(5511, request(37, id).getErrorCode());

        first = direct(values(5), 1, 4);
        id = first.getNavigator().statementId;
        assertEquals("1", QueryEngineTest.rows(first));
        // Type 38 returns every remaining row at once, 2 to 5, and keeps the column label X.
        Result rest = request(38, id);
        assertEquals("2;3;4;5", QueryEngineTest.rows(rest));
        assertEquals("X", rest.metaData.columnLabels[0].toUpperCase());
        assertEquals(5511, request(37, id).getErrorCode());

        // A result with no rows ends in its first reply, with resultType 0.
        Result empty = direct(values(3) + " WHERE x > 3", 1, 4);
        assertEquals("", QueryEngineTest.rows(empty));
        assertEquals(0, empty.resultType);

        // No queue size set: a row limit sizes the queue by the row count, which may be zero.
        Result limited = Result.newExecuteDirectRequest();
        // The 10 is the row limit the comment above speaks of; the reply must still be type 3,
        // with no rows.
        limited.setStatement(values(3) + " WHERE x > 3", 10, 0, 1, 0, 0, 4, null, null);
        session.asyncQueueSize = 0;
        empty = session.execute(limited);
        assertEquals(3, empty.getType(), empty.getMessage());
        assertEquals("", QueryEngineTest.rows(empty));
    }

    @Test
    void closeStopsTheProducer() throws Exception
    {
        // 200 rows at fetch size 1 leave the producer thread, named AsyncContext plus the
        // statement id, blocked once its queue is full.
        Result first = direct(values(200), 1, 4);
        long id = first.getNavigator().statementId;
        Thread producer = Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("AsyncContext " + id)).findFirst().get();

        assertEquals("1", QueryEngineTest.rows(first));
        Thread.sleep(100);
        assertTrue(producer.isAlive(), "blocked on the full queue");
        // Type 36 closes the statement, which must end the producer within the ten-second join and
        // make a later type 38 request fail with 5511.
        assertFalse(request(36, id).isError());
        producer.join(10000);
        assertFalse(producer.isAlive());
        assertEquals(5511, request(38, id).getErrorCode());
    }
}
