/*
 * Immutable value pairing a link string, as written inside a document, with the file path it
 * points to. Equality and hash code use both fields and tolerate nulls, so links that match in
 * both parts compare equal.
 */
package com.seldevia.contentanalysis.office.auto;

/**
 * External link. Contains link declaration as appeared in the document itself and its path i.e. the physical path to
 * the linked document.
 *
 */
public final class ExternalLink {

    private final String m_link;
    private final String m_path;

    public ExternalLink(String link, String path) {
        m_link = link;
        m_path = path;
    }

    /**
     * Uses the path as the link too, so getLink and getPath return the same string.
     */
    public ExternalLink(String path) {
        m_path = path;
        m_link = path;
    }

    public String getLink() {
        return m_link;
    }

    public String getPath() {
        return m_path;
    }

    @Override
    public String toString() {
        // Example: link "a.xls" with path "C:\a.xls" gives "a.xls(C:\a.xls)".
        StringBuffer buf = new StringBuffer(getLink())
                                .append("(")
                                .append(getPath())
                                .append(")");
        return buf.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        ExternalLink externalLink = (ExternalLink) o;

        // Two null links count as equal; a null against a non-null does not, and the path check
        // below follows the same rule.
        if (m_link != null ? !m_link.equals(externalLink.m_link) : externalLink.m_link != null) {
            return false;
        }
        if (m_path != null ? !m_path.equals(externalLink.m_path) : externalLink.m_path != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines both hash codes with a multiplier of 31; a null field contributes 0, which
        // keeps this consistent with equals.
        int result = m_link != null ? m_link.hashCode() : 0;
        result = (31 * result) + (m_path != null ? m_path.hashCode() : 0);
        return result;
    }
}
