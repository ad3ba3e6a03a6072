package com.seldevia.contentanalysis.server.xml.impl;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.operations.IDfXMLUtilsInternal;
import com.seldevia.operations.contentpackage.IDfClientServerFile;
import com.seldevia.operations.contentpackage.IDfContentPackageFactory;
import com.seldevia.operations.contentpackage.IDfServerFile;
import com.seldevia.ucf.common.AbortAllProcessingException;
import com.seldevia.ucf.common.AbortCurrentProcessingException;
import com.seldevia.ucf.common.UCFException;
import com.seldevia.ucf.common.transport.IResponseError;
import com.seldevia.ucf.common.transport.TransportException;
import com.seldevia.ucf.server.ServerFactory;
import com.seldevia.ucf.server.transport.IRequestResponseIterator;
import com.seldevia.ucf.server.transport.IRequestResponsePair;
import com.seldevia.ucf.server.transport.IServerResponse;
import com.seldevia.ucf.server.transport.IServerSession;
import com.seldevia.ucf.server.transport.requests.spi.IGetFileRequest;
import com.seldevia.ucf.server.transport.requests.spi.IGetParentPathRequest;
import com.seldevia.ucf.server.transport.spi.IRequestFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * This class provides a set of uility methods used by various
 * classes in the XML content package.
 *
 */
public class XMLContentAnalysisUtils
{
    /**
     * An inner class containing both an absolute canonical path and its client
     * host OS path type.
     */
    public static class CanonicalPathInfo
    {
        private String m_canonicalPath;
        private boolean m_isAbsolute ;

        protected CanonicalPathInfo(String canonicalPath, boolean isAbsolute)
        {
            m_canonicalPath = canonicalPath;
            m_isAbsolute = isAbsolute;
        }

        public String getPath()
        {
            return m_canonicalPath;
        }

        public boolean isAbsolute()
        {
            return m_isAbsolute;
        }
    }

    /**
     * Get the canonical form of the file specified by the given parent path
     * and file reference path. This call is performed locally on the server
     * host so the library functions called are implemented for the local
     * host OS.
     *
     * @param parentPath The canonical path of the parent file.
     * @param fileRefPath The path, relative or absolute, of the file
     *    to be parsed.
     * @throws UCFException Error getting the local host's version of the
     *     host's canonical path of the file specified.
     */
    public static CanonicalPathInfo getServerCanonicalPath(String parentPath,
            String fileRefPath)
        throws UCFException
    {
        boolean isAbsolute = false;
        String canonicalPath = null ;

        try
        {
            // The absolute flag describes the reference alone, as given, not the path produced by
            // joining it to the parent.
            isAbsolute = (new File(fileRefPath)).isAbsolute() ;

            File file = new File(parentPath, fileRefPath);
            // getCanonicalPath resolves "." and ".." against the server file system and can throw
            // IOException, which is rethrown as UCFException.
            canonicalPath = file.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new UCFException(e);
        }

        return new CanonicalPathInfo(canonicalPath, isAbsolute);
    }

    /**
     * Get the canonical form of the file specified by the given parent path
     * and file reference path. This is an
     * implementation for non-local clients where the server and client hosts
     * may not be the same.  The file reference path may also be in the form
     * needed for client half processing such as a client-specific content url
     * string.
     *
     * @param parentPath The canonical path of the parent file.
     * @param fileRefPath The path, relative or absolute, of the file
     *    to be parsed.
     * @throws UCFException Error getting the client host's version of the
     *     canonical path of the file specified.
     */
    public static CanonicalPathInfo getClientCanonicalPath(String parentPath,
            String fileRefPath, IServerSession ucfSession)
        throws UCFException
    {
        boolean isAbsolute = false;
        String canonicalPath = null;

        IServerResponse response = null;

        try
        {
            /* Do an IsPathAbsolute UCF client request to find out if the file
             * reference path given is absolute. This call will be performed
             * locally on the client host so the library functions called will
             * be implemented for the local host OS.
             */
            IRequestFactory reqFactory = ucfSession.getRequestFactory();
            // Only one request is queued, so only the first response is read; its first parameter
            // must be a Boolean.
            ucfSession.addRequest(reqFactory.newIsPathAbsoluteRequest (fileRefPath));
            IRequestResponseIterator reqRespIter = ucfSession.execute();

            IRequestResponsePair pair = reqRespIter.next() ;
            response = pair.getResponse() ;
            if (response.getErrorCount()> 0)
            {
                IResponseError error = response.getErrors()[0];
                throw new UCFException(error.getCode(), error.getMessage());
            }

            isAbsolute = ((Boolean)response.getParameters()[0].getValue()).booleanValue() ;

            /* Handle content URL specific paths by simply making the full name
             * equal to the relative path.
             */
            if (isAbsolute)
                ucfSession.addRequest(reqFactory.newGetCanonicalPathRequest(fileRefPath)) ;
            else
            {
                // A relative reference in URL form is returned as it is, with no canonical path
                // request and with the flag false.
                if (fileRefPath.startsWith(FILE_URI_PREFIX)
                        ||  fileRefPath.startsWith(HTTP_URI_PREFIX)
                        || fileRefPath.startsWith(HTTPS_URI_PREFIX))
                {
                    return new CanonicalPathInfo(fileRefPath, isAbsolute) ;
                }
                else
                    ucfSession.addRequest(reqFactory.newGetCanonicalPathRequest(parentPath, fileRefPath));
            }

            /* Get the absolute path for the file using the local client host.
             * This will not always be exactly equivalent to the server's
             * concept of the canonical path of the file.
             */
            reqRespIter = ucfSession.execute();

            // If no response arrives, the canonical path stays null and is returned that way.
            while (reqRespIter.hasNext())
            {
                pair = reqRespIter.next();
                response = pair.getResponse();

                if (response.getErrorCount()> 0)
                {
                    IResponseError error = response.getErrors()[0];
                    throw new UCFException(error.getCode(), error.getMessage());
                }

                /* There is a single occurrence of possibly multiple
                 * files (canonical paths). If this file reference path is
                 * absolute there is only one canonical path and we should use
                 * it if we get here OK. If the file reference path is relative,
                 * the canonical path is the first one we get here OK.
                 */
                if (isAbsolute)
                    canonicalPath = (String) response.getParameters()[0].getValue();
                else if (canonicalPath == null)
                {
                    canonicalPath = (String) response.getParameters()[0].getValue();
                }
            }
        }
        catch (TransportException e)
        {
            throw new UCFException(e);
        }
        catch (UCFException e)
        {
            // A UCFException from the session is wrapped again rather than rethrown as it is.
            throw new UCFException(e);
        }

        return new CanonicalPathInfo(canonicalPath, isAbsolute);
    }

    /**
     * Get the parent path from or for the given file path. Note that this path
     * is computed using the client host resident library routine instead of
     * the the local host. Whether the client OS is Windows must also be passed
     * to the method so the parent path can be lower-cased for Windows clients.
     *
     * @param sourcePath The file path to get the parent of.
     * @param ucfSession The UCF client request/response session.
     * @return String The parent path.
     * @throws UCFException
     */
    public static String getParentPath(String sourcePath, IServerSession ucfSession,
            boolean clientOSIsWindows)
        throws UCFException
    {
        String canonicalPath = null;

        try
        {
            IServerResponse response = null;
            int errorCount = 0;

            IRequestFactory reqFactory = ucfSession.getRequestFactory();
            IGetParentPathRequest getParentPathReq = reqFactory.newGetParentPathRequest(sourcePath);
            ucfSession.addRequest(getParentPathReq);
            IRequestResponseIterator reqRespIter = ucfSession.execute();

            IRequestResponsePair pair;

            while (reqRespIter.hasNext())
            {
                pair = reqRespIter.next();
                response = pair.getResponse();
                errorCount = response.getErrorCount();
                // Error responses are skipped without an exception, so if every response fails the
                // method returns null.
                if (errorCount != 0)
                    continue;

                // When several responses succeed, the last one wins; for Windows clients it is
                // lower-cased.
                canonicalPath = (String) response.getParameters()[0].getValue();
                if (clientOSIsWindows)
                    canonicalPath = canonicalPath.toLowerCase();
            }
        }
        catch (TransportException e)
        {
            throw new UCFException(e);
        }
        catch (UCFException e)
        {
            throw new UCFException(e);
        }

        return canonicalPath;
    }

    /**
     *
     * Helper method to get the DTD system id or schema namespace object name
     * (depending on the DTD type) for the given xml application.
     *
     * @param xmlAppName Name of the xml application.
     * @return String The name of the DTD system id or schema namespace object
     * corresponding to the given xml application or null if not found.
     * @throws UCFException
     */
    public static String getXMLAppDTDorSchemaName(String xmlAppName, IDfSession session)
        throws UCFException
    {
        String dtdSystemId = null;
        String schema = null;

        try
        {
            // The application name is passed through DfUtil.toQuotedString rather than inserted
            // into the DQL text as it is.
            String queryStr = "select dtd_system_id, namespace from dm_xml_application where object_name=" +
                DfUtil.toQuotedString(xmlAppName);
            IDfQuery query = new DfQuery();
            query.setDQL(queryStr);

            IDfCollection coll = query.execute(session, 4);

            try
            {
                // Only the first matching row is read, even if several applications share the
                // name.
                if (coll.next())
                {
                    // note: an xml application can have either a DTD (stored
                    // in the dtd_system_id attribute) or a schema (stored
                    // in the namespace attribute)
                    dtdSystemId = coll.getString("dtd_system_id");
                    schema = coll.getString("namespace");
                }
            }
            finally
            {
                if (coll != null)
                    coll.close();
            }
        }
        catch (DfException e)
        {
            throw new UCFException(e);
        }

        // The DTD system id wins when both attributes are set; empty strings count as absent.
        if (dtdSystemId != null && dtdSystemId.length() > 0)
            return dtdSystemId;
        else if (schema != null && schema.length() > 0)
            return schema;
        else
            return null;
    }

    /**
     * Get a file path name from a URL string. The input URL string may be
     * prefixed with file:///, file://, file:/, or file:.
     *
     * @param  urlStr The URL string.
     * @return String The file path name.
     */
    public static String getFilePathFromURL(String urlStr)
    {
        if (urlStr == null)
            return null;

        if (urlStr.startsWith(FILE_URI_PREFIX + "///"))
            urlStr = urlStr.substring(8);
        else if (urlStr.startsWith(FILE_URI_PREFIX))
        {
            try
            {
                urlStr = new URL(urlStr).getFile();
            }
            catch (MalformedURLException ue)
            {
                // Use a simple heuristic as a workaround.
                // Here only two slash after 'file'.
                if (urlStr.startsWith(FILE_URI_PREFIX + "//"))
                    urlStr = urlStr.substring(7);
                // Only one slash after 'file'.
                else if (urlStr.startsWith(FILE_URI_PREFIX + "/"))
                    urlStr = urlStr.substring(6);
                // No slash after 'file', invalid string.
                else if (urlStr.startsWith(FILE_URI_PREFIX))
                    urlStr = urlStr.substring(5);
            }
        }

        // It's possible that the urlStr contains url params which are
        // converted to their url-ed values (hex %20 for space as an example), we
        // need convert them back to get the valid filename, so decode them
        urlStr = ((IDfXMLUtilsInternal) s_clientX.getXMLUtils()).decodeURLString(urlStr);

        // Decoding runs on every non-null input, including strings without a file prefix, so "%20"
        // in a plain path also becomes a space.
        return urlStr;
    }

    /**
     * This function parses the filename from an absolute path of a client file.
     * It can handle path names from Unix or Windows.
     * If the passed-in string contains no path delimiter,
     * the string is returned unchanged.
     *
     * @return Just the client file name, without the complete path.
     */
    public static String getFileNameFromFilePath (String clientFilePath, boolean clientOSIsWindows)
    {
        String fileName = null;
        int pos;

        // clientFilePath must not be null. A trailing delimiter yields an empty name, for example
        // "C:\docs\" gives "".
        if (clientOSIsWindows)
        {
            /* First try parsing based on Windows path delimiter. */
            pos = clientFilePath.lastIndexOf('\\');
            // "C:\docs\a.xml" gives "a.xml". A mixed path such as "C:/docs\a.xml" also gives
            // "a.xml", because the backslash is tried first.
            if (pos != -1)
                fileName = clientFilePath.substring(pos + 1);
            else
                {
                /* If that doesn't work, try parsing based on Unix path delimiter. This
                 * handles a Unix path reference in a Windows-ized XML document. */
                pos = clientFilePath.lastIndexOf('/');
                if (pos != -1)
                    fileName = clientFilePath.substring(pos + 1);
                }
        }
        else
        {
            pos = clientFilePath.lastIndexOf ('/');
            if (pos != -1)
                fileName = clientFilePath.substring(pos + 1);
        }

        // With no delimiter found, the whole input is the file name.
        if (fileName == null)
            fileName = clientFilePath;

        return fileName;
    }

    /**
     * This function determines whether a system id is actually a DRL.
     */
    public static boolean isDRL(String systemId)
    {
        if (systemId == null)
            return false;

        return systemId.indexOf("dctm://") != -1;
    }

    public static InputSource getEmptyInputSource()
    {
        // A new reader is built on each call because a reader can be consumed only once.
        return new InputSource(new StringReader(""));
    }

    /**
     * Fetches every client file in csFiles into a server temp file and sets it as that entry's
     * server file. Responses are matched to csFiles by position, so requests must be queued in
     * list order and not skipped.
     */
    public static void getFiles(IServerSession ucfSession, List csFiles, boolean manageMacResourceFork)
        throws UCFException
    {
        IDfClientServerFile csFile = null;
        String clientPath = null;
        IDfServerFile serverDfFile = null;
        String resForkPath = null;

        // Do an early out if no files to get.
        if (csFiles.size() == 0)
            return;

        IRequestFactory reqFactory = ucfSession.getRequestFactory();
        Iterator csFilesIter = csFiles.iterator();

        while (csFilesIter.hasNext())
        {
            csFile = (IDfClientServerFile) csFilesIter.next();

            // File type 1 requests the data fork together with the Mac resource fork.
            if (manageMacResourceFork)
                ucfSession.addRequest(reqFactory.newGetFileRequest(csFile.getClientFile().getFullPath(), 1));
            else
                ucfSession.addRequest(reqFactory.newGetFileRequest(csFile.getClientFile().getFullPath()));
        }

        try
        {
            IRequestResponsePair pair = null;
            IGetFileRequest request = null;
            IServerResponse response = null;
            String clientFileName = null;
            File serverFile = null;
            File resForkFile = null;
            String resForkName = null;
            int dotIndex = -1;
            File workingDir = ucfSession.getTempWorkingDir();
            HashMap oldClPathToAltCSPathMap = new HashMap();

            // This second iterator over csFiles walks in step with the responses and pairs each
            // response with the entry that queued it.
            csFilesIter = csFiles.iterator();
            // File.createTempFile needs a prefix of at least three characters; starting at 100
            // always gives three or more digits. The random part that createTempFile adds keeps
            // names unique even when a recursive call restarts at 100.
            int fileNameCtr = 100;
            IDfContentPackageFactory pkgFactory = s_clientX.getContentPackageFactory();

            IRequestResponseIterator reqRespIter = ucfSession.execute();
            while (reqRespIter.hasNext())
            {
                pair = reqRespIter.next();
                request = (IGetFileRequest) pair.getRequest();
                response = pair.getResponse();
                // The entry is taken before error handling so that a not-found entry can be mapped
                // to its replacement.
                csFile = (IDfClientServerFile) csFilesIter.next();

                if (response.getErrorCount() > 0)
                {
                    IResponseError error = response.getErrors()[0];
                    // Only "file not found" is recoverable. The monitor's reply is either empty
                    // (fail), one of the two abort words, or a different client path to fetch
                    // instead.
                    if (error.getCode().equals("UCF_E_FILE_NOT_FOUND"))
                    {
                        String msg = ServerFactory.getNotificationResourceBundle(ucfSession.getClientLocale()).getFormattedString(
                            "UCF_I_FILE_NOT_FOUND", new String[] { request.getSourceFilePath() });
                        String notificationResp = ucfSession.getNotificationMonitor().notifyEvent("UCF_I_FILE_NOT_FOUND", msg,
                                1, null);
                        if (notificationResp == null || notificationResp.length() == 0)
                            throw new UCFException("UCF_E_FILE_NOT_FOUND", new String[] { request.getSourceFilePath() });
                        else if (notificationResp.equals("AbortCurrentProcessing"))
                            throw new AbortCurrentProcessingException();
                        else if (notificationResp.equals("AbortAllProcessing"))
                            throw new AbortAllProcessingException();

                        // The replacement gets no server file in this pass; it is fetched by the
                        // recursive call below.
                        IDfClientServerFile newCSFile = pkgFactory.newClientServerFile();
                        newCSFile.setClientFile(s_pkgFactory.newClientFile(notificationResp));
                        oldClPathToAltCSPathMap.put(csFile, newCSFile);

                        continue;
                    }
                    throw new UCFException(error.getCode(), error.getMessage());
                }

                clientPath = request.getSourceFilePath();
                clientFileName = (new File(clientPath)).getName();
                dotIndex = clientFileName.lastIndexOf('.');

                try
                {
                    // The client's extension is kept, so with the counter at 100 "report.xml"
                    // becomes "100<random>.xml" and "README" gets the default suffix.
                    if (dotIndex == -1)
                        serverFile = File.createTempFile(Integer.toString(fileNameCtr), null, workingDir);
                    else
                        serverFile = File.createTempFile(Integer.toString(fileNameCtr), clientFileName.substring(dotIndex), workingDir);
                }
                catch (IOException ioe)
                {
                    throw new UCFException(ioe);
                }

                try
                {
                    // If the canonical path cannot be resolved, the absolute path is used instead.
                    serverDfFile = s_pkgFactory.newServerFile(serverFile.getCanonicalPath());
                }
                catch (IOException ioe)
                {
                    serverDfFile = s_pkgFactory.newServerFile(serverFile.getAbsolutePath());
                }

                if (request.getFileType() == 1)
                {
                    // The suffix comes from the original dot position, so "a.xml" gives
                    // ".xml.adp". With no dot the index is set to the name length, giving ".adp".
                    resForkName = clientFileName + XMLContentAnalysisConstants.RESOURCE_FORK_FILE_EXTN;
                    dotIndex = clientFileName.lastIndexOf('.');
                    if (dotIndex == -1)
                        dotIndex = clientFileName.length();

                    try
                    {
                        resForkFile = File.createTempFile(Integer.toString(fileNameCtr), resForkName.substring(dotIndex), workingDir);
                    }
                    catch (IOException ioe)
                    {
                        throw new UCFException(ioe);
                    }

                    try
                    {
                        resForkPath = resForkFile.getCanonicalPath();
                    }
                    catch (IOException ioe)
                    {
                        resForkPath = resForkFile.getAbsolutePath();
                    }
                }

                // The counter advances once per fetched file, so a data fork and its resource fork
                // share a prefix.
                fileNameCtr++;

                // Attachments are read in order, data fork first, then resource fork.
                response.getAttachmentAsFile(serverDfFile.getFullPath());
                if (request.getFileType() == 1)
                {
                    response.getAttachmentAsFile(resForkPath);
                    serverDfFile.setMacResourcePath(resForkPath);
                }

                csFile.setServerFile(serverDfFile);
            }

            if(!oldClPathToAltCSPathMap.isEmpty())
            {
                // if there were client file(s) not found and we got some alternate source, load that up
                ArrayList altPathList = new ArrayList(oldClPathToAltCSPathMap.values());
                // Replacement files go through the same process, so a replacement that is also
                // missing can prompt the monitor again.
                getFiles(ucfSession, altPathList, manageMacResourceFork);

                // now replace original cs objects
                int i=0;
                // Pairing by index relies on keySet() and values() of this unmodified HashMap
                // iterating in the same order.
                csFilesIter = oldClPathToAltCSPathMap.keySet().iterator();
                while(csFilesIter.hasNext())
                {
                    csFile = (IDfClientServerFile) csFilesIter.next();
                    serverDfFile = ((IDfClientServerFile)altPathList.get(i++)).getServerFile();
                    csFile.setServerFile(serverDfFile);
                }
            }
        }
        catch (TransportException e)
        {
            throw new UCFException(e);
        }
    }

    /**
     * True only for Macintosh clients whose repository config sets mac_access_protocol to a value
     * other than "none"; a null value means false.
     */
    public static boolean shouldHandleMacFiles(IDfSession session, IServerSession ucfSession)
        throws UCFException
    {
        boolean manageMacResourceFork = false;
        String macAccessProtocol = null;

        try
        {
            if (ucfSession.getClientProxyFactory().getOSInfoService().isOSMacintosh())
            {
                macAccessProtocol = session.getDocbaseConfig().getString("mac_access_protocol");
                if (macAccessProtocol != null && !macAccessProtocol.equals("none"))
                    manageMacResourceFork = true;
            }
        }
        catch (DfException dfe)
        {
            throw new UCFException(dfe);
        }

        return manageMacResourceFork;
    }

    /**
     * Get the canonical paths of the files in the given list via a single
     * request/response call with the client host of the passed in UCF session.
     *
     * @param linkedFiles List which may contain null file objects but which will
     * have all null file objects replaced with the result of the call to
     * this method.
     * @param ucfSession Representation of a session with the client proxy of the
     * content management system.
     * @throws UCFException
     */
    public static void getClientCanonicalPaths(List linkedFiles, IServerSession ucfSession)
        throws UCFException
    {
        boolean isAbsolute = false;

        IServerResponse response = null;

        try
        {
            /* Create a request to do an IsPathAbsolute UCF client request to find
             * out if all the file reference paths given are absolute that we
             *  aren't already holding onto a file object for.
             */
            IRequestFactory reqFactory = ucfSession.getRequestFactory();
            IDfContentPackageFactory packageFactory = new DfClientX().getContentPackageFactory();

            LinkedList fileList = new LinkedList ();

            Iterator linkedFilesIter = linkedFiles.iterator();
            while (linkedFilesIter.hasNext())
            {
                SAXParserHandler.LinkedFile file = (SAXParserHandler.LinkedFile) linkedFilesIter.next();
                // Entries that already hold a file are left untouched and get no requests.
                if(file.getFile() == null)
                {
                    ucfSession.addRequest(reqFactory.newIsPathAbsoluteRequest(file.getReference()));
                    fileList.add (file);
                }
            }

            /* Get the result of the IsPathAbsolute requests from the client host.
             */
            IRequestResponseIterator reqRespIter = ucfSession.execute();

            IRequestResponsePair pair;
            // fileList holds exactly the entries that queued a request, in order, so responses are
            // paired with entries by position in both round trips.
            Iterator fileListIter = fileList.iterator ();
            while (reqRespIter.hasNext())
            {
                SAXParserHandler.LinkedFile file = (SAXParserHandler.LinkedFile)fileListIter .next ();
                response = reqRespIter.next().getResponse();

                if (response.getErrorCount() > 0)
                {
                    IResponseError error = response.getErrors()[0];
                    throw new UCFException(error.getCode(), error.getMessage());
                }
                isAbsolute = ((Boolean)response.getParameters()[0].getValue()).booleanValue() ;
                file.setFileIsAbsolute (isAbsolute);
            }

            /* Set up a request to an get an absolute canonical path for the
             * passed in file reference by prepending the specified directory it
             * resides in to the relvative path of the file. The absolute
             * canonical path of the directory has already been obtained.
             */
            String child = null;
            fileListIter = fileList.iterator ();
            while (fileListIter.hasNext())
            {
                SAXParserHandler.LinkedFile file = (SAXParserHandler.LinkedFile)fileListIter .next ();
                child = file.getReference();

                /* For content URL specific paths, request the canonical path
                 * of the file part of the URL.
                 */
                if (file.isAbsolute ())
                    ucfSession.addRequest(reqFactory.newGetCanonicalPathRequest(child)) ;
                else
                {
                    if (child.startsWith(FILE_URI_PREFIX)
                            ||  child.startsWith(HTTP_URI_PREFIX)
                            || child.startsWith(HTTPS_URI_PREFIX))
                    {
                        try
                        {
                            child = new URL(child).getFile();
                        }
                        catch (MalformedURLException mue)
                        {
                            throw new UCFException(mue);
                        }
                        ucfSession.addRequest(reqFactory.newGetCanonicalPathRequest(child));
                    }

                    else
                    {
                        ucfSession.addRequest(reqFactory.newGetCanonicalPathRequest(file.getParentPath(), child));
                    }
                }
            }

            /* Get the absolute path for the files using the client host.
             * This will not always be exactly equivalent to the server's
             * concept of the canonical path of the files.
             */
            reqRespIter = ucfSession.execute();

            // After this loop, every entry that had a null file holds a new client/server file
            // whose client path is the resolved path.
            fileListIter = fileList .iterator();
            while (reqRespIter.hasNext())
            {
                pair = reqRespIter.next();
                SAXParserHandler.LinkedFile file = (SAXParserHandler.LinkedFile)fileListIter .next ();
                response = pair.getResponse();

                if (response.getErrorCount() > 0)
                {
                    IResponseError error = response.getErrors()[0];
                    throw new UCFException(error.getCode(), error.getMessage());
                }

                IDfClientServerFile csFile = packageFactory.newClientServerFile();
                csFile.setClientFile(packageFactory.newClientFile((String) response.getParameters()[0].getValue()));
                file.setFile (csFile);
            }
        }
        catch (TransportException e)
        {
            throw new UCFException(e);
        }
        catch (UCFException e)
        {
            throw new UCFException(e);
        }
    }

    /**
     * Recursively deleting the contents of a directory and all its subdirectories
     */
    public static boolean deleteDirRecursively(File dir)
    {
        // if the given dir is not empty, recursively delete its subdirs and file
        boolean isDeleted = true;
        // listFiles returns null for something that is not a directory or on an I/O error; the
        // loop accepts that, and the delete below is still attempted.
        File[] files = dir.listFiles();
        // Failures are ANDed in without stopping, so the method deletes as much as it can and
        // returns false if any delete failed.
        for (int i=0; files != null && i<files.length; i++)
        {
            if (files[i].isDirectory())
                isDeleted &= deleteDirRecursively(files[i]);
            else
                isDeleted &= files[i].delete();
        }
        // delete the dir
        isDeleted &= dir.delete();
        return isDeleted;
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    public static boolean isBlank(String value)
    {
        return value == null || value.trim().length() == 0;
    }
    /**
     * Static fields are initialized in textual order; s_pkgFactory depends on s_clientX, so
     * s_clientX must stay declared first.
     */
    private static IDfClientX s_clientX = new DfClientX();
    private static IDfContentPackageFactory s_pkgFactory = s_clientX.getContentPackageFactory();

    // URL type prefix.
    private static final String HTTP_URI_PREFIX = "http:";
    private static final String HTTPS_URI_PREFIX = "https:";
    private static final String FILE_URI_PREFIX = "file:";
}
