/*
 * PowerPoint handler for links held by shapes. Both scan and patchLinks visit every slide and
 * every shape in 1-based order, acting only on shapes whose Type marks a linked OLE object or
 * linked picture. scan opens the file read-only and records each such shape's SourceFullName with
 * its extracted, decoded path. patchLinks opens it read-write and rewrites each matching source
 * using the head of the shared list, removing that entry; it then updates links and saves. Because
 * list entries are matched to shapes by position, the visiting order must stay the same in both
 * passes. The application may be an already-running PowerPoint instance.
 */
package com.seldevia.contentanalysis.office.auto.impl;

import com.seldevia.contentanalysis.office.auto.ExternalLink;
import com.seldevia.contentanalysis.office.auto.IOfficeContentHandler;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Variant;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Powerpoint content handler. Supports external link modification within the powerpoint shape and chart link sources.
 *
 */
public final class PowerPointContentHandler extends BaseOfficeContentHandler implements IOfficeContentHandler {

    public PowerPointContentHandler() {
        super(APPLICATION_NAME);
    }

    @Override
    public void deinitialize() {
        // Releases only the COM thread; unlike the base version it does not invoke Quit, so
        // PowerPoint keeps running.
        ComThread.Release();
    }

    public void scan(String filename) {
        getExternalLinks().clear(); // supports multiple scan call
        ActiveXComponent presentations = getApplication().getPropertyAsComponent("Presentations");
        // Presentations.Open arguments: the file name, ReadOnly true, Untitled false and
        // WithWindow false.
        ActiveXComponent presentation = presentations.invokeGetComponent("Open", //
                new Variant(getNativeAbsolutePath(filename)), Variant.VT_TRUE /*ReadOnly*/,
                Variant.VT_FALSE, Variant.VT_FALSE);
        try {
            scanLinks(presentation);
        } finally {
            presentation.invoke("Close");
        }
    }

    public void patchLinks(String filename) {
        ActiveXComponent presentations = getApplication().getPropertyAsComponent("Presentations");
        ActiveXComponent presentation = presentations.invokeGetComponent("Open", //
                new Variant(getNativeAbsolutePath(filename)), Variant.VT_FALSE /*ReadWrite*/,
                Variant.VT_FALSE, Variant.VT_FALSE);
        try {
            patchLinks(presentation);
            // Called after every source has been rewritten, so linked content is refreshed from
            // the new targets before saving.
            presentation.invoke("updateLinks");
            presentation.invoke("Save");
        } finally {
            presentation.invoke("Close");
        }
    }

    // overrides
    @Override
    protected ActiveXComponent createApplication() {
        // Prefers attaching to a running instance. If that finds none, it starts a new one, and if
        // that also returns null it tries attaching once more.
        ActiveXComponent component = ActiveXComponent.connectToActiveInstance(APPLICATION_NAME);
        if (component == null) {
            component = ActiveXComponent.createNewInstance(APPLICATION_NAME);
            if (component == null) {
                // retry connecting to an active instance
                component = ActiveXComponent.connectToActiveInstance(APPLICATION_NAME);
            }
        }
        return component;
    }

    /**
     * The PowerPoint version leaves Visible and DisplayAlerts untouched.
     */
    @Override
    protected void hideApplication() {
        // nothing to do
    }

    @Override
    public String createTemporaryEmptyFile(String fileName) {
        ActiveXComponent presentations = getApplication().getPropertyAsComponent("Presentations");
        // Adds a blank presentation and saves it under the given name. The returned path comes
        // from the Path and Name properties PowerPoint reports after saving.
        ActiveXComponent presentation = presentations.invokeGetComponent("Add");
        String path;
        String name;
        try {
            presentation.invoke("SaveAs", new Variant(getNativeAbsolutePath(fileName)));
            path = presentation.getPropertyAsString("Path");
            name = presentation.getPropertyAsString("Name");
        } finally {
            presentation.invoke("Close");
        }
        return path + File.separator + name;
    }

    // internals
    private void scanLinks(ActiveXComponent presentation) {
        ActiveXComponent slides = presentation.getPropertyAsComponent("Slides");
        int slideCount = slides.getPropertyAsInt("Count");

        // Slide and shape collections are 1-based, so loops run from 1 to Count inclusive.
        for (int i = 1; i <= slideCount; i++) {
            ActiveXComponent slide = slides.invokeGetComponent("Item", new Variant(i));
            scanSlideLinks(slide);
        }
    }

    private void scanSlideLinks(ActiveXComponent slide) {
        ActiveXComponent shapes = slide.getPropertyAsComponent("Shapes");
        int shapeCount = shapes.getPropertyAsInt("Count");
        // Entries are appended directly to the shared list, in slide-then-shape order.
        List<ExternalLink> externalLinks = getExternalLinks();

        for (int i = 1; i <= shapeCount; i++) {
            ActiveXComponent shape = shapes.invokeGetComponent("Item", new Variant(i));
            Variant type = shape.getProperty("Type");
            // Shapes with a null Type are skipped here and in patchSlideLinks alike, which keeps
            // the two passes aligned.
            if (!type.isNull()) {
                switch (type.getInt()) {
                    case MSO_LINKED_OLE_OBJECT:
                    case MSO_LINKED_PICTURE_OBJECT: {
                        ActiveXComponent linkFormat = shape.getPropertyAsComponent("LinkFormat");
                        String link = linkFormat.getPropertyAsString("SourceFullName");
                        String linkPath = getPathFromLink(link);
                        // Keeps the raw source string and pairs it with the extracted path after
                        // percent-decoding.
                        externalLinks.add(new ExternalLink(link, decode(linkPath)));
                        break;
                    }
                }
            }
        }
    }

    private void patchLinks(ActiveXComponent presentation) {
        ActiveXComponent slides = presentation.getPropertyAsComponent("Slides");
        int slideCount = slides.getPropertyAsInt("Count");

        for (int i = 1; i <= slideCount; i++) {
            ActiveXComponent slide = slides.invokeGetComponent("Item", new Variant(i));
            patchSlideLinks(slide);
        }
    }

    private void patchSlideLinks(ActiveXComponent slide) {
        ActiveXComponent shapes = slide.getPropertyAsComponent("Shapes");
        int shapeCount = shapes.getPropertyAsInt("Count");

        for (int i = 1; i <= shapeCount; i++) {
            ActiveXComponent shape = shapes.invokeGetComponent("Item", new Variant(i));
            Variant type = shape.getProperty("Type");
            if (!type.isNull()) {
                switch (type.getInt()) {
                    case MSO_LINKED_OLE_OBJECT:
                    case MSO_LINKED_PICTURE_OBJECT: {
                        ActiveXComponent linkFormat = shape.getPropertyAsComponent("LinkFormat");
                        String link = linkFormat.getPropertyAsString("SourceFullName");
                        String linkPath = getPathFromLink(link);
                        // The head of the shared list supplies the new path. There must be at
                        // least one entry per linked shape, or next() throws; the remove below
                        // advances to the next entry.
                        Iterator<ExternalLink> iPatchLink = getExternalLinks().listIterator();
                        final String newLinkPath = iPatchLink.next().getPath();
                        // Example: source "C:\old\c.xlsx!Sheet1!R1C1" with path "C:\old\c.xlsx"
                        // and head path "D:\new\c.xlsx" gives "D:\new\c.xlsx!Sheet1!R1C1".
                        String newLink = link.replace(linkPath, newLinkPath);
                        linkFormat.setProperty("SourceFullName", newLink);
                        iPatchLink.remove();
                        break;
                    }
                }
            }
        }
    }

    private String getPathFromLink(String link) {
        String linkPath = link;

        // strip the file prefix
        if (link.startsWith(POWERPOINT_2007_LINK_PREFIX)) {
            linkPath = link.replace(POWERPOINT_2007_LINK_PREFIX, "");
        }

        // cut off the qualification part
        int linkPathEnd = linkPath.indexOf(LINK_QUALIFICATION_DELIMITER);
        // With no '!' the whole remaining string is taken as the path.
        if (linkPathEnd != -1) {
            linkPath = linkPath.substring(0, linkPathEnd);
        }

        return linkPath;
    }

    // data definitions
    private static final int MSO_LINKED_OLE_OBJECT = 10;
    /**
     * Shape Type values for a linked OLE object (10) and a linked picture (11) in the Office
     * MsoShapeType enumeration.
     */
    private static final int MSO_LINKED_PICTURE_OBJECT = 11;

    private static final char LINK_QUALIFICATION_DELIMITER = '!';
    private static final String POWERPOINT_2007_LINK_PREFIX = "file://";

    private static final String APPLICATION_NAME = "Powerpoint.Application";
}
