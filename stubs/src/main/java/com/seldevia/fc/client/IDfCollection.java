// Stand-in for the repository client's query result.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfCollection
{
  boolean next() throws DfException;

  String getString(String attrName) throws DfException;

  void close() throws DfException;
}
