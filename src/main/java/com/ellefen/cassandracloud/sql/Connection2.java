package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;

/** The engine session: one user's state and the requests it runs. */
public class Connection2 {

    /** The state of the request being run. */
    public static class SessionContext {
        public final DatabaseProperties settings;

        SessionContext(DatabaseProperties settings) {
            this.settings = settings;
        }
    }

    /** The statement being run. */
    public static class ActiveStatement {
        public Statement2 statement;
    }

    public final SessionContext context;
    public final ActiveStatement activeStatement = new ActiveStatement();

    /** Rows a sort keeps in memory before it spills to the temp directory; never 0. */
    public int sortRowLimit = 100000;
    /** Bytes a sort keeps in memory before it spills; 0 means no memory limit. */
    public long sortMemoryLimit;

    public Connection2(DatabaseProperties settings) {
        this.context = new SessionContext(settings);
    }

    public int getSortRowLimit() {
        return sortRowLimit;
    }

    public long getSortMemoryLimit() {
        return sortMemoryLimit;
    }
}
