// Stand-in for the repository client's test of an element's attribute value.
package com.seldevia.xml.common;

public interface IDfAttributeEqualityTest
{
  String getName();

  String getNamespaceURI();

  String getValue();
}
