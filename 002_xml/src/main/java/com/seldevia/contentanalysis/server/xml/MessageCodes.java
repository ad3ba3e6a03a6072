/*
 * String constants used as message codes, where each constant's value is exactly its own name, so
 * a code can be passed around or looked up as plain text.
 */
package com.seldevia.contentanalysis.server.xml;

/**
 * Holds only static constants and no instance state, so callers refer to the class and never need
 * an instance.
 */
public class MessageCodes
{
	public static final String XML_CA_I_SPECIFY_XML_APP                    = "XML_CA_I_SPECIFY_XML_APP";
	
	public static final String XML_CA_E_UNABLE_TO_DOWNLOAD_SUPPORT_DOCS    = "XML_CA_E_UNABLE_TO_DOWNLOAD_SUPPORT_DOCS";
	public static final String XML_CA_E_XML_PARSE_EXCEPTION                = "XML_CA_E_XML_PARSE_EXCEPTION";
	public static final String XML_CA_E_UNABLE_TO_LOCATE_ENTITY            = "XML_CA_E_UNABLE_TO_LOCATE_ENTITY";
	public static final String XML_CA_E_UNABLE_TO_DETERMINE_CLIENT_FILE_PATH = "XML_CA_E_UNABLE_TO_DETERMINE_CLIENT_FILE_PATH";
	public static final String XML_CA_E_UNABLE_TO_DETERMINE_SERVER_FILE_PATH = "XML_CA_E_UNABLE_TO_DETERMINE_SERVER_FILE_PATH";
}
