// Stand-in for the server host's session with the client.
package com.seldevia.ucf.server.transport;

import com.seldevia.ucf.common.transport.TransportException;
import com.seldevia.ucf.server.transport.spi.IRequestFactory;

import java.io.File;
import java.util.Locale;

public interface IServerSession
{
  IClientProxyFactory getClientProxyFactory();

  IRequestFactory getRequestFactory();

  void addRequest(IServerRequest request);

  /**
   * Runs the queued requests in order and empties the queue.
   */
  IRequestResponseIterator execute() throws TransportException;

  File getTempWorkingDir();

  INotificationMonitor getNotificationMonitor();

  Locale getClientLocale();
}
