// Stand-in for the server host's request with its response.
package com.seldevia.ucf.server.transport;

public interface IRequestResponsePair
{
  IServerRequest getRequest();

  IServerResponse getResponse();
}
