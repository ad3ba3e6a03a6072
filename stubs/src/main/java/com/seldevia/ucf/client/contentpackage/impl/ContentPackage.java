// Stand-in for the client host's content packages: in memory, the items holding the tree.
package com.seldevia.ucf.client.contentpackage.impl;

import com.seldevia.ucf.client.contentpackage.ICheckinPackage;
import com.seldevia.ucf.client.contentpackage.ICheckinPackageItem;
import com.seldevia.ucf.client.contentpackage.IClientServerFile;
import com.seldevia.ucf.client.contentpackage.IContentPackageItem;
import com.seldevia.ucf.client.contentpackage.IImportPackage;
import com.seldevia.ucf.client.contentpackage.IImportPackageItem;
import com.seldevia.ucf.client.contentpackage.IOutboundPackageItem;

/**
 * A check-in, import or outbound package: the type of the parent item (or, for a root item, of
 * the call) tells which item is added.
 */
public class ContentPackage implements ICheckinPackage, IImportPackage
{
  public ICheckinPackageItem add(ICheckinPackageItem parent, IClientServerFile file)
  {
    return add(parent, new ContentPackageItem.Checkin(this, file));
  }

  public ICheckinPackageItem add(ICheckinPackageItem parent, String clientFilePath)
  {
    IClientServerFile file = null;
    if (clientFilePath != null)
    {
      file = ContentPackageFactory.getInstance().newClientServerFile();
      file.setClientFilePath(clientFilePath);
    }
    return add(parent, file);
  }

  public IImportPackageItem add(IImportPackageItem parent, IClientServerFile file)
  {
    return add(parent, new ContentPackageItem(this, file));
  }

  /**
   * What the host hands out on check-out or export.
   */
  public IOutboundPackageItem add(IOutboundPackageItem parent, IClientServerFile file)
  {
    return add(parent, new ContentPackageItem(this, file));
  }

  private <T extends ContentPackageItem> T add(IContentPackageItem parent, T item)
  {
    if (parent != null)
      ((ContentPackageItem) parent).addChild(item);
    return item;
  }
}
