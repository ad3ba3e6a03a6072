/*
 * A SAX exception that can carry an error code, with a message taken directly or formatted from
 * the server's error resource bundle using the code and arguments, and can render its stack trace
 * as text.
 */
package com.seldevia.contentanalysis.server.xml.impl;

import com.seldevia.ucf.server.ServerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.xml.sax.SAXException;

public class UCFSAXException extends SAXException
{
	public UCFSAXException(String errorCode, Object[] messageArgs)
	{
		this(errorCode, ServerFactory.getErrorResourceBundle()
				.getFormattedString(errorCode, messageArgs));
	}

	public UCFSAXException(String errorCode, Object[] messageArgs,
			Throwable cause)
	{
		this(errorCode, messageArgs);
		// The cause is attached after delegation because the message-only superclass constructor
		// leaves it unset, so initCause succeeds here.
		initCause(cause);
	}
	
	public UCFSAXException(Throwable cause)
	{
		// Reuses the cause's message; the error code stays null.
		super(cause.getMessage());
		initCause(cause);
	}

	public UCFSAXException(String errorCode, String message)
	{
		super(message);
		m_errorCode = errorCode;
	}

	public UCFSAXException(String message)
	{
		super(message);
	}

	/**
	 * Prints the full trace, including any chained cause, into an in-memory writer.
	 */
	public String getStackTraceAsString()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public String getErrorCode()
	{
		return m_errorCode;
	}

	private String m_errorCode = null;

}
