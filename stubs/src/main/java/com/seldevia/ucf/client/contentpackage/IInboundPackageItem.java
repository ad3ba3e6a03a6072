// Stand-in for the client host's item of a package going to the repository (check-in or import).
package com.seldevia.ucf.client.contentpackage;

public interface IInboundPackageItem extends IContentPackageItem
{
  void setProcessOLELinks(boolean processOLELinks);

  /**
   * Sets an attribute of the repository object that the item becomes.
   */
  void setAttrValue(String name, IDataValue value);
}
