/*
 * Checks that error codes map to a SQLSTATE and to a message with its arguments filled in, and
 * that wrapping keeps the cause.
 */
package com.ellefen.cassandracloud.sql.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.sql.DriverException;

import java.io.IOException;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ErrorCheckTest {

    private static void assertError(DriverException e, int code, String sqlState, String message) {
        assertEquals(code, e.getErrorCode());
        assertEquals(sqlState, e.getSqlState());
        assertEquals(message, e.getMessage());
    }

    @Test
    void messagesTakeTheirArguments() {
        ErrorFactory factory = new ErrorFactory(Logger.getLogger("test.errors"));
        assertError(factory.outOfRange("INTEGER", 1, 5), 9514, "22003", "INTEGER value out of range 1 to 5");
        assertError(ErrorFactory.malformedValue("x=;"), 9270, "HY024", "Malformed value: x=;");
        assertError(ErrorCheck.runtimeError(201, "RangeVariable"), 201, "HY000", "General error: RangeVariable");
        assertError(ErrorCheck.error(3201), 3201, "21000", "The subquery returned more than one row");
        // A code with no message of its own falls back to HY000 and the text Error followed by the
        // code.
        assertError(ErrorCheck.error(12345), 12345, "HY000", "Error 12345");

        IOException io = new IOException("disk full");
        // Wrapping an IOException with code 452 puts the file name and the exception's text into
        // the message and keeps the IOException as the cause.
        DriverException wrapped = ErrorCheck.wrap(io, 452, "db.config");
        assertError(wrapped, 452, "HY000", "I/O error on file db.config: java.io.IOException: disk full");
        assertSame(io, wrapped.getCause());
        assertEquals("Error on the sort spill file: java.io.IOException: disk full",
                ErrorCheck.create(466, io).getMessage());
        // Wrapping a DriverException again returns that same instance, not a new one with code
        // 458.
        assertSame(wrapped, ErrorCheck.wrap(458, wrapped));
        // A failed check throws the general error 201.
        assertEquals(201, assertThrows(DriverException.class, () -> ErrorCheck.check(false, "x")).getErrorCode());
    }
}
