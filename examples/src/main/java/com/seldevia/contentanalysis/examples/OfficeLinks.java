/*
 * Drives an Office content-analysis component from the command line, as a client host would. The
 * component is chosen by application name. A scan places the file at the root of a check-in or
 * import package, runs the component's scan, and prints each child it found and the
 * a_compound_architecture attribute. A patch builds an outbound package: the file is the root,
 * carrying the version property, and each linked file or placeholder is a child. It then runs the
 * component's patch and prints the rewritten file. A UCFException ends the process with code 1;
 * bad arguments end it with code 2.
 */
package com.seldevia.contentanalysis.examples;

import com.seldevia.contentanalysis.client.office.auto.impl.ExcelContentAnalysisComponent;
import com.seldevia.contentanalysis.client.office.auto.impl.PowerPointContentAnalysisComponent;
import com.seldevia.contentanalysis.client.office.auto.impl.WordContentAnalysisComponent;
import com.seldevia.ucf.client.contentanalysis.IClientContentAnalysisComponent;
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Plays the client host for the Office plug-in: builds the package that a check-in, an import or a
 * check-out hands over, calls the component as the host does and prints what came back.
 * <pre>
 * scan word|excel|powerpoint FILE [import]
 * patch word|excel|powerpoint FILE VERSION LINKED_FILE...   (@ID.EXT: a placeholder child)
 * </pre>
 */
public class OfficeLinks
{
  public static void main(String[] args) throws Exception
  {
    // Scan needs the verb, the application and the file; patch also needs a version. "patch word
    // a.doc 2" is therefore valid and patches with no linked files.
    boolean scan = args.length >= 3 && args[0].equals("scan");
    if (!scan && !(args.length >= 4 && args[0].equals("patch")))
    {
      System.err.println("usage: scan word|excel|powerpoint FILE [import]");
      System.err.println("       patch word|excel|powerpoint FILE VERSION LINKED_FILE...  (@ID.EXT: a placeholder child)");
      System.exit(2);
    }
    // The component is chosen outside the try, so an unknown application name raises
    // IllegalArgumentException and leaves main uncaught.
    IClientContentAnalysisComponent component = component(args[1]);
    try
    {
      // Any fourth argument other than "import" means a check-in.
      if (scan)
        scan(component, args[2], args.length > 3 && args[3].equals("import"));
      else
        patch(component, args[2], args[3], Arrays.asList(args).subList(4, args.length));
    }
    catch (UCFException e)
    {
      System.err.println(e.getErrorCode() + ": " + e.getMessage());
      System.exit(1);
    }
  }

  private static void scan(IClientContentAnalysisComponent component, String path, boolean isImport) throws UCFException
  {
    ContentPackage pkg = new ContentPackage();
    // The one ContentPackage is cast to the interface of the chosen operation, which decides what
    // kind of item the component receives. Null stands where patch passes a parent item.
    IInboundPackageItem item = isImport ? ((IImportPackage) pkg).add(null, file(path)) : ((ICheckinPackage) pkg).add(null, file(path));
    component.scan(item);

    Iterator<IInboundPackageItem> children = item.getChildren();
    while (children.hasNext())
    {
      IInboundPackageItem child = children.next();
      // A child without a file is a placeholder, known only by its containment_id property.
      if (child.getFile() != null)
        System.out.println("child: " + child.getFile().getClientFilePath());
      else
        System.out.println("child: placeholder, containment_id " + child.getProperty("containment_id").asString());
    }
    // The attribute is read through the internal item interface; null prints as "(not set)".
    IDataValue version = ((IContentPackageItemInternal) item).getAttrValue("a_compound_architecture");
    System.out.println("a_compound_architecture: " + (version == null ? "(not set)" : version.asString()));
  }

  private static void patch(IClientContentAnalysisComponent component, String path, String version, List<String> linkedFiles)
      throws Exception
  {
    ContentPackage pkg = new ContentPackage();
    // Casting null picks the outbound overload of add, so the file becomes a root item.
    IOutboundPackageItem item = pkg.add((IOutboundPackageItem) null, file(path));
    item.setProperty("a_compound_architecture", new DataValue(version));
    for (String linkedFile : linkedFiles)
    {
      // The text after "@" up to the first dot is the containment_id, and the rest is the
      // extension. "@42.xls" gives id "42" and extension "xls"; "@42" gives id "42" and no
      // extension; "@a.b.xls" gives id "a" and extension "b.xls".
      if (linkedFile.startsWith("@"))
      {
        // The cast picks the overload; the child carries no file, only properties.
        IOutboundPackageItem child = pkg.add(item, (IClientServerFile) null);
        int dot = linkedFile.indexOf('.');
        child.setProperty("containment_id", new DataValue(linkedFile.substring(1, dot < 0 ? linkedFile.length() : dot)));
        if (dot >= 0)
          child.setProperty("extension", new DataValue(linkedFile.substring(dot + 1)));
      }
      else
      {
        pkg.add(item, file(linkedFile));
      }
    }
    // Patch rewrites the root file in place, so the bytes read next are the patched content.
    component.patch(item);
    String text = new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    // A final newline is added only when the text lacks one.
    System.out.print(text.endsWith("\n") ? text : text + "\n");
  }

  /**
   * Names match exactly and are case-sensitive, so "Word" is rejected.
   */
  private static IClientContentAnalysisComponent component(String application)
  {
    switch (application)
    {
      case "word":
        return new WordContentAnalysisComponent();
      case "excel":
        return new ExcelContentAnalysisComponent();
      case "powerpoint":
        return new PowerPointContentAnalysisComponent();
    }
    throw new IllegalArgumentException("Not word, excel or powerpoint: " + application);
  }

  /**
   * The host's client files have absolute paths.
   */
  private static IClientServerFile file(String path)
  {
    // Only the client path is set; the item has no server file.
    IClientServerFile file = ContentPackageFactory.getInstance().newClientServerFile();
    file.setClientFilePath(new File(path).getAbsolutePath());
    return file;
  }
}
