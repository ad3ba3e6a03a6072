// Stand-in for a repository object: its type and attributes, in memory.
package com.seldevia.fc.client;

import com.seldevia.fc.common.IDfId;

import java.util.HashMap;
import java.util.Map;

public class DfSysObject implements IDfSysObject
{
  DfSysObject(IDfId id, String type, Map<String, String> attrs)
  {
    m_id = id;
    m_type = type;
    m_attrs.putAll(attrs);
  }

  public IDfId getObjectId()
  {
    return m_id;
  }

  public String getType()
  {
    return m_type;
  }

  public String getString(String attrName)
  {
    return m_attrs.get(attrName);
  }

  private final IDfId m_id;
  private final String m_type;
  private final Map<String, String> m_attrs = new HashMap<String, String>();
}
