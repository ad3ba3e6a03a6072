// Stand-in for the repository client's enumeration type.
package com.seldevia.fc.client;

import java.util.Iterator;

public interface IDfEnumeration
{
  boolean hasMoreElements();

  Object nextElement();

  static IDfEnumeration of(Iterable<?> values)
  {
    Iterator<?> it = values.iterator();
    return new IDfEnumeration()
    {
      public boolean hasMoreElements()
      {
        return it.hasNext();
      }

      public Object nextElement()
      {
        return it.next();
      }
    };
  }
}
