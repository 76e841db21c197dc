/*
 * Starts a dev-mode driver on a page map with no pages, asks for an unknown pid, then rewrites the
 * map to add it and checks that the next request reloads the map and renders a freshly compiled
 * JSP. Page maps live in a temporary folder; the JSP and its generated output live under the test
 * webapp, and that output is deleted first so the page compiles anew.
 */
package com.norbevia.dispatcherJSP.pagemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.dispatcherJSP.TestHost;
import com.norbevia.dispatcherJSP.TestHost.TestApplication;
import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs with dispatcherJSP.dev.pagemap.dynamic=true and JSPs compiled on demand from target/webapp. */
public class PageMapReloadDevModeTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void delete(File file)
    {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    @Test
    public void editedPageMapIsReloadedAndItsNewPageServed() throws Exception
    {
        File webapp = new File(System.getProperty("test.webapp"));
        delete(new File(webapp, "_1_jsp_java/reload"));
        delete(new File(webapp, "_3_jspc_classes/reload"));
        File jsp = new File(webapp, "reload/new.jsp");
        jsp.getParentFile().mkdirs();
        // The page prints the pid parameter, so the body shows which request rendered it.
        Files.writeString(jsp.toPath(), "reloaded <%= request.getParameter(\"pid\") %>");

        File main = tmp.newFile("main.xml");
        Files.writeString(main.toPath(), "<pageMap name=\"main\"><pages/></pageMap>");
        File master = tmp.newFile("master.xml");
        Files.writeString(master.toPath(), "<masterPageMap><pageMaps><pageMap relativePath=\"main.xml\"/></pageMaps></masterPageMap>");
        TestApplication app = new TestApplication(master.getPath());
        DispatcherJSPDriver driver = TestHost.newDriver(app, webapp.getPath());
        try
        {
            // A pid the page map lacks has no view: nothing fails and nothing is rendered (no
            // header, the blank line, an empty body).
            assertFalse(app.pageManager.exists("newPage"));
            MessageContext before = TestHost.send(driver, "pid", "newPage");
            assertEquals("200", before.getProperty("response.status_code"));
            assertEquals("\r\n", TestHost.response(before));

            Files.writeString(main.toPath(), "<pageMap name=\"main\"><pages>"
                    + "<page id=\"newPage\"><view jsp=\"/reload/new.jsp\"/></page></pages></pageMap>");
            // The time is pushed 2 s ahead so the edited map counts as changed even if the write
            // lands in the same timestamp as the first.
            main.setLastModified(System.currentTimeMillis() + 2000);

            String body = TestHost.response(TestHost.send(driver, "pid", "newPage"));
            assertTrue(body, body.endsWith("reloaded newPage"));
            // The manager handed to initialize now knows the pid, so the reload reached the
            // manager the application holds.
            assertTrue(app.pageManager.exists("newPage"));
        }
        finally
        {
            // dispose runs even when an assertion fails, closing the application.
            driver.dispose();
        }
    }
}
