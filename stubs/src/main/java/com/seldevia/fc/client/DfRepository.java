// Stand-in for a repository and its sessions: in memory, loaded from a folder that holds one
// subfolder per XML application (app.xml and the application's support documents).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.xml.XMLApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DfRepository implements IDfSessionManager, IDfSession
{
  /**
   * The repository is named by its folder. Each application becomes a dm_xml_application object.
   */
  public DfRepository(File folder) throws DfException
  {
    m_name = folder.getName();
    File[] appFolders = folder.listFiles(f -> new File(f, XMLApp.APP_FILE_NAME).isFile());
    if (appFolders == null)
      throw new DfException("DM_API_E_NO_REPOSITORY", folder.getPath());
    for (File appFolder : appFolders)
    {
      XMLApp app = new XMLApp(appFolder);
      m_apps.put(appFolder.getName(), app);
      Map<String, String> attrs = new HashMap<String, String>();
      attrs.put("object_name", appFolder.getName());
      attrs.put("dtd_system_id", app.getDTDSystemId());
      attrs.put("namespace", app.getNamespace());
      addObject("dm_xml_application", attrs);
    }
  }

  public String getName()
  {
    return m_name;
  }

  /**
   * The application of that name, or null.
   */
  public XMLApp getXMLApp(String name)
  {
    return m_apps.get(name);
  }

  public List<XMLApp> getXMLApps()
  {
    return new ArrayList<XMLApp>(m_apps.values());
  }

  public IDfId addObject(String type, Map<String, String> attrs)
  {
    IDfId id = new DfId(String.format("09%014x", m_objects.size() + 1));
    m_objects.put(id, new DfSysObject(id, type, attrs));
    return id;
  }

  public List<DfSysObject> getObjects(String type)
  {
    List<DfSysObject> objects = new ArrayList<DfSysObject>();
    for (DfSysObject object : m_objects.values())
    {
      if (object.getType().equals(type))
        objects.add(object);
    }
    return objects;
  }

  public IDfSession getSession(String docbase) throws DfServiceException
  {
    if (!m_name.equals(docbase))
      throw new DfServiceException("DM_DOCBROKER_E_NO_SERVERS_FOR_DOCBASE", docbase);
    return this;
  }

  public void release(IDfSession session)
  {
  }

  public IDfPersistentObject getObject(IDfId id) throws DfException
  {
    DfSysObject object = m_objects.get(id);
    if (object == null)
      throw new DfException("DM_API_E_EXIST", String.valueOf(id));
    return object;
  }

  public IDfPersistentObject getDocbaseConfig()
  {
    return m_config;
  }

  private final String m_name;
  private final Map<String, XMLApp> m_apps = new TreeMap<String, XMLApp>();
  private final Map<IDfId, DfSysObject> m_objects = new LinkedHashMap<IDfId, DfSysObject>();
  private final DfSysObject m_config = new DfSysObject(new DfId("3c0000000000000001"), "dm_docbase_config",
      Collections.<String, String> emptyMap());
}
