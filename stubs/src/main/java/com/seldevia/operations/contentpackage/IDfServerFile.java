// Stand-in for the repository client's server file type.
package com.seldevia.operations.contentpackage;

public interface IDfServerFile
{
  String getFullPath();

  void setMacResourcePath(String path);
}
