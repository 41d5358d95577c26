/*
 * Hands out one shared UtilClassLoader, created lazily on the first getInstance call through a
 * holder class.
 */
package com.ellefen.classloader;

public class ClassLoaderProvider
{
    private static class InstanceHolder
    {
        private static final UtilClassLoader INSTANCE = new UtilClassLoader();
    }
    
    private ClassLoaderProvider() { }    
    
    public static UtilClassLoader getInstance()
    {
        return InstanceHolder.INSTANCE;
    }
}
