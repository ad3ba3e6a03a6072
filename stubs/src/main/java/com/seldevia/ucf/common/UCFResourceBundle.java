// Stand-in for the host framework's message bundles. No texts ship: a key is its own pattern.
package com.seldevia.ucf.common;

import java.text.MessageFormat;
import java.util.Arrays;

public class UCFResourceBundle
{
  public String getFormattedString(String key, Object[] args)
  {
    return format(key, args);
  }

  /**
   * The key used as a MessageFormat pattern with the arguments; arguments that the pattern places
   * nowhere follow it in brackets.
   */
  public static String format(String key, Object[] args)
  {
    if (key == null || args == null || args.length == 0)
      return key;
    MessageFormat format = new MessageFormat(key);
    if (format.getFormatsByArgumentIndex().length == 0)
      return key + " " + Arrays.toString(args);
    return format.format(args);
  }
}
