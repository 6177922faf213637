/*
 * Connects a socket while bounding how long the caller waits, by starting a
 * TimedSocket$SocketThread and polling it every POLL_DELAY milliseconds. Each overload builds the
 * thread from its arguments and then loops with three exits: it returns the socket once present,
 * rethrows the thread's IOException once one is recorded, or throws InterruptedIOException when
 * the elapsed count passes a positive timeout. The public aborted flag is also read by the thread
 * and by URLParser. The String overloads resolve the host first and then delegate.
 */
package com.elrorio.inet.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;

public class TimedSocket {

	/**
	 * Each getSocket copies this at entry, so a change does not affect a call that is already
	 * polling.
	 */
	public static boolean aborted = false;
	protected static final int POLL_DELAY = 50;

	// parts of the timeout message, stored XOR-encoded
	private static String[] messages;

	static
	{
		messages = new String[] {decode("".toCharArray()), decode("".toCharArray())};
	}

	/**
	 * XORs each char in place with one of five constants picked by index mod 5, then returns the
	 * interned string.
	 */
	private static String decode(char[] z)
	{
		char c;
		for (int i = 0, len = z.length; len > i; i++)
		{
			c = z[i];
			switch (i % 5)
			{
				case 0:
					c = (char) (c ^ 58); break;
				case 1:
					c = (char) (c ^ 51); break;
				case 2:
					c = (char) (c ^ 70); break;
				case 3: c = (char) (c ^ 23); break;
				default:
					c = (char) (c ^ 64);
			}
			z[i] = c;
		}
		return new String(z).intern();
	}

	public static Socket getSocket(InetAddress remoteAddress, int remotePort,
									InetAddress localAddress, int localPort, int timeout)
									throws IOException
	{
		// When set, the first poll that finds no socket skips the wait and throws whatever
		// getException holds.
		boolean abort = aborted;
		TimedSocket$SocketThread thread = new TimedSocket$SocketThread(remoteAddress, remotePort, localAddress, localPort, timeout);
		thread.start();

		int totalDelay = 0;
		while (true)
		{
			boolean connected = thread.isConnected();
			if(connected)
			{
				return thread.getSocket();
			}
			if (!abort)
			{
				boolean error = thread.isError();
				if(error == false)
				{
					try
					{
						// An interrupt is swallowed and still counted as a full POLL_DELAY, so
						// totalDelay is an estimate rather than a clock reading.
						Thread.sleep(POLL_DELAY);
					}catch(InterruptedException exc) {}

					totalDelay += POLL_DELAY;
					// Example: a timeout of 120 throws after the third sleep (150 > 120), and 100
					// also needs three sleeps because 100 is not greater than 100. A timeout of
					// zero or less waits with no limit.
					if (timeout > 0 && totalDelay > timeout)
					{
						// Clearing running ends the retry loop at its next check; a connect
						// already blocking in the Socket constructor is not cut short by this.
						thread.setRunning(false);
						throw new InterruptedIOException(messages[0] + timeout + messages[1]);
					}
					continue;
				}
			}

			IOException exc = thread.getException();
			// The local-address overloads clear running on both the error path and the abort path
			// before throwing.
			thread.setRunning(false);
			throw exc;
		}
	}

	public static Socket getSocket(InetAddress remoteAddress, int remotePort,
									InetAddress localAddress, int localPort, int timeout,
									int sendBufferSize, int receiveBufferSize)
									throws IOException
	{
		boolean abort = aborted;
		TimedSocket$SocketThread thread = new TimedSocket$SocketThread(remoteAddress, remotePort, localAddress, localPort, timeout, sendBufferSize, receiveBufferSize);
		thread.start();

		int totalDelay = 0;
		while (true)
		{
			boolean connected = thread.isConnected();
			if(connected)
			{
				return thread.getSocket();
			}
			if (!abort)
			{
				boolean error = thread.isError();
				if(error == false)
				{
					try
					{
						Thread.sleep(POLL_DELAY);
					}catch(InterruptedException exc) {}

					totalDelay += POLL_DELAY;
					if (timeout > 0 && totalDelay > timeout)
					{
						thread.setRunning(false);
						throw new InterruptedIOException(messages[0] + timeout + messages[1]);
					}
					continue;
				}
			}

			IOException exc = thread.getException();
			thread.setRunning(false);
			throw exc;
		}
	}

	public static Socket getSocket(InetAddress remoteAddress, int remotePort, int timeout)
									throws IOException
	{
		boolean abort = aborted;
		TimedSocket$SocketThread thread = new TimedSocket$SocketThread(remoteAddress, remotePort, timeout);
		thread.start();

		int totalDelay = 0;
		while (true)
		{
			boolean connected = thread.isConnected();
			if(connected)
			{
				return thread.getSocket();
			}
			if (!abort)
			{
				boolean error = thread.isError();
				if(error == false)
				{
					try
					{
						Thread.sleep(POLL_DELAY);
					}catch(InterruptedException exc) {}

					totalDelay += POLL_DELAY;
					if (timeout > 0 && totalDelay > timeout)
					{
						thread.setRunning(false);
						throw new InterruptedIOException(messages[0] + timeout + messages[1]);
					}
					continue;
				}
				// Here running is cleared only on the error path; the abort path throws without
				// touching the thread.
				thread.setRunning(false);
			}

			IOException exc = thread.getException();
			throw exc;
		}
	}

	public static Socket getSocket(InetAddress remoteAddress, int remotePort, int timeout,
									int sendBufferSize, int receiveBufferSize)
									throws IOException
	{
		boolean abort = aborted;
		TimedSocket$SocketThread thread = new TimedSocket$SocketThread(remoteAddress, remotePort, timeout, sendBufferSize, receiveBufferSize);
		thread.start();

		int totalDelay = 0;
		while (true)
		{
			boolean connected = thread.isConnected();
			if(connected)
			{
				return thread.getSocket();
			}
			if (!abort)
			{
				boolean error = thread.isError();
				if(error == false)
				{
					try
					{
						Thread.sleep(POLL_DELAY);
					}catch(InterruptedException exc) {}

					totalDelay += POLL_DELAY;
					if (timeout > 0 && totalDelay > timeout)
					{
						thread.setRunning(false);
						throw new InterruptedIOException(messages[0] + timeout + messages[1]);
					}
					continue;
				}
				thread.setRunning(false);
			}

			IOException exc = thread.getException();
			throw exc;
		}
	}

	public static Socket getSocket(String remoteAddress, int remotePort, int timeout)
									throws IOException
	{
		// InetAddress.getByName runs on the caller's thread before polling starts, so lookup time
		// is not bounded by timeout and UnknownHostException passes straight through.
		return getSocket(InetAddress.getByName(remoteAddress), remotePort, timeout);
	}

	public static Socket getSocket(String remoteAddress, int remotePort, int timeout,
									int sendBufferSize, int receiveBufferSize)
									throws IOException
	{
		return getSocket(InetAddress.getByName(remoteAddress), remotePort, timeout, sendBufferSize, receiveBufferSize);
	}
}
