package com.seldevia.contentanalysis.office.auto;

import java.util.List;

/**
 * MS Office content handler.
 * <p>
 * The content handler supports modifications of the device-dependent data (file paths) within the external links related to
 * the content.
 *
 */
public interface IOfficeContentHandler {

    /**
     * Initializes content handler.
     *
     * @throws OfficeVersionNotSupportedException
     * @throws OfficeNotInstalledException
     */
    void initialize() throws OfficeVersionNotSupportedException, OfficeNotInstalledException;

    /**
     * Destroys this handler.
     *
     */
    void deinitialize();

    /**
     * Scans the specified office document and collects <i>physical path->link</i> pairs.
     *
     * @param filename
     *            office document path
     */
    void scan(String filename);

    /**
     * Patches links within the specified office document using prior scanned information.
     *
     * @param filename
     *            office document path
     * @see com.seldevia.contentanalysis.office.auto.IOfficeContentHandler#setExternalLinks(java.util.List)
     */
    void patchLinks(String filename);

    /**
     * Returns collection of collected external links after the {@link #scan(String)} method invocation.
     *
     * @return collection of collected external links
     * @see com.seldevia.contentanalysis.office.auto.IOfficeContentHandler#scan(String)
     */
    List<ExternalLink> getExternalLinks();

    /**
     * Sets collection of external links. Each link is replaced by the next one in the specified collection when invoking
     * the {@link #patchLinks(String)} method.
     *
     * @param externalLinks
     *            collection of external links
     * @see com.seldevia.contentanalysis.office.auto.IOfficeContentHandler#patchLinks(String)
     */
    void setExternalLinks(List<ExternalLink> externalLinks);
}
