/*
 * Runs one SSH user authentication attempt as a background task, holding what every attempt
 * shares: the user, the service name and the transport session. onStart resets the outcome and
 * registers message classes for numbers 51, 52 and 53 with the session. Subclasses then send their
 * request in execute, and receiveResponse skips banners while collecting their text. assertSuccess
 * turns the reply into a normal return or an exception, and onDone records success when the task's
 * error is null. The session must be set before the task starts, since onStart uses it at once.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.AuthenticationRequest;
import com.elrorio.inet.ssh.authentication.RequestFailureException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthBanner;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthFailure;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthSuccess;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.util.User;
import com.elrorio.util.Checks;
import com.elrorio.util.task.BackgroundTask;

import java.io.IOException;

public abstract class AbstractAuthenticationRequest
  extends BackgroundTask
  implements AuthenticationRequest
{
  protected User user;
  protected String serviceName;
  protected TransportClient session;
  /**
   * Set to false at each start, then set by onDone from the task's error field, so it reflects
   * only the latest run.
   */
  protected boolean successful;
  /**
   * Text of every banner received during the current run, joined in arrival order and reset to
   * empty at each start.
   */
  protected String banner;
  /**
   * These hold the message classes for numbers 51, 52 and 53. Each is loaded once, on the first
   * start of any request, then reused from this static field by all instances.
   */
  static Class messageType51Class;
  static Class messageType52Class;
  static Class messageType53Class;
  public static boolean guardFlag;
  /**
   * Built in the static initializer. Index 0 prefixes the error for an unexpected reply, index 1
   * is the invalid-state message, and indexes 2 to 4 name the classes registered for messages 51
   * to 53.
   */
  private static String[] constants;
  
  protected AbstractAuthenticationRequest() {}
  
  /**
   * Copies only the settings, not the outcome, so the copy keeps default banner and success values
   * until its own onStart resets them.
   */
  protected AbstractAuthenticationRequest(AbstractAuthenticationRequest request)
  {
    user = request.user;
    serviceName = request.serviceName;
    session = request.session;
  }
  
  public User getUser()
  {
    return user;
  }
  
  public void setUser(User user)
  {
    this.user = user;
  }
  
  public String getServiceName()
  {
    return serviceName;
  }
  
  public void setServiceName(String serviceName)
  {
    Checks.checkNotNull(serviceName);
    this.serviceName = serviceName;
  }
  
  public TransportClient getTransportSession()
  {
    return session;
  }
  
  public void setTransportSession(TransportClient session)
  {
    Checks.checkNotNull(session);
    this.session = session;
  }
  
  public boolean isSuccessful()
  {
    return successful;
  }
  
  /**
   * With guardFlag false, the user, the service name and the session must all be non-null; with
   * guardFlag true, only the session is checked.
   */
  public boolean isValid()
  {
    if (!guardFlag && user == null) {
      return false;
    }
    if (!guardFlag && serviceName == null) {
      return false;
    }
    return session != null;
  }
  
  public String getBanner()
  {
    return banner;
  }
  
  public abstract Object clone();
  
  protected void assertIsValid()
  {
    // Fails through Checks.checkState with constants[1] as the message whenever isValid returns
    // false.
    Checks.checkState(isValid(), constants[1]);
  }
  
  protected void onStart()
  {
    super.onStart();
    // Reset before anything else so that rerunning the same object cannot report the previous
    // run's result or banner text.
    successful = false;
    banner = "";
    
    // The class name is resolved only while the cached field is still null; after that, every
    // start registers the same Class object.
    session.registerMessage(51, !guardFlag && messageType51Class == null ? (messageType51Class = classForName(constants[2])) : messageType51Class);
    session.registerMessage(52, !guardFlag && messageType52Class == null ? (messageType52Class = classForName(constants[3])) : messageType52Class);
    session.registerMessage(53, !guardFlag && messageType53Class == null ? (messageType53Class = classForName(constants[4])) : messageType53Class);
    
    if (guardFlag)
    {
      Checks.counter++;
    }
  }
  
  protected void onDone()
  {
    super.onDone();
    // Any run that leaves the inherited error field null counts as successful.
    successful = (error == null);
  }
  
  /**
   * Reads messages until one arrives that is not a banner; banner texts are appended to the banner.
   */
  protected Message receiveResponse()
    throws IOException
  {
    // Banners may arrive before the real reply, so reading continues past them. For example, the
    // sequence banner A, banner B, success leaves banner equal to A's text followed by B's, and
    // returns the success message.
    for (;;)
    {
      Message message = session.receiveMessage();
      if ((message instanceof SshMsgUserauthBanner)) {
        banner = (banner + ((SshMsgUserauthBanner)message).getMessage());
      }
      Message response = message;
      while (response != null)
      {
        if (!guardFlag)
        {
          if ((response instanceof SshMsgUserauthBanner)) {
            break;
          }
          return response;
        }
      }
    }
  }
  
  /**
   * With guardFlag false, a success message returns normally and a failure message becomes a
   * RequestFailureException carrying it. Any other message becomes an AuthenticationException
   * whose text is constants[0] followed by the message.
   */
  protected void assertSuccess(Message message)
    throws AuthenticationException
  {
    boolean matched = message instanceof SshMsgUserauthSuccess;
    if (!guardFlag)
    {
      if (matched) {
        return;
      }
      matched = message instanceof SshMsgUserauthFailure;
    }
    if (matched) {
      throw new RequestFailureException((SshMsgUserauthFailure)message);
    }
    throw new AuthenticationException(constants[0] + message);
  }
  
  /**
   * Wraps the checked ClassNotFoundException in the unchecked NoClassDefFoundError, keeping its
   * message, so the lookup can sit inside the conditional expressions in onStart.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  // Decodes the string constants.
  static
  {
    // Each constant is built by XORing every character of a literal with a key picked by index
    // modulo 5, cycling through 68, 126, 74, 23 and 102. Index 7, for example, gives 7 % 5 = 2 and
    // uses key 74.
    String[] values = new String[5];
    
    char[] chars = "".toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 68;
        break;
      case 1: 
        key = 126;
        break;
      case 2: 
        key = 74;
        break;
      case 3: 
        key = 23;
        break;
      default: 
        key = 102;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    values[0] = new String(chars).intern();
    
    chars = "".toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 68;
        break;
      case 1: 
        key = 126;
        break;
      case 2: 
        key = 74;
        break;
      case 3: 
        key = 23;
        break;
      default: 
        key = 102;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    values[1] = new String(chars).intern();
    
    chars = "".toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 68;
        break;
      case 1: 
        key = 126;
        break;
      case 2: 
        key = 74;
        break;
      case 3: 
        key = 23;
        break;
      default: 
        key = 102;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    values[2] = new String(chars).intern();
    
    chars = "".toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 68;
        break;
      case 1: 
        key = 126;
        break;
      case 2: 
        key = 74;
        break;
      case 3: 
        key = 23;
        break;
      default: 
        key = 102;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    values[3] = new String(chars).intern();
    
    chars = "".toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 68;
        break;
      case 1: 
        key = 126;
        break;
      case 2: 
        key = 74;
        break;
      case 3: 
        key = 23;
        break;
      default: 
        key = 102;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    values[4] = new String(chars).intern();
    // The shared field is assigned only after all five entries exist.
    constants = values;
  }
}
