package com.norbevia.dispatcherJSP.util;

public class Arrays
{
    /**
     * Appends name='value' for each pair, each on its own indented line when bNewLine is set.
     */
    public static void nameValueArraysToSB(StringBuffer sb, Object[] names, Object[] values,
                                           boolean bNewLine, boolean bQuote, int nIndent)
    {
        for (int i = 0; i < names.length; i++)
        {
            StringUtils.indentToSB(sb, nIndent, bNewLine);
            // Missing values render as null; values beyond the number of names are ignored.
            Object value = (i < values.length) ? values[i] : null;
            StringUtils._valueToSB(sb, String.valueOf(names[i]), (value == null) ? null : value.toString(), bQuote);
        }
    }
}
