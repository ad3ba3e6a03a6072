// Stand-in for the client host's item of an import package.
package com.seldevia.ucf.client.contentpackage;

public interface IImportPackageItem extends IInboundPackageItem
{
}
