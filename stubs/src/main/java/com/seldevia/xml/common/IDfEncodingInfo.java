// Stand-in for the repository client's encoding of an XML file.
package com.seldevia.xml.common;

public interface IDfEncodingInfo
{
  String getMIMEEncoding();

  boolean getHasByteOrderMark();
}
