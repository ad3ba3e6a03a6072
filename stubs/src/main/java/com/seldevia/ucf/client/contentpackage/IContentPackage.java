// Stand-in for the client host's content package: what an item's getPackage() gives.
package com.seldevia.ucf.client.contentpackage;

public interface IContentPackage
{
}
