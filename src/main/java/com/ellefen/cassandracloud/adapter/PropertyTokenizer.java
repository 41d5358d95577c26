package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.sql.DriverException;

import java.util.Locale;

/**
 * Splits an option string of the form <code>key=value;key=value;...</code>, optionally enclosed
 * in parentheses, into tokens. A value may be enclosed in braces to hold semicolons; the braces
 * stay part of the value. Keys are returned in lower case, keys and values without surrounding
 * blanks.
 */
public class PropertyTokenizer {

    static String revision = "$Revision$";

    private final String text;
    private final ErrorFactory errorFactory;
    private final int start;
    private final int end;
    private String key = "";
    private String value = "";

    public PropertyTokenizer(String text, ErrorFactory errorFactory) {
        this.text = text;
        this.errorFactory = errorFactory;
        String trimmed = text.trim();
        // Offset of the trimmed text inside the original, so start and end index into text itself
        // rather than the trimmed copy.
        int first = text.indexOf(trimmed);
        // Parentheses count only when they enclose the whole trimmed text, and start and end then
        // exclude them. For example, " (a=1)" gives start 2 and end 5, which selects "a=1".
        if (trimmed.startsWith("(") && trimmed.endsWith(")")) {
            start = first + 1;
            end = first + trimmed.length() - 1;
        } else {
            start = 0;
            end = text.length();
        }
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    /**
     * Reads the token at the offset and returns its length, separator included.
     */
    public int tokenLength(int offset) throws DriverException {
        int i = offset;
        int equals = -1;
        while (i < end && text.charAt(i) != ';') {
            char c = text.charAt(i);
            // Only the first '=' splits key from value; any later '=' stays in the value.
            if (c == '=' && equals < 0) {
                equals = i;
            } else if (c == '{' && equals >= 0) {
                i = text.indexOf('}', i);
                if (i < 0 || i >= end) {
                    throw errorFactory.unexpectedEnd();
                }
            }
            i++;
        }
        // A token without '=' is a key with an empty value.
        if (equals < 0) {
            key = text.substring(offset, i).trim().toLowerCase(Locale.ENGLISH);
            value = "";
        } else {
            key = text.substring(offset, equals).trim().toLowerCase(Locale.ENGLISH);
            value = text.substring(equals + 1, i).trim();
        }
        // Steps over the ';' so that offset plus the returned length is the start of the next
        // token.
        if (i < end) {
            i++;
        }
        return i - offset;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }
}
