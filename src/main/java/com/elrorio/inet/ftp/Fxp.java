/*
 * Coordinates copying files between two Ftp connections. transfer connects both sides and issues a
 * command on ftp1. It takes a token from ftp1's reply and sends it to ftp2. Then it runs one
 * thread per connection and waits for both before reporting success or failure. transferDir and
 * mtransfer drive transfer over ftp1's directory listing. Registered FxpListeners hear when each
 * file starts, ends or fails; the listener list is guarded by this object's lock and copied before
 * each notification. Many steps also check the shared FtpEvent.controlFlag and stop early when it
 * is non-zero.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Fxp
{
    public Fxp()
    {
        listeners = new Vector();
    }

    /**
     * Vector allows duplicates, so a listener added twice is stored twice and notified twice per
     * event.
     */
    public synchronized void addFxpListener(FxpListener l)
    {
        listeners.addElement(l);
    }

    public synchronized void removeFxpListener(FxpListener l)
    {
        // removeElement drops only the first occurrence, and only while controlFlag is zero.
        boolean contains = listeners.contains(l);
        if(FtpEvent.controlFlag == 0 && contains)
            listeners.removeElement(l);
    }

    /**
     * When controlFlag is zero, each of the two connections is opened only if it is not already
     * connected.
     */
    private void ensureConnected(Ftp ftp1, Ftp ftp2)
        throws FtpException
    {
        int control = FtpEvent.controlFlag;
        boolean connected = ftp1.isConnected();
        if(control == 0)
        {
            if(!connected)
                ftp1.connect();
            connected = ftp2.isConnected();
        }
        if(!connected)
            ftp2.connect();
    }

    public void transferDir(Ftp ftp1, Ftp ftp2, String dir)
        throws FtpException
    {
        int control = FtpEvent.controlFlag;
        ensureConnected(ftp1, ftp2);
        FtpException ftpexception = null;
        // Both current directories are saved so that the finally block can return each connection
        // to where it started, even when a nested transfer throws.
        String sourceDir = ftp1.getDir();
        String targetDir = ftp2.getDir();
        ftp1.setDir(dir);
        // Any exception from creating the target directory is dropped; the setDir call below is
        // what fails if the directory cannot be entered.
        try {
        	ftp2.makeDir(dir);
        }
        catch (Exception e)
        {
        	// a failure to create the target directory is ignored
        }
        try
        {
            ftp2.setDir(dir);
            // A subdirectory recurses with the same connections and its bare name, so each level
            // enters the child relative to the current directory. That call's finally block steps
            // back out before the next entry is handled.
            for(Enumeration enumeration = ftp1.getDirListing(); enumeration.hasMoreElements();){
                FtpFile ftpfile = (FtpFile)enumeration.nextElement();
                if(control != 0){
                	break;
                }
                if (ftpfile.isDirectory()){
                    transferDir(ftp1, ftp2, ftpfile.getFilename());
                } else   {
                    transfer(ftp1, ftp2, ftpfile.getFilename());
                }
            }
        }
        catch(FtpException ftpexception1)
        {
            // The exception is held rather than thrown here, so that both directories are restored
            // first; it is rethrown after the finally block.
            ftpexception = ftpexception1;
        }
        finally
        {
            ftp1.setDir(sourceDir);
            ftp2.setDir(targetDir);
        }
        if(control != 0 || ftpexception != null)
            throw ftpexception;
        
    }

    public void transfer(Ftp ftp1, Ftp ftp2, String filename)
        throws FtpException
    {
        int control = FtpEvent.controlFlag;
    	ensureConnected(ftp1, ftp2);
        // Listeners hear the start before any command is sent, so a later failure always follows a
        // start notification.
        fireFxpStart(ftp1, ftp2, filename);
        String s = ftp1.issueCommand(strings[1]);
        StringTokenizer stringtokenizer = new StringTokenizer(s);
        int i = 0;
        String s1;
        // skip the first four tokens of the reply and take the fifth
        while(true){
        	if(i < 4){
                s1 = stringtokenizer.nextToken();
                if(control != 0){
                	break;
                }
                i++;
                if(control == 0){
                	continue;
                }
                Checks.counter++;
            }
            s1 = stringtokenizer.nextToken();
            break;
        }
        s = s1.substring(1, s1.lastIndexOf(""));
        // ftp2 receives the token taken from ftp1's reply before either thread starts.
        ftp2.issueCommand((new StringBuffer()).append(strings[0]).append(s).toString());
        // Each thread issues its command on its own connection. Running them on separate threads
        // lets both commands be outstanding at once instead of one waiting on the other.
        FxpRetr fxpretr = new FxpRetr(this, ftp1, ftp2, filename);
        fxpretr.start();
        FxpStor fxpstor = new FxpStor(this, ftp1, ftp2, filename);
        fxpstor.start();
        // Polls every 100 ms until both threads have ended; an interrupted sleep simply continues
        // the loop while controlFlag is zero.
        while(fxpstor.isAlive() || fxpretr.isAlive()){
            try{
                Thread.sleep(100L);
            }
            catch(Exception exception)
            {
                if(control != 0)
                    break;
                continue;
            }
            if(control != 0)
                return;
        }
        // If both threads failed, ftp1's failure is the one thrown. A non-FtpException is wrapped
        // with its message and cause. fireFxpFailed was already sent by the failing thread, so
        // fireFxpEnd runs only when neither failed.
        Exception failure = fxpretr.failure != null ? fxpretr.failure : fxpstor.failure;
        if(failure != null)
            throw failure instanceof FtpException ? (FtpException)failure : new FtpException(failure.getMessage(), failure);
        fireFxpEnd(ftp1, ftp2, filename);
    }

    /**
     * Copies each plain file in ftp1's current listing whose name matches the pattern; directories
     * are skipped and non-matching names are passed over. For example, with entries a.txt, sub/
     * and b.log and the pattern b.log, only b.log is transferred.
     */
    public void mtransfer(Ftp ftp1, Ftp ftp2, String filename)
        throws FtpException
    {
        int control = FtpEvent.controlFlag;
        Enumeration enumeration = ftp1.getDirListing();
        boolean more = enumeration.hasMoreElements();
        while(more)
        {
            FtpFile ftpfile = (FtpFile)enumeration.nextElement();
            String s = ftpfile.getFilename();
            if(ftpfile.isDirectory()){
                more = enumeration.hasMoreElements();
                continue;
            }
            more = matches(s, filename);
            if(control != 0)
                continue;
            if(more){
                transfer(ftp1, ftp2, s);
            }
            more = enumeration.hasMoreElements();
        }
    }

    protected void fireFxpStart(Ftp ftp1, Ftp ftp2, String filename)
    {
        Vector vector = new Vector();
        FxpStartEvent fxpstartevent = new FxpStartEvent(ftp1, ftp2, filename);
        // The listener list is copied under the lock and notified outside it, so a callback that
        // adds or removes listeners does not disturb this loop.
        synchronized(this)
        {
            vector = (Vector)listeners.clone();
        }
        for(int i = 0; i < vector.size(); i++)
        {
            FxpListener fxplistener = (FxpListener)vector.elementAt(i);
            fxplistener.fxpStart(fxpstartevent);
            if(FtpEvent.controlFlag != 0)
                break;
        }

    }

    protected void fireFxpEnd(Ftp ftp1, Ftp ftp2, String filename)
    {
        Vector vector = new Vector();
        FxpEndEvent fxpendevent = new FxpEndEvent(ftp1, ftp2, filename);
        synchronized(this)
        {
            vector = (Vector)listeners.clone();
        }
        for(int i = 0; i < vector.size(); i++)
        {
            FxpListener fxplistener = (FxpListener)vector.elementAt(i);
            fxplistener.fxpEnd(fxpendevent);
            if(FtpEvent.controlFlag != 0)
                break;
        }

    }

    protected void fireFxpFailed(Ftp ftp1, Ftp ftp2, String filename, Exception exception)
    {
        Vector vector = new Vector();
        FxpFailedEvent fxpfailedevent = new FxpFailedEvent(ftp1, ftp2, filename, exception);
        synchronized(this)
        {
            vector = (Vector)listeners.clone();
        }
        for(int i = 0; i < vector.size(); i++)
        {
            FxpListener fxplistener = (FxpListener)vector.elementAt(i);
            fxplistener.fxpFailed(fxpfailedevent);
            if(FtpEvent.controlFlag != 0)
                break;
        }

    }

    /**
     * An exact name match is accepted first; the remaining checks compare the start or end of the
     * name against part of the pattern.
     */
    private static boolean matches(String filename, String pattern)
    {
        int control = FtpEvent.controlFlag;
        boolean flag = pattern.equals("");
        if(control != 0)
            return flag;
        if(flag || filename.equals(pattern))
            return true;
        if(pattern.startsWith("") && filename.endsWith(pattern.substring(1)))
            return true;
        if(!pattern.endsWith(""))
            return false;
        return filename.startsWith(pattern.substring(0, pattern.lastIndexOf("")));
    }

    /**
     * Guarded by this object's monitor; the fire methods iterate over copies.
     */
    private Vector listeners;
    private static String strings[];

    /**
     * Both command prefixes are built by XOR-ing characters with keys that repeat every five
     * positions (1, 8, 114, 93, 83).
     */
    static 
    {
        String as[] = new String[2];
        char ac[];
        int j = (ac = "".toCharArray()).length;
        for(int i = 0; j > i; i++)
        {
            char c = ac[i];
            ac[i] = (char)(c ^ (i % 5 == 0 ? 1 : i % 5 == 1 ? 8 : i % 5 == 2 ? 114 : i % 5 == 3 ? 93 : 83));
        }
        as[0] = (new String(ac)).intern();

        char ac1[];
        int i1 = (ac1 = "".toCharArray()).length;
        for(int j1 = 0; i1 > j1; j1++)
        {
            char c1 = ac1[j1];
            ac1[j1] = (char)(c1 ^ (j1 % 5 == 0 ? 1 : j1 % 5 == 1 ? 8 : j1 % 5 == 2 ? 114 : j1 % 5 == 3 ? 93 : 83));
        }
        as[1] = (new String(ac1)).intern();

        strings = as;
    }
}
