// Stand-in for the client host's service factory: only the logger is asked for.
package com.seldevia.ucf.client;

import com.seldevia.ucf.common.UCFLogger;

public class ClientFactory
{
  public static UCFLogger getLogger()
  {
    return s_logger;
  }

  private static final UCFLogger s_logger = new UCFLogger();
}
