package com.norbevia.dispatcherJSP.util;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.util.CCLStringUtils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class StringUtils {
    public static boolean isAscii(String string) {
        char[] chars = new char[string.length()];

        boolean isAscii = true;

        string.getChars(0, string.length(), chars, 0);

        for (int i = 0; isAscii && i < chars.length; i++) {
            if (chars[i] > '\u007F' || chars[i] < '\u0000') {
                isAscii = false;
            }
        }

        return isAscii;
    }

    /**
     * Replaces any ticket, passport, password and pwd if found into xxx
     */
    public static String getSafeCRNParamVal(Object objValue, String name) {
        String retVal = null;
        String value = null;
        String[] sUnaccepted = { "ticket", "passport", "password", "pwd" };

        try {

            if (objValue instanceof String) {
                value = (String) objValue;
            } else {
                value = objValue.toString();
            }

            if ((name != null) && (name.length() > 0)) {
                retVal = checkName(sUnaccepted, value, name);
            }

            if ((retVal == null) || (retVal.equalsIgnoreCase(value))) {
                retVal = checkValue(sUnaccepted, value);
            }

        } catch (Exception e) {
            retVal = null;
        }

        return retVal;
    }

    /**
     * Returns "xxx" if name contains any of the sUnaccepted strings,
     * otherwise returns oldVal.
     */
    private static String checkName(String[] sUnaccepted, String oldVal,
            String name) {
        String newVal = null;

        for (int i = 0; i < sUnaccepted.length; i++) {
            String item = sUnaccepted[i];

            if (name.toLowerCase().indexOf(item) > -1) {
                newVal = "xxx";
                break;
            }
        }

        if ((newVal == null) && (oldVal != null)) {
            newVal = oldVal;
        }

        return newVal;
    }

    /**
     * Masks with "xxx" the values that follow any of the sUnaccepted strings
     * in oldVal and returns the masked string.
     */
    private static String checkValue(String[] sUnaccepted, String oldVal) {
        String tempVal = oldVal;

        for (int i = 0; i < sUnaccepted.length; i++) {
            String item = sUnaccepted[i];

            if (item.equalsIgnoreCase(tempVal)) {
                return "xxx";
            }

            StringBuffer sb = new StringBuffer("");
            int pos = 0;
            int start_pos = 0;
            int last_pos = 0;

            do {
                pos = tempVal.toLowerCase().indexOf(item, start_pos);

                if (pos > -1) {
                    start_pos = pos + item.length();
                    sb.append(tempVal.substring(last_pos, start_pos));

                    if (start_pos < tempVal.length() && tempVal.charAt(start_pos) == ' ') {
                        start_pos += 1;
                    }

                    if (start_pos < tempVal.length() && tempVal.charAt(start_pos) == '=') {
                        sb.append("=");
                        start_pos += 1;
                    }

                    if (start_pos < tempVal.length() && tempVal.charAt(start_pos) == ' ') {
                        start_pos += 1;
                    }

                    int commaPos = tempVal.indexOf(",", start_pos);
                    int semicolonPos = tempVal.indexOf(";", start_pos);
                    int spacePos = tempVal.indexOf(" ", start_pos);
                    int min = -1;

                    if (commaPos > -1) {
                        min = commaPos;
                    }

                    if ((semicolonPos > -1) && (min > -1) && (semicolonPos < min)) {
                        min = semicolonPos;
                    } else if ((semicolonPos > -1) && (min == -1)) {
                        min = semicolonPos;
                    }

                    if ((spacePos > -1) && (min > -1) && (spacePos < min)) {
                        min = spacePos;
                    } else

                    if ((spacePos > -1) && (min == -1)) {
                        min = spacePos;
                    }

                    sb.append("xxx");
                    // skip the masked value, up to its separator or the end; the separator is
                    // copied with the text that follows it
                    last_pos = (min == -1) ? tempVal.length() : min;
                    start_pos = last_pos;

                } else {
                    sb.append(tempVal.substring(start_pos));
                }

            } while (pos > -1);

            tempVal = sb.toString();
        }

        return tempVal;
    }

    /**
     * Returns a printable form of the remaining elements of the enumeration,
     * as "{ a, b, ... }". The enumeration is consumed.
     */
    public static String enumerationToString(Enumeration enumParam) {
        if (enumParam == null) {
            return "<null_enumeration>";
        }

        Object elem = null;
        String retStr = "{ ";
        boolean firstElement = true;

        while (enumParam.hasMoreElements()) {
            if (!firstElement) {
                retStr = retStr + ", ";
            }

            elem = enumParam.nextElement();

            if (elem == null) {
                retStr = retStr + "<null>";
            } else {
                retStr = retStr + elem.toString();
            }

            firstElement = false;
        }

        retStr = retStr + " }";

        return retStr;
    }

    // /////////////////////////////////////////////////////////////////////////
    // The following functions are generalized for use in the toString method of
    // classes

    public static void _valueToSB(StringBuffer sb, String sName, String sValue,
            boolean bQuote) {
        if (sName != null) {
            sb.append(sName).append("=");
        }

        if (sValue != null) {
            sb.append(bQuote ? "'" + sValue + "'" : sValue);
        } else {
            sb.append("<null>");
        }
    }

    public static String replaceStrings(String origStr, String[] oldStrs,
            String[] newStrs) {
        //
        // Quick validation
        //
        if ((origStr == null) || (oldStrs == null) || (newStrs == null)) {
            return origStr;
        }
        int origLen = origStr.length();

        if (origLen == 0) {
            return origStr;
        }

        //
        // More validation
        //
        int oldCount = oldStrs.length;
        int newCount = newStrs.length;

        if ((oldCount == 0) || (newCount == 0)) {
            return origStr;
        }
        if (oldCount != newCount) {
            throw new IllegalArgumentException(
                    "Parameters 'oldStrs' and 'newStrs' must have the same number of elements");
        }

        String retStr = origStr;

        for (int i = 0; i < oldCount; ++i) {
            retStr = CCLStringUtils.replaceAll(retStr, oldStrs[i], newStrs[i]);
        }

        return retStr;
    }

    /**
     * Extracts a delimited substring from the input string. The delimited
     * substring is the string that begins with startDelimiter, ends with
     * endDelimiter, and is the first sub-string that starts with startDelimiter
     * and ends with endDelimiter.
     * 
     * If no end delmiter is specified, this method returns the substring from
     * the first occurrence of startDelimiter to the end of the string.
     * 
     * @param inputString
     *            The input string in which to look for the delimited string.
     * @param startDelimiter
     *            The string fragment indicating the start of the string to
     *            retreive (required).
     * @param endDelimiter
     *            The string fragment indicating the end of the string to
     *            retreive (may be null).
     * @return The delimited sub-string extracted, or null if the input string
     *         is null or does not contain the start delimiter.
     * @throws IllegalArgumentException
     *             If the start delimiter is null.
     */
    public static String getDelimitedString(String inputString,
            String startDelimiter, String endDelimiter) {
        if (startDelimiter == null) {
            throw new IllegalArgumentException("Null parameter.");
        }
        if (inputString == null) {
            return null;
        }

        int startIndex = inputString.indexOf(startDelimiter);
        int endIndex = -1;

        // It's not there...
        if (startIndex < 0) {
            return null;
        }

        // The end delimiter is looked for after the start delimiter, so the two may be the same.
        if (endDelimiter != null) {
            endIndex = inputString.indexOf(endDelimiter, startIndex + startDelimiter.length());
        }

        // If we can't find the end delimiter, return the rest of the string
        // from the start delimiter.
        if (endIndex < 0) {
            return inputString.substring(startIndex);
        }

        return inputString.substring(startIndex, endIndex + endDelimiter.length());
    }

    // /////////////////////////////////////////////////////////////////////////
    // The following functions are for use in the toString method of some
    // classes

    public static void valueToSB(StringBuffer sb, String sName, boolean b) {
        _valueToSB(sb, sName, b ? "true" : "false", false);
    }

    public static void valueToSB(StringBuffer sb, String sName, int n) {
        _valueToSB(sb, sName, Integer.toString(n), false);
    }

    public static void valueToSB(StringBuffer sb, String sName, String sValue) {
        _valueToSB(sb, sName, (sValue == null) ? "<null>" : sValue,
                (sValue != null));
    }

    public static void indentToSB(StringBuffer sb, int nIndent, boolean bNewLine) {
        if (bNewLine) {
            sb.append(SystemUtil.lineSeparator);
        }
        if (nIndent > 0) {
            for (int i = 0; i < nIndent; ++i) {
                sb.append("  ");
            }
        }
    }

    /**
     * Returns a vector of strings where each entry is token delimited by a comma (,)
     * 
     * @param strValues String containing values delimited by a comma (,)
     * @return <code>Vector</code> of results
     */
    public static Vector getValues(String strValues)
    {
        StringTokenizer strTokens = new StringTokenizer(strValues, ",");
        Vector results = new Vector();

        while (strTokens.hasMoreElements())
        {
            String name = strTokens.nextToken();
            results.add(name);
        }
        return(results);
    }

    public static String not_null(String strCheckme)
    {
        final String EMPTY = "";
        return (strCheckme == null) ? EMPTY : strCheckme;
    }

    public static String not_null(String strCheckme, String strReturnMeIfNull)
    {
        return (strCheckme == null) ? strReturnMeIfNull : strCheckme;
    }
    
    /**
     * checks for bad/invalid string to number conversion
     * @param strNumber requires the string be a valid represetnation of an integer
     * @return 0 for any failed conversion or the actual integer value
     */
    public static int extendedParseInt(String strNumber)
    {
        if (CCLCheck.isBadString(strNumber))
        {
            return 0;
        }
        int iNumber = 0;
        try
        {
            iNumber = Integer.parseInt(strNumber);
        }
        catch (NumberFormatException e)
        {
            // do nothing
        }
        return iNumber;
    }

    /**
     * checks for bad/invalid string to number conversion
     * @param strNumber requires the string to be a valid representation of a double
     * @return 0 for any failed conversion or the actual double value
     */
    public static double extendedParseDouble(String strNumber)
    {
        double dRet = 0;
        if (strNumber != null)
        {
            if (strNumber.length() > 0)
            {
                try
                {
                    dRet = Double.parseDouble(strNumber);
                }
                catch(NumberFormatException e)
                {

                }
            }
        }
        return dRet;
    }

    /**
     * Takes in a string buffer.  Copies the items of the iterator into a
     * comma separated list and appends it to the passed StringBuffer
     * @param iter iterator containing strings
     * @param buffer StringBuffer to receive strings
     * @param maxCount maximum number of strings to process
     */
    public static void addQueryItems(Iterator iter, StringBuffer buffer, int maxCount)
    {
        // Append up to maxCount items of 'iter' to 'buffer', separated by commas
        String listSep = "";
        for (int i=0; i<maxCount && iter.hasNext(); i++)
        {
            buffer.append(listSep).append(iter.next().toString());
            listSep = ",";
        }
    }

    /**
     * Repeats a string a certain number of times
     * @param strToRepeat    The string to be repeated
     * @param count          The number of times the string is to be repeated
     * @return the repeated string
     */
    public static String repeat(String strToRepeat, int count) throws CCLException
    {
        if (CCLCheck.isBadString(strToRepeat))
        {
            throw new CCLException("String to repeat must be provided");
        }
        if (count < 0)
        {
            throw new CCLException("Value for count must be >= 0");
        }
        StringBuffer rc = new StringBuffer();
        for (int i=0; i<count; i++)
        {
            rc.append(strToRepeat);
        }
        return rc.toString();
    }

    /**
     * Right justifies a string to a given length.  Pad with a space.
     * @param strToPad    The input string
     * @param newLength   The new length of the resulting string
     * @return the padded string
     */
    public static String rightJustify(String strToPad, int newLength) throws CCLException
    {
        return rightJustify(strToPad, newLength, " ");
    }

    /**
     * Right justifies a string to a given length.  Pad with a given string
     * @param strToPad    The input string
     * @param newLength   The new length of the resulting string
     * @param strToPadWith String to use for padding
     * @return the padded string
     */
    public static String rightJustify(String strToPad, int newLength, String strToPadWith) throws CCLException
    {
        if (CCLCheck.isBadString(strToPadWith))
        {
            throw new CCLException("Padding string must be provided");
        }
        if (CCLCheck.isBadString(strToPad))
        {
            throw new CCLException("Input string must be provided");
        }

        if (newLength < strToPad.length())
        {
            return strToPad;
        }

        StringBuffer sb = new StringBuffer();

        int lenPadString = newLength - strToPad.length();
        String padding = StringUtils.repeat(strToPadWith, lenPadString);

        // append on the left so the end string 
        // is right justified
        sb.append(padding.substring(0,lenPadString));   
        sb.append(strToPad);

        return sb.toString();
    }
    
    /**
     * Left justifies a string to a given length.  Pad with a space.
     * @param strToPad    The input string
     * @param newLength   The new length of the resulting string
     * @return the padded string
     */
    public static String leftJustify(String strToPad, int newLength) throws CCLException
    {
        return leftJustify(strToPad, newLength, " ");
    }

    /**
     * Left justifies a string to a given length. Pad with a given string
     * @param strToPad    The input string
     * @param newLength   The new length of the resulting string
     * @param strToPadWith String to use for padding
     * @return the padded string
     */
    public static String leftJustify(String strToPad, int newLength, String strToPadWith) throws CCLException
    {
        if (CCLCheck.isBadString(strToPadWith))
        {
            throw new CCLException("Padding string must be provided");
        }

        if (CCLCheck.isBadString(strToPad))
        {
            throw new CCLException("Input string must be provided");
        }

        if (newLength < strToPad.length())
        {
            return strToPad;
        }

        int lenPadString = newLength - strToPad.length();
        String padding = StringUtils.repeat(strToPadWith, lenPadString);

        StringBuffer sb = new StringBuffer(strToPad);   // start with string to pad
        // now add padding at end of string to be padded
        sb.append(padding.substring(0,lenPadString));
        
        return sb.toString();
    }

    /**
     * Centers a string to a given length.  Pad with a space.
     * @param strToCenter    The input string
     * @return              The padded string
     */
    public static String center(String strToCenter, int lineSize) throws CCLException
    {
        if(CCLCheck.isBadString(strToCenter))
        {
            throw new CCLException("String to be centered cannot be empty");
        }
        if(lineSize < 0)
        {
            throw new CCLException("Invalid linesize");
        }
        if((strToCenter == null) || (strToCenter.length()==0))
        {
            return strToCenter;
        }
        int spacesToLeft = (lineSize - strToCenter.length()) / 2;
        return leftJustify(rightJustify(strToCenter, spacesToLeft + strToCenter.length(), " "), lineSize, " ");
    }

}
