// Stand-in for the server host's content analysis plug-in type.
package com.seldevia.ucf.server.contentanalysis;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.operations.contentpackage.IDfInboundPackageItem;
import com.seldevia.operations.contentpackage.IDfOutboundPackageItem;
import com.seldevia.ucf.common.UCFException;
import com.seldevia.ucf.server.transport.IServerSession;

public interface IServerContentAnalysisComponent
{
  void initialize(IDfSessionManager sessionMgr, String docbase, IServerSession ucfSession) throws UCFException;

  void scan(IDfInboundPackageItem pkgItem) throws UCFException;

  void patch(IDfOutboundPackageItem pkgItem) throws UCFException;
}
