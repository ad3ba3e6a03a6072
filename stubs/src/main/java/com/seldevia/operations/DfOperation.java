// Stand-in for a repository client operation: its XML applications and the items of its packages.
package com.seldevia.operations;

import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.contentpackage.impl.DfContentPackage;
import com.seldevia.operations.contentpackage.impl.DfContentPackageItem;
import com.seldevia.xml.XMLAppFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class DfOperation implements IDfOperationInternal, IDfContentPackageItemMapInternal
{
  public DfOperation(XMLAppFactory xmlAppFactory)
  {
    m_xmlAppFactory = xmlAppFactory;
  }

  public void addPackage(DfContentPackage pkg)
  {
    m_packages.add(pkg);
  }

  public XMLAppFactory getXMLAppFactory()
  {
    return m_xmlAppFactory;
  }

  public IDfContentPackageItemMapInternal getContentPackageItemMap()
  {
    return this;
  }

  public Iterator getItems(IDfId objectId)
  {
    List<DfContentPackageItem> items = new ArrayList<DfContentPackageItem>();
    for (DfContentPackage pkg : m_packages)
    {
      for (DfContentPackageItem item : pkg.getAllItems())
      {
        if (Objects.equals(objectId, item.getObjectId()))
          items.add(item);
      }
    }
    return items.iterator();
  }

  private final XMLAppFactory m_xmlAppFactory;
  private final List<DfContentPackage> m_packages = new ArrayList<DfContentPackage>();
}
