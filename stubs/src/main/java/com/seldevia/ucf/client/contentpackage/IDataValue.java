// Stand-in for the client host's typed value of an item property or attribute.
package com.seldevia.ucf.client.contentpackage;

public interface IDataValue
{
  /**
   * 2 for a string.
   */
  int getDataType();

  String asString();
}
