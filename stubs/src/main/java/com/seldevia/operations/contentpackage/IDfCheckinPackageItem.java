// Stand-in for the repository client's check-in package item.
package com.seldevia.operations.contentpackage;

public interface IDfCheckinPackageItem extends IDfInboundPackageItem
{
}
