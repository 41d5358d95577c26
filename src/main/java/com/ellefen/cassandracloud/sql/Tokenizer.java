/*
 * Reads one token at a time from a SQL text: reset sets the text and position, and each advance
 * skips whitespace and comments, then fills type, text, word and value for the token found at
 * start. A caller must call reset before the first advance and call advance again for each further
 * token. At the end of the text the type becomes END with empty text. Unknown characters and
 * malformed numbers raise error 5501, and unclosed quotes raise 5502.
 */
package com.ellefen.cassandracloud.sql;

import java.math.BigDecimal;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;

/**
 * Splits SQL text into tokens: names (folded to the database's identifier case; the upper-case
 * form is kept to match keywords), "quoted" names, 'strings', numbers, ? and symbols.
 */
public class Tokenizer
{
    static final int END = 0, NAME = 1, QUOTED = 2, STRING = 3, NUMBER = 4, PARAMETER = 5,
        SYMBOL = 6;

    /**
     * Two-character symbols come before their one-character prefixes, so "<=" is read whole rather
     * than as "<" then "=".
     */
    private static final String[] SYMBOLS = { "<>", "!=", "<=", ">=", "||", "(", ")", ",", ".",
        "*", "+", "-", "/", "=", "<", ">", ";", "?" };

    final Database database;

    String sql;

    int position;

    /** Where the current token starts. */
    int start;

    int type;

    /** Names: as folded; keywords: see word; strings: the content; symbols: the symbol. */
    String text;

    /** The upper-case form of a name, for keyword tests. */
    String word;

    Object value;

    public Tokenizer(Database database)
    {
        this.database = database;
    }

    void reset(String sql)
    {
        this.sql      = sql;
        this.position = 0;
        // The type is END until the first advance, so no token is current right after reset.
        this.type     = END;
    }

    void advance()
    {
        skipSpace();

        start = position;
        word  = null;
        value = null;

        if (position >= sql.length())
        {
            type = END;
            text = "";
            return;
        }

        char c = sql.charAt(position);

        if (Character.isLetter(c) || c == '_')
        {
            // A name starts with a letter or underscore and may go on with letters, digits, _ and
            // $, so a$1 is one name, while a leading $ falls through to the symbol test and fails.
            while (position < sql.length() && (Character.isLetterOrDigit(sql.charAt(position))
                || sql.charAt(position) == '_' || sql.charAt(position) == '$'))
            {
                position++;
            }

            String name = sql.substring(start, position);

            type = NAME;
            word = name.toUpperCase();
            // With no database, or any identifierCase other than 1, the name is upper-cased: myCol
            // gives text and word MYCOL, while with case 1 the text is mycol.
            text = database != null && database.identifierCase == 1 ? name.toLowerCase() : word;
        }
        else if (c == '"' || c == '\'')
        {
            type = c == '"' ? QUOTED : STRING;
            text = quoted(c);
        }
        else if (Character.isDigit(c) || (c == '.' && position + 1 < sql.length()
            && Character.isDigit(sql.charAt(position + 1))))
        {
            // A leading dot counts only when a digit follows, so .5 is a number while a lone dot
            // is the symbol.
            type  = NUMBER;
            value = number();
            text  = sql.substring(start, position);
        }
        else
        {
            for (String symbol : SYMBOLS)
            {
                if (sql.startsWith(symbol, position))
                {
                    position += symbol.length();
                    type = symbol.equals("?") ? PARAMETER : SYMBOL;
                    text = symbol;
                    return;
                }
            }

            throw ErrorCheck.error(5501, String.valueOf(c));
        }
    }

    private void skipSpace()
    {
        while (position < sql.length())
        {
            if (Character.isWhitespace(sql.charAt(position)))
            {
                position++;
            }
            else if (sql.startsWith("--", position))
            {
                // The newline is left in place and skipped as whitespace on the next pass; a
                // comment on the last line runs to the end of the text.
                int end = sql.indexOf('\n', position);

                position = end < 0 ? sql.length() : end;
            }
            else if (sql.startsWith("/*", position))
            {
                int end = sql.indexOf("*/", position + 2);

                // An unclosed block comment takes in the rest of the text.
                position = end < 0 ? sql.length() : end + 2;
            }
            else
            {
                return;
            }
        }
    }

    /**
     * The text between quotes; a doubled quote stands for one.
     */
    private String quoted(char quote)
    {
        StringBuilder sb = new StringBuilder();

        for (position++; ; position++)
        {
            if (position >= sql.length())
            {
                throw ErrorCheck.error(5502);
            }

            char c = sql.charAt(position);

            if (c == quote)
            {
                // A doubled quote adds one quote and scanning goes on, so 'it''s' gives the string
                // it's.
                if (position + 1 < sql.length() && sql.charAt(position + 1) == quote)
                {
                    position++;
                }
                else
                {
                    position++;
                    return sb.toString();
                }
            }

            sb.append(c);
        }
    }

    /**
     * Integer, else Long, else BigDecimal; a number with an exponent is a Double.
     */
    private Object number()
    {
        boolean exact = true;

        while (position < sql.length())
        {
            char c = sql.charAt(position);

            if (Character.isDigit(c) || c == '.')
            {
                position++;
            }
            else if ((c == 'e' || c == 'E') && position + 1 < sql.length())
            {
                // An e counts as an exponent only if some character follows it, so an e that ends
                // the text ends the number and is read next as a name.
                exact = false;
                position++;

                if (sql.charAt(position) == '+' || sql.charAt(position) == '-')
                {
                    position++;
                }
            }
            else
            {
                break;
            }
        }

        String s = sql.substring(start, position);

        try
        {
            if (!exact)
            {
                return Double.valueOf(s);
            }

            BigDecimal d = new BigDecimal(s);

            if (s.indexOf('.') >= 0)
            {
                return d;
            }

            int bits = d.toBigInteger().bitLength();

            // Chosen by the bit length of the value: 2147483647 has 31 bits and becomes an
            // Integer, 2147483648 has 32 and becomes a Long, and 64 bits or more stays a
            // BigDecimal.
            return bits < 32 ? (Object) d.intValue() : bits < 64 ? (Object) d.longValue() : d;
        }
        catch (NumberFormatException e)
        {
            // Text that the loop accepted but the parsers reject lands here, such as 1.2.3, or 1e
            // followed by a character that is not a digit.
            throw ErrorCheck.error(5501, s);
        }
    }
}
