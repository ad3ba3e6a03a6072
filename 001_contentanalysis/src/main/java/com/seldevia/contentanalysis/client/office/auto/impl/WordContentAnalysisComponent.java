package com.seldevia.contentanalysis.client.office.auto.impl;

import com.seldevia.contentanalysis.office.auto.IOfficeContentHandler;
import com.seldevia.contentanalysis.office.auto.impl.WordContentHandler;
import com.seldevia.ucf.client.contentanalysis.IClientContentAnalysisComponent;

/**
 * Client content analysis component for Word files.
 * Scans the content file for external links and patches them.
 */
public final class WordContentAnalysisComponent extends BaseOfficeContentAnalysisComponent implements IClientContentAnalysisComponent
{
  // Word Compound Architecture versions
  private static final String COMPOUND_ARCHITECTURE_VERSION_CURRENT = "OLE 2.0/CD 6.5";
  private static final String COMPOUND_ARCHITECTURE_VERSION_4_2 = "OLE 2.0/CD 4.2";
  private static final String COMPOUND_ARCHITECTURE_VERSION_4_1 = "OLE 2.0/CD 4.1";
  /**
   * Shape links are skipped for 4.1 documents and field links are skipped for 4.0 documents.
   */
  private static final String COMPOUND_ARCHITECTURE_VERSION_4_0 = "OLE 2.0/CD 4.0";

  // Uses 4.2 until Word 2007 picture links are found
  private String m_currentCompoundArchitecture = COMPOUND_ARCHITECTURE_VERSION_4_2;

  // Overrides BaseOfficeContentAnalysisComponent
  //
  protected IOfficeContentHandler newContentHandler()
  {
    return new WordContentHandler();
  }
  
  // Overrides BaseOfficeContentAnalysisComponent
  //
  protected void setCompatibilityOptions(IOfficeContentHandler handler, String compoundArchitectureVersion)
  {
    // With a null version, the handler's own defaults are left unchanged.
    if (compoundArchitectureVersion != null)
    {
      WordContentHandler wordHandler = (WordContentHandler) handler;

      // Enable shape link processing, as long as we're not reading a 4.1 version document
      wordHandler.setHandleShapeLinks(!compoundArchitectureVersion.equals(COMPOUND_ARCHITECTURE_VERSION_4_1));

        // Enable field link processing, as long as we're not reading a 4.0 version document
      wordHandler.setHandleFieldLinks(!compoundArchitectureVersion.equals(COMPOUND_ARCHITECTURE_VERSION_4_0));
    }
  }

  // Overrides BaseOfficeContentAnalysisComponent
  //
  protected void getCompatibilityOptionResults(IOfficeContentHandler handler)
  {
    WordContentHandler wordHandler = (WordContentHandler) handler;

    // If the document contains Word 2007 picture links, use this Compound Architecture version
    if (wordHandler.getWord2007PictureLinksFound())
    {
      // This is instance state that is never reset here. Once picture links are found, every later
      // scan by the same instance stamps 6.5.
      m_currentCompoundArchitecture = COMPOUND_ARCHITECTURE_VERSION_CURRENT;
    }
  }

  // Overrides BaseOfficeContentAnalysisComponent
  //
  protected String getCurrentCompoundArchitectureVersion()
  {
    // Returns either 4.2 or 6.5, depending on earlier scans by this instance.
    return m_currentCompoundArchitecture;
  }

  // Overrides BaseOfficeContentAnalysisComponent
  //
  protected boolean isCompoundArchitectureVersionSupported(String version)
  {
    if (version == null)
      return false;
    // 6.5, 4.2, 4.1 and 4.0 are accepted regardless of the current value.
    return (version.equals(getCurrentCompoundArchitectureVersion()) || version.equals(COMPOUND_ARCHITECTURE_VERSION_CURRENT)
        || version.equals(COMPOUND_ARCHITECTURE_VERSION_4_2) || version.equals(COMPOUND_ARCHITECTURE_VERSION_4_1) || version
        .equals(COMPOUND_ARCHITECTURE_VERSION_4_0));

  }

}
