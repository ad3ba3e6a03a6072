/*
 * Shared lifecycle and helpers for driving an Office application over COM through JACOB.
 * initialize joins the current thread to a single-threaded apartment, starts the application named
 * at construction, reads its Version property, rejects anything below 11 and hides the
 * application; if any step fails it calls deinitialize. Subclasses fill the shared external link
 * list when scanning and draw from it when patching. They also use getNativeAbsolutePath and
 * decode to normalize link paths.
 */
package com.seldevia.contentanalysis.office.auto.impl;

import com.seldevia.contentanalysis.office.auto.ExternalLink;
import com.seldevia.contentanalysis.office.auto.IOfficeContentHandler;
import com.seldevia.contentanalysis.office.auto.OfficeNotInstalledException;
import com.seldevia.contentanalysis.office.auto.OfficeVersionNotSupportedException;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComException;
import com.jacob.com.ComThread;
import com.jacob.com.Variant;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Base Office content handler. Checks Office version, creates the specified Office application instance and contains
 * general {@link com.seldevia.contentanalysis.office.auto.IOfficeContentHandler} API implementation.
 *
 */
public abstract class BaseOfficeContentHandler implements IOfficeContentHandler {

    BaseOfficeContentHandler(String applicationName) {
        m_applicationName = applicationName;
    }

    public void initialize() throws OfficeVersionNotSupportedException, OfficeNotInstalledException {
        // JACOB COM calls need the thread set up first. This must come before createApplication
        // and is paired with ComThread.Release in deinitialize, so both should run on the same
        // thread.
        ComThread.InitSTA();
        // Set only after all three steps succeed, so the finally block cleans up after any
        // exception, including the checked ones, while still letting it propagate.
        boolean initialized = false;
        try {
            m_application = createApplication();
            checkVersion();
            hideApplication();
            initialized = true;
        } finally {
            if (!initialized) {
                deinitialize();
            }
        }
    }

    public void deinitialize() {
        try {
            // The application is null when createApplication failed; then only the COM thread is
            // released.
            if (getApplication() != null) {
                getApplication().invoke("Quit");
            }
        } finally {
            ComThread.Release();
        }
    }

    // link modification API
    public List<ExternalLink> getExternalLinks() {
        return m_externalLinks;
    }

    /**
     * Stores the caller's list itself. The subclasses remove entries from it while patching, so
     * that list shrinks as links are rewritten.
     */
    public void setExternalLinks(List<ExternalLink> externalLinks) {
        m_externalLinks = externalLinks;
    }

    // protected API

    protected ActiveXComponent getApplication() {
        return m_application;
    }

    public Float getApplicationVersion() {
        return m_applicationVersion;
    }

    protected ActiveXComponent createApplication() throws OfficeNotInstalledException {
        try {
            return new ActiveXComponent(m_applicationName);
        } catch (ComException e) {
            // Any ComException raised while creating the component is reported as this checked
            // exception.
            throw new OfficeNotInstalledException();
        }
    }

    protected void checkVersion() throws OfficeVersionNotSupportedException {
        Variant appVersion = getApplication().getProperty("Version");
        // Only a string Version is parsed. For example, "12.0" gives 12.0 and passes, while "10.0"
        // fails below. A non-numeric string makes the Float constructor throw
        // NumberFormatException. A non-string value leaves the version null, which also fails the
        // check.
        if (appVersion.getvt() == Variant.VariantString) {
            m_applicationVersion = new Float(appVersion.getString());
        }

        if ((m_applicationVersion == null) || (m_applicationVersion < MIN_OFFICE_VERSION)) {
            throw new OfficeVersionNotSupportedException();
        }
    }

    protected void hideApplication() {

        // Keeps the application window hidden and turns off its alert dialogs while documents are
        // processed.
        m_application.setProperty("Visible", false);
        m_application.setProperty("DisplayAlerts", false);
    }

    protected String getNativeAbsolutePath(String path) {
        return getNativeAbsolutePath(path, null);
    }

    /**
     * A relative path is resolved against the directory containing relativeRootFilePath when one
     * is given, otherwise against the working directory. Forward slashes then become the platform
     * separator. Example on Windows: "data/x.xls" with root "C:\docs\a.xls" gives
     * "C:\docs\data\x.xls".
     */
    protected String getNativeAbsolutePath(String path, String relativeRootFilePath) {
        File file = new File(path);
        String absolutePath = file.getAbsolutePath();
        if (!file.isAbsolute() && (relativeRootFilePath != null)) {
            final File relativeRootFile = new File(relativeRootFilePath);
            absolutePath = new File(relativeRootFile.getParentFile(), path).getAbsolutePath();
        }
        return absolutePath.replace("/", File.separator);
    }

    /**
     * Each %XX escape becomes the single char with that hex code, and every other char is copied
     * as is, '+' included. Example: "My%20File.xls" becomes "My File.xls". Because each escape
     * yields one char, multi-byte UTF-8 sequences are not combined. A non-hex pair such as "%zz"
     * throws IllegalArgumentException carrying the whole input.
     */
    public String decode(String s) {
        StringBuffer sb = new StringBuffer();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '%':
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(s);
                    }
                    // Skips the two hex digits already consumed; the loop's i++ then moves past
                    // the escape.
                    i += 2;
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    public abstract String createTemporaryEmptyFile(String fileName);

    // data definitions
    private ActiveXComponent m_application = null;
    /**
     * Starts empty; it is the list that scan fills and patchLinks consumes.
     */
    private List<ExternalLink> m_externalLinks = new LinkedList<>();
    private final String m_applicationName;
    private Float m_applicationVersion;

    /**
     * Compared as a float, so "11.0" passes and any lower version is rejected.
     */
    private static final float MIN_OFFICE_VERSION = 11.f;
}
