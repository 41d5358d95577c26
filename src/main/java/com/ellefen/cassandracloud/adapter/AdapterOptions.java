package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.sql.DriverException;

import java.util.HashMap;
import java.util.Locale;

/**
 * Adapter options read from the connection string:
 * <li>identifiercase</li> - "upper" or "lower", defaulting to "upper".
 * <li>uppercaseidentifiers</li> - true or false, true by default. Cannot be
 * true together with lowercase identifiers.
 * <li>localtables</li> - 0 = OFF, 1 = ON.
 * <li>keywordconflictsuffix</li> - suffix of at most five characters,
 * empty by default.
 */
public abstract class AdapterOptions extends PropertyParser {

    static String revision = "$Revision$";

    public static final int LOCAL_TABLES_OFF = 0;
    public static final int LOCAL_TABLES_ON = 1;
    public static final int CASE_NONE = 0;
    public static final String CASE_UPPER_VALUE = "upper";
    public static final String CASE_LOWER_VALUE = "lower";
    /**
     * Used internally to indicate conversion to upper case.
     */
    public static final int IDENTIFIER_CASE_UPPER = 0;
    /**
     * Used internally to indicate conversion to lower case.
     */
    public static final int IDENTIFIER_CASE_LOWER = 1;
    /**
     * Maximum length of a keyword conflict suffix string in a connection option.
     */
    public static final int MAX_SUFFIX_LENGTH = 5;
    static final String LOCAL_TABLES_KEY = "localtables";
    public static final String UPPERCASE_IDENTIFIERS_KEY = "uppercaseidentifiers";
    static final String KEYWORD_CONFLICT_SUFFIX_KEY = "keywordconflictsuffix";
    public static final String IDENTIFIER_CASE_KEY = "identifiercase";

    /**
     * Holds LOCAL_TABLES_OFF or LOCAL_TABLES_ON once parseOptions has passed.
     */
    private int localTables;
    private boolean uppercaseIdentifiers;    
    private String keywordConflictSuffix;
    /**
     * The constructor clears enabled and strict; the options string never sets them, only the
     * setters do.
     */
    private boolean enabled;
    private boolean strict;
    /*
     * The case of identifiers after translation. Values are 
     * 0 - upper case and 1 - lower case.
     */
    private int identifierCase;
    
    /**
     * Defaults
     */
    protected String defaultIdentifierCase = "upper";
    protected boolean defaultUppercase = true;

    /**
     * Each key is mapped to itself, so PropertyParser accepts it under its own name.
     */
    protected static void registerKeys(HashMap<String, String> map) {
        setFlag(map, LOCAL_TABLES_KEY);
        setFlag(map, UPPERCASE_IDENTIFIERS_KEY);
        setFlag(map, KEYWORD_CONFLICT_SUFFIX_KEY);
        setFlag(map, IDENTIFIER_CASE_KEY);
    }

    protected AdapterOptions(HashMap<String, String> properties,
            String string,
            ErrorFactory errorFactory)
            throws DriverException {
        super(properties, string, errorFactory);
        enabled = false;
        strict = false;
    }

    /**
     * Verifies the configuration settings supplied in the connection string.
     *
     * @exception DriverException invalid option value
     */
    @Override
    protected void parseOptions()
            throws DriverException {
        localTables = getInt(LOCAL_TABLES_KEY, LOCAL_TABLES_OFF);
        // Any integer other than 0 or 1 is rejected, not clamped.
        if ((localTables != LOCAL_TABLES_OFF) && (localTables != LOCAL_TABLES_ON)) {
            throw super.errorFactory.invalidValue(LOCAL_TABLES_KEY);
        }

        uppercaseIdentifiers = getBoolean(UPPERCASE_IDENTIFIERS_KEY, defaultUppercase);        
        /*	Conflicting identifier suffix. */
        keywordConflictSuffix = getString(KEYWORD_CONFLICT_SUFFIX_KEY, "");
        // A suffix of six or more characters fails; the empty default passes.
        if (keywordConflictSuffix.length() > MAX_SUFFIX_LENGTH) {
            throw super.errorFactory.invalidValue(KEYWORD_CONFLICT_SUFFIX_KEY);
        }
        // Matched without regard to case, so "Upper" and "UPPER" both select upper case.
        String caseName = getString(IDENTIFIER_CASE_KEY, defaultIdentifierCase).
                toLowerCase(Locale.ENGLISH);

        if (caseName.equals(CASE_UPPER_VALUE)) {
            identifierCase = IDENTIFIER_CASE_UPPER;
        } else if (caseName.equals(CASE_LOWER_VALUE)) {
            identifierCase = IDENTIFIER_CASE_LOWER;
        } else {
            throw super.errorFactory.invalidValue(IDENTIFIER_CASE_KEY);
        }

        // With the default uppercaseidentifiers=true, choosing identifiercase=lower fails unless
        // uppercaseidentifiers=false is also given.
        if (uppercaseIdentifiers && (identifierCase == IDENTIFIER_CASE_LOWER)) {
            throw super.errorFactory.notSupported();
        }
    }

    public boolean getUppercaseIdentifiers() {
        return uppercaseIdentifiers;
    }
    
    public int getLocalTables() {
        return localTables;
    }

    public String getKeywordConflictSuffix() {
        return keywordConflictSuffix;
    }

    public int getIdentifierCase() {
        return identifierCase;
    }

    //	Reconstruct the connection string from the known options.
    protected void appendOptions(StringBuilder builder) {
        // Writes the parsed values, defaults included, so the output can be fed back through
        // parseOptions.
        builder.append(UPPERCASE_IDENTIFIERS_KEY);
        builder.append("=");
        builder.append(uppercaseIdentifiers);
        builder.append(";");
        builder.append(LOCAL_TABLES_KEY);
        builder.append("=");
        builder.append(localTables);
        builder.append(";");
        builder.append(KEYWORD_CONFLICT_SUFFIX_KEY);
        builder.append("=");
        builder.append(keywordConflictSuffix);
        builder.append(";");
        String caseName = (identifierCase == IDENTIFIER_CASE_UPPER)
                ? CASE_UPPER_VALUE : CASE_LOWER_VALUE;
        //	Only written when it differs from the default.
        if (!caseName.equals(defaultIdentifierCase)) {
            builder.append(IDENTIFIER_CASE_KEY);
            builder.append("=");
            builder.append(caseName);
            builder.append(";");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public String getDisplayName() {
        return computeDisplayName();
    }

    public abstract String computeDisplayName();
}
