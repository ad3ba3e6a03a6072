// Stand-in for the repository client's file type.
package com.seldevia.operations;

public interface IDfFile
{
  String getName();

  String getFullPath();
}
