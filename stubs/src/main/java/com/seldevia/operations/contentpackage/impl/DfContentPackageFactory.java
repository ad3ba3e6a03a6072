// Stand-in for the repository client's factory of package files and values.
package com.seldevia.operations.contentpackage.impl;

import com.seldevia.operations.contentpackage.IDfClientFile;
import com.seldevia.operations.contentpackage.IDfClientServerFile;
import com.seldevia.operations.contentpackage.IDfContentPackageFactory;
import com.seldevia.operations.contentpackage.IDfServerFile;

public class DfContentPackageFactory implements IDfContentPackageFactory
{
  public static final DfContentPackageFactory INSTANCE = new DfContentPackageFactory();

  public IDfClientServerFile newClientServerFile()
  {
    return new DfClientServerFile();
  }

  public IDfClientFile newClientFile(String path)
  {
    return new DfFile(path);
  }

  public IDfServerFile newServerFile(String path)
  {
    return new DfFile(path);
  }

  public Object newDataValueAsBoolean(boolean value)
  {
    return Boolean.valueOf(value);
  }
}
