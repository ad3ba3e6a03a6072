// Stand-in for the repository client's entry point.
package com.seldevia.com;

import com.seldevia.operations.IDfFile;
import com.seldevia.operations.IDfXMLUtils;
import com.seldevia.operations.contentpackage.IDfContentPackageFactory;
import com.seldevia.operations.contentpackage.impl.DfContentPackageFactory;
import com.seldevia.operations.contentpackage.impl.DfFile;
import com.seldevia.xml.common.DfXMLUtils;

public class DfClientX implements IDfClientX
{
  public IDfContentPackageFactory getContentPackageFactory()
  {
    return DfContentPackageFactory.INSTANCE;
  }

  public IDfXMLUtils getXMLUtils()
  {
    return DfXMLUtils.INSTANCE;
  }

  public IDfFile getFile(String path)
  {
    return new DfFile(path);
  }
}
