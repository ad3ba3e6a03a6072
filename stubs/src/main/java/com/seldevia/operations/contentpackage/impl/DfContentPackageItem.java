// Stand-in for the repository client's package item; one class serves every kind of item.
package com.seldevia.operations.contentpackage.impl;

import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.contentpackage.IDfCheckinPackageItem;
import com.seldevia.operations.contentpackage.IDfClientServerFile;
import com.seldevia.operations.contentpackage.IDfImportPackageItem;
import com.seldevia.operations.contentpackage.IDfInboundPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DfContentPackageItem implements IDfCheckinPackageItem, IDfImportPackageItem, IDfOutboundPackageItemInternal
{
  DfContentPackageItem(DfContentPackage pkg, IDfClientServerFile file, IDfId objectId)
  {
    m_package = pkg;
    m_file = file;
    m_objectId = objectId;
  }

  public IDfInboundPackage getPackage()
  {
    return m_package;
  }

  public IDfClientServerFile getFile()
  {
    return m_file;
  }

  public IDfId getObjectId()
  {
    return m_objectId;
  }

  public void setObjectId(IDfId objectId)
  {
    m_objectId = objectId;
  }

  public Object getProperty(String name)
  {
    return m_properties.get(name);
  }

  public void setProperty(String name, Object value)
  {
    m_properties.put(name, value);
  }

  public IDfEnumeration getChildren()
  {
    return IDfEnumeration.of(m_children);
  }

  public String getXMLApplicationName()
  {
    return m_xmlApplicationName;
  }

  public void setXMLApplicationName(String name)
  {
    m_xmlApplicationName = name;
  }

  public String getFileReferencedAs()
  {
    return m_fileReferencedAs;
  }

  public void setFileReferencedAs(String reference)
  {
    m_fileReferencedAs = reference;
  }

  void addChild(DfContentPackageItem child)
  {
    m_children.add(child);
  }

  void collect(List<DfContentPackageItem> items)
  {
    items.add(this);
    for (DfContentPackageItem child : m_children)
      child.collect(items);
  }

  private final DfContentPackage m_package;
  private final IDfClientServerFile m_file;
  private IDfId m_objectId;
  private final Map<String, Object> m_properties = new HashMap<String, Object>();
  private final List<DfContentPackageItem> m_children = new ArrayList<DfContentPackageItem>();
  private String m_xmlApplicationName;
  private String m_fileReferencedAs;
}
