/*
 * Element record kept on a ContextStack, holding the element's names, an editable copy of its
 * attributes, its position among sibling elements, and an optional list of attribute replacements.
 */
package com.seldevia.contentanalysis.server.xml.impl;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class SAXElement
{
    /**
     * Package-private, so only code in this package can create elements. ContextStack passes its
     * running count here; the first child of a parent gets 0, and after that child is popped the
     * next sibling gets 1.
     */
    SAXElement(String namespaceURI, String localName, String rawName, Attributes attrs,
                int absoluteChildCount)
    {
        m_namespaceURI = namespaceURI;
        m_localName  = localName;
        m_rawName    = rawName;
        // Copied, so later attribute changes on this element do not alter the caller's Attributes.
        m_attrs      = new AttributesImpl(attrs);
        m_absoluteChildCount = absoluteChildCount;
    }

    public int getChildCount()
    {
        return m_absoluteChildCount;
    }

    public String getRawName()
    {
        return m_rawName;
    }

    public String getLocalName()
    {
        return m_localName;
    }

    public String getNamespaceURI()
    {
        return m_namespaceURI;
    }

    public Attributes getAttrs()
    {
        return m_attrs;
    }

    public void setAttrs(Attributes attrs)
    {
        m_attrs = attrs;
    }

    public void addReplacementAttr(AttributeReplacement replacement)
    {
        // Created on first add, so getReplacementAttrs returns null until a replacement is added.
        if (m_replacementAttrs == null)
                m_replacementAttrs = new LinkedList();

        m_replacementAttrs.add(replacement);
    }
    public List getReplacementAttrs()
    {
        return m_replacementAttrs;
    }

    private String      m_rawName;
    private String      m_localName;
    private String      m_namespaceURI;
    private Attributes  m_attrs;
    private int         m_absoluteChildCount;
    LinkedList          m_replacementAttrs = null;
}
