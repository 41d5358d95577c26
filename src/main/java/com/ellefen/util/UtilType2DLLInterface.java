package com.ellefen.util;

/**
 * Interface class of the driver's native ("type 2") utility library. UtilClassLoader defines it
 * from its own class file in a class loader of its own, so that a native library bound to it is
 * bound to that loader alone.
 */
public final class UtilType2DLLInterface {

    /**
     * Private, so this class can only be loaded, never instantiated.
     */
    private UtilType2DLLInterface() {
    }
}
