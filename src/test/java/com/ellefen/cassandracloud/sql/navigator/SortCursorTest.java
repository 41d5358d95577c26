/*
 * Drives SortCursor directly with rows from fill. A SortSpec from node gives the column types, the
 * sort keys and flags such as distinct. Each cursor takes addRow calls and then endRows before
 * next and getRow read it, and offsets and limits go in as a skip and fetch pair. The session's
 * row limit decides when sorting spills to a file in the test's temporary directory, so a small
 * limit sends the same rows through the file and the result is compared with an in-memory sort.
 */
package com.ellefen.cassandracloud.sql.navigator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellefen.cassandracloud.sql.ColumnValue;
import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.SortInfo;
import com.ellefen.cassandracloud.sql.SortSpec;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.types.BytesValue;
import com.ellefen.cassandracloud.sql.types.DateValue;
import com.ellefen.cassandracloud.sql.types.TimeValue;
import com.ellefen.cassandracloud.sql.types.TimestampValue;
import com.ellefen.cassandracloud.sql.types.TypeFactory;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SortCursorTest {

    @TempDir
    Path tempDir;

    /**
     * sortRowLimit sets how many rows a cursor holds before spilling, and tempdirectory puts spill
     * files in the test's own folder so the test can count them.
     */
    private EngineSession session(int rowLimit) {
        DatabaseProperties settings = new DatabaseProperties();
        settings.setProperty("tempdirectory", tempDir.toString());
        EngineSession c = new EngineSession(settings);
        c.sortRowLimit = rowLimit;
        return c;
    }

    /** A node over columns of the given type codes, sorted on the keys, each "+k" or "-k", with "n" for nulls last. */
    private static SortSpec node(int[] types, String... keys) {
        SortSpec node = new SortSpec();
        node.columns = new ColumnValue[types.length];
        for (int i = 0; i < types.length; i++) {
            node.columns[i] = new ColumnValue(TypeFactory.getInstance().get(types[i]));
        }
        node.visibleColumnCount = types.length;
        int[] cols = new int[keys.length];
        boolean[] desc = new boolean[keys.length];
        boolean[] nullsLast = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // The key's second character is the column index, so only columns 0 to 9 can be named;
            // a leading '-' marks a descending key.
            cols[i] = keys[i].charAt(1) - '0';
            desc[i] = keys[i].charAt(0) == '-';
            nullsLast[i] = keys[i].endsWith("n");
        }
        node.sortInfo = new SortInfo(cols, desc, nullsLast);
        return node;
    }

    private static SortSpec ints(String... keys) {
        return node(new int[]{Types.INTEGER}, keys);
    }

    private static SortCursor fill(EngineSession c, SortSpec node, int skip, int fetch, Object... values) {
        // Skip and fetch go in as a two-element array, and these tests pass Integer.MAX_VALUE as
        // fetch for no limit.
        SortCursor cursor = new SortCursor(c, node, new int[]{skip, fetch});
        for (Object v : values) {
            // A bare value becomes a one-column row, so ints cursors take plain integers.
            cursor.addRow(v instanceof Object[] ? (Object[]) v : new Object[]{v});
        }
        // endRows is called after the last addRow and before any read; rows can still be added
        // afterwards, and a second endRows takes them in, as distinctOffsetAndLimit shows.
        cursor.endRows(c);
        return cursor;
    }

    private static List<Object> firstColumn(SortCursor cursor) {
        List<Object> out = new ArrayList<>();
        while (cursor.next()) {
            out.add(cursor.getRow()[0]);
        }
        return out;
    }

    private List<Object> sorted(SortSpec node, int skip, int fetch, Object... values) {
        // A row limit of 100000 keeps these small inputs in memory.
        return firstColumn(fill(session(100000), node, skip, fetch, values));
    }

    private static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    void ordersByDirectionAndNullPlacement() {
        Object[] v = {3, null, 1, 2, null};
        int max = Integer.MAX_VALUE;
        // Without 'n' nulls come first in either direction, and with 'n' they come last, so the
        // direction does not move the nulls.
        assertEquals(list(null, null, 1, 2, 3), sorted(ints("+0"), 0, max, v));
        assertEquals(list(1, 2, 3, null, null), sorted(ints("+0n"), 0, max, v));
        assertEquals(list(3, 2, 1, null, null), sorted(ints("-0n"), 0, max, v));
        assertEquals(list(null, null, 3, 2, 1), sorted(ints("-0"), 0, max, v));
        // second key descending breaks the ties of the first
        SortSpec two = node(new int[]{Types.INTEGER, Types.VARCHAR}, "+0", "-1");
        // Rows whose first column is 1 are ordered by the second column descending, giving c, b, a
        // after the single row with 0.
        SortCursor cursor = fill(session(100000), two, 0, max,
                new Object[]{1, "a"}, new Object[]{0, "z"}, new Object[]{1, "c"}, new Object[]{1, "b"});
        List<Object> seconds = new ArrayList<>();
        while (cursor.next()) {
            seconds.add(cursor.getRow()[1]);
        }
        assertEquals(list("z", "c", "b", "a"), seconds);
    }

    @Test
    void distinctOffsetAndLimit() {
        SortSpec node = node(new int[]{Types.INTEGER, Types.VARCHAR}, "+0");
        node.distinct = true;
        Object[] rows = {new Object[]{2, "b"}, new Object[]{1, "a"}, new Object[]{2, "b"},
                new Object[]{1, "c"}, new Object[]{1, "a"}};
        SortCursor all = fill(session(100000), node, 0, Integer.MAX_VALUE, rows);
        List<String> seen = new ArrayList<>();
        while (all.next()) {
            seen.add(all.getRow()[0] + "" + all.getRow()[1]);
        }
        // The second copies of 2b and 1a are dropped, leaving three rows.
        assertEquals(list("1a", "1c", "2b"), seen);
        // Skip 1 and fetch 1 over 1a, 1c and 2b leave 1c, whose first column is 1.
        assertEquals(list(1), sorted(node, 1, 1, rows));
        // an offset with "no limit" must not overflow skip + fetch
        assertEquals(list(2), sorted(node, 2, Integer.MAX_VALUE, rows));
        // 5 down to 1 sort to 1 up to 5, and skipping two then fetching two gives 3 and 4.
        assertEquals(list(3, 4), sorted(ints("+0"), 2, 2, 5, 4, 3, 2, 1));

        // rows added after the rows were flushed for reading join the sorted rows
        EngineSession c = session(100000);
        // Nineteen rows from 20 down to 2 are ended first, then 25 down to 21 and 1 are added; the
        // second endRows must merge them all into 1 to 25.
        SortCursor cursor = fill(c, ints("+0"), 0, Integer.MAX_VALUE, 20, 19, 18, 17, 16, 15, 14, 13,
                12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2);
        for (int i = 25; i >= 21; i--) {
            cursor.addRow(new Object[]{i});
        }
        cursor.addRow(new Object[]{1});
        cursor.endRows(c);
        List<Object> expected = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            expected.add(i);
        }
        assertEquals(expected, firstColumn(cursor));
    }

    @Test
    void setOperations() {
        EngineSession c = session(100000);
        SortSpec left = ints("+0");
        // deduplicate on the left makes union drop the repeated 3 from both sides, while unionAll
        // below keeps 3 twice.
        left.deduplicate = true;
        SortCursor union = fill(c, left, 0, Integer.MAX_VALUE, 3, 1, 3);
        union.union(c, fill(c, ints("+0"), 0, Integer.MAX_VALUE, 2, 3));
        assertEquals(list(1, 2, 3), firstColumn(union));
        SortCursor unionAll = fill(c, ints("+0"), 0, Integer.MAX_VALUE, 3, 1);
        unionAll.unionAll(c, fill(c, ints("+0"), 0, Integer.MAX_VALUE, 3));
        assertEquals(list(1, 3, 3), firstColumn(unionAll));

        SortCursor except = fill(c, ints("+0"), 0, Integer.MAX_VALUE, 1, 1, 2, 3, 4);
        except.except(c, fill(c, ints("+0"), 0, Integer.MAX_VALUE, 1, 3, 9));
        // except removes 1 and 3 but keeps one of the two 1s on the left, and 9, which the left
        // lacks, changes nothing.
        assertEquals(list(1, 2, 4), firstColumn(except));
        SortCursor intersect = fill(c, ints("+0"), 0, Integer.MAX_VALUE, 5, 1, 2, 3);
        intersect.intersect(c, fill(c, ints("+0"), 0, Integer.MAX_VALUE, 3, 4, 5));
        // intersect keeps only 3 and 5, the values found on both sides.
        assertEquals(list(3, 5), firstColumn(intersect));
    }

    @Test
    void spillGivesTheRowsOfAnInMemorySortAndLeavesNoFile() {
        // Twelve columns of different kinds, including the codes 61 and 25, so each of these kinds
        // passes through the spill file.
        int[] types = {Types.INTEGER, Types.VARCHAR, Types.DECIMAL, Types.TIMESTAMP, 61, Types.DOUBLE,
                Types.BOOLEAN, 25, Types.DATE, Types.TIME, Types.SMALLINT, Types.TINYINT};
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            // k = i % 100 makes keys 0 to 19 appear twice, and every k divisible by 7 gives an
            // all-null row.
            int k = i % 100;
            rows.add(k % 7 == 0 ? new Object[types.length] : new Object[]{k, "s" + k,
                    new BigDecimal(k).movePointLeft(2), new TimestampValue(1000L * k, k), new BytesValue(new byte[]{(byte) k}, false),
                    k / 3.0, k % 2 == 0, (long) k << 40, new DateValue(86400L * k), new TimeValue(k, 0, 0), k, k});
        }
        // A fixed seed keeps the shuffled order the same on every run.
        Collections.shuffle(rows, new Random(7));
        Object[] values = rows.toArray();
        SortSpec node = node(types, "-0n", "+1");
        node.distinct = true;
        List<Object[]> inMemory = new ArrayList<>();
        SortCursor memory = fill(session(100000), node, 3, 50, values);
        while (memory.next()) {
            inMemory.add(memory.getRow());
        }
        // There are 86 distinct rows: 85 with keys outside the 15 multiples of 7 from 0 to 98,
        // plus one all-null row. Skipping 3 leaves 83, so a fetch of 50 returns 50.
        assertEquals(50, inMemory.size());

        // A row limit of 10 forces the 120 rows to spill.
        EngineSession c = session(10);
        SortCursor spilled = fill(c, node, 3, 50, values);
        // Filling leaves exactly one spill file in the directory.
        assertEquals(1, new File(tempDir.toString()).list().length);
        List<Object[]> read = new ArrayList<>();
        while (spilled.next()) {
            read.add(spilled.getRow());
        }
        assertArrayEquals(inMemory.toArray(), read.toArray());
        spilled.close();
        // close deletes the spill file.
        assertEquals(0, new File(tempDir.toString()).list().length);

        // set operations on a cursor that has spilled
        Object[] upTo50 = new Object[50];
        for (int i = 0; i < 50; i++) {
            upTo50[i] = 50 - i;
        }
        SortCursor except = fill(c, ints("+0"), 0, Integer.MAX_VALUE, upTo50);
        // upTo50 holds 50 down to 1, and its indices 25 to 49 hold 25 down to 1, so except leaves
        // 26 to 50.
        SortCursor right = fill(c, ints("+0"), 0, Integer.MAX_VALUE, Arrays.copyOfRange(upTo50, 25, 50));
        except.except(c, right);
        SortCursor intersect = fill(c, ints("+0"), 0, Integer.MAX_VALUE, upTo50);
        intersect.intersect(c, fill(c, ints("+0"), 0, Integer.MAX_VALUE, 0, 10, 20, 40, 60));
        // Only 10, 20 and 40 are both among 1 to 50 and among the right-hand values.
        assertEquals(list(10, 20, 40), firstColumn(intersect));
        List<Object> expected = new ArrayList<>();
        for (int i = 26; i <= 50; i++) {
            expected.add(i);
        }
        assertEquals(expected, firstColumn(except));
        except.close();
        intersect.close();
        right.close();
        // Once all three spilled cursors are closed, no file remains.
        assertEquals(0, new File(tempDir.toString()).list().length);
    }
}
