// Stand-in for the client host's import package.
package com.seldevia.ucf.client.contentpackage;

public interface IImportPackage extends IContentPackage
{
  /**
   * Adds a child of parent with that file (a root item when parent is null).
   */
  IImportPackageItem add(IImportPackageItem parent, IClientServerFile file);
}
