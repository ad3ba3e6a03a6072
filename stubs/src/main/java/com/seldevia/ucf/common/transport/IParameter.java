// Stand-in for the host framework's value in a client response.
package com.seldevia.ucf.common.transport;

public interface IParameter
{
  Object getValue();
}
