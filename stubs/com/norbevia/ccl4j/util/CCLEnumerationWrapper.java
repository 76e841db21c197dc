/*
 * Stand-in for the maker's shared library ccl4j, which can't be had: an Enumeration over the
 * collection it is given.
 */
package com.norbevia.ccl4j.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class CCLEnumerationWrapper implements Enumeration
{
    private final Iterator m_iterator;

    public CCLEnumerationWrapper(Collection collection)
    {
        m_iterator = collection.iterator();
    }

    public boolean hasMoreElements()
    {
        return m_iterator.hasNext();
    }

    public Object nextElement()
    {
        return m_iterator.next();
    }
}
