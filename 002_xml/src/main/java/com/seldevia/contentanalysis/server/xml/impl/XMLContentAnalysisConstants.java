/*
 * String constants shared by the XML content analysis serializer and link rules.
 */
package com.seldevia.contentanalysis.server.xml.impl;

/**
 * Constants used by XML content analysis.
 */
public class XMLContentAnalysisConstants
{
	public static final String CONTENT_AS_LINK = "#CONTENT";

	/**
	 * The output encoding goes between this and XML_DECL_END, so UTF-8 yields <?xml version="1.0"
	 * encoding="UTF-8"?> and a newline; XML_DECL is used when no encoding is set.
	 */
	public static final String XML_DECL_WITH_ENCODING = "<?xml version=\"1.0\" encoding=\"";
	public static final String XML_DECL_END = "\"?>\n";
	public static final String XML_DECL = "<?xml version=\"1.0\"?>\n";

	public static final String DRL_PREFIX = "dctm:/";
	public static final String DCTM_XMLNS = "http://www.seldevia.com";
	public static final String DCTM_XMLNS_PREFIX = "xmlns:dctm";
	public static final String DCTM = "dctm";
	public static final String DCTM_UCF = "dctmucf:///";
    
    public static final String RESOURCE_FORK_FILE_EXTN = ".adp";
}
