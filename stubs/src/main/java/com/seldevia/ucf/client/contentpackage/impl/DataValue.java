// Stand-in for the client host's typed value: a string.
package com.seldevia.ucf.client.contentpackage.impl;

import com.seldevia.ucf.client.contentpackage.IDataValue;

public class DataValue implements IDataValue
{
  public DataValue(String value)
  {
    m_value = value;
  }

  public int getDataType()
  {
    return STRING;
  }

  public String asString()
  {
    return m_value;
  }

  private static final int STRING = 2;

  private final String m_value;
}
