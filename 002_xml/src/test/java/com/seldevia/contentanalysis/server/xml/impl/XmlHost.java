package com.seldevia.contentanalysis.server.xml.impl;

import com.seldevia.fc.client.DfRepository;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.DfOperation;
import com.seldevia.operations.contentpackage.IDfClientServerFile;
import com.seldevia.operations.contentpackage.impl.DfContentPackage;
import com.seldevia.operations.contentpackage.impl.DfContentPackageFactory;
import com.seldevia.operations.contentpackage.impl.DfContentPackageItem;
import com.seldevia.ucf.server.transport.impl.LocalServerSession;
import com.seldevia.xml.XMLAppFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the server host in tests: a repository folder with the XML application "book", the session
 * with the client (this machine), the operation, and the component initialized as the host does.
 * Client files are written under client/.
 */
class XmlHost
{
  /**
   * appXml is the application's app.xml; supportDocuments are pairs of file name and text.
   */
  XmlHost(Path dir, String appXml, String... supportDocuments) throws Exception
  {
    m_dir = dir;
    write("docbase/book/app.xml", appXml);
    for (int i = 0; i < supportDocuments.length; i += 2)
      write("docbase/book/" + supportDocuments[i], supportDocuments[i + 1]);
    repository = new DfRepository(dir.resolve("docbase").toFile());
    operation = new DfOperation(new XMLAppFactory(repository));
    component.initialize(repository, repository.getName(), session);
    component.setOperation(operation);
    component.setClientToServerFilePathMap(new HashMap<>());
  }

  Path write(String relativePath, String text) throws Exception
  {
    Path path = m_dir.resolve(relativePath);
    Files.createDirectories(path.getParent());
    Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    return path;
  }

  Path client(String name, String text) throws Exception
  {
    return write("client/" + name, text);
  }

  /**
   * The root item of a new check-in or import package, for the client file and its server copy.
   * A check-in item is a repository object whose a_category is category (none when null).
   */
  DfContentPackageItem inbound(boolean checkin, Path clientFile, String category) throws Exception
  {
    DfContentPackage pkg = checkin ? new DfContentPackage.Checkin() : new DfContentPackage.Import();
    operation.addPackage(pkg);
    IDfId objectId = null;
    if (checkin)
    {
      Map<String, String> attrs = new HashMap<String, String>();
      if (category != null)
        attrs.put("a_category", category);
      objectId = repository.addObject("dm_document", attrs);
    }
    return pkg.addRootItem(file(clientFile, clientFile.getFileName().toString()), objectId);
  }

  /**
   * The outbound item of an XML document of application "book", with one child per pair of
   * server name and client file.
   */
  DfContentPackageItem outbound(Path clientFile, Object... children) throws Exception
  {
    DfContentPackage pkg = new DfContentPackage();
    operation.addPackage(pkg);
    DfContentPackageItem item = pkg.addRootItem(file(clientFile, clientFile.getFileName().toString()),
        repository.addObject("dm_document", new HashMap<>()));
    item.setXMLApplicationName("book");
    for (int i = 0; i < children.length; i += 2)
      pkg.addItem(item, file((Path) children[i + 1], (String) children[i]), (String) children[i]);
    return item;
  }

  /**
   * The client file with its server copy, named serverName in the session's working folder.
   */
  IDfClientServerFile file(Path clientFile, String serverName) throws Exception
  {
    Path server = session.getTempWorkingDir().toPath().resolve(serverName);
    Files.copy(clientFile, server, StandardCopyOption.REPLACE_EXISTING);
    IDfClientServerFile file = DfContentPackageFactory.INSTANCE.newClientServerFile();
    file.setClientFile(DfContentPackageFactory.INSTANCE.newClientFile(clientFile.toString()));
    file.setServerFile(DfContentPackageFactory.INSTANCE.newServerFile(server.toString()));
    return file;
  }

  /**
   * Each child as "reference -> client file name", with " (entity)" for an entity.
   */
  static List<String> children(DfContentPackageItem item)
  {
    List<String> children = new ArrayList<String>();
    for (IDfEnumeration e = item.getChildren(); e.hasMoreElements();)
    {
      DfContentPackageItem child = (DfContentPackageItem) e.nextElement();
      children.add(child.getFileReferencedAs() + " -> " + child.getFile().getClientFile().getName()
          + (child.getProperty("isEntity") != null ? " (entity)" : ""));
    }
    return children;
  }

  static String read(DfContentPackageItem item) throws Exception
  {
    return new String(Files.readAllBytes(Path.of(item.getFile().getServerFile().getFullPath())), StandardCharsets.UTF_8);
  }

  final DfRepository repository;
  final LocalServerSession session = new LocalServerSession();
  final DfOperation operation;
  final XMLContentAnalysisComponent component = new XMLContentAnalysisComponent();
  private final Path m_dir;
}
