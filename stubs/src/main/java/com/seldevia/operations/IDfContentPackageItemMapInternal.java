// Stand-in for the repository client's map from object ids to an operation's package items.
package com.seldevia.operations;

import com.seldevia.fc.common.IDfId;

import java.util.Iterator;

public interface IDfContentPackageItemMapInternal
{
  /**
   * The operation's items with that object id.
   */
  Iterator getItems(IDfId objectId);
}
