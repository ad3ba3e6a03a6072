// Stand-in for the host framework's signal that the user stopped processing of the current item.
package com.seldevia.ucf.common;

public class AbortCurrentProcessingException extends UCFException
{
  public AbortCurrentProcessingException()
  {
    super("AbortCurrentProcessing", (String[]) null);
  }
}
