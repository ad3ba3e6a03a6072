/*
 * Runs the three Office content-analysis components through the two calls a client host makes on
 * them: scan on an inbound check-in or import item, and patch on an outbound item. Each call works
 * on a small XML document written to a temporary folder. scan() reports each child's client path
 * (or "@" plus the containment id for a placeholder child) and then the stamped
 * a_compound_architecture value. patch() sets that attribute, adds one child per linked file, runs
 * the component and returns the file's text, from which links() reads the rewritten link
 * attributes. Some tests set the office.version system property, and it is cleared after each
 * test.
 */
package com.seldevia.contentanalysis.client.office.auto.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jacob.activeX.ActiveXComponent;
import com.seldevia.contentanalysis.client.office.auto.MessageCodes;
import com.seldevia.ucf.client.contentpackage.ICheckinPackage;
import com.seldevia.ucf.client.contentpackage.IClientServerFile;
import com.seldevia.ucf.client.contentpackage.IDataValue;
import com.seldevia.ucf.client.contentpackage.IImportPackage;
import com.seldevia.ucf.client.contentpackage.IInboundPackageItem;
import com.seldevia.ucf.client.contentpackage.IOutboundPackageItem;
import com.seldevia.ucf.client.contentpackage.impl.ContentPackage;
import com.seldevia.ucf.client.contentpackage.impl.ContentPackageFactory;
import com.seldevia.ucf.client.contentpackage.impl.DataValue;
import com.seldevia.ucf.client.contentpackage.impl.IContentPackageItemInternal;
import com.seldevia.ucf.common.UCFException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The components called as the client host calls them, over the Office stand-in's XML documents.
 */
class OfficeContentAnalysisTest
{
  /**
   * One linked shape, one shape without a link (which gives no child), one field and one inline
   * shape; scan resolves the relative sources against the document's folder and keeps the absolute
   * /data/budget.xls as written.
   */
  private static final String WORD = "<Document><Shapes><Shape><LinkFormat Type=\"0\" SourceFullName=\"/data/budget.xls\"/></Shape><Shape/></Shapes>"
      + "<Fields><Field Type=\"56\"><LinkFormat SourceFullName=\"sales.xls\"/></Field></Fields>"
      + "<InlineShapes><InlineShape Type=\"4\"><LinkFormat SourceFullName=\"img/logo.png\"/></InlineShape></InlineShapes></Document>";
  /**
   * The second link's Source wraps the path in a prefix up to "|" and a "!OLE_LINK1" suffix; the
   * tests expect scan to yield only /docs/memo.doc and patch to replace only that middle part.
   */
  private static final String EXCEL = "<Workbook><Link Type=\"1\" Source=\"/data/rates.xls\"/>"
      + "<Link Type=\"2\" Source=\"Word.Document.8|/docs/memo.doc!OLE_LINK1\"/></Workbook>";
  private static final String POWERPOINT = "<Presentation><Slides><Slide><Shapes><Shape Type=\"1\"/>"
      + "<Shape Type=\"10\"><LinkFormat SourceFullName=\"/data/q1.xls!Sheet1!R1C1:R4C4\"/></Shape></Shapes></Slide>"
      + "<Slide><Shapes><Shape Type=\"11\"><LinkFormat SourceFullName=\"file:///img/chart.png\"/></Shape></Shapes></Slide></Slides></Presentation>";
  /** A shape link and a field link only: no inline shapes to tell Word versions apart. */
  private static final String WORD_SHAPE_AND_FIELD = "<Document><Shapes><Shape><LinkFormat Type=\"1\" SourceFullName=\"/data/shape.png\"/></Shape></Shapes>"
      + "<Fields><Field Type=\"68\"><LinkFormat SourceFullName=\"/data/field.txt\"/></Field></Fields><InlineShapes/></Document>";

  /**
   * A fresh folder for each test, so doc() and linked() can reuse names such as a.doc across
   * tests.
   */
  @TempDir
  Path dir;

  @AfterEach
  void officeVersionBackToDefault()
  {
    // Without this, a version set by one test would carry into later tests that expect the default
    // Office version.
    System.clearProperty("office.version");
  }

  // The six jobs

  @Test
  void wordScanAddsAChildPerLinkAndStampsTheVersion() throws Exception
  {
    // Children come in document order: shape, field, inline shape, then the stamp; sales.xls and
    // img/logo.png are resolved against dir.
    assertEquals(List.of("/data/budget.xls", dir.resolve("sales.xls").toString(), dir.resolve("img/logo.png").toString(), "OLE 2.0/CD 6.5"),
        scan(new WordContentAnalysisComponent(), doc("a.doc", WORD), false));
  }

  @Test
  void wordPatchPointsTheLinksAtTheChildren() throws Exception
  {
    Path doc = doc("a.doc", WORD);
    // Linked files are given in the order the document's links appear, and child n replaces link
    // n.
    String text = patch(new WordContentAnalysisComponent(), doc, "OLE 2.0/CD 6.5", linked("b.xls"), linked("s.xls"), linked("l.png"));
    assertEquals(List.of(dir + "/b.xls", dir + "/s.xls", dir + "/l.png"), links(text, "SourceFullName"));
  }

  @Test
  void excelScanOnImportAddsWorksheetAndOleLinks() throws Exception
  {
    // true makes this an import item rather than a check-in item; the OLE link contributes only
    // the path between "|" and "!".
    assertEquals(List.of("/data/rates.xls", "/docs/memo.doc", "OLE 2.0/CD 6.0"), scan(new ExcelContentAnalysisComponent(), doc("a.xls", EXCEL), true));
  }

  @Test
  void excelPatchChangesWorksheetAndOleLinks() throws Exception
  {
    String text = patch(new ExcelContentAnalysisComponent(), doc("a.xls", EXCEL), "OLE 2.0/CD 6.0", linked("r.xls"), linked("m.doc"));
    // Only the path inside the OLE link changes, so "Word.Document.8|" and "!OLE_LINK1" stay
    // around the new path.
    assertEquals(List.of(dir + "/r.xls", "Word.Document.8|" + dir + "/m.doc!OLE_LINK1"), links(text, "Source"));
  }

  @Test
  void powerPointScanFindsLinkedObjectsAndPicturesOnEverySlide() throws Exception
  {
    assertEquals(List.of("/data/q1.xls", "/img/chart.png", "OLE 2.0/CD 4.0"), scan(new PowerPointContentAnalysisComponent(), doc("a.ppt", POWERPOINT), false));
  }

  @Test
  void powerPointPatchKeepsTheLinksQualificationAndPrefix() throws Exception
  {
    String text = patch(new PowerPointContentAnalysisComponent(), doc("a.ppt", POWERPOINT), "OLE 2.0/CD 4.0", linked("q.xls"), linked("c.png"));
    assertEquals(List.of(dir + "/q.xls!Sheet1!R1C1:R4C4", "file://" + dir + "/c.png"), links(text, "SourceFullName"));
  }

  // Compound architecture checks on patch

  @Test
  void patchDoesNothingWithoutChildrenOrForAnotherFamily() throws Exception
  {
    Path doc = doc("a.xls", EXCEL);
    // With no children the text is unchanged; with children but an "OLE 1.0" version the text is
    // also unchanged, so both cases leave the file exactly as written.
    assertEquals(EXCEL, patch(new ExcelContentAnalysisComponent(), doc, "OLE 2.0/CD 6.0"));
    assertEquals(EXCEL, patch(new ExcelContentAnalysisComponent(), doc, "OLE 1.0/CD 6.0", linked("r.xls"), linked("m.doc")));
  }

  @Test
  void patchRefusesAnUnsupportedVersionOfTheFamily() throws Exception
  {
    // 6.0 is Excel's, not PowerPoint's
    assertCode(MessageCodes.UCF_OFFICE_CA_E_INCOMPATIBLE_COMPOUND_ARCHITECTURE_VERSION,
        () -> patch(new PowerPointContentAnalysisComponent(), doc("a.ppt", POWERPOINT), "OLE 2.0/CD 6.0", linked("q.xls")));
  }

  // Word's options: by compound architecture version, by Office version

  @Test
  void wordPatchOf41SkipsShapes() throws Exception
  {
    // At 4.1 the shape link keeps /data/shape.png and the one child goes to the field, so children
    // are matched only against the link kinds that version patches.
    String text = patch(new WordContentAnalysisComponent(), doc("a.doc", WORD_SHAPE_AND_FIELD), "OLE 2.0/CD 4.1", linked("n.txt"));
    assertEquals(List.of("/data/shape.png", dir + "/n.txt"), links(text, "SourceFullName"));
  }

  @Test
  void wordPatchOf40SkipsFields() throws Exception
  {
    // At 4.0 it is the other way round: the shape takes the child and the field keeps
    // /data/field.txt.
    String text = patch(new WordContentAnalysisComponent(), doc("a.doc", WORD_SHAPE_AND_FIELD), "OLE 2.0/CD 4.0", linked("n.png"));
    assertEquals(List.of(dir + "/n.png", "/data/field.txt"), links(text, "SourceFullName"));
  }

  @Test
  void wordPicturesAreFieldsBefore2007AndInlineShapesFrom2007On() throws Exception
  {
    // A field of type 67 and an inline shape of type 4 each carry a picture; which one scan takes
    // depends on office.version.
    Path doc = doc("a.doc", "<Document><Shapes/><Fields><Field Type=\"67\"><LinkFormat SourceFullName=\"/data/field.png\"/></Field></Fields>"
        + "<InlineShapes><InlineShape Type=\"4\"><LinkFormat SourceFullName=\"/data/inline.png\"/></InlineShape></InlineShapes></Document>");
    // With 11.0 scan takes the field and stamps "OLE 2.0/CD 4.2"; with 12.0 it takes the inline
    // shape and stamps "OLE 2.0/CD 6.5".
    System.setProperty("office.version", "11.0");
    assertEquals(List.of("/data/field.png", "OLE 2.0/CD 4.2"), scan(new WordContentAnalysisComponent(), doc, false));
    System.setProperty("office.version", "12.0");
    assertEquals(List.of("/data/inline.png", "OLE 2.0/CD 6.5"), scan(new WordContentAnalysisComponent(), doc, false));
  }

  // Excel's option by compound architecture version

  @Test
  void excelPatchOf40LeavesOleLinks() throws Exception
  {
    // One child is enough at 4.0 because only the worksheet link is patched; the OLE link keeps
    // /docs/memo.doc.
    String text = patch(new ExcelContentAnalysisComponent(), doc("a.xls", EXCEL), "OLE 2.0/CD 4.0", linked("r.xls"));
    assertEquals(List.of(dir + "/r.xls", "Word.Document.8|/docs/memo.doc!OLE_LINK1"), links(text, "Source"));
  }

  // Temporary patch files

  @Test
  void aTemporaryPatchFileIsAPlaceholderOnScanAndAnEmptyFileOnPatch() throws Exception
  {
    // The link names a file with a "_DCTM_" prefix in the document's folder, a name that scan
    // treats as a temporary patch file.
    Path doc = doc("a.doc", "<Document><Shapes><Shape><LinkFormat Type=\"0\" SourceFullName=\"_DCTM_0512345678901234.doc\"/></Shape></Shapes>"
        + "<Fields/><InlineShapes/></Document>");
    // Scan turns that link into a child with no file, so the helper reports it as "@" followed by
    // its containment_id.
    assertEquals(List.of("@0512345678901234", "OLE 2.0/CD 4.2"), scan(new WordContentAnalysisComponent(), doc, false));

    // The "@ID.EXT" argument makes a placeholder child with containment_id 0512345678901234 and
    // extension doc.
    String text = patch(new WordContentAnalysisComponent(), doc, "OLE 2.0/CD 4.2", "@0512345678901234.doc");
    Path tempFile = dir.resolve("_DCTM_0512345678901234.doc");
    assertEquals(List.of(tempFile.toString()), links(text, "SourceFullName"));
    // The link points at the temporary file in the document's folder, and that file no longer
    // exists once patch returns.
    assertFalse(Files.exists(tempFile), "removed after the patch");
  }

  // Failures

  @Test
  void aLinkedFileMissingOnPatchIsAnInvalidPath() throws Exception
  {
    Path doc = doc("a.xls", EXCEL);
    // The second child names a file that was never written, so patch fails with
    // UCF_E_INVALID_FILE_PATH.
    assertCode("UCF_E_INVALID_FILE_PATH", () -> patch(new ExcelContentAnalysisComponent(), doc, "OLE 2.0/CD 6.0", linked("r.xls"), dir + "/gone.doc"));
    // The failed patch leaves the document byte for byte as it was.
    assertEquals(EXCEL, Files.readString(doc));
    // A null from connectToActiveInstance means no running Excel instance is left after the
    // failure.
    assertNull(ActiveXComponent.connectToActiveInstance("Excel.Application"), "Excel is quit");
  }

  @Test
  void officeBefore2003IsRefused() throws Exception
  {
    // Version 10.0 is refused at scan with OFFICE_VERSION_NOT_SUPPORTED.
    System.setProperty("office.version", "10.0");
    Path doc = doc("a.doc", WORD);
    assertCode(MessageCodes.UCF_OFFICE_CA_E_OFFICE_VERSION_NOT_SUPPORTED, () -> scan(new WordContentAnalysisComponent(), doc, false));
  }

  // The host's part

  /**
   * Scans the file as a check-in (or import) item; gives each child's path (@containment id for a
   * placeholder), then the stamped a_compound_architecture.
   */
  private static List<String> scan(BaseOfficeContentAnalysisComponent component, Path file, boolean isImport) throws UCFException
  {
    ContentPackage pkg = new ContentPackage();
    // Casting the same package to ICheckinPackage or IImportPackage picks which add is called, so
    // isImport decides the kind of inbound item; the parent is null.
    IInboundPackageItem item = isImport ? ((IImportPackage) pkg).add(null, file(file.toString())) : ((ICheckinPackage) pkg).add(null, file(file.toString()));
    component.scan(item);
    List<String> result = new ArrayList<>();
    for (Iterator<IInboundPackageItem> children = item.getChildren(); children.hasNext();)
    {
      IInboundPackageItem child = children.next();
      // A child without a file is a placeholder, reported as "@" plus its containment_id, e.g.
      // "@0512345678901234".
      result.add(child.getFile() != null ? child.getFile().getClientFilePath() : "@" + child.getProperty("containment_id").asString());
    }
    // The stamp is read through the internal item interface; if the component stamped nothing, the
    // list ends with null.
    IDataValue version = ((IContentPackageItemInternal) item).getAttrValue("a_compound_architecture");
    result.add(version == null ? null : version.asString());
    return result;
  }

  /**
   * Patches the file from an outbound item of that version with a child per linked file (@ID.EXT: a
   * placeholder); gives the file's text after.
   */
  private static String patch(BaseOfficeContentAnalysisComponent component, Path file, String version, String... linkedFiles) throws Exception
  {
    ContentPackage pkg = new ContentPackage();
    // The cast on null picks the add overload that takes an outbound parent, so the item is added
    // with no parent.
    IOutboundPackageItem item = pkg.add((IOutboundPackageItem) null, file(file.toString()));
    item.setProperty("a_compound_architecture", new DataValue(version));
    for (String linkedFile : linkedFiles)
    {
      // "@ID.EXT" is split at the first dot: "@0512345678901234.doc" gives id 0512345678901234 and
      // extension doc, so the argument must contain a dot and the id must not.
      if (linkedFile.startsWith("@"))
      {
        IOutboundPackageItem child = pkg.add(item, (IClientServerFile) null);
        child.setProperty("containment_id", new DataValue(linkedFile.substring(1, linkedFile.indexOf('.'))));
        child.setProperty("extension", new DataValue(linkedFile.substring(linkedFile.indexOf('.') + 1)));
      }
      else
      {
        // Any other argument is a client path, added as a child file of the item.
        pkg.add(item, file(linkedFile));
      }
    }
    component.patch(item);
    // The text is read back from the same path, because the component patches the document in
    // place.
    return Files.readString(file);
  }

  private static IClientServerFile file(String path)
  {
    IClientServerFile file = ContentPackageFactory.getInstance().newClientServerFile();
    file.setClientFilePath(path);
    return file;
  }

  private Path doc(String name, String xml) throws Exception
  {
    return Files.writeString(dir.resolve(name), xml);
  }

  /** An existing file of that name, to link to. */
  private String linked(String name) throws Exception
  {
    // Creates an empty file under dir and returns its full path, which is what patch should write
    // into the link.
    return Files.writeString(dir.resolve(name), "").toString();
  }

  /** The values of that attribute, in document order. */
  private static List<String> links(String text, String attribute)
  {
    List<String> values = new ArrayList<>();
    // Splitting on name=" leaves the text before the first match in parts[0], and every later part
    // starts with a value ending at its next quote; the =" also keeps "Source" from matching
    // "SourceFullName".
    String[] parts = text.split(attribute + "=\"");
    for (int i = 1; i < parts.length; i++)
      values.add(parts[i].substring(0, parts[i].indexOf('"')));
    return values;
  }

  private static void assertCode(String code, org.junit.jupiter.api.function.Executable call)
  {
    // The call must throw UCFException, and its error code must equal code.
    assertEquals(code, assertThrows(UCFException.class, call).getErrorCode());
  }
}
