// Stand-in for the server host's services of the client.
package com.seldevia.ucf.server.transport;

public interface IClientProxyFactory
{
  IOSInfoService getOSInfoService();
}
