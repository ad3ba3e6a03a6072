// Stand-in for the repository client's object type.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfPersistentObject
{
  /**
   * The attribute's value, or null when it is not set.
   */
  String getString(String attrName) throws DfException;
}
