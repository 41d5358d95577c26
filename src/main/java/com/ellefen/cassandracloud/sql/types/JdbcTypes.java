/*
 * Tells whether a plain java.sql.Types code is numeric. The engine code 25 gives false, so pass
 * DataType.getJdbcType() rather than typeCode.
 */
package com.ellefen.cassandracloud.sql.types;

import java.sql.Types;

/** Facts about plain JDBC type codes. */
public final class JdbcTypes {

    private JdbcTypes() {
    }

    public static boolean isNumeric(int jdbcType) {
        switch (jdbcType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            return true;
        default:
            return false;
        }
    }
}
