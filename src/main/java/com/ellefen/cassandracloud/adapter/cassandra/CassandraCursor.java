package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.ResultCursor;
import com.ellefen.cassandracloud.adapter.RowBatch;
import com.ellefen.cassandracloud.adapter.RowResult;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.sql.DriverException;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Writes the rows of batches to one Cassandra table, one statement per row: INSERT for inserts
 * and upserts, UPDATE and DELETE by primary key. A child table of a collection is written as a
 * change of the collection in its parent row. A row Cassandra rejects becomes a RowResult with
 * the error; the others count as changed.
 */
public class CassandraCursor extends ResultCursor {

    private static String revision = "$Revision$";

    private final CassandraSession session;
    private final CassandraTable table;
    private int changeCount;
    /** Key values of every row written, null for rejected rows, in row order. */
    private final ArrayList<Object[]> keys = new ArrayList<Object[]>();
    /** The values bound to the ? markers of the statement last built, in order. */
    private final ArrayList<byte[]> bound = new ArrayList<byte[]>();

    CassandraCursor(CassandraSession session, RowDescriptor descriptor) {
        super(session, descriptor);
        this.session = session;
        // The table's key reference must be a CassandraTable, or the cast throws
        // ClassCastException.
        this.table = (CassandraTable) descriptor.tableInfo.getKeyRef();
    }

    @Override
    public void open() {
        // Clears the counts and keys so the cursor can be opened again; bound is cleared per
        // statement instead.
        changeCount = 0;
        keys.clear();
        done = false;
    }

    @Override
    public void fetch(RowBatch batch) {
        // Each row runs as its own statement. A failing row is recorded in the batch and the loop
        // goes on with the next row.
        for (int j = 0; j < batch.rows.length; j++) {
            Object[] row = batch.rows[j];
            try {
                // buildStatement fills bound, so it must be evaluated before bound.toArray. Java
                // evaluates arguments left to right.
                session.executeUpdate(buildStatement(row, batch.keys[j]), bound.toArray(new byte[0][]));
                changeCount++;
                keys.add(keyValues(row));
            } catch (DriverException e) {
                RowResult result = new RowResult(batch.getBatchIndex(), j);
                result.setMessage(e.getMessage());
                result.setSqlState(e.getSqlState());
                result.setErrorNo(e.getErrorCode());
                batch.addRow(result);
                // A null keeps keys in step with the batch rows.
                keys.add(null);
            }
        }
        // done is set even when rows failed; those failures travel in the batch as RowResults.
        done = true;
    }

    /**
     * Phase 1 gives the number of rows changed; the statements report no further errors.
     */
    @Override
    public int fetchInto(int phase, ArrayList<RowResult> rows) {
        return phase == 1 ? changeCount : 0;
    }

    @Override
    public int getRowCount() {
        return changeCount;
    }

    /**
     * The key values each row was written with; Cassandra generates none.
     */
    @Override
    public Object[] getParameterValues() {
        return keys.toArray();
    }

    private Object[] keyValues(Object[] row) {
        FieldMetadata[] columns = descriptor.columns;
        // Sized by the table's key fields and indexed by key ordinal. A key field that is not
        // among the descriptor columns stays null.
        Object[] values = new Object[descriptor.tableInfo.getKeyFields().length];
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isPrimaryKey()) {
                values[columns[i].getPrimaryKeyOrdinal()] = row[i];
            }
        }
        return values;
    }

    final String buildStatement(Object[] row, Object[] keyRow) {
        FieldMetadata[] columns = descriptor.columns;
        StringBuilder sql = new StringBuilder();
        // Cleared first, so values from the previous row's statement never end up bound to this
        // one.
        bound.clear();
        // A table with a parent object is the child of a collection. Its statement changes the
        // parent's collection column, whatever descriptor.type is.
        if (table.getParentObject() != null) {
            buildCollectionChange(sql, row);
            return sql.toString();
        }
        // Type 2 deletes and type 3 updates; any other type inserts.
        switch (descriptor.type) {
        case 2:
            sql.append("DELETE FROM ");
            CassandraSession.appendTableName(sql, table);
            appendWhere(sql, row, null);
            break;
        case 3:
            sql.append("UPDATE ");
            CassandraSession.appendTableName(sql, table);
            sql.append(" SET ");
            int set = 0;
            // Key columns are left out of SET and appear only in the WHERE clause.
            for (int i = 0; i < columns.length; i++) {
                CassandraColumn column = (CassandraColumn) columns[i].getColumn();
                if (column.isKey) {
                    continue;
                }
                if (set++ > 0) {
                    sql.append(',');
                }
                // i jumps to the last tuple or user type member, so the members are not written
                // again.
                i = appendColumn(sql, columns, row, i, true);
            }
            appendWhere(sql, row, keyRow);
            break;
        default:
            sql.append("INSERT INTO ");
            CassandraSession.appendTableName(sql, table);
            sql.append(" (");
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) {
                    sql.append(',');
                    values.append(',');
                }
                int last = appendColumn(sql, columns, row, i, false);
                // Values are built alongside the column list, so markers and names line up. For
                // example, two plain columns give "(a,b) VALUES (?,?)".
                appendValues(values, columns, row, i, last);
                i = last;
            }
            sql.append(") VALUES (").append(values).append(')');
        }
        return sql.toString();
    }

    /**
     * Appends the column at i (for SET, with its value); the members of a tuple or a
     * user-defined type are written as one column. Returns the index of its last member.
     */
    private int appendColumn(StringBuilder sql, FieldMetadata[] columns, Object[] row, int i, boolean withValue) {
        CassandraColumn column = (CassandraColumn) columns[i].getColumn();
        int last = lastMember(columns, i);
        // A grouped column, or any tuple member, is written as the quoted native name of the whole
        // column. A plain column uses qualifiedName.
        sql.append(last > i || column.tupleIndex > 0 ? '"' + column.nativeName + '"' : column.qualifiedName);
        if (withValue) {
            sql.append('=');
            appendValues(sql, columns, row, i, last);
        }
        return last;
    }

    private static int lastMember(FieldMetadata[] columns, int i) {
        CassandraColumn column = (CassandraColumn) columns[i].getColumn();
        if (column.tupleIndex == 0 && column.getUdtElement() == null) {
            return i;
        }
        // Members are consecutive columns with the same nativeName; the run ends at the first
        // column with a different name.
        while (i + 1 < columns.length
                && ((CassandraColumn) columns[i + 1].getColumn()).nativeName.equals(column.nativeName)) {
            i++;
        }
        return i;
    }

    private void appendValues(StringBuilder sql, FieldMetadata[] columns, Object[] row, int first, int last) {
        CassandraColumn column = (CassandraColumn) columns[first].getColumn();
        if (column.tupleIndex == 0 && column.getUdtElement() == null) {
            bind(sql, column.getDisplaySize(), row[first]);
            return;
        }
        boolean udt = column.getUdtElement() != null;
        // User type values are written as {"f":?,...} and tuples as (?,?,...). For example, a
        // two-field user type binds two values in the form {"a":?,"b":?}.
        sql.append(udt ? '{' : '(');
        for (int i = first; i <= last; i++) {
            CassandraColumn member = (CassandraColumn) columns[i].getColumn();
            if (i > first) {
                sql.append(',');
            }
            if (udt) {
                sql.append('"').append(member.getUdtElement()).append("\":");
            }
            bind(sql, member.getDisplaySize(), row[i]);
        }
        sql.append(udt ? '}' : ')');
    }

    /**
     * Appends a ? marker and keeps the value bound to it, serialized for the Cassandra type code.
     */
    private void bind(StringBuilder sql, int type, Object value) {
        sql.append('?');
        bound.add(CassandraSession.serialize(type, value));
    }

    /**
     * Appends a ? marker bound to a set or list of the one value: Cassandra takes no marker inside
     * a collection literal. Counts and lengths take 2 bytes in protocol v2, else 4.
     */
    private void bindElement(StringBuilder sql, int type, Object value) {
        byte[] element = CassandraSession.serialize(type, value);
        // Example: a 4-byte element takes 2+2+4 = 8 bytes in v2 (count 1, length 4, element) and
        // 4+4+4 = 12 bytes otherwise.
        boolean v2 = session.socket.version == 2;
        ByteBuffer whole = ByteBuffer.allocate((v2 ? 4 : 8) + element.length);
        sql.append('?');
        bound.add((v2 ? whole.putShort((short) 1).putShort((short) element.length) : whole.putInt(1).putInt(element.length)).put(element).array());
    }

    /**
     * WHERE on the primary key columns, with the values of the key row when there is one.
     */
    private void appendWhere(StringBuilder sql, Object[] row, Object[] keyRow) {
        FieldMetadata[] columns = descriptor.columns;
        sql.append(" WHERE ");
        int n = 0;
        for (int i = 0; i < columns.length; i++) {
            CassandraColumn column = (CassandraColumn) columns[i].getColumn();
            // A column that is part of a collection never goes into WHERE, even when it is marked
            // as a key.
            if (!column.isKey || column.complexFieldType != CassandraColumn.KIND_NONE) {
                continue;
            }
            if (n++ > 0) {
                sql.append(" AND ");
            }
            // keyRow is indexed by key ordinal, while row is indexed by column position.
            Object value = keyRow != null ? keyRow[column.getPrimaryKeyOrdinal()] : row[i];
            sql.append(column.qualifiedName).append('=');
            bind(sql, column.getDisplaySize(), value);
        }
    }

    /**
     * A row of a child table adds, sets or removes one element of the collection in its parent
     * row: maps and sets by value, lists by position.
     */
    private void buildCollectionChange(StringBuilder sql, Object[] row) {
        FieldMetadata[] columns = descriptor.columns;
        CassandraColumn element = null, value = null;
        Object elementValue = null, valueValue = null;
        for (int i = 0; i < columns.length; i++) {
            CassandraColumn column = (CassandraColumn) columns[i].getColumn();
            if (column.complexFieldType == CassandraColumn.KIND_MAP_KEY || column.complexFieldType == CassandraColumn.KIND_SET
                    || column.complexFieldType == CassandraColumn.KIND_LIST_ID) {
                element = column;
                elementValue = row[i];
            } else if (column.complexFieldType == CassandraColumn.KIND_MAP_VALUE || column.complexFieldType == CassandraColumn.KIND_LIST) {
                value = column;
                valueValue = row[i];
            }
        }
        // The value column names the collection when there is one (map value, list). Otherwise the
        // element column does (set, map key only).
        CassandraColumn collection = value != null ? value : element;
        String name = '"' + collection.nativeName + '"';
        int kind = table.tableType;
        // Deleting from a set subtracts a one-element set. Deleting from a map or list removes the
        // entry at the bound key or index.
        if (descriptor.type == 2) {
            if (kind == SchemaNode.KIND_SET) {
                sql.append("UPDATE ");
                CassandraSession.appendTableName(sql, table);
                sql.append(" SET ").append(name).append('=').append(name).append('-');
                bindElement(sql, element.getDisplaySize(), elementValue);
            } else {
                sql.append("DELETE ").append(name).append('[');
                bind(sql, element.getDisplaySize(), elementValue);
                sql.append("] FROM ");
                CassandraSession.appendTableName(sql, table);
            }
        } else {
            sql.append("UPDATE ");
            CassandraSession.appendTableName(sql, table);
            sql.append(" SET ");
            if (kind == SchemaNode.KIND_SET) {
                sql.append(name).append('=').append(name).append('+');
                bindElement(sql, element.getDisplaySize(), elementValue);
            } else if (kind == SchemaNode.KIND_LIST && (descriptor.type != 3 || element == null)) {
                sql.append(name).append('=').append(name).append('+');
                bindElement(sql, value.getDisplaySize(), valueValue);
            } else {
                // Puts a map entry or sets a list element by index: name[?]=?.
                sql.append(name).append('[');
                bind(sql, element.getDisplaySize(), elementValue);
                sql.append("]=");
                bind(sql, value.getDisplaySize(), valueValue);
            }
        }
        // The parent row is found through the key columns that the child row repeats.
        appendWhere(sql, row, null);
    }
}
