// Stand-in for the repository client's client file type.
package com.seldevia.operations.contentpackage;

public interface IDfClientFile
{
  String getName();

  String getFullPath();
}
