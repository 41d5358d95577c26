package com.ellefen.cassandracloud.adapter.schematool;

/**
 *
 * NamedItem represents an item with a name, an index and a size.
 *
 */
public class NamedItem {

    /**
     * Holds a name, an index, and a public width and height that callers can set directly.
     */
    static String revision = "$Revision$";

    private String name;

    protected int index;

    public int width, height;

    /**
     * Set the name of the item.
     *
     * @param name
     *         Name of the item
     */
    public void setName(String name) {
        this.name = name;
    } // setName

    /**
     * Returns the name of the item.
     *
     * @return Name of the item
     */
    public String getName() {
        return name;
    } // getName

    /**
     * Returns the index of the item.
     *
     * @return Index of the item
     */
    public int getIndex() {
        return index;
    } // getIndex

    public void setIndex(int index) {
        this.index = index;
    } // setIndex

    /**
     * Returns the width of the item.
     *
     * @return Width of the item
     */
    public int getWidth() {
        return width;
    } // getWidth

    /**
     * Returns the height of the item.
     *
     * @return Height of the item
     */
    public int getHeight() {
        return height;
    } // getHeight

} // NamedItem
