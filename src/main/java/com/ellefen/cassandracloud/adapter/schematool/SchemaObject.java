package com.ellefen.cassandracloud.adapter.schematool;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An entry of the schema map: a native name, the SQL name it is mapped to and the flags the map
 * keeps for it. Entries sort by mapped name.
 */
public abstract class SchemaObject implements Comparable<SchemaObject> {

    static String revision = "$Revision$";

    protected String nativeName;
    protected String mappedName;
    protected boolean visible = true;
    protected final boolean nativeSource;
    protected boolean renamed;

    private boolean flagged;
    private boolean enabled = true;
    private int level;

    protected SchemaObject(String nativeName, boolean nativeSource) {
        this.nativeName = nativeName;
        // The mapped name starts equal to the native name. It can later be set to null, and
        // getName then falls back to the native name.
        this.mappedName = nativeName;
        this.nativeSource = nativeSource;
    }

    public String getNativeName() {
        return nativeName;
    }

    public String getMappedName() {
        return mappedName;
    }

    public void setMappedName(String mappedName) {
        this.mappedName = mappedName;
    }

    /**
     * The SQL name: the mapped name, or the native name when there is none.
     */
    public String getName() {
        return mappedName != null ? mappedName : nativeName;
    }

    public String getDisplayName() {
        return getName();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Selected: enabled and flagged.
     */
    public boolean isSelected() {
        return enabled && flagged;
    }

    /**
     * A key candidate is flagged at level 2.
     */
    public boolean isKeyCandidate() {
        return flagged && level == 2;
    }

    /**
     * nativeSource is final, so it keeps the value this object was built with.
     */
    public void copyFrom(SchemaObject that) {
        this.nativeName = that.nativeName;
        this.mappedName = that.mappedName;
        this.visible = that.visible;
        this.renamed = that.renamed;
        this.flagged = that.flagged;
        this.enabled = that.enabled;
        this.level = that.level;
    }

    @Override
    public int compareTo(SchemaObject that) {
        // The order is case-sensitive String order. Two entries with the same SQL name compare as
        // 0, so a sorted set keeps only one of them.
        return getName().compareTo(that.getName());
    }

    protected static boolean readBooleanAttribute(XMLStreamReader reader, String namespace,
            String name, boolean defaultValue) {
        String value = reader.getAttributeValue(namespace, name);
        // Any value other than "true", ignoring case, reads as false. Only an absent attribute
        // gives the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    protected static void expectElement(XMLStreamReader reader, String name) throws XMLStreamException {
        // This throws XMLStreamException unless the reader is on a start tag of that local name. A
        // null namespace accepts any namespace.
        reader.require(XMLStreamConstants.START_ELEMENT, null, name);
    }
}
