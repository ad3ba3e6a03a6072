/*
 * Calls XMLContentAnalysisComponent.patch as the host does on a check-out, through an XmlHost
 * whose "book" application links xref href, figure image entities and chapref text. patch() builds
 * an outbound item whose children pair a reference as written in the document with a client file.
 * It runs the component and reads the item's server file back. The expected output shows which
 * references are rewritten: matching links get the client file's name, entity system ids are
 * replaced, the doctype points at the grammar child's full path, and the document is written out
 * again with double quotes and an XML declaration.
 */
package com.seldevia.contentanalysis.server.xml.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldevia.operations.contentpackage.impl.DfContentPackageItem;
import com.seldevia.ucf.common.UCFException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XMLContentAnalysisComponent.patch as the host calls it on a check-out: the outbound item's file
 * is rewritten to point at its children's client files.
 */
class XMLContentAnalysisPatchTest
{
  /**
   * Three rules: the href attribute of xref, the image attribute of figure read as an NDATA entity
   * name, and the text of chapref.
   */
  private static final String APP = "<xml-application root='book' dtd_system_id='book.dtd' grammar='book.dtd'>"
      + "<link-rule attribute='href'><pattern element='xref'/></link-rule>"
      + "<link-rule attribute='image' ndata='true'><pattern element='figure'/></link-rule>"
      + "<link-rule attribute='#CONTENT'><pattern element='chapref'/></link-rule></xml-application>";
  private static final String DTD = "<!ELEMENT book ANY><!ATTLIST figure image ENTITY #REQUIRED>";

  @TempDir
  Path dir;
  XmlHost host;

  @BeforeEach
  void setUp() throws Exception
  {
    // A new host per test writes app.xml and book.dtd into the repository folder under the fresh
    // temporary dir.
    host = new XmlHost(dir, APP, "book.dtd", DTD);
  }

  private String patch(String book, Object... children) throws Exception
  {
    // children are pairs of the reference as it appears in the document and the client file that
    // child stands for.
    DfContentPackageItem item = host.outbound(host.client("book.xml", book), children);
    host.component.patch(item);
    // The rewritten text is the server copy, which is the file patch changes.
    return XmlHost.read(item);
  }

  @Test
  void patchPointsLinksEntitiesAndDoctypeAtTheClientFiles() throws Exception
  {
    // The client copy of the grammar is a child named book.dtd, and the doctype is expected to
    // point at its full path.
    Path dtd = host.write("checkout/book.dtd", DTD);
    String patched = patch("<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<!DOCTYPE book SYSTEM 'book.dtd' [\n<!ENTITY chapter2 SYSTEM 'chapter2.xml'>\n<!NOTATION svg SYSTEM 'svg'>\n"
        + "<!ENTITY logo SYSTEM 'logo.svg' NDATA svg>\n]>\n"
        + "<book><figure image='logo'/><xref href='chapter1.xml#intro'/>&chapter2;</book>\n",
        "chapter1.xml", host.client("chapter-one.xml", "<chapter/>"),
        "chapter2.xml", host.client("chapter-two.xml", "<chapter><title>Two</title></chapter>"),
        "logo.svg", host.client("logo-2025.svg", "<svg/>"),
        "book.dtd", dtd);

    // The xref keeps its #intro anchor, entities get the client names, &chapter2; stays an
    // unexpanded reference, the newline after "[" and the trailing newline go, and single quotes
    // become double.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE book SYSTEM \"" + dtd + "\" [<!ENTITY chapter2 SYSTEM \"chapter-two.xml\">\n"
        + "<!NOTATION svg SYSTEM \"svg\">\n<!ENTITY logo SYSTEM \"logo-2025.svg\" NDATA svg>\n]>\n"
        + "<book><figure image=\"logo\"/><xref href=\"chapter-one.xml#intro\"/>&chapter2;</book>", patched);
  }

  @Test
  void linkRulesRewriteFileLinksOnly() throws Exception
  {
    String patched = patch("<book><xref href='chapter1.xml#a'/><xref href='dctm://repo/0900000000000001'/>"
        + "<figure image='chapter1.xml'/><chapref>chapter3.xml</chapref><chapref>other.xml</chapref><chapref/></book>",
        "chapter1.xml", host.client("one & <two>.xml", "<chapter/>"),
        "chapter3.xml", host.client("chapter-three.xml", "<chapter/>"));

    // The client name "one & <two>.xml" is escaped to &amp; and &lt; inside the attribute, while >
    // stays; the substring drops the XML declaration line that patch adds.
    assertEquals("<book><xref href=\"one &amp; &lt;two>.xml#a\"/><xref href=\"dctm://repo/0900000000000001\"/>"
        + "<figure image=\"chapter1.xml\"/><chapref>chapter-three.xml</chapref><chapref>other.xml</chapref><chapref/></book>", patched.substring(patched.indexOf('\n') + 1));
  }

  @Test
  void doctypeGetsTheClientGrammarPathOrAMinimalDeclaration() throws Exception
  {
    Path dtd = host.write("checkout/book.dtd", DTD);
    // A leading byte order mark is dropped, and the declaration is written in its place.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE book SYSTEM \"" + dtd + "\">\n<book/>",
        patch("\uFEFF<!DOCTYPE book SYSTEM 'book.dtd'><book/>", "book.dtd", dtd));
    // A doctype with no system id comes out as the bare "<!DOCTYPE book>".
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE book>\n<book/>", patch("<!DOCTYPE book><book/>"));
    // no grammar child: the system id stays as it is
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE book SYSTEM \"book.dtd\">\n<book/>", patch("<!DOCTYPE book SYSTEM 'book.dtd'><book/>"));
  }

  @Test
  void dctmNamespaceIsDeclaredOnceOnItsElement() throws Exception
  {
    // The dctm namespace declaration ends up once on part, written after its attribute.
    String patched = patch("<book><part xmlns:dctm='http://www.seldevia.com' dctm:obj_id='0900000000000001'/></book>");
    assertTrue(patched.endsWith("<book><part dctm:obj_id=\"0900000000000001\" xmlns:dctm=\"http://www.seldevia.com\"/></book>"), patched);
  }

  @Test
  void failedParseLeavesTheFileAsItWas() throws Exception
  {
    String book = "<book><xref href='chapter1.xml'></book>";
    // The xref is never closed, so parsing fails.
    DfContentPackageItem item = host.outbound(host.client("book.xml", book), "chapter1.xml", host.client("one.xml", "<c/>"));
    UCFException e = assertThrows(UCFException.class, () -> host.component.patch(item));
    assertEquals("XML_CA_E_XML_PARSE_EXCEPTION", e.getErrorCode());
    // After the failure the server file still holds the original text.
    assertEquals(book, XmlHost.read(item));
  }
}
