// Stand-in for the repository client's string utilities.
package com.seldevia.fc.common;

public class DfUtil
{
  /**
   * Replaces every occurrence of searchFor.
   */
  public static String searchAndReplace(String source, String searchFor, String replaceWith)
  {
    return source.replace(searchFor, replaceWith);
  }

  /**
   * Puts the value in single quotes, doubling the quotes inside it.
   */
  public static String toQuotedString(String value)
  {
    return "'" + value.replace("'", "''") + "'";
  }
}
