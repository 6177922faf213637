/*
 * Opens a URLConnection stream on a daemon thread so that a waiting thread can poll isConnected or
 * isError and stop waiting at any time. run calls open once and stores either the stream or the
 * IOException. The output-stream subclass overrides open and reads the result through getStream.
 */
package com.elrorio.inet.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Opens a URLConnection's input stream on its own thread, so that
 * TimedURLConnection can give up waiting for it.
 */
class TimedURLConnection$InputStreamThread extends Thread {

	protected URLConnection connection;
	/**
	 * The fields are volatile so that values set in run are seen by the polling thread. Both stay
	 * null while the open is still in progress.
	 */
	private volatile Object stream = null;
	private volatile IOException exception = null;

	public TimedURLConnection$InputStreamThread(URLConnection connection)
	{
		this.connection = connection;
		setDaemon(true);
	}

	@Override
	public void run()
	{
		try
		{
			stream = open();
		}
		catch(IOException ioe)
		{
			exception = ioe;
		}
	}

	protected Object open() throws IOException
	{
		return connection.getInputStream();
	}

	public boolean isConnected()
	{
		return stream != null;
	}

	public boolean isError()
	{
		return exception != null;
	}

	protected Object getStream()
	{
		return stream;
	}

	public InputStream getInputStream()
	{
		return (InputStream) stream;
	}

	public IOException getException()
	{
		return exception;
	}
}
