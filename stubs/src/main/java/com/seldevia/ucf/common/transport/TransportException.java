// Stand-in for the host framework's failure of a request sent to the client.
package com.seldevia.ucf.common.transport;

import com.seldevia.ucf.common.UCFException;

public class TransportException extends UCFException
{
  public TransportException(Throwable cause)
  {
    super(cause);
  }
}
