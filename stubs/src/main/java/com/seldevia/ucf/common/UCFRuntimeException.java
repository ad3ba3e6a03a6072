// Stand-in for the host framework's unchecked UCF exception.
package com.seldevia.ucf.common;

public class UCFRuntimeException extends RuntimeException
{
  public UCFRuntimeException(String errorCode, String[] messageArgs)
  {
    super(UCFResourceBundle.format(errorCode, messageArgs));
    m_errorCode = errorCode;
  }

  public String getErrorCode()
  {
    return m_errorCode;
  }

  private final String m_errorCode;
}
