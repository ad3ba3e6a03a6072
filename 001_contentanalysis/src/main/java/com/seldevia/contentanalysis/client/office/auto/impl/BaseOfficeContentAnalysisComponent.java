package com.seldevia.contentanalysis.client.office.auto.impl;

import com.seldevia.contentanalysis.client.office.auto.MessageCodes;
import com.seldevia.contentanalysis.office.auto.ExternalLink;
import com.seldevia.contentanalysis.office.auto.IOfficeContentHandler;
import com.seldevia.contentanalysis.office.auto.OfficeNotInstalledException;
import com.seldevia.contentanalysis.office.auto.OfficeVersionNotSupportedException;
import com.seldevia.contentanalysis.office.auto.impl.BaseOfficeContentHandler;
import com.seldevia.ucf.client.ClientFactory;
import com.seldevia.ucf.client.contentanalysis.BaseClientContentAnalysisComponent;
import com.seldevia.ucf.client.contentanalysis.IClientContentAnalysisComponent;
import com.seldevia.ucf.client.contentpackage.ICheckinPackage;
import com.seldevia.ucf.client.contentpackage.ICheckinPackageItem;
import com.seldevia.ucf.client.contentpackage.IClientServerFile;
import com.seldevia.ucf.client.contentpackage.IContentPackageItem;
import com.seldevia.ucf.client.contentpackage.IDataValue;
import com.seldevia.ucf.client.contentpackage.IImportPackage;
import com.seldevia.ucf.client.contentpackage.IImportPackageItem;
import com.seldevia.ucf.client.contentpackage.IInboundPackageItem;
import com.seldevia.ucf.client.contentpackage.IOutboundPackageItem;
import com.seldevia.ucf.client.contentpackage.impl.ContentPackageFactory;
import com.seldevia.ucf.client.contentpackage.impl.DataValue;
import com.seldevia.ucf.client.contentpackage.impl.IContentPackageItemInternal;
import com.seldevia.ucf.common.UCFException;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for Office content analysis components.
 */
public abstract class BaseOfficeContentAnalysisComponent extends BaseClientContentAnalysisComponent implements IClientContentAnalysisComponent
{
  /**
   * Placeholder children created for temporary patch files carry this property instead of a client
   * file.
   */
  private static final String CONTAINMENT_ID_PROPERTY_NAME = "containment_id";
  /**
   * A parsed containment id must start with this prefix and be exactly CONTAINMENT_ID_LENGTH
   * characters long.
   */
  private static final String CONTAINMENT_ID_RANGE = "05";
  private static final int CONTAINMENT_ID_LENGTH = 16;

  private static final String EXTENSION_PROPERTY_NAME = "extension";

  /**
   * parseTemporaryPatchFilename only recognizes files whose names start with this prefix and have
   * an extension.
   */
  private static final String TEMPORARY_PATCH_FILENAME_PREFIX = "_DCTM_";

  private static final String COMPOUND_ARCHITECTURE_ATTR_NAME = "a_compound_architecture";

  /**
   * Items whose version does not start with this family are skipped by patch rather than rejected.
   */
  private static final String COMPOUND_ARCHITECTURE_VERSION_FAMILY = "OLE 2.0";

  // Overrides BaseClientContentAnalysisComponent
  //
  public void scan(IInboundPackageItem pkgItem) throws UCFException
  {
    // Get the file path
    String filename = pkgItem.getFile().getClientFilePath();
    ClientFactory.getLogger().debug(this, "Scanning: " + filename, null, null);

    IOfficeContentHandler handler = createAndInitializeContentHandler();

    // A file being scanned has no stored version yet, so the options come from this component's
    // current version.
    setCompatibilityOptions(handler, getCurrentCompoundArchitectureVersion());

    try
    {
      try
      {
        // Scan for external links
        handler.scan(filename);

        // This must run before processScannedLinks, because a subclass may change the current
        // version that is then stamped on the item.
        getCompatibilityOptionResults(handler);

        processScannedLinks(pkgItem, handler.getExternalLinks());
      }
      finally
      {
        // The handler is released even when the scan fails.
        handler.deinitialize();
      }
    }
    catch (Throwable e)
    {
      // Any Throwable, runtime errors included, reaches the caller as a UCFException with the
      // original cause attached.
      throwUCFException("UCF_E_UNKOWN_ERROR", new String[0], e);
    }
  }

  // Overrides BaseClientContentAnalysisComponent
  //
  public void patch(IOutboundPackageItem pkgItem) throws UCFException
  {
    // Don't do anything if there are no children
    if (pkgItem.getChildCount() < 1)
      return;

    // Get the Compound Architecture version of the file, which is either null or a string of the form:
    //   <version family> "/CD " <version # #>
    String compoundArchitectureVersion = getCompoundArchitectureVersion(pkgItem);

    // Check if the Compound Architecture version is supported
    if (!checkCompoundArchitectureVersion(compoundArchitectureVersion))
      return;

    // The handler is created only after the version checks pass, so skipped items never start one.
    IOfficeContentHandler handler = createAndInitializeContentHandler();

    String filename = pkgItem.getFile().getClientFilePath();
    ClientFactory.getLogger().debug(this, "Patching: " + filename, null, null);

    List<ExternalLink> patchLinks = new LinkedList<ExternalLink>();
    List<File> temporaryPatchFiles = new LinkedList<File>();
    try
    {
      // Placeholder files are recorded in temporaryPatchFiles as soon as they are created, so the
      // finally block can remove them even if a later child fails.
      try
      {
        extractLinksFromChildren(pkgItem, patchLinks, temporaryPatchFiles, handler);
      }
      catch (Throwable e)
      {
        // The inner patch releases the handler; a child that fails before it is reached releases it
        // here.
        handler.deinitialize();
        throw e;
      }
      patch(filename, patchLinks, compoundArchitectureVersion, handler);
    }
    finally
    {
      // Delete the empty files once we're done patching
      for (File tempFile : temporaryPatchFiles)
      {
        // The delete result is ignored, and this cleanup runs whether or not patching succeeded.
        tempFile.delete();
      }
    }
  }

  /**
   * Clears the package item of its existing children.
   * If there are detected links, then a child will be created for each.
   */
  private void processScannedLinks(IInboundPackageItem pkgItem, List<ExternalLink> foundLinks) throws UCFException
  {
    // Remove existing children
    Iterator<IInboundPackageItem> iChildItem = pkgItem.getChildren();
    // Every scan rebuilds the children from scratch, so children from a previous scan do not
    // accumulate.
    while (iChildItem.hasNext())
    {
      iChildItem.next();
      iChildItem.remove();
    }

    // Disable OLE processing on the parent
    pkgItem.setProcessOLELinks(false);

    // When no links are found, the item keeps no children and gets no version attribute, so a
    // later patch returns early.
    if (!foundLinks.isEmpty())
    {
      // Get the current Compound Architecture version string
      IDataValue value = new DataValue(getCurrentCompoundArchitectureVersion());
      pkgItem.setAttrValue(COMPOUND_ARCHITECTURE_ATTR_NAME, value);

      for (ExternalLink externalLink : foundLinks)
      {
        String linkPath = externalLink.getPath();
        IClientServerFile linkedClientServerFile = ContentPackageFactory.getInstance().newClientServerFile();
        linkedClientServerFile.setClientFilePath(linkPath);

        Object packageItem;
        if (pkgItem instanceof ICheckinPackageItem)
        {
          ICheckinPackage pkg = (ICheckinPackage) pkgItem.getPackage();
          // A link to a temporary patch file becomes a placeholder child holding only the
          // containment id. extractLinksFromChildren recreates that file before patching.
          String containmentId = parseTemporaryPatchFilename(new File(linkPath).getName());
          if (containmentId != null)
          {
            packageItem = pkg.add((ICheckinPackageItem) pkgItem, (String) null);
            ((IContentPackageItem) packageItem).setProperty(CONTAINMENT_ID_PROPERTY_NAME, new DataValue(containmentId));
          }
          else
          {
            packageItem = pkg.add((ICheckinPackageItem) pkgItem, linkedClientServerFile);
          }
        }
        else
        {
          // Any item that is not a check-in item must be an import item, or this cast fails.
          IImportPackage pkg = (IImportPackage) pkgItem.getPackage();
          packageItem = pkg.add((IImportPackageItem) pkgItem, linkedClientServerFile);
        }
        // Disable DFC OLE link processing on the new child
        ((IContentPackageItemInternal) packageItem).setProcessDfcOLELinks(false);
      }
    }
  }

  private void extractLinksFromChildren(IOutboundPackageItem pkgItem, List<ExternalLink> patchLinks, List<File> temporaryEmptyPatchFiles,
      IOfficeContentHandler handler) throws UCFException
  {
    Iterator<IOutboundPackageItem> iChildItem = pkgItem.getChildren();
    while (iChildItem.hasNext())
    {
      IOutboundPackageItem childItem = iChildItem.next();
      String linkPath;
      IClientServerFile file = childItem.getFile();
      // A child without a file is a placeholder created during scan.
      if (file == null)
      {
        // This is a fake item so create the patch file and use that
        IDataValue containmentIdValue = childItem.getProperty(CONTAINMENT_ID_PROPERTY_NAME);
        IDataValue extensionValue = childItem.getProperty(EXTENSION_PROPERTY_NAME);
        // Data type 2 is a string value
        if (containmentIdValue == null || containmentIdValue.getDataType() != 2 || extensionValue == null
            || extensionValue.getDataType() != 2)
        {
          // The call always throws, so both property values are non-null strings past this point.
          throwUCFException("UCF_E_INVALID_FILE_PATH", null, null);
        }
        // The recreated file sits in the same folder as the document being patched.
        File parentFolder = new File(pkgItem.getFile().getClientFilePath()).getParentFile();
        File linkFile = createTemporaryEmptyPatchFile(handler, parentFolder, containmentIdValue.asString());
        temporaryEmptyPatchFiles.add(linkFile);
        linkPath = linkFile.getAbsolutePath();
      }
      else
      {
        // It is an actual file so make sure it exists
        linkPath = file.getClientFilePath();
        File linkFile = new File(linkPath);
        // A real linked file must exist on the client, or patching stops before any link is
        // changed.
        if (!linkFile.exists())
        {
          throwUCFException("UCF_E_INVALID_FILE_PATH", new String[] { linkPath }, null);
        }
      }
      patchLinks.add(new ExternalLink(linkPath));
    }
  }

  private void patch(String filename, List<ExternalLink> patchLinks, String compoundArchitectureVersion, IOfficeContentHandler handler)
      throws UCFException
  {
    // Options follow the version stored on the item, not the current version.
    setCompatibilityOptions(handler, compoundArchitectureVersion);

    SetWritableFile patchFile = new SetWritableFile(filename);
    // Ensure the file is writable
    boolean fileWasReadOnly = !patchFile.canWrite();
    // The read-only flag is cleared only for the duration of the patch. The finally block restores
    // it even on failure.
    if (fileWasReadOnly)
      patchFile.setWritable(true);

    try
    {
      try
      {
        handler.setExternalLinks(patchLinks);
        handler.patchLinks(filename);
      }
      finally
      {
        handler.deinitialize();
      }
    }
    catch (Throwable e)
    {
      throwUCFException("UCF_E_UNKOWN_ERROR", null, e);
    }
    finally
    {
      if (fileWasReadOnly)
        patchFile.setWritable(false);
    }
  }

  private File createTemporaryEmptyPatchFile(IOfficeContentHandler handler, File parentFolder, String containmentId)
  {
    StringBuffer linkFilename = new StringBuffer(TEMPORARY_PATCH_FILENAME_PREFIX).append(containmentId);
    // The handler creates the empty file and adds the extension
    String linkFilenameWithExt = ((BaseOfficeContentHandler) handler).createTemporaryEmptyFile(new File(parentFolder, linkFilename.toString())
        .getAbsolutePath());
    return new File(linkFilenameWithExt);
  }

  private String parseTemporaryPatchFilename(String filename)
  {
    // Related children saved during Check In have a specific filename format
    String containmentId = null;
    if (filename.startsWith(TEMPORARY_PATCH_FILENAME_PREFIX) && filename.lastIndexOf('.') != -1)
    {
      // For example, "_DCTM_0512345678901234.xls" yields the containment id "0512345678901234",
      // which has 16 characters and starts with "05".
      String containmentIdSubString = filename.substring(TEMPORARY_PATCH_FILENAME_PREFIX.length(), filename.lastIndexOf('.'));
      if (containmentIdSubString.startsWith(CONTAINMENT_ID_RANGE) && containmentIdSubString.length() == CONTAINMENT_ID_LENGTH)
      {
        containmentId = containmentIdSubString;
      }
    }
    return containmentId;
  }

  protected boolean checkCompoundArchitectureVersion(String version) throws UCFException
  {
    boolean componentShouldProcessItem = false;
    // Versions outside the family return false so the item is skipped. A version inside the family
    // must be supported, or this throws.
    if (version != null && version.startsWith(COMPOUND_ARCHITECTURE_VERSION_FAMILY))
    {
      if (!isCompoundArchitectureVersionSupported(version))
      {
        throwUCFException(MessageCodes.UCF_OFFICE_CA_E_INCOMPATIBLE_COMPOUND_ARCHITECTURE_VERSION, new String[] { version }, null);
      }
      componentShouldProcessItem = true;
    }
    return componentShouldProcessItem;
  }

  protected String getCompoundArchitectureVersion(IOutboundPackageItem pkgItem) throws UCFException
  {
    String version = null;
    IDataValue versionValue = pkgItem.getProperty(COMPOUND_ARCHITECTURE_ATTR_NAME);
    // A missing property yields null, which checkCompoundArchitectureVersion treats as "skip".
    if (versionValue != null)
    {
      // Data type 2 is a string value
      if (versionValue.getDataType() != 2)
      {
        throwUCFException(MessageCodes.UCF_OFFICE_CA_E_INCOMPATIBLE_COMPOUND_ARCHITECTURE_VERSION, null, null);
      }
      version = versionValue.asString();
    }
    return version;
  }

  protected abstract IOfficeContentHandler newContentHandler();

  protected abstract String getCurrentCompoundArchitectureVersion();

  protected abstract boolean isCompoundArchitectureVersionSupported(String version);

  // Set Content Handler specific compatibility options that might vary based on the compound architecture of the source document
  protected void setCompatibilityOptions(IOfficeContentHandler handler, String compoundArchitectureVersion)
  {
    // The default implementation does nothing (Sub-classes that have compatibility options should override this)
  }

  // Get results of Content Handler specific compatibility options
  protected void getCompatibilityOptionResults(IOfficeContentHandler handler)
  {
    // The default implementation does nothing (Sub-classes that have compatibility options should override this)
  }

  /**
   * Only the two Office availability exceptions are translated. throwUCFException always throws,
   * so null is never returned.
   */
  protected IOfficeContentHandler createAndInitializeContentHandler() throws UCFException
  {
    IOfficeContentHandler handler = null;
    try
    {
      handler = newContentHandler();
      handler.initialize();
    }
    catch (OfficeVersionNotSupportedException e)
    {
      throwUCFException(MessageCodes.UCF_OFFICE_CA_E_OFFICE_VERSION_NOT_SUPPORTED, new String[0], e);
    }
    catch (OfficeNotInstalledException e)
    {
      throwUCFException(MessageCodes.UCF_OFFICE_CA_E_OFFICE_NOT_INSTALLED, new String[0], e);
    }
    return handler;
  }

  /**
   * This method always throws.
   */
  private void throwUCFException(String errorCode, String[] messageArgs, Throwable cause) throws UCFException
  {
    throw new UCFException(errorCode, messageArgs, cause);
  }
}
