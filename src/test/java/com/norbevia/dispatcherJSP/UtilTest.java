/*
 * Checks the static helpers that mask sensitive values in log text, pad strings, parse JDBC date
 * strings, format asctime dates, XML-encode names and values, and read, remove and build URL query
 * parameters. A request built on the standalone servlet classes feeds requestToString, and every
 * date is built on a cleared GMT calendar so neither the local zone nor a leftover field shifts
 * the expected instant.
 */
package com.norbevia.dispatcherJSP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;
import com.norbevia.dispatcherJSP.servlet.StandaloneServletConfig;
import com.norbevia.dispatcherJSP.servlet.StandaloneServletContext;
import com.norbevia.dispatcherJSP.util.DateUtils;
import com.norbevia.dispatcherJSP.util.StringUtils;
import com.norbevia.dispatcherJSP.util.WebUtil;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

public class UtilTest
{
    private static StandaloneHttpServletRequest request(Map parameters)
    {
        // The config and context refer to each other, so the context is set on the config once
        // both exist.
        StandaloneServletConfig config = new StandaloneServletConfig("test");
        StandaloneServletContext context = new StandaloneServletContext(TestHost.WEBAPP, "test host", "test", config);
        config.setServletContext(context);
        return new StandaloneHttpServletRequest("localhost", 8080, "/uri", "/ctx", TestHost.WEBAPP, "/servlet", "",
                "HTTP/1.1", parameters, config, context);
    }

    private static Calendar gmt()
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear resets every field, milliseconds included, which getInstance fills from the
        // current time.
        cal.clear();
        return cal;
    }

    @Test
    public void requestToStringShowsParametersAndAttributesWithPasswordsMasked()
    {
        Map parameters = new LinkedHashMap();
        parameters.put("user", new String[] { "bob" });
        // Both values of a sensitive parameter must vanish, and the mask appears as a single xxx.
        parameters.put("password", new String[] { "secret", "other" });
        StandaloneHttpServletRequest request = request(parameters);
        request.setAttribute("color", "blue");
        // Attributes are masked by name too; attribute values are shown quoted, parameter values
        // not.
        request.setAttribute("ticketId", "T-42");
        String text = WebUtil.requestToString(request);
        assertTrue(text, text.contains("user=bob"));
        assertTrue(text, text.contains("password=xxx"));
        assertTrue(text, text.contains("color='blue'"));
        assertTrue(text, text.contains("ticketId='xxx'"));
        assertFalse(text, text.contains("secret") || text.contains("other") || text.contains("T-42"));
    }

    @Test
    public void requestToStringWithoutParametersOrAttributes()
    {
        // An empty map and a null request each give a fixed marker text instead of a listing.
        assertTrue(WebUtil.requestToString(request(new LinkedHashMap())).endsWith("<Request has no parameters and no attributes>"));
        assertEquals("<null Request>", WebUtil.requestToString(null));
    }

    @Test
    public void safeParamValueMasksBySensitiveName()
    {
        // With a sensitive name given, the whole value becomes xxx; a plain name keeps the value.
        assertEquals("xxx", StringUtils.getSafeCRNParamVal("abc", "userPassword"));
        assertEquals("abc", StringUtils.getSafeCRNParamVal("abc", "user"));
    }

    @Test
    public void safeParamValueMasksValuesAfterSensitiveWords()
    {
        // Without a name the value is scanned for sensitive words followed by =; only each such
        // value is replaced, up to the next comma or semicolon, and other pairs stay.
        assertEquals("pwd=xxx, x=1", StringUtils.getSafeCRNParamVal("pwd=abc, x=1", null));
        // Spaces around = are dropped and the word keeps its case, so PASSPORT = p9 becomes
        // PASSPORT=xxx.
        assertEquals("a=1; PASSPORT=xxx", StringUtils.getSafeCRNParamVal("a=1; PASSPORT = p9", null));
        assertEquals("ticket=xxx;pwd=xxx", StringUtils.getSafeCRNParamVal("ticket=t1;pwd=p1", null));
        // A repeated word is masked each time, and a trailing semicolon survives.
        assertEquals("pwd=xxx;pwd=xxx;", StringUtils.getSafeCRNParamVal("pwd=a;pwd=b;", null));
        // A sensitive word with no = masks the whole string.
        assertEquals("xxx", StringUtils.getSafeCRNParamVal("Password", null));
        assertNull(StringUtils.getSafeCRNParamVal(null, null));
    }

    @Test
    public void delimitedStringRunsFromStartToEndDelimiter()
    {
        // The result keeps both delimiters and runs from the start delimiter to the next end
        // delimiter after it.
        assertEquals("'b c'", StringUtils.getDelimitedString("a 'b c' d", "'", "'"));
        assertEquals("<!--c-->", StringUtils.getDelimitedString("a<!--c-->b", "<!--", "-->"));
    }

    @Test
    public void justifyPadsToTheLengthWithTheGivenString() throws CCLException
    {
        // The pad string is repeated and cut to the length needed: "ab" to 5 needs 3 chars, taken
        // as xyx.
        assertEquals("xyxab", StringUtils.rightJustify("ab", 5, "xy"));
        assertEquals("abxyx", StringUtils.leftJustify("ab", 5, "xy"));
        // A string already longer than the length comes back whole, not cut.
        assertEquals("abcdef", StringUtils.rightJustify("abcdef", 3));
        assertEquals("abcdef", StringUtils.leftJustify("abcdef", 3));
        // abcd centred in 8 gets two spaces on each side.
        assertEquals("  abcd  ", StringUtils.center("abcd", 8));
        assertEquals("ababab", StringUtils.repeat("ab", 3));
    }

    @Test
    public void justifyRejectsMissingStringsAndNegativeCounts()
    {
        // Null or empty source and pad strings, and negative lengths or counts, throw
        // CCLException.
        assertThrows(CCLException.class, () -> StringUtils.rightJustify(null, 5));
        assertThrows(CCLException.class, () -> StringUtils.rightJustify("ab", 5, ""));
        assertThrows(CCLException.class, () -> StringUtils.leftJustify("", 5));
        assertThrows(CCLException.class, () -> StringUtils.leftJustify("ab", 5, null));
        assertThrows(CCLException.class, () -> StringUtils.center("", 5));
        assertThrows(CCLException.class, () -> StringUtils.center("ab", -1));
        assertThrows(CCLException.class, () -> StringUtils.repeat(null, 2));
        CCLException e = assertThrows(CCLException.class, () -> StringUtils.repeat("ab", -1));
        assertEquals("Value for count must be >= 0", e.getMessage());
    }

    @Test
    public void jdbcDateWithTime()
    {
        Calendar expected = gmt();
        expected.set(2004, Calendar.MARCH, 7, 10, 20, 30);
        // A fraction of .5 gives the same Date as none, so it is not kept as milliseconds.
        assertEquals(expected.getTime(), DateUtils.jdbcDateStringToDate(gmt(), "2004-03-07 10:20:30.5"));
        assertEquals(expected.getTime(), DateUtils.jdbcDateStringToDate(gmt(), "2004-03-07 10:20:30"));
    }

    @Test
    public void asctimeDateHasAFourDigitYear()
    {
        Calendar date = gmt();
        date.set(2004, Calendar.MARCH, 7, 10, 20, 30);
        // The day of month is not zero-padded (7, not 07) and the year is printed in full.
        assertEquals("Sun Mar 7 10:20:30 2004", DateUtils.asctimeFormat.format(date.getTime()));
    }

    @Test
    public void jdbcDateWithoutTime()
    {
        Calendar expected = gmt();
        expected.set(2004, Calendar.DECEMBER, 31);
        // A date without a time part gives midnight in the calendar's zone; a null string gives
        // null.
        assertEquals(expected.getTime(), DateUtils.jdbcDateStringToDate(gmt(), "2004-12-31"));
        assertNull(DateUtils.jdbcDateStringToDate(gmt(), null));
    }

    @Test
    public void jdbcDateRejectsMalformedStrings()
    {
        // Wrong separators, a missing year or day, and a time lacking its seconds all throw
        // IllegalArgumentException; each bad string labels its assertion.
        for (String bad : new String[] { "2004/03/07", "-03-07", "2004-03-", "2004-03-07 10:20", "2004-03-07 10:20:" })
            assertThrows(bad, IllegalArgumentException.class, () -> DateUtils.jdbcDateStringToDate(gmt(), bad));
        // A null calendar is rejected even with a well-formed string.
        assertThrows(IllegalArgumentException.class, () -> DateUtils.jdbcDateStringToDate(null, "2004-03-07"));
    }

    @Test
    public void xmlEncodeOfTags()
    {
        // For tag names, per these expected strings: a leading digit and a dot each become
        // _invalid_, a space or colon becomes _, + becomes _plus_, = becomes eq, and a digit past
        // the start is kept.
        assertEquals("_invalid_a_b_plus_c_deqe", WebUtil.xmlEncode("1a b+c:d=e", true));
        assertEquals("a_b_invalid_c9", WebUtil.xmlEncode("a_b.c9", true));
        // null gives _null_ and the empty string a single underscore, so the tag name is never
        // empty.
        assertEquals("_null_", WebUtil.xmlEncode(null, true));
        assertEquals("_", WebUtil.xmlEncode("", true));
    }

    @Test
    public void xmlEncodeOfValues()
    {
        // For values, the five XML special characters become entities and the rest, + : =
        // included, passes through; null stays null.
        assertEquals("a&amp;b&lt;c&gt;&quot;d&apos; +:=", WebUtil.xmlEncode("a&b<c>\"d' +:="));
        assertNull(WebUtil.xmlEncode(null));
        assertEquals("", WebUtil.xmlEncode(""));
    }

    @Test
    public void getsAndRemovesUrlAttributes()
    {
        String url = "/page?a=1&name=J%20Doe&b=2";
        // Values come back URL-decoded; a name with no = gives null, while name= gives the empty
        // string.
        assertEquals("J Doe", WebUtil.getURLAttribute(url, "name"));
        assertEquals("2", WebUtil.getURLAttribute(url, "b"));
        assertNull(WebUtil.getURLAttribute(url, "c"));
        assertNull(WebUtil.getURLAttribute("/page?a=1&name", "name"));
        assertEquals("", WebUtil.getURLAttribute("/page?a=1&e=&b=2", "e"));
        // Removal takes the & in front of the pair with it and leaves other values still encoded;
        // an absent name leaves the URL unchanged.
        assertEquals("/page?a=1&b=2", WebUtil.removeURLAttribute(url, "name"));
        assertEquals("/page?a=1&name=J%20Doe", WebUtil.removeURLAttribute(url, "b"));
        assertEquals(url, WebUtil.removeURLAttribute(url, "c"));
        // a name that starts another one is not taken for it
        assertEquals("2", WebUtil.getURLAttribute("/page?a=1&idx=1&id=2", "id"));
        assertEquals("/page?a=1&idx=1", WebUtil.removeURLAttribute("/page?a=1&idx=1&id=2", "id"));
    }

    @Test
    public void queryStringRoundTrip()
    {
        Map map = new LinkedHashMap();
        map.put("item", new String[] { "a", "b" });
        map.put("q", new String[] { "x y&z=1/é" });
        // Several values repeat the name; spaces become +, and &, =, / and é are percent-encoded,
        // é as its two UTF-8 bytes.
        String query = WebUtil.mapToQueryString(map);
        assertEquals("item=a&item=b&q=x+y%26z%3D1%2F%C3%A9", query);
        // Parsing reverses this into String arrays keyed by name; null yields an empty map rather
        // than null.
        Map back = WebUtil.queryStringToMap(query);
        assertEquals(2, back.size());
        assertArrayEquals(new String[] { "a", "b" }, (String[]) back.get("item"));
        assertArrayEquals(new String[] { "x y&z=1/é" }, (String[]) back.get("q"));
        assertTrue(WebUtil.queryStringToMap(null).isEmpty());
    }
}
