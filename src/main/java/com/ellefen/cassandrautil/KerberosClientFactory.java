package com.ellefen.cassandrautil;

/**
 * Creates the Kerberos client of one login exchange.
 */
public final class KerberosClientFactory {

    private KerberosClientFactory() {
    }

    /**
     * @param servicePrincipal the server's principal, e.g. cassandra/host or cassandra/host@REALM
     * @param loginConfigName the JAAS login configuration entry that holds the client's credentials
     */
    public static KerberosClient createClient(String servicePrincipal, String loginConfigName) throws UtilException {
        // No login happens here. login must run before the first token, since every token is made
        // as the login's subject.
        return new KerberosClient(servicePrincipal, loginConfigName);
    }
}
