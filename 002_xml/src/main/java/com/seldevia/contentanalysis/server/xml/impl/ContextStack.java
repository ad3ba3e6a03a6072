package com.seldevia.contentanalysis.server.xml.impl;

import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Stack of currently open elements while SAX events arrive, also tracking each element's position
 * among its element siblings.
 */
public class ContextStack
{
    public ContextStack(XMLContentAnalysisRuleMatcher matcher)
    {
        m_matcher = matcher;
    }

    /**
     * The one-argument constructor leaves the link map and serializer null.
     */
    public ContextStack(XMLContentAnalysisRuleMatcher matcher, Map linkMap, SAXSerializerHandler serializer)
    {
        m_matcher = matcher;
        m_linkMap = linkMap;
        m_serializer = serializer;
    }

    /**
     * The attributes are copied because a SAX parser may reuse its Attributes object after this
     * callback. The counter resets so the first child of this element gets index 0.
     */
    public SAXElement pushElement(String namespaceURI, String localName, String rawName, Attributes attrs)
    {
        Attributes newattrs = new AttributesImpl(attrs);

        SAXElement l = new SAXElement(namespaceURI, localName, rawName, newattrs, m_absoluteChildCount);

        m_stack.push(l);
        m_absoluteChildCount = 0;

        return l;
    }

    /**
     * Throws EmptyStackException when no element is open.
     */
    public SAXElement peekElement()
    {
        return (SAXElement) m_stack.peek();
    }

    /**
     * Index 0 is the innermost element and 1 is its parent; an index at or past size() throws.
     */
    public SAXElement peekElement(int index)
    {
        return (SAXElement) m_stack.elementAt(m_stack.size() - index - 1);
    }

    public int size()
    {
        return m_stack.size();
    }

    /**
     * The next sibling gets this element's index plus one. For example, the first child is 0,
     * popping it sets 1, and the second child gets 1. Text does not count.
     */
    public SAXElement popElement()
    {
        SAXElement lev = (SAXElement) m_stack.pop();
        m_absoluteChildCount = lev.getChildCount();
        m_absoluteChildCount++;
        return lev;
    }

    public XMLContentAnalysisRuleMatcher getMatcher()
    {
        return m_matcher;
    }

    /**
     * Change the value of the specified attribute, replacing its
     * current contents if it exists.
     *
     * @param l SAXElement on the stack.
     * @param attrURI The namespace for the desired attribute.
     * @param attrName The QName of the desired attribute.
     * @param attrValue The value of the desired attribute.
     */
    public void changeAttribute(SAXElement l, String attrURI, String attrName, String attrValue)
    {
        // A null value leaves the attributes as they were.
        if ( attrValue == null)
            return;

        AttributesImpl newattrs = new AttributesImpl();
        Attributes attrs = l.getAttrs();

        // Attributes are matched by QName only, and the replacement is appended last.
        for (int i = 0; i < attrs.getLength(); i++)
        {
            if (!attrs.getQName(i).equals(attrName))
                newattrs.addAttribute(l.getAttrs().getURI(i), attrs.getLocalName(i), attrs.getQName(i), attrs.getType(i), attrs.getValue(i));
        }

        newattrs.addAttribute(attrURI, attrName, attrName, "cdata", attrValue);

        // A new object replaces the attributes, so Attributes fetched earlier keep the old values.
        l.setAttrs(newattrs);
    }

    /**
     * Insert the specified attribute at the head of the attribute list,
     * dropping any existing attribute with the same QName.
     *
     * @param l SAXElement on the stack.
     * @param attrURI The namespace for the desired attribute.
     * @param attrName The QName of the desired attribute.
     * @param attrValue The value of the desired attribute.
     */
    public void insertAttribute(SAXElement l, String attrURI, String attrName, String attrValue)
    {
        if ( attrValue == null )
          return;

        AttributesImpl newattrs = new AttributesImpl();
        Attributes attrs = l.getAttrs();

        // The new attribute goes first and the rest keep their order.
        newattrs.addAttribute(attrURI, attrName, attrName, "cdata", attrValue);

        for (int i = 0; i < attrs.getLength(); i++)
        {
            if (!attrs.getQName(i).equals(attrName))
                newattrs.addAttribute(l.getAttrs().getURI(i), attrs.getLocalName(i), attrs.getQName(i), attrs.getType(i), attrs.getValue(i));
        }

        l.setAttrs(newattrs);
    }

    public Map getLinkMap()
    {
        return m_linkMap;
    }

    public SAXSerializerHandler getSerializer()
    {
        return m_serializer;
    }

    public String getParentFileName()
    {
        return m_parentFileName;
    }

    public void setParentFileName(String fileName)
    {
        m_parentFileName = fileName;
    }

    private SAXSerializerHandler m_serializer = null;
    private Stack                m_stack  = new Stack();
    private int                  m_absoluteChildCount = 0;
    private XMLContentAnalysisRuleMatcher m_matcher = null;
    private Map                  m_linkMap = null;
    private String               m_parentFileName = null;
}
