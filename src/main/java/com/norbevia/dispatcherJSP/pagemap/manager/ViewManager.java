package com.norbevia.dispatcherJSP.pagemap.manager;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.PageMeta;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.ViewMeta;
import com.norbevia.dispatcherJSP.util.RuntimeInitializationParameters;
import com.norbevia.dispatcherJSP.view.views.JSPView;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds and holds the view of every page in the master page map.
 */
public class ViewManager
{
    private MasterPageMap m_masterPageMap;
    private boolean m_dynamicReload;
    private ServletConfig m_servletConfig;
    private ServletContext m_servletContext;

    /** Maps pid to its JSPView; replaced whole on each load. */
    private HashMap m_views = new HashMap();

    public ViewManager(MasterPageMap masterPageMap, boolean dynamicReload,
                       ServletConfig servletConfig, ServletContext servletContext)
    {
        m_masterPageMap = masterPageMap;
        m_dynamicReload = dynamicReload;
        m_servletConfig = servletConfig;
        m_servletContext = servletContext;
    }

    /**
     * Creates each page's view: the class its ViewMeta names, JSPView when none is named.
     */
    public void load()
    {
        HashMap views = new HashMap();
        Iterator iter = m_masterPageMap.getPageHashMap().values().iterator();
        while (iter.hasNext())
        {
            PageMeta pageMeta = (PageMeta) iter.next();
            ViewMeta viewMeta = pageMeta.getViewMeta();
            String className = viewMeta.getClassName();
            if (className == null)
                className = JSPView.class.getName();
            try
            {
                JSPView view = (JSPView) Class.forName(className).newInstance();

                RuntimeInitializationParameters params = new RuntimeInitializationParameters();
                params.m_className = className;
                params.m_pid = pageMeta.getPID();
                params.m_jspSourcePath = viewMeta.getJspPath();
                params.m_servletConfig = m_servletConfig;
                params.m_servletContext = m_servletContext;
                view.initialize(params);

                views.put(pageMeta.getPID(), view);
            }
            catch (Exception ex)
            {
                throw new CCLRuntimeException(ex, "creating view '" + className + "' for pid '" + pageMeta.getPID() + "'");
            }
        }
        m_views = views;
    }

    /** The page's view, or null for a pid without one. */
    public JSPView getView(HttpServletRequest request, String pid)
    {
        return (JSPView) m_views.get(pid);
    }

    /** Called after the master page map has reloaded: the views are built again from it. */
    public void reloadIfNecessary()
    {
        if (m_dynamicReload)
            load();
    }
}
