/*
 * Drives the server-side XML content-analysis component against a repository directory, as a
 * server host would. grammar asks for the DTD or schema name of an XML application through a
 * session named after the repository. scan and patch each build a fresh Host, copy the files into
 * its session's working folder, and assemble a package in its operation. They then call the
 * component and print what it recorded or wrote. A check-in or check-out creates a dm_document
 * object for the root, while an import does not. A UCFException ends the process with code 1.
 */
package com.seldevia.contentanalysis.examples;

import com.seldevia.contentanalysis.server.xml.impl.XMLContentAnalysisComponent;
import com.seldevia.contentanalysis.server.xml.impl.XMLContentAnalysisUtils;
import com.seldevia.fc.client.DfRepository;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.DfOperation;
import com.seldevia.operations.contentpackage.IDfClientServerFile;
import com.seldevia.operations.contentpackage.impl.DfContentPackage;
import com.seldevia.operations.contentpackage.impl.DfContentPackageFactory;
import com.seldevia.operations.contentpackage.impl.DfContentPackageItem;
import com.seldevia.ucf.common.UCFException;
import com.seldevia.ucf.server.transport.impl.LocalServerSession;
import com.seldevia.xml.XMLAppFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the server host for the XML plug-in: puts the files where the host puts them, builds the
 * package of a check-in, an import or a check-out, calls the component as the host does and prints
 * what came back.
 * <pre>
 * scan REPOSITORY_DIR FILE [checkin|import] [APP]
 * patch REPOSITORY_DIR FILE APP NAME=CLIENT_FILE...
 * grammar REPOSITORY_DIR APP
 * </pre>
 */
public class XmlLinks
{
  public static void main(String[] args) throws Exception
  {
    // patch needs an application name as its fourth argument, while scan and grammar need only
    // three arguments. "patch REPO a.xml app" is valid with no children.
    if (args.length < 3 || !args[0].matches("scan|patch|grammar") || args[0].equals("patch") && args.length < 4)
    {
      System.err.println("usage: scan REPOSITORY_DIR FILE [checkin|import] [APP]");
      System.err.println("       patch REPOSITORY_DIR FILE APP NAME=CLIENT_FILE...");
      System.err.println("       grammar REPOSITORY_DIR APP");
      System.exit(2);
    }
    DfRepository repository = new DfRepository(new File(args[1]));
    try
    {
      // For scan, a missing fourth argument means check-in. The XML application is the fifth
      // argument and may be null.
      if (args[0].equals("grammar"))
        System.out.println(XMLContentAnalysisUtils.getXMLAppDTDorSchemaName(args[2], repository.getSession(repository.getName())));
      else if (args[0].equals("scan"))
        scan(repository, args[2], args.length < 4 || args[3].equals("checkin"), args.length > 4 ? args[4] : null);
      else
        patch(repository, args);
    }
    catch (UCFException e)
    {
      System.err.println(e.getErrorCode() + ": " + e.getMessage());
      System.exit(1);
    }
  }

  private static void scan(DfRepository repository, String path, boolean isCheckin, String xmlAppName) throws Exception
  {
    Host host = new Host(repository);
    // The package subclass chooses the operation the component sees.
    DfContentPackage pkg = isCheckin ? new DfContentPackage.Checkin() : new DfContentPackage.Import();
    host.m_operation.addPackage(pkg);
    IDfId objectId = null;
    // Only a check-in gets a repository object. "scan repo a.xml" creates one with object_name
    // "a.xml" and no a_category, while an import passes a null object id.
    if (isCheckin)
    {
      Map<String, String> attrs = new HashMap<String, String>();
      attrs.put("object_name", new File(path).getName());
      if (xmlAppName != null)
        attrs.put("a_category", xmlAppName);
      objectId = repository.addObject("dm_document", attrs);
    }
    DfContentPackageItem item = pkg.addRootItem(host.file(path, new File(path).getName()), objectId);
    // On import the application travels on the item itself rather than in a_category. A null name
    // is passed through as it is.
    if (!isCheckin)
      item.setXMLApplicationName(xmlAppName);
    host.m_component.scan(item);

    System.out.println("XML application: " + item.getXMLApplicationName());
    // This prints only when the component found the file referencing itself.
    if (item.getFileReferencedAs() != null)
      System.out.println("referenced in itself as: " + item.getFileReferencedAs());
    for (IDfEnumeration children = item.getChildren(); children.hasMoreElements();)
    {
      DfContentPackageItem child = (DfContentPackageItem) children.nextElement();
      // The entity mark depends on whether isEntity is present, not on its value.
      System.out.println("child: " + child.getFileReferencedAs() + " -> " + child.getFile().getClientFile().getFullPath()
          + (child.getProperty("isEntity") != null ? " (entity)" : ""));
    }
  }

  private static void patch(DfRepository repository, String[] args) throws Exception
  {
    Host host = new Host(repository);
    // The base package class serves the check-out case.
    DfContentPackage pkg = new DfContentPackage();
    host.m_operation.addPackage(pkg);
    Map<String, String> attrs = new HashMap<String, String>();
    attrs.put("object_name", new File(args[2]).getName());
    // The same application name goes into a_category and onto the item.
    attrs.put("a_category", args[3]);
    IDfClientServerFile file = host.file(args[2], new File(args[2]).getName());
    DfContentPackageItem item = pkg.addRootItem(file, repository.addObject("dm_document", attrs));
    item.setXMLApplicationName(args[3]);
    for (int i = 4; i < args.length; i++)
    {
      // The split is at the first '='. "img/a.png=/tmp/a.png" gives the child name "img/a.png",
      // read from /tmp/a.png and copied to img/a.png in the working folder. An argument without
      // '=' makes substring throw StringIndexOutOfBoundsException.
      String name = args[i].substring(0, args[i].indexOf('='));
      pkg.addItem(item, host.file(args[i].substring(name.length() + 1), name), name);
    }
    host.m_component.patch(item);

    // The result is read from the server copy, which patch writes, not from the client file.
    String patched = file.getServerFile().getFullPath();
    System.out.println("patched " + patched + ":");
    System.out.print(new String(Files.readAllBytes(new File(patched).toPath()), "UTF-8"));
  }

  /**
   * The host's side: the session with the client, the operation and the component, initialized
   * as the host initializes it.
   */
  private static class Host
  {
    Host(DfRepository repository) throws IOException, UCFException
    {
      m_operation = new DfOperation(new XMLAppFactory(repository));
      // The component gets the repository, its name and the same session whose working folder file
      // copies into. After that come the operation and an empty client-to-server path map.
      m_component.initialize(repository, repository.getName(), m_session);
      m_component.setOperation(m_operation);
      m_component.setClientToServerFilePathMap(new HashMap<>());
    }

    /**
     * A client file and its server copy, named serverName in the session's working folder.
     */
    IDfClientServerFile file(String clientPath, String serverName) throws IOException
    {
      // The client path is made absolute before it is stored.
      File client = new File(clientPath).getAbsoluteFile();
      File server = new File(m_session.getTempWorkingDir(), serverName);
      // This creates any subfolders a child name such as "img/a.png" needs. An earlier copy of the
      // same name is replaced.
      server.getParentFile().mkdirs();
      Files.copy(client.toPath(), server.toPath(), StandardCopyOption.REPLACE_EXISTING);
      IDfClientServerFile file = DfContentPackageFactory.INSTANCE.newClientServerFile();
      file.setClientFile(DfContentPackageFactory.INSTANCE.newClientFile(client.getPath()));
      file.setServerFile(DfContentPackageFactory.INSTANCE.newServerFile(server.getPath()));
      return file;
    }

    /**
     * Field initializers run before the constructor body, so the session and component already
     * exist when the constructor uses them.
     */
    final LocalServerSession m_session = new LocalServerSession();
    final DfOperation m_operation;
    final XMLContentAnalysisComponent m_component = new XMLContentAnalysisComponent();
  }
}
