// Stand-in for the repository client's pair of a file's client and server copies.
package com.seldevia.operations.contentpackage;

public interface IDfClientServerFile
{
  IDfClientFile getClientFile();

  void setClientFile(IDfClientFile file);

  IDfServerFile getServerFile();

  void setServerFile(IDfServerFile file);

  void setEntityReferenced(boolean referenced);

  void setAsEntity(boolean entity);
}
