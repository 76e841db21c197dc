package com.norbevia.dispatcherJSP.dynclass;

import java.io.File;
import java.util.ArrayList;

/**
 * A dynamically built class, with the files it is built from.
 */
public class DynClass
{
    private DynClassGenerator m_generator;
    private String m_sName;
    private Class m_class = null;

    /** When the class was built. */
    private long m_nTimestamp = 0;

    /** Paths of the files the class is built from. */
    private ArrayList m_vDependsOnFiles = new ArrayList();

    public DynClass(DynClassGenerator generator, ClassLoader clParent, String sName)
    {
        m_generator = generator;
        m_sName = sName;
    }

    /**
     * Loads the class through a new class loader of the generator, so that a rebuilt class
     * replaces the one loaded before.
     */
    public Class loadClass() throws ClassNotFoundException
    {
        ClassLoader loader = m_generator.getNewDynClassLoader();
        m_class = loader.loadClass(m_generator.getJavaClassName(m_sName));
        return m_class;
    }

    public void setTimestamp(long nTimestamp)
    {
        m_nTimestamp = nTimestamp;
    }

    public void setDependsOnFiles(ArrayList vFiles)
    {
        m_vDependsOnFiles = vFiles;
    }

    /** True when a file the class depends on is newer than the class. */
    public boolean needsRebuild()
    {
        for (int i = 0; i < m_vDependsOnFiles.size(); i++)
        {
            File f = new File((String) m_vDependsOnFiles.get(i));
            if (f.lastModified() > m_nTimestamp)
                return true;
        }
        return false;
    }

    public Class getClassObject()
    {
        return m_class;
    }

    public Object newInstance() throws InstantiationException, IllegalAccessException
    {
        return m_class.newInstance();
    }
}
