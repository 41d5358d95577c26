package com.ellefen.cassandrautil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a resource that lies next to a class, or through a class loader.
 */
public class ResourceLoader {

    private final Class<?> owner;
    private final String name;

    public ResourceLoader(Class<?> owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    /**
     * The resource read as a properties file.
     */
    public Properties getProperties() throws UtilException {
        // A name without a leading slash is resolved relative to the owner's package.
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) {
            // A missing resource raises error 1006 carrying its name.
            throw new UtilException(1006, name);
        }
        // The stream is closed even when load fails.
        try (InputStream stream = in) {
            Properties properties = new Properties();
            properties.load(stream);
            return properties;
        } catch (IOException e) {
            throw new UtilException(1006, name + ": " + e.getMessage());
        }
    }

    /**
     * The resource of the given loader, or of the system loader when there is none; null when it
     * does not exist.
     */
    public static InputStream getResourceAsStream(ClassLoader loader, String name) {
        return loader == null ? ClassLoader.getSystemResourceAsStream(name) : loader.getResourceAsStream(name);
    }
}
