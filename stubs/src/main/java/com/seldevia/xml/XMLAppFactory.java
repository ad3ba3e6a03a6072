// Stand-in for the repository client's XML application lookup, over a DfRepository.
package com.seldevia.xml;

import com.seldevia.fc.client.DfRepository;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfXMLDocType;
import com.seldevia.operations.IDfXMLUtils;
import com.seldevia.xml.common.DfXMLUtils;

import java.util.HashMap;
import java.util.Map;

public class XMLAppFactory
{
  public XMLAppFactory(DfRepository repository)
  {
    m_repository = repository;
  }

  public IDfXMLUtils getXmlUtils()
  {
    return DfXMLUtils.INSTANCE;
  }

  /**
   * The application of that name, or null.
   */
  public IXMLAppInfo getXMLAppInfo(String name) throws DfException
  {
    return m_repository.getXMLApp(name);
  }

  /**
   * The application recorded for the document's doctype, else the applications that match it.
   */
  public IDfList getXMLAppList(IDfXMLDocType docType)
  {
    IDfList names = new DfList();
    String chosen = m_chosenApps.get(key(docType));
    if (chosen != null)
    {
      names.append(chosen);
      return names;
    }
    for (XMLApp app : m_repository.getXMLApps())
    {
      if (app.matches(docType))
        names.append(app.getName());
    }
    return names;
  }

  public void setXMLAppList(IDfXMLDocType docType, String name)
  {
    m_chosenApps.put(key(docType), name);
  }

  private static String key(IDfXMLDocType docType)
  {
    return docType.getRootElement() + "|" + docType.getDTDSystemId() + "|" + docType.getSchema();
  }

  private final DfRepository m_repository;
  private final Map<String, String> m_chosenApps = new HashMap<String, String>();
}
