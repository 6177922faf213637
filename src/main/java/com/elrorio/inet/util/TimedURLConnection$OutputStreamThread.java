package com.elrorio.inet.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Opens a URLConnection's output stream on its own thread, so that
 * TimedURLConnection can give up waiting for it.
 */
class TimedURLConnection$OutputStreamThread extends TimedURLConnection$InputStreamThread {

	public TimedURLConnection$OutputStreamThread(URLConnection connection)
	{
		super(connection);
	}

	protected Object open() throws IOException
	{
		return connection.getOutputStream();
	}

	public OutputStream getOutputStream()
	{
		return (OutputStream) getStream();
	}
}
