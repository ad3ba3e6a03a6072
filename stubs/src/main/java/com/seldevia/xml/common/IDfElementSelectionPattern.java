// Stand-in for the repository client's pattern that selects elements.
package com.seldevia.xml.common;

public interface IDfElementSelectionPattern
{
  IDfElementTest getElement();

  /**
   * Null when the pattern sets no position.
   */
  IDfOccurrenceRule getOccurrenceRule();

  /**
   * Null when the pattern tests no attribute.
   */
  IDfAttributeEqualityTest[] getAttrs();

  /**
   * Null when the pattern sets no parent or ancestor.
   */
  IDfContextRule getContextRule();

  interface IDfElementTest
  {
    String getTagname();

    String getNamespaceURI();
  }

  interface IDfOccurrenceRule
  {
    int getPosition();
  }

  interface IDfContextRule
  {
    IDfElementSelectionPattern getParent();

    IDfElementSelectionPattern getAncestor();
  }
}
