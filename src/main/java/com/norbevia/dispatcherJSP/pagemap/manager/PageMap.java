package com.norbevia.dispatcherJSP.pagemap.manager;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.PageMeta;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.PagesMeta;
import com.norbevia.dispatcherJSP.util.BaseXMLDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * PageMap represents a <pageMap>. A <pageMap> is the root document
 * of a pageMap XML document. It represents a hierarcy of pages and
 * other configuration information.
 *
 */
public class PageMap extends BaseXMLDocument
{
    public static final String TAG_NAME                = "pageMap";   // "<pageMap>"
    public static final String ATTR_PAGEMAP_NAME       = "name";
    /**
     * Reserved key name.
     */
    public static final String LOCAL_PARAMETER_LIST_META = "__LocalParameterListMeta__";

    public static final String PARAM_VALUE_Y = "y"; // Used to indicate that a <param> tag's value == yes
    public static final String PARAM_VALUE_YES = "yes";
    public static final String PARAM_VALUE_N = "n"; // Used to indicate that a <param> tag's value == no
    public static final String PARAM_VALUE_NO = "no";

    /**
     * Three-state result of parseBooleanString: -1 means the value was absent.
     */
    public static final int VALUE_NOT_SET = -1;
    public static final int VALUE_NO      = 0;
    public static final int VALUE_YES     = 1;

   // _triedToLoadParmLists var is no longer used.
   protected boolean _triedToLoadParmLists  = false;


   // "pages" Meta
   protected PagesMeta  _pagesMeta   = null;

   protected int _viewCount = 0;
   protected int _pageCount = 0;

   /*
    * This file is used to check the mod time and make sure theres a reason to reload.
    */
   private File _pageMapFile = null;
   private String _name = null;
   private long _paramListsLoadedTime = 0;
   private long _pagesLoadedTime = 0;

   /**
    * Constructor, reads the pageMap document at the given path.
    */
   public PageMap(String documentPath, boolean isOldServletAPI) 
      throws FileNotFoundException, DocumentException, IOException
   {
      super(documentPath);

      
      _pageMapFile = new File(documentPath);
      Element rootElem = this.getDocumentRoot();
      // The root element must be <pageMap>, matched ignoring case, and must carry a non-blank name
      // attribute, or construction fails.
      if (rootElem == null)
         throw new CCLRuntimeException("The <" + TAG_NAME + "> tag is missing in PageMap ("+ documentPath +")");

      // Check that the given element represents a <pageMap> tag
      String name = rootElem.getName();
      if ((name == null) || !name.equalsIgnoreCase(TAG_NAME))
         throw new CCLRuntimeException("The <" + TAG_NAME + "> tag is missing in PageMap ("+ documentPath +")");

      // Get the required pageMap attributes
      _name = rootElem.attributeValue(ATTR_PAGEMAP_NAME);

      if ((_name == null) || (_name.trim().length() == 0))
         throw new CCLRuntimeException("The <" + TAG_NAME + "> tag has a missing or invalid (" + ATTR_PAGEMAP_NAME + ") attribute in PageMap ("+ documentPath +")");

   }

   /**
    * Loads Pages in this PageMap.
    */
   public PagesMeta loadPages() throws DocumentException, ClassNotFoundException
   {
      Element pagesElem = null;
      // Only want to call this once... The check stays outside the try, so a refused re-load
      // keeps the pages already loaded.
      if (_pagesMeta != null)
         throw new CCLRuntimeException("Attempting to re-load pages for PageMap ("+getDocumentPath()+").");

      try
      {
         pagesElem = this.getChild("pages");

         // A file without a <pages> child loads no pages, and getPageHashMap then returns null.
         if (pagesElem != null)
         {
            try
            {
               _pagesMeta = new PagesMeta(pagesElem, this);
               _viewCount = _pagesMeta.getViewCount();
               _pageCount = _pagesMeta.getPageCount();
            }
            catch (Exception ex)
            {
               throw new CCLRuntimeException(ex, "creating PagesMeta");
            }
         }
      }
      catch(Exception ex)
      {
         // Reset on failure so the state stays "not loaded" and a retry is allowed.
         _pagesMeta = null;
         throw new CCLRuntimeException(ex, "loading pagemap file '" + getDocumentPath() + "'");
      }

   // The file's modification time is recorded only after a successful load.
   _pagesLoadedTime = _pageMapFile.lastModified();
   return _pagesMeta;
   }


   /**
    * The <views> tag, where ViewMeta finds a view that a page names.
    */
   public Element getViewsElement()
   {
      return getChild("views");
   }


   public String name()
   {
      if (_name != null)
         return _name;
      // Reached only if _name is null, which the constructor rejects, so the fallback does not run
      // for a constructed instance.
      return getDocumentPath(); // Fallback in case they don't define the name!
   }


   public long loadedTime()
   {
      // The older of the two timestamps; _paramListsLoadedTime is never set here and stays 0, so
      // it counts only once it is set.
      return (_paramListsLoadedTime > 0 && _paramListsLoadedTime < _pagesLoadedTime) ? _paramListsLoadedTime : _pagesLoadedTime;
   }


   public PageMap copy() throws  FileNotFoundException, DocumentException, IOException
   {
      String documentPath = getDocumentPath();

      // The copy is always made with isOldServletAPI false, whatever this instance used.
      return new PageMap(documentPath, false);
   }

   public boolean sourceFileNewerThenPageMap()
   {
      File sourceFile = null;

      try
      {
         sourceFile = new File(getDocumentPath());
      }
      catch (Exception ex)
      {
         // If the path cannot be turned into a File, the page map is treated as stale so a reload
         // is attempted.
         return true; // don't know if we've cached newest version!
      }

      // File.lastModified returns 0 for a missing file, so a deleted file never counts as newer.
      return (sourceFile.lastModified() > loadedTime());
   }

   /**
    * Returns null when the current copy is up to date.
    */
   public PageMap getNewCopyIfNecessary() throws FileNotFoundException, DocumentException, ClassNotFoundException, IOException
   {
      if (sourceFileNewerThenPageMap())
         return copy();
      return null;
   }


   /**
    * getPageMeta
    * @return The PageMeta for a page with the given ID
    */
   public PageMeta getPageMeta(String pageID)
   {
        if (pageID == null)
           throw new IllegalArgumentException("No 'PageMetaData' can be retrieved for a null pageID");

        // Check that PageMap is in a good state
        if (_pagesMeta == null)
            throw new CCLRuntimeException("This PageMap has no pages or else the pages were no loaded (" + getDocumentPath() +")");

        PageMeta pageMeta = null;
        try
        {
            // The lookup can throw for an unknown pageID; any such exception is wrapped with this
            // document's path.
            pageMeta = _pagesMeta.getPageMeta(pageID);
        }
        catch (Exception e)
        {
            throw new CCLRuntimeException(e, "in document '" + getDocumentPath() + "'");
        }

        return pageMeta;
   }

   /**
     * exists
     * @return  True if a page is found with the given ID
     */
    public boolean exists(String pageID)
    {
        if (pageID == null) return false;

        // Check that PageMap is in a good state
        if (_pagesMeta == null) return false;

        try
        {
            // Any exception from the lookup counts as not found, and a null return still counts as
            // found.
            _pagesMeta.getPageMeta(pageID);
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }



    public int getPageCount()
    {
        return _pageCount;
    }

    public int getViewCount()
    {
        return _viewCount;
    }

    public HashMap getPageHashMap()
    {
        if (_pagesMeta == null)
            return null;
        else
            return _pagesMeta.getPageHashMap();
    }

   /**
    * Converts the given boolean value string ("yes", "y", "no", "n") into its
    * integer equivalent (VALUE_YES, VALUE_NO).
    *
    * @param booleanString The string that indicates a possible boolean value
    * @param defaultInvalidStringToNo True if an invalid given boolean value
    *                                 represents a PageMap.VALUE_NO, otherwise
    *                                 false
    * @return VALUE_NOT_SET if the given booleanString value was <code>null</code>
    *         VALUE_YES if the given booleanString value represents a YES value
    *         VALUE_NO if the given booleanString value represents a NO value, or
    *                  similarly if "defaultInvalidToNo" was true and the
    *                  booleanString isn't actually a boolean string as described
    */
   public static int parseBooleanString(String booleanString, boolean defaultInvalidStringToNo)
   {
      // Strings are matched ignoring case, so "YES" and "y" both give VALUE_YES.
      if (booleanString == null)
         return VALUE_NOT_SET;
      if (isYesString(booleanString))
         return VALUE_YES;
      // With defaultInvalidStringToNo false, anything other than y, yes, n or no throws; with it
      // true, an unknown string such as "maybe" gives VALUE_NO.
      if (!defaultInvalidStringToNo && !isNoString(booleanString))
      {
         throw new CCLRuntimeException("The given value of '" + booleanString +
            "' must be one of: '" + PARAM_VALUE_Y + "', '" + PARAM_VALUE_YES +
            "', '" + PARAM_VALUE_N + "' or '" + PARAM_VALUE_NO + "' (in any case)");
      }
      return VALUE_NO;
   }

   public static boolean isYesString(String booleanString)
   {
      if (booleanString == null)
         return false;

      if (booleanString.equalsIgnoreCase(PARAM_VALUE_Y) ||
          booleanString.equalsIgnoreCase(PARAM_VALUE_YES))
         return true;

      return false;
   }

   public static boolean isNoString(String booleanString)
   {
      if (booleanString == null)
         return false;

      if (booleanString.equalsIgnoreCase(PARAM_VALUE_N) ||
          booleanString.equalsIgnoreCase(PARAM_VALUE_NO))
         return true;

      return false;
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   // Mainline - for testing...
   //
   /////////////////////////////////////////////////////////////////////////////
   public static void main(String[] args) throws Exception
   {
      // args[0] is the pageMap file path; pages are not loaded.
      PageMap baseDoc = new PageMap(args[0], false);
      baseDoc.getDocument();

      baseDoc.getChild("pages");
   }
}
