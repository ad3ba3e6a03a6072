// Stand-in for the server host's request for a client file.
package com.seldevia.ucf.server.transport.requests.spi;

import com.seldevia.ucf.server.transport.IServerRequest;

public interface IGetFileRequest extends IServerRequest
{
  String getSourceFilePath();

  int getFileType();
}
