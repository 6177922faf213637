package com.elrorio.inet.ftps;

public class FxpsRetr extends Thread {

  private Fxps fxps;
  private Ftps source;
  private Ftps target;
  private String fileName;

  static private String commandPrefix;

  // XORs each character with a repeating five value key
  static {
    char[] cs = "".toCharArray();
    int[] keys = {64, 62, 4, 59, 10};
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
  public FxpsRetr(Fxps parent, Ftps src, Ftps dest, String filename) {
    fxps=parent;
    source=src;
    target=dest;
    fileName=filename;
  }

  public void run() {
   try {
      source.issueCommand(new StringBuffer().append(commandPrefix).append(fileName).toString());
      source.readResponse();
    } catch(Exception e) {
      fxps.fireFxpFailed(source, target, fileName, e);
    }
  }
}
