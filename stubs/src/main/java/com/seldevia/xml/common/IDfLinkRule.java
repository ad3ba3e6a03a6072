// Stand-in for the repository client's XML application link rule.
package com.seldevia.xml.common;

public interface IDfLinkRule extends IDfMapRule
{
  IDfElementSelectionPattern getPattern();

  String getLinkTargetURI();

  String getLinkTargetName();

  boolean isNDATAEntity();
}
