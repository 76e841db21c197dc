package com.norbevia.dispatcherJSP.pagemap.meta.tags;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.IPageInfo;
import com.norbevia.dispatcherJSP.pagemap.manager.PageMap;

import java.util.ArrayList;

import org.dom4j.Element;

public class PageMeta implements IPageInfo
{
    /** <page> tag name */
    public static final String tagName = "page";

    /** Defines the attribute containing the id of a <page>. */
    public static final String ATTR_PAGE_ID = "id";

    /** Defines the alias attribute of a <page>. */
    public static final String ATTR_ALIAS_ROOT_ID = "alias";

    /** Defines an attribute containing the URL that maps to a <page>. */
    public static final String ATTR_PAGE_URL = "url";

    /** Indicates an attribute reference to a <view> tag. */
    public static final String ATTR_PAGE_VIEW = "view";


    /**
     * The page map is checked and stored before parsing, because loadFromElement passes it to each
     * ViewMeta it builds.
     */
    public PageMeta(Element pageElem, PageMap pageMap)
    {
        if (pageMap == null)
        {
            throw new IllegalArgumentException(
                    "Missing required parameter.");
        }

        m_pageMap = pageMap;

        loadFromElement(pageElem);
    }

    /**
     * Initializes the contents of the PageMeta.
     *
     * @param pid
     * @param viewMeta
     *            Metadata for the view whose used by the page. Cannont be null.
     * @param pageBindXmlElem
     *            Custom data element. A detached copy is kept. Can be null.
     *
     */
    public void initialize(String pid, ViewMeta viewMeta,
            Element pageBindXmlElem)
    {
        // A null pid keeps the current id, which is "no_id" for a fresh instance.
        if (pid != null)
        {
            m_pid = pid;
        }

        // The list is replaced on every call, so it always holds exactly the one current pid.
        m_allPageIDs = new ArrayList();
        m_allPageIDs.add(m_pid);

        m_viewMeta = viewMeta;

        if ( pageBindXmlElem != null)
        {
            // The element is cloned and detached so that the stored copy is independent of the
            // parsed page map document.
            m_customData = (Element)pageBindXmlElem.clone();
            m_customData.detach();
        }

    }

    /**
     * Instantiates the object from xml.
     *
     * @param pageElem
     *            Not null.
     */
    public void loadFromElement(Element pageElem)
    {
        if (pageElem == null)
        {
            throw new IllegalArgumentException(
                    "Missing required parameter.");
        }
        else if (!pageElem.getName().equalsIgnoreCase(tagName))
        {
            throw new IllegalArgumentException(
                    "Expecting an element representing a <page> tag.");
        }


        // These are declared outside the try so the error message can report them; pageUrl is
        // never assigned, so the message always shows null.
        String pid = null;
        String pageUrl = null;

        try
        {
            pid = pageElem.attributeValue(ATTR_PAGE_ID);

            // A missing id is rejected here; the catch below rewraps it as a CCLRuntimeException.
            if (pid == null)
            {
                throw new IllegalArgumentException(
                        "The <page> tag is missing the 'id' attribute.");
            }

            ViewMeta viewMeta = loadViewMetaFromElement(pageElem, pid);

            if ( viewMeta != null) {
                // This is always reached, since loadViewMetaFromElement either returns a ViewMeta
                // or throws; repeated loads keep adding to the count.
                m_viewCount++;
            }

            Element pageBindDataElem = loadCustomDataFromElement(pageElem);

            //
            // At this point we have a valid page definition. We can initialize
            // ourself.
            //
            initialize(pid, viewMeta, pageBindDataElem);
        }
        catch (Exception ex)
        {
            // Every failure, including the argument checks inside the try, is reported with the
            // pid that was read, or null if it was not read.
            throw new CCLRuntimeException( ex ,
                    "loading PageMeta for pid='" + pid + "' url='"
                            + pageUrl + "'");
        }
    }

    /**
     * Loads view definition from xml.
     */
    private ViewMeta loadViewMetaFromElement(Element pageElem,
            String pid)
    {
        // There are 2 ways to supply a view in the page map...as an attribute
        // of <page> or as a nested element within <page>.
        String viewAttrValue = pageElem.attributeValue( ATTR_PAGE_VIEW);

        // Only the first nested view element is used.
        Element viewElem = pageElem.element("view");

        if (viewElem != null)
        {
            // View can be defined as an attribute or nested element, not both.
            if (viewAttrValue != null)
            {
                throw new CCLRuntimeException(
                        "The '" + ATTR_PAGE_VIEW + "' attribute cannot be specified if a '"
                        + "view" + "' tag is also specified.");
            }
        }

        // A nested element takes precedence; the check above already guarantees that the attribute
        // is absent in this case.
        if ( null != viewElem )
        {
           return  new ViewMeta(viewElem, pid, m_pageMap);
        }
        else if ( null != viewAttrValue )
        {
           // The attribute value is the name of a view defined elsewhere in the page map.
           return new ViewMeta( viewAttrValue, pid, m_pageMap);
        }
        else
        {
           // Must be specified
           throw new CCLRuntimeException( "View must be specified");
        }
    }

    /**
     * Returns the <custom> child element of the page element, or null if there
     * is none.
     *
     */
    private Element loadCustomDataFromElement(Element pageElem)
    {
        return pageElem.element( "custom");
    }

    /**
     * Gets the ViewMeta object for this <page>.
     *
     * @return ViewMeta.
     */
    public ViewMeta getViewMeta()
    {
        return m_viewMeta;
    }

    /**
     * Returns the number of views represented by this page meta data.
     *
     * @return 1 once a view has been loaded for the <page> tag, whether it is
     *         nested or referenced by name.
     */
    public int getViewCount()
    {
        return m_viewCount;
    }


    /**
     * Returns the page IDs used by this page.
     *
     * @return Collection of page IDs.
     */
    public ArrayList getAllPageIDs()
    {
        return m_allPageIDs;
    }

    public String pageMapName()
    {
        return m_pageMap.name();
    }

    public String pageMapDocumentPath()
    {
        return m_pageMap.getDocumentPath();
    }

    public String toString()
    {
        return "Page [" + m_pid + "]";
    }

    public String getPID()
    {
        return m_pid;
    }

    public Element getCustomData()
    {
        return m_customData;
    }

    /** The unique id of the <page> tag. Cannot be null. */
    private String m_pid = "no_id";

    /** The view's metadata. Cannot be null. */
    private ViewMeta m_viewMeta = null;

    /**
     * Number of views loaded for this page, either from a nested <view> tag or
     * from a 'view' attribute (which is the name of the view).
     */
    protected int m_viewCount = 0;

    /**
     * Keeps track of allPageIDs used by this page.
     */
    private ArrayList m_allPageIDs = null;

    /** Reference to the page map which contains this page. cant be null. */
    private PageMap m_pageMap = null;

    /** Contains any custom data the user added under the page map tag. */
    private Element m_customData;
}
