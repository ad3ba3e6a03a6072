/*
 * Finds and rewrites the file links inside XML content as it moves between client and server. scan
 * takes an item from an import or checkin. It picks an XML application for the item, records the
 * grammar (DTD or schema) reference and downloads the application's support documents. It then
 * parses the file with a SAXParserHandler and adds every linked file as a child item. patch takes
 * an outbound item. It builds a map of linked files from peer items and all child items and may
 * rewrite the grammar reference in the text. It then re-serializes the file through a
 * SAXSerializerHandler into a ".new" file, which replaces the original only after the parse
 * succeeds. The grammar, doctype and root-element fields are instance state that each call sets
 * again, so they hold values for the item processed last. Callers set the operation, the path map
 * and the peer list before scan or patch runs.
 */
package com.seldevia.contentanalysis.server.xml.impl;

import com.seldevia.contentanalysis.server.xml.MessageCodes;
import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfContentPackageItemMapInternal;
import com.seldevia.operations.IDfFile;
import com.seldevia.operations.IDfOperationInternal;
import com.seldevia.operations.IDfXMLDocType;
import com.seldevia.operations.IDfXMLUtils;
import com.seldevia.operations.IDfXMLUtilsInternal;
import com.seldevia.operations.contentpackage.IDfCheckinPackage;
import com.seldevia.operations.contentpackage.IDfCheckinPackageItem;
import com.seldevia.operations.contentpackage.IDfClientServerFile;
import com.seldevia.operations.contentpackage.IDfContentPackageFactory;
import com.seldevia.operations.contentpackage.IDfContentPackageItem;
import com.seldevia.operations.contentpackage.IDfImportPackage;
import com.seldevia.operations.contentpackage.IDfImportPackageItem;
import com.seldevia.operations.contentpackage.IDfInboundPackage;
import com.seldevia.operations.contentpackage.IDfInboundPackageItem;
import com.seldevia.operations.contentpackage.IDfOutboundPackageItem;
import com.seldevia.operations.contentpackage.IDfServerFile;
import com.seldevia.operations.contentpackage.impl.IDfOutboundPackageItemInternal;
import com.seldevia.ucf.common.AbortAllProcessingException;
import com.seldevia.ucf.common.AbortCurrentProcessingException;
import com.seldevia.ucf.common.UCFException;
import com.seldevia.ucf.server.ServerFactory;
import com.seldevia.ucf.server.contentanalysis.BaseServerContentAnalysisComponent;
import com.seldevia.ucf.server.contentanalysis.IServerContentAnalysisComponent;
import com.seldevia.ucf.server.transport.IServerSession;
import org.apache.xml.serialize.OutputFormat;
import com.seldevia.xml.IXMLAppInfo;
import com.seldevia.xml.XMLAppFactory;
import com.seldevia.xml.common.DfParserFactory;
import com.seldevia.xml.common.DfXMLDeclException;
import com.seldevia.xml.common.IDfEncodingInfo;
import com.seldevia.xml.common.IDfXMLApp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/*
* This is the implementation class of the XML Content Analysis UCF server module
*/
public class XMLContentAnalysisComponent extends BaseServerContentAnalysisComponent
								implements IServerContentAnalysisComponent
{	
	/*
	* Implementation methods
	*/
	public void initialize(IDfSessionManager sessionMgr, String docbase, 
							IServerSession ucfSession) throws UCFException 
	{
		// Stores the session context that every later scan and patch uses; the OS check is made
		// once here and later decides how fillLinkMap builds the key for the grammar file.
		m_ucfSession 	= ucfSession;
		m_dfcSessionMgr = sessionMgr;
		m_docbase 		= docbase;
		m_clientOSIsWindows = m_ucfSession.getClientProxyFactory().getOSInfoService().isOSWindows();
	}
	
	/**
	 * Works in order: choose the XML application, record the grammar reference, fetch support
	 * documents, parse the file, then add each linked file as a child of pkgItem.
	 */
	public void scan(IDfInboundPackageItem pkgItem) throws UCFException
	{
		IDfSession dfcSession = null;
		
		try
		{
			// Children added for entities below carry this property, so files pulled in as
			// entities are not scanned again as documents of their own.
			if(pkgItem.getProperty(IS_ENTITY_PROPERTY) != null)
			{	return;
			}
			
			// The doctype of an earlier item is not this one's.
			m_docType = null;
			// Stays null unless a source below supplies a name; a null or "Ignore" result ends the
			// scan with no children added.
			String 		xmlAppName = null;
			IDfInboundPackage pkg = (IDfInboundPackage) pkgItem.getPackage();
			
			// A checkin reads the existing object's a_category first; an import first uses the
			// name already set on the item, then the object's category, then the file.
			boolean isCheckin = pkg instanceof IDfCheckinPackage;
			
			IDfClientServerFile csFile = pkgItem.getFile();
			
			String serverFilePath = csFile.getServerFile().getFullPath();
			
			// Released in the outer finally block, on success and on failure alike.
			dfcSession = m_dfcSessionMgr.getSession(m_docbase);
			XMLAppFactory xmlAppFactory = getOperation().getXMLAppFactory();
			
			IDfXMLUtils xmlUtils = xmlAppFactory.getXmlUtils();
			// Passed to determineXMLApplication, where a non-root item that has exactly one real
			// candidate application gets it without the user being asked.
			boolean isPkgItemTopmostRoot = IsPackageItemTopmostRoot(pkg, pkgItem);
			
			if(isCheckin)
			{
				try
				{
					IDfId objectId = pkgItem.getObjectId();
					// A null id means no repository object exists yet, so there is no category to
					// read and the name comes from the file.
					if(objectId != null)
					{	xmlAppName = (dfcSession.getObject(objectId)).getString(A_CATEGORY);
					}
					// if not specified, we determine the xmlAppName from the file
					if (XMLContentAnalysisUtils.isBlank(xmlAppName))
					{	
						xmlAppName = determineXMLApplication(xmlUtils, csFile, isPkgItemTopmostRoot, xmlAppFactory);
					}
				}
				catch (DfException e)
				{
					// Always throws: a DFC parse error becomes the XML parse message code with the
					// client path, and any other error is wrapped as is.
					recastDfExceptionToUCFException(e, csFile.getClientFile().getFullPath());
				}
			}

			else
			{
				try
				{				
					xmlAppName = pkgItem.getXMLApplicationName();
					
					if(XMLContentAnalysisUtils.isBlank(xmlAppName))
					{
						if (pkgItem.getObjectId() != null)
						{							
							IDfId objId = pkgItem.getObjectId();
							
							IDfSysObject sysObj = (IDfSysObject) dfcSession.getObject(objId);
				
							xmlAppName = sysObj.getString(A_CATEGORY);

							if (xmlAppName == null || xmlAppName.length() == 0)
							{	
								xmlAppName = determineXMLApplication(xmlUtils, csFile, isPkgItemTopmostRoot, xmlAppFactory);
							}							
						}						
						else
						{	xmlAppName = determineXMLApplication(xmlUtils,csFile, isPkgItemTopmostRoot, xmlAppFactory);
						}
					}
				}
				catch (DfException e)
				{
					recastDfExceptionToUCFException(e, csFile.getClientFile().getFullPath());
				}
			}
			// if xmlAppName is missing or "Ignore" exit
			if(xmlAppName == null || xmlAppName.equals(IGNORE_XML_APP))
			{	return;
			}
			
			IXMLAppInfo xmlAppInfo = null;
			try
			{
				// An application name that the factory does not know ends the scan quietly, and
				// the name is not stored on the item.
				if( (xmlAppInfo = xmlAppFactory.getXMLAppInfo(xmlAppName)) == null)
				{	return;
				}
			}
			catch(DfException e)
			{
				// throwUCFException always throws, so xmlAppInfo is non-null past this block.
				throwUCFException("XML application {0} not found", new String[]{xmlAppName}, e);
			}
			
			// set our xmlAppName in the pkgItem
			pkgItem.setXMLApplicationName(xmlAppName);
			
			// set grammarRef
			if(m_docType != null)
			{	setGrammarReferenceFromDocType();
			}
			else
			{	setGrammarReferenceFromFile(xmlUtils, serverFilePath);
			}

			IDfXMLApp app = xmlAppInfo.getApp();
			
			// Used by fillLinkMap during patch to spot the grammar file among child items;
			// m_grammarRef, set just above, reuses m_docType when determineXMLApplication already
			// read this file's doctype.
			m_grammarName = xmlAppInfo.getGrammarName();
			Map<String, String> appSupportDocumentMap = new HashMap<String, String>();	

			// download application support docs if any
			try
			{
				// Support documents are fetched only when both a grammar reference and a grammar
				// name are known; the callee fills the list with IDfFile entries, which become a
				// name-to-path map.
				if (m_grammarRef != null && m_grammarName != null)
				{
					IDfList appSupportDocumentList = new DfList();
					
					((IDfXMLUtilsInternal)xmlUtils).downloadXMLApplicationSupportDocumentsAndPopulatePaths(xmlAppName, m_grammarRef, 
								m_ucfSession.getTempWorkingDir().getAbsolutePath(), appSupportDocumentList, getOperation());

					if(appSupportDocumentList != null && (appSupportDocumentList.getCount() > 0) )
					{
						int count = appSupportDocumentList.getCount();
						for(int i =0; i< count; i++)
						{
							IDfFile appFile = (IDfFile)appSupportDocumentList.get(i);
							appSupportDocumentMap.put(appFile.getName(), appFile.getFullPath());
						}
					}
				}
			}
			catch (DfException e)
			{
				String[] args = { xmlAppName };
				throwUCFException(MessageCodes.XML_CA_E_UNABLE_TO_DOWNLOAD_SUPPORT_DOCS, args, e);
			}			
				
			Reader reader = null;
			try
			{
				boolean handleMac = XMLContentAnalysisUtils.shouldHandleMacFiles(dfcSession, m_ucfSession);
				// The one handler fills the content, entity, DTD, declaration and lexical roles,
				// so it sees both the element content and the entity and DTD references that can
				// point to other files.
				SAXParserHandler handler = new SAXParserHandler(app, m_ucfSession, csFile, m_grammarRef, appSupportDocumentMap, handleMac, m_clPathTosvPathMap);
				XMLReader saxParser = DfParserFactory.newXMLReader(false, true);
				saxParser.setContentHandler(handler);
				saxParser.setErrorHandler(new MyErrorHandler());
				saxParser.setEntityResolver(handler); 
				saxParser.setDTDHandler(handler);
				saxParser.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
				saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
				reader = ((IDfXMLUtilsInternal) xmlUtils).getReader(serverFilePath);
				InputSource source = new InputSource(reader);
				// The system id is a fixed constant rather than the file path, so relative
				// references reach the handler's resolver without being based on the server file's
				// location.
				source.setSystemId(XMLContentAnalysisConstants.DCTM_UCF);

				saxParser.parse(source);
				IDfClientX clientX = new DfClientX();
				IDfContentPackageFactory packageFactory = clientX.getContentPackageFactory();

				// Runs on the whole linked-file list before the loop reads each file's client
				// path.
				XMLContentAnalysisUtils.getClientCanonicalPaths(handler.getLinkedFilesList(), m_ucfSession);
				
				for (Object o : handler.getLinkedFilesList())
				{
					SAXParserHandler.LinkedFile lf = (SAXParserHandler.LinkedFile) o;
					IDfClientServerFile file = lf.getFile();
					String ref = lf.getReference();
				
					// Only "%20" is decoded; for example "my%20part.xml" becomes "my part.xml",
					// and any other percent escape stays as written.
					if(ref.contains("%20"))
					{	ref = ref.replace("%20", " ");
					}
					
					// A file: URI is reduced to its path part, so "file:/data/a.dtd" becomes
					// "/data/a.dtd".
					if(ref.startsWith(FILE_URI_PREFIX))
					{	ref = new URL(ref).getFile();
					}

					// A link back to the item's own file (client paths compared ignoring case)
					// only records how the item is referenced and is not added as a child.
					if(file.getClientFile().getFullPath().equalsIgnoreCase(pkgItem.getFile().getClientFile().getFullPath()))
					{
						pkgItem.setFileReferencedAs(ref);
						continue;
					}
					IDfContentPackageItem item;
					
					// The reference text is stored with the child item so that patch can later map
					// that same link to the file's new location.
					if(pkg instanceof IDfCheckinPackage)
					{
						item = ((IDfCheckinPackage) pkg).add((IDfCheckinPackageItem) pkgItem, file, ref);
					}
					else
					{
						item = ((IDfImportPackage) pkg).add((IDfImportPackageItem) pkgItem, file, ref);
					}
					
					// The flag makes scan return at once for this child, so an entity file is not
					// parsed as a document of its own.
					if (lf.isEntity())
					{
						item.setProperty(IS_ENTITY_PROPERTY, packageFactory.newDataValueAsBoolean(true));
					}
				}
			}
			catch (FileNotFoundException e)
			{
				throw new UCFException(e);
			}
			catch (IOException e)
			{
				throw new UCFException(e);
			}
			catch (UCFSAXException e)
			{
				throw new UCFException(e);
			}
			catch (SAXException e)
			{
				// if app can allow the xml wip, don't throw an exception
				if (!app.canAllowWIP())
				{
					// Reached only when the application does not allow work in progress; otherwise
					// the parse error is dropped, and because children are added only after a full
					// parse, this item gets none.
					String[] args = { csFile.getClientFile().getFullPath(), e.getMessage() };
					throwUCFException(MessageCodes.XML_CA_E_XML_PARSE_EXCEPTION, args, e);
				}
			}
			catch (DfXMLDeclException e)
			{
				throw new UCFException(e);
			}
			finally
			{
				try
				{
					// A failure to close is only logged, so it cannot hide an exception that is
					// already propagating.
					if(reader != null)
					{	reader.close();
					}
				}
				catch(IOException e)
				{
					ServerFactory.getLogger().warn(this, "", null, e);
				}
			}
		}
		catch (DfServiceException e)
		{
			throw new UCFException(e);
		}
		finally
		{
			if (dfcSession != null)
			{	m_dfcSessionMgr.release(dfcSession);
			}
		}
	}
	 
	/**
	 * Compares by identity against the package's root-level items only, so a child item returns
	 * false even when it holds the same file.
	 */
	private boolean IsPackageItemTopmostRoot(IDfInboundPackage pkg, IDfInboundPackageItem pkgItem)
	{
		IDfEnumeration pkgItemsIter = pkg.getRootLevelItems();

		while(pkgItemsIter.hasMoreElements())
		{
			IDfInboundPackageItem pkgItm = (IDfInboundPackageItem) pkgItemsIter.nextElement();

			if(pkgItm == pkgItem)
			{	return true;
			}
		}

		return false;		
	}
	
	/**
	 * Does the work only for items that carry an XML application name the factory knows; otherwise
	 * it returns without touching the file.
	 */
	public void patch(IDfOutboundPackageItem pkgItem) throws UCFException
	{
		IDfSession dfcSession = null;
			
		try
		{
			String xmlAppName = ((IDfOutboundPackageItemInternal) pkgItem).getXMLApplicationName();
			if (XMLContentAnalysisUtils.isBlank(xmlAppName))
			{	return;
			}
			
			dfcSession = m_dfcSessionMgr.getSession(m_docbase);
			
			IXMLAppInfo xmlAppInfo = null;
			XMLAppFactory xmlAppFactory = getOperation().getXMLAppFactory();
			IDfXMLUtils xmlUtils = xmlAppFactory.getXmlUtils();
				
			try
			{
				if( (xmlAppInfo = xmlAppFactory.getXMLAppInfo(xmlAppName)) == null)
				{	return;
				}
			}
			catch(DfException e)
			{
				throwUCFException("XML application {0} not found", new String[]{xmlAppName}, e);
			}
			
			String serverFilePath = pkgItem.getFile().getServerFile().getFullPath();
			// Here the grammar reference is always read again from the file, because m_docType may
			// still hold another item's doctype.
			setGrammarReferenceFromFile(xmlUtils, serverFilePath);

			IDfXMLApp app = xmlAppInfo.getApp();
			
			m_grammarName = xmlAppInfo.getGrammarName();

			Map<String, IDfClientServerFile> linkMap = new HashMap<String, IDfClientServerFile>();
			List<IDfOutboundPackageItem> peerPatchList = getPeerPatchList();
			// Set again by fillLinkMap when this item has a grammar child.
			m_grammarPathToPatch = null;
			// Must run before any grammar work: fillLinkMap sets m_grammarPathToPatch, which
			// decides whether the grammar reference is patched below.
			populateLinkMap(xmlUtils, pkgItem, linkMap, peerPatchList);
			
			// The patched output goes to serverFilePath + ".new"; the original is replaced only
			// when isSuccess is true by the finally block.
			File patchedFile = null;
			boolean isSuccess = false;
			OutputStreamWriter osw = null;
			try
			{
				// The output is written in the file's own encoding, mapped from its MIME name to a
				// Java charset name.
				IDfEncodingInfo encodingInfo = ((IDfXMLUtilsInternal) xmlUtils).getEncodingInfoFromFile(serverFilePath);
				
				patchedFile = new File(serverFilePath + NEW_FILE_EXTN);
				String javaEncoding = ((IDfXMLUtilsInternal) xmlUtils).getJavaEncodingFromMineEncoding(encodingInfo.getMIMEEncoding());
				OutputFormat outputFormat = configureOutputFormat(encodingInfo);
				osw = new OutputStreamWriter(new FileOutputStream(patchedFile), javaEncoding);
				// The handler writes the re-serialized document to osw and uses linkMap to rewrite
				// the references it meets; m_rootElement comes from the doctype read above.
				SAXSerializerHandler handler = new SAXSerializerHandler(app, m_ucfSession, linkMap, osw, outputFormat, m_rootElement);
				try
				{	handler.asContentHandler();
				}
				catch(IOException e)
				{	throw new UCFException(e);
				}
				XMLReader saxParser = configureSAXParser(handler);
				
				Reader xmlReader = null;
				// m_grammarPathToPatch is set only when some peer or child file's client name
				// matches the grammar name; the reference is then replaced in the raw text before
				// parsing, and the encoding is read again afterwards.
				if (m_grammarPathToPatch != null && m_grammarRef != null)
				{
					// The byte order mark is dropped only for UTF-8 files that have one; other
					// encodings keep theirs.
					boolean shouldRemoveBOM = ( encodingInfo.getHasByteOrderMark() ) && (encodingInfo.getMIMEEncoding().equalsIgnoreCase("UTF-8"));
					replaceGrammarRef(serverFilePath, m_grammarRef, m_grammarPathToPatch, javaEncoding, shouldRemoveBOM);
					
					// the encoding may have changed
					encodingInfo = ((IDfXMLUtilsInternal) xmlUtils).getEncodingInfoFromFile(serverFilePath);
					
					String grammarRefStr = XMLContentAnalysisUtils.getFilePathFromURL(m_grammarRef);
					// After a grammar rewrite, entities resolve against the grammar reference's
					// directory; otherwise they resolve against the server file's directory.
					xmlReader = ((IDfXMLUtilsInternal) xmlUtils).getXMLMungingReader(s_clientX.getFile(serverFilePath), encodingInfo, new DfCustomEntityResolver(grammarRefStr));
				}
				else
				{
					xmlReader = ((IDfXMLUtilsInternal) xmlUtils).getXMLMungingReader(s_clientX.getFile(serverFilePath), encodingInfo, new DfCustomEntityResolver(serverFilePath));
				}
				InputSource source = getInputSource(serverFilePath, xmlReader);
				saxParser.parse(source);	
				// Set only after a complete parse; any exception leaves it false, so the original
				// file stays and the ".new" file is not renamed.
				isSuccess = true;
			}
			catch (FileNotFoundException e)
			{
				throw new UCFException(e);
			}
			catch (IOException e)
			{
				throw new UCFException(e);
			}
			catch (SAXException e)
			{
				String[] args = { serverFilePath, e.getMessage() };
				throwUCFException(MessageCodes.XML_CA_E_XML_PARSE_EXCEPTION, args, e);
			}
			catch (DfXMLDeclException e)
			{
				throw new UCFException(e);
			}
			catch (DfException e)
			{
				recastDfExceptionToUCFException(e, serverFilePath);
			}
			finally 
			{
				// The writer is closed before the rename so that all buffered output is on disk
				// first.
				StreamUtils.closeSilently( osw, ServerFactory.getLogger() );
				
				if(isSuccess)
				{
					File origFile = new File(serverFilePath);
					origFile.delete();
					patchedFile.renameTo(origFile);
				}
			}
		}
		catch (DfServiceException e)
		{
			throw new UCFException(e);
		}
		finally 
		{
			releaseDFCSession(dfcSession);
		}
	}

	private void releaseDFCSession(IDfSession dfcSession)
	{
		if(dfcSession != null)
		{	m_dfcSessionMgr.release(dfcSession);
		}
	}

	private InputSource getInputSource(String serverFilePath, Reader xmlReader)
	{
		InputSource source = new InputSource(xmlReader);
		source.setSystemId(serverFilePath);
		return source;
	}

	/**
	 * Matches the parser set up in scan, except that the lexical handler is the serializer's own
	 * asLexicalHandler view.
	 */
	private XMLReader configureSAXParser(SAXSerializerHandler handler) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		XMLReader saxParser = DfParserFactory.newXMLReader(false, true);  
		saxParser.setContentHandler(handler);   
		saxParser.setErrorHandler(new MyErrorHandler());
		saxParser.setEntityResolver(handler); 
		saxParser.setDTDHandler(handler);
		saxParser.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
		saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", handler.asLexicalHandler());
		return saxParser;
	}
	
	private OutputFormat configureOutputFormat(IDfEncodingInfo encodingInfo)
	{	
		// The third argument turns indenting off; with preserved whitespace and no XML declaration
		// emitted, the output keeps the input's layout.
		OutputFormat outputFormat = new OutputFormat("xml", encodingInfo.getMIMEEncoding(), false); 
		outputFormat.setOmitXMLDeclaration(true);
		outputFormat.setPreserveSpace(true);
		outputFormat.setAllowJavaNames(true);
		
		return outputFormat;
	}
	
	/**
	 * Any old ".bak" file is deleted, the original is renamed to ".bak", and then the text is
	 * copied back to the original path with the grammar reference replaced.
	 */
	private void replaceGrammarRef(String serverFilePath, String grammarRef, String grammarPathToPatch, String javaEncoding, boolean shouldRemoveBOM) throws IOException
	{	
		File tempFileForDTDPatch = new File(serverFilePath + ".bak");
		tempFileForDTDPatch.delete();
		File serverFile = new File(serverFilePath);
		serverFile.renameTo( tempFileForDTDPatch );
		replaceStringInFile(grammarRef, grammarPathToPatch,	tempFileForDTDPatch, serverFile, javaEncoding, shouldRemoveBOM);
	}

	/**
	 * Copies the file line by line in javaEncoding and replaces oldstring only on the first line
	 * that contains it (all occurrences on that line). Later lines are copied unchanged, and
	 * println writes the platform line separator after each line.
	 */
	private static void replaceStringInFile(	String oldstring, String newstring, File in, File out, String javaEncoding, boolean shouldRemoveBOM) 
										throws IOException 
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(in), javaEncoding) );
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(out)), javaEncoding));
			boolean isGrammarPatched = false;
			
			if (shouldRemoveBOM)
			{
				// If the first line, with its mark removed, already held the reference, the search
				// stops there; otherwise it goes on from the second line.
				isGrammarPatched = removeByteOrderMark(reader, writer, oldstring, newstring);
			}
			
			if(!isGrammarPatched)
			{	patchGrammerReference(reader, writer, oldstring, newstring);
			}
			
			String line;
	
			while ((line = reader.readLine()) != null) 
			{	writer.println(line);
			}
		
			writer.flush();
		}
		finally
		{
			StreamUtils.closeReaders(reader);
			StreamUtils.closeWriters(writer);
		}
	}

	private static boolean removeByteOrderMark(BufferedReader reader, PrintWriter writer, String oldstring, String newstring)
			throws IOException
	{
		String line = reader.readLine();
		// Drops the first decoded character, which is the byte order mark when the caller has
		// confirmed one is present.
		line = line.substring(1);
		return writePatchedLine(line, oldstring, writer, newstring);
	}
	/**
	 * Stops at the first line it patches so the caller copies the rest; if no line matches, it
	 * reads and copies the whole file and the caller's loop finds nothing left.
	 */
	private static void patchGrammerReference(BufferedReader reader, PrintWriter writer, String oldstring, String newstring)
			throws IOException
	{
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (writePatchedLine(line, oldstring, writer, newstring)) 
			{
				// We patched the grammar reference - the caller writes out the rest of the file
				return;
			}
		}
	}

	/**
	 * Writes the line whether or not it matched; for example "<!DOCTYPE a SYSTEM "old.dtd">" with
	 * old "old.dtd" and new "/x/new.dtd" is written with the new path and true is returned.
	 */
	private static boolean writePatchedLine(String line, String oldstring, PrintWriter writer, String newstring)
	{
		if(line.indexOf(oldstring) != -1)
		{
			writer.println( line.replace(oldstring, newstring) );
			
			// The grammar reference was patched
			return true;
		}
		
		writer.println(line);
		return false;
	}

	public void setClientToServerFilePathMap(Map<String, IDfServerFile> clPathToSvPathMap)
	{
		m_clPathTosvPathMap = clPathToSvPathMap;
	}

	public void setPeerPatchList(List<IDfOutboundPackageItem> patchList)
	{
		m_peerPatchList = patchList;
	}

	public List<IDfOutboundPackageItem> getPeerPatchList()
	{
		return m_peerPatchList;
	}

	/**
	 * Resolves external entities during patch, opening only files under the root file's directory;
	 * anything else resolves to empty input.
	 */
	private static class DfCustomEntityResolver implements EntityResolver
	{
		String m_rootFileDir = null;
		
		DfCustomEntityResolver(String rootFilePath)
		{
			// Null when the given path has no parent part; isInRootFileDir then compares against
			// the current working directory.
			m_rootFileDir = new File(rootFilePath).getParent();
		}
		
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
		{
			// References that XMLContentAnalysisUtils.isDRL accepts are not opened and resolve to
			// empty input.
			if(XMLContentAnalysisUtils.isDRL(systemId)) return XMLContentAnalysisUtils.getEmptyInputSource();

			// Backslashes become forward slashes only for file: ids.
			if(systemId.startsWith(FILE_URI_PREFIX))
			{	systemId = systemId.replace('\\', '/');
			}

			File f = new File(systemId);	
			InputSource source;

			if (f.exists() && isInRootFileDir(f))
			{	source = new InputSource(new FileInputStream(f));
			}
			else
			{	 
				// Second try: the same file name inside the root directory, so "/other/part.ent"
				// with root "/docs" becomes "/docs/part.ent".
				f = new File(m_rootFileDir, f.getName());

				if(f.exists() && isInRootFileDir(f))
				{	source = new InputSource(new FileInputStream(f));
				}
				else
				{	source = XMLContentAnalysisUtils.getEmptyInputSource();
				}
			} 

			return source;
		}

		/**
		 * Walks the canonical parents of f, starting from its own parent, and returns true on the
		 * first one equal to the canonical base; f equal to base does not count.
		 */
		private boolean isInRootFileDir(File f) throws IOException
		{
			File base = new File(m_rootFileDir == null ? "" : m_rootFileDir).getCanonicalFile();
			for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile())
			{
				if (p.equals(base))
				{	return true;
				}
			}
			return false;
		}
	}

	/**
	 * Warnings are only logged, while errors and fatal errors stop the parse as a SAXException
	 * carrying the URI and line number.
	 */
	private static class MyErrorHandler implements ErrorHandler
	{
		private String getParseExceptionInfo(SAXParseException spe)
		{
			String systemId = spe.getSystemId();
		  
			if (systemId == null) 
			{
				systemId = "null";
			}
			return "URI=" + systemId + " Line=" + spe.getLineNumber() + ": " + spe.getMessage();
		}
		
		public void warning (SAXParseException spe) throws SAXException 
		{
			String message = getParseExceptionInfo(spe);
			ServerFactory.getLogger().warn(this, message, null, spe);
		}
			  
		public void error (SAXParseException spe) throws SAXException
		{
			String message = "Error: " + getParseExceptionInfo(spe);
			throw new SAXException(message);
		}
			  
		public void fatalError (SAXParseException spe) throws SAXException 
		{
			String message = "Fatal Error: " + getParseExceptionInfo(spe);
			throw new SAXException(message);
		}
	}

	/**
	 * Uses the application named by the doctype read from the file, which is also kept in
	 * m_docType for scan. Failing that, it builds a choice list from the factory's list for the
	 * doctype, adds the default application if missing and always adds "Ignore". Then it picks one
	 * entry or asks the user.
	 */
	private String determineXMLApplication(IDfXMLUtils xmlUtils,
											IDfClientServerFile csFile, boolean isTopmostRoot,
											XMLAppFactory xmlAppFactory)
											throws UCFException
	{
		String 	xmlAppName = null;
		try
		{
			m_docType = xmlUtils.getXMLDoctypeFromFile(csFile.getServerFile().getFullPath());
			xmlAppName = m_docType.getXMLApplication();

			if (xmlAppName == null)
			{
				IDfList xmlAppNameList = xmlAppFactory.getXMLAppList(m_docType);
				if(xmlAppNameList != null && xmlAppNameList.getCount() > 0)
				{
					List<String> XMLAppNames = new ArrayList<String>();
					int count = xmlAppNameList.getCount();
					
					for(int i =0; i< count; i++)
					{
						String xmlAppStr = xmlAppNameList.getString(i);
						// Entries with this prefix have their first XML_APP_NAME_OFFSET characters
						// removed before being offered.
						if(xmlAppStr.startsWith("0b"))
						{	xmlAppStr = xmlAppStr.substring(XML_APP_NAME_OFFSET);
						}
						XMLAppNames.add(xmlAppStr);
					}
					
					if(! XMLAppNames.contains(DEFAULT_XML_APP))
					{	XMLAppNames.add(DEFAULT_XML_APP);
					}
					
					XMLAppNames.add(IGNORE_XML_APP);
					
					// Size 3 means one candidate plus the default and "Ignore" (or the default
					// plus one other), so a non-root item takes the first entry; for example
					// ["Book", "Default XML Application", "Ignore"] yields "Book".
					if(!isTopmostRoot && (XMLAppNames.size() == 3) )
					{
						ServerFactory.getLogger().info(this, "Using {0} XML application for {1}", new String[] 
											  {XMLAppNames.get(0), csFile.getServerFile().getFullPath() }, null);
						return XMLAppNames.get(0);
					}

					
					String msg = ServerFactory.getNotificationResourceBundle(m_ucfSession.getClientLocale()).getFormattedString(MessageCodes.XML_CA_I_SPECIFY_XML_APP, new String[]{csFile.getClientFile().getFullPath()});
					xmlAppName = m_ucfSession.getNotificationMonitor().notifyEvent(MessageCodes.XML_CA_I_SPECIFY_XML_APP,
												msg, 5, XMLAppNames.toArray(new String[XMLAppNames.size()]));
					
					// A blank reply falls back to the first entry; the two abort replies become
					// exceptions that stop this file or all processing.
					if(XMLContentAnalysisUtils.isBlank(xmlAppName))
					{
						xmlAppName = XMLAppNames.get(0);
					}
					else if(xmlAppName.equals("AbortCurrentProcessing"))
					{
						throw new AbortCurrentProcessingException();
					}
					else if(xmlAppName.equals("AbortAllProcessing"))
					{
						throw new AbortAllProcessingException();
					}
				}
				else
				{	xmlAppName = DEFAULT_XML_APP;
				}
				// The chosen name is passed back to the factory together with the doctype.
				xmlAppFactory.setXMLAppList(m_docType, xmlAppName);
			}
			
			return xmlAppName;
		}
		catch (DfException e)
		{
			recastDfExceptionToUCFException(e, csFile.getClientFile().getFullPath());
		}
		return xmlAppName;
	}

	private void setGrammarReferenceFromFile(IDfXMLUtils xmlUtils, String xmlFilePath) throws UCFException
	{
		try
		{
			m_docType = xmlUtils.getXMLDoctypeFromFile(xmlFilePath);
			
			setGrammarReferenceFromDocType();
		}
		catch (DfException e)
		{
			recastDfExceptionToUCFException(e, xmlFilePath);
		}
	}
	
	/**
	 * Needs m_docType to be set; it also takes the root element name, which the serializer in
	 * patch receives.
	 */
	private void setGrammarReferenceFromDocType()
	{
		String dtdSystemId = m_docType.getDTDSystemId();
		String schemaLocation = m_docType.getSchema();

		// A DTD system id wins over a schema location; if neither is present m_grammarRef is
		// null.
		m_grammarRef = null;
		if (dtdSystemId != null && dtdSystemId.length() > 0)
		{	m_grammarRef = dtdSystemId;
		}
		else if (schemaLocation != null && schemaLocation.length() > 0)
		{	m_grammarRef = schemaLocation;
		}
		
		m_rootElement = m_docType.getRootElement();
	}
	
	/**
	 * Peers are added once at the top level; then, for every package item with this object id,
	 * each child is added and searched in turn. A later entry replaces an earlier one with the
	 * same key.
	 */
	private void populateLinkMap(IDfXMLUtils xmlUtils, IDfOutboundPackageItem pkgItem, 
									Map linkMap, List<IDfOutboundPackageItem> peerPatchList)
	{
		if(peerPatchList != null)
		{
			for(IDfOutboundPackageItem peerItem : peerPatchList)
			{	fillLinkMap(peerItem, xmlUtils, linkMap);
			}
		}

		IDfContentPackageItemMapInternal pkgItemMap = getOperation().getContentPackageItemMap();
		Iterator it = pkgItemMap.getItems(pkgItem.getObjectId());

		while(it.hasNext())
		{
			IDfOutboundPackageItem tempPkgItem = (IDfOutboundPackageItem) it.next();
			IDfEnumeration items = tempPkgItem.getChildren();

			while (items.hasMoreElements())
			{
				IDfOutboundPackageItem childPkgItem =(IDfOutboundPackageItem)items.nextElement();
				fillLinkMap(childPkgItem, xmlUtils, linkMap);			
				// Recurses through every level of children, so files linked at any depth are
				// mapped; the peers were added once, above.
				populateLinkMap(xmlUtils, childPkgItem, linkMap, null);
			}
		}
	}

	/**
	 * Items without a file are skipped. The grammar file is keyed by its full client path in lower
	 * case on Windows or by its bare name elsewhere, and it sets m_grammarPathToPatch; any other
	 * file is keyed by its server file name.
	 */
	private void fillLinkMap(IDfOutboundPackageItem childPkgItem, IDfXMLUtils xmlUtils, Map linkMap)
	{
		IDfClientServerFile csFile = childPkgItem.getFile();
		if(csFile != null)
		{
			String clientFileName = XMLContentAnalysisUtils.getFileNameFromFilePath(csFile.getClientFile().getFullPath(), m_clientOSIsWindows);

			// Matched ignoring case, so grammar name "book.dtd" matches client file
			// "C:\Docs\Book.dtd", whose Windows key is "c:\docs\book.dtd".
			if(clientFileName.equalsIgnoreCase(m_grammarName))
			{
				m_grammarPathToPatch = ((IDfXMLUtilsInternal) xmlUtils).makeURISafeFilePath(csFile.getClientFile().getFullPath());
				String clientFilePath;
				if(m_clientOSIsWindows)
				{	clientFilePath = csFile.getClientFile().getFullPath().toLowerCase();
				}
				else
				{	clientFilePath = clientFileName;
				}

				linkMap.put(clientFilePath, csFile);
			}
			else
			{				
				String serverFileName = (new File(csFile.getServerFile().getFullPath())).getName();
				linkMap.put(serverFileName, csFile);
			}
		}
	}
	
	/**
	 * Always throws; callers need no return value after it.
	 */
	private void throwUCFException( String errorCode, String[] messageArgs, Throwable cause ) throws UCFException
	{
		throw new UCFException(errorCode, messageArgs, cause );
	}
	
	/**
	 * Either branch throws, so control never returns to the caller.
	 */
	private void recastDfExceptionToUCFException(DfException e, String filePath) throws UCFException
	{
		if( e.getMessageId().equals( "DFC_XML_PARSE_EXCEPTION" ) )
		{
			String[] args = { filePath };
			throwUCFException(MessageCodes.XML_CA_E_XML_PARSE_EXCEPTION, args, e);
		}
		else
		{
			throw new UCFException(e);
		}
	}

	public IDfOperationInternal getOperation() 
	{
		return m_operation;
	}

	/**
	 * Must be called before scan or patch, since both get the XML application factory and the
	 * package item map from the operation.
	 */
	public void setOperation(IDfOperationInternal operation) 
	{
		if (operation == null) 
		{
			throw new NullPointerException("Operation can't be null");
		}
		this.m_operation = operation;
	}

/*
* Instance variables
*/	
	private String 	 m_grammarRef 		= null;
	/**
	 * Grammar file name from the application info, compared with client file names in fillLinkMap.
	 */
	private String 	 m_grammarName 		= null;
	/**
	 * Client grammar path, made URI-safe, that replaces m_grammarRef in the file text; patch
	 * resets it before building the link map.
	 */
	private String	 m_grammarPathToPatch = null;
	private String	 m_rootElement = null;
	private IDfSessionManager m_dfcSessionMgr = null;
	private String 	 m_docbase = null;
	private IServerSession m_ucfSession = null;
	/**
	 * Set through setClientToServerFilePathMap and handed to SAXParserHandler during scan.
	 */
	private Map<String, IDfServerFile> m_clPathTosvPathMap;
	private boolean  m_clientOSIsWindows = false;
	/**
	 * Items whose files are added to the link map ahead of this item's own children.
	 */
	private List<IDfOutboundPackageItem> m_peerPatchList = null;
	private IDfOperationInternal m_operation;
	/**
	 * Shared across instances; patch uses it only to get IDfFile handles for the munging reader.
	 */
	private static IDfClientX s_clientX = new DfClientX();
		
	/**
	 * Property name that marks child items added for entities; scan skips items that carry it.
	 */
	private static final String IS_ENTITY_PROPERTY = "isEntity";
	private static final String NEW_FILE_EXTN = ".new";
	private static final int	XML_APP_NAME_OFFSET = 17;
	private static final String A_CATEGORY = "a_category";
	private static final String DEFAULT_XML_APP = "Default XML Application";
	private static final String IGNORE_XML_APP = "Ignore";
	private static final String FILE_URI_PREFIX = "file:";
	/**
	 * Written by determineXMLApplication and setGrammarReferenceFromFile; scan clears it for each
	 * item so that a doctype from an earlier item is not reused.
	 */
	private IDfXMLDocType m_docType;
}
