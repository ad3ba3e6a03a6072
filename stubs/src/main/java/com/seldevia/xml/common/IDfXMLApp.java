// Stand-in for the repository client's XML application.
package com.seldevia.xml.common;

public interface IDfXMLApp
{
  IDfMapRule[] getMapRules();

  boolean hasLinkRule();

  boolean canAllowWIP();
}
