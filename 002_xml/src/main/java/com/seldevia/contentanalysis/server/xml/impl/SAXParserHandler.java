package com.seldevia.contentanalysis.server.xml.impl;

import com.seldevia.contentanalysis.server.xml.MessageCodes;
import com.seldevia.com.DfClientX;
import com.seldevia.operations.contentpackage.IDfClientFile;
import com.seldevia.operations.contentpackage.IDfClientServerFile;
import com.seldevia.operations.contentpackage.IDfContentPackageFactory;
import com.seldevia.operations.contentpackage.IDfServerFile;
import com.seldevia.ucf.common.UCFException;
import com.seldevia.ucf.server.transport.IRequestResponseIterator;
import com.seldevia.ucf.server.transport.IServerResponse;
import com.seldevia.ucf.server.transport.IServerSession;
import com.seldevia.ucf.server.transport.requests.spi.IGetParentPathRequest;
import com.seldevia.xml.common.IDfXMLApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The handler for processing XML files in order to extract filepaths
 * to linked files.  The class looks for filpaths to linked files by
 * matching the fully qualified element name for a given element to a 
 * patterns of link information for the XML application.  The parser
 * differentiates the linked information based on the values of certain
 * attributes.
 *  
 */
public class SAXParserHandler
    extends DefaultHandler
    implements DeclHandler, LexicalHandler
{
  /**
   * The constructor for this handler.
   * 
   * The constructor performs all the necessary intialization needed before
   * parsing can start.  The constructor:
   * <li>initializes the matcher by registering all the link extraction
   * rules;
   * <li>initializes the content package to be used to build up all the
   * ContentPackage objects;
   * <li>initializes DTD file handling as either a file in the DocBase,
   * a file on the local filesystem, or a file on the web.
   * <li>initializes the map of entities to the files containing them;
   *  
   * @param ucfSession A reference to an active session with a UCF 
   * service.
   * 
   * @param grammar The given filepath into the application's DTD.
   * 
   * @param appSupportDocumentMap A copy of a map containing filepaths to files
   * ancillary to the application's DTD, e.g., DTDs modeling different
   * languages in a Unicode document. 
   * 
   * @exception SAXException For all serious errors.
   * @exception UCFException When something in the UCF code fails.
   */
  public SAXParserHandler(IDfXMLApp app, IServerSession ucfSession, IDfClientServerFile parentCSFile,
                          String grammar, Map appSupportDocumentMap,
                          boolean handleMac,
                          Map<String,IDfServerFile> clientToServerPathMap)
    throws UCFException, SAXException
  {
    // set useful state.
    m_ucfSession = ucfSession;
    m_pkgFactory = new DfClientX().getContentPackageFactory();
    m_contextStack = new ContextStack(m_matcher);
    m_appSupportDocuments = appSupportDocumentMap;
    m_clientOSIsWindows = m_ucfSession.getClientProxyFactory().
                                       getOSInfoService().isOSWindows();
    m_shouldHandleMac = handleMac;
    m_clPathToSvPathMap = clientToServerPathMap;
    m_app = app;

    // re-initialize the matcher to contain the application's link extraction
    // rules.
    RegisterXMLApplication.registerApp(m_matcher, app, true,
                                       m_clientOSIsWindows);
      
    // set up the parent file in the package structure.
    m_contextStack.setParentFileName(
    		parentCSFile.getClientFile().getName());
      
    // set path info for the client and server parent files.  these will be used
    // later on to determine canonical paths.
    m_clientParent = getParentPath(parentCSFile.getClientFile().getFullPath());
    m_serverParent = (new File(parentCSFile.getServerFile().getFullPath())).
                     getParent();
      
    // handle using a DTD for the XML application.  document must be 
    // validated.  the application's DTD is always considered to be in the
    // DocBase whether it actually is or not.  this keeps the package
    // structure intact and reduces the number of requests to the
    // UCF server by not having to pull it down to the client. The DTD file
    // only is pulled into the DocBase if the content package has an
    // implementation-specific structure that requires it.
    if (grammar != null)
    {
      // get the filepath in the XML document's URL.  remove the 
      // prefix "file:".
      grammar = XMLContentAnalysisUtils.getFilePathFromURL(grammar);
        
      // get the filename from the grammar.
      String fileName = XMLContentAnalysisUtils.
          getFileNameFromFilePath(grammar, m_clientOSIsWindows);
        
      // find out if there are some additional documents to manage
      // (e.g., DTDs to dissect Unicode).
      String dtdFile = (String)m_appSupportDocuments.get(fileName);
      if (dtdFile == null)
      {
        // not in DocBase yet, needs to be retrieved.
        // tell the server the client file name will used as part
        // of the new content file name.  this will be used when
        // constructing the package.
        LinkedList dtdEntityList = new LinkedList();
        IDfClientServerFile csFile =
            handleParsedExternalEntity(grammar, true);
          
        // a remote DTD yields no client-server file.
        if (csFile != null)
        {
          dtdEntityList.add(csFile);
          // get canonical parent path.
          m_dtdParentPath = XMLContentAnalysisUtils.
              getParentPath(
                csFile.getClientFile().getFullPath(), 
                m_ucfSession, 
                m_clientOSIsWindows);
           
          getFiles(dtdEntityList);
        }
      }
      else
      {
        // it's already in the DocBase.  it doesn't show up in the
        // content package structure, but it needs to be on the
        // client for DTD repair purposes.
        // initialize some dtd management info.
        XMLContentAnalysisUtils.CanonicalPathInfo canonicalPath = null;
        canonicalPath = XMLContentAnalysisUtils.
                        getClientCanonicalPath(m_clientParent,
                                               grammar,
                                               m_ucfSession);
          
        IDfClientServerFile csFile = 
            m_pkgFactory.newClientServerFile();
        csFile.setServerFile(m_pkgFactory.newServerFile(dtdFile));
          
        m_dtdParentPath = (new File(dtdFile)).getParent();
          
        // we want the entity resolver to get the DocBase OIDs of
        // the DTDs.
        m_isDTDManagedInDocbase = true;
        String entityResolverSystemId = null;
        if (canonicalPath.isAbsolute())
        {
          entityResolverSystemId = grammar;
        }
        else
        {
          entityResolverSystemId = canonicalPath.getPath();
        }
          
        if (m_externalEntities == null)
          m_externalEntities = new HashMap();
          
        m_externalEntities.put(
            XMLContentAnalysisUtils.
              getFilePathFromURL(
                entityResolverSystemId),
            csFile);
      }
    }
  }
  
  /**
   * Retreive the list of detected filepaths to linked files.
   * 
   * This method gets  the list of filepaths to linked files and hands it 
   * off to the caller.
   * 
   * @return List A reference to the list of filepaths to files to 
   * translate.
   */
  public List getLinkedFilesList()
  {
    if (m_linkedFiles == null)
    {
      // return empty list.
      return new LinkedList();
    }
    else
    {
      return m_linkedFiles;
    }
  }
  
  
  
  /**************************************************************************
   * Implementation of the ContentHandler interface.
   *************************************************************************/
    
  /**
   * 
   * Resolve an external entity referenced in a XML document.
   *
   * Selectively retrieve an external entity that has been referenced
   * by a XML document.  Depending on how extensively XML application's 
   * package has been specified and the structure of the XML document
   * we take one of these actions:
   * <li>if it's not relevant, ignore it by returning an empty input
   * source;
   * <li>if it's already in the DocBase then get the filepath to the
   * primary rendition of the file on the DocBase server so the XML
   * parser can find it;
   * <li>if it's an external URI, get the filepath to it;
   * <li>otherwise, we have to invesigate, and we end up getting the 
   * file from the DocBase server.
   * 
   * The action of this method is predicated on the fact that
   * declarations are processed before the resolution of a DRL.  This is
   * guaranteed by the SAX specification and the nature of XML.
   * 
   * @param publicId The public ID of the external entity requested by
   * the reference in the XML file.
   * 
   * @param systemId The system ID of the external entity requested by
   * the reference in the XML file---usually a URI.
   * 
   * @return InputSource An input source (most likely a file) that holds
   * the content of the entity referenced from the XML file.
   * 
   * @exception SAXException For all serious errors.
   */
  public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException
  {
    // initialize the return reference.
    InputSource source = null;
    
    if (XMLContentAnalysisUtils.isDRL(systemId))
    {
      // return an empty input source so the parser knows we've resolved
      // the DRL entity.  really, we don't want anything to do with this.
      source = XMLContentAnalysisUtils.getEmptyInputSource();
    }
    else
    {
      // handle any client-side entities that may need local conversion.
      if (!m_haveExternalEntityClientFilePathsBeenResolved)
      {
        if (!m_externalEntityList.isEmpty())
        {
          // be lazy about initializing this information.
          // get file paths for newly-resolved entities.
          try
          {
            getFiles(m_externalEntityList);
            m_haveExternalEntityClientFilePathsBeenResolved = true;
          }
          catch (UCFException e)
          {
            // something about getting files to the local filesystem
            // failed with UCF.  
            throw new
              UCFSAXException(e);
          }
        }
      }
      
      // process the non-DRL entity path.
      String modifiedSystemId = null;
      if (systemId.startsWith(FILE_URI_PREFIX))
      {
        // remove uri designator from file path.
        modifiedSystemId = XMLContentAnalysisUtils.
                           getFilePathFromURL(systemId);
        
        // now make any "\" become "/".
        modifiedSystemId = modifiedSystemId.replace('\\', '/');
      }
      else if (   systemId.startsWith(HTTP_URI_PREFIX)
               || systemId.startsWith(HTTPS_URI_PREFIX))
      {
        // external entity---resolve by returning a plain InputSource.
        source = new InputSource(systemId);
        modifiedSystemId = systemId;
        return source;
      }
      else if (systemId.startsWith(XMLContentAnalysisConstants.DCTM_UCF))
      {
        // need to remove the schema and reduce the number of slashes to one.
        modifiedSystemId = systemId.substring(
                             XMLContentAnalysisConstants.DCTM_UCF.length());
        modifiedSystemId = XMLContentAnalysisUtils.
            getFilePathFromURL(modifiedSystemId);
      }
      else
      {
        modifiedSystemId = systemId;
      }
      
      if (modifiedSystemId != null)
      {
        // try to locate the entity in the set we have retrieved.  first
        // attempt is to use an OS path configuration similar to what's in
        // the XML source---if Windows, then the path will contain backslashes.
        
        // convert all forward-slashes to backslashes.
        modifiedSystemId = modifiedSystemId.replace('/', '\\');
        IDfClientServerFile csFile = (IDfClientServerFile)
          m_externalEntities.get(modifiedSystemId);
        
        // the next try is to use a in Unix format for path components 
        // (if doesn't start with "C:\" which is used in external
        // references.  if not Windows we don't need to modify the path.
        if (csFile == null)
        {
          if (m_clientOSIsWindows)
          {
            // drop a leading ".\" from the path.
            if (modifiedSystemId.startsWith(".\\"))
            {
              modifiedSystemId = modifiedSystemId.substring(2);
            }
            
            // change slashes from '\' to '/'.  we've dealt with the beginning
            // ".\'.
            modifiedSystemId = modifiedSystemId.replace('\\', '/');
            
            // now look it up again.
            csFile = (IDfClientServerFile)
              m_externalEntities.get(modifiedSystemId);
          }
          else
          {
            // we have a 'Windows'-like path on Unix, so we add an
            // initial slash.
            csFile = (IDfClientServerFile)
              m_externalEntities.get("/" + modifiedSystemId);
          }
          
          // the next try is to look up the file through the canonical 
          // representation of the file.
          if (csFile == null)
          {
            XMLContentAnalysisUtils.CanonicalPathInfo canonicalPath = null;
            try
            {
              // change the entity to be a Unix-format genuine path.
              modifiedSystemId = modifiedSystemId.replace('\\', '/');
              csFile = (IDfClientServerFile)m_externalEntities.
                                                    get(modifiedSystemId);              
            
              if (csFile == null)
              {
                // get the canonical path relative to the file that has the
                // reference.
                
                // first make sure we have the Windows-specific version of the path.
                modifiedSystemId = modifiedSystemId.replace('/', '\\');
                
                // get the canonical path or a stripped down absolute path.
                canonicalPath = XMLContentAnalysisUtils.
                    getClientCanonicalPath(m_clientParent,
                                           modifiedSystemId,
                                           m_ucfSession);
                
                // get the path with the special protocol identifier stripped off.
                modifiedSystemId = XMLContentAnalysisUtils.
                                        getFilePathFromURL(canonicalPath.getPath());
            
                // try one more time to look up the entity.
                csFile = (IDfClientServerFile)m_externalEntities.
                                              get(modifiedSystemId);
              }
            }
            catch(UCFException e)
            {
              // something about getting files to the local filesystem
              // failed with UCF.  
              throw new
                UCFSAXException(e);
            }
          }
        }
        
        if (csFile == null)
        {
          // this may happen if a DTD context is wrong, producing a
          // bad file reference.
          String[] args = { systemId };
          throw new
            UCFSAXException(
              MessageCodes.XML_CA_E_UNABLE_TO_LOCATE_ENTITY,
              args);
        }
        
        // set state in the structure so the caller can get info
        // about the file in which the entity is taken from.  the caller
        // has probably already made a connection between the resolved
        // URI and the entity resolver's retrieved file.  now it needs
        // to make a short-circuit connection to the entity resolver's
        // retrieved DRL.
        csFile.setEntityReferenced(true);
        
        // get the content from the server file.
        String serverFile = csFile.getServerFile().getFullPath();
        try
        {
          source = new InputSource(new FileInputStream(serverFile));
          
          // mark the source as resolved through the UCF scheme.
          source.setSystemId(XMLContentAnalysisConstants.DCTM_UCF);
        }
        catch(FileNotFoundException e)
        {
          // there should be a valid filename.
          throw new
              UCFSAXException(e);
        }
      }
    }
    
    // return the input source with the entity's contents.
    return source;
  }
  
  /**
   * Pulls the given client-server files over and records the server file
   * of each one under its client-side path.
   * 
   * @param filesToGet The list of IDfClientServerFile objects to retrieve.
   * 
   * @exception UCFException When something in the UCF code fails.
   */
  private void getFiles(List filesToGet)
    throws UCFException
  {
    XMLContentAnalysisUtils.getFiles(m_ucfSession, filesToGet, m_shouldHandleMac);
    IDfClientServerFile csFile = null;
    Iterator it = filesToGet.iterator();
    while (it.hasNext())
    {
      csFile = (IDfClientServerFile)it.next();
      m_clPathToSvPathMap.put(csFile.getClientFile().getFullPath(),
                              csFile.getServerFile());
    }
  }
  
  /**
   * This is called when an element starts.
   * 
   * This function is called when the parser finds a start of an element
   * in the XML source.  This method:
   * <li>increases the context by storing the namespace, local name and
   * XML "qname" for the element;
   * <li>determines what rules apply to the current element;
   * <li>fires the rules that apply the current element.
   *
   * @param namespaceURI The Namespace URI associated with the element
   * defined as the raw attribute name.
   * 
   * @param localName The Namespace local part of the element.
   * 
   * @param rawName The raw XML 1.0 name of the element (e.g. "gi:name").
   * 
   * @param atts The attributes attached to the element.  If there are
   * no attributes, it shall be an empty Attributes object.
   * 
   * @exception SAXException For all serious errors.
   */
  public void startElement(
      String namespaceURI, String localName, String rawName, 
      Attributes atts)
      throws SAXException
  {
    // push the element onto the context.
    m_contextStack.pushElement(namespaceURI, localName, rawName, atts);
    
    // find the rules that match the current context.
    m_currentLinkRules = m_contextStack.getMatcher().
                         getMatchingLinkRules(m_contextStack);

    for (int i = 0; i < m_currentLinkRules.length; i++)
    {
      m_currentLinkRules[i].start(m_contextStack);
    }
    
    // push the currently set of LinkRules onto the stack so they can
    // be accessed in an endElement().
    m_actionStack.push(m_currentLinkRules);
  }
  
  /**
   * This is called when an element ends.
   * 
   * This function is called when the parser finds a closure of an element
   * in the XLM source.  This method fires the appropriate rules that apply
   * to the current element and adds the filepath to linked file to
   * the list of linked files.
   *
   * @param namespaceURI The Namespace URI associated with the element
   * defined as the raw attribute name.
   * 
   * @param localName The Namespace local part of the element.
   * 
   * @param rawName The raw XML 1.0 name of the element (e.g. "gi:name").
   * 
   * @exception SAXException For all serious errors.
   */
  public void endElement(String namespaceURI, String localName,
                         String rawName)
    throws SAXException
  {
    // build an array containing the link info to a linked file if there 
    // is one other than the link to the parent.
    String filePath = null;
    String parentEntityClientFilePath = null;

    // allow the LinkRules to reset themselves.
    m_currentLinkRules = (IXMLContentAnalysisLinkRule[])m_actionStack.pop();
    
    for (int i = 0; i < m_currentLinkRules.length; i++)
    {
      // get the filepath that has been resolved by the rule.
      filePath = m_currentLinkRules[i].end(m_contextStack);
      if ((filePath != null) && (filePath.length() > 0))
      {
        // check to see if the filepath refers to a DRL.
        if (XMLContentAnalysisUtils.isDRL(filePath))
        {
          // ignore if a DRL pointer.
          continue;
        }
  
        // add the LinkedFile object regardless of being resolved at this
        // level or within an external entity.
        try
        {
          // external entity files must not be linked with the top level
          // file.  the indirection referencing details must be done in
          // the application's link rule.
          
          if (!m_entityStack.isEmpty())
          {
            // inside of an external entity---for the a link to this file 
            // path to be unique, we need the parent entity's client-side file
            // path.
            Object parentEntity = m_entityStack.peek();
            parentEntityClientFilePath = (parentEntity instanceof IDfClientFile)
                ? ((IDfClientFile)parentEntity).getFullPath()
                : null;
            
            // get the parent path.
            String clientParent = getParentPath(parentEntityClientFilePath);
            
            // add linked file.
            addLinkedFile(clientParent, filePath, false);
          }
          else
          {
            // the file reference is in the toplevel document.
            addLinkedFile(m_clientParent, filePath, false);
          }
        }
        catch (UCFException e)
        {
          // assume this arrises because the link is not on
          // the client.
          String[] args = { filePath };  
          throw new
            UCFSAXException(
              MessageCodes.XML_CA_E_UNABLE_TO_DETERMINE_CLIENT_FILE_PATH, 
              args);
        }
      }
    }
    
    // pop the handled element from the context stack.
    m_contextStack.popElement();
  }
  
  /**************************************************************************
   * Other event handler methods.
   *************************************************************************/
  /*
   * Report an element type declaration.
   * 
   * The content model will consist of the string "EMPTY", the string "ANY",
   * or a parenthesised group, optionally followed by an occurrence
   * indicator. The model will be normalised so that all whitespace is
   * removed,and will include the enclosing parentheses..
   */
  public void elementDecl(String name, String model)
      throws SAXException
  {
  }

  /*
   * Report a parsed external entity declaration.
   * 
   * The results of this event are more fully explained as a part of 
   * handling the processing instruction for the entity.
   */
  public void externalEntityDecl(String name, String publicId, String systemId)
      throws SAXException
  {
    if (   !XMLContentAnalysisUtils.isDRL(systemId)
        && !systemId.equals(NULL_STRING))
    {
      // add a map between a client filepath and the associated client-server
      // file object.  this will be used to locate the external entity during
      // resolveEntity() callbacks.
      if (   !systemId.startsWith(HTTP_URI_PREFIX)
          && !systemId.startsWith(HTTPS_URI_PREFIX)
          && (m_dtdParentPath == null 
              || !(m_dtdParentPath.startsWith(HTTP_URI_PREFIX)
                   || m_dtdParentPath.startsWith(HTTPS_URI_PREFIX))))
      {
        IDfClientServerFile csFile = handleParsedExternalEntity(systemId, false);

        // figure out whether the file has previously been associated
        // with a server file on the DocBase server.  the process
        // of pulling all the files over to the client-side machine
        // will fill in the server file reference if this block of
        // code is not going to handle the entity reference.
        IDfServerFile serverFile = null;
        String serverPath = null;
        
        IDfClientFile clientFile = csFile.getClientFile();
        if (clientFile != null)
        {
          serverFile = m_clPathToSvPathMap.get(clientFile.getFullPath());
        }
        
        // if it is not necessary pull the file down to the client side, then
        // there's nothing to do here other than reference the already
        // resolved file.
        if (serverFile != null)
        {
          // we have a server file.
          csFile.setServerFile(serverFile);
        }
        else
        {
          // file either does not exist on server or is not the primary
          // rendition.
          serverFile = csFile.getServerFile();
          if (serverFile != null)
          {
            serverPath = serverFile.getFullPath();
          }
          if (serverPath == null)
          {
            // cannot find the file on the server.  preserve the order of the
            // entity list by adding the new entity to the entity queue 
            // for eventual processing later on.
            m_externalEntityList.add(csFile);
          }
        }
        
        if (clientFile != null)
        {
          // we need to keep track of map between the entities and
          // their client-side files.  this will be used
          // in processing the content model.
          if (m_entityDecls == null)
          {
            m_entityDecls = new HashMap();
          }
          m_entityDecls.put(name, clientFile);
        }
      }
    }
  }

  /*
   * Receive notification of an unparsed entity declaration.
   * 
   * This implementation actually captures the resolved filepath decomposition
   * of the unparsed entity.  The entity must be pulled into the DocBase 
   * during the creation of the content package.
   */
  public void unparsedEntityDecl(String name, String publicId, String systemId,
                                 String notationName)
     throws SAXException
  {
    // we only take care of local files.
    if (XMLContentAnalysisUtils.isDRL(systemId))
    {
      return;
    }
    
    // do not pursue unparsed entity declarations if there are no
    // link rules.  if we take any action here, it will result in 
    // the incorrect document's being brought back to the server (again).
    if (!m_app.hasLinkRule())
    {
      return;
    }
    
    // handle unparsed entities that are not local.
    // canonicalize the filepath in order to get a solid Java/Win32 version, 
    // but look up using files on the server side because that's where
    // the file has been translated to.  CanonicalPathInfo is a structure
    // to hold the decomposition of a filepath into the original path,
    // its canonicalization, its server-site file path, and whether
    // or not it is an absolute or relative file path.
    // decompose the filepath into a canonical path relative to the 
    // top-level file.
    XMLContentAnalysisUtils.CanonicalPathInfo serverCanonicalPath = null;
    if (systemId.startsWith(XMLContentAnalysisConstants.DCTM_UCF))
    {
      // skip over the "dctmucf:///" part of the path.
      systemId = systemId.substring(XMLContentAnalysisConstants.DCTM_UCF.length());
      try
      {
        serverCanonicalPath = XMLContentAnalysisUtils.
                              getServerCanonicalPath(m_serverParent,
                                                     systemId);
      }
      catch(UCFException e)
      {
        String[] args = { systemId };
        throw new
            UCFSAXException(
              MessageCodes.XML_CA_E_UNABLE_TO_DETERMINE_SERVER_FILE_PATH, 
              args);
      }
    }
    
    // strip the prefix "file:" off of the unparsed entity path.
    String updatedSystemId = XMLContentAnalysisUtils.
                             getFilePathFromURL(systemId);
    
    // decompose the client-side file path by canonicalizing the path.
    XMLContentAnalysisUtils.CanonicalPathInfo canonicalPath = null;
    try
    {
      canonicalPath = XMLContentAnalysisUtils.
          getClientCanonicalPath(m_clientParent,
                                 updatedSystemId,
                                 m_ucfSession);
    }
    catch(UCFException e)
    {
      String[] args = { updatedSystemId };
      throw new
          UCFSAXException(
            MessageCodes.XML_CA_E_UNABLE_TO_DETERMINE_CLIENT_FILE_PATH, 
            args);
    }
    
    // make an IDfClientServerFile object to contain the client-side filepath
    // for the unparsed entity.
    // put the path into the canonical representation.
    IDfClientServerFile csFile = m_pkgFactory.newClientServerFile();
    csFile.setClientFile(m_pkgFactory.newClientFile(canonicalPath.getPath()));
    
    // let the package construction code know this file is not a child of
    // the top level file whose link info is formed later on.  for example,
    // an XML file may not satisify an XML application's pattern, but the XML
    // file may contain unparsed entities.  they will not be a part of
    // the document's content package unless the XML application's link
    // rules mark it as an asset in the package.
    csFile.setAsEntity(true);
    
    if (serverCanonicalPath != null)
    {
      addLinkedFile(csFile, serverCanonicalPath.getPath(), false);
    }
    else
    {
      // services in the factory will handle the fact we have not added a
      // content package to the file object.
      addLinkedFile(csFile, systemId, false);
    }
  }
  
  /*
   * Report the start of a CDATA section.
   */
  public void startCDATA()
    throws SAXException
  {
  }
  
  /*
   * Report the end of a CDATA section.
   */
  public void endCDATA()
    throws SAXException
  {
  }

  /*
   * Report a comment anywhere in the document (including the DTD and outside
   * the document element). 
   */
  public void comment(char[] ch, int offset, int length)
    throws SAXException
  {
  }
  
  /*
   * Report the start of DTD declarations, if any. Any declarations are assumed
   * to be in the internal subset unless otherwise indicated by a startEntity 
   * event.    
   */
  public void startDTD(String name, String publicId, String systemId)
    throws SAXException
  {
  }

  /*
   * Report the end of DTD declarations.
   */
  public void endDTD()
    throws SAXException
  {
  }
  
  /*
   * Report the beginning of some internal and external XML entities. 
   */
  public void startEntity(String name)
    throws SAXException
  {
    if (name.equals("[dtd]"))
    {
      // we're in the DTD.
      m_inDTD = true;
    }
    else if (m_entityDecls != null && m_entityDecls.containsKey(name))
    {
      // we're in normal text or attribute text, in an external entity with a
      // client file; an internal entity's text belongs to the file it is used in.
      // bail out if we're not dealing with an entity.  parameter entity
      // names begin with the character '%'.
      if (!name.startsWith("%"))
      {
        // push the client file that's associated with the entity being 
        // processed.
        m_entityStack.push(m_entityDecls.get(name));
      }
    }
  }
  
  /*
   * Report the end of an entity. 
   */
  public void endEntity(String name)
    throws SAXException
  {
    if (name.equals("[dtd]"))
    {
      // we're exiting the DTD.
      m_inDTD = false;
    }
    else if (m_entityDecls != null && m_entityDecls.containsKey(name))
    {
      // entity refers to non-DTD general entity.
      // bail out if we're not dealing with an entity.  parameter entity
      // names begin with the character '%'.
      if (!name.startsWith("%"))
      {
        // pop the client file that's associated with the entity being 
        // processed.
        m_entityStack.pop();
      }
    }
  }
  
  /****************************************************************************
   * Primitives.  This section declares several utilities to consolidate
   * common or repetitive functions.
   ****************************************************************************/
  
  /**
   * 
   * Alter a parsed external file to fit the class's various processing
   * schemes or expectations.
   * 
   * Required functionality:
   * <li>Add a non-URI file to the list of external entities.  The filepath
   * in the list is the one provided by the code executing entities.
   * <li>Retrieve to the top level structure of the entity as if it
   * were a standalone file.
   * <li>Resolve an external URI that is HTTP(S) by reading it in the header.
   * <li>Resolve the server-side filepath and retrieve the the content to
   * the file system if it does not exist as a primary rendition of
   * the file on the DocBase server, and the XML application back-end 
   * has not registered it to be in the package.
   * 
   * @param systemId The systemId specified by the inclusion declaration.
   * 
   * @param isDTDFile A boolean designating whether the entity is within
   * a DTD or not.  DTDs and their Unicode sub-documents are treated as
   * client-side file because they do not show up on the top level package
   * structure tree.
   * 
   * @return IDfClientServerFile A reference to the client-server file
   * object built up for the associating the parsed external file with
   * its future implied location on the client file system.
   *
   * @exception SAXException For all serious errors.  (Apparently even
   * UCF exceptions are casted up as SAXExceptions.
   */
  private IDfClientServerFile handleParsedExternalEntity(String systemId,
                                                         boolean isDTDFile)
     throws SAXException
  {
    // strip the prefix "file:" off of the unparsed entity path if there.
    // note, it might only be present if it's a fully-qualified path.
    String modifiedSystemId = XMLContentAnalysisUtils.
                              getFilePathFromURL(systemId);
    
    if (   (systemId != null)
        && (   systemId.startsWith(HTTP_URI_PREFIX)
            || systemId.startsWith(HTTPS_URI_PREFIX)))
    {
      // entity is remote and there's nothing to do here.  determine the
      // parent path to the external file reference.  the entity resolver
      // will use the parent in any relative references within the
      // external file.
      m_dtdParentPath = systemId.substring(0, systemId.lastIndexOf("/"));
      return null;
    }
      
    // handle local files, whether internal to the DocBase or not.
    // canonicalize the filepath in order to get a solid Java/Win32 version, 
    // but look up using files on the server side because that's where
    // the file has been translated to.  CanonicalPathInfo is a structure
    // to hold the decomposition of a filepath into the original path,
    // its canonicalization, its server-site file path, and whether
    // or not it is an absolute or relative file path.
    IDfClientServerFile csFile = m_pkgFactory.newClientServerFile();
    try
    {
      // determine the client location/resolution of the parsed entity's path.
      XMLContentAnalysisUtils.CanonicalPathInfo clientCanonicalPath = null;
      if (!m_inDTD)
      {
        // the file inclusion is in normal text and decompose the
        // filepath relative to the top-level file.
        clientCanonicalPath = XMLContentAnalysisUtils.
                              getClientCanonicalPath(m_clientParent,
                                                     modifiedSystemId,
                                                     m_ucfSession);
        csFile.setClientFile(m_pkgFactory.newClientFile(
                               clientCanonicalPath.getPath()));
      }
      else
      {
        // decode the text of the client location of the entity reference
        // relative to the parsed external file that is being processed for
        // nested entities.  this file is either a DTD or one of the
        // Unicode decomposition files of the DTD.
        if (!m_isDTDManagedInDocbase)
        {
          if (   (m_dtdParentPath != null) 
              && (m_dtdParentPath.startsWith(HTTP_URI_PREFIX)
                  || m_dtdParentPath.startsWith(HTTPS_URI_PREFIX)))
          {
            // dtd is remote---thus there are no other files---just bail out.
            return null;
          }
        
          // DTD is either being handled local to the client-side, or it
          // has not been cabinetized into the DocBase.  otherwise it's
          // not needed on the client---it already exists on the server.
          clientCanonicalPath = XMLContentAnalysisUtils.
                                getClientCanonicalPath(m_dtdParentPath,
                                                       modifiedSystemId,
                                                       m_ucfSession);
          csFile.setClientFile(m_pkgFactory.newClientFile(
                                 clientCanonicalPath.getPath()));
        }
      }
    }
    catch(UCFException e)
    {
      // something about getting files to the local filesystem
      // failed with UCF.  
      throw new
        UCFSAXException(e);
    }

    // find out if the server-side file is the primary rendition
    // by looking at the application's support documents list.
    String fileName = XMLContentAnalysisUtils.
                      getFileNameFromFilePath(systemId, m_clientOSIsWindows);
    String entityFile = (String)m_appSupportDocuments.get(fileName);
    if (entityFile == null)
    {
      // add the file's client file path to the list of external
      // entities for which client-side file paths will be 
      // resolved and used to build a client-side structure that
      // matches the package structure on the DocBase server.
      if (isDTDFile)
      {
        // DTD files are referenced by their file name only.
        addLinkedFile(csFile, fileName, true);
      }
      else
      {
        addLinkedFile(csFile,
                      XMLContentAnalysisUtils.getFilePathFromURL(systemId), 
                      true);
      }
      
      // make sure that the linked file processing sets off resolving the
      // newly added entity.
      if (m_haveExternalEntityClientFilePathsBeenResolved)
      {
        // this entity will need to be resolved because it is in the external
        // files list.
        m_haveExternalEntityClientFilePathsBeenResolved = false;
      }
    }
    else
    {
      // the entity is given by the package assembler as a primary
      // rendition and is in the DocBase.  there's nothing we have to
      // do here.
      csFile.setServerFile(m_pkgFactory.newServerFile(entityFile));
    }
    
    // now store the clientSideFile location and an association between the
    // filepath to the entity and the IDfClientServerFile.  this is used
    // when the nested entity references are resolved.  the
    // resolution is on the server-side where the set of support files
    // has been pulled down to the client side.  this map stores the key
    // of the file as it was specified in the DTD reference. 
    if (m_externalEntities == null)
    {
      m_externalEntities = new HashMap();
    }
    
    // for consistency.
    if (   modifiedSystemId.startsWith("./")
        || modifiedSystemId.startsWith(".\\"))
    {
      modifiedSystemId = modifiedSystemId.substring(2);
    }
    
    // the key to the element uses forward slashes.
    modifiedSystemId = modifiedSystemId.replace('\\', '/');
    m_externalEntities.put(modifiedSystemId, csFile);

    return csFile;
  }

  /** Structure to contain the information to build the content package.
   * 
   * Linked files are associated with a particular parent or top-level
   * file.  This structure contains a filepath to the linked file,
   * an indication of whether the file is an external entity or not,
   * and either a reference to the client-server file object of which
   * it is a part or a path to the parent or top-level file associted 
   * with the linked file.
   */
  public static class LinkedFile
  {
    /**
     * Constructs a LinkedFile object which refers to an external 
     * entity that is referenced within an element's processing
     * instruction.
     * 
     * Note that this constructor is invoked from within
     * SAXParserHandler for linked files within the top-level
     * file or within an external entity.  Ultimately the linked
     * file must be added with the correct content package structure
     * information to be saved in the DocBase.
     * 
     * @param csFile The client-server file associated with the
     * top level file object.  A new fresh instatiation of the
     * object is made, without a content package.  The host code
     * is expected to put the top level's file here when it is stored
     * to the DocBase.
     * 
     * @param reference The filepath to the linked file.  This
     * file is not in the content hierarchy.
     * 
     * @param isEntity A boolean designating whether the entity refers
     * to an external entity whose processing instruction had links
     * to other files.
     */
    public LinkedFile(IDfClientServerFile csFile,
                      String reference,
                      boolean isEntity)
    {
      m_csFile = csFile;
      m_reference = reference;
      m_isEntity = isEntity;
    }
    
    /**
     * Constructs a LinkedFile object which refers to a top-level
     * entity associated with an entity that references other files
     * within an element's processing instruction.  This may be
     * used in XML applications to reference secondary document
     * sub-structures.
     * 
     * Note that this constructor is invoked from within
     * SAXParserHandler.  Ultimately the linked
     * file must be added with the correct content package structure
     * information to be saved in the DocBase.
     * 
     * This approach is taken when an 
     * element's processing instruction specifies a document where
     * there is a one-to-many relationship between the top-level 
     * document and helper documents.  The prime example is DTDs that
     * hint at the language in which information is expressed.
     *  
     * @param parent The filepath to the parent file for the linked file.
     * 
     * @param reference The filepath to the linked file.  This
     * file is not in the content hierarchy.
     * 
     * @param isEntity A boolean designating whether the entity refers
     * to an external entity whose processing instruction had links
     * to other files.
     */
    public LinkedFile(String parent,
                      String reference,
                      boolean isEntity)
    {
      m_parentPath = parent;
      m_reference = reference;
      m_isEntity = isEntity;
    }
    
    /**
     * Gets the client-server file object of which the linked file is
     * a part.
     * 
     * @return IDfClientServerFile The pointer to the client-server
     * file object associated with the linked file.
     */
    public IDfClientServerFile getFile()
    {
      return m_csFile;
    }
    
    /**
     * Sets the client-server file object of which the linked file is
     * a part.
     * 
     * @param csFile The pointer to the client-server file associated
     * with the xml file parsing.
     * 
     * @see SAXParserHandler#addLinkedFile 
     */
    public void setFile(IDfClientServerFile csFile)
    {
      m_csFile = csFile;
    }
    
    /**
     * Gets the filepath to the linked file.
     * 
     * @return String The filepath to the linked file.
     */
    public String getReference()
    {
      return m_reference;
    }
    
    /**
     * Gets flag value designating whether the entity refers
     * to an external entity whose processing instruction had links
     * to other files.
     *
     * @return boolean
     */
    public boolean isEntity()
    {
      return m_isEntity;
    }
    
    /**
     * Gets the filepath of the parent file.
     * 
     * @return String The filepath of the parent file.
     */
    public String getParentPath()
    {
      return m_parentPath;
    }
    
    /**
     * Sets a flag designating whether the linked file's path is
     * absolute.
     * 
     * @param isAbsolute True or false designated by the caller.
     */
    public void setFileIsAbsolute(boolean isAbsolute)
    {
      m_fileIsAbsolute = isAbsolute;
    }
    
    /**
     * Gets a flag designating whether the linked file's path is
     * absolute.
     * 
     * @return boolean True if an absolute path, false otherwise.
     */
    public boolean isAbsolute()
    {
      return m_fileIsAbsolute;
    }
    
    /** A flag designating whether the entity refers
     * to an external entity whose processing instruction had links
     * to other files
     */
    private boolean m_isEntity = false;
    
    /** A reference to the client-server file object of which the linked
     * file is a part
     **/
    private IDfClientServerFile m_csFile = null;
    
    /** The filepath to the linked file.  This file is not in the content
     * hierarchy.
     **/
    private String m_reference = null;
    
    /** The filepath to the parent or top-level file.  This is used when
     * a client-server file object not yet associated with a package
     * is put into the content package hierarchy so that it can be stored
     * in the DocBase.
     **/
    private String m_parentPath = null;
    
    /**
     * A flag designating whether the path of the linked file is
     * absolute.  The default value is false (i.e., not absolute).
     */
    private boolean m_fileIsAbsolute = false;
  }

  /**
   * Add an association between a top-level package file and a
   * linked file.
   * 
   * Top-level files are files that will be saved in the DocBase
   * according to an XML application's implementation and package
   * structure.  Linked files come from an implementation
   * that specifies links and a mapping of the link to a
   * package-relative file path.  This method stores a handle to the
   * content package representation of the file.
   * 
   * @param csFile A handle to the content package's representation
   * of the file that has links to another XML file. 
   * 
   * @param reference The filepath that may need to be included with
   * the indication of the association (e.g., entities).
   * 
   * @param isEntity A boolean containing whether the entity refers
   * to an external entity whose processing instruction had links
   * to other files.
   * 
   * @see LinkedFile#LinkedFile
   */
  private void addLinkedFile(IDfClientServerFile csFile,
                             String reference,
                             boolean isEntity)
  {
    if (m_linkedFiles == null)
    {
      m_linkedFiles = new LinkedList();
    }
 
    m_linkedFiles.add(
      new LinkedFile(csFile, reference, isEntity));
  }
  
  /**
   * Add an association between a top-level package file and a
   * linked file.
   * 
   * Top-level files are files that will be saved in the DocBase
   * according to an XML application's implementation and package
   * structure.  Linked files come from an implementation
   * that specifies links and a mapping of the link to a
   * package-relative file path.  This method stores the filepath
   * of the parent for later retrieval.
   * 
   * @param parentPath The client path to the parent file associated
   * with the linked file.
   * 
   * @param reference The filepath that may need to be included with
   * the indication of the association (e.g., entities).
   * 
   * @param isEntity A boolean containing whether the entity refers
   * to an external entity whose processing instruction had links
   * to other files.
   * 
   * @see LinkedFile#LinkedFile
   */
  private void addLinkedFile(String parentPath,
                             String reference,
                             boolean isEntity)
  {
    if (m_linkedFiles == null)
    {
      m_linkedFiles = new LinkedList();
    }
 
    m_linkedFiles.add(
      new LinkedFile(parentPath, reference, isEntity));
  }
  
  /**
   * This is called when characters can be read.
   * 
   * @param ch An array containing the contents of the file.
   * 
   * @param start The start of the read region.
   * 
   * @param length The length of the read region.
   * 
   * @exception SAXException For all serious errors.
   */
  public void characters(char ch[], int start, int length)
      throws SAXException
  {
    if (m_matcher.getTextCollector() != null)
    {
      m_matcher.getTextCollector().characters(m_contextStack, 
        ch, 
        start, 
        length);
    }
  }

  /*
   * Report an attribute type declaration.
   */
  public void attributeDecl(String eName, String aName, String type,
                            String valueDefault, String value)
    throws SAXException
  {
  }

  /*
   * Report an internal entity declaration.
   */
  public void internalEntityDecl(String name, String value)
      throws SAXException
  {
  }
  
  /****************************************************************************
   * Utility function.
   ****************************************************************************/
  private String getParentPath(String clientFilePath)
              throws UCFException
  {
    // create a request object and add it to this session.
    IGetParentPathRequest getParentPathReq = 
      m_ucfSession.getRequestFactory()
                            .newGetParentPathRequest(clientFilePath);
    m_ucfSession.addRequest(getParentPathReq);
    
    // execute the request and get the response.
    IRequestResponseIterator reqRespIter = m_ucfSession.execute();
  
    IServerResponse response = reqRespIter.next().getResponse();
  
    // get the result.
    return (String)response.getParameters()[0].getValue();
  }
  
  /***************************************************************************
   * Members
   ***************************************************************************/

  /** Processing context for the XML file being parsed.
   **/
  private ContextStack m_contextStack = null; 
  
  
  /** These are the map of entity names to corresponding client files.
   **/
  private HashMap m_entityDecls = null;
  
  /** Queue of filepaths to external entities.
   **/
  private LinkedList m_externalEntityList = new LinkedList();
  
  
  /** A session with a UCF server.
   **/
  private IServerSession m_ucfSession = null;
  
  /** A flag designating whether client paths of external entities have
   * been resolved.  It is reset whenever a new external entity has been
   * added for retrieval.
   */
  private boolean m_haveExternalEntityClientFilePathsBeenResolved = false;
  
  /** A reference to the content package factory.  It creates the
   * client-side files and tables necessary to manipulate the 
   * <code>LinkedFile<code> instances.
   * 
   * @see LinkedFile
   */
  private IDfContentPackageFactory m_pkgFactory = null;
  
  
  /** Client-side parent directory of the top-level file.
   **/
  private String m_clientParent = null;
  
  /** Server-side parent directory of the top-level file.
   **/
  private String m_serverParent = null;
  
  /** A map of filepaths to external entities to IDfClientServerFile
   * instances.  The filepaths to the external entities are normalized 
   * so the keys can be accessed as if the client were on the server.
   */
  private HashMap m_externalEntities = null;
  
  
  /** The handler matching the element context to the
   * filepaths used by the XML application to decompose the structure
   * of the XML content within the DocBase.
   **/
  private XMLContentAnalysisRuleMatcher m_matcher = 
    new XMLContentAnalysisRuleMatcher();

  /** The currently executing link rules.  This is cached in case of
   * nested element processing that could reset the set of active rules.
   * It can be later used to process element closure actions.  This
   * is an indication member.  The set of active rules is pushed
   * onto the action stack.
   **/
  private IXMLContentAnalysisLinkRule[] m_currentLinkRules;
  
  
  /** A list of linked files wrapped up in LinkedFile instances.
   **/
  private LinkedList m_linkedFiles = null;
  
  /** Map of client-side filepaths to server-side files.
   ***/
  private Map<String,IDfServerFile> m_clPathToSvPathMap = null;
  
  /** A boolean stating whether the client OS is using Windows OS.
   * This affects how paths are normalized at the XML ContentHandler
   * level.
   */ 
  private boolean m_clientOSIsWindows = false;
  
  /** A boolean designating whether the parser is actively processing
   * the document type declaration.
   */
  private boolean m_inDTD = false;
  
  /** The base path of the DTD.
   */
  private String m_dtdParentPath = null;
  
  /** This is a flag stating whether the application's DTD is already tracked
   * in the DocBase by virtue of the application's package.  This is established
   * in the constructor.
   **/
  private boolean m_isDTDManagedInDocbase = false;
  
  
  /** A stack used to keep track of parsed entities to keep them out
   * of the top level file's top link structure.
   */
  private Stack m_entityStack = new Stack();
  
  /** A copy of a map containing filepaths to files
   * ancillary to the application's DTD.
   */
  private Map m_appSupportDocuments = null;
  
  
  /** Stack for storing the link actions.
   */
  protected Stack m_actionStack = new Stack();
  
  /** A boolean designating whether the user has indicated that Macintosh
   * files should be scrubbed.
   */
  private boolean m_shouldHandleMac = false;
  
  
  /** URI prefixes (fully URI-qualified) URIs.
   */
  private static final String FILE_URI_PREFIX = "file:";
  private static final String HTTP_URI_PREFIX = "http:";
  private static final String HTTPS_URI_PREFIX = "https:";
  
  /** Place-holder for a NULL filepath.
   */
  private static final String NULL_STRING = "null";

  
  /** XML application under consideration
   */
  private IDfXMLApp m_app;
}
