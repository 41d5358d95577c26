package com.ellefen.cassandrautil;

/**
 * Error of the utility layer, identified by a message number. The communication flag of some
 * constructors only documents a lost connection; callers choose the SQL state when they map it.
 */
public class UtilException extends RuntimeException {

    public UtilException(int code) {
        this(code, null);
    }

    public UtilException(int code, boolean communication) {
        this(code, null);
    }

    public UtilException(int code, String detail, boolean communication) {
        this(code, detail);
    }

    public UtilException(int code, String detail) {
        // UtilException is unchecked, so the throws clauses of callers only document it.
        super(getMessageText(code, detail));
    }

    /**
     * Returns the text of a message number, followed by the detail when there is one.
     */
    public static String getMessageText(int code, String detail) {
        // Message numbers without text read "Error <code>". With detail, 1002 and "h:9042 -
        // refused" give "Could not connect to the server: h:9042 - refused".
        String text;
        switch (code) {
        case 1001: text = "The connection to the server was lost"; break;
        case 1002: text = "Could not connect to the server"; break;
        case 1003: text = "The secure connection could not be set up"; break;
        case 1004: text = "Kerberos authentication failed"; break;
        case 1005: text = "The text received is not valid UTF-8"; break;
        case 1006: text = "The resource could not be read"; break;
        case 1018: text = "Sending to the server failed"; break;
        case 1029: text = "Reading from the server timed out"; break;
        case 1033: text = "The operation timed out"; break;
        default: text = "Error " + code;
        }
        return detail == null ? text : text + ": " + detail;
    }
}
