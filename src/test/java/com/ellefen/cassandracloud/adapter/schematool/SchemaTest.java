package com.ellefen.cassandracloud.adapter.schematool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SchemaTest {

    /** Loads the given tables of a schema and the given columns of each table. */
    record Loader(List<String> tables, List<Column> columns) implements TableLoader {
        /**
         * A null table list gives null rather than an empty list, so the schema's tables stay
         * unloaded.
         */
        public ArrayList<Table> loadTables(Schema schema) {
            if (tables == null) {
                return null;
            }
            ArrayList<Table> list = new ArrayList<>();
            for (String name : tables) {
                list.add(new Table(name, schema, this, true));
            }
            return list;
        }

        public ArrayList<Column> loadColumns(Table table) {
            // A copy, so each table gets its own modifiable list rather than the test's immutable
            // one.
            return new ArrayList<>(columns);
        }
    }

    @Test
    void loadsTablesAndColumnsLazily() {
        // A loader may give no tables; they stay unloaded.
        assertNull(new Schema("s", new Loader(null, List.of()), true).getTables());

        // The suffix of a reserved mapped name is added once, also when a table is registered later.
        NamingOptions.setNameSuffix("_");
        try {
            Schema schema = new Schema("s", new Loader(List.of("select", "people"), List.of()), true);
            assertEquals("select_", schema.getTables().get(0).getMappedName());
            // Registering another table must not suffix "select_" again, for example to
            // "select__".
            schema.registerTable(new Table("visits", schema, null, true));
            assertEquals("select_", schema.findTable("select", true).getMappedName());
        } finally {
            NamingOptions.setNameSuffix("");
        }

        // The row count of a native table comes from its _id column's stats, loaded on demand.
        Column id = new Column("_id", "_id", true);
        // The null entry adds nothing: the row count is 4 + 6 = 10.
        id.stats = new Column.Stat[] {new Column.Stat(), null, new Column.Stat()};
        id.stats[0].count = 4;
        id.stats[2].count = 6;
        Schema schema = new Schema("s", new Loader(List.of("t"), List.of(id)), true);
        assertEquals(10, schema.getTables().get(0).getRowCount());
    }
}
