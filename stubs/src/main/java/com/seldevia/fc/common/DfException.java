// Stand-in for the repository client's exception: a message id and a message.
package com.seldevia.fc.common;

public class DfException extends Exception
{
  public DfException(String messageId, String message)
  {
    super(message);
    m_messageId = messageId;
  }

  public DfException(String messageId, Throwable cause)
  {
    super(cause.getMessage(), cause);
    m_messageId = messageId;
  }

  public String getMessageId()
  {
    return m_messageId;
  }

  private final String m_messageId;
}
