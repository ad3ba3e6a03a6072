// Stand-in for the server host's service factory: the logger and the message bundles.
package com.seldevia.ucf.server;

import com.seldevia.ucf.common.UCFLogger;
import com.seldevia.ucf.common.UCFResourceBundle;

import java.util.Locale;

public class ServerFactory
{
  public static UCFLogger getLogger()
  {
    return s_logger;
  }

  public static UCFResourceBundle getErrorResourceBundle()
  {
    return s_bundle;
  }

  public static UCFResourceBundle getNotificationResourceBundle(Locale locale)
  {
    return s_bundle;
  }

  private static final UCFLogger s_logger = new UCFLogger();
  private static final UCFResourceBundle s_bundle = new UCFResourceBundle();
}
