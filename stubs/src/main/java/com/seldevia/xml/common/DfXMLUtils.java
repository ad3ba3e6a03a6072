// Stand-in for the repository client's XML utilities: prolog reading, encodings, readers, paths and
// the download of an XML application's support documents.
package com.seldevia.xml.common;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfFile;
import com.seldevia.operations.IDfOperationInternal;
import com.seldevia.operations.IDfXMLDocType;
import com.seldevia.operations.IDfXMLUtilsInternal;
import com.seldevia.operations.contentpackage.impl.DfFile;
import com.seldevia.xml.XMLApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public class DfXMLUtils implements IDfXMLUtilsInternal
{
  public static final DfXMLUtils INSTANCE = new DfXMLUtils();

  /**
   * Reads the prolog and the root tag only; the DTD is never read.
   */
  public IDfXMLDocType getXMLDoctypeFromFile(String path) throws DfException
  {
    DocType docType = new DocType();
    try
    {
      XMLReader reader = DfParserFactory.newXMLReader(false, true);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      reader.setContentHandler(docType);
      reader.setErrorHandler(docType);
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", docType);
      reader.parse(new InputSource(new File(path).toURI().toString()));
    }
    catch (RootReached e)
    {
      // the root tag has been read
    }
    catch (SAXException e)
    {
      throw new DfException("DFC_XML_PARSE_EXCEPTION", e);
    }
    catch (IOException e)
    {
      throw new DfException("DFC_XML_IO_EXCEPTION", e);
    }
    return docType;
  }

  /**
   * The encoding from the byte order mark, else from the XML declaration, else UTF-8.
   */
  public IDfEncodingInfo getEncodingInfoFromFile(String path) throws IOException
  {
    byte[] head = new byte[1024];
    int length;
    try (InputStream in = new FileInputStream(path))
    {
      length = Math.max(in.readNBytes(head, 0, head.length), 0);
    }
    if (length >= 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF)
      return new EncodingInfo("UTF-8", true);
    if (length >= 2 && ((head[0] & 0xff) == 0xFE && (head[1] & 0xff) == 0xFF || (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xFE))
      return new EncodingInfo("UTF-16", true);
    Matcher m = DECLARED_ENCODING.matcher(new String(head, 0, length, StandardCharsets.ISO_8859_1));
    return new EncodingInfo(m.find() ? m.group(1) : "UTF-8", false);
  }

  public String getJavaEncodingFromMineEncoding(String mimeEncoding) throws DfXMLDeclException
  {
    try
    {
      return Charset.forName(mimeEncoding).name();
    }
    catch (IllegalArgumentException e)
    {
      throw new DfXMLDeclException("DFC_XML_UNSUPPORTED_ENCODING", mimeEncoding);
    }
  }

  /**
   * The file's decoded text, without the byte order mark.
   */
  public Reader getReader(String path) throws IOException, DfXMLDeclException
  {
    return getXMLMungingReader(new DfFile(path), getEncodingInfoFromFile(path), null);
  }

  public Reader getXMLMungingReader(IDfFile file, IDfEncodingInfo encodingInfo, org.xml.sax.EntityResolver resolver)
      throws IOException, DfXMLDeclException
  {
    Charset charset = Charset.forName(getJavaEncodingFromMineEncoding(encodingInfo.getMIMEEncoding()));
    String text = new String(Files.readAllBytes(new File(file.getFullPath()).toPath()), charset);
    return new StringReader(text.startsWith("\uFEFF") ? text.substring(1) : text);
  }

  /**
   * Forward slashes, and percent escapes for the characters that a URI does not allow.
   */
  public String makeURISafeFilePath(String path)
  {
    StringBuilder safe = new StringBuilder();
    for (byte b : path.replace('\\', '/').getBytes(StandardCharsets.UTF_8))
    {
      char c = (char) (b & 0xff);
      if (c < 0x80 && (Character.isLetterOrDigit(c) || "-._~/:".indexOf(c) != -1))
        safe.append(c);
      else
        safe.append(String.format("%%%02X", b & 0xff));
    }
    return safe.toString();
  }

  /**
   * Decodes each run of %XX escapes as UTF-8; '+' stays as it is.
   */
  public String decodeURLString(String url)
  {
    Matcher m = ESCAPES.matcher(url);
    StringBuffer decoded = new StringBuffer();
    while (m.find())
    {
      String run = m.group();
      byte[] bytes = new byte[run.length() / 3];
      for (int i = 0; i < bytes.length; i++)
        bytes[i] = (byte) Integer.parseInt(run.substring(3 * i + 1, 3 * i + 3), 16);
      m.appendReplacement(decoded, Matcher.quoteReplacement(new String(bytes, StandardCharsets.UTF_8)));
    }
    m.appendTail(decoded);
    return decoded.toString();
  }

  /**
   * Copies every support document of the application into the folder and appends its file to the
   * list.
   */
  public void downloadXMLApplicationSupportDocumentsAndPopulatePaths(String xmlAppName, String grammarRef, String folder,
      IDfList files, IDfOperationInternal operation) throws DfException
  {
    XMLApp app = (XMLApp) operation.getXMLAppFactory().getXMLAppInfo(xmlAppName);
    if (app == null)
      throw new DfException("DFC_XML_APPLICATION_NOT_FOUND", xmlAppName);
    try
    {
      for (File document : app.getFolder().listFiles())
      {
        if (document.isFile() && !document.getName().equals(XMLApp.APP_FILE_NAME))
        {
          File copy = new File(folder, document.getName());
          Files.copy(document.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
          files.append(new DfFile(copy.getPath()));
        }
      }
    }
    catch (IOException e)
    {
      throw new DfException("DFC_XML_IO_EXCEPTION", e);
    }
  }

  /**
   * What the prolog and the root tag of a document tell.
   */
  public static class DocType extends DefaultHandler2 implements IDfXMLDocType
  {
    public String getXMLApplication()
    {
      return m_xmlApplication;
    }

    public String getDTDSystemId()
    {
      return m_dtdSystemId;
    }

    public String getSchema()
    {
      return m_schema;
    }

    public String getRootElement()
    {
      return m_rootElement;
    }

    public String getNamespace()
    {
      return m_namespace;
    }

    public void processingInstruction(String target, String data)
    {
      if (target.equals("xml-application"))
        m_xmlApplication = data.trim();
    }

    public void startDTD(String name, String publicId, String systemId)
    {
      m_dtdSystemId = systemId;
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
    {
      m_rootElement = qName;
      m_namespace = uri;
      m_schema = attrs.getValue(XSI, "noNamespaceSchemaLocation");
      String locations = attrs.getValue(XSI, "schemaLocation");
      if (m_schema == null && locations != null)
      {
        // pairs of namespace and location: the first location
        String[] tokens = locations.trim().split("\\s+");
        m_schema = tokens[tokens.length > 1 ? 1 : 0];
      }
      throw new RootReached();
    }

    private String m_xmlApplication;
    private String m_dtdSystemId;
    private String m_schema;
    private String m_rootElement;
    private String m_namespace;
  }

  private static class RootReached extends SAXException
  {
  }

  private record EncodingInfo(String getMIMEEncoding, boolean getHasByteOrderMark) implements IDfEncodingInfo
  {
  }

  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
  private static final Pattern DECLARED_ENCODING = Pattern.compile("^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");
  private static final Pattern ESCAPES = Pattern.compile("(?:%[0-9A-Fa-f]{2})+");
}
