package com.seldevia.contentanalysis.server.xml.impl;

import com.seldevia.ucf.common.UCFLogger;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Closes streams without letting a failure to close hide the work that was done with them.
 */
public class StreamUtils
{
	/**
	 * A null stream is skipped; a failure to close is logged as a warning.
	 */
	public static void closeSilently(Closeable stream, UCFLogger logger)
	{
		if (stream == null)
			return;
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			logger.warn(stream, "", null, e);
		}
	}

	public static void closeReaders(Reader... readers) throws IOException
	{
		for (Reader reader : readers)
		{
			if (reader != null)
				reader.close();
		}
	}

	public static void closeWriters(Writer... writers) throws IOException
	{
		for (Writer writer : writers)
		{
			if (writer != null)
				writer.close();
		}
	}
}
