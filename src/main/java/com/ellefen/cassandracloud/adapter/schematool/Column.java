package com.ellefen.cassandracloud.adapter.schematool;

import com.ellefen.cassandracloud.adapter.metadata.XmlWriter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A column of a mapped table; a column of a structured type has child columns named
 * parent.child.
 */
public class Column extends SchemaObject {

    static String revision = "$Revision$";

    /**
     * Row count found for one value kind of the column.
     */
    public static class Stat {
        public int count;
    }

    protected final String simpleName;

    /** Name of the relation the column belongs to, or null. */
    public String relation;

    /** True when the column identifies rows. */
    public boolean keyed;

    public Stat[] stats;

    private Column parent;
    private final ArrayList<Column> children = new ArrayList<Column>();

    public Column(String nativeName, String simpleName, boolean nativeSource) {
        super(nativeName, nativeSource);
        this.simpleName = simpleName;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public int getStatCount() {
        return stats == null ? 0 : stats.length;
    }

    /**
     * Copies the map settings of another column, with its relation and key flag when withKeys
     * is set.
     */
    public void copyFrom(Column that, boolean withKeys) {
        super.copyFrom(that);
        if (withKeys) {
            this.relation = that.relation;
            this.keyed = that.keyed;
        }
    }

    public List<Column> getChildren() {
        return children;
    }

    public void addChild(Column child) {
        children.add(child);
    }

    public Column getParent() {
        return parent;
    }

    public void setParent(Column parent) {
        this.parent = parent;
    }

    public boolean isExpandable() {
        return !children.isEmpty();
    }

    /**
     * True when the native name may be that of a descendant of this column.
     */
    public boolean matchesNative(String name) {
        return name.startsWith(nativeName + '.');
    }

    public boolean matchesMapped(String name) {
        return mappedName != null && name.startsWith(mappedName + '.');
    }

    public Column findColumn(String name, boolean nativeData) {
        for (Column child : children) {
            if (name.equals(nativeData ? child.getNativeName() : child.getMappedName())) {
                return child;
            }
            if (child.isExpandable()
                    && (nativeData ? child.matchesNative(name) : child.matchesMapped(name))) {
                Column found = child.findColumn(name, nativeData);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The native name qualified with the native name of the given table.
     */
    public String qualifiedName(Table table) {
        return table.getNativeName() + '.' + nativeName;
    }

    /**
     * Reads the column's own attributes and skips to the end of its element.
     */
    public void readExtra(XMLStreamReader reader) throws XMLStreamException {
        visible = readBooleanAttribute(reader, null, "visible", true);
        keyed = readBooleanAttribute(reader, null, "keyed", false);
        relation = reader.getAttributeValue(null, "relation");
        while (reader.next() != XMLStreamConstants.END_ELEMENT) {
            // no content
        }
    }

    public void writeXml(XmlWriter writer) throws XMLStreamException {
        writer.writeEmptyElement("Column");
        writer.addAttribute("nativeName", nativeName);
        writer.addAttribute("simpleName", simpleName);
        if (mappedName != null) {
            writer.addAttribute("mappedName", mappedName);
        }
        writer.addBooleanAttribute("visible", visible);
        if (keyed) {
            writer.addBooleanAttribute("keyed", true);
        }
        if (relation != null) {
            writer.addAttribute("relation", relation);
        }
    }
}
