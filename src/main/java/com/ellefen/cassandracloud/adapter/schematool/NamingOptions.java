package com.ellefen.cassandracloud.adapter.schematool;

/**
 * The suffix appended to mapped names that are SQL reserved words (the keywordconflictsuffix
 * config option); empty means names are left as they are.
 */
public class NamingOptions {

    static String revision = "$Revision$";

    /**
     * This is static, so one suffix is shared by every user in the JVM. The setter stores "" for
     * null, so getNameSuffix never returns null.
     */
    private static String nameSuffix = "";

    public static String getNameSuffix() {
        return nameSuffix;
    }

    public static void setNameSuffix(String suffix) {
        nameSuffix = suffix == null ? "" : suffix;
    }
}
