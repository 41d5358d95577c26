package com.ellefen.cassandracloud.sql;

/**
 * The one exception of the SQL engine and the adapters. It is unchecked, carries an SQLSTATE and
 * a vendor code, and is equal to another exception with the same code and message.
 */
public class DriverException extends RuntimeException {

    public static final DriverException[] EMPTY_ARRAY = new DriverException[0];

    private final String sqlState;
    private final int errorCode;
    /** The group and type of the statement that raised it; 0 when unknown. */
    private int statementGroup;
    private int statementType;

    public DriverException(Throwable cause, String message, String sqlState, int code) {
        super(message, cause);
        this.sqlState = sqlState;
        this.errorCode = code;
    }

    /** The message is taken from the cause. */
    public DriverException(Throwable cause, String sqlState, int code) {
        // A null cause gives a null message.
        this(cause, cause == null ? null : cause.getMessage(), sqlState, code);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getSqlState() {
        return sqlState;
    }

    /**
     * The statement group and type take no part in equals or hashCode.
     */
    public void setStatementType(int group, int type) {
        this.statementGroup = group;
        this.statementType = type;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DriverException)) {
            return false;
        }
        DriverException e = (DriverException) other;
        // Two exceptions are equal when their code and message match. The SQLSTATE, the cause and
        // the statement group and type are ignored.
        return errorCode == e.errorCode && java.util.Objects.equals(getMessage(), e.getMessage());
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields equals compares. Code 5 with a null message hashes to
        // 155.
        return errorCode * 31 + java.util.Objects.hashCode(getMessage());
    }
}
