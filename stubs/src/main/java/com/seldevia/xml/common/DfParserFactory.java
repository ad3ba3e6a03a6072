// Stand-in for the repository client's SAX parser factory, over JAXP.
package com.seldevia.xml.common;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class DfParserFactory
{
  /**
   * The reader reports declared system ids as they are written.
   */
  public static XMLReader newXMLReader(boolean validating, boolean namespaceAware) throws SAXNotRecognizedException,
      SAXNotSupportedException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setValidating(validating);
    factory.setNamespaceAware(namespaceAware);
    XMLReader reader;
    try
    {
      reader = factory.newSAXParser().getXMLReader();
    }
    catch (ParserConfigurationException | SAXException e)
    {
      throw new SAXNotSupportedException(e.getMessage());
    }
    reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
    return reader;
  }
}
