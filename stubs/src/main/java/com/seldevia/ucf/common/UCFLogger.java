// Stand-in for the host framework's logger, over java.util.logging.
package com.seldevia.ucf.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UCFLogger
{
  public void debug(Object source, String message, Object[] args, Throwable t)
  {
    log(Level.FINE, source, message, args, t);
  }

  public void info(Object source, String message, Object[] args, Throwable t)
  {
    log(Level.INFO, source, message, args, t);
  }

  public void warn(Object source, String message, Object[] args, Throwable t)
  {
    log(Level.WARNING, source, message, args, t);
  }

  private void log(Level level, Object source, String message, Object[] args, Throwable t)
  {
    Logger logger = Logger.getLogger(source == null ? "ucf" : source.getClass().getName());
    if (logger.isLoggable(level))
      logger.log(level, UCFResourceBundle.format(message, args), t);
  }
}
