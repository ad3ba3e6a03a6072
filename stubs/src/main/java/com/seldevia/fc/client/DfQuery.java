// Stand-in for the repository client's query: evaluates "select a, b from TYPE where attr='value'"
// over the repository's objects of that type. Other queries are refused.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DfQuery implements IDfQuery
{
  public void setDQL(String dql)
  {
    m_dql = dql;
  }

  public IDfCollection execute(IDfSession session, int queryType) throws DfException
  {
    Matcher m = SELECT.matcher(m_dql);
    if (!m.matches())
      throw new DfException("DM_QUERY_E_SYNTAX", m_dql);
    String[] columns = m.group(1).trim().split("\\s*,\\s*");
    String whereAttr = m.group(3);
    String whereValue = m.group(4).replace("''", "'");
    Iterator<DfSysObject> rows = ((DfRepository) session).getObjects(m.group(2)).stream()
        .filter(o -> whereValue.equals(o.getString(whereAttr))).iterator();
    return new IDfCollection()
    {
      public boolean next()
      {
        m_row = rows.hasNext() ? rows.next() : null;
        return m_row != null;
      }

      public String getString(String attrName) throws DfException
      {
        if (m_row == null || !java.util.Arrays.asList(columns).contains(attrName))
          throw new DfException("DM_QUERY_E_NOT_ATTRIBUTE", attrName);
        return m_row.getString(attrName);
      }

      public void close()
      {
      }

      private DfSysObject m_row;
    };
  }

  private String m_dql;

  private static final Pattern SELECT = Pattern.compile(
      "(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s*=\\s*'((?:[^']|'')*)'\\s*");
}
