package com.norbevia.dispatcherJSP.pagemap.manager;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.PageMeta;
import com.norbevia.dispatcherJSP.util.BaseXMLDocument;
import com.norbevia.dispatcherJSP.util.Maps;
import com.norbevia.dispatcherJSP.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * MasterPageMap is the root element of a N-Tier pagemap system. The N-Tier pagemap
 * system is a set of pageMap documents under a master pageMap document.
 *
 */
public class MasterPageMap extends BaseXMLDocument
{
    /** The folder to place pagemap xml files in, relative to the application root */
    public static final String PAGEMAP_FOLDER_NM = "pagemap";

    private PageMaps _pageMaps = null;
    /** _isOldServletAPI is passed on to every PageMap that gets loaded.
    */
    protected boolean _isOldServletAPI = false;


    /**
     * Constructor, loads the master pagemap document and the pageMaps it references.
     */
    public MasterPageMap(String sourceFilePath, boolean isOldServletAPI, String jpfBasePath)
        throws FileNotFoundException, DocumentException, ClassNotFoundException, IOException
    {
        super(sourceFilePath);
        String pagemapsLocation = null;
        //sourceFilePath is a filename; the referenced pageMaps are relative to its folder.
        File file = new File(sourceFilePath);
        // The parent folder of the master file is the base for every relativePath; for example
        // "/app/pagemap/master.xml" resolves "main.xml" to "/app/pagemap" plus the separator plus
        // "main.xml".
        pagemapsLocation = file.getParent();
        _isOldServletAPI = isOldServletAPI;
        try
        {
            Element pageMapsElem = null;

            try
            {
                pageMapsElem = this.getChild(PageMaps.TAG_NAME);
                if (pageMapsElem == null)
                    throw new IllegalArgumentException("The XML document, '" + sourceFilePath +
                        "' is missing the <" + PageMaps.TAG_NAME + "> tag.");
            }
            catch (Exception e)
            {
                // Wraps the IllegalArgumentException above as well, so callers see one exception
                // type for a missing tag.
                throw new CCLRuntimeException(e, "loading the <" + PageMaps.TAG_NAME +"> tag");
            }

            try
            {
                _pageMaps = new PageMaps(pageMapsElem, null, pagemapsLocation, jpfBasePath);
            }
            catch (Exception e)
            {
                throw new CCLRuntimeException(e, "creating PageMaps");
            }
        }
        catch (Exception ex)
        {
            // Every failure during loading reaches the caller wrapped a second time with the
            // master file path.
            throw new CCLRuntimeException(ex, "loading MasterPageMap file '" + sourceFilePath + "'");
        }
    }

    /**
     * getAllPageIDs
     * @return  An array of PageIDs
     */
    public String[] getAllPageIDs()
    {
        return _pageMaps.getAllPageIDs();
    }

    public String[] getAllViews()
    {
        return _pageMaps.getAllViews();
    }

    public HashMap getPageHashMap()
    {
        return _pageMaps.getPageHashMap();
    }

    public int getViewCount()
    {
        return _pageMaps.getViewCount();
    }

    public boolean reloadIfNecessary() throws FileNotFoundException, DocumentException, ClassNotFoundException
    {
        return _pageMaps.reloadIfNecessary();
    }

    public final PageMeta getPageMeta(String pid)
    {
        return _pageMaps.getPageMeta(pid);
    }

    public final boolean exists(String pid)
    {
        return _pageMaps.exists(pid);
    }

  
   /**
    * This inner class represents an array of PageMaps. In the master pagemap document they look like this:
    *
    *   <pageMaps>
    *       <pageMap relativePath="error/errorPageMap.xml" />
    *       <pageMap relativePath="mainPageMap.xml" />
    *   </pageMaps>
    */
   protected class PageMaps
   {
      protected static final String TAG_NAME      = "pageMaps"; // <pageMaps>
      private static final String ATTR_PAGEMAP_PATH = "relativePath";

      private static final String ATTR_IS_JAF_LOCATION = "isJafLocation";



            /** _pageMaps is an array of PageMap objects
              * It is ordered as it is in the source file.
              * (Used for dynamic reloading of contexts)
            */
      private PageMap[] _pageMapArray = null;
      /** _pageMapHashMap is a HashMap of PageMap objects
        * Indexed by the PageMap's Name
      */
      private HashMap _pageMapHashMap = null;
      /** _paramListsHashMap is cleared on every load.
      */
      private HashMap _paramListsHashMap = null;
      /** _allPages is a HashMap of all the PageMeta for every page in every pageMap
        * Indexed by the pageID
      */
      private HashMap _allPagesMap = null;


      /** _allViews:  maps the view class name of every page in every pageMap
       *  to the page's position within its pageMap.
      */
      private HashMap _allViews = null;


    /** The loadException is non-null when the pageMaps cannot be successfully loaded.
      * It is an instance of the last thrown exception when load() was called.
      * While it is set, the getters report that this PageMaps has errors.
      */
      private Exception _loadException = null;


    /**
      * Constructor, loads the pageMaps from the given element.
      */
        public PageMaps(Element pageMapsElem, Object loadParameter, String pagemapsLocation, String jpfBasePath)
            throws FileNotFoundException, DocumentException, ClassNotFoundException
      {
         loadFromElement(pageMapsElem, loadParameter, pagemapsLocation, jpfBasePath);
      }



    /**
      * Loads values from the given "pageMapsElem" element.
      */
        protected void loadFromElement(Element pageMapsElem, Object loadParameter, String pagemapsLocation, String jpfBasePath)
            throws FileNotFoundException, DocumentException, ClassNotFoundException
      {
         // Verifies parameters
         if ((pageMapsElem == null) || (pagemapsLocation == null))
            throw new IllegalArgumentException("Missing required parameter.");
         // The tag name is compared ignoring case, so <PageMaps> is accepted too.
         if (!pageMapsElem.getName().equalsIgnoreCase(TAG_NAME))
            throw new IllegalArgumentException("Expecting an element representing a <" + TAG_NAME +"> tag.");

         try
         {
                        int index = 0;
                        Element pageMapElem = null;
                        PageMap pageMap = null;
                        String pageMapPath = null;
                        String name = null;
                        List pageMapList   = pageMapsElem.elements(PageMap.TAG_NAME);
                        Iterator iter     = pageMapList.iterator();
                        int pageMapCount  = pageMapList.size();
                        // Sized to the number of <pageMap> children; index fills it in document
                        // order, and that order decides which pageMap getPageMap finds first.
                        _pageMapArray     = new PageMap[pageMapCount];
                        _pageMapHashMap   = new HashMap(pageMapCount); // Maps name to pageMap entity
                        _paramListsHashMap = new HashMap(pageMapCount);

                        while(iter.hasNext())
                        {
                            try
                            {
                                String isJAFLocation = null;
                                String fileLocation = null;

                                pageMapElem = (Element)iter.next();
                                pageMapPath = pageMapElem.attributeValue(ATTR_PAGEMAP_PATH);

                                // A blank or whitespace-only relativePath is rejected before any
                                // file is opened.
                                if (pageMapPath == null || pageMapPath.trim().length() == 0)
                                    throw new IllegalArgumentException("The <"+TAG_NAME+"> tag is missing a valid '"+ATTR_PAGEMAP_PATH+"' attribute.");
                                fileLocation = pagemapsLocation + SystemUtil.FILE_SEPARATOR + pageMapPath;

                                pageMap = new PageMap(fileLocation, _isOldServletAPI);
                                name = pageMap.name();




                                // PageMap names must be unique across the master file; a repeat
                                // aborts the whole load.
                                if (_pageMapHashMap.containsKey(name))
                                    throw new CCLRuntimeException("Attempting to load two PageMap's with the same name (" + name + ") occurred at PageMap number "+(index+1));
                                _pageMapHashMap.put(name, pageMap);

                                // Now add this particular pageMap to the _pageMaps array
                                _pageMapArray[index++] = pageMap;
                            }
                            catch (Exception ex)
                            {
                                // index+1 is the 1-based position of the pageMap that failed,
                                // because index is incremented only after a successful put.
                                throw new CCLRuntimeException(ex, "loading PageMap number " + (index+1));
                            }
                        }
                        // At least one <pageMap> entry is required; an empty <pageMaps> is an
                        // error.
                        if (index == 0)
                         throw new IllegalArgumentException("missing the <"+PageMap.TAG_NAME+"> tags under the <"+TAG_NAME+"> tag.");

                        //Map pageMaps if we loaded pageMaps properly
                        load(false);

         }
         catch (Exception ex)
         {
            throw new CCLRuntimeException(ex, "loading PageMaps");
         }
      }

        public HashMap getPageHashMap()
        {
           // While the last load failed, every getter rethrows that failure rather than serving
           // partly built maps.
           if (_loadException != null)
              throw new CCLRuntimeException(_loadException, "This MasterPageMap references a pageMap that has errors");

           if (_allPagesMap == null)
              throw new IllegalStateException("This MasterPageMap has errors, is corrupt, or else references " +
                                              "pageMaps that together define no pages.");

           return _allPagesMap;

        }
    /**
     * getAllPageIDs
     * @return  An array of PageIDs
     */
    public String[] getAllPageIDs()
    {
        if (_loadException != null)
        throw new CCLRuntimeException(_loadException, "This MasterPageMap references a pageMap that has errors");

        if (_allPagesMap == null)
        throw new IllegalStateException("This MasterPageMap has errors, is corrupt, or else references " +
                        "pageMaps that together define no pages.");

         return Maps.mapKeysToStringArray(_allPagesMap);
    }

    public String[] getAllViews()
    {
        if (_loadException != null)
        throw new CCLRuntimeException(_loadException, "This MasterPageMap references a pageMap that has errors");

        if (_allPagesMap == null)
        throw new IllegalStateException("This MasterPageMap has errors, is corrupt, or else references " +
                        "pageMaps that together define no pages.");

         // The keys are view class names, not page IDs; a page without a view class adds nothing
         // here.
         return Maps.mapKeysToStringArray(_allViews);
    }

    /**
     * getPageMeta
     */
    public PageMeta getPageMeta(String pid)
    {
        if (_loadException != null)
        throw new CCLRuntimeException(_loadException, "This MasterPageMap references a pageMap that has errors");

        if (_allPagesMap == null)
        throw new IllegalStateException("This MasterPageMap has errors, is corrupt, or else references " +
                        "pageMaps that together define no pages.");

         return (PageMeta)_allPagesMap.get(pid);
    }

    /**
     * Returns the first pageMap in array order that defines pid, or null if none does; a pageMap
     * that throws IllegalArgumentException is skipped.
     */
    protected PageMap getPageMap(String pid)
    {
         PageMeta pageMeta = null;
         PageMap pageMap = null;

           int len = _pageMapArray.length;

           for (int i=0; i<len; i++)
         {
            pageMap = _pageMapArray[i];

        // An IllegalArgumentException from this pageMap just moves on to the next one.
        try
        {
            pageMeta = pageMap.getPageMeta(pid);

            if (pageMeta != null) break;
        }
        catch (IllegalArgumentException e){} // do nothing
         }

         if (pageMeta == null)
            return null; // not found!

         return pageMap;
    }

       /**
     * exists
     * @return  True if a page is found with the given ID
     */
    public boolean exists(String pid)
    {
        // A null pid answers false here instead of reaching the lookup.
        if (pid == null)
        return false;

        return (getPageMeta(pid) != null);
    }

    public int getPageCount()
    {
        int pageCount = 0;
        PageMap pageMap = null;
        int len = _pageMapArray.length;
        for (int i=0; i<len; i++)
        {
        pageMap = _pageMapArray[i];
        pageCount += pageMap.getPageCount();
        }

        return pageCount;
    }

        public int getViewCount()
    {
         int viewCount = 0;
         PageMap pageMap = null;
         int len = _pageMapArray.length;
         for (int i=0; i<len; i++)
         {
                 pageMap = _pageMapArray[i];
                 viewCount += pageMap.getViewCount();
         }

         return viewCount;
    }

     /*
      * if any pageMaps are newer then what is already loaded, all pagemaps are
      * reloaded.
      */
    public boolean reloadIfNecessary() throws FileNotFoundException, DocumentException, ClassNotFoundException
    {
        boolean oneChanged = false;

        PageMap pageMap = null;
        int len = _pageMapArray.length;
        for (int i=0; i<len; i++)
        {
            pageMap = _pageMapArray[i];
            // The loop stops at the first pageMap whose file is newer than its load time.
            oneChanged = pageMap.sourceFileNewerThenPageMap();

            if (oneChanged) break;
        }

        // If one pageMap needs to be reloaded reload them all!

        if (oneChanged)
            load(true);

        return oneChanged;
    }

        /** Loads the pages of every PageMap, first re-reading each PageMap
          * from its file when reloadFromFile is true.
         */
        //---------------
        private void load(boolean reloadFromFile)
        throws FileNotFoundException, DocumentException, ClassNotFoundException
        {
           PageMap pageMap = null;
           int pageCount = _pageMapArray.length;
           String originalPath = null;
           String originalName = null;

           String name = null;

           // Cleared before loading so that a successful reload removes the error state left by an
           // earlier failure.
           _loadException = null;

           if (_paramListsHashMap != null)
              _paramListsHashMap.clear();

           if (_allPagesMap != null)
              _allPagesMap.clear();
                try
                {
                        // Attempt to Reload all the pageMaps from disk
                        for (int i=0; i<pageCount; i++)
                        {
                                pageMap = _pageMapArray[i];

                if (reloadFromFile)
                {
                    originalName = pageMap.name();
                    originalPath = pageMap.getDocumentPath();

                    // A fresh PageMap is read from the file, because loadPages refuses to run
                    // twice on the same instance.
                    pageMap = pageMap.copy();

                                    name = pageMap.name();
                                    // Names key _pageMapHashMap and cannot change at runtime; a
                                    // renamed file aborts the reload.
                                    if (originalName == null || name == null || !originalName.equals(name))
                                    {
                                            throw new CCLRuntimeException("Attempting to dynamically rename PageMap (" + originalPath +
                                                    ") from (" + originalName + ") to (" + name + "). " +
                                                    "You will need to restart the server to do this.");
                                    }

                    // Old entries are replaced only after their copy has passed the name check; if
                    // a later entry fails, the earlier ones are already swapped.
                    _pageMapArray[i] = pageMap;
                }
                        }

                // Load just the pages
                for (int i=0; i < pageCount; i++)
                {
                    pageMap = _pageMapArray[i];
                    pageMap.loadPages();
                }

                mapPageMaps();
    }
    catch (Exception ex)
    {
        // The failure is kept so that later getter calls report it.
        _loadException = ex;
        throw new CCLRuntimeException(ex, "Attempting to load pageMaps");
    }

    }

    private void mapPageMaps()
    {
        if (_allPagesMap != null)
        {
            _allPagesMap.clear();
            _allViews.clear();
        }

        // Sized to the total page count of all pageMaps, which loadPages has just refreshed.
        _allPagesMap = new HashMap(getPageCount());
        _allViews = new HashMap(getPageCount());

        PageMap pageMap = null;
        int len = _pageMapArray.length;

        // This is a big loop. We have to call mapPageMap on *everything* no matter
        // what because we guaruntee that if two pageMaps define the same pid on the same
        // level, an error is thrown. With that in mind if you add another pageMap that
        // causes conflicts with everything below it, the system dies.
        for (int i=0; i<len; i++)
        {
            mapPageMap(_pageMapArray[i]);
        }
    }

    private void mapPageMap(PageMap pageMap)
    {
        // Handles a call made before mapPageMaps has created the maps.
        if (_allPagesMap == null)
        {
            _allPagesMap = new HashMap(getPageCount());
            _allViews = new HashMap(getViewCount());
        }

        HashMap pageHashMap = pageMap.getPageHashMap();
        if(pageHashMap == null) return;
        Collection keys = pageHashMap.keySet();
        Iterator iter = keys.iterator();
        String pid = null;
        int i = 0;

        while(iter.hasNext())
        {
            pid = (String)iter.next();

            if (pid != null)
            {
                // no duplicate pageIDs across pageMaps
                if (_allPagesMap.containsKey(pid))
                {
                    PageMap existingPageMap = null;
                    String existingPageMapPath = "Unknown";

                    // A failed lookup of the earlier owner leaves its path as "Unknown" rather
                    // than hiding the duplicate-page error.
                    try
                    {
                        existingPageMap = getPageMap(pid);
                        existingPageMapPath = existingPageMap.getDocumentPath();
                    }
                    catch (Exception ex) {} // Don't worry if nothing is set
                    throw new CCLRuntimeException("Attempting to define page (" + pid + ") in pageMap (" + pageMap.getDocumentPath() +
                            ") when that page is already defined in PageMap (" + existingPageMapPath + ")");
                }
                //Hack for dealing with view mapping.
                if (pageMap.getPageMeta(pid).getViewMeta() != null && pageMap.getPageMeta(pid).getViewMeta().getClassName() != null)
                    _allViews.put(pageMap.getPageMeta(pid).getViewMeta().getClassName(), String.valueOf(i));

                _allPagesMap.put(pid, pageMap.getPageMeta(pid));
            }

            ++i;
        }
    }
    //---------------

   } // END of Class PageMaps
}
