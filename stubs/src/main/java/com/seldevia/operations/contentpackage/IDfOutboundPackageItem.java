// Stand-in for the repository client's item of an operation that hands files out.
package com.seldevia.operations.contentpackage;

public interface IDfOutboundPackageItem extends IDfContentPackageItem
{
}
