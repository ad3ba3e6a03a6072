/*
 * Plugs the Excel handler and Excel version rules into the shared scan and patch flow. Scans stamp
 * documents with version 6.0, and patching accepts 6.0 or 4.0.
 */
package com.seldevia.contentanalysis.client.office.auto.impl;

import com.seldevia.contentanalysis.office.auto.IOfficeContentHandler;
import com.seldevia.contentanalysis.office.auto.impl.ExcelContentHandler;
import com.seldevia.ucf.client.contentanalysis.IClientContentAnalysisComponent;

/**
 * Client content analysis component for Excel files.
 * Scans the content file for external links and patches them.
 */
public final class ExcelContentAnalysisComponent extends BaseOfficeContentAnalysisComponent implements IClientContentAnalysisComponent
{
  // Excel Compound Architecture versions
  private static final String COMPOUND_ARCHITECTURE_VERSION_CURRENT = "OLE 2.0/CD 6.0";
  private static final String COMPOUND_ARCHITECTURE_VERSION_4_0 = "OLE 2.0/CD 4.0";

  // Overrides BaseOfficeContentAnalysisComponent
  //
  protected IOfficeContentHandler newContentHandler()
  {
    return new ExcelContentHandler();
  }

  // Overrides BaseOfficeContentAnalysisComponent
  //
  protected void setCompatibilityOptions(IOfficeContentHandler handler, String compoundArchitectureVersion)
  {
    ExcelContentHandler excelHandler = (ExcelContentHandler) handler;
    // Scan passes the current 6.0 version, so OLE links are handled; in patch, only a document
    // stamped 4.0 turns them off, and any other value, null included, leaves them on.
    excelHandler.setHandleOLELinks(!COMPOUND_ARCHITECTURE_VERSION_4_0.equals(compoundArchitectureVersion));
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
    if (version == null)
      return false;
    // Only reached for OLE 2.0 family versions; "OLE 2.0/CD 5.0" returns false here, which makes
    // patching throw the incompatible-version error.
    return (version.equals(getCurrentCompoundArchitectureVersion()) || version.equals(COMPOUND_ARCHITECTURE_VERSION_4_0));

  }

}
