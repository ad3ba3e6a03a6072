// Stand-in for the repository client's list type.
package com.seldevia.fc.common;

public interface IDfList
{
  int getCount();

  Object get(int index);

  String getString(int index);

  void append(Object value);
}
