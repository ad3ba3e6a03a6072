// Stand-in for the repository client's import package item.
package com.seldevia.operations.contentpackage;

public interface IDfImportPackageItem extends IDfInboundPackageItem
{
}
