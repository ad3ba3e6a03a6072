// Stand-in for the repository client's check-in package.
package com.seldevia.operations.contentpackage;

public interface IDfCheckinPackage extends IDfInboundPackage
{
  IDfContentPackageItem add(IDfCheckinPackageItem parent, IDfClientServerFile file, String reference);
}
