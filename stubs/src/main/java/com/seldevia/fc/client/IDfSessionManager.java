// Stand-in for the repository client's session manager.
package com.seldevia.fc.client;

public interface IDfSessionManager
{
  IDfSession getSession(String docbase) throws DfServiceException;

  void release(IDfSession session);
}
