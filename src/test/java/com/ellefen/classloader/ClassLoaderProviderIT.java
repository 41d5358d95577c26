/*
 * Loads ClassLoaderProvider through a new URLClassLoader over one location at a time (the classes
 * directory, the packaged jar, and that jar copied under a directory with a space in its name). It
 * then checks that the util class comes back from the provider's own loader. The platform class
 * loader is the parent, so the test's class path cannot supply the classes.
 */
package com.ellefen.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs after packaging, so that the driver's jar exists beside its classes directory. */
class ClassLoaderProviderIT {

    @TempDir
    Path dir;

    private static Class<?> loadThrough(File location) throws Exception {
        try (URLClassLoader driver = new URLClassLoader(new URL[] {location.toURI().toURL()}, ClassLoader.getPlatformClassLoader())) {
            Class<?> provider = driver.loadClass(ClassLoaderProvider.class.getName());
            // Reflection is needed because this Class is not the test's ClassLoaderProvider, so a
            // cast to it would throw ClassCastException.
            Object loader = provider.getMethod("getInstance").invoke(null);
            Class<?> util = (Class<?>) loader.getClass().getMethod("loadUtilClass").invoke(loader);
            assertNotNull(util, "not loaded from " + location);
            // The util class's defining loader must be the object getInstance returned, and it
            // must differ from the URLClassLoader that loaded the provider.
            assertEquals(loader, util.getClassLoader());
            assertNotSame(driver, util.getClassLoader());
            return util;
        }
    }

    @Test
    void loadsUtilClassFromClassesDirectoryAndJar() throws Exception {
        assertEquals("com.ellefen.util.UtilType2DLLInterface", loadThrough(new File("target/classes")).getName());
        File[] jars = new File("target").listFiles((dir, name) -> name.endsWith(".jar"));
        // Exactly one jar must be in target; with more, jars[0] would be an arbitrary one.
        assertEquals(1, jars.length);
        loadThrough(jars[0]);
        // A space in the path reaches the loader as "%20".
        Path spaced = Files.createDirectory(dir.resolve("with space"));
        loadThrough(Files.copy(jars[0].toPath(), spaced.resolve(jars[0].getName()), StandardCopyOption.REPLACE_EXISTING).toFile());
    }
}
