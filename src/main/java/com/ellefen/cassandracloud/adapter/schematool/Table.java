/*
 * Models one table of a schema: a lazily loaded column tree, a cached flattened list of its
 * columns, its XML form and a row count derived from column statistics. getColumns asks the
 * TableLoader on first use and renames clashing mapped names; getLeafColumns walks that tree once
 * and caches the result, which the flag, enable and level setters, markUniqueKeys and writeXml
 * then use. A table is native or user-defined, and a user-defined one takes its row count from the
 * native table with the same native name in its schema. Several methods are empty hooks for
 * subclasses.
 */
package com.ellefen.cassandracloud.adapter.schematool;

import com.ellefen.cassandracloud.adapter.AdapterProvider;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.metadata.NameUtil;
import com.ellefen.cassandracloud.adapter.metadata.XmlWriter;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.SqlIdentifiers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Table extends SchemaObject {

    static String revision = "$Revision$";

    /**
     * Null means not yet computed; the early -1 returns leave it null, but a -1 taken from the
     * native table with the same name is stored.
     */
    protected Integer cachedCount = null;

    protected String alias = "";

    /**
     * When null, getColumns gives an empty list instead of loading.
     */
    private TableLoader loader;

    public Schema schema;

    ArrayList<Column> columns;

    /**
     * True from the constructor; readColumns and setNativeTable change it, and writeXml writes it
     * as the type attribute.
     */
    boolean nativeTable;

    /**
     * Cache built by getLeafColumns; it holds parent columns as well as true leaves, each parent
     * followed by its descendants, and after it is built only addColumn and setLeafColumns change
     * it.
     */
    ArrayList<Column> leafColumns;

    public Table(String nativeName, Schema schema, TableLoader loader,
            boolean nativeSource) {
        super(nativeName, nativeSource);
        this.loader = loader;
        this.schema = schema;
        this.nativeTable = true;
    } // Table

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * A user-defined table is a view of a native one.
     */
    public boolean isView() {
        return !nativeTable;
    }

    /**
     * The native object the table's rows come from.
     */
    public String getSqlType() {
        return nativeName;
    }

    public ArrayList<Column> getFields() throws DriverException {
        return getColumns();
    }

    public String getSchemaName() {
        return schema.getNativeName();
    } // getSchemaName

    public String getSchemaMappedName() {
        return schema.getMappedName();
    } // getSchemaMappedName

    public void setNativeTable(boolean value) {
        nativeTable = value;
    } // setNativeTable

    public boolean getNativeTable() {
        return nativeTable;
    } // getNativeTable

    @Override
    public void copyFrom(SchemaObject table) {
        super.copyFrom(table);
    } // copyFrom

    /**
     * Loads once; renaming runs only on the loader's result, not on columns set directly or read
     * from XML.
     */
    public ArrayList<Column> getColumns() throws DriverException {
        if (null == columns) {
            if (loader == null) {
                columns = new ArrayList<Column>();
                return columns;
            }
            columns = loader.loadColumns(this);
            // Check for named columns that may conflict if renamed
            resolveNameConflicts(columns);
        }
        return columns;
    } // getColumns

    /**
     * Returns the cache when present; otherwise top-level columns without children are added
     * directly and those with children go through collectLeaves. For column a with children b and
     * c, where c has child d, the list is a, b, c, d.
     */
    public ArrayList<Column> getLeafColumns() throws DriverException {
        if (leafColumns != null) {
            return leafColumns;
        }
        if (null == columns) {
            getColumns();
        }
        // Add leaves in order, recursively if necessary
        leafColumns = new ArrayList<Column>();
        for (Column column : columns) {
            List<Column> children = column.getChildren();
            if (children.isEmpty()) {
                leafColumns.add(column);
            } else {
                collectLeaves(column);
            }
        }
        return leafColumns;
    } // getLeafColumns

    public void setLeafColumns(ArrayList<Column> leafColumns) {
        this.leafColumns = leafColumns;
    }

    public void setColumns(ArrayList<Column> columns) {
        this.columns = columns;
    }

    // Recursive depth-first search of children for leaf nodes
    private final void collectLeaves(Column parent) {
        // The parent itself goes into the list ahead of its children.
        leafColumns.add(parent);
        for (Column child : parent.getChildren()) {
            List<Column> grandChildren = child.getChildren();
            if (grandChildren.isEmpty()) {
                leafColumns.add(child);
            } else {
                collectLeaves(child);
            }
        }
    } // collectLeaves

    public Column findColumnByName(String nativeName) throws DriverException {
        return findColumn(nativeName, true);
    } // findColumnByName

    /**
     * Compares native names in native mode and mapped names otherwise; when a top-level column
     * does not match but is expandable and accepts the name, the search continues inside it
     * through the column's own findColumn. Returns the first hit or null.
     */
    public Column findColumn(String name, boolean nativeData) throws DriverException {
        getColumns();
        for (Column column : columns) {
            if (nativeData) {
                if (name.equals(column.getNativeName())) {
                    return column;
                }
                if (column.isExpandable() && column.matchesNative(name)) {
                    Column child = column.findColumn(name, nativeData);
                    if (null != child) {
                        return child;
                    }
                }
            } else {
                if (name.equals(column.getMappedName())) {
                    return column;
                }
                if (column.isExpandable() && column.matchesMapped(name)) {
                    Column child = column.findColumn(name, nativeData);
                    if (null != child) {
                        return child;
                    }
                }
            }
        }
        return null;
    } // findColumn

    // Override to read extra tags/attributes
    public void readExtra(XMLStreamReader reader) throws XMLStreamException {
    } // readExtra

    /**
     * Reads the current Table element's attributes and then its Column children until the next end
     * event; each column is built by the adapter from interned native and simple names and
     * appended without renaming.
     */
    public void readColumns(XMLStreamReader reader, AdapterProvider adapter)
            throws XMLStreamException, DriverException {
        XMLStreamReader xmlr = reader;
        if (null == columns) {
            columns = new ArrayList<Column>();
        }
        visible = readBooleanAttribute(xmlr, null, "visible", true);

        String type = xmlr.getAttributeValue(null, "type");
        // Only the exact value NATIVE makes the table native; anything else, such as the
        // USER_DEFINED that writeXml writes, marks it user-defined.
        nativeTable = 0 == StringPool.intern(type).compareTo("NATIVE");

        // The subclass hook runs while the reader is still on the Table start element, so it can
        // read further attributes.
        readExtra(xmlr);
        for (int event = xmlr.next(); event != XMLStreamConstants.END_ELEMENT; event = xmlr
                .next()) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                expectElement(xmlr, "Column");
                String mappedName = xmlr.getAttributeValue(null, "mappedName");
                Column column = adapter.createColumn(
                        StringPool.intern(xmlr.getAttributeValue(null, "nativeName")),
                        StringPool.intern(xmlr.getAttributeValue(null, "simpleName")),
                        nativeSource);

                column.setMappedName(mappedName);
                column.readExtra(xmlr);
                columns.add(column);
            }
        }
    } // readColumns

    /**
     * The mapped name attribute is left out when null; columns are written from the flattened
     * list, which is built here if missing.
     */
    public void writeXml(XmlWriter writer) throws XMLStreamException, DriverException {
        writer.startElement("Table");
        writer.addAttribute("type", nativeTable ? "NATIVE" : "USER_DEFINED");
        if (null != mappedName) {
            writer.addAttribute("mappedName", mappedName);
        }
        writer.addAttribute("nativeName", nativeName);
        writer.addBooleanAttribute("visible", visible);
        writeContent(writer);
        if (leafColumns == null) {
            getLeafColumns();
        }
        for (Column leaf : leafColumns) {
            leaf.writeXml(writer);
        }
        writer.endElement();
    } // writeXml

    // Override to write extra tags/attributes
    public void writeContent(XmlWriter writer) throws XMLStreamException {
    } // writeContent

    /**
     * Native tables add up the stat counts of their _id column; user-defined tables count through
     * the native table with the same native name. Returns -1 when the needed column or table is
     * missing.
     */
    public int getRowCount() throws DriverException {
        // Exit early if the count is cached
        if (cachedCount != null)
            return cachedCount;

        // Exit early on empty tables and return early
        if (getColumns().isEmpty()) {
            cachedCount = 0;
            return cachedCount;
        }

        // We have a native table
        if (getNativeTable()) {
            // Retrieve count of the cached column
            int count = 0;
            // Without an _id column the count is unknown, and -1 is returned without caching.
            Column c = findColumnByName("_id");
            if (c == null)
                return -1; // Table has no _id column

            // Grab from stats
            int sSize = c.getStatCount();
            // Null stat slots are skipped, so counts 10, an empty slot and 5 give 15.
            for (int s = 0; s < sSize; s++) {
                if (null != c.stats[s])
                    count += c.stats[s].count;
            }
            cachedCount = count;
            return cachedCount;
        }
        // We have a user-defined table
        else {
            // Get the root table
            // We can either get it by a row identifying field in the table
            List<Column> columns = getColumns();
            boolean rowIdentifiedFlag = false;
            String rowSearchString = null;
            // The first top-level column that is keyed and has no relation selects the
            // row-identified path.
            for (Column c : columns) {
                if (c.relation == null && c.keyed) {
                    rowIdentifiedFlag = true;
                    rowSearchString = c.getNativeName();
                    break;
                }
            }

            // Table was identified using row information
            if (rowIdentifiedFlag) {
                List<Table> tables = schema.getTables();
                Table databaseTable = null;
                // This table is user-defined and so can never match itself here.
                for (Table t : tables) {
                    if (t.getNativeTable() && t.getNativeName().equals(this.getNativeName())) {
                        databaseTable = t;
                        break;
                    }
                }

                if (databaseTable == null) {
                    return -1;
                }

                // Get the field used for row identification and add the counts
                Column _variant = databaseTable.findColumnByName(rowSearchString);
                // The count is summed over the identifying column's direct children in the native
                // table, not over that column itself.
                List<Column> _statColumns = _variant.getChildren();
                int count = 0;

                for (Column c : _statColumns) {
                    int sSize = c.getStatCount();
                    for (int s = 0; s < sSize; s++) {
                        if (null != c.stats[s])
                            count += c.stats[s].count;
                    }
                }

                cachedCount = count;
                return cachedCount;
            } else {
                // Use the count of the native table with the same name
                List<Table> tables = schema.getTables();
                for (Table t : tables) {
                    if (t.getNativeTable() && t.getNativeName().equals(this.getNativeName())) {
                        // Uses the native table's own cached count; a -1 from it is cached here as
                        // well.
                        cachedCount = t.getRowCount();
                        return cachedCount;
                    }
                }
                return -1;
            }
        }
    } // getRowCount

    /**
     * Also appends to the flattened cache when it exists, but only the column itself, not its
     * children; no renaming is done.
     */
    public void addColumn(Column column) throws DriverException {
        if (columns == null) {
            columns = new ArrayList<Column>();
            columns.add(column);
        } else {
            columns.add(column);
        }

        if (leafColumns != null) {
            leafColumns.add(column);
        }
    } // addColumn

    /**
     * Renaming runs over every top-level column, not only the new one.
     */
    public void registerColumn(Column column) throws DriverException {
        addColumn(column);
        resolveNameConflicts(columns);
    } // registerColumn

    /**
     * Checks mapped names, including nested ones reached through findColumn; on a clash it tries
     * name__1, name__2 and so on, so for x with x and x__1 taken the result is x__2.
     */
    public String uniqueName(String name) throws DriverException {
        Column found = findColumn(name, false);
        if (null == found) {
            return name;
        }
        String mappedNative = name + "__";
        for (int i = 1;; i++) {
            String newName = mappedNative + i;
            Column child = findColumn(newName, false);
            if (null == child) {
                return newName;
            }
        }
    } // uniqueName

    public void applyRules(Listener handler, Schema schema, int algorithm,
            ArrayList<Table> helpers) {
    } // applyRules

    /**
     * A key-candidate column in the flattened list is flagged at level 2 only when each ancestor
     * is selected or is itself a key candidate; one ancestor that is neither stops it.
     */
    public void markUniqueKeys() {
        ArrayList<Column> leaves = getLeafColumns();
        for (Column leaf : leaves) {
            if (leaf.isKeyCandidate()) {
                boolean unique = true;
                Column parent = leaf.getParent();
                while (null != parent) {
                    if (!parent.isSelected() && !parent.isKeyCandidate()) {
                        unique = false;
                        break;
                    }
                    parent = parent.getParent();
                }
                if (unique) {
                    leaf.setFlagged(true);
                    leaf.setLevel(2);
                }
            }
        }
    } // markUniqueKeys

    /**
     * Columns are touched only when already loaded, so this never calls the loader; the table's
     * own flag is set either way.
     */
    public void setColumnsFlagged(boolean value) {
        setFlagged(value);
        if (null != columns) {
            ArrayList<Column> leaves = getLeafColumns();
            if (null != leaves) {
                for (Column column : leaves) {
                    column.setFlagged(value);
                }
            }
        }
    } // setColumnsFlagged

    /**
     * Like setColumnsFlagged, skips the columns when they have not been loaded.
     */
    public void setColumnsEnabled(boolean value) {
        setEnabled(value);
        if (null != columns) {
            ArrayList<Column> leaves = getLeafColumns();
            if (null != leaves) {
                for (Column column : leaves) {
                    column.setEnabled(value);
                }
            }
        }
    } // setColumnsEnabled

    /**
     * Like setColumnsFlagged, skips the columns when they have not been loaded.
     */
    public void setColumnsLevel(int level) {
        setLevel(level);
        if (null != columns) {
            ArrayList<Column> leaves = getLeafColumns();
            if (null != leaves) {
                for (Column column : leaves) {
                    column.setLevel(level);
                }
            }
        }
    } // setColumnsLevel

    // Override in subclasses; does nothing here
    public void applyRulesToList(Listener handler, Schema schema, ArrayList<Table> helpers) {
    } // applyRulesToList

    /**
     * Matches only top-level columns, comparing each column's qualified name for origin with the
     * argument.
     */
    public Column findColumnByOwner(String nativeName, Table origin)
            throws DriverException {
        getColumns();
        for (Column column : columns) {
            if (column.qualifiedName(origin).equals(nativeName)) {
                return column;
            }
        }
        return null;
    } // findColumnByOwner

    /**
     * Same two-pass scheme as for schemas; the suffix test looks at the mapped name.
     */
    public void resolveNameConflicts(ArrayList<Column> columns) {
        HashSet<String> used = new HashSet<String>();
        for (Column column : columns) {
            String suffix = NamingOptions.getNameSuffix();
            if (!"".equals(suffix)) {
                if (SqlIdentifiers.needsSuffix(column.getMappedName())) {
                    column.setMappedName(column.getMappedName().concat(suffix));
                }
            }
            if (column.getMappedName().equals(column.getNativeName())) {
                used.add(column.getMappedName());
            }
        }
        for (Column column : columns) {
            if (column.getMappedName().equals(column.getNativeName())) {
                continue;
            }
            if (used.contains(column.getMappedName())
                    && !column.getMappedName().equals(column.getNativeName())) {
                String fixed = NameUtil.makeUnique(column.getMappedName(), used);
                column.setMappedName(fixed);
                column.renamed = true;
                used.add(fixed);
            } else {
                used.add(column.mappedName);
            }
        }
    } // resolveNameConflicts

} // Table
