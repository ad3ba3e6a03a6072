// Stand-in for the repository client's content packages, in memory. A plain DfContentPackage holds
// the items of an outbound operation; Checkin and Import are the inbound kinds.
package com.seldevia.operations.contentpackage.impl;

import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.contentpackage.IDfCheckinPackage;
import com.seldevia.operations.contentpackage.IDfCheckinPackageItem;
import com.seldevia.operations.contentpackage.IDfClientServerFile;
import com.seldevia.operations.contentpackage.IDfContentPackageItem;
import com.seldevia.operations.contentpackage.IDfImportPackage;
import com.seldevia.operations.contentpackage.IDfImportPackageItem;
import com.seldevia.operations.contentpackage.IDfInboundPackage;

import java.util.ArrayList;
import java.util.List;

public class DfContentPackage implements IDfInboundPackage
{
  public DfContentPackageItem addRootItem(IDfClientServerFile file, IDfId objectId)
  {
    DfContentPackageItem item = new DfContentPackageItem(this, file, objectId);
    m_rootItems.add(item);
    return item;
  }

  /**
   * Adds a child referenced as reference in the parent's file.
   */
  public DfContentPackageItem addItem(IDfContentPackageItem parent, IDfClientServerFile file, String reference)
  {
    DfContentPackageItem item = new DfContentPackageItem(this, file, null);
    item.setFileReferencedAs(reference);
    ((DfContentPackageItem) parent).addChild(item);
    return item;
  }

  public IDfEnumeration getRootLevelItems()
  {
    return IDfEnumeration.of(m_rootItems);
  }

  /**
   * The root items and all their descendants.
   */
  public List<DfContentPackageItem> getAllItems()
  {
    List<DfContentPackageItem> items = new ArrayList<DfContentPackageItem>();
    for (DfContentPackageItem root : m_rootItems)
      root.collect(items);
    return items;
  }

  public static class Checkin extends DfContentPackage implements IDfCheckinPackage
  {
    public IDfContentPackageItem add(IDfCheckinPackageItem parent, IDfClientServerFile file, String reference)
    {
      return addItem(parent, file, reference);
    }
  }

  public static class Import extends DfContentPackage implements IDfImportPackage
  {
    public IDfContentPackageItem add(IDfImportPackageItem parent, IDfClientServerFile file, String reference)
    {
      return addItem(parent, file, reference);
    }
  }

  private final List<DfContentPackageItem> m_rootItems = new ArrayList<DfContentPackageItem>();
}
