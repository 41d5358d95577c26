package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandrautil.LogUtil;

import java.util.logging.Level;

public class ServerVersion {
    static private String revision = "$Revision$";

    // Indexes of the major, minor and patch parts of a version string.
    public static final int INDEX_MAJOR = 0;
    public static final int INDEX_MINOR = 1;
    public static final int INDEX_PATCH = 2;

    private String serverVersion = null;
    private long versionNumber = 0;

    private String distribution = null;

    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * The version is encoded as major*10000 + minor*100 + patch, so "3.11.4" gives 31104. A string
     * with only one part throws ArrayIndexOutOfBoundsException, and parts that are not numbers
     * throw NumberFormatException.
     */
    public void setServerVersion(String sv){
        serverVersion = sv;
        String[] ver = sv.split("\\.");
        
        versionNumber = (Integer.parseInt(ver[INDEX_MAJOR]) * 10000) + (Integer.parseInt(ver[INDEX_MINOR]) * 100); 
        if(ver.length > INDEX_PATCH){
            versionNumber = versionNumber + Integer.parseInt(ver[INDEX_PATCH]);
        }
    }

    public long getVersionNumber() {
        return versionNumber;
    }

    public String getDistribution() {
        return distribution;
    }

    /**
     * Reads the server version and distribution from the connection.
     * @throws DriverSQLException 
     */
    public void readVersion(NativeConnection connection) throws DriverException {
        // The version and distribution come from the protocol's readVersions. The
        // first column is the version and the second is the distribution.
        CassandraProtocol protocol = CassandraProtocol.create(connection, null);
        String[] serverVersion = protocol.readVersions();
        this.serverVersion = serverVersion[0];
        this.distribution = serverVersion[1];
        int[] version = parseVersionParts(this.serverVersion);
        // This uses the same encoding as setServerVersion, but unparsed parts count as 0, so "4.0"
        // gives 40000.
        this.versionNumber = (version[0] * 10000)+(version[1] * 100)+ version[2];
    }

    /**
     * @param version version string 'M.m.p' or 'M.m' or 'M'
     * @return Returns array of integer format of 'Major Minor Patch'.
     */
    public static int[] parseVersionParts(String version) {
        // Missing or unparsable parts stay 0. After a parse failure, the parts parsed before it
        // are kept and the rest stay 0. Any text after the third dot is ignored.
        int versionParts[] = new int[3];
        try {
            for (int start = 0, n = 0, length = version.length(), part = 0; part < 3 && n < length; start = n + 1, part++) {
                n = version.indexOf('.', start);
                if (n == -1) {
                    n = length;
                }
                versionParts[part] = Integer.parseInt(version.substring(start, n));
            }
        } catch (Exception ex) {
            if (ErrorCheck.logger.isLoggable(Level.CONFIG)) {
                LogUtil.log(Level.CONFIG, ErrorCheck.logger,
                        "CassandraServerInfo.parseDatabaseVersionNumber", "Unable to parse: " + version, ex);
            }
        }
        return versionParts;
    }

}
