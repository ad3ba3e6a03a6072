// Stand-in for the client host's package item: a file, properties and child items.
package com.seldevia.ucf.client.contentpackage;

import java.util.Iterator;

public interface IContentPackageItem
{
  /**
   * The item's file, or null for a placeholder.
   */
  IClientServerFile getFile();

  IContentPackage getPackage();

  /**
   * The children, each of the caller's item type; remove() drops a child.
   */
  <T extends IContentPackageItem> Iterator<T> getChildren();

  int getChildCount();

  /**
   * The value, or null when the property is not set.
   */
  IDataValue getProperty(String name);

  void setProperty(String name, IDataValue value);
}
