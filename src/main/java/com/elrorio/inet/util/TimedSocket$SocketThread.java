/*
 * Opens a TCP socket on its own thread so that a polling caller can stop waiting. A constructor
 * stores the target, an optional local binding and optional buffer sizes. run retries refused
 * connections until one of three things happens: it connects, another IOException occurs, or
 * running is cleared. It then publishes the result in the volatile socket field. While it waits,
 * the caller reads isConnected, isError, getException and getSocket, and it calls
 * setRunning(false) to end the retry loop.
 */
package com.elrorio.inet.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class TimedSocket$SocketThread extends Thread {

	/**
	 * Written only once, at the end of run, and volatile so the polling thread sees it; null means
	 * not connected yet, stopped, or failed to connect.
	 */
	private volatile Socket socket = null;
	private InetAddress remoteAddress = null;
	private int remotePort = 0;
	private IOException exception = null;
	private int timeout = 0;

	private InetAddress localAddress = null;
	private int localPort = 0;
	private boolean running = false;
	/**
	 * Zero or below leaves the platform default buffer size in place.
	 */
	private int sendBufferSize = -1;
	private int receiveBufferSize = -1;

	public TimedSocket$SocketThread(InetAddress remoteAddress, int remotePort, int timeout)
	{
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		this.timeout = timeout;
	}

	public TimedSocket$SocketThread(InetAddress remoteAddress, int remotePort, int timeout,
									int sendBufferSize, int receiveBufferSize)
	{
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		this.timeout = timeout;

		this.sendBufferSize = sendBufferSize;
		this.receiveBufferSize = receiveBufferSize;
	}

	public TimedSocket$SocketThread(InetAddress remoteAddress, int remotePort,
									InetAddress localAddress, int localPort, int timeout)
	{
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;

		this.localAddress = localAddress;
		this.localPort = localPort;

		this.timeout = timeout;
	}

	public TimedSocket$SocketThread(InetAddress remoteAddress, int remotePort,
									InetAddress localAddress, int localPort, int timeout,
									int sendBufferSize, int receiveBufferSize)
	{
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;

		this.localAddress = localAddress;
		this.localPort = localPort;

		this.timeout = timeout;

		this.sendBufferSize = sendBufferSize;
		this.receiveBufferSize = receiveBufferSize;
	}

	@Override
	public void run()
	{
		// The shared flag is read once; if it is set at start, the loop exits at once and socket
		// stays null.
		boolean abort = TimedSocket.aborted;
		Socket newSocket = null;
		running = true;
		while(running)
		{
			if (abort)
				break;
			try
			{
				if (localAddress == null)
				{
					newSocket = new Socket(remoteAddress, remotePort);
				}
				else
				{
					newSocket = new Socket(remoteAddress, remotePort, localAddress, localPort);
				}
				// If this throws, newSocket is already assigned, so socket still becomes non-null
				// after the recorded exception and both isConnected and isError report true.
				applyBufferSizes(newSocket);
				running = false;
			}
			catch(ConnectException ce)
			{
				// connection refused: try again until stopped
				continue;
			}
			catch(IOException ioe)
			{
				exception = ioe;
				running = false;
			}
			break;
		}
		socket = newSocket;
	}

	public boolean isConnected()
	{
		return socket != null;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public boolean isError()
	{
		return exception != null;
	}

	public Socket getSocket()
	{
		return socket;
	}

	public IOException getException()
	{
		return exception;
	}

	private void applyBufferSizes(Socket newSocket)
									throws SocketException
	{
		// With the flag clear, a positive send size is applied and size switches to the receive
		// value; with the flag set, the receive buffer is applied only when the send size is
		// positive.
		int size = sendBufferSize;
		if (!TimedSocket.aborted)
		{
			if(size > 0)
			{
				newSocket.setSendBufferSize(sendBufferSize);
			}
			size = receiveBufferSize;
		}
		if(size > 0)
		{
			newSocket.setReceiveBufferSize(receiveBufferSize);
		}
	}
		
}
