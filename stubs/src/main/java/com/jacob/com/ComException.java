// Stand-in for JACOB's COM failure: an unknown ProgID or member, or a file that can't be opened.
package com.jacob.com;

public class ComException extends RuntimeException
{
  ComException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
