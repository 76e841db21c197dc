package com.norbevia.dispatcherJSP.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Loads one XML file with dom4j at construction and offers helpers that read required child
 * values, throwing DocumentException when they are absent or malformed.
 */
public class BaseXMLDocument
{
  
  /** The document. */
  protected Document   _document  = null;
  
  /** The document root. */
  protected Element    _root    = null;
  
  /** The document path. */
  protected String          _documentPath  = null;

  /**
   * Instantiates a new base xml document.
   *
   * @param documentPath the document path
   *
   * @throws FileNotFoundException the file not found exception
   * @throws DocumentException the document exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public BaseXMLDocument(String documentPath)  throws FileNotFoundException,DocumentException, IOException
  {
    // FileNotFoundException is also used for a null path, so callers can handle both cases with
    // one catch.
    if (documentPath == null)
        throw new FileNotFoundException("Document path cannot be null");

    _documentPath = documentPath;

    // The field is always null at this point, so the file is always loaded.
    if (_document==null)
        _document =loadDocument(_documentPath);

    if (_document == null)
        throw new DocumentException("Couldn't create the Document");

    // _root is set only after a successful load, so the getters never see a half-built object.
    _root = _document.getRootElement();
  }

  /**
   * Gets the document.
   *
   * @return the document
   */
  protected Document getDocument()
  {
    return _document;
  }

  /**
   * Gets the document root.
   *
   * @return the document root
   */
  protected Element getDocumentRoot()
  {
    return _root;
  }

  /**
   * Gets the document path.
   *
   * @return the document path
   */
  public String getDocumentPath()
  {
    return _documentPath;
  }

  /**
   * Gets the child.
   *
   * @param name the name
   *
   * @return the child
   */
  protected Element getChild(String name)
  {
    if (name == null)
      return null;

    // Only the first direct child of the root with this name is returned, or null if there is
    // none; deeper elements are not searched.
    return _root.element(name);
  }


  /**
   * Load document.
   *
   * @param documentPath the document path
   *
   * @return the document
   *
   * @throws FileNotFoundException the file not found exception
   * @throws DocumentException the document exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  protected static Document loadDocument(String documentPath)  throws FileNotFoundException,DocumentException, IOException
  {
    if (documentPath == null)
      throw new FileNotFoundException("Null document path specification");

    // Create a new instance of the SAXReader.
    SAXReader builder = new SAXReader();       

    // Do not resolve external entities; features the parser does not know are left as they are.
    try
    {
      // A parser that rejects either feature raises SAXException, which is ignored, so on such a
      // parser the read proceeds with its defaults.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (SAXException e)
    {
    }

    // Create a new instance of a File class for the input file.
    File file = new File(documentPath);              

    // The file is checked up front so a missing file shows up as FileNotFoundException carrying
    // the path, not as a parse error.
    if (!file.exists())
      throw new FileNotFoundException("Cannot find file: " + documentPath);

    // Create a new dom4j Document from the file.
    return builder.read(file);               
  }


  /**
   * Gets the element string.
   *
   * @param elem the elem
   * @param elemName the elem name
   * @param childName the child name
   *
   * @return the element string
   *
   * @throws DocumentException the document exception
   */
  protected String getElementString(Element elem, String elemName, String childName) throws DocumentException
  {
    Element childElement = elem.element(childName);
    if (childElement == null)
      throw new DocumentException("The <" + elemName + "> tag is missing the <" + childName + "> child tag.");

    String childElementValue = childElement.getText();

    // Text that is empty or only whitespace counts as missing. The returned value is not trimmed,
    // so " 5 " comes back with its spaces.
    if ((childElementValue == null) || (childElementValue.trim().length() <= 0))
      throw new DocumentException("The <" + elemName+ "> tag has a <" + childName + "> tag with a missing or empty value.");

    return childElementValue;
  }

  /**
   * Gets the element boolean.
   *
   * @param elem the elem
   * @param elemName the elem name
   * @param childName the child name
   *
   * @return the element boolean
   *
   * @throws DocumentException the document exception
   */
  protected boolean getElementBoolean(Element elem, String elemName, String childName) throws DocumentException
  {
    String childElementValue = getElementString(elem, elemName,childName);

    // Only "true", in any case, gives true; every other non-empty value, including "yes" or "1",
    // gives false.
    if (childElementValue.equalsIgnoreCase("true"))
      return(true);
    else
      return(false);
  }


  /**
   * Gets the element int.
   *
   * @param elem the elem
   * @param elemName the elem name
   * @param childName the child name
   *
   * @return the element int
   *
   * @throws DocumentException the document exception
   */
  protected int getElementInt(Element elem, String elemName, String childName) throws DocumentException
  {
    int i = 0;

    // Catch number exceptions.
    try
    {
      // The untrimmed text goes to parseInt, so a value with surrounding whitespace is reported as
      // not a valid integer.
      i = Integer.parseInt(getElementString(elem, elemName, childName));
    }

    catch (NumberFormatException n)
    {
      throw new DocumentException("The <" + elemName + "> tag has a <" + childName +"> tag that is not a valid integer.");
    }

    return i;
  }


  /**
   * A simple test that loads the given file and prints its
   * <code>pages</code> child element.
   *
   * @param args the arguments
   *
   * @throws Exception the exception
   */

  public static void main(String[] args) throws Exception
  {
    // Check for proper arguments.

    if (args.length == 0)
    {
      System.out.println("Parameter, <filename>, is required.");
      return;
    }

    BaseXMLDocument baseDoc = new BaseXMLDocument(args[0]);
    baseDoc.getDocument();

    Element pages = baseDoc.getChild("pages");
    System.out.println("pages  is " + pages);

  }
}
