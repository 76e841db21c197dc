/*
 * Runs precompiled page classes found on the class path through a driver built fresh before each
 * test, checking a missing class and both kinds of include.
 */
package com.norbevia.dispatcherJSP.jspc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norbevia.dispatcherJSP.TestHost;
import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;

import org.junit.Before;
import org.junit.Test;

/** Precompiled pages (src/test/java/app), looked up on the class path: no dev mode. */
public class JspcPageTest
{
    private DispatcherJSPDriver driver;

    @Before
    public void setUp() throws Exception
    {
        TestHost.TestApplication app = new TestHost.TestApplication(TestHost.WEBAPP + "/pagemap/master.xml");
        app.errorCode = 0; // failures are rethrown from service
        driver = TestHost.newDriver(app, TestHost.WEBAPP);
    }

    @Test
    public void missingPageClassFailsNamingIt() throws Exception
    {
        Exception e = assertThrows(Exception.class, () -> TestHost.send(driver, "pid", "missing"));
        // The lookup goes by class name: pid missing maps to app.missing_jsp, which the failure
        // names.
        assertTrue(TestHost.causes(e), TestHost.causes(e).contains("app.missing_jsp"));
    }

    @Test
    public void includedFileIsPutInsidePage() throws Exception
    {
        // The footer file's own trailing newline stays inside the output.
        assertEquals("before [footer file]\n after", render("withFile"));
    }

    @Test
    public void includedPidIsPutInsidePage() throws Exception
    {
        // The included query string runs pid hello with name inner, rendered in place.
        assertEquals("before Hello inner after", render("withPage"));
    }

    /** The body of the page's response. */
    private String render(String... fields) throws Exception
    {
        // pid goes in front, so render("withFile") sends pid=withFile and further arguments follow
        // as name, value pairs.
        String[] all = new String[fields.length + 1];
        all[0] = "pid";
        System.arraycopy(fields, 0, all, 1, fields.length);
        String response = TestHost.response(TestHost.send(driver, all));
        // Not trimmed, so exact whitespace around the include is checked.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }
}
