// Stand-in for the server host's response from the client.
package com.seldevia.ucf.server.transport;

import com.seldevia.ucf.common.transport.IParameter;
import com.seldevia.ucf.common.transport.IResponseError;
import com.seldevia.ucf.common.transport.TransportException;

public interface IServerResponse
{
  int getErrorCount();

  IResponseError[] getErrors();

  IParameter[] getParameters();

  /**
   * Copies the file that the client sent with the response to serverPath.
   */
  void getAttachmentAsFile(String serverPath) throws TransportException;
}
