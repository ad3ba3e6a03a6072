// Stand-in for the repository client's base XML serializer, over xercesImpl's XMLSerializer.
package com.seldevia.xml.common;

import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class DfBaseXMLSerializer extends XMLSerializer
{
  public DfBaseXMLSerializer(Writer writer, OutputFormat format)
  {
    super(writer, format);
  }

  /**
   * Called with the pending namespace declarations before an element is written; what remains in
   * them is written on the element.
   */
  public void handlePrefixes(Hashtable prefixes) throws IOException
  {
  }

  public void startElement(String namespaceURI, String localName, String rawName, Attributes attrs) throws SAXException
  {
    try
    {
      handlePrefixes(_prefixes);
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
    super.startElement(namespaceURI, localName, rawName, attrs);
  }

  /**
   * xercesImpl's startDTD is final, so a subclass that acts on the DOCTYPE overrides this instead;
   * the lexical handler of asLexicalHandler() calls it for each DOCTYPE.
   */
  public void startDoctypeDecl(String name, String publicId, String systemId) throws SAXException
  {
    startDTD(name, publicId, systemId);
  }

  /**
   * This serializer as a SAX lexical handler, with DOCTYPEs going through startDoctypeDecl.
   */
  public LexicalHandler asLexicalHandler()
  {
    return new LexicalHandler()
    {
      public void startDTD(String name, String publicId, String systemId) throws SAXException
      {
        startDoctypeDecl(name, publicId, systemId);
      }

      public void endDTD()
      {
        DfBaseXMLSerializer.this.endDTD();
      }

      public void startEntity(String name)
      {
        DfBaseXMLSerializer.this.startEntity(name);
      }

      public void endEntity(String name)
      {
        DfBaseXMLSerializer.this.endEntity(name);
      }

      public void startCDATA()
      {
        DfBaseXMLSerializer.this.startCDATA();
      }

      public void endCDATA()
      {
        DfBaseXMLSerializer.this.endCDATA();
      }

      public void comment(char[] ch, int start, int length) throws SAXException
      {
        DfBaseXMLSerializer.this.comment(ch, start, length);
      }
    };
  }

  /**
   * Starts the document with the given internal subset: the DOCTYPE with its ids and the subset
   * unless the format omits it, then the comments and processing instructions before the root.
   */
  protected void startDocument(String rootTagName, String dtd) throws IOException
  {
    if (!_started)
    {
      serializePreDocType();
      if (!_format.getOmitDocumentType() && (_docTypeSystemId != null || (dtd != null && dtd.length() > 0)))
      {
        _printer.printText("<!DOCTYPE ");
        _printer.printText(rootTagName);
        if (_docTypePublicId != null)
        {
          _printer.printText(" PUBLIC ");
          printDoctypeURL(_docTypePublicId);
          _printer.printText(" ");
          printDoctypeURL(_docTypeSystemId);
        }
        else if (_docTypeSystemId != null)
        {
          _printer.printText(" SYSTEM ");
          printDoctypeURL(_docTypeSystemId);
        }
        if (dtd != null && dtd.length() > 0)
        {
          _printer.printText(" [");
          printText(dtd, true, true);
          _printer.printText("]");
        }
        _printer.printText(">");
        _printer.breakLine();
      }
    }
    serializePreRoot();
  }

  /**
   * What comes before the DOCTYPE: the XML declaration, unless the format omits it. The document
   * counts as started from here on.
   */
  protected void serializePreDocType() throws IOException
  {
    if (!_started && !_format.getOmitXMLDeclaration())
    {
      String encoding = _format.getEncoding();
      _printer.printText("<?xml version=\"" + (_format.getVersion() != null ? _format.getVersion() : "1.0") + "\""
          + (encoding != null ? " encoding=\"" + encoding + "\"" : "") + "?>");
      _printer.breakLine();
    }
    _started = true;
  }

  protected void flush() throws IOException
  {
    _printer.flush();
  }
}
