/*
 * Turns message numbers into DriverException objects: each factory ends in errorWithCause, which
 * looks the number up in properties loaded once when the class loads, splits the entry into
 * SQLSTATE and text, and fills in the arguments through format. Most of the public methods are
 * other names for error or errorWithArgs and give the same result. wrap passes an existing
 * DriverException through unchanged, and check turns a false condition into a thrown error.
 */
package com.ellefen.cassandracloud.sql.error;

import com.ellefen.cassandracloud.sql.DriverException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Builds engine exceptions from message numbers. The texts and SQLSTATEs are in
 * messages.properties next to this class, as "code=SQLSTATE text" with $1, $2 ... for the
 * arguments. The factories return the exception; callers throw it.
 */
public class ErrorCheck {

    public static final Logger logger = Logger.getLogger("com.ellefen.cassandracloud.sql.error");

    private static final Properties messages = new Properties();

    static {
        // A missing resource gives a null stream, and Properties.load then throws
        // NullPointerException; the catch logs it and leaves the table empty, so every later
        // message falls back to HY000 and text such as Error 5501.
        try (InputStream in = ErrorCheck.class.getResourceAsStream("messages.properties")) {
            messages.load(in);
        } catch (IOException | NullPointerException e) {
            logger.severe("cannot load messages.properties: " + e);
        }
    }

    protected ErrorCheck() {
    }

    public static DriverException error(int code) {
        return errorWithCause(null, code, 0, null);
    }

    public static DriverException error(int code, String arg) {
        return errorWithCause(null, code, 0, new Object[]{arg});
    }

    public static DriverException errorWithArgs(int code, Object[] args) {
        return errorWithCause(null, code, 0, args);
    }

    public static DriverException errorWithArg(int code, String arg) {
        return error(code, arg);
    }

    public static DriverException errorWithText(int code, String text) {
        return error(code, text);
    }

    /**
     * The general form: a non-zero subCode appends the text of that message number.
     */
    public static DriverException errorWithCause(Throwable cause, int code, int subCode,
            Object[] args) {
        String entry = messages.getProperty(Integer.toString(code));
        // The first five characters of the entry are the SQLSTATE and the sixth is the separator,
        // so an entry of 42000 bad token $1 gives state 42000 and text bad token $1.
        String sqlState = entry == null ? "HY000" : entry.substring(0, 5);
        String text = entry == null ? "Error " + code : format(entry.substring(6), args);
        if (subCode != 0) {
            String sub = messages.getProperty(Integer.toString(subCode));
            // The sub-message is formatted with the same arguments and joined with ": ", giving
            // for example Error 5501: Error 5502 when neither number is in the table.
            text += ": " + (sub == null ? "Error " + subCode : format(sub.substring(6), args));
        }
        return new DriverException(cause, text, sqlState, code);
    }

    public static DriverException createError(int code) {
        return error(code);
    }

    public static DriverException createError(int code, String[] args) {
        return errorWithArgs(code, args);
    }

    public static DriverException withArguments(int code, Object[] args) {
        return errorWithArgs(code, args);
    }

    public static DriverException createException(int code, String arg) {
        return error(code, arg);
    }

    public static DriverException newException(int code) {
        return error(code);
    }

    public static DriverException create(int code) {
        return error(code);
    }

    public static DriverException create(int code, String arg) {
        return error(code, arg);
    }

    public static DriverException create(int code, Throwable cause) {
        return wrap(cause, code, null);
    }

    public static DriverException createForObject(int code, String name) {
        return error(code, name);
    }

    public static DriverException runtimeError(int code, String arg) {
        return error(code, arg);
    }

    public static DriverException uncheckedError(int code, String arg) {
        return error(code, arg);
    }

    public static DriverException raise(int code) {
        return error(code);
    }

    public static DriverException wrap(int code, Throwable cause) {
        return wrap(cause, code, null);
    }

    /** $1 is the argument, or the cause when the argument is null; $2 is the cause. */
    public static DriverException wrap(Throwable cause, int code, String arg) {
        if (cause instanceof DriverException) {
            // An engine exception is returned as is, keeping its own code and text; the code
            // passed here is not applied to it.
            return (DriverException) cause;
        }
        // String.valueOf yields the text null for a null cause, so $1 and $2 both get some text.
        String reason = String.valueOf(cause);
        return errorWithCause(cause, code, 0, new Object[]{arg == null ? reason : arg, reason});
    }

    public static DriverException wrap(SQLException e) {
        // Keeps the SQL exception's own message, SQLSTATE and vendor code rather than looking up a
        // message number.
        return new DriverException(e, e.getMessage(), e.getSQLState(), e.getErrorCode());
    }

    /** An internal assertion: fails with error 201. */
    public static void check(boolean condition) {
        check(condition, "assertion failed");
    }

    public static void check(boolean condition, String text) {
        if (!condition) {
            throw runtimeError(201, text);
        }
    }

    public static void verify(boolean condition) {
        check(condition);
    }

    /**
     * Puts the arguments in place of $1..$9; a text without placeholders gets the first
     * argument appended.
     */
    static String format(String text, Object[] args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.indexOf('$') < 0) {
            // With no $ in the text, a non-null first argument is added after ": ", as in table
            // not found: T, and any further arguments are dropped.
            return args[0] == null ? text : text + ": " + args[0];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The character after $ maps to an argument index, '1' to 0 through '9' to 8; $0, or a
            // $ before a character that is not a digit from 1 to 9, gives n outside 0..8 and the $
            // is copied as is.
            int n = i + 1 < text.length() ? text.charAt(i + 1) - '1' : -1;
            if (c == '$' && n >= 0 && n < 9) {
                // A placeholder beyond the given arguments becomes empty text: with one argument
                // T, the text $1 in $2 gives T in followed by nothing.
                sb.append(n < args.length ? String.valueOf(args[n]) : "");
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
