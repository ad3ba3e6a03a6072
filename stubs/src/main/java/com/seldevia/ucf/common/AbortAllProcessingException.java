// Stand-in for the host framework's signal that the user stopped all processing.
package com.seldevia.ucf.common;

public class AbortAllProcessingException extends UCFException
{
  public AbortAllProcessingException()
  {
    super("AbortAllProcessing", (String[]) null);
  }
}
