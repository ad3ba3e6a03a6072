// Stand-in for JACOB's COM dispatch and, behind it, for Word, Excel and PowerPoint over XML documents.
package com.jacob.com;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * A handle on an application, a document collection, a document or an object in a document.
 * <p>
 * A document is an XML file whose root element is the document object. Each attribute of an
 * element is a string property; each child element is an object property named by its tag, and the
 * child elements are also the element's items (Count, Item(i) from 1). An absent property reads as
 * a null Variant, but for a collection that Office always has, which reads as an empty one when
 * the element leaves it out. Member names of applications, collections and documents ignore case,
 * as COM does.
 */
public class Dispatch
{
  /**
   * Starts a new instance of the application that the ProgID names.
   */
  protected Dispatch(String progId)
  {
    this(new Application(progId));
  }

  /**
   * Another handle on the same object.
   */
  protected Dispatch(Dispatch dispatch)
  {
    this(dispatch.m_object);
  }

  private Dispatch(ComObject object)
  {
    m_object = object;
  }

  /**
   * Calls the member with the arguments, each a Variant.
   */
  public static Variant callN(Dispatch dispatch, String name, Object[] args)
  {
    Variant[] variants = new Variant[args.length];
    for (int i = 0; i < args.length; i++)
      variants[i] = (Variant) args[i];
    return dispatch.call(name, variants);
  }

  /**
   * The latest instance of the application, started in this process and not quit, or null.
   */
  protected static Dispatch activeInstance(String progId)
  {
    int kind = Application.kindOf(progId);
    for (int i = s_running.size() - 1; i >= 0; i--)
    {
      if (s_running.get(i).m_kind == kind)
        return new Dispatch(s_running.get(i));
    }
    return null;
  }

  protected Variant get(String name)
  {
    return m_object.get(name);
  }

  protected void put(String name, Variant value)
  {
    m_object.put(name, value);
  }

  protected Variant call(String name, Variant... args)
  {
    return m_object.call(name, args);
  }

  private static ComException unknownMember(String name)
  {
    return new ComException("Unknown name: " + name, null);
  }

  private static Variant object(ComObject object)
  {
    return new Variant(new Dispatch(object));
  }

  private abstract static class ComObject
  {
    abstract Variant get(String name);

    void put(String name, Variant value)
    {
      throw unknownMember(name);
    }

    abstract Variant call(String name, Variant[] args);
  }

  private static final class Application extends ComObject
  {
    Application(String progId)
    {
      m_kind = kindOf(progId);
      if (m_kind < 0)
        throw new ComException("Invalid ProgID: " + progId, null);
      s_running.add(this);
    }

    static int kindOf(String progId)
    {
      for (int kind = 0; kind < PROG_IDS.length; kind++)
      {
        if (PROG_IDS[kind].equalsIgnoreCase(progId))
          return kind;
      }
      return -1;
    }

    Variant get(String name)
    {
      checkRunning();
      switch (name.toLowerCase(Locale.ROOT))
      {
        case "version":
          return new Variant(m_version);
        case "visible":
          return new Variant(m_visible);
        case "displayalerts":
          return new Variant(m_displayAlerts);
      }
      if (!name.equalsIgnoreCase(COLLECTIONS[m_kind]))
        throw unknownMember(name);
      return object(new Documents(this));
    }

    void put(String name, Variant value)
    {
      checkRunning();
      if (name.equalsIgnoreCase("Visible"))
        m_visible = value.getBoolean();
      else if (name.equalsIgnoreCase("DisplayAlerts"))
        m_displayAlerts = value.getBoolean();
      else
        throw unknownMember(name);
    }

    Variant call(String name, Variant[] args)
    {
      checkRunning();
      if (!name.equalsIgnoreCase("Quit"))
        throw unknownMember(name);
      // Open documents are closed without saving.
      m_documents.clear();
      s_running.remove(this);
      return Variant.NULL;
    }

    private void checkRunning()
    {
      if (!s_running.contains(this))
        throw new ComException(PROG_IDS[m_kind] + " has quit", null);
    }

    final int m_kind;
    final List<OfficeDocument> m_documents = new ArrayList<OfficeDocument>();
    private final String m_version = System.getProperty("office.version", "12.0");
    private boolean m_visible = true;
    private boolean m_displayAlerts = true;
  }

  /**
   * Documents, Workbooks or Presentations: the application's open documents.
   */
  private static final class Documents extends ComObject
  {
    Documents(Application application)
    {
      m_application = application;
    }

    Variant get(String name)
    {
      if (!name.equalsIgnoreCase("Count"))
        throw unknownMember(name);
      return new Variant(m_application.m_documents.size());
    }

    /**
     * Open(path, ...) reads the file; Add() makes a document with only its root element. The
     * other arguments of Open change nothing here.
     */
    Variant call(String name, Variant[] args)
    {
      try
      {
        if (name.equalsIgnoreCase("Open"))
        {
          File file = new File(args[0].getString());
          Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
          return object(new OfficeDocument(m_application, document, file));
        }
        if (name.equalsIgnoreCase("Add"))
        {
          Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
          document.appendChild(document.createElement(ROOTS[m_application.m_kind]));
          return object(new OfficeDocument(m_application, document, null));
        }
      }
      catch (Exception e)
      {
        throw new ComException(name + " failed: " + e.getMessage(), e);
      }
      throw unknownMember(name);
    }

    private final Application m_application;
  }

  /**
   * An element of a document: attributes are its properties, child elements its objects and items.
   */
  private static class ElementObject extends ComObject
  {
    ElementObject(Element element)
    {
      m_element = element;
    }

    Variant get(String name)
    {
      if (m_element.hasAttribute(name))
        return new Variant(m_element.getAttribute(name));
      List<Element> children = children();
      for (Element child : children)
      {
        if (child.getTagName().equals(name))
          return object(new ElementObject(child));
      }
      if (name.equalsIgnoreCase("Count"))
        return new Variant(children.size());
      if (ALWAYS_THERE.getOrDefault(m_element.getTagName(), List.of()).contains(name))
        return object(new ElementObject(m_element.getOwnerDocument().createElement(name)));
      return Variant.NULL;
    }

    void put(String name, Variant value)
    {
      m_element.setAttribute(name, value.toString());
    }

    Variant call(String name, Variant[] args)
    {
      if (!name.equalsIgnoreCase("Item"))
        throw unknownMember(name);
      List<Element> children = children();
      int index = args[0].getInt();
      if (index < 1 || index > children.size())
        throw new ComException("Item " + index + " is not in 1.." + children.size(), null);
      return object(new ElementObject(children.get(index - 1)));
    }

    List<Element> children()
    {
      List<Element> children = new ArrayList<Element>();
      for (Node node = m_element.getFirstChild(); node != null; node = node.getNextSibling())
      {
        if (node.getNodeType() == Node.ELEMENT_NODE)
          children.add((Element) node);
      }
      return children;
    }

    final Element m_element;
  }

  /**
   * An open document: its root element, with the members of the document itself.
   */
  private static final class OfficeDocument extends ElementObject
  {
    OfficeDocument(Application application, Document document, File file)
    {
      super(document.getDocumentElement());
      m_application = application;
      m_document = document;
      m_file = file;
      application.m_documents.add(this);
    }

    Variant get(String name)
    {
      // An unsaved document has no folder and is named by its root element.
      if (name.equalsIgnoreCase("Path"))
        return new Variant(m_file == null ? "" : m_file.getAbsoluteFile().getParent());
      if (name.equalsIgnoreCase("Name"))
        return new Variant(m_file == null ? m_element.getTagName() : m_file.getName());
      return super.get(name);
    }

    Variant call(String name, Variant[] args)
    {
      int kind = m_application.m_kind;
      switch (name.toLowerCase(Locale.ROOT))
      {
        case "save":
          if (m_file == null)
            throw new ComException("The document has never been saved", null);
          write(m_file);
          return Variant.NULL;
        case "saveas":
          File file = new File(args[0].getString());
          if (file.getName().indexOf('.') < 0)
            file = new File(file.getPath() + EXTENSIONS[kind]);
          write(file);
          m_file = file;
          return Variant.NULL;
        case "close":
          // Unsaved changes are lost.
          m_application.m_documents.remove(this);
          return Variant.NULL;
        case "linksources":
          if (kind == EXCEL)
            return linkSources(args[0].getInt());
          break;
        case "changelink":
          if (kind == EXCEL)
          {
            changeLink(args[0].getString(), args[1].getString(), args[2].getInt());
            return Variant.NULL;
          }
          break;
        case "updatelinks":
          // Nothing to refresh: the stand-in keeps no data from the linked files.
          if (kind == POWERPOINT)
            return Variant.NULL;
          break;
      }
      return super.call(name, args);
    }

    /**
     * The Source of each Link child of that Type, in document order; null when there is none.
     */
    private Variant linkSources(int type)
    {
      List<String> sources = new ArrayList<String>();
      for (Element link : links(type))
        sources.add(link.getAttribute("Source"));
      return sources.isEmpty() ? Variant.NULL : new Variant(new SafeArray(sources));
    }

    private void changeLink(String oldSource, String newSource, int type)
    {
      for (Element link : links(type))
      {
        if (link.getAttribute("Source").equals(oldSource))
        {
          link.setAttribute("Source", newSource);
          return;
        }
      }
      throw new ComException("No link of type " + type + " to " + oldSource, null);
    }

    private List<Element> links(int type)
    {
      List<Element> links = new ArrayList<Element>();
      for (Element child : children())
      {
        if (child.getTagName().equals("Link") && child.getAttribute("Type").equals(Integer.toString(type)))
          links.add(child);
      }
      return links;
    }

    private void write(File file)
    {
      try (OutputStream out = new FileOutputStream(file))
      {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(m_document), new StreamResult(out));
      }
      catch (Exception e)
      {
        throw new ComException("Cannot save " + file + ": " + e.getMessage(), e);
      }
    }

    private final Application m_application;
    private final Document m_document;
    private File m_file;
  }

  private static final String[] PROG_IDS = { "Word.Application", "Excel.Application", "PowerPoint.Application" };
  private static final String[] COLLECTIONS = { "Documents", "Workbooks", "Presentations" };
  private static final String[] ROOTS = { "Document", "Workbook", "Presentation" };
  private static final String[] EXTENSIONS = { ".doc", ".xls", ".ppt" };
  /** The collections that Office always has, by the tag of the object they belong to. */
  private static final Map<String, List<String>> ALWAYS_THERE = Map.of("Document", List.of("Shapes", "Fields", "InlineShapes"),
      "Presentation", List.of("Slides"), "Slide", List.of("Shapes"));
  private static final int EXCEL = 1;
  private static final int POWERPOINT = 2;

  /** The applications started in this process and not quit, in the order they started. */
  private static final List<Application> s_running = new ArrayList<Application>();

  private final ComObject m_object;
}
