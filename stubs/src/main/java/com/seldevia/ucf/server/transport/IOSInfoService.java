// Stand-in for the server host's view of the client's operating system.
package com.seldevia.ucf.server.transport;

public interface IOSInfoService
{
  boolean isOSWindows();

  boolean isOSMacintosh();
}
