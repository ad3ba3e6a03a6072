// Stand-in for the repository client's item of an inbound package.
package com.seldevia.operations.contentpackage;

public interface IDfInboundPackageItem extends IDfContentPackageItem
{
  IDfInboundPackage getPackage();

  String getXMLApplicationName();

  void setXMLApplicationName(String name);

  void setFileReferencedAs(String reference);
}
