// Stand-in for the repository client's description of an XML application.
package com.seldevia.xml;

import com.seldevia.xml.common.IDfXMLApp;

public interface IXMLAppInfo
{
  IDfXMLApp getApp();

  /**
   * The file name of the application's DTD or schema.
   */
  String getGrammarName();
}
