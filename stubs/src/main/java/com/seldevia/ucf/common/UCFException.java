// Stand-in for the host framework's UCF exception: the error code and its formatted message.
package com.seldevia.ucf.common;

public class UCFException extends Exception
{
  public UCFException(String errorCode, String[] messageArgs, Throwable cause)
  {
    super(UCFResourceBundle.format(errorCode, messageArgs), cause);
    m_errorCode = errorCode;
  }

  public UCFException(String errorCode, String[] messageArgs)
  {
    this(errorCode, messageArgs, null);
  }

  public UCFException(String errorCode, String message)
  {
    super(message);
    m_errorCode = errorCode;
  }

  /**
   * Takes the cause's message, and its error code when the cause is a UCFException.
   */
  public UCFException(Throwable cause)
  {
    super(cause.getMessage(), cause);
    m_errorCode = cause instanceof UCFException ? ((UCFException) cause).getErrorCode() : null;
  }

  public String getErrorCode()
  {
    return m_errorCode;
  }

  private final String m_errorCode;
}
