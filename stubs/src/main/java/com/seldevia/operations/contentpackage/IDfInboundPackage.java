// Stand-in for the repository client's package of an operation that brings files in.
package com.seldevia.operations.contentpackage;

import com.seldevia.fc.client.IDfEnumeration;

public interface IDfInboundPackage
{
  IDfEnumeration getRootLevelItems();
}
