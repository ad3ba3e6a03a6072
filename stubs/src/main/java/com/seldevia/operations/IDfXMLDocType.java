// Stand-in for the repository client's summary of an XML file's prolog and root.
package com.seldevia.operations;

public interface IDfXMLDocType
{
  /**
   * The data of an xml-application processing instruction before the root, or null.
   */
  String getXMLApplication();

  String getDTDSystemId();

  String getSchema();

  String getRootElement();
}
