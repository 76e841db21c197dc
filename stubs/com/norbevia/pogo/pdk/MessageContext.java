/*
 * Stand-in for the messaging bus's plug-in kit, which can't be had: the property bag that carries
 * a request into a plug-in and its response back to the bus.
 */
package com.norbevia.pogo.pdk;

import java.util.HashMap;

public class MessageContext
{
    private final HashMap m_properties = new HashMap();

    public synchronized Object getProperty(String name)
    {
        return m_properties.get(name);
    }

    public synchronized void setProperty(String name, Object value)
    {
        m_properties.put(name, value);
    }
}
