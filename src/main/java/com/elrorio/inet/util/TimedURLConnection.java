/*
 * Bounds how long a caller waits for a URLConnection's output or input stream. Each method starts
 * a helper thread for the connection and polls it every POLL_DELAY milliseconds. It returns the
 * stream once the thread reports it is connected and rethrows the thread's exception once it
 * reports an error. It throws InterruptedIOException naming the URL once a positive timeout is
 * passed. It reads the same TimedSocket.aborted flag as the socket code.
 */
package com.elrorio.inet.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLConnection;

public class TimedURLConnection
{
    /**
     * Prefix of the timeout message; the value of connection.getURL() is appended to it.
     */
    private static String timeoutMessagePrefix = null;
    private static final int POLL_DELAY = 100;

    static
    {
        timeoutMessagePrefix = decode("".toCharArray());
    }

    /**
     * Same in-place XOR scheme as TimedSocket.decode, with its own five constants cycled by index
     * mod 5.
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
                    c = (char) (c ^ 0x65); break;
                case 1:
                    c = (char) (c ^ 0x20); break;
                case 2:
                    c = (char) (c ^ 0x58); break;
                case 3: c = (char) (c ^ 0x9); break;
                default:
                    c = (char) (c ^ 0x7e);
            }
            z[i] = c;
        }
        return new String(z).intern();
    }

    public TimedURLConnection()
    {
    }

    public static OutputStream getOutputStream
        (URLConnection connection, int timeout)
        throws IOException
    {
        // Read once; when set, the first poll that finds no stream goes straight to throwing the
        // thread's stored exception.
        boolean abort = TimedSocket.aborted;
        TimedURLConnection$OutputStreamThread streamThread =
            new TimedURLConnection$OutputStreamThread(connection);
        streamThread.start();

        int totalDelay = 0;
        while (true)
        {
            boolean connected = streamThread.isConnected();
            if (connected)
            {
                return streamThread.getOutputStream();
            }
            if (!abort)
            {
                boolean error = streamThread.isError();
                if (!error)
                {
                    try
                    {
                        Thread.sleep(POLL_DELAY);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                    totalDelay += POLL_DELAY;
                    // Example: a timeout of 250 throws after the third sleep (300 > 250), and a
                    // timeout of zero or less never expires. No call here stops the helper thread
                    // before throwing.
                    if(timeout > 0 && totalDelay > timeout)
                    {
                        throw new InterruptedIOException(timeoutMessagePrefix +
                            connection.getURL());
                    }
                    continue;
                }
            }
            // Reached on an error, or on the first unconnected poll when abort was set.
            throw streamThread.getException();
        }
    }

    public static InputStream getInputStream(
        URLConnection connection, int timeout)
        throws InterruptedIOException, IOException
    {
        // Same polling loop as getOutputStream, differing only in the helper thread type and the
        // stream returned.
        boolean abort = TimedSocket.aborted;
        TimedURLConnection$InputStreamThread streamThread =
            new TimedURLConnection$InputStreamThread(connection);
        streamThread.start();

        int totalDelay = 0;
        while (true)
        {
            boolean connected = streamThread.isConnected();
            if (connected)
            {
                return streamThread.getInputStream();
            }
            if (!abort)
            {
                boolean error = streamThread.isError();
                if (!error)
                {
                    try
                    {
                        Thread.sleep(POLL_DELAY);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                    totalDelay += POLL_DELAY;
                    if(timeout > 0 && totalDelay > timeout)
                    {
                        throw new InterruptedIOException(timeoutMessagePrefix +
                            connection.getURL());
                    }
                    continue;
                }
            }
            throw streamThread.getException();
        }
    }
}
