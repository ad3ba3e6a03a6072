// Stand-in for the client host's item of a check-in package.
package com.seldevia.ucf.client.contentpackage;

public interface ICheckinPackageItem extends IInboundPackageItem
{
}
