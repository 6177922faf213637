/*
 * Splits a URL string by hand into protocol, authority, host, port, path, file, query and
 * reference, storing each part in a field that the getters return. The constructor just calls
 * parse, and an instance can be reused because parse resets every field first. Parsing works left
 * to right: the protocol up to a separator, then the host part, then reference and query, and
 * finally path and file from what remains. A port not given in the string is looked up in the
 * shared protocols table. Any exception during parsing surfaces as a MalformedURLException.
 */
package com.elrorio.inet.util;

import com.elrorio.util.Checks;

import java.net.MalformedURLException;
import java.util.Properties;

/**
 * URLParser is a utility class that can be used to help parse
 * and obtain the various sections of an URL.
 */
public class URLParser
{
    String urlString = null;

    String host = null;
    int port = -1;
    String path = null;
    String file = null;

    String authority = null;
    String protocol = null;
    String query = null;
    String reference = null;

    /**
     * Maps protocol names to default port numbers stored as strings, which are parsed with
     * Integer.parseInt when a URL gives no port; being public, entries can be added at runtime.
     */
    public static Properties protocols = new Properties();
    private static String[] messages = null;

    static
    {
        messages = new String[]{
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray(""))
                   };
        protocols.put(decode(toCharArray("")), decode(toCharArray("")));
        protocols.put(decode(toCharArray("")), decode(toCharArray("")));
        protocols.put(decode(toCharArray("")), decode(toCharArray("")));
        protocols.put(decode(toCharArray("")), decode(toCharArray("")));
    }

    /**
     * Only a one-char string has its char XORed with 40 before decode; empty and longer strings
     * pass through unchanged.
     */
    private static char[] toCharArray(String string)
    {
        char[] chars = string.toCharArray();
        if (chars.length > 0 && chars.length < 2)
        {
            chars[0] ^= 40;
        }
        return chars;
    }

    /**
     * Decodes in place, XORing each char with one of five constants picked by index mod 5, and
     * returns the interned string.
     */
    private static String decode(char[] c)
    {
        char c2;
        for (int i = 0, len = c.length; len > i; i++)
        {
            c2 = c[i];
            switch (i % 5)
            {
                case 0:
                    c2 = (char) (c2 ^ 0x5f); break;
                case 1:
                    c2 = (char) (c2 ^ 0x9); break;
                case 2:
                    c2 = (char) (c2 ^ 0x67); break;
                case 3: c2 = (char) (c2 ^ 0x6e); break;
                default:
                    c2 = (char) (c2 ^ 0x28);
            }
            c[i] = c2;
        }
        return new String(c).intern();
      }

    public URLParser(String urlString) throws MalformedURLException
    {
        parse(urlString);
    }

    /**
     * Parse the URL into its various components
     *
     * @param urlString
     * @throws MalformedURLException
     */
    public void parse(String urlString) throws MalformedURLException
    {
        // Read once; when set, the separator check and the host and authority splits below are
        // skipped.
        boolean abort = TimedSocket.aborted;
        this.urlString = null;
        host = null;
        port = -1;
        path = null;
        file = null;

        authority = null;
        protocol = null;
        query = null;
        reference = null;

        try
        {
            // A null urlString fails here with a NullPointerException, which the catch turns into
            // a MalformedURLException.
            this.urlString = new String(urlString);
            String temp = new String(urlString);
            int index = temp.indexOf(messages[2]);
            if (!abort)
            {
                if (index == -1)
                {
                    throw new MalformedURLException(messages[0]);
                }

                // Lowercased before it is used as the key into protocols.
                protocol = temp.substring(0, index).toLowerCase();
            }
            // Skips one character past the start of the separator; with abort set and no
            // separator, index + 1 is 0 and temp keeps the whole string.
            temp = temp.substring(index + 1);

            String hostPart;
            while (temp.startsWith(""))
            {
                temp = temp.substring(1);
                if (abort)
                {
                    Checks.counter++;
                    break;
                }
            }
            index = temp.indexOf("");
            // set when nothing follows the host part
            boolean hostOnly = false;
            hostPart = new String(temp);
            if (!abort)
            {
                // An index of 0 counts as not found, so hostOnly is set and the whole remainder
                // becomes the host part.
                if (index > 0)
                {
                    hostPart = temp.substring(0, index);
                    temp = temp.substring(index);
                }
                else
                {
                    hostOnly = true;
                }
            }
            index = hostPart.lastIndexOf("");
            if (!abort)
            {
                // Everything before the last occurrence becomes the authority, and the rest is
                // kept for the host and port split.
                if (index > 0)
                {
                    authority = hostPart.substring(0, index);
                    hostPart = hostPart.substring(index + 1);
                }
                index = hostPart.indexOf(':');
            }
            if (index > -1)
            {
                host = hostPart.substring(0, index);
                // Example: the host part example.com:8080 gives host example.com and port 8080. A
                // non-numeric port throws NumberFormatException, which is reported as a
                // MalformedURLException.
                port = Integer.parseInt(hostPart.substring(index + 1));
            }
            // With abort set this branch always runs, replacing any host and port chosen above.
            if (abort || index == -1)
            {
                host = hostPart;

                // no explicit port: use the protocol's default, if known
                Object obj = protocols.get(protocol);
                if (obj == null)
                {
                    port = -1;
                }
                else
                {
                    port = Integer.parseInt((String) obj);
                }
            }

            // A URL with nothing after the host gets an empty path and returns here, leaving file,
            // query and reference null.
            if (hostOnly)
            {
                path = new String("");
                return;
            }

            // The reference is cut off before the query, so a '?' inside the fragment stays in
            // reference. Example: /dir/page.html?x=1#top gives reference top, query x=1, path
            // /dir/page.html and file page.html.
            index = temp.indexOf('#');
            if (index > -1)
            {
                reference = temp.substring(index + 1);
                temp = temp.substring(0, index);
            }
            index = temp.indexOf('?');
            if (index > -1)
            {
                query = temp.substring(index + 1);
                temp = temp.substring(0, index);
            }
            index = temp.lastIndexOf('/');
            path = new String(temp);
            if (index != -1)
            {
                temp = temp.substring(index + 1);
                // A path ending in '/' leaves file null.
                if (temp.length() > 0)
                {
                    file = new String(temp);
                }
            }
        }
        catch(Exception e)
        {
            // This also catches the MalformedURLException raised above for a missing separator, so
            // callers see messages[1] for every failure.
            throw new MalformedURLException(messages[1]);
        }
        
    }

    /**
     * Prints each component after a label taken from messages, with messages[9] printed before and
     * after.
     */
    private static void printComponents(URLParser url)
    {
        System.out.println(messages[9]);
        System.out.println(messages[3] + url.getURLString());
        System.out.println(messages[5] + url.getProtocol());
        System.out.println(messages[6] + url.getHost());
        System.out.println(messages[11] + url.getPort());
        System.out.println(messages[7] + url.getAuthority());
        System.out.println(messages[8] + url.getPath());
        System.out.println(messages[4] + url.getFile());
        System.out.println(messages[12] + url.getQuery());
        System.out.println(messages[10] + url.getReference());
        System.out.println(messages[9]);
    }

    /**
       @return The host component of the parsed URL String
     */
    public String getHost()
    {
        return host;
    }

    /**
       @return The port component of the parsed URL String
     */
    public int getPort()
    {
        // -1 when no port was given and the protocol has no entry in protocols.
        return port;
    }

    /**
       @return The path component of the parsed URL String,
       including the file
     */
    public String getPath()
    {
        return path;
    }

    /**
       @return The file component of the parsed URL String,
       without the path
     */
    public String getFile()
    {
        // Null when the path has no '/', when it ends with one, or when only a host was given.
        return file;
    }

    /**
       @return The authority component of the parsed URL String
     */
    public String getAuthority()
    {
        return authority;
    }

    /**
       @return The protocol component of the parsed URL String
     */
    public String getProtocol()
    {
        return protocol;
    }

    /**
       @return The query component of the parsed URL String
     */
    public String getQuery()
    {
        return query;
    }

    /**
       @return The reference component of the parsed URL String
     */
    public String getReference()
    {
        return reference;
    }

    /**
       @return The full URL String, un-parsed
     */
    public String getURLString()
    {
           return urlString;
    }
}
