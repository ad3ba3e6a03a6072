// Stand-in for a request to the client, run against this machine's files.
package com.seldevia.ucf.server.transport.impl;

import com.seldevia.ucf.common.transport.IParameter;
import com.seldevia.ucf.common.transport.IResponseError;
import com.seldevia.ucf.common.transport.TransportException;
import com.seldevia.ucf.server.transport.IRequestResponsePair;
import com.seldevia.ucf.server.transport.IServerRequest;
import com.seldevia.ucf.server.transport.IServerResponse;
import com.seldevia.ucf.server.transport.requests.spi.IGetFileRequest;
import com.seldevia.ucf.server.transport.requests.spi.IGetParentPathRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

class LocalRequest implements IGetFileRequest, IGetParentPathRequest
{
  enum Kind
  {
    IS_PATH_ABSOLUTE, CANONICAL_PATH, PARENT_PATH, GET_FILE
  }

  LocalRequest(Kind kind, String parentPath, String path, int fileType)
  {
    m_kind = kind;
    m_parentPath = parentPath;
    m_path = path;
    m_fileType = fileType;
  }

  public String getSourceFilePath()
  {
    return m_path;
  }

  public int getFileType()
  {
    return m_fileType;
  }

  Response run()
  {
    try
    {
      switch (m_kind)
      {
      case IS_PATH_ABSOLUTE:
        return new Response(Boolean.valueOf(new File(m_path).isAbsolute()), null);
      case CANONICAL_PATH:
        return new Response(new File(m_parentPath, m_path).getCanonicalPath(), null);
      case PARENT_PATH:
        return new Response(new File(m_path).getCanonicalFile().getParent(), null);
      default:
        return new File(m_path).isFile() ? new Response(m_path, null) : new Response(null, "UCF_E_FILE_NOT_FOUND");
      }
    }
    catch (IOException e)
    {
      return new Response(null, "UCF_E_IO_ERROR");
    }
  }

  /**
   * The response to this request: a value, or an error with the request's path as its message.
   */
  class Response implements IRequestResponsePair, IServerResponse, IResponseError
  {
    Response(Object value, String errorCode)
    {
      m_value = value;
      m_errorCode = errorCode;
    }

    public IServerRequest getRequest()
    {
      return LocalRequest.this;
    }

    public IServerResponse getResponse()
    {
      return this;
    }

    public int getErrorCount()
    {
      return m_errorCode == null ? 0 : 1;
    }

    public IResponseError[] getErrors()
    {
      return m_errorCode == null ? new IResponseError[0] : new IResponseError[] { this };
    }

    public IParameter[] getParameters()
    {
      return new IParameter[] { () -> m_value };
    }

    public void getAttachmentAsFile(String serverPath) throws TransportException
    {
      try
      {
        Files.copy(Paths.get(m_path), Paths.get(serverPath), StandardCopyOption.REPLACE_EXISTING);
      }
      catch (IOException e)
      {
        throw new TransportException(e);
      }
    }

    public String getCode()
    {
      return m_errorCode;
    }

    public String getMessage()
    {
      return m_path;
    }

    private final Object m_value;
    private final String m_errorCode;
  }

  private final Kind m_kind;
  private final String m_parentPath;
  private final String m_path;
  private final int m_fileType;
}
