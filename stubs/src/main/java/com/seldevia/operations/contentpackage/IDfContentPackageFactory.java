// Stand-in for the repository client's factory of package files and values.
package com.seldevia.operations.contentpackage;

public interface IDfContentPackageFactory
{
  IDfClientServerFile newClientServerFile();

  IDfClientFile newClientFile(String path);

  IDfServerFile newServerFile(String path);

  Object newDataValueAsBoolean(boolean value);
}
