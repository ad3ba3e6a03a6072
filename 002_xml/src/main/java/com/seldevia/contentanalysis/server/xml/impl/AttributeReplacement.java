/*
 * Holds the new value for one attribute, identified by namespace URI and name; SAXElement stores
 * these in its replacement list.
 */
package com.seldevia.contentanalysis.server.xml.impl;

public class AttributeReplacement
{
	/**
	 * Note the argument order: value comes first, then namespace, then attribute name.
	 */
	public AttributeReplacement(String value, String namespace, String attrname)
	{
		m_attrname = attrname;
		m_namespace = namespace;
		m_value = value;
	}

	public String getReplacementValue()
	{
		return m_value;
	}

	public String getNamespaceURI()
	{
		return m_namespace;
	}

	public String getAttrName()
	{
		return m_attrname;
	}

	private String m_value;
	private String m_namespace;
	private String m_attrname;
}
