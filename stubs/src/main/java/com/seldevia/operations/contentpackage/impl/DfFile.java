// Stand-in for the repository client's file objects: a path on this machine.
package com.seldevia.operations.contentpackage.impl;

import com.seldevia.operations.IDfFile;
import com.seldevia.operations.contentpackage.IDfClientFile;
import com.seldevia.operations.contentpackage.IDfServerFile;

import java.io.File;

public class DfFile implements IDfFile, IDfClientFile, IDfServerFile
{
  public DfFile(String path)
  {
    m_path = path;
  }

  public String getName()
  {
    return new File(m_path).getName();
  }

  public String getFullPath()
  {
    return m_path;
  }

  public void setMacResourcePath(String path)
  {
    m_macResourcePath = path;
  }

  private final String m_path;
  private String m_macResourcePath;
}
