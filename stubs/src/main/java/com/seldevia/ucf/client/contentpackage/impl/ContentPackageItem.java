// Stand-in for the client host's package items: one class for every item kind but check-in items.
package com.seldevia.ucf.client.contentpackage.impl;

import com.seldevia.ucf.client.contentpackage.ICheckinPackageItem;
import com.seldevia.ucf.client.contentpackage.IClientServerFile;
import com.seldevia.ucf.client.contentpackage.IContentPackage;
import com.seldevia.ucf.client.contentpackage.IContentPackageItem;
import com.seldevia.ucf.client.contentpackage.IDataValue;
import com.seldevia.ucf.client.contentpackage.IImportPackageItem;
import com.seldevia.ucf.client.contentpackage.IOutboundPackageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContentPackageItem implements IImportPackageItem, IOutboundPackageItem, IContentPackageItemInternal
{
  ContentPackageItem(IContentPackage pkg, IClientServerFile file)
  {
    m_package = pkg;
    m_file = file;
  }

  public IClientServerFile getFile()
  {
    return m_file;
  }

  public IContentPackage getPackage()
  {
    return m_package;
  }

  @SuppressWarnings("unchecked")
  public <T extends IContentPackageItem> Iterator<T> getChildren()
  {
    // Every child is a ContentPackageItem, which is each item type that callers ask for.
    return (Iterator<T>) m_children.iterator();
  }

  public int getChildCount()
  {
    return m_children.size();
  }

  public IDataValue getProperty(String name)
  {
    return m_properties.get(name);
  }

  public void setProperty(String name, IDataValue value)
  {
    m_properties.put(name, value);
  }

  public void setAttrValue(String name, IDataValue value)
  {
    m_attributes.put(name, value);
  }

  public IDataValue getAttrValue(String name)
  {
    return m_attributes.get(name);
  }

  public void setProcessOLELinks(boolean processOLELinks)
  {
    m_processOLELinks = processOLELinks;
  }

  public void setProcessDfcOLELinks(boolean processDfcOLELinks)
  {
    m_processDfcOLELinks = processDfcOLELinks;
  }

  void addChild(ContentPackageItem child)
  {
    m_children.add(child);
  }

  /**
   * An item of a check-in package.
   */
  static final class Checkin extends ContentPackageItem implements ICheckinPackageItem
  {
    Checkin(IContentPackage pkg, IClientServerFile file)
    {
      super(pkg, file);
    }
  }

  private final IContentPackage m_package;
  private final IClientServerFile m_file;
  private final List<ContentPackageItem> m_children = new ArrayList<ContentPackageItem>();
  private final Map<String, IDataValue> m_properties = new HashMap<String, IDataValue>();
  private final Map<String, IDataValue> m_attributes = new HashMap<String, IDataValue>();
  private boolean m_processOLELinks = true;
  private boolean m_processDfcOLELinks = true;
}
