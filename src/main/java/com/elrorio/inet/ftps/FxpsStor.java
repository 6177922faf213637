package com.elrorio.inet.ftps;

public class FxpsStor extends Thread {

  private Fxps fxps;
  private Ftps source;
  private Ftps target;
  private String fileName;

  static private String commandPrefix;

  // XORs each character with a repeating five value key
  static {
    char[] cs = "".toCharArray();
    int[] keys = {24, 28, 2, 41, 25};
    for(int i = 0; i < cs.length; i++)
      cs[i] = (char) (cs[i] ^ keys[i % 5]);
    commandPrefix = new String(cs).intern();
  }
/**
 * @param parent Fxps
 * @param src Ftps
 * @param dest Ftps
 * @param filename String
 */
  public FxpsStor(Fxps parent, Ftps src, Ftps dest, String filename) {
    fxps=parent;
    source=src;
    target=dest;
    fileName=filename;
  }

  public void run() {
   try {
      target.issueCommand(new StringBuffer().append(commandPrefix).append(fileName).toString());
      target.readResponse();
    } catch(Exception e) {
      fxps.fireFxpFailed(source, target, fileName, e);
    }
  }
}
