// Stand-in for the repository client's object id: equal when the id strings are equal.
package com.seldevia.fc.common;

public class DfId implements IDfId
{
  public DfId(String id)
  {
    m_id = id;
  }

  public String getId()
  {
    return m_id;
  }

  public boolean equals(Object o)
  {
    return o instanceof IDfId && m_id.equals(((IDfId) o).getId());
  }

  public int hashCode()
  {
    return m_id.hashCode();
  }

  public String toString()
  {
    return m_id;
  }

  private final String m_id;
}
