// Stand-in for JACOB's COM array, as the Office stand-in returns it: strings, indexed from 1.
package com.jacob.com;

import java.util.List;

public class SafeArray
{
  SafeArray(List<String> values)
  {
    m_values = values.toArray(new String[0]);
  }

  public int getUBound()
  {
    return m_values.length;
  }

  public Variant getVariant(int index)
  {
    return new Variant(m_values[index - 1]);
  }

  private final String[] m_values;
}
