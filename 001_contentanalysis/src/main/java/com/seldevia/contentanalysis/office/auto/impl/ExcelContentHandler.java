/*
 * Excel handler for scanning and rewriting a workbook's link sources. scan opens a workbook
 * read-only and collects its worksheet links, then its OLE links unless those are disabled, into
 * the shared list, and closes without saving. patchLinks opens the workbook for writing and
 * re-reads each link type in the same order. Each link is replaced by the head of the shared list,
 * which is then removed, and the workbook is saved. The list given to setExternalLinks must
 * therefore line up one-to-one with the links in that order.
 */
package com.seldevia.contentanalysis.office.auto.impl;

import com.seldevia.contentanalysis.office.auto.ExternalLink;
import com.seldevia.contentanalysis.office.auto.IOfficeContentHandler;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Excel content handler. Supports external link modification within the worksheet link sources.
 *
 */
public final class ExcelContentHandler extends BaseOfficeContentHandler implements IOfficeContentHandler {

    public ExcelContentHandler() {
        super(APPLICATION_NAME);
    }

    /**
     * OLE objects link extraction and modification support.
     *
     * @param handleLinks
     *            enables or disables OLE objects link extraction and modification support; true is by default
     */
    public void setHandleOLELinks(boolean handleLinks) {
        // Applies to both scanning and patching, so the setting should be the same for a scan and
        // for the patch that uses its results.
        m_handleOLELinks = handleLinks;
    }

    public void scan(String filename) {
        // Clearing first keeps repeated scans from accumulating entries.
        getExternalLinks().clear(); // supports multiple scan call
        ActiveXComponent workbook = open(filename, true);

        try {
            scanLinks(workbook);
        } finally {
            // Closes with SaveChanges false; patchLinks saves explicitly before reaching this.
            workbook.invoke("Close", Variant.VT_FALSE);
        }
    }

    public void patchLinks(String filename) {
        ActiveXComponent workbook = open(filename, false);

        try {
            patchLinks(workbook);
            workbook.invoke("Save");
        } finally {
            workbook.invoke("Close", Variant.VT_FALSE);
        }
    }

    protected ActiveXComponent open(String filename, boolean readOnly) {
        ActiveXComponent workbooks = getApplication().getPropertyAsComponent("Workbooks");
        // Positional Workbooks.Open arguments: the file name, UpdateLinks false, ReadOnly as
        // requested, the tenth argument true, and the rest omitted.
        Object[] args = new Object[] { new Variant(getNativeAbsolutePath(filename)),
                Variant.VT_FALSE,
                new Variant(readOnly),
                Variant.VT_MISSING,
                Variant.VT_MISSING,
                Variant.VT_MISSING,
                Variant.VT_MISSING,
                Variant.VT_MISSING,
                Variant.VT_MISSING,
                Variant.VT_TRUE,
                Variant.VT_MISSING };

        return new ActiveXComponent(Dispatch.callN(workbooks, "Open", args).toDispatch());
    }

    @Override
    public String createTemporaryEmptyFile(String filename) {
        ActiveXComponent workbooks = getApplication().getPropertyAsComponent("Workbooks");
        // Adds a blank workbook and saves it under the given name. The returned path is built from
        // the Path and Name properties Excel reports after saving, not from the input.
        ActiveXComponent workbook = workbooks.invokeGetComponent("Add");
        String path;
        String name;
        try {
            workbook.invoke("SaveAs", new Variant(getNativeAbsolutePath(filename)));
            path = workbook.getPropertyAsString("Path");
            name = workbook.getPropertyAsString("Name");
        } finally {
            workbook.invoke("Close", Variant.VT_FALSE);
        }
        return path + File.separator + name;
    }

    // internals
    private void scanLinks(ActiveXComponent workbook) {
        scanLinks(workbook, getExternalLinks(), EXCEL_LINK_TYPE_WORKSHEET);

        if (m_handleOLELinks) {
            scanLinks(workbook, getExternalLinks(), EXCEL_LINK_TYPE_OLE);
        }
    }

    private void scanLinks(ActiveXComponent workbook, List<ExternalLink> externalLinks, int type) {
        Variant linksVariant = workbook.invoke("LinkSources", type);
        if (!linksVariant.isNull()) {
            SafeArray linksArray = linksVariant.toSafeArray();
            // The upper bound equals the link count only because indexing starts at 1. When there
            // are no links of this type, LinkSources returns a null variant and nothing is added.
            int linkCount = linksArray.getUBound();
            // note: the lower bound of the array is assumed to be 1 (not 0)
            for (int i = 1; i <= linkCount; i++) {
                Variant v = linksArray.getVariant(i);
                String link = v.getString();
                // The raw string is kept so that ChangeLink can match it later. The path is the
                // extracted file part after percent-decoding.
                externalLinks.add(new ExternalLink(link, decode(getPathFromLink(link, type))));
            }
        }
    }

    private void patchLinks(ActiveXComponent workbook) {
        patchLinks(workbook, EXCEL_LINK_TYPE_WORKSHEET);

        if (m_handleOLELinks) {
            patchLinks(workbook, EXCEL_LINK_TYPE_OLE);
        }
    }

    private void patchLinks(ActiveXComponent workbook, int type) {
        List<ExternalLink> externalLinks = new LinkedList<>();
        // Re-reads the links of the writable workbook, so the strings passed to ChangeLink come
        // from this open copy.
        scanLinks(workbook, externalLinks, type); // re-scan workbook links
        for (ExternalLink externalLink : externalLinks) {
            patchLink(workbook, externalLink, type);
        }
    }

    private void patchLink(ActiveXComponent workbook, ExternalLink externalLink, int type) {
        String link = externalLink.getLink();
        String linkPath = externalLink.getPath();
        Iterator<ExternalLink> iPatchLink = getExternalLinks().listIterator();
        // Always takes the head of the shared list, which must hold at least one entry per link or
        // next() throws NoSuchElementException.
        final String newLinkPath = iPatchLink.next().getPath();
        // Example: link "C:\old\a.xls" whose path is also "C:\old\a.xls", with head path
        // "D:\new\a.xls", gives "D:\new\a.xls". For an OLE link, only the path segment inside the
        // string is replaced.
        String newLink = link.replace(linkPath, newLinkPath);
        workbook.invoke("ChangeLink", new Variant(link), new Variant(newLink), new Variant(type));
        // Removing the used head makes the next link take the following entry.
        iPatchLink.remove();
    }

    private String getPathFromLink(String link, int type) {
        String linkPath = link;
        if (type == EXCEL_LINK_TYPE_OLE) {
            // Takes the text between the first '|' and the first '!'. Example:
            // "Word.Document.8|C:\d\r.doc!OLE_LINK1" gives "C:\d\r.doc".
            linkPath = link.substring(link.indexOf(LINK_OLE_TYPE_DELIMITER) + 1, link.indexOf(LINK_QUALIFICATION_DELIMITER));
        }
        return linkPath;
    }

    // data definitions
    private boolean m_handleOLELinks = true;

    /**
     * Passed as the Type argument to both LinkSources and ChangeLink.
     */
    private final static int EXCEL_LINK_TYPE_WORKSHEET = 1;
    private final static int EXCEL_LINK_TYPE_OLE = 2;

    private final static char LINK_OLE_TYPE_DELIMITER = '|';
    private final static char LINK_QUALIFICATION_DELIMITER = '!';

    private final static String APPLICATION_NAME = "Excel.Application";
}
