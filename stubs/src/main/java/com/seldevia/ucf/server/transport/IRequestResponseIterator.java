// Stand-in for the server host's responses of an execute, in request order.
package com.seldevia.ucf.server.transport;

public interface IRequestResponseIterator
{
  boolean hasNext();

  IRequestResponsePair next();
}
