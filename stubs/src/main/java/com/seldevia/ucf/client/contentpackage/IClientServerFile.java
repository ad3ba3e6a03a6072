// Stand-in for the client host's file of a package item, as the client sees it.
package com.seldevia.ucf.client.contentpackage;

public interface IClientServerFile
{
  String getClientFilePath();

  void setClientFilePath(String clientFilePath);
}
