package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.sql.DriverException;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses a property string against a map of known keys. Values of known keys
 * are kept; the text of keys not consumed by this layer is kept as the remainder.
 */
public abstract class PropertyParser {

    static String revision = "$Revision$";

    private final StringBuilder remainder;    //	Text of the options not consumed by this layer.
    private final String text;

    /*
     * Values of the keys explicitly set by the user.
     */
    private final HashMap<String, String> values;
    protected final HashMap<String, String> properties;
    protected final ErrorFactory errorFactory;


    protected PropertyParser(HashMap<String, String> properties,
                             String text,
                             ErrorFactory errorFactory)
            throws DriverException {
        this.errorFactory = errorFactory;
        remainder = new StringBuilder();
        // A null text is treated as an empty option string and gives an empty remainder.
        if (text == null) {
            text = "";
        }
        this.properties = properties;
        this.text = text;
        values = new HashMap<>();
        PropertyTokenizer tokens = new PropertyTokenizer(text, errorFactory);
        // The tokenizer bounds the scan; each pass moves forward by the length of one token, key
        // and value together.
        int first = tokens.start();
        int limit = tokens.end();
        int tokenLength;
        for (int offset = first; offset < limit; offset += tokenLength) {
            boolean isKnown = false;
            tokenLength = tokens.tokenLength(offset);
            String key = tokens.key();
            if (key.length() != 0) {
                String actualkey = properties.get(key);
                // Every key must appear in the properties map, or construction fails with
                // unknownIdentifier.
                if (actualkey == null) {
                    throw errorFactory.unknownIdentifier(key);
                }
                /*
                * Keys that this layer does not consume stay in the remainder.
                 */
                if (!isReserved(actualkey)) {
                    isKnown = isAllowed(actualkey);
                    String value = tokens.value();
                    // An empty value is not stored, so the key keeps falling back to the caller's
                    // default.
                    if (value.length() != 0) {
                        putValue(actualkey, value);
                    }
                } else {
                    throw errorFactory.unknownIdentifier(key);
                }
            }
            // With the default isAllowed returning false, every token, parsed or not, is also
            // copied into the remainder as it was written.
            if (!isKnown) {
                String item = text.substring(offset, offset + tokenLength);
                remainder.append(item);
            }
        }
    }

    public String getRemainder() {
        return remainder.toString();
    }

    /**
     * It is a flag key, mapped to itself.
     *
     * @param properties collection to update
     * @param key flag to set
     */
    protected static void setFlag(HashMap<String, String> properties,
                                  String key) {
        properties.put(key, key);
    }

    /**
     * Maps a key to a value.
     */
    protected static void setProperty(HashMap<String, String> properties,
                                      String key,
                                      String value) {
        properties.put(key, value);
    }

    /**
     * Returns the value set for the key, or the given default.
     */
    protected String getString(String key,
                               String defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Returns the value set for the key as an integer, or the given default.
     */
    protected int getInt(String key,
                         int defaultValue)
            throws DriverException {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw errorFactory.invalidValue(key);
        }
    }

    /**
     * Returns the value set for the key as a boolean, or the given default.
     */
    protected Boolean getBoolean(String key,
                                 Boolean defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    /*
     *	Stores the setting for a given parameter.
     */
    final void putValue(String key, String value) {
        // A repeated key keeps only its last value.
        if (values.get(key) != null) {
            values.remove(key);
        }
        values.put(key, value);
    }

    /**
     * Specifies formal parameter validation and derived settings in auxiliary
     * fields.
     *
     * @exception DriverException invalid parameter value
     */
    protected abstract void parseOptions()
            throws DriverException;

    final boolean isReserved(String key) {
        return false;
    }

    protected boolean isAllowed(String key) {
        return false;
    }

    /**
     * Returns the keys that were set, as key="value" pairs separated by commas.
     * A null value is written as null.
     *
     * @return string representation
     */
    public final String toConnectionString() {
        StringBuilder builder = new StringBuilder();
        // HashMap order is unspecified, so the order of the pairs may differ between runs.
        for (Map.Entry<String, String> property : values.entrySet()) {
            builder.append(builder.length() == 0 ? "" : ",").
                    append(property.getKey()).
                    append('=').
                    append(property.getValue() == null
                                    ? "null" : '"' + property.getValue() + '"');
        }
        return builder.toString();
    }
}
