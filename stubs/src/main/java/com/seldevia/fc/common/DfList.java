// Stand-in for the repository client's list, over an ArrayList.
package com.seldevia.fc.common;

import java.util.ArrayList;
import java.util.List;

public class DfList implements IDfList
{
  public int getCount()
  {
    return m_values.size();
  }

  public Object get(int index)
  {
    return m_values.get(index);
  }

  public String getString(int index)
  {
    return (String) m_values.get(index);
  }

  public void append(Object value)
  {
    m_values.add(value);
  }

  private final List<Object> m_values = new ArrayList<Object>();
}
