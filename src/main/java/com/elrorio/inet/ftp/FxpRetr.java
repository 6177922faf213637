/*
 * A thread that issues one command, a fixed prefix followed by the file name, on the source
 * connection during Fxp.transfer. Any exception is stored in failure and also reported through
 * fireFxpFailed.
 */
package com.elrorio.inet.ftp;

public class FxpRetr extends Thread
{
    public FxpRetr(Fxp fxp, Ftp src, Ftp dest, String filename)
    {
        this.fxp = fxp;
        source = src;
        target = dest;
        this.filename = filename;
    }

    public void run()
    {
        try
        {
            source.issueCommand((new StringBuffer()).append(strings).append(filename).toString());
        }
        catch(Exception exception)
        {
            failure = exception;
            fxp.fireFxpFailed(source, target, filename, exception);
        }
    }

    private Fxp fxp;
    private Ftp source;
    private Ftp target;
    private String filename;
    /**
     * Package-private so Fxp can read it after the thread ends; it stays null when the command
     * returned normally.
     */
    Exception failure;
    private static String strings;

    static 
    {
        char ac[];
        int j = (ac = "".toCharArray()).length;
        for(int i = 0; j > i; i++)
        {
            char c = ac[i];
            ac[i] = (char)(c ^ (i % 5 == 0 ? 22 : i % 5 == 1 ? 123 : i % 5 == 2 ? 24 : i % 5 == 3 ? 43 : 105));
        }
        strings = (new String(ac)).intern();

    }
}
