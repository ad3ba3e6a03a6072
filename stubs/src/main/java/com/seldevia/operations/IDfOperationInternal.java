// Stand-in for the repository client's operation, as the content analysis sees it.
package com.seldevia.operations;

import com.seldevia.xml.XMLAppFactory;

public interface IDfOperationInternal
{
  XMLAppFactory getXMLAppFactory();

  IDfContentPackageItemMapInternal getContentPackageItemMap();
}
