package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FxpEndEvent;
import com.elrorio.inet.ftp.FxpFailedEvent;
import com.elrorio.inet.ftp.FxpListener;
import com.elrorio.inet.ftp.FxpStartEvent;
import com.elrorio.util.Checks;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>The FTP Server to Server Transfer (FXP) class.</p>
 */
public class Fxps {

  private Vector listeners;
  private static String[] encodedStrings;

  static {
    String[] literals = { "", "", "", "", "" };
    encodedStrings = new String[literals.length];
    for(int n = 0; n < literals.length; n++)
      encodedStrings[n] = decode(literals[n]);
  }

/**
 * XORs each character with a repeating five value key.
 * @param s String
 * @return String
 */
  private static String decode(String s) {
    char[] cs = s.toCharArray();
    int[] keys = {30, 96, 94, 60, 46};
    for(int i = 0; i < cs.length; i++)
      cs[i] = (char) (cs[i] ^ keys[i % 5]);
    return new String(cs).intern();
  }

/**
 * Creates a new <code>Fxps</code> instance.
 */
  public Fxps() {
    listeners=new Vector();
  }
/**
 * Adds an FXP listener.
 * @param fxpListener FxpListener
 */
  public synchronized void addFxpListener(FxpListener fxpListener) {
    listeners.addElement(fxpListener);
  }
/**
 * Removes an FXP listener.
 * @param fxpListener FxpListener
 */
  public synchronized void removeFxpListener(FxpListener fxpListener) {
   boolean x = !listeners.contains(fxpListener);
    if(Ftps.flowFlag == 0)
      if(!x) {
	listeners.removeElement(fxpListener);
      }

  }
  /**
   * Connects both servers unless they are already connected.
   * @param src Ftps
   * @param dest Ftps
   * @throws FtpException
   */
  private void connectBoth(Ftps src, Ftps dest) throws FtpException {
    int x=Ftps.flowFlag;
    boolean b = src.isConnected();
    if(x == 0) {
      if(!b)
	src.connect();
      if(x != 0) {
	dest.connect();
	return;
      }
      else b = dest.isConnected();
    }
    if(!b)
      dest.connect();
  }
/**
 * Transfers a directory of files from one server to another using FXP.
 * @param srcFtp Ftps - An <code>Ftps</code> bean representing
 * the source server.
 * @param destFtp Ftps - An <code>Ftps</code> bean representing
 * the target server.
 * @param dirName String - The name of the directory to transfer.
 * @throws FtpException
 */
  public void transferDir(Ftps srcFtp, Ftps destFtp, String dirName) throws FtpException {
   int x = Ftps.flowFlag;
    connectBoth(srcFtp, destFtp);
    FtpException thrown = null;
    String oldSourceDir = srcFtp.getDir();
    String oldDestDir = destFtp.getDir();
    srcFtp.setDir(dirName);
    try {
      destFtp.makeDir(dirName);
    }
    catch(Exception e) {
    }
    destFtp.setDir(dirName);
    try {
      for(Enumeration files = srcFtp.getDirListing();files.hasMoreElements();)
      {
        FtpFile file=(FtpFile) files.nextElement();
	if(x !=0)
	  break;
        if(!file.isDirectory()) {
	  transfer(srcFtp, destFtp, file.getFilename());
	  if(x == 0)
	    continue;
        }
	transferDir(srcFtp, destFtp, file.getFilename());
      }

    } catch(FtpException ex) {
      thrown = ex;
    } finally {
      srcFtp.setDir(oldSourceDir);
      destFtp.setDir(oldDestDir);
    }
   
    if(x== 0) {
	if(thrown == null) return;
    }
    throw thrown;
  }
/**
 * Transfers a single file from one server to another using FXP.
 * @param srcFtp Ftps - An <code>Ftps</code> bean representing
 * the source server.
 * @param destFtp Ftps - An <code>Ftps</code> bean representing
 * the target server.
 * @param filename String - The name of the file to transfer.
 * @throws FtpException
 */
  public void transfer(Ftps srcFtp, Ftps destFtp, String filename) throws FtpException {
    
   int x = Ftps.flowFlag;
   connectBoth(srcFtp,destFtp);
   boolean b = false;

  /*
   * If the command fails on either server, the protection level is set directly instead.
   */
  try {
      srcFtp.issueCommand(encodedStrings[2]);
      destFtp.issueCommand(encodedStrings[2]);
      b = true;
     }
  catch (FtpException ee) {
      b = false;  }
     
    if(b) {
      srcFtp.issueCommand(encodedStrings[0]);
      if(x != 0) {
	srcFtp.setProtectionLevel('C');
	destFtp.setProtectionLevel('C');
      }
    } else {
	srcFtp.setProtectionLevel('C');
	destFtp.setProtectionLevel('C');
    }
    

    fireFxpStart(srcFtp, destFtp, filename);
    String s = srcFtp.issueCommand(encodedStrings[4]);
    StringTokenizer st = new StringTokenizer(s);
    String ip = "";
    // the fifth token of the reply holds the address
    for(int i = 0;i < 5;i++) {
      ip = st.nextToken();
      if(x !=0)
	break;
    }
    s = ip;
    ip = s.substring(1, s.lastIndexOf(""));
    
    destFtp.issueCommand(new StringBuffer().append(encodedStrings[3]).append(ip).toString());
    (new FxpsRetr(this, srcFtp, destFtp, filename)).start();
    FxpsStor stor = new FxpsStor(this, srcFtp, destFtp, filename);
    stor.start();
    
    while(stor.isAlive()) 
      try {
        Thread.sleep(100L);
      } catch(Exception ex){
	if(x!=0)break;
      }
    fireFxpEnd(srcFtp, destFtp, filename);
    if(x == 0) {
	if(b) {
	  srcFtp.issueCommand(encodedStrings[1]);
	  if(x!=0){
	    srcFtp.setProtectionLevel('P');
	    destFtp.setProtectionLevel('P');
	  }
	} else {
	    srcFtp.setProtectionLevel('P');
	    destFtp.setProtectionLevel('P');
	}
      } else {
       destFtp.setProtectionLevel('P');
      }
    if(Checks.flag != 0)
	Ftps.flowFlag++;
  }
/**
 * Transfers multiple files from one server to another using FXP.
 *
 * @param srcFtp Ftps - An <code>Ftps</code> bean representing
 * the source server.
 * @param destFtp Ftps - An <code>Ftps</code> bean representing
 * the target server.
 * @param filePattern String - The pattern of the file names to transfer.
 */
  public void mtransfer(Ftps srcFtp, Ftps destFtp, String filePattern) throws FtpException {
    for(Enumeration files = srcFtp.getDirListing();files.hasMoreElements();) {
      FtpFile file = (FtpFile)files.nextElement();
      String s = file.getFilename();
      if(!file.isDirectory()) {
	boolean b = matchesPattern(s, filePattern);
	if (b) 
	  transfer(srcFtp, destFtp, s);
      } 
    }
  }
/**
 * @param src Ftps
 * @param dest Ftps
 * @param path String
 */
  protected void fireFxpStart(Ftps src, Ftps dest, String path) {
    Vector v = new Vector();
    FxpListener l = null;
    FxpStartEvent evt=new FxpStartEvent(src, dest, path);
    synchronized(this) {
      v=(Vector)listeners.clone();
    }
    for(int index=0;index < v.size();index++) {
      l=(FxpListener)v.elementAt(index);
      l.fxpStart(evt);
      if(Ftps.flowFlag!=0)
	break;
    }      
  }
/**
 * @param src Ftps
 * @param dest Ftps
 * @param path String
 */
  protected void fireFxpEnd(Ftps src, Ftps dest, String path) {
    Vector v = new Vector();
    FxpListener l = null;
    FxpEndEvent evt = new FxpEndEvent(src, dest, path);
    synchronized(this) {
      v=(Vector)listeners.clone();
    }
    for(int index=0;index < v.size();index++) {
      l=(FxpListener)v.elementAt(index);
      l.fxpEnd(evt);
      if(Ftps.flowFlag!=0)
	break;
    }      

  }
/**
 * @param src Ftps
 * @param dest Ftps
 * @param path String
 * @param e Exception
 */
  protected void fireFxpFailed(Ftps src, Ftps dest, String path, Exception e) {
    Vector v = new Vector();
    FxpListener l = null;
    FxpFailedEvent evt = new FxpFailedEvent(src, dest, path, e); 
    synchronized(this) {
      v=(Vector)listeners.clone();
    }
    for(int index=0;index < v.size();index++) {
      l=(FxpListener)v.elementAt(index);
      l.fxpFailed(evt);
      if(Ftps.flowFlag!=0)
	break;
    }      
  }
/**
 * @param filname String
 * @param pattern String
 * @return whether the file name matches the pattern
 */
  private static boolean matchesPattern(String filname, String pattern) {
    int x = Ftps.flowFlag;
    boolean bo= pattern.equals("");
   if (x == 0)
    {

      if(!bo) {
	bo = filname.equals(pattern);

	if(x != 0) return bo;
	if(!bo) {
	  bo = pattern.startsWith("");
	 if(x == 0) {
	   if(bo) {
	     bo = filname.endsWith(pattern.substring(1));
	     if(x != 0) return bo;
	     if (bo)
	       return true;
	   }
	   bo = pattern.endsWith("");
	 }
	 if(x == 0) {
	   if(!bo) 
	      return false;
	   bo = filname.startsWith(pattern.substring(0, pattern.lastIndexOf("")));
	 }
	 if(x != 0) return bo;
	 if(!bo)
	   return false;
	}
      }
      return true;
    } 
    return bo;
  }

}
