package com.seldevia.contentanalysis.server.xml.impl;

import com.seldevia.operations.contentpackage.IDfClientServerFile;
import com.seldevia.ucf.common.UCFException;
import com.seldevia.ucf.server.transport.IServerSession;
import org.apache.xml.serialize.OutputFormat;
import com.seldevia.xml.common.DfBaseXMLSerializer;
import com.seldevia.xml.common.IDfXMLApp;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is a SAX Handler implementation that turns a SAX event stream into an
 * XML document. Link rules are matched and applied, and attribute
 * replacements are written out, in the same pass as the elements are
 * serialized to the output stream.
 */

public class SAXSerializerHandler extends DfBaseXMLSerializer
        implements EntityResolver {

    /**
     * m_matcher is set by its field initializer, which runs after super() and before this body, so
     * the context stack and registerApp below share the same matcher. The client OS is read once
     * and used for all later file-name splitting.
     */
    public SAXSerializerHandler(IDfXMLApp app,
            IServerSession ucfSession, Map linkMap, Writer writer,
            OutputFormat outputFormat, String rootElement)
            throws UCFException {
        super(writer, outputFormat);
        m_writer = writer;
        m_mimeEncoding = outputFormat.getEncoding();
        m_contextStack = new ContextStack(m_matcher, linkMap, this);
        m_ucfSession = ucfSession;
        m_clientOSIsWindows = m_ucfSession.getClientProxyFactory()
                .getOSInfoService().isOSWindows();
        m_rootElement = rootElement;
        RegisterXMLApplication.registerApp(m_matcher, app, false,
                m_clientOSIsWindows);
        // The declaration goes straight to m_writer, so it comes before anything the base
        // serializer prints.
        writeXMLDeclaration();
    }

    /**
     * A null or empty encoding gives the declaration without an encoding attribute. For example,
     * UTF-8 gives <?xml version="1.0" encoding="UTF-8"?> followed by a newline. An IOException is
     * rethrown as UCFException.
     */
    private void writeXMLDeclaration() throws UCFException {
        // <?xml version="1.0" encoding="<encoding>" ?>
        try {
            if (m_mimeEncoding != null && m_mimeEncoding.length() != 0) {
                m_writer.write(XMLContentAnalysisConstants.XML_DECL_WITH_ENCODING
                        + m_mimeEncoding + XMLContentAnalysisConstants.XML_DECL_END);
            } else {
                m_writer.write(XMLContentAnalysisConstants.XML_DECL);
            }
        } catch (IOException e) {
            throw new UCFException(e);
        }
    }

    /**
     * DRL system ids, and ids not found in the link map, get the input source from
     * getEmptyInputSource, so the parser never reads them. The link map is looked up first by full
     * file path, then by bare file name.
     */
    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException {
        InputSource inputSource = null;
        if (XMLContentAnalysisUtils.isDRL(systemId)) {
            inputSource = XMLContentAnalysisUtils.getEmptyInputSource();
        } else {
            systemId = XMLContentAnalysisUtils.getFilePathFromURL(systemId);
            IDfClientServerFile csFile = (IDfClientServerFile) m_contextStack
                    .getLinkMap().get(systemId);
            if (csFile == null) {
                // The file name is split using the client OS's path rules, because the link map
                // keys are client names.
                systemId = XMLContentAnalysisUtils.getFileNameFromFilePath(
                        systemId, m_clientOSIsWindows);
                csFile = (IDfClientServerFile) m_contextStack.getLinkMap().get(
                        systemId);
            }
            if (csFile == null) {
                inputSource = XMLContentAnalysisUtils.getEmptyInputSource();
            } else {
                // The parser reads the server-side copy of the linked file.
                inputSource = new InputSource(csFile.getServerFile()
                        .getFullPath());
            }
        }
        return inputSource;
    }

    public void handlePrefixes(Hashtable _prefixes) throws IOException {
        // remove the custom dctm namespace before the prefixes are handled
        if (_prefixes != null) {
            _prefixes.remove(XMLContentAnalysisConstants.DCTM_XMLNS);
        }
        super.handlePrefixes(_prefixes);
    }

    public void startElement(String namespaceURI, String localName,
            String rawName, Attributes atts) throws SAXException {
        // While an external entity is kept unexpanded, its content events are dropped. endEntity
        // prints the reference itself.
        if (m_startEntitySuppress) {
            return;
        }

        // Only events outside every entity are serialized. The same test guards the other handlers
        // below.
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            // The element must be pushed before matching, because the matcher starts from the top
            // of the context stack.
            SAXElement currentElement = m_contextStack.pushElement(
                    namespaceURI, localName, rawName, atts);

            m_currentLinkRules = m_contextStack.getMatcher()
                    .getMatchingLinkRules(m_contextStack);
            // let the matching link rules see the element first
            for (int i = 0; i < m_currentLinkRules.length; i++) {
                m_currentLinkRules[i].start(m_contextStack);
            }

            // The array is pushed even when it is empty, so each pop in endElement pairs with this
            // push. The stack depth equals the number of open top-level elements.
            m_actionStack.push(m_currentLinkRules);

            // if any attributes are to be replaced, apply the replacements
            // on the current element now.
            List replacements = currentElement.getReplacementAttrs();
            if (replacements != null) {
                Iterator iter = replacements.iterator();
                while (iter.hasNext()) {
                    AttributeReplacement replace = (AttributeReplacement) iter
                            .next();
                    String replacement = replace.getReplacementValue();
                    // A null replacement value leaves the original attribute as it is.
                    if (replacement != null) {
                        m_contextStack.changeAttribute(currentElement, replace
                                .getNamespaceURI(), replace.getAttrName(),
                                replacement);
                    }
                }
            }

            // The dctm namespace is removed from the prefixes, so if it is
            // in use, declare it as an attribute of the element so that
            // attributes in the dctm namespace can still be referred to.
            if (_prefixes != null && !_prefixes.isEmpty()
                    && _prefixes.containsKey(XMLContentAnalysisConstants.DCTM_XMLNS)) {
                m_contextStack.insertAttribute(currentElement, "",
                        XMLContentAnalysisConstants.DCTM_XMLNS_PREFIX,
                        XMLContentAnalysisConstants.DCTM_XMLNS);
            }

            // The element is written with its attributes after the replacements and the dctm
            // declaration have been applied.
            super.startElement(namespaceURI, localName, rawName, currentElement
                    .getAttrs());
        }
    }

    public void endElement(String namespaceURI, String localName, String rawName)
            throws SAXException {
        if (m_startEntitySuppress) {
            return;
        }
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            m_currentLinkRules = (IXMLContentAnalysisLinkRule[]) m_actionStack
                    .pop();

            // end() runs before popElement, so rules still see this element on top of the context
            // stack.
            for (int i = 0; i < m_currentLinkRules.length; i++) {
                m_currentLinkRules[i].end(m_contextStack);
            }

            m_contextStack.popElement();
            super.endElement(namespaceURI, localName, rawName);
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (m_startEntitySuppress) {
            return;
        }
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            // While a content-as-link rule is collecting, element text goes to the collector
            // instead of the output.
            if (m_matcher.getTextCollector() != null) {
                m_matcher.getTextCollector().characters(m_contextStack, ch,
                        start, length);
            } else {
                super.characters(ch, start, length);
            }
        }
    }

    /**
     * The system id is reduced to a bare file name. For example, file:/tmp/a/pic.gif becomes
     * pic.gif. If the link map has an entry for pic.gif, the name of its client file is used
     * instead.
     */
    public void unparsedEntityDecl(String name, String publicId,
            String systemId, String notationName) throws SAXException {
        // don't bother about unparsed entities inside entities
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            String urlAsFileStr = null;
            // systemId can be either a file url or a plain file string.
            // If it is a url, extract the file part.
            if (systemId.startsWith("file:")) {
                try {
                    URL url = new URL(systemId);
                    urlAsFileStr = url.getFile();
                } catch (MalformedURLException exc) {
                    // ignore
                }
            } else {
                urlAsFileStr = systemId;
            }

            // if systemId is a drl, use it as is. For all other files, use
            // only the file name.
            if (!XMLContentAnalysisUtils.isDRL(urlAsFileStr)) {
                IDfClientServerFile csFile = (IDfClientServerFile) m_contextStack
                        .getLinkMap().get(new File(urlAsFileStr).getName());
                if (csFile != null) {
                    String clientFile = csFile.getClientFile().getFullPath();
                    urlAsFileStr = XMLContentAnalysisUtils
                            .getFileNameFromFilePath(clientFile,
                                    m_clientOSIsWindows);
                } else {
                    urlAsFileStr = new File(urlAsFileStr).getName();
                }
            }

            super.unparsedEntityDecl(name, publicId, urlAsFileStr, notationName);
            // Each declaration of the internal subset is placed on its own line.
            breakLine();
        }
    }

    public void notationDecl(String name, String publicId, String systemId)
            throws SAXException {
        // don't bother about notation decl inside entities
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.notationDecl(name, publicId, systemId);
            breakLine();
        }
    }

    /**
     * A failed line break is ignored and serialization continues.
     */
    private void breakLine() {
        try {
            _printer.breakLine();
        } catch (IOException exc) {
            // ignore
        }
    }

    public void internalEntityDecl(String name, String value)
            throws SAXException {
        // don't bother about internal parsed entities inside entities
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.internalEntityDecl(name, value);
            breakLine();
        }
    }

    public void externalEntityDecl(String name, String publicId,
            String systemId) throws SAXException {
        // don't bother about external parsed entities inside entities
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            // Names of external entities are recorded so that startEntity and endEntity can tell
            // them apart from internal ones. Only the keys are read.
            if (m_entityDecls == null) {
                m_entityDecls = new HashMap();
            }
            m_entityDecls.put(name, systemId);
            super.externalEntityDecl(name, publicId, systemId);
        }
    }

    /**
     * Suppression is lifted only when the entity stack is fully empty. A nested external entity
     * therefore stays inside its outer entity's unexpanded content.
     */
    public void endEntity(String name) {
        // only pop if some entity has been pushed to the stack before,
        // ignore if stack is empty.
        if ((m_entityStack != null) && (!m_entityStack.isEmpty())) {
            m_entityStack.pop();

            if (m_entityDecls != null && m_entityDecls.containsKey(name)) {
                if (m_startEntitySuppress) {
                    if (m_entityStack.isEmpty()) {
                        m_startEntitySuppress = false;
                    }

                    // ensure
                    // org.apache.xml.serialize.Printer.prevWasSpace
                    // is set to false.
                    try {
                        char[] blank = new char[1];
                        super.characters(blank, 0, 0);
                    } catch (SAXException excp) {
                        // ignore
                    }

                    // print external entity references as they are, do not
                    // expand them.
                    try {
                        if (m_entityStack.size() == 0) {
                            // Only the outermost reference is printed. For example, &a; whose
                            // content refers to &b; prints just &a;.
                            _printer.printText("&" + name + ";");
                        }
                    } catch (IOException exp) {
                        // ignore exception
                    }
                }
            }
            super.endEntity(name);
        }
    }

    /**
     * Every entity is pushed, internal ones too, so events inside any entity are skipped. Only
     * external entities set m_startEntitySuppress.
     */
    public void startEntity(String name) {
        if (m_entityStack == null) {
            m_entityStack = new Stack();
        }
        m_entityStack.push(name);

        // to print the external reference as it is, do not expand the external
        // entity reference (e.g.&foo.txt;)
        if (m_entityDecls != null && m_entityDecls.containsKey(name)) {
            m_startEntitySuppress = true;
        }
        super.startEntity(name);
    }

    public void ignorableWhitespace(char[] chars, int start, int length)
            throws SAXException {
        // Ignorable whitespace is written as character data through the base class. This bypasses
        // the text collector and the m_startEntitySuppress check.
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.characters(chars, start, length);
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.endPrefixMapping(prefix);
        }
    }

    public void skippedEntity(String name) throws SAXException {
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.skippedEntity(name);
        }
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.startPrefixMapping(prefix, uri);
        }
    }

    public void endCDATA() {
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.endCDATA();
        }
    }

    public void startCDATA() {
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.startCDATA();
        }
    }

    public void comment(char[] chars, int start, int length)
            throws SAXException {
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.comment(chars, start, length);
        }
    }

    public void elementDecl(String name, String model) throws SAXException {
        // don't bother writing out element declarations in the entity files
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.elementDecl(name, model);
        }
    }

    public void attributeDecl(String eName, String aName, String type,
            String valueDefault, String value) throws SAXException {
        // don't bother writing out attribute declarations in the entity files
        if ((m_entityStack == null) || (m_entityStack.isEmpty())) {
            super.attributeDecl(eName, aName, type, valueDefault, value);
        }
    }

    /**
     * The minimal doctype is written only when startDTD saw no public or system id and leaveDTD
     * returned nothing. It uses m_rootElement, not rootTagName. For example, a root element of
     * book gives <!DOCTYPE book>.
     */
    protected void startDocument(String rootTagName) throws IOException {
        String dtd = _printer.leaveDTD();
        if (m_doctypeMayNeedToBePrinted && (dtd == null || dtd.length() == 0)) {
            // if doctype is to be printed and dtd buffer is empty, then
            // create a minimal dtd ourselves :
            // <!DOCTYPE <m_rootElement>>
            _printer.printText("<!DOCTYPE ");
            _printer.printText(m_rootElement);
            _printer.printText(">");
            _printer.breakLine();

            // the DTD buffer has already been consumed by leaveDTD() above,
            // so do the rest of the superclass's startDocument work here
            // instead of calling it.
            serializePreDocType();
            serializePreRoot();
            flush();
        } else {
            super.startDocument(rootTagName, dtd);
        }
    }

    /**
     * An IOException from startDocument is ignored, so a failed doctype write does not stop
     * parsing.
     */
    public void startDoctypeDecl(String name, String publicId, String systemId)
            throws SAXException {
        // If name doesn't contain a ":" and publicId and systemId are null,
        // the doctype declaration may need to be printed by us later.
        // If name contains ":" the doctype uses a namespace prefix and is
        // printed right away: it is omitted from the format if publicId and
        // systemId are null (it is then rebuilt from the root element name),
        // otherwise it is forced, and the document is started here.
        try {
            if (name.indexOf(':') == -1) { // no ":" in name
                if (publicId == null && systemId == null) {
                    m_doctypeMayNeedToBePrinted = true;
                }
                super.startDTD(name, publicId, systemId);
            } else {
                if (publicId == null && systemId == null) {
                    m_doctypeMayNeedToBePrinted = true;
                    // if public id and system id are null, omit doctype
                    // decl, it will be reconstructed from the supplied
                    // rootElement.
                    _format.setOmitDocumentType(true);
                } else {
                    // external doctype declaration, force printing it.
                    _format.setOmitDocumentType(false);
                }
                super.startDTD(name, publicId, systemId);
                // start the document, since final dtd contents have been
                // determined, we can call startDocument here.
                startDocument(name);
            }
        } catch (IOException ex) {
            // ignore
        }
    }

    private IServerSession m_ucfSession = null;
    private XMLContentAnalysisRuleMatcher m_matcher = new XMLContentAnalysisRuleMatcher();
    private ContextStack m_contextStack = null;
    private IXMLContentAnalysisLinkRule[] m_currentLinkRules;
    private boolean m_clientOSIsWindows = false;

    // names of the entities currently being expanded; events inside entities
    // are not written out.
    private Stack m_entityStack = null;
    /**
     * Null until the first external entity is declared outside any entity.
     */
    private HashMap m_entityDecls = null;
    private String m_mimeEncoding = null;
    private Writer m_writer = null;
    /**
     * True from the start of an external entity until the entity stack empties.
     */
    private boolean m_startEntitySuppress = false;
    // if doctype decl cannot be printed by DfBaseXMLSerializer, then we must
    // print doctype on our own with m_rootElement as the name of the doctype
    // decl.
    private String m_rootElement = null;
    /**
     * Holds one array of matching link rules per open element, pushed in startElement and popped
     * in endElement.
     */
    protected Stack m_actionStack = new Stack();
    // this flag is set in startDTD and is used in startDocument to decide
    // whether a minimal doctype decl has to be printed
    private boolean m_doctypeMayNeedToBePrinted = false;

}
