/*
 * Turns a key/value configuration string into connection pool settings, validating each value and
 * filling defaults. The known keys are registered once in a static block, the parent parses the
 * string against them, and parseOptions then reads and checks each setting. Getters expose the
 * results to the pool.
 */
package com.ellefen.cassandracloud.sql.lib;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.adapter.PropertyParser;
import com.ellefen.cassandracloud.sql.DriverException;
import java.util.HashMap;

class ConnectionPoolConfig extends PropertyParser {
    /**
     * Shared by all instances and filled in the static block before any constructor runs.
     */
    static HashMap<String, String> knownKeys = new HashMap<String, String>();

    static final String URL_KEY = "url";
    static final String DRIVER_CLASS_KEY = "driverclass";
    static final String MIN_SIZE_KEY = "minsize";
    static final String MAX_SIZE_KEY = "maxsize";
    static final String RETRY_COUNT_KEY = "retrycount";
    static final String MAX_BUFFER_POOL_SIZE_KEY = "maxbufferpoolsize";
    static final String INIT_BUFFER_SIZE_KEY = "initbuffersize";

    private String url;
    private String driverClass;
    private int minSize;
    private int maxSize;
    private int retryCount;
    private int maxBufferPoolSize;
    private int initBufferSize;

    static {
        setFlag(knownKeys, URL_KEY);
        setFlag(knownKeys, DRIVER_CLASS_KEY);
        setFlag(knownKeys, MIN_SIZE_KEY);
        setFlag(knownKeys, MAX_SIZE_KEY);
        setFlag(knownKeys, RETRY_COUNT_KEY);
        setFlag(knownKeys, MAX_BUFFER_POOL_SIZE_KEY);
        setFlag(knownKeys, INIT_BUFFER_SIZE_KEY);
    }

    /**
     * The parent parses configString against knownKeys first, so parseOptions can read values by
     * key.
     */
    protected ConnectionPoolConfig(String configString, ErrorFactory errorFactory) throws DriverException {
        super(knownKeys, configString,errorFactory);
        parseOptions();
    }

    @Override
    protected void parseOptions() throws DriverException {
        this.url = getString(URL_KEY, null);
        // The url is required; there is no default.
        if (this.url == null) {
            throw ErrorFactory.missingValue();
        }
        // A url with semicolons, such as this driver's, is given in braces, which the tokenizer
        // keeps.
        if (this.url.startsWith("{") && this.url.endsWith("}"))
            this.url = this.url.substring(1, this.url.length() - 1);

        // This driver class is used when the key is absent.
        this.driverClass = getString(DRIVER_CLASS_KEY,"com.mysql.jdbc.Driver");

        // Zero is allowed and means no connections are opened at pool construction.
        this.minSize = getInt(MIN_SIZE_KEY, 1);
        if (this.minSize < 0)
            throw errorFactory.invalidValue(MIN_SIZE_KEY);

        this.maxSize = getInt(MAX_SIZE_KEY, 5);
        // Checked against the minSize already read, so the order of these steps matters: minsize=3
        // with maxsize=2 is rejected, and so is maxsize=0 when minsize takes its default of 1.
        if (this.maxSize < this.minSize)
            throw errorFactory.invalidValue(MAX_SIZE_KEY);

        this.retryCount = getInt(RETRY_COUNT_KEY, 5);
        if (this.retryCount < 0)
            throw errorFactory.invalidValue(RETRY_COUNT_KEY);

        // Defaults to 10 and must be at least 2.
        this.maxBufferPoolSize = getInt(MAX_BUFFER_POOL_SIZE_KEY, 10);
        if (this.maxBufferPoolSize < 2) {
            throw errorFactory.invalidValue(MAX_BUFFER_POOL_SIZE_KEY);
        }

        // Defaults to 32 * 1024 = 32768 and must be at least 1024.
        this.initBufferSize = getInt(INIT_BUFFER_SIZE_KEY, 32 * 1024);
        if (this.initBufferSize < 1024)
            throw errorFactory.invalidValue(INIT_BUFFER_SIZE_KEY);
    }

    final String getUrl() {
        return this.url;
    }

    final String getDriverClass() {
        return this.driverClass;
    }

    /**
     * @return pool size min
     */
    final int getMinSize() {
        return this.minSize;
    }

    /**
     * @return pool size max
     */
    final int getMaxSize() {
        return this.maxSize;
    }

    /**
     * @return number of retries
     */
    final int getRetryCount() {
        return this.retryCount;
    }

    /**
     * @return the maxBufferPoolSize
     */
    final int getMaxBufferPoolSize() {
        return this.maxBufferPoolSize;
    }

    /**
     * @return the initBufferSize
     */
    final int getInitBufferSize() {
        return this.initBufferSize;
    }
}
