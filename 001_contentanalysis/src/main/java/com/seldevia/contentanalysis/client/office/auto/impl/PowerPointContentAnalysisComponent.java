package com.seldevia.contentanalysis.client.office.auto.impl;

import com.seldevia.contentanalysis.office.auto.IOfficeContentHandler;
import com.seldevia.contentanalysis.office.auto.impl.PowerPointContentHandler;
import com.seldevia.ucf.client.contentanalysis.IClientContentAnalysisComponent;

/**
 * Client content analysis component for PowerPoint files.
 * Scans the content file for external links and patches them.
 */
public final class PowerPointContentAnalysisComponent extends BaseOfficeContentAnalysisComponent implements IClientContentAnalysisComponent
{
  // PowerPoint Compound Architecture versions
  private static final String COMPOUND_ARCHITECTURE_VERSION_CURRENT = "OLE 2.0/CD 4.0";

  // Overrides BaseOfficeContentAnalysisComponent
  //
  protected IOfficeContentHandler newContentHandler()
  {
    // PowerPoint keeps the base no-op compatibility options, so scan and patch use the handler's
    // defaults.
    return new PowerPointContentHandler();
  }

  // Overrides BaseOfficeContentAnalysisComponent
  //
  protected String getCurrentCompoundArchitectureVersion()
  {
    return COMPOUND_ARCHITECTURE_VERSION_CURRENT;
  }

  // Overrides BaseOfficeContentAnalysisComponent
  //
  protected boolean isCompoundArchitectureVersionSupported(String version)
  {
    // Only 4.0 is accepted, and null is rejected.
    return (version != null && version.equals(getCurrentCompoundArchitectureVersion()));
  }
}
