package com.norbevia.dispatcherJSP.dynclass;

/**
 * Knows how to build classes of its own kind and the class loader that loads them.
 */
public abstract class DynClassGenerator
{
    /** The parent of every class loader this generator makes. */
    protected ClassLoader _clParent;

    public DynClassGenerator(ClassLoader clParent)
    {
        _clParent = clParent;
    }

    public abstract DynClassLoader getNewDynClassLoader();

    /** Builds the class named sName, reusing dc when one is given. */
    public abstract DynClass buildDynClass(String sName, DynClass dc);

    /** The Java class name for a name this generator builds. */
    public abstract String getJavaClassName(String sName);
}
