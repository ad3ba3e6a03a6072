/*
 * Calls XMLContentAnalysisComponent.scan as the server host does, through XmlHost repositories
 * that hold a "book" application and the client files it links to. scan() writes a client file and
 * makes it the root of a check-in or an import. It runs the component and returns the item, and
 * children() lists each child as "reference -> client name", marking entities. The tests cover the
 * matching of link rules, anchors, entity folders, grammar handling, the choice of XML application
 * and parse failures, plus XMLContentAnalysisUtils' grammar lookup.
 */
package com.seldevia.contentanalysis.server.xml.impl;

import static com.seldevia.contentanalysis.server.xml.impl.XmlHost.children;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.seldevia.operations.contentpackage.impl.DfContentPackageItem;
import com.seldevia.ucf.common.UCFException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML component's scan called as the server host calls it, over a repository folder with the
 * application "book"; and the grammar lookup.
 */
class XMLContentAnalysisScanTest
{
  /**
   * book.dtd is both the DTD system id and the grammar, so a doctype naming it gives no child, as
   * BOOK_CHILDREN shows.
   */
  private static final String BOOK_APP = "<xml-application root='book' dtd_system_id='book.dtd' grammar='book.dtd'>"
      + "<link-rule attribute='href'><pattern element='xref'/></link-rule>"
      + "<link-rule attribute='image' ndata='true'><pattern element='figure'/></link-rule></xml-application>";
  private static final String BOOK_DTD = "<!ELEMENT book ANY><!ELEMENT chapter ANY><!ELEMENT xref EMPTY><!ATTLIST xref href CDATA #REQUIRED>"
      + "<!ELEMENT figure EMPTY><!ATTLIST figure image ENTITY #REQUIRED>";
  /** The sample book: a support DTD, an image entity, a link with an anchor, an external entity. */
  private static final String BOOK = "<?xml version='1.0'?><!DOCTYPE book SYSTEM 'book.dtd' [<!ENTITY chapter2 SYSTEM 'chapter2.xml'>"
      + "<!NOTATION svg SYSTEM 'image/svg+xml'><!ENTITY logo SYSTEM 'logo.svg' NDATA svg>]>"
      + "<book><figure image='logo'/><xref href='chapter1.xml#intro'/>&chapter2;</book>";
  /**
   * The order is the external entity, then the image entity, then the xref link without its #intro
   * anchor; only chapter2.xml is marked as an entity child.
   */
  private static final List<String> BOOK_CHILDREN = List.of("chapter2.xml -> chapter2.xml (entity)", "logo.svg -> logo.svg", "chapter1.xml -> chapter1.xml");

  @TempDir
  Path dir;

  // The jobs

  @Test
  void scanOnImportAddsLinkedFilesEntitiesAndImages() throws Exception
  {
    XmlHost host = bookHost(dir);
    // false makes this an import, so "book" becomes the item's XML application name.
    DfContentPackageItem item = scan(host, false, "book.xml", BOOK, "book");
    assertEquals("book", item.getXMLApplicationName());
    assertEquals(BOOK_CHILDREN, children(item));
  }

  @Test
  void scanOnCheckinAddsLinkedFilesEntitiesAndImages() throws Exception
  {
    XmlHost host = bookHost(dir);
    // true makes this a check-in, so "book" becomes the object's a_category.
    DfContentPackageItem item = scan(host, true, "book.xml", BOOK, "book");
    assertEquals("book", item.getXMLApplicationName());
    assertEquals(BOOK_CHILDREN, children(item));
  }

  @Test
  void grammarLookupGivesTheDtdSystemIdElseTheSchemaNamespace() throws Exception
  {
    // A second application folder, article, that declares only a namespace.
    write(dir.resolve("docbase/article/app.xml"), "<xml-application namespace='urn:article'/>");
    // The book application declares both a DTD system id and a namespace; the lookup gives the DTD
    // id.
    XmlHost host = new XmlHost(dir, "<xml-application dtd_system_id='book.dtd' namespace='urn:book'/>");
    var session = host.repository.getSession(host.repository.getName());
    assertEquals("book.dtd", XMLContentAnalysisUtils.getXMLAppDTDorSchemaName("book", session));
    assertEquals("urn:article", XMLContentAnalysisUtils.getXMLAppDTDorSchemaName("article", session));
    // An application name with no folder in the repository gives null.
    assertNull(XMLContentAnalysisUtils.getXMLAppDTDorSchemaName("it's", session));
  }

  // The rule matcher

  @Test
  void rulesSelectElementsByLocalOrRawNameAnyNameInANamespaceAndPosition() throws Exception
  {
    // Four rules: the local name xref, the raw qualified name d:graphic, any element in namespace
    // urn:n, and item at position 1.
    XmlHost host = new XmlHost(dir, "<xml-application>"
        + "<link-rule attribute='href'><pattern element='xref'/></link-rule>"
        + "<link-rule attribute='src'><pattern element='d:graphic'/></link-rule>"
        + "<link-rule attribute='ref'><pattern element='*' namespace='urn:n'/></link-rule>"
        + "<link-rule attribute='src'><pattern element='item' position='1'/></link-rule></xml-application>");
    String doc = "<book xmlns:d='urn:d' xmlns:n='urn:n'><d:xref href='local.xml'/><d:graphic src='raw.png'/>"
        + "<n:any ref='ns.xml'/><any ref='no-ns.xml'/><list><item src='first.xml'/><item src='second.xml'/></list></book>";
    // d:xref matches on its local name and unprefixed any is skipped; position 1 picks second.xml
    // and not first.xml, so positions count from 0.
    assertEquals(List.of("local.xml", "raw.png", "ns.xml", "second.xml"), references(scan(host, true, "book.xml", doc, "book")));
  }

  @Test
  void rulesTestAttributesParentAndAncestor() throws Exception
  {
    XmlHost host = new XmlHost(dir, "<xml-application>"
        + "<link-rule attribute='target'><pattern element='ref'><attribute name='kind' namespace='urn:k' value='doc'/></pattern></link-rule>"
        + "<link-rule attribute='href'><pattern element='link'><parent element='section'/></pattern></link-rule>"
        + "<link-rule attribute='href'><pattern element='cite'><ancestor element='appendix'/></pattern></link-rule></xml-application>");
    // k:kind and plain kind with the value doc both match, while a wrong value or a missing
    // attribute does not; link matches only directly under section, and cite anywhere under
    // appendix.
    String doc = "<book xmlns:k='urn:k'><ref k:kind='doc' target='ns-kind.xml'/><ref kind='doc' target='kind.xml'/>"
        + "<ref k:kind='img' target='img.png'/><ref target='none.xml'/>"
        + "<section><link href='in-section.xml'/></section><div><link href='in-div.xml'/></div>"
        + "<appendix><div><cite href='in-appendix.xml'/></div></appendix><cite href='outside.xml'/></book>";
    assertEquals(List.of("ns-kind.xml", "kind.xml", "in-section.xml", "in-appendix.xml"), references(scan(host, true, "book.xml", doc, "book")));
  }

  @Test
  void anElementWithoutTheLinkAttributeGivesNoLink() throws Exception
  {
    String doc = "<book><xref href='a.xml'/><xref/><xref href='b.xml'><xref/></xref></book>";
    // An xref without href is skipped, including one nested inside a matching xref.
    assertEquals(List.of("a.xml", "b.xml"), references(scan(bookHost(dir), true, "book.xml", doc, "book")));
  }

  @Test
  void aPatternWithAParentDoesNotMatchTheRootElement() throws Exception
  {
    // the root has no parent: the rule is tried on it, and must not match
    XmlHost host = new XmlHost(dir, "<xml-application><link-rule attribute='href'><pattern element='*'><parent element='section'/></pattern></link-rule></xml-application>");
    // Only the link inside section matches; the root book, tried against the "*" pattern, is
    // rejected.
    assertEquals(List.of("a.xml"), references(scan(host, true, "book.xml", "<book><section><link href='a.xml'/></section></book>", "book")));
  }

  // Link targets, entities, the grammar, the document itself

  @Test
  void aLinkInTheElementsTextLosesItsAnchor() throws Exception
  {
    XmlHost host = new XmlHost(dir, "<xml-application><link-rule attribute='#CONTENT'><pattern element='include'/></link-rule></xml-application>");
    // "part.xml#s2" gives the reference part.xml, and the empty include gives no child.
    assertEquals(List.of("part.xml -> part.xml"), children(scan(host, true, "book.xml", "<book><include>part.xml#s2</include><include/></book>", "book")));
  }

  @Test
  void linksInAnExternalEntityAreResolvedFromTheEntitysFolder() throws Exception
  {
    XmlHost host = bookHost(dir);
    // figure.xml is never written; the test checks only where scan resolves it.
    host.client("parts/chapter.xml", "<chapter><xref href='figure.xml'/></chapter>");
    DfContentPackageItem item = scan(host, false, "book.xml",
        "<!DOCTYPE book [<!ENTITY chapter SYSTEM 'parts/chapter.xml'>]><book>&chapter;</book>", "book");
    assertEquals(List.of("parts/chapter.xml -> chapter.xml (entity)", "figure.xml -> figure.xml"), children(item));
    // The second child's client path is client/parts/figure.xml, resolved from the entity's
    // folder, while its reference stays figure.xml.
    assertEquals(dir.resolve("client/parts/figure.xml").toString(), child(item, 1).getFile().getClientFile().getFullPath());
  }

  @Test
  void anInternalEntityIsPartOfTheDocumentAndEntitiesAreNotCarriedOver() throws Exception
  {
    XmlHost host = bookHost(dir);
    host.client("parts/chapter.xml", "<chapter/>");
    // The external entity part becomes an entity child, and the xref inside the internal entity
    // see is scanned as part of the document.
    DfContentPackageItem both = scan(host, false, "both.xml", "<!DOCTYPE book [<!ENTITY part SYSTEM 'parts/chapter.xml'>"
        + "<!ENTITY see '<xref href=\"b.xml\"/>'>]><book>&part;&see;</book>", "book");
    assertEquals(List.of("parts/chapter.xml -> chapter.xml (entity)", "b.xml -> b.xml"), children(both));
    // the next document's internal entity has the name of the first one's external entity
    DfContentPackageItem next = scan(host, false, "next.xml", "<!DOCTYPE book [<!ENTITY part '<xref href=\"b.xml\"/>'>]><book>&part;</book>", "book");
    // In the next document, part is internal and its b.xml resolves under client/, not
    // client/parts/, so the earlier entity definition was not kept.
    assertEquals(dir.resolve("client/b.xml").toString(), child(next, 0).getFile().getClientFile().getFullPath());
  }

  @Test
  void eachScanReadsItsOwnDoctype() throws Exception
  {
    XmlHost host = bookHost(dir);
    host.client("local.dtd", BOOK_DTD);
    assertEquals(List.of("local.dtd -> local.dtd (entity)"), children(scan(host, true, "first.xml", "<!DOCTYPE book SYSTEM 'local.dtd'><book/>", "book")));
    // The second scan has no doctype and gets no DTD child from the first scan.
    assertEquals(List.of("a.xml -> a.xml"), children(scan(host, true, "second.xml", "<book><xref href='a.xml'/></book>", "book")));
  }

  @Test
  void aDtdThatIsNoSupportDocumentIsAChildAndImagesNeedLinkRules() throws Exception
  {
    // The grammar is book.dtd but there are no link rules, so local.dtd becomes an entity child
    // and the logo image entity gives nothing.
    XmlHost host = new XmlHost(dir, "<xml-application grammar='book.dtd'/>", "book.dtd", BOOK_DTD);
    host.client("local.dtd", BOOK_DTD);
    String doc = "<!DOCTYPE book SYSTEM 'local.dtd' [<!NOTATION svg SYSTEM 'image/svg+xml'><!ENTITY logo SYSTEM 'logo.svg' NDATA svg>]>"
        + "<book><figure image='logo'/></book>";
    assertEquals(List.of("local.dtd -> local.dtd (entity)"), children(scan(host, true, "book.xml", doc, "book")));
  }

  @Test
  void aLinkToTheDocumentItselfIsRecordedOnItsItem() throws Exception
  {
    // "#c1" points inside the document, so no child is added and the reference book.xml is
    // recorded on the root item.
    DfContentPackageItem item = scan(bookHost(dir), true, "book.xml", "<book><chapter id='c1'/><xref href='#c1'/></book>", "book");
    assertEquals("book.xml", item.getFileReferencedAs());
    assertEquals(List.of(), children(item));
  }

  // The choice of XML application

  @Test
  void theApplicationIsNamedInTheFileElseByItemOrCategoryElseByDoctype() throws Exception
  {
    XmlHost host = bookHost(dir);
    String named = "<?xml-application book?><manual><xref href='a.xml'/></manual>";
    // No application is passed; the processing instruction names book.
    assertEquals(List.of("a.xml -> a.xml"), children(scan(host, true, "named.xml", named, null)));

    // the file says Ignore: the item's name or the object's a_category wins
    String ignored = "<?xml-application Ignore?><book><xref href='a.xml'/></book>";
    // When the file says Ignore, the a_category on check-in, or the item's name on import, chooses
    // book.
    assertEquals(List.of("a.xml -> a.xml"), children(scan(host, true, "checkin.xml", ignored, "book")));
    assertEquals(List.of("a.xml -> a.xml"), children(scan(host, false, "import.xml", ignored, "book")));
    // An import item without a name whose object has a_category book: the category alone chooses
    // the application.
    DfContentPackageItem imported = host.inbound(false, host.client("object.xml", ignored), null);
    imported.setObjectId(host.repository.addObject("dm_document", Map.of("a_category", "book")));
    host.component.scan(imported);
    assertEquals(List.of("a.xml -> a.xml"), children(imported));

    // With no instruction and no name, the root element book chooses the application and is
    // recorded on the item.
    DfContentPackageItem byDoctype = scan(host, false, "doctype.xml", "<book><xref href='a.xml'/></book>", null);
    assertEquals("book", byDoctype.getXMLApplicationName());
    assertEquals(List.of("a.xml -> a.xml"), children(byDoctype));
  }

  @Test
  void ignoreOrAnUnknownApplicationLeavesTheItemAsItIs() throws Exception
  {
    // an application named Ignore, to show that the name itself stops the scan
    write(dir.resolve("docbase/Ignore/app.xml"), "<xml-application><link-rule attribute='href'><pattern element='xref'/></link-rule></xml-application>");
    XmlHost host = bookHost(dir);
    for (String name : new String[] { "Ignore", "unknown" })
    {
      // On check-in, name is the a_category, so both Ignore and an unknown category are tried.
      DfContentPackageItem item = scan(host, true, name + ".xml", "<book><xref href='a.xml'/></book>", name);
      // Neither case records an application name or adds a child.
      assertNull(item.getXMLApplicationName());
      assertEquals(List.of(), children(item));
    }
  }

  // Failures

  @Test
  void aMalformedFileIsRefusedUnlessTheApplicationAllowsWorkInProgress() throws Exception
  {
    String broken = "<book><xref href='a.xml'/><title>never closed</book>";
    // A strict host in its own subfolder refuses the unclosed title with
    // XML_CA_E_XML_PARSE_EXCEPTION.
    assertCode("XML_CA_E_XML_PARSE_EXCEPTION", () -> scan(bookHost(dir.resolve("strict")), true, "book.xml", broken, "book"));

    // The same application with allow_wip='true' added to its root element.
    XmlHost wip = new XmlHost(dir.resolve("wip"), BOOK_APP.replace("<xml-application", "<xml-application allow_wip='true'"), "book.dtd", BOOK_DTD);
    // With work in progress allowed, the broken file still scans and the application name is
    // recorded.
    assertEquals("book", scan(wip, true, "book.xml", broken, "book").getXMLApplicationName());
    // broken before its root, the file is refused before any application can allow it
    assertCode("XML_CA_E_XML_PARSE_EXCEPTION", () -> scan(wip, false, "prolog.xml", "<!DOCTYPE book [<!ELEMENT>]><book/>", null));
  }

  @Test
  void aLinkedDtdMissingOnTheClientIsNotFound() throws Exception
  {
    XmlHost host = bookHost(dir);
    // A doctype naming a DTD that is not on the client fails with UCF_E_FILE_NOT_FOUND.
    assertCode("UCF_E_FILE_NOT_FOUND", () -> scan(host, true, "book.xml", "<!DOCTYPE book SYSTEM 'missing.dtd'><book/>", "book"));
  }

  // The host's part

  private static XmlHost bookHost(Path dir) throws Exception
  {
    // The client files that BOOK links to are written, so the book tests find chapter1.xml,
    // chapter2.xml and logo.svg.
    XmlHost host = new XmlHost(dir, BOOK_APP, "book.dtd", BOOK_DTD);
    host.client("chapter1.xml", "<chapter id='intro'/>");
    host.client("chapter2.xml", "<chapter/>");
    host.client("logo.svg", "<svg/>");
    return host;
  }

  /**
   * Writes the client file, scans it as the root item of a check-in whose object has that
   * a_category, or of an import whose item has that XML application name.
   */
  private static DfContentPackageItem scan(XmlHost host, boolean checkin, String name, String text, String app) throws Exception
  {
    // A check-in passes app as the a_category; an import passes no category and sets app as the
    // item's name on the next line.
    DfContentPackageItem item = host.inbound(checkin, host.client(name, text), checkin ? app : null);
    if (!checkin)
      item.setXMLApplicationName(app);
    host.component.scan(item);
    return item;
  }

  private static List<String> references(DfContentPackageItem item)
  {
    // Keeps only each child's reference, the part before " -> ".
    return children(item).stream().map(c -> c.substring(0, c.indexOf(" -> "))).toList();
  }

  private static DfContentPackageItem child(DfContentPackageItem item, int index)
  {
    // The enumeration is advanced index times, and then the next element is returned.
    var children = item.getChildren();
    for (int i = 0; i < index; i++)
      children.nextElement();
    return (DfContentPackageItem) children.nextElement();
  }

  private static void write(Path path, String text) throws Exception
  {
    // Parent folders are created first, since application folders such as docbase/article do not
    // exist yet.
    Files.createDirectories(path.getParent());
    Files.writeString(path, text);
  }

  private static void assertCode(String code, org.junit.jupiter.api.function.Executable call)
  {
    // The call must throw UCFException, and its error code must equal code.
    assertEquals(code, assertThrows(UCFException.class, call).getErrorCode());
  }
}
