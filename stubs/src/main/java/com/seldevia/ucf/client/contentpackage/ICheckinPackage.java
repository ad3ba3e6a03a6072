// Stand-in for the client host's check-in package.
package com.seldevia.ucf.client.contentpackage;

public interface ICheckinPackage extends IContentPackage
{
  /**
   * Adds a child of parent with that file (a root item when parent is null).
   */
  ICheckinPackageItem add(ICheckinPackageItem parent, IClientServerFile file);

  /**
   * Adds a child of parent with the file at that client path, or with no file when it is null.
   */
  ICheckinPackageItem add(ICheckinPackageItem parent, String clientFilePath);
}
