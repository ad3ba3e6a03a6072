// Stand-in for the repository client's import package.
package com.seldevia.operations.contentpackage;

public interface IDfImportPackage extends IDfInboundPackage
{
  IDfContentPackageItem add(IDfImportPackageItem parent, IDfClientServerFile file, String reference);
}
