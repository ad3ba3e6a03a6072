// Stand-in for the client host's own view of a package item.
package com.seldevia.ucf.client.contentpackage.impl;

import com.seldevia.ucf.client.contentpackage.IContentPackageItem;
import com.seldevia.ucf.client.contentpackage.IDataValue;

public interface IContentPackageItemInternal extends IContentPackageItem
{
  void setProcessDfcOLELinks(boolean processDfcOLELinks);

  /**
   * The attribute set with setAttrValue, which the host stores on the repository object; null when
   * it is not set.
   */
  IDataValue getAttrValue(String name);
}
