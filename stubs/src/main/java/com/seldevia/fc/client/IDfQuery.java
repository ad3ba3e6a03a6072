// Stand-in for the repository client's query type.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfQuery
{
  void setDQL(String dql);

  IDfCollection execute(IDfSession session, int queryType) throws DfException;
}
