// Stand-in for the repository client's failure to give a session.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public class DfServiceException extends DfException
{
  public DfServiceException(String messageId, String message)
  {
    super(messageId, message);
  }
}
