// Stand-in for the repository's XML application: read from the app.xml of its folder, which also
// holds the application's support documents (its DTDs or schemas).
package com.seldevia.xml;

import com.seldevia.fc.common.DfException;
import com.seldevia.operations.IDfXMLDocType;
import com.seldevia.xml.common.DfXMLUtils;
import com.seldevia.xml.common.IDfAttributeEqualityTest;
import com.seldevia.xml.common.IDfElementSelectionPattern;
import com.seldevia.xml.common.IDfLinkRule;
import com.seldevia.xml.common.IDfMapRule;
import com.seldevia.xml.common.IDfXMLApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLApp implements IXMLAppInfo, IDfXMLApp
{
  public static final String APP_FILE_NAME = "app.xml";

  public XMLApp(File folder) throws DfException
  {
    m_folder = folder;
    Element app;
    try
    {
      app = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, APP_FILE_NAME)).getDocumentElement();
    }
    catch (Exception e)
    {
      throw new DfException("DFC_XML_PARSE_EXCEPTION", e);
    }
    m_root = attr(app, "root");
    m_dtdSystemId = attr(app, "dtd_system_id");
    m_namespace = attr(app, "namespace");
    m_grammarName = attr(app, "grammar");
    m_allowWIP = Boolean.parseBoolean(app.getAttribute("allow_wip"));
    for (Element rule : children(app, "link-rule"))
      m_rules.add(new LinkRule(rule));
  }

  public String getName()
  {
    return m_folder.getName();
  }

  public File getFolder()
  {
    return m_folder;
  }

  public String getDTDSystemId()
  {
    return m_dtdSystemId;
  }

  public String getNamespace()
  {
    return m_namespace;
  }

  /**
   * True when the document's root, DTD system id or root namespace is the application's.
   */
  public boolean matches(IDfXMLDocType docType)
  {
    return same(m_root, docType.getRootElement()) || same(m_dtdSystemId, docType.getDTDSystemId())
        || same(m_namespace, ((DfXMLUtils.DocType) docType).getNamespace());
  }

  public IDfXMLApp getApp()
  {
    return this;
  }

  public String getGrammarName()
  {
    return m_grammarName;
  }

  public IDfMapRule[] getMapRules()
  {
    return m_rules.toArray(new IDfMapRule[m_rules.size()]);
  }

  public boolean hasLinkRule()
  {
    return !m_rules.isEmpty();
  }

  public boolean canAllowWIP()
  {
    return m_allowWIP;
  }

  private static boolean same(String appValue, String docValue)
  {
    return appValue != null && appValue.length() > 0 && appValue.equals(docValue);
  }

  private static String attr(Element e, String name)
  {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  private static List<Element> children(Element e, String tag)
  {
    List<Element> found = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && n.getNodeName().equals(tag))
        found.add((Element) n);
    }
    return found;
  }

  /**
   * A link rule: the attribute (or #CONTENT) that holds the link, on the elements its pattern
   * selects.
   */
  private static class LinkRule implements IDfLinkRule
  {
    LinkRule(Element rule)
    {
      m_attribute = rule.getAttribute("attribute");
      m_attributeNamespace = rule.getAttribute("attribute-namespace");
      m_ndata = Boolean.parseBoolean(rule.getAttribute("ndata"));
      m_pattern = new Pattern(children(rule, "pattern").get(0));
    }

    public IDfElementSelectionPattern getPattern()
    {
      return m_pattern;
    }

    public String getLinkTargetURI()
    {
      return m_attributeNamespace;
    }

    public String getLinkTargetName()
    {
      return m_attribute;
    }

    public boolean isNDATAEntity()
    {
      return m_ndata;
    }

    private final String m_attribute;
    private final String m_attributeNamespace;
    private final boolean m_ndata;
    private final Pattern m_pattern;
  }

  /**
   * An element pattern: element name ("*" for any) and namespace, position among its siblings,
   * attribute tests, and parent and ancestor patterns.
   */
  private static class Pattern implements IDfElementSelectionPattern, IDfElementSelectionPattern.IDfElementTest,
      IDfElementSelectionPattern.IDfOccurrenceRule, IDfElementSelectionPattern.IDfContextRule
  {
    Pattern(Element pattern)
    {
      m_tagname = pattern.hasAttribute("element") ? pattern.getAttribute("element") : "*";
      m_namespaceURI = attr(pattern, "namespace");
      m_position = pattern.hasAttribute("position") ? Integer.valueOf(pattern.getAttribute("position")) : null;
      for (Element test : children(pattern, "attribute"))
        m_attrs.add(new AttributeTest(attr(test, "name"), attr(test, "namespace"), attr(test, "value")));
      List<Element> parent = children(pattern, "parent");
      m_parent = parent.isEmpty() ? null : new Pattern(parent.get(0));
      List<Element> ancestor = children(pattern, "ancestor");
      m_ancestor = ancestor.isEmpty() ? null : new Pattern(ancestor.get(0));
    }

    public IDfElementTest getElement()
    {
      return this;
    }

    public String getTagname()
    {
      return m_tagname;
    }

    public String getNamespaceURI()
    {
      return m_namespaceURI;
    }

    public IDfOccurrenceRule getOccurrenceRule()
    {
      return m_position == null ? null : this;
    }

    public int getPosition()
    {
      return m_position;
    }

    public IDfAttributeEqualityTest[] getAttrs()
    {
      return m_attrs.isEmpty() ? null : m_attrs.toArray(new IDfAttributeEqualityTest[m_attrs.size()]);
    }

    public IDfContextRule getContextRule()
    {
      return m_parent == null && m_ancestor == null ? null : this;
    }

    public IDfElementSelectionPattern getParent()
    {
      return m_parent;
    }

    public IDfElementSelectionPattern getAncestor()
    {
      return m_ancestor;
    }

    private final String m_tagname;
    private final String m_namespaceURI;
    private final Integer m_position;
    private final List<IDfAttributeEqualityTest> m_attrs = new ArrayList<IDfAttributeEqualityTest>();
    private final Pattern m_parent;
    private final Pattern m_ancestor;
  }

  private record AttributeTest(String getName, String getNamespaceURI, String getValue) implements IDfAttributeEqualityTest
  {
  }

  private final File m_folder;
  private final String m_root;
  private final String m_dtdSystemId;
  private final String m_namespace;
  private final String m_grammarName;
  private final boolean m_allowWIP;
  private final List<LinkRule> m_rules = new ArrayList<LinkRule>();
}
