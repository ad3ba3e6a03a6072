// Stand-in for the server host's factory of requests to the client.
package com.seldevia.ucf.server.transport.spi;

import com.seldevia.ucf.server.transport.IServerRequest;
import com.seldevia.ucf.server.transport.requests.spi.IGetFileRequest;
import com.seldevia.ucf.server.transport.requests.spi.IGetParentPathRequest;

public interface IRequestFactory
{
  IServerRequest newIsPathAbsoluteRequest(String path);

  IServerRequest newGetCanonicalPathRequest(String path);

  IServerRequest newGetCanonicalPathRequest(String parentPath, String childPath);

  IGetParentPathRequest newGetParentPathRequest(String path);

  IGetFileRequest newGetFileRequest(String path);

  IGetFileRequest newGetFileRequest(String path, int fileType);
}
