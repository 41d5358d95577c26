package com.ellefen.cassandracloud.adapter.cassandra;

/**
 * Scanning of type strings such as map(text,list(int)), shared by the metadata and the codecs.
 */
public final class TypeParser {

    private TypeParser() {
    }

    /**
     * Returns the index of the first character after a run of letters, digits and underscores that
     * starts at ix. It returns ix when text[ix] is not such a character. ix must be inside text.
     */
    public static int skipIdentifier(String text, int ix) {
        // charAt throws when ix is at or past the end, hence the rule that ix be inside text.
        char c = text.charAt(ix);
        while(Character.isLetterOrDigit(c) || c== '_') {
            ix++;
            // Stops at the end of text, e.g. skipIdentifier("map(text,int)", 0) returns 3 and
            // skipIdentifier("int", 0) returns 3.
            if(ix>=text.length())
                break;            
            c = text.charAt(ix);
        }
        return ix;
    }
}
