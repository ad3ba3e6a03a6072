// Stand-in for the client host's item of a package coming from the repository (check-out or export).
package com.seldevia.ucf.client.contentpackage;

public interface IOutboundPackageItem extends IContentPackageItem
{
}
