// Stand-in for JACOB's COM thread set-up: there is no COM here, so nothing to set up or release.
package com.jacob.com;

public class ComThread
{
  public static void InitSTA()
  {
  }

  public static void Release()
  {
  }
}
