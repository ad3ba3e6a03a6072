// Stand-in for the client host's content analysis plug-in interface: what the host calls.
package com.seldevia.ucf.client.contentanalysis;

import com.seldevia.ucf.client.contentpackage.IInboundPackageItem;
import com.seldevia.ucf.client.contentpackage.IOutboundPackageItem;
import com.seldevia.ucf.common.UCFException;

public interface IClientContentAnalysisComponent
{
  /**
   * On check-in or import: adds a child to the item for each file that its file links to.
   */
  void scan(IInboundPackageItem pkgItem) throws UCFException;

  /**
   * On check-out or export: points the links of the item's file at its children's files.
   */
  void patch(IOutboundPackageItem pkgItem) throws UCFException;
}
