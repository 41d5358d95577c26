/*
 * Tests option parsing through a small AdapterOptions subclass that registers its keys once,
 * parses in its constructor and prints its options as its display name.
 */
package com.ellefen.cassandracloud.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellefen.cassandracloud.sql.DriverException;

import java.util.HashMap;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class PropertyParserTest {

    static class Options extends AdapterOptions {
        static final HashMap<String, String> KEYS = new HashMap<>();
        static {
            registerKeys(KEYS);
        }

        Options(String text) {
            super(KEYS, text, new ErrorFactory(Logger.getLogger("test")));
            parseOptions();
        }

        @Override
        public String computeDisplayName() {
            StringBuilder b = new StringBuilder();
            appendOptions(b);
            return b.toString();
        }
    }

    @Test
    void parsesKeysValuesAndRemainder() {
        // The text has spaces around '=', a mixed-case key, a braced value holding ';', an empty
        // ';;' entry and a case word as a value.
        String text = " LocalTables = 1 ;keywordconflictsuffix={a;b};;identifiercase=Upper";
        Options o = new Options("(" + text + ")");
        assertEquals(1, o.getLocalTables());
        assertEquals("{a;b}", o.getKeywordConflictSuffix());
        assertEquals(AdapterOptions.IDENTIFIER_CASE_UPPER, o.getIdentifierCase());
        // The remainder is the text inside the parentheses exactly as given, spaces included.
        assertEquals(text, o.getRemainder());
        // Reparsing the display name gives the same normal form, with identifiercase=Upper shown
        // as uppercaseidentifiers=true.
        assertEquals("uppercaseidentifiers=true;localtables=1;keywordconflictsuffix={a;b};",
                new Options(o.computeDisplayName()).computeDisplayName());

        // Three inputs are each checked for their error code: a servername key, an unclosed brace
        // and localtables=2.
        assertEquals(9502, assertThrows(DriverException.class, () -> new Options("servername=x")).getErrorCode());
        assertEquals(9516, assertThrows(DriverException.class, () -> new Options("localtables={1")).getErrorCode());
        assertEquals(9503, assertThrows(DriverException.class, () -> new Options("localtables=2")).getErrorCode());
    }
}
