// Stand-in for the repository client's outbound package item, internal view.
package com.seldevia.operations.contentpackage.impl;

import com.seldevia.operations.contentpackage.IDfOutboundPackageItem;

public interface IDfOutboundPackageItemInternal extends IDfOutboundPackageItem
{
  String getXMLApplicationName();
}
