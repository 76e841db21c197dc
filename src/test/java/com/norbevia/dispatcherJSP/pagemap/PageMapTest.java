/*
 * Tests loading of page maps end to end: each test writes XML into a temporary folder, and load
 * lists those files in a master map and starts a driver on it, which dispose releases after the
 * test. The tests check that pages and their custom data are found and that a page's named view
 * renders. They check that bad pages or master maps fail the load with a given message somewhere
 * in the cause chain, and that a PageMap loads only once and offers a new copy only after its
 * file's modification time changes. The command-line main methods are also run on a page map file.
 */
package com.norbevia.dispatcherJSP.pagemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.TestHost;
import com.norbevia.dispatcherJSP.TestHost.TestApplication;
import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.dispatcherJSP.api.IPageManager;
import com.norbevia.dispatcherJSP.pagemap.manager.PageMap;
import com.norbevia.dispatcherJSP.util.BaseXMLDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageMapTest
{
    /**
     * JUnit gives each test a fresh root and deletes it afterwards, so names such as m0.xml and
     * master.xml can be reused in every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DispatcherJSPDriver driver;

    @After
    public void dispose()
    {
        // Still null when no load ran or every load failed before newDriver returned.
        if (driver != null)
            driver.dispose();
    }

    /**
     * Overwrites any earlier file of that name; the returned path is what the master map and the
     * expected error messages refer to.
     */
    private String write(String name, String xml) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        Files.writeString(file.toPath(), xml);
        return file.getPath();
    }

    private static String map(String name, String pages, String views)
    {
        // Names and content are spliced in unescaped, so callers pass well-formed XML; map("m",
        // "<page id=\"p\"/>", "") gives <pageMap name="m"><pages><page
        // id="p"/></pages><views></views></pageMap>.
        return "<pageMap name=\"" + name + "\"><pages>" + pages + "</pages><views>" + views + "</views></pageMap>";
    }

    /** Writes the maps as m0.xml, m1.xml... under a master that lists them, and starts a driver on it. */
    private TestApplication load(String... maps) throws Exception
    {
        StringBuilder master = new StringBuilder("<masterPageMap><pageMaps>");
        // The i-th map becomes m{i}.xml and is listed at the same position in the master, so three
        // maps give m0.xml, m1.xml and m2.xml in that order.
        for (int i = 0; i < maps.length; i++)
        {
            write("m" + i + ".xml", maps[i]);
            master.append("<pageMap relativePath=\"m" + i + ".xml\"/>");
        }
        TestApplication app = new TestApplication(write("master.xml", master + "</pageMaps></masterPageMap>"));
        // Stored before returning so that @After disposes it even if the test then fails.
        driver = TestHost.newDriver(app, TestHost.WEBAPP);
        return app;
    }

    private void assertLoadFails(String message, String... maps)
    {
        try
        {
            load(maps);
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail("loaded despite: " + message);
        }
        catch (Exception e)
        {
            // The whole cause chain is searched because the expected message may be wrapped in
            // other exceptions by the time load throws.
            String chain = TestHost.causes(e);
            assertTrue("expected '" + message + "' in:\n" + chain, chain.contains(message));
        }
    }

    @Test
    public void loadsEveryListedPageMapAndRendersANamedView() throws Exception
    {
        // The first page declares its view inline; the second names byeView, which sits after
        // another view in the second map's <views>.
        IPageManager pages = load(
                map("first", "<page id=\"hello\"><view jsp=\"/app/hello.jsp\"/><custom>first data</custom></page>", ""),
                map("second", "<page id=\"bye\" view=\"byeView\"><custom>second data</custom></page>",
                        "<view name=\"other\" jsp=\"/app/error.jsp\"/><view name=\"byeView\" jsp=\"/app/hello.jsp\"/>"))
                .pageManager;

        assertTrue(pages.exists("hello"));
        assertTrue(pages.exists("bye"));
        assertFalse(pages.exists("nope"));
        assertEquals("first data", pages.getPageInfo("hello").getCustomData().getText());
        assertEquals("second data", pages.getPageInfo("bye").getCustomData().getText());

        // Only the end of the body is checked, because the response also carries header text
        // before the page output.
        String body = TestHost.response(TestHost.send(driver, "pid", "bye", "name", "Ann"));
        assertTrue(body, body.endsWith("Hello Ann"));
    }

    @Test
    public void badPageFailsTheLoad() throws Exception
    {
        String hello = "<view jsp=\"/app/hello.jsp\"/>";
        String views = "<view name=\"v\" jsp=\"/app/hello.jsp\"/>";
        assertLoadFails("The <page> tag is missing the 'id' attribute.", map("m", "<page>" + hello + "</page>", ""));
        assertLoadFails("View must be specified", map("m", "<page id=\"p\"><custom>x</custom></page>", views));
        assertLoadFails("The 'view' attribute cannot be specified if a 'view' tag is also specified.",
                map("m", "<page id=\"p\" view=\"v\">" + hello + "</page>", views));
        // The message carries the path of the offending file, which is m0.xml when load is given a
        // single map.
        assertLoadFails("The view 'nope' of page 'p' is not defined under the <views> tag of PageMap ("
                + new File(tmp.getRoot(), "m0.xml").getPath() + ")",
                map("m", "<page id=\"p\" view=\"nope\"/>", views));
    }

    @Test
    public void badMasterPageMapFailsTheLoad() throws Exception
    {
        // Maps a, b and c go to m0, m1 and m2, so the duplicate is reported against m2 with m1
        // named as the earlier definer.
        String page = "<page id=\"p\"><view jsp=\"/app/hello.jsp\"/></page>";
        // the first map lacks p, so the map that defines it must be found past it
        assertLoadFails("Attempting to define page (p) in pageMap (" + new File(tmp.getRoot(), "m2.xml").getPath()
                + ") when that page is already defined in PageMap (" + new File(tmp.getRoot(), "m1.xml").getPath() + ")",
                map("a", page.replace("\"p\"", "\"x\""), ""), map("b", page, ""), map("c", page, ""));
        // With no maps, the master holds an empty <pageMaps> element.
        assertLoadFails("missing the <pageMap> tags under the <pageMaps> tag.");
    }

    @Test
    public void pagesLoadOnceAndACopyIsMadeOnlyAfterTheFileChanges() throws Exception
    {
        String file = write("main.xml", map("main", "<page id=\"p\"><view jsp=\"/app/hello.jsp\"/></page>", ""));
        PageMap pageMap = new PageMap(file, false);
        pageMap.loadPages();

        // A second loadPages on the same instance throws, and the pages from the first load remain
        // available.
        assertThrows(CCLRuntimeException.class, pageMap::loadPages);
        assertTrue(pageMap.exists("p"));

        // Null while the file is unchanged since it was loaded.
        assertNull(pageMap.getNewCopyIfNecessary());
        // Moving the modification time two seconds ahead makes the change visible even where file
        // timestamps are coarse.
        assertTrue(new File(file).setLastModified(new File(file).lastModified() + 2000));
        assertNotNull(pageMap.getNewCopyIfNecessary());
    }

    @Test
    public void commandLineChecksReadAPageMapFile() throws Exception
    {
        String file = write("main.xml", map("main", "<page id=\"p\"><view jsp=\"/app/hello.jsp\"/></page>", ""));
        PageMap.main(new String[] { file });

        // System.out is swapped to capture what main prints, and the finally block restores it
        // even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            BaseXMLDocument.main(new String[] { file });
        }
        finally
        {
            System.setOut(out);
        }
        // The captured text must start with "pages  is " (with two spaces) and contain the <pages
        // element.
        assertTrue(printed.toString(), printed.toString().startsWith("pages  is ") && printed.toString().contains("<pages"));

        try
        {
            // A master file with no <pageMap> child must be rejected with a RuntimeException
            // naming the missing tag.
            PageMap.main(new String[] { write("master.xml", "<masterPageMap/>") });
            fail("a file without <pageMap> passed the check");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("The <pageMap> tag is missing"));
        }
    }
}
