// Stand-in for the host framework's error in a client response.
package com.seldevia.ucf.common.transport;

public interface IResponseError
{
  String getCode();

  String getMessage();
}
