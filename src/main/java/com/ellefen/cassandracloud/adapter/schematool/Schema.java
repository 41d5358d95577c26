/*
 * Holds one schema's tables and keeps them in step with a TableLoader, an XML mapping file and the
 * rule passes. The table list is filled lazily: getTables calls loadTables on first use, and the
 * lookups, writeXml, applyRules, applyFilter, refreshKeys and cloneWithProgress all go through it,
 * so any of them may call the loader. Whenever tables are loaded or a helper table is registered,
 * resolveNameConflicts runs over the whole list so mapped names stay distinct. Schema-wide flag,
 * enabled and level changes are pushed down to each table's columns.
 */
package com.ellefen.cassandracloud.adapter.schematool;

import com.ellefen.cassandracloud.adapter.AdapterProvider;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.metadata.NameUtil;
import com.ellefen.cassandracloud.adapter.metadata.XmlWriter;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.SqlIdentifiers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.JProgressBar;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Schema extends SchemaObject {

    static String revision = "$Revision$";

    /**
     * Stays null until loadTables, readTables or addTable fills it; getTables treats null as not
     * yet loaded.
     */
    ArrayList<Table> tables;

    /**
     * May be null, in which case loadTables gives an empty list instead of asking a loader.
     */
    TableLoader loader;

    /**
     * Initialize a schema object.
     *
     * @param nativeName
     *         Native name of the schema object
     * @param loader
     *         Loader to use to read the schema object's children
     * @param nativeSource
     *         True if this is a native data source, false for other
     */
    public Schema(String nativeName, TableLoader loader, boolean nativeSource) {
        super(nativeName, nativeSource);
        this.loader = loader;
    } // Schema

    /**
     * Replaces any current list with the loader's result and then renames clashing tables; a null
     * result is kept, so the next getTables call loads again.
     */
    public void loadTables() throws DriverException {
        if (loader == null) {
            tables = new ArrayList<Table>();
            return;
        }
        tables = loader.loadTables(this);
        // Check for named tables that would conflict if renamed
        if (tables != null) {
            resolveNameConflicts(tables);
        }
    } // loadTables

    /**
     * Appends without renaming; registerTable is the variant that checks the new table's mapped
     * name against the others.
     */
    public void addTable(Table table) {
        if (null == tables) {
            tables = new ArrayList<Table>();
        }
        tables.add(table);
    } // addTable

    /**
     * Conflict resolution runs again over every table in the list, not only the new one.
     */
    public void registerTable(Table table) {
        addTable(table);
        resolveNameConflicts(tables);
    } // registerTable

    public void removeTable(Table table) {
        if (null == tables) {
            return;
        }
        tables.remove(table);
    } // removeTable

    /**
     * Sets the schema's own flag, then each loaded table's flag and its flattened columns; tables
     * are not loaded here when the list is still null.
     */
    public void setAllFlagged(boolean value) {
        setFlagged(value);
        if (null != tables) {
            for (Table table : tables) {
                table.setColumnsFlagged(value);
            }
        }
    } // setAllFlagged

    public void setAllEnabled(boolean value) {
        setEnabled(value);
        if (null != tables) {
            for (Table table : tables) {
                table.setColumnsEnabled(value);
            }
        }
    } // setAllEnabled

    public void setAllLevel(int level) {
        setLevel(level);
        if (null != tables) {
            for (Table table : tables) {
                table.setColumnsLevel(level);
            }
        }
    } // setAllLevel

    /**
     * Loads on the first call; can still return null if the loader returned null.
     */
    public ArrayList<Table> getTables() throws DriverException {
        if (null == tables) {
            loadTables();
        }
        return tables;
    } // getTables

    /**
     * The argument is compared with native names when nativeData is true and with mapped names
     * otherwise; tables whose name of that kind is null are skipped, and the first match or null
     * is returned.
     */
    public Table findTable(String mappedName, boolean nativeData) throws DriverException {
        getTables();
        for (Table table : tables) {
            String name = nativeData ? table.getNativeName() : table.getMappedName();
            if (null != name && name.equals(mappedName)) {
                return table;
            }
        }
        return null;
    }// findTable

    /**
     * Only tables marked native can match, so a user-defined table sharing the native name is
     * never returned.
     */
    public Table findNativeTable(String nativeName) throws DriverException {
        getTables();
        for (Table table : tables) {
            if (table.getNativeTable() && nativeName.equals(table.getNativeName())) {
                return table;
            }
        }
        return null;
    } // findNativeTable

    /**
     * Reads the children of the current schema element until an end event; each child element must
     * be Table, is built by the adapter, filled by readColumns and appended without conflict
     * resolution.
     */
    public void readTables(XMLStreamReader reader, AdapterProvider adapter)
            throws XMLStreamException, DriverException {
        XMLStreamReader xmlr = reader;
        if (null == tables) {
            tables = new ArrayList<Table>();
        }
        // A missing visible attribute counts as true.
        visible = readBooleanAttribute(xmlr, null, "visible", true);
        for (int event = xmlr.next(); event != XMLStreamConstants.END_ELEMENT; event = xmlr.next()) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                expectElement(xmlr, "Table");
                String mappedName = xmlr.getAttributeValue(null, "mappedName");
                // Interned so equal native names read from the file share one String instance.
                String nativeName = StringPool.intern(xmlr.getAttributeValue(null, "nativeName"));
                Table table = adapter.createTable(nativeName, this, null, nativeSource);
                // Checked before the table is added, so it is first marked native only when no
                // earlier table has this native name; readColumns then sets the flag again from
                // the element's type attribute.
                table.setNativeTable(!containsName(nativeName));
                table.setMappedName(mappedName);
                table.readColumns(xmlr, adapter);
                tables.add(table);
            }
        }
    } // readTables

    /**
     * Linear scan over native names; tables whose native name is null are skipped.
     */
    private final boolean containsName(String nativeName) {
        for (Table table : tables) {
            String item = table.getNativeName();
            if (null == item) {
                continue;
            }
            if (0 == item.compareTo(nativeName)) {
                return true;
            }
        }
        return false;
    } // containsName

    /**
     * Writes a MappedSchema element with name and visible attributes, any subclass content, then
     * one element per table; the getTables call here may load tables first.
     */
    public void writeXml(XmlWriter writer) throws XMLStreamException, DriverException {
        writer.startElement("MappedSchema");
        writer.addAttribute("name", getNativeName());
        writer.addBooleanAttribute("visible", visible);
        writeContent(writer);
        if (null != getTables()) {
            for (Table table : tables) {
                table.writeXml(writer);
            }
        }
        writer.endElement();
    } // writeXml

    // Override to write extra tags/attributes
    public void writeContent(XmlWriter writer) throws XMLStreamException {
    } // writeContent

    @Override
    public void copyFrom(SchemaObject schema) {
        super.copyFrom(schema);
    } // copyFrom

    /**
     * Disables the schema itself, then either runs each table's rules or, when the schema is not
     * selected, disables every table and clears its column flags.
     */
    public void applyRules(Listener handler, int algorithm) {
        setEnabled(false);
        ArrayList<Table> copies = getTables();
        if (null != copies) {
            if (isSelected()) {
                // Collect helper tables created by the tables' rules
                ArrayList<Table> helpers = new ArrayList<Table>();
                // Helpers are collected in a separate list and registered only after this loop,
                // because copies is the tables field itself and registerTable adds to it, which
                // would raise ConcurrentModificationException mid-iteration.
                for (Table table : copies) {
                    table.applyRules(handler, this, algorithm, helpers);
                }
                for (Table helper : helpers) {
                    // Helper tables get level 2 on their columns before registration renames them
                    // if their mapped name clashes.
                    helper.setColumnsLevel(2);
                    registerTable(helper);
                }
            }
            else {
                for (Table table : copies) {
                    table.setEnabled(false);
                    table.setColumnsFlagged(false);
                }
            }
        }
        if (copies != null && !copies.isEmpty()) {
            // Sorts the schema's own list in place, since copies is the tables field; the order
            // comes from Table's natural ordering.
            Collections.sort(copies);
        }
    } // applyRules

    /**
     * Builds an enabled copy that shares this schema's loader, copying each table and its whole
     * column tree. When a progress bar is given it shows totals divided by stats as a percentage
     * before each table, for example totals 3 and stats 12 gives 25%. The totals++ reassigns only
     * this method's Integer parameter, so the caller's value is unchanged.
     */
    public Schema cloneWithProgress(AdapterProvider adapter, JProgressBar progress,
            Integer totals, Integer stats) {
        Schema copy = new Schema(getNativeName(), loader, nativeSource);
        copy.copyFrom(this);
        copy.setEnabled(true);
        for (Table table : getTables()) {
            if (progress != null) {
                double perc = ((double) totals++ / stats) * 100;
                progress.setValue((int) perc);
                progress.setStringPainted(true);
                progress.setString("Processing Schema: " + getDisplayName()
                        + "            " + String.valueOf((int) perc) + "% Complete");
            }
            copy.addTable(copyTable(adapter, loader, nativeSource, table, copy));
        }
        return copy;
    } // cloneWithProgress

    /**
     * The new table belongs to the copy schema; top-level columns go through addColumn, and any
     * column with children has its subtree rebuilt by copyColumns.
     */
    private final Table copyTable(AdapterProvider adapter, TableLoader loader, boolean nativeSource, Table table, Schema copy) {
        Table tCopy = adapter.createTable(table.getNativeName(), copy, loader, nativeSource);
        tCopy.copyFrom(table);
        tCopy.setEnabled(true);
        for (Column orig : table.getColumns()) {
            Column column = adapter.createColumn(orig.getNativeName(), orig.getSimpleName(), nativeSource);
            column.copyFrom(orig, true);
            column.setEnabled(true);
            tCopy.addColumn(column);
            List<Column> children = orig.getChildren();
            if (children.isEmpty()) {
                continue;
            }
            // Recurse for children
            copyColumns(adapter, column, children);
        }
        return tCopy;
    } // copyTable

    // Copy the ordered list of columns
    private final void copyColumns(AdapterProvider adapter, Column parent, List<Column> children)
            throws DriverException {
        // Depth-first: each child is created, linked to its new parent in both directions, and its
        // own children are copied before the next sibling, so order is kept at every level.
        for (Column orig : children) {
            Column column = adapter.createColumn(orig.getNativeName(), orig.getSimpleName(), nativeSource);
            column.copyFrom(orig, true);
            column.setEnabled(true);
            parent.addChild(column);
            column.setParent(parent);
            List<Column> orphans = orig.getChildren();
            if (orphans.isEmpty()) {
                continue;
            }
            copyColumns(adapter, column, orphans);
        }
    } // copyColumns

    /**
     * Works only on native tables: key-candidate tables get their columns flagged to match the
     * schema's selection, set to level 2 and their rules run with algorithm -1, while the others
     * go through applyRulesToList. Helpers are registered after the loop for the same reason as in
     * applyRules.
     */
    public void applyFilter(Listener handler) {
        ArrayList<Table> copies = getTables();
        ArrayList<Table> helpers = new ArrayList<Table>();
        if (null != copies) {
            for (Table table : copies) {
                if (!table.getNativeTable()) {
                    continue;
                }
                if (table.isKeyCandidate()) {
                    table.setColumnsFlagged(isSelected());
                    table.setColumnsLevel(2);
                    table.applyRules(handler, this, -1, helpers);
                }
                else {
                    table.applyRulesToList(handler, this, helpers);
                }
            }
            for (Table helper : helpers) {
                helper.setColumnsLevel(2);
                registerTable(helper);
            }
        }
    } // applyFilter

    /**
     * Key-candidate tables have every flattened column flagged at level 2; for the others only the
     * columns markUniqueKeys accepts are flagged.
     */
    public void refreshKeys() {
        for (Table table : getTables()) {
            if (table.isKeyCandidate()) {
                table.setColumnsFlagged(true);
                table.setColumnsLevel(2);
            }
            else {
                table.markUniqueKeys();
            }
        }
    } // refreshKeys

    /**
     * Pass one may add the reserved-word suffix and reserves every mapped name equal to its
     * table's native name, so those names win; pass two gives any other table whose mapped name is
     * already taken a name from NameUtil.makeUnique and sets renamed. For example, with a_b mapped
     * as a_b and a.b also mapped as a_b, pass one reserves a_b and pass two renames the second
     * table.
     */
    private final void resolveNameConflicts(ArrayList<Table> tables) {
        HashSet<String> used = new HashSet<String>();
        for (Table table : tables) {
            // The suffix is read for each table; an empty suffix skips this step.
            String suffix = NamingOptions.getNameSuffix();
            if (!"".equals(suffix)) {
                // A mapped name that already has the suffix is no reserved word, so a later pass
                // adds none.
                if (SqlIdentifiers.needsSuffix(table.getMappedName())) {
                    table.setMappedName(table.getMappedName().concat(suffix));
                }
            }
            if (table.getMappedName().equals(table.getNativeName())) {
                used.add(table.getMappedName());
            }
        }
        for (Table table : tables) {
            if (table.getMappedName().equals(table.getNativeName())) {
                continue;
            }
            if (used.contains(table.getMappedName())) {
                String fixed = NameUtil.makeUnique(table.getMappedName(), used);
                table.setMappedName(fixed);
                table.renamed = true;
                used.add(fixed);
            }
            else {
                used.add(table.mappedName);
            }
        }
    } // resolveNameConflicts

} // Schema
