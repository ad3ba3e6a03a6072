// Stand-in for the repository client's error in an XML declaration, such as an unknown encoding.
package com.seldevia.xml.common;

import com.seldevia.fc.common.DfException;

public class DfXMLDeclException extends DfException
{
  public DfXMLDeclException(String messageId, String message)
  {
    super(messageId, message);
  }
}
