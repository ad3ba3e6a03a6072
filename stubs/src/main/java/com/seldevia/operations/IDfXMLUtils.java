// Stand-in for the repository client's XML utilities.
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

public interface IDfXMLUtils
{
  IDfXMLDocType getXMLDoctypeFromFile(String path) throws DfException;
}
