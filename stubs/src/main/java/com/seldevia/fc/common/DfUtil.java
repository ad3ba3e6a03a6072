// Stand-in for the repository client's string utilities.
package com.seldevia.fc.common;

public class DfUtil
{
  /**
   * Puts the value in single quotes, doubling the quotes inside it.
   */
  public static String toQuotedString(String value)
  {
    return "'" + value.replace("'", "''") + "'";
  }
}
