// Stand-in for the server host's session with the client, where the client is this machine:
// requests run against the local file system, and no user sits at the client to answer questions.
package com.seldevia.ucf.server.transport.impl;

import com.seldevia.ucf.server.transport.IClientProxyFactory;
import com.seldevia.ucf.server.transport.INotificationMonitor;
import com.seldevia.ucf.server.transport.IOSInfoService;
import com.seldevia.ucf.server.transport.IRequestResponseIterator;
import com.seldevia.ucf.server.transport.IRequestResponsePair;
import com.seldevia.ucf.server.transport.IServerRequest;
import com.seldevia.ucf.server.transport.IServerSession;
import com.seldevia.ucf.server.transport.requests.spi.IGetFileRequest;
import com.seldevia.ucf.server.transport.requests.spi.IGetParentPathRequest;
import com.seldevia.ucf.server.transport.spi.IRequestFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LocalServerSession implements IServerSession, IClientProxyFactory, IOSInfoService, INotificationMonitor, IRequestFactory
{
  public LocalServerSession() throws IOException
  {
    m_tempWorkingDir = Files.createTempDirectory("ucf").toFile();
  }

  public IClientProxyFactory getClientProxyFactory()
  {
    return this;
  }

  public IOSInfoService getOSInfoService()
  {
    return this;
  }

  public boolean isOSWindows()
  {
    return System.getProperty("os.name").startsWith("Windows");
  }

  public boolean isOSMacintosh()
  {
    return System.getProperty("os.name").startsWith("Mac");
  }

  public IRequestFactory getRequestFactory()
  {
    return this;
  }

  public void addRequest(IServerRequest request)
  {
    m_requests.add((LocalRequest) request);
  }

  public IRequestResponseIterator execute()
  {
    List<IRequestResponsePair> pairs = new ArrayList<IRequestResponsePair>();
    for (LocalRequest request : m_requests)
      pairs.add(request.run());
    m_requests.clear();
    Iterator<IRequestResponsePair> it = pairs.iterator();
    return new IRequestResponseIterator()
    {
      public boolean hasNext()
      {
        return it.hasNext();
      }

      public IRequestResponsePair next()
      {
        return it.next();
      }
    };
  }

  public File getTempWorkingDir()
  {
    return m_tempWorkingDir;
  }

  public INotificationMonitor getNotificationMonitor()
  {
    return this;
  }

  /**
   * Prints the message and the choices to standard error; no one answers.
   */
  public String notifyEvent(String eventId, String message, int kind, String[] choices)
  {
    System.err.println(message + (choices == null ? "" : " " + Arrays.toString(choices)));
    return null;
  }

  public Locale getClientLocale()
  {
    return Locale.getDefault();
  }

  public IServerRequest newIsPathAbsoluteRequest(String path)
  {
    return new LocalRequest(LocalRequest.Kind.IS_PATH_ABSOLUTE, null, path, 0);
  }

  public IServerRequest newGetCanonicalPathRequest(String path)
  {
    return new LocalRequest(LocalRequest.Kind.CANONICAL_PATH, null, path, 0);
  }

  public IServerRequest newGetCanonicalPathRequest(String parentPath, String childPath)
  {
    return new LocalRequest(LocalRequest.Kind.CANONICAL_PATH, parentPath, childPath, 0);
  }

  public IGetParentPathRequest newGetParentPathRequest(String path)
  {
    return new LocalRequest(LocalRequest.Kind.PARENT_PATH, null, path, 0);
  }

  public IGetFileRequest newGetFileRequest(String path)
  {
    return new LocalRequest(LocalRequest.Kind.GET_FILE, null, path, 0);
  }

  public IGetFileRequest newGetFileRequest(String path, int fileType)
  {
    return new LocalRequest(LocalRequest.Kind.GET_FILE, null, path, fileType);
  }

  private final File m_tempWorkingDir;
  private final List<LocalRequest> m_requests = new ArrayList<LocalRequest>();
}
