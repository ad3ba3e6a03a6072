// Stand-in for the repository client's entry point type.
package com.seldevia.com;

import com.seldevia.operations.IDfFile;
import com.seldevia.operations.IDfXMLUtils;
import com.seldevia.operations.contentpackage.IDfContentPackageFactory;

public interface IDfClientX
{
  IDfContentPackageFactory getContentPackageFactory();

  IDfXMLUtils getXMLUtils();

  IDfFile getFile(String path);
}
