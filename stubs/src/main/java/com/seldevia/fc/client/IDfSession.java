// Stand-in for the repository client's session.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfSession
{
  IDfPersistentObject getObject(IDfId id) throws DfException;

  IDfPersistentObject getDocbaseConfig() throws DfException;
}
