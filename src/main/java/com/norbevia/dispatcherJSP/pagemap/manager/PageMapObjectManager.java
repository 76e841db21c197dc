package com.norbevia.dispatcherJSP.pagemap.manager;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.IPageInfo;
import com.norbevia.dispatcherJSP.api.IPageManager;
import com.norbevia.dispatcherJSP.view.views.JSPView;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Manages the master page map and the views it defines. Providing an
 * implementation of the IPageManager interface allows the PageMap component to
 * be replaced with some other implementation.
 */

public class PageMapObjectManager implements IPageManager
{
    /**
     *
     */
    public PageMapObjectManager()
    {
        m_masterPageMap = null;
        m_dynamicPageMapReload = false;
        m_viewManager = null;
    }

    /**
     * The PageMapObjectManager requires access to a file containing the Page
     * Map XML.
     *
     * Assume no global lock: Page map is being loaded by only one thread
     *
     * @param pageMapPath
     *            Page Map file path. Cannot be NULL.
     * @param dynamicPageMapReload
     *            Flag indicating whether reload of a page map changed since it
     *            was last loaded is supported.
     * @param servletConfig
     *            Servlet config associated with the servlet or JSP from for
     *            which a view is to be selected. Cannot be NULL.
     * @param servletContext
     *            Base context for the appropriate web application. Cannot be
     *            NULL.
     */
    public void initialize(String pageMapPath, boolean dynamicPageMapReload,
            ServletConfig servletConfig, ServletContext servletContext,
            String basePath)
    {
        if (pageMapPath == null || servletConfig == null
                || servletContext == null)
        {
            throw new CCLRuntimeException(
                    "Null parameter passed to PageMapObjectManager initialize");
        }

        // The flag is stored on every call, even when the map and view manager already exist and
        // are not rebuilt.
        m_dynamicPageMapReload = dynamicPageMapReload;

        try{
            // A second initialize call keeps the first map; a different path passed later is
            // ignored.
            if (m_masterPageMap == null) {
                m_masterPageMap = new MasterPageMap(pageMapPath, false, basePath);
            }
        }
        catch (Exception e)
        {
            // Any load failure is wrapped with the path, so initialize either completes the map or
            // throws.
            throw new CCLRuntimeException(e, "loading MasterPageMap file ("
                    + pageMapPath + ")");
        }

        // The view manager is created only once, after the master map exists, because it is built
        // from that map.
        if (m_viewManager == null)
        {
            m_viewManager =
                new ViewManager(
                    m_masterPageMap,
                    dynamicPageMapReload,
                    servletConfig,
                    servletContext);

            // Views are loaded eagerly here so that getView does not pay the load cost on the
            // first request.
            m_viewManager.load();
        }
    }

    // ----------------------------------------------------------------------
    // public members

    /**
     * Returns the view object for a specified pid.
     *
     * @param req
     *            The http servlet request with which the selected view is to be
     *            used.
     * @param pageId
     *            Report specification reference
     * @return View object. An exception is thrown if the view manager has not
     *         been set.
     */
    public final JSPView getView(HttpServletRequest req, String pageId)
    {
        // Before initialize or after close there is no view manager, so this fails loudly instead
        // of throwing a NullPointerException.
        if (null == m_viewManager)
        {
            throw new CCLRuntimeException(
                    "Attempting to use ViewManager when it has not yet been set");
        }

        return m_viewManager.getView(req, pageId);
    }

    /**
     * Determines if a pid exists
     *
     * @param pid
     *            the pid being tested
     * @return True or false dependent on whether the specified pid exists in
     *         the page map.
     */
    public final boolean exists(String pid)
    {
        // Before initialize or after close, every pid is reported as missing rather than throwing.
        if (m_masterPageMap == null)
        {
            return false;
        }
        return m_masterPageMap.exists(pid);
    }

    /**
     * Reloads both the PageMap and the ViewManager (contains the view classes
     * referenced by the page map).
     *
     * Only done when dynamic reload is enabled and the master page map reports
     * that it was reloaded.
     */
    public void reloadIfNecessary()
    {
        // Without dynamic reload this returns before touching either field, so it is also harmless
        // after close.
        if (!m_dynamicPageMapReload)
            return;

        try
        {
            // The views are reloaded only when the map itself reports a reload, because they
            // depend on its definitions.
            if (m_masterPageMap.reloadIfNecessary())
            {
                m_viewManager.reloadIfNecessary();
            }
        }
        catch (Exception e)
        {
            // A failed reload is logged and swallowed, so the manager keeps serving the previously
            // loaded map and views.
            System.out.println("Failed to reload page map");
            e.printStackTrace();
            // Keep going with the current page map even though there was a
            // problem reloading it
        }
    }

    /**
     * The servlet makes sure that only one thread calls close.
     */
    public void close()
    {
        // After close, exists returns false, getView throws, and initialize rebuilds both objects.
        m_masterPageMap = null;
        m_viewManager = null;
    }

    /**
     * Returns the IPageInfo object for a specified pid.
     *
     * @param pid
     *            Report specification reference
     * @return IPageInfo object if pid exists in the page map. Returns null if a
     *         page meta entry doesn't exist.
     */
    public IPageInfo getPageInfo(String pid)
    {
        // This is called directly on the map, so calling it before initialize or after close
        // throws a NullPointerException.
        return m_masterPageMap.getPageMeta(pid);
    }

    // ----------------------------------------------------------------------
    // private members

    /** Page Map as specified by the PageMapFilePath. Null until initialized. */
    private MasterPageMap m_masterPageMap;

    /**
     * Indicates whether the page map is reloaded when it has changed since it
     * was last loaded.
     */
    private boolean m_dynamicPageMapReload;

    /**
     * View manager looks after the view classes defined in the page map.
     */
    private ViewManager m_viewManager;
}
