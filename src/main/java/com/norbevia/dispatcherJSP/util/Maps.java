package com.norbevia.dispatcherJSP.util;

import java.util.Iterator;
import java.util.Map;

public class Maps
{
    public static String[] mapKeysToStringArray(Map map)
    {
        // Sized from map.size(), so the map must not change while it is copied.
        String[] keys = new String[map.size()];
        Iterator iter = map.keySet().iterator();
        for (int i = 0; iter.hasNext(); i++)
            keys[i] = String.valueOf(iter.next());
        return keys;
    }

    /**
     * Renders each entry as name=value, separated by ", " or, with bNewLine, by "," and a line
     * break. A String[] value gives a name=value entry for each of its values.
     */
    public static String mapToString(Map map, boolean bNewLine)
    {
        StringBuffer sb = new StringBuffer(200);
        String separator = bNewLine ? "," + SystemUtil.lineSeparator : ", ";
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Object value = entry.getValue();
            // A null value renders as "null". a -> {"1","2"} gives "a=1, a=2".
            Object[] values = (value instanceof Object[]) ? (Object[]) value : new Object[] { value };
            for (int i = 0; i < values.length; i++)
            {
                if (sb.length() > 0)
                    sb.append(separator);
                sb.append(entry.getKey()).append("=").append(values[i]);
            }
        }
        return sb.toString();
    }
}
