/*
 * Gathers SAX character data for the element currently on top of a ContextStack, but only when
 * that element's local name equals the configured tag or the tag is "*".
 */
package com.seldevia.contentanalysis.server.xml.impl;

public class ContentAsLinkTextCollector 
{
	public ContentAsLinkTextCollector(String tag)
	{
		m_topElementName = tag;
	}
	
    public void characters(ContextStack c, char ch[], int start, int length)
    {
		// The stack must hold an element here, because peeking an empty Stack throws.
		String topElementName = c.peekElement().getLocalName(); 
		if(m_topElementName.equals("*") || m_topElementName.equals(topElementName))
		{
            // Created lazily, so getCollectedText can return null when nothing matched.
            if (m_buffer == null)
            {
                m_buffer = new StringBuffer(length);
            }

			m_buffer.append(ch, start, length);
		}
    }
    
    /**
     * Null when no text was collected.
     */
    public String getCollectedText()
    {
    	return m_buffer == null ? null : m_buffer.toString();
    }
    
	private StringBuffer m_buffer = null;
	public String m_topElementName = "";


}
