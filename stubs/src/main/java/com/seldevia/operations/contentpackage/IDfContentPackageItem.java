// Stand-in for the repository client's package item.
package com.seldevia.operations.contentpackage;

import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.common.IDfId;

public interface IDfContentPackageItem
{
  IDfClientServerFile getFile();

  IDfId getObjectId();

  Object getProperty(String name);

  void setProperty(String name, Object value);

  IDfEnumeration getChildren();
}
