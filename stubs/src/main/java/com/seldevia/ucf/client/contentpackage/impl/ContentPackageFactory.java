// Stand-in for the client host's factory of package parts: only files are asked for.
package com.seldevia.ucf.client.contentpackage.impl;

import com.seldevia.ucf.client.contentpackage.IClientServerFile;

public class ContentPackageFactory
{
  public static ContentPackageFactory getInstance()
  {
    return s_instance;
  }

  public IClientServerFile newClientServerFile()
  {
    return new ClientServerFile();
  }

  private static final class ClientServerFile implements IClientServerFile
  {
    public String getClientFilePath()
    {
      return m_clientFilePath;
    }

    public void setClientFilePath(String clientFilePath)
    {
      m_clientFilePath = clientFilePath;
    }

    private String m_clientFilePath;
  }

  private static final ContentPackageFactory s_instance = new ContentPackageFactory();
}
