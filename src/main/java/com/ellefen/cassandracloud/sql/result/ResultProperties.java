package com.ellefen.cassandracloud.sql.result;

/**
 * The properties of a result: bit 1 marks a result held by a remote session, whose navigator is
 * closed with a close request; in-process results have none.
 */
public class ResultProperties
{
    public static boolean isRemote(int properties)
    {
        // Bit 1 is the mask 2, so properties 2 and 3 are remote and 1 is not.
        return (properties & 2) != 0;
    }
}
