package com.seldevia.contentanalysis.server.xml.impl;

import com.seldevia.operations.contentpackage.IDfClientServerFile;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Modifies the client name corresponding to a URI reference based on
 * the values specified by content analysis configuration file.
 *
 */

public class XMLContentPatchingLinkRule implements IXMLContentAnalysisLinkRule
{

    /**
     * Constructor for the Link Rule object
     *
     * @param hrefAttrURI Name of the attribute's namespace
     * @param hrefAttrLocalName Local name of the attribute
     * @param ndata boolean that states whether the file is a binary file
     * @param clientOSIsWindows boolean that states whether the client OS is Windows
     */
    public XMLContentPatchingLinkRule(String hrefAttrURI, String hrefAttrLocalName,
    boolean ndata, boolean clientOSIsWindows)
    {
        m_hrefAttrURI = hrefAttrURI;
        m_hrefAttrLocalName = hrefAttrLocalName;
        m_ndata = ndata;
        m_clientOSIsWindows = clientOSIsWindows;
    }

    /**
     * Determine the index of the element containing
     * the desired attribute
     *
     * @param attrs The element's attribute list
     * @param hrefAttrURI The name of the attribute's uri
     * @param hrefAttrLocalName The name of the attribute's local name
     * should they be needed.
     * @return int index of the specified href attribute of this element
     */
    public int getAttrIndex(Attributes attrs, String hrefAttrURI, String hrefAttrLocalName)
    {
        // The fallback treats the local name as a qualified name, so it only matches an unprefixed
        // attribute of that name.
        int targetAttr = attrs.getIndex(hrefAttrURI, hrefAttrLocalName);


        // Fall back to looking the attribute up by its qualified name only.

        if (targetAttr == -1)
            targetAttr = attrs.getIndex(hrefAttrLocalName);

        return targetAttr;
    }

    /**
     * Handles the start element using the link rule, replacing the
     * link target with the client file name.
     *
     * @param context A SAX stack that represents the current node in the tree
     */
    public void start(ContextStack context)
    {
        SAXElement element = context.peekElement();

        // "#CONTENT" means the link is the element's text. That text is collected and kept out of
        // the output until end() writes the replacement.
        if (m_hrefAttrLocalName.equals(XMLContentAnalysisConstants.CONTENT_AS_LINK))
        {
            m_myTextAction = new ContentAsLinkTextCollector("*");
            context.getMatcher().setTextCollector(m_myTextAction);
            context.getMatcher().startSuppress();
        }
        else
        {
            int targetAttr = getAttrIndex(element.getAttrs(), m_hrefAttrURI,
                m_hrefAttrLocalName);

            if (targetAttr != -1)
            {
                // m_target is kept across calls; end() returns it.
                m_target = element.getAttrs().getValue(targetAttr);

                // Repository links ("dctm:/" prefix) and the NDATA case are left unchanged.
                if (isDrl(m_target))
                    return;

                if (isNData(element, targetAttr, m_ndata))
                    return;

                // The anchor must be stripped before the lookup because link-map keys have no
                // fragment. "a.xml#s1" leaves m_target as "a.xml" and returns "#s1".
                String reference = stripAnchor();

                // With no client path for the target, the attribute is left as it is.
                IDfClientServerFile csFile = (IDfClientServerFile)context.getLinkMap().get(m_target);
                if (isClientPathSet(csFile))
                    replaceClientFileNameInSAXElement(element, reference, csFile);
            }
        }
    }

    private boolean isNData(SAXElement element, int targetAttr, boolean ndata)
    {
                return ndata || element.getAttrs().getType(targetAttr).equals("ENTITY");
    }

    private static boolean isDrl(String target)
    {
        return target.startsWith(XMLContentAnalysisConstants.DRL_PREFIX);
    }

    /** Return anchor reference and strip anchor
     *
     * @return String the anchor reference
     */
    private String stripAnchor()
    {
        // See if we need to strip off an trailing "#something"
        int pos = m_target.indexOf("#");
        String reference = null;

        // Only the first '#' splits, so "a#b#c" gives the target "a" and the reference "#b#c".
        if (pos > -1)
        {
            reference = m_target.substring(pos);
            m_target = m_target.substring(0, pos);
        }
        return reference;
    }

    /** Replace SAXElement attribute value with the client file name
     *
     * @param element The current backing SAXElement node.
     * @param reference The reference to the anchor
     * @param csFile The reference to the passed-in client file name
     */
    private void replaceClientFileNameInSAXElement(SAXElement element, String reference, IDfClientServerFile csFile)
    {
        // The link is rewritten to the bare client file name, not the full path.
        String newTarget = csFile.getClientFile().getFullPath();
        newTarget = XMLContentAnalysisUtils.getFileNameFromFilePath(newTarget, m_clientOSIsWindows);
        // Re-add the anchor
        if (reference != null)
        {
            newTarget += reference;
        }
        // Not escaped here: the serializer escapes the attribute value as it writes it.
        element.addReplacementAttr(new AttributeReplacement(newTarget, m_hrefAttrURI, m_hrefAttrLocalName));
    }



    private static boolean isClientPathSet(IDfClientServerFile csFile)
    {
        return csFile != null &&
            csFile.getClientFile() != null &&
            csFile.getClientFile().getFullPath() != null;
    }

    /**
     * Handle the end element using the link rule.  Performs the
     * "#CONTENT" post-processing if attribute is "#CONTENT"
     *
     * @param context SAX stack that represents the current node of the tree
     * @return String The link target.
     * @throws SAXException
     */
    public String end(ContextStack context) throws SAXException
    {
        if (m_hrefAttrLocalName.equals(XMLContentAnalysisConstants.CONTENT_AS_LINK))
        {
            // The collected text is used as the link-map key without trimming. Text that is no key,
            // or whose file has no client path, is written back as it was.
            String uri = m_myTextAction.getCollectedText();
            String newTarget = uri;
            context.getMatcher().setTextCollector(null);
            IDfClientServerFile csFile = (IDfClientServerFile) context.getLinkMap()
                    .get(uri);
            if (isClientPathSet(csFile))
            {
                newTarget = csFile.getClientFile().getFullPath();
                newTarget = XMLContentAnalysisUtils.getFileNameFromFilePath(newTarget, m_clientOSIsWindows);
            }
            // Suppression of the original text ends here, and the client file name, or the
            // original text, is written in its place.
            context.getMatcher().endSuppress();
            if (newTarget != null)
                context.getSerializer().characters(newTarget.toCharArray(), 0, newTarget.length());
        }
        return m_target;

    }

    String m_hrefAttrURI = null;
    String m_hrefAttrLocalName = null;
    boolean m_ndata;
    private ContentAsLinkTextCollector m_myTextAction;
    private String m_target = null;
    private boolean m_clientOSIsWindows = false;
}
