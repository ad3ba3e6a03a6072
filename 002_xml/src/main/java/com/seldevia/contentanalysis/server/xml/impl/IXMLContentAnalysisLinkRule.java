/*
 * Link rule contract: start receives the context; end returns a string or throws SAXException.
 */
package com.seldevia.contentanalysis.server.xml.impl;

import org.xml.sax.SAXException;

public interface IXMLContentAnalysisLinkRule
{
	public void start(ContextStack c);
	public String end(ContextStack c) throws SAXException;
}
