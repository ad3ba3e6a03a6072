// Stand-in for the repository client's pair of a file's client and server copies.
package com.seldevia.operations.contentpackage.impl;

import com.seldevia.operations.contentpackage.IDfClientFile;
import com.seldevia.operations.contentpackage.IDfClientServerFile;
import com.seldevia.operations.contentpackage.IDfServerFile;

public class DfClientServerFile implements IDfClientServerFile
{
  public IDfClientFile getClientFile()
  {
    return m_clientFile;
  }

  public void setClientFile(IDfClientFile file)
  {
    m_clientFile = file;
  }

  public IDfServerFile getServerFile()
  {
    return m_serverFile;
  }

  public void setServerFile(IDfServerFile file)
  {
    m_serverFile = file;
  }

  public void setEntityReferenced(boolean referenced)
  {
    m_entityReferenced = referenced;
  }

  public void setAsEntity(boolean entity)
  {
    m_asEntity = entity;
  }

  private IDfClientFile m_clientFile;
  private IDfServerFile m_serverFile;
  private boolean m_entityReferenced;
  private boolean m_asEntity;
}
