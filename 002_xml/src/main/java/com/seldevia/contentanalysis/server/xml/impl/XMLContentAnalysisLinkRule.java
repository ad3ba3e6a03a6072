package com.seldevia.contentanalysis.server.xml.impl;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Default link rule. It can be configured to match on any element, and get
 * the URI for a link from any attribute. It can also be configured to treat
 * the text of the element as the URI link to the document.
 * 
 */
public class XMLContentAnalysisLinkRule implements IXMLContentAnalysisLinkRule
{

	private String m_hrefAttrURI;
	private String m_hrefAttrLocalName;
	/**
	 * m_ndata can be 
	 * true if href attribute is NDATA. 
	 * false if href attribute should point to a content file 
	 * useful when href attribute is XLINK and can either point to an attachment or content file.   
	 */
	private boolean m_ndata;
	// if content is used as link, then this text collector is used to collect
	// the text of the element
	private ContentAsLinkTextCollector m_myTextAction;
	
	/**
	 * Ctor to create a link rule which contains attribute information on
	 * how to get to the attribute that points to the link.
	 *
	 * @param hrefAttrURI the namespace URI of the attribute that contains the href link
	 * @param hrefAttrLocalName the local name of the attribute which contains the href link
	 * @param ndata specify true if href attribute is NDATA, false if href attribute
	 * should point to a content file.
	 */
	public XMLContentAnalysisLinkRule(String hrefAttrURI,
			String hrefAttrLocalName, boolean ndata)
	{
		m_hrefAttrURI = hrefAttrURI;
		m_hrefAttrLocalName = hrefAttrLocalName;
		m_ndata = ndata;
	}

	/**
	 * Returns -1 when neither lookup finds the attribute. The second lookup treats the local name
	 * as a qualified name, for example xlink:href.
	 */
	public int getAttrIndex(Attributes attrs, String hrefAttrURI,
			String hrefAttrLocalName)
	{

		// If the attribute is not found by namespace and local name, retry
		// the lookup by qualified name.
		//
		int targetAttr = attrs.getIndex(hrefAttrURI, hrefAttrLocalName);
		if (targetAttr == -1)
		{
			targetAttr = attrs.getIndex(hrefAttrLocalName);
		}
		return targetAttr;

	}

	public void start(ContextStack context)
	{
		SAXElement element = context.peekElement();

		// With #CONTENT, the element's text is the link. A new collector is installed in the
		// matcher for each element and removed in end().
		if (m_hrefAttrLocalName.equals(XMLContentAnalysisConstants.CONTENT_AS_LINK))
		{
			// the href link is content of the tag
			m_myTextAction = new ContentAsLinkTextCollector("*");
			context.getMatcher().setTextCollector(m_myTextAction);
		}
		else
		{
			int targetAttr = getAttrIndex(element.getAttrs(), m_hrefAttrURI,
					m_hrefAttrLocalName);
			if (targetAttr != -1)
			{
				m_target = element.getAttrs().getValue(targetAttr);
				// An ENTITY attribute names an unparsed (NDATA) entity rather than a path, so the
				// target falls back to the parent file.
				if (m_ndata || element.getAttrs().getType(targetAttr).equals("ENTITY"))
				{
					m_target = null;
				}

				// push to stack. SAX processes the end of an element only
				// after its entire subtree, so end should refer to the top
				// of the stack.
				if (m_target == null)
				{
					//If the link target was not provided, we assume that the
					//link target is the parent file.
					//And we subsequently push an empty string on the stack
					m_targetStack.push("");
				}
				else
				{
					m_targetStack.push(m_target);
				}
			}
			else
			{
				// No link here, but end() still pops an entry for this element.
				m_targetStack.push("");
			}
		}
	}

	/**
	 * Returns the link path without its fragment. It returns null when the target is the parent
	 * file, and the parent file name when the link is only a fragment. For example, ch1.xml#s2
	 * gives ch1.xml, and #s2 gives the parent file name.
	 */
	public String end(ContextStack context)
	{
		if (m_hrefAttrLocalName.equals(XMLContentAnalysisConstants.CONTENT_AS_LINK))
		{
			String uri = m_myTextAction.getCollectedText();
			context.getMatcher().setTextCollector(null);
			m_target = uri;
		}
		else
		{
			if (!m_targetStack.empty() && m_targetStack.peek() != null)
			{
				m_target = (String) m_targetStack.pop();
				/*
				 * Since we do not provide a m_target when the link points to a
				 * parent file, we set m_target to null,for the parent code to
				 * interpret it as a parent file.
				 */
				if (m_target.equals(""))
				{
					m_target = null;
				}
			}
		}

		String path = removeAnchorTag(m_target);

		if (path != null && path.length() == 0){
			// If external href points to itself, a path may be returned like #id ,
			// by removing the anchor tag, we can get the parent file name
			path = context.getParentFileName();
		}
		return path;
	}

	/**
	 * Cuts the text at the first '#'. Null is returned unchanged.
	 */
	private String removeAnchorTag(String text)
	{
		if (text != null)
		{
			int anchorTagPos = text.indexOf("#");
			if (anchorTagPos > -1)
			{
		 		text = text.substring(0, anchorTagPos);
			}
		}
		return text;

	}

	private String m_target = null;
	private Stack m_targetStack = new Stack();

}
