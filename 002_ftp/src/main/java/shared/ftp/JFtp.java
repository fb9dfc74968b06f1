package shared.ftp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.files.JPathHelper;
import shared.misc.JSleepHelper;
import shared.proglistener.ProgListener;
import shared.proglistener.ProgNotify;

/**
 * This class implements a basic client according to the set of rules described in rfc 959 for ftp.
 * It supports: 
 * <ul>
 * <li>Active and Passive modes</li>
 * <li>retrieving a directory list</li>
 * <li>retrieving a file</li>
 * <li>sending a file</li>
 * <li>FXP (File eXchange Protocol) between two sites</li>
 * </ul>
 * <p>There are two levels of use:
 * </p>
 * <p>The simple method:
 * <ol>
 *  <li><b>Open:</b> This opens the main (communication) socket to the remote server</li>
 *  <li><b>Do some command:</b> Retrieve directory list or retrieve/send a file</li>
 * </ol>
 * When using the simple method, the called operation opens the data connection itself.
 * Example:
 * First open the main (communication) socket:
 * <pre><code>
 *    JFtp ftpClient = new JFtp();
 *    ftpClient.setDebug(true);
 *    ftpClient.open("127.0.0.1", "user", "password", false);
 *    // Get a directory list
 *    ftpClient.listDirectory("/tmp");
 *    // Wait until the data connection is finished
 *    ftpClient.waitForReady();
 *    ArrayList<String> directoryListing = ftpClient.getLastListOutput();
 * </code></pre>
 * </p>
 * <p>
 * The more advanced use involves interacting with the "multi threaded" implementation.
 * For this one has to:
 * <ol>
 *  <li>Handle the progress notifications (JFtp implements the proglistener and receives them in notify()).
 *      Since the FTP protocol needs an entire separate connection to be made for data transfer,
 *      these notifications are the way to follow a transfer, for instance when using big files
 *  </li>
 *  <li>setWaitForReady: By default all operations that open their own thread (i.e. sendFile, getFile etc.)
 *      will wait for the thread to be ready (i.e finished transferring the file). By setting setWaitForReady to false
 *      the operation will return as soon as the data connection is made (and a separate thread started). This is usefull
 *      when one has to interact with in the data stream at this stage or if one wants to interact during the operation
 *      with the main connection.
 *  </li>
 * </ol>
 * The user is responsible for waiting for the end of the data transfer. For instance, when using setWaitForReady(false) 
 * in downloading a big file, the user can call waitForReady() later on to wait for the end of the data operation.
 * All actions on the main connection will fail until the data connection is ready again ie thread is terminated
 * (this is regardless of the setWaitForReady status). Thus one cannot do two simultaneous data transfers with the same jftp object.
 * When the data connection is ready (data thread ended), the user can use for instance isReady() to check this.
 *</p>
 */
public class JFtp implements ProgListener
{
  /**
   ****************************************************************************************************************
   * FTP constants
   ****************************************************************************************************************
   */
  /**
   ****************************************************************************************************************
   * Command reply codes used internally
   ****************************************************************************************************************
   */
  public final static int REPLY_125 = 125;
  public final static int REPLY_150 = 150;
  public final static int REPLY_200 = 200;
  public final static int REPLY_211 = 211;
  public final static int REPLY_212 = 212;
  public final static int REPLY_213 = 213;
  public final static int REPLY_214 = 214;
  public final static int REPLY_215 = 215;
  public final static int REPLY_220 = 220;
  public final static int REPLY_221 = 221;
  public final static int REPLY_226 = 226;
  public final static int REPLY_227 = 227;
  public final static int REPLY_230 = 230;
  public final static int REPLY_250 = 250;
  public final static int REPLY_257 = 257;
  public final static int REPLY_331 = 331;
  public final static int REPLY_332 = 332;
  public final static int REPLY_350 = 350;

  
  /**
   ****************************************************************************************************************
   * Possible data types for "setDataType"
   ****************************************************************************************************************
   */
  public final static char TYPE_ASCII = 'A';
  public final static char TYPE_IMAGE = 'I';
  
  /**
   ****************************************************************************************************************
   * Possible transfer modes for "setTransferMode"
   ****************************************************************************************************************
   */
  public final static char MODE_STREAM = 'S';
  public final static char MODE_BLOCK = 'B';
  public final static char MODE_COMPRESSED = 'C';  



  /**
   ****************************************************************************************************************
   * FTP class variables starting with m_ refer to member variables
   ****************************************************************************************************************
   */
  // Important settings varaibles first
  protected static boolean m_isDebug = false;
  /**
   * Sets whether the users wants debug information
   * @param bDebug debug variable
   */
  public void setDebug(boolean bDebug)
  {
    m_isDebug = bDebug;
  }

  /**
   ****************************************************************************************************************
   * Logic variables
   ****************************************************************************************************************
   */
  // About the link
  protected boolean m_bOpen = false;
  protected int m_dataPort = 0;
  protected boolean m_bPassive = true;
  protected Socket m_comSocket;
  
  // Time out variables
  protected int m_waitTimeout = 50;
  protected int m_comConTimeOut = 30000;
  protected int m_comTimeOut = 10000;
  protected int m_dataConTimeout = 30000;
  protected int m_dataTimeout = 25000;
  protected int m_activeTimeOut = 25000;
  
  // Things that are more or less transfer specific
  protected int m_bufSize = 1396;
  protected int m_socketUsedReties = 10;
  protected int m_socketUsedWait = 1000;
  protected boolean m_bWaitForReady = true; 
  
  // I/O streams
  protected BufferedReader m_comBufReader;
  protected BufferedWriter m_comBuffWriter;
  
  protected String[] m_tempFileNames = null;
  // Whether the main thread has checked the reply to the command of the running data transfer
  protected volatile boolean m_bReplyChecked = true;

  // Communication from the data thread to the main socket
  protected ArrayList<String> m_messages = new ArrayList<String>();
  protected ArrayList<String> m_lastListOutput = null;
  protected boolean m_bHasLastListOutputHardlinks;
  protected int m_lastReplyCode;
  
   // a private data thread
  protected Thread m_dataThread = null;
  // To synchronise locks between this and the datathread
  protected final Object m_lock = new Object();

  /**
   ****************************************************************************************************************
   * Sets the wait for transfer mode to the supplied value. 
   * If set (default) all function that create their own threads will behave as if blocking.
   * If not set, all these functions will call the proglistener's notify method upon for instance eof 
   * and return immediately after making the data connection 
   * @param bWaitForReady 
   ****************************************************************************************************************
   */
  public void setWaitForReady(boolean bWaitForReady)
  {
    m_bWaitForReady = bWaitForReady;
  }
  
  /**
   ****************************************************************************************************************
   * Whether a proper link has been made with the desired server
   * @return true when ready, false otherwise
   ****************************************************************************************************************
   */
  public boolean isOpen()
  {
    return m_bOpen && m_comSocket.isConnected();
  }
    

  public boolean isReady()
  {
    boolean bReturn = false;
    Thread.yield();
    if (isOpen())
    {
      Thread.yield(); // Two times on purpose, rather sleepy thread
      if (m_dataThread == null)
        bReturn = true;            
    }       
    return bReturn;
  }
  
  
  /**
   ****************************************************************************************************************
   * Sets the main communication socket to active mode with the supplied port
   * @param port optional port
   ****************************************************************************************************************
   */
  public void setActive(int port)
  {
    m_dataPort = port;
    m_bPassive = false;
  }

  /**
   ****************************************************************************************************************
   * Sets the main communication socket to passive mode
   ****************************************************************************************************************
   */
  public void setPassive()
  {
    m_bPassive = true;    
  }  
  
  /**
   ****************************************************************************************************************
   * Connects to the supplied host on port 21
   * @param server name of the host (by ip or dns)
   * @param user username
   * @param pass password
   ****************************************************************************************************************
   */
  public boolean open(String server, String user, String pass)
  {
    return open(server, 21, user, pass, null, TYPE_IMAGE, true,  0);
  }

  /**
   ****************************************************************************************************************
   * Connects to the supplied host on port 21
   * @param server name of the host (by ip or dns)
   * @param user username
   * @param pass password
   * @param account account name on remote server
   ****************************************************************************************************************
   */
  public boolean open(String server, String user, String pass, String account)
  {
    return open(server, 21, user, pass, account, TYPE_IMAGE, true, 0);
  }

  /**
   ****************************************************************************************************************
   * Connects to the supplied host on the supplied port
   * @param server name of the host (by ip or dns)
   * @param port remote port of server
   * @param user username
   * @param pass password
   ****************************************************************************************************************
   */
  public boolean open(String server, int port, String user, String pass)
  {
    return open(server, port, user, pass, null, TYPE_IMAGE, true, 0);
  }

  /**
   ****************************************************************************************************************
   * Connects to the supplied host on the supplied port
   * @param server name of the host (by ip or dns)
   * @param port remote port of server
   * @param user username
   * @param pass password
   * @param account account name on remote server
   ****************************************************************************************************************
   */
  public boolean open(String server, int port, String user, String pass, String account)
  {
    return open(server, port, user, pass, account, TYPE_IMAGE, true, 0);
  }

  /**
   ****************************************************************************************************************
   * Connects to the supplied host on the default port 21
   * @param server name of the host (by ip or dns)
   * @param user username
   * @param pass password
   * @param bPassive mode of main communication link (data link depends on the server). 
   * Default = passive
   ****************************************************************************************************************
   */
  public boolean open(String server, String user, String pass, boolean bPassive)
  {
    return open(server, 21, user, pass, null, TYPE_IMAGE, bPassive, 0);
  }

  /**
   ****************************************************************************************************************
   * Connects to the supplied host on the default port 21
   * @param server name of the host (by ip or dns)
   * @param user username
   * @param pass password
   * @param account account name on remote server
   * @param bPassive mode of main communication link (data link depends on the server). 
   * Default = passive
   ****************************************************************************************************************
   */
  public boolean open(String server, String user, String pass, String account, boolean bPassive)
  {
    return open(server, 21, user, pass, account, TYPE_IMAGE, bPassive, 0);
  }

   /**
   ****************************************************************************************************************
   * Connects to the supplied host on the default port 21
   * @param server name of the host (by ip or dns)
   * @param user username
   * @param pass password
   * @param bPassive mode of main communication link (data link depends on the server). 
   * Default = passive
   * @param dataPort optional data port, port number that the client declares on which it expects 
   * the data connection (in active main connection mode)
   ****************************************************************************************************************
   */
  public boolean open(String server, String user, String pass, boolean bPassive, int dataPort)
  {
    return open(server, 21, user, pass, null, TYPE_IMAGE, bPassive, dataPort);
  }

  /**
   ****************************************************************************************************************
   * Connects to the supplied host on the default port 21
   * @param server name of the host (by ip or dns)
   * @param user username
   * @param pass password
   * @param account account name on remote server
   * @param bPassive mode of main communication link (data link depends on the server). 
   * Default = passive
   * @param dataPort optional data port, port number that the client declares on which it expects 
   * the data connection (in active main connection mode)
   ****************************************************************************************************************
   */
  public boolean open(String server, String user, String pass, String account, boolean bPassive, int dataPort)
  {
    return open(server, 21, user, pass, account, TYPE_IMAGE, bPassive, dataPort);
  }
  
  /**
   ****************************************************************************************************************
   * Connects to the supplied host and opens the main communication link.
   * @param server name of the host (by ip or dns)
   * @param port remote port of server
   * @param user username
   * @param pass password
   * @param bPassive mode of main communication link (data link depends on the server). 
   * Default = passive
   ****************************************************************************************************************
   */
  public boolean open(String server, int port, String user, String pass, boolean bPassive)
  {
    return open(server, port, user, pass, null, TYPE_IMAGE, bPassive, 0);
  }

  
  
  /**
   ****************************************************************************************************************
   * Connects to the supplied host and opens the main communication link.
   * @param server name of the host (by ip or dns)
   * @param port remote port of server
   * @param user username
   * @param pass password
   * @param account account name on remote server
   * @param bPassive mode of main communication link (data link depends on the server). 
   * Default = passive
   ****************************************************************************************************************
   */
  public boolean open(String server, int port, String user, String pass, String account, boolean bPassive)
  {
    return open(server, port, user, pass, account, TYPE_IMAGE, bPassive, 0);
  }


  /**
   ****************************************************************************************************************
   * Connects to the supplied host and opens the main communication link.
   * @param server name of the host (by ip or dns)
   * @param port remote port of server
   * @param user username
   * @param pass password
   * @param bPassive mode of main communication link (data link depends on the server). 
   * Default = passive
   * @param dataPort optional data port, port number that the client declares on which it expects 
   * the data connection (in active main connection mode)
   ****************************************************************************************************************
   */
  public boolean open(String server, int port, String user, String pass, boolean bPassive, int dataPort)
  {
    return open(server, port, user, pass, null, TYPE_IMAGE, bPassive, dataPort);
  }

  
  
  /**
   ****************************************************************************************************************
   * Connects to the supplied host and opens the main communication link.
   * @param server name of the host (by ip or dns)
   * @param port remote port of server
   * @param user username
   * @param pass password
   * @param account account name on remote server
   * @param bPassive mode of main communication link (data link depends on the server). 
   * Default = passive
   * @param dataPort optional data port, port number that the client declares on which it expects 
   * the data connection (in active main connection mode)
   ****************************************************************************************************************
   */
  public boolean open(String server, int port, String user, String pass, String account, boolean bPassive, int dataPort)
  {
    return open(server, port, user, pass, account, TYPE_IMAGE, bPassive, dataPort);
  }
  
  /**
   ****************************************************************************************************************
   * Connects to the supplied host and opens the main communication link.
   * @param server name of the host (by ip or dns)
   * @param port remote port of server
   * @param user username
   * @param pass password
   * @param account account name on remote server
   * @param dataType data type from char list
   * @param bPassive mode of main communication link (data link depends on the server). 
   * Default = passive
   * @param dataPort optional data port, port number that the client declares on which it expects 
   * the data connection (in active main connection mode)
   ****************************************************************************************************************
   */
  public boolean open(String server, int port, String user, String pass, String account, char dataType, boolean bPassive, int dataPort)
  {
    boolean bReturn = false;
    // Only open
    if (!isOpen())
    {
      // Open connection first
      try
      {
        // Create the connection
        m_comSocket = new Socket();
        m_comSocket.connect(new InetSocketAddress(server, port), m_comConTimeOut);
        // Attach writer/reader to it
        m_comBufReader  = new BufferedReader(new InputStreamReader  (m_comSocket.getInputStream ()));
        m_comBuffWriter = new BufferedWriter(new OutputStreamWriter (m_comSocket.getOutputStream()));
        // Read "OK" message
        getMessage(m_comTimeOut);
        // Login
        if (   m_lastReplyCode == REPLY_220
            && doLogin(user, pass, account)
           )
        {
          // Login OK now set all additional parameters
          m_bOpen = true;
          bReturn = setDataType(dataType);
          // Set the connection mode
          if (bPassive)
            setPassive();
          else
            setActive(dataPort);         
        }        
      }
      catch (UnknownHostException e)
      {
        if (m_isDebug)
          System.err.println("Unable to connect to '" + server + "'");    
      }
      catch (NoRouteToHostException e)
      {
        if (m_isDebug)
          System.err.println("Unable to connect to '" + server + "'; route error");  
      }
      catch (ConnectException e)
      {
        if (m_isDebug)
          System.err.println("Unable to find '" + server + "'"); 
      }
      catch (SocketTimeoutException e)
      {           
        if (m_isDebug)
          System.err.println("Timeout during connecting to '" + server + "'"); 
      }
      catch (IOException e)
      {
        if (m_isDebug)
          System.err.println("Error during connect to '" + server + "'");
      }      
      if (!m_bOpen)
        closeSocket(m_comSocket);
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Closes the whole connection, only when no data transfer is running
   ****************************************************************************************************************
   */
  public boolean close()
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        try
        {
          // Tell the server to quit
          m_comBuffWriter.write("QUIT\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_221
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
        closeSocket(m_comSocket);
        m_bOpen = false;
      }
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Convenience function, same as noop()
   * @return true if the server response with a 200
   ****************************************************************************************************************
   */
  public boolean ping()
  {
    return noop();
  }

  /**
   ****************************************************************************************************************
   * Forces the server to send a reply, can be used as a keepalive to let a connection from hanging up
   * @return true if the server response with a 200
   ****************************************************************************************************************
   */
  public boolean noop()
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        // Tell the server to make a noop
        try
        {
          m_comBuffWriter.write("NOOP\r\n");
          m_comBuffWriter.flush();          
          // Read reply
          getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_200
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Gets the current directory (server)
   * @return null when failed otherwise the current directory
   ****************************************************************************************************************
   */
  public String getCurrentDirectory()
  {
    String sReturn = null;
    synchronized (m_lock)
    {
      if (isReady())
      {
        // Ask the server for the current directory
        try
        {
          m_comBuffWriter.write("PWD\r\n");
          m_comBuffWriter.flush();
          // Read reply
          String message = getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_257
              && message != null
              )
          {
            Pattern pattern = Pattern.compile("^\\d{3}[ \t]+\"(.+)\".*");
            Matcher matcher = pattern.matcher(message);
            if (matcher.find())
            {
              sReturn = matcher.group(1);
              if (m_isDebug)
                System.err.println(sReturn);
            }
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return sReturn;
  }

  /**
   ****************************************************************************************************************
   * Changes the current directory (server) to the supplied directory 
   * @param dir source
   * @return true when the server replied with a 250
   ****************************************************************************************************************
   */
  public boolean setCurrentDirectory(String dir)
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        // Tell the server to change to the supplied directory
        try
        {
          m_comBuffWriter.write("CWD " + dir + "\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_250
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Changes the current directory (server) to it's parent directory
   * @return true when the server replied with a 250
   ****************************************************************************************************************
   */
  public boolean changeToParentDirectory()
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        // Tell the server to change to the parent directory
        try
        {
          m_comBuffWriter.write("CDUP\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut,1);
          if (   m_lastReplyCode == REPLY_250
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Get status
   * @param text text to pass on to the server
   * @return true when the server replied with a 211, 212 or 213
   ****************************************************************************************************************
   */
  public boolean getStatus(String text)
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        // Ask the server for its status
        try
        {
          m_comBuffWriter.write("STAT " + text + "\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_211
              || m_lastReplyCode == REPLY_212
              || m_lastReplyCode == REPLY_213
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return bReturn;
  }


  /**
   ****************************************************************************************************************
   * System
   * @return true when the server replied with a 215
   ****************************************************************************************************************
   */
  public boolean system()
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        // Ask the server for its system type
        try
        {
          m_comBuffWriter.write("SYST\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_215
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return bReturn;
  }


  /**
   ****************************************************************************************************************
   * Site specific commands
   * @param text text to pass on to the server
   * @return true when the server replied with a 200
   ****************************************************************************************************************
   */
  public boolean site(String text)
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        // Send the site specific command
        try
        {
          m_comBuffWriter.write("SITE " + text + "\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_200
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Shows the help screen for the supplied text
   * @param text text to pass on to the server
   * @return true when the server replied with a 214
   ****************************************************************************************************************
   */
  public boolean help(String text)
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        // Ask the server for help
        try
        {
          m_comBuffWriter.write("HELP " + text + "\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_214
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Aborts currently transferring file
   * @return true if abort was OK and transfer was stopped
   ****************************************************************************************************************
   */
  protected boolean abortInternal()
  {
    boolean bReturn = false;
    // Tell the server to abort the transfer
    try
    {
      m_comBuffWriter.write("ABOR\r\n");
      m_comBuffWriter.flush();
      // Read reply
      getMessage(m_comTimeOut);
      if (   m_lastReplyCode == REPLY_226
          )
      {
        bReturn = true;
      }
    }
    catch (IOException e)
    {
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Aborts currently transferring file
   * @return true if abort was OK and transfer was stopped
   ****************************************************************************************************************
   */
  public boolean abort()
  {
    boolean bReturn = false;
    // Tell the server to abort, only when no data thread is running
    synchronized (m_lock)
    {
      if (isReady())
        bReturn = abortInternal();
     }

    return bReturn;
  }


  /**
   ****************************************************************************************************************
   * Renames a file.
   * @param source source
   * @param target target
   * @return true if renaming OK
   ****************************************************************************************************************
   */
  protected boolean renameInternal(String source, String target)
  {
    boolean bReturn = false;
    // Tell the server what source filename to use
    try
    {
      m_comBuffWriter.write("RNFR " + source + "\r\n");
      m_comBuffWriter.flush();
      // Read reply
      getMessage(m_comTimeOut);
      if (   m_lastReplyCode == REPLY_350
          )
      {
        // Now tell the server the target filename
        m_comBuffWriter.write("RNTO " + target + "\r\n");
        m_comBuffWriter.flush();
        // Read reply
        getMessage(m_comTimeOut);
        if (   m_lastReplyCode == REPLY_250
            )
        {
          bReturn = true;
        }
      }
    }
    catch (IOException e)
    {
    }

    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Renames a file.
   * @param source source
   * @param target target
   * @return true if renaming OK
   ****************************************************************************************************************
   */
  public boolean rename(String source, String target)
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
        bReturn = renameInternal(source, target);
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Deletes a file
   * @param text file to delete
   * @return true if deleting was OK
   ****************************************************************************************************************
   */
  public boolean deleteFile(String text)
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        try
        {
          // Tell the server to delete a file
          m_comBuffWriter.write("DELE " + text + "\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_250
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Makes a new directory
   * @param text directory to make
   * @return true if make was OK
   ****************************************************************************************************************
   */
  public boolean makeDirectory(String text)
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        try
        {
          // Tell the server to make a directory
          m_comBuffWriter.write("MKD " + text + "\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_257
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Deletes a directory
   * @param text directory to delete
   * @return true if delete was OK
   ****************************************************************************************************************
   */
  public boolean deleteDirectory(String text)
  {
    boolean bReturn = false;
    synchronized (m_lock)
    {
      if (isReady())
      {
        try
        {
          // Tell the server to delete a directory
          m_comBuffWriter.write("RMD " + text + "\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut);
          if (   m_lastReplyCode == REPLY_250
              )
          {
            bReturn = true;
          }
        }
        catch (IOException e)
        {
        }
      }
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Get a directory listing. If bWaitForReady (set via setWaitForReady) is false, this operation will 
   * return immediately after establishing the data connection. The user has to wait for the operation to complete 
   * by a call to waitForReady(). An alternative is to set and use a proglistener. When bWaitForReady is true
   * the function will initiate the transfer and return upon completion of the data transfer.
   * @param dir the directory name
   * @return true if list was OK
   ****************************************************************************************************************
   */
  public boolean listDirectory(String dir)
  {
    synchronized (m_lock)
    {
    }
    m_bReplyChecked = false;
    boolean bReturn = false;
    if (isReady())
    {
      Socket dataSocket = null;
      ServerSocket listenSocket = null;
      if (m_bPassive)
        dataSocket = doPassive();
      else
        listenSocket = doActive();
      if (    (m_bPassive && dataSocket    != null)
           || (!m_bPassive && listenSocket != null)
      )
      {
        final Socket dataSocket2 = dataSocket;
        final ServerSocket listenSocket2 = listenSocket;
        final JFtp ftp = this;
        final int waitTimeout = m_waitTimeout;
        final boolean[] bServerSocketWaits = new boolean[1];
        bServerSocketWaits[0] = false;
        m_dataThread = new Thread()
        {
          public void run()
          {
            // Make at least sure the main socket does not make a state transition upon receving "reason end" until the data thread is ready
            synchronized (m_lock)
            {
              ArrayList<String> results = new ArrayList<String>();
              boolean bAbort = false;
              Socket socket = dataSocket2;
              boolean bOK = false;
              try
              {
                // First wait for a connection before checking back with the handler
                if (listenSocket2 != null)
                {
                  bServerSocketWaits[0] = true;
                  socket = activeWaitForConnection(listenSocket2);
                  waitForReplyChecked();
                }
                // Notify that the list transfer has started (type 1 = list, reason 0 = start)
                ftp.notify(new FtpNotify<Integer>(1, 0));
                BufferedReader bufReader  = new BufferedReader(new InputStreamReader(socket.getInputStream ()));
                String line;
                while (    !this.isInterrupted()
                        && !bAbort
                        && (line = bufReader.readLine()) != null
                      )
                {
                  results.add(line);
                  // Reason 1 = progress
                  if (!ftp.notify(new FtpNotify<String>(1, 1, line)))
                  {
                    ftp.abort();
                    bAbort = true;
                  }
                }
                bOK = true;
              }
              catch (IOException e)
              {
              }

              closeSocket(socket);

              if (bOK)
                // Send the results (reason -2 = abort, 2 = end)
                ftp.notify(new FtpNotify<ArrayList<String>>(1, bAbort ? -2 : 2, results));
              else
                // Reason -1 = failed
                ftp.notify(new FtpNotify<ArrayList<String>>(1, -1));
            }
          }
        };
                  
        if (!m_bPassive)
        {
          // Since we are in an acitve data connection mode and all kinds of threading complications happen when asserting
          // that there is a ServerSocket ie a thread was started using the data connection we have to wait until we are 
          // actually really listening. This way we know that the server will really try to make the connection later on 
          // thus avoiding timeouts at this server's side
          m_dataThread.start();
          int count = 100;
          while (   !bServerSocketWaits[0]
                 && count-- > 0
                )
              JSleepHelper.sleep(waitTimeout);  
          Thread.yield();
        }          
            
        try
        {
          // Ask the server for the directory listing
          m_comBuffWriter.write("LIST -al " + ((dir != null) ? dir : ".") + "\r\n");
          m_comBuffWriter.flush();
          // Read reply
          getMessage(m_comTimeOut);
          if (  (    m_lastReplyCode == REPLY_250
                  || m_lastReplyCode == REPLY_125
                  || m_lastReplyCode == REPLY_150
                ) 
             )
          {
            if (m_bPassive)
            {
              // In passive mode we can start now, otherwise we already need to be ready to receive information
              // because we already told the server we are listening.
              m_dataThread.start();
            }
            bReturn = true;
          }
          if (!bReturn)
          {
            if (!m_bPassive)           
              m_dataThread.interrupt();
            // Interrupt the thread first but then close the socket
            closeSocket(dataSocket);
            closeSocket(listenSocket);
          }
        }
        catch (IOException e)
        {
          if (!m_bPassive)          
            m_dataThread.interrupt();
          // Interrupt the thread first but then close the socket
          closeSocket(dataSocket);
          closeSocket(listenSocket);
        }
      }
    }
    m_bReplyChecked = true;
    if (!bReturn)
      m_dataThread = null;
    else if (m_bWaitForReady)
      this.waitForReady();
    return bReturn;
  }
  

  public boolean getFile(String source, String target)
  {
    return getFile(source, target, false, 0);
  }
  
  /**
   ****************************************************************************************************************
   * Gets a file from the supplied directory on the server and stores it in the supplied target.
   * @param source source directory + name of the file
   * @param target name of the target file (path + filename)
   * @param bTemp whether to use a temporary file and rename this to the supplied temp after the tranfer is finished
   * @return true if get was OK
   ****************************************************************************************************************
   */
  public boolean getFile(String source, String target, boolean bTemp)
  {
    return getFile(source, target, bTemp, 0);
  }

  
  /**
   ****************************************************************************************************************
   * Gets a file from the supplied directory on the server and stores it in the supplied target.
   * @param source source directory + name of the file
   * @param target name of the target file (path + filename)
   * @param startPos
   * @return true if get was OK
   ****************************************************************************************************************
   */
  public boolean getFile(String source, String target, long startPos)
  {
    return getFile(source, target, false, startPos);
  }

  /**
   ****************************************************************************************************************
   * Gets a file from the supplied directory on the server and stores it in the supplied target. 
   * If bWaitForReady (set via setWaitForReady) is false, this operation will return immediately after 
   * establishing the data connection. The user has to wait for the operation to complete by a call to waitForReady().
   * An alternative is to set and use a proglistener. When bWaitForReady is true
   * the function will initiate the transfer and return upon completion of the data transfer.
   * @param source source directory + name of the file
   * @param target name of the target file (path + filename)
   * @param bTemp whether to use a temporary file and rename this to the supplied temp after the tranfer is finished
   * @param startPos
   * @return true if get was OK
   ****************************************************************************************************************
   */
  public boolean getFile(String source, String target, boolean bTemp, long startPos)
  {
    synchronized (m_lock)
    {
    }
    m_bReplyChecked = false;
    boolean bReturn = false;
    if (isReady())
    {
      Socket dataSocket = null;
      ServerSocket listenSocket = null;
      if (m_bPassive)
        dataSocket = doPassive();
      else
        listenSocket = doActive();
      if (    (m_bPassive && dataSocket    != null)
           || (!m_bPassive && listenSocket != null)
      )
      {
        final Socket dataSocket2 = dataSocket;
        final ServerSocket listenSocket2 = listenSocket;
        final JFtp ftp = this;
        final int waitTimeout = m_waitTimeout;
        final boolean[] bServerSocketWaits = new boolean[1];
        bServerSocketWaits[0] = false;
        m_dataThread = new Thread()
        {
          public void run()
          {
            // Make at least sure the main socket does not make a state transition upon receving "reason end" until the data thread is ready
            synchronized (m_lock)
            {
              // Data transfer vars
              FileOutputStream fileOutput = null;
              long size = 0;
              boolean bAbort = false;
              // Get stuff
              File tempFile = null;
              Socket socket = dataSocket2;
              boolean bOK = false;
              try
              {
                // First wait for a connection before checking back with the handler
                if (listenSocket2 != null)
                {
                  bServerSocketWaits[0] = true;
                  socket = activeWaitForConnection(listenSocket2);
                  waitForReplyChecked();
                }

                // Create a temp file to work with if so desired
                if (bTemp)
                {
                  tempFile = File.createTempFile("ftp", "", new File(JPathHelper.getFolder(target)));
                  // A resume-get starts the temp file with the target's part before the resume point
                  if (   new File(target).exists()
                      && startPos > 0
                     )
                  {
                    Files.copy(new File(target).toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    final RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
                    if (raf.length() > startPos)
                      raf.setLength(startPos);
                    raf.close();
                  }
                  fileOutput = new FileOutputStream(tempFile, startPos > 0);
                }
                else
                {
                  final File file = new File(target);
                  // See if this is a resume-get in which case we should open the file for extension (appending)
                  if (   file.exists()
                      && startPos > 0
                     )
                  {
                    // Make sure the resume point fits within the file
                    final RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    if (raf.length() > startPos)
                      raf.setLength(startPos);
                    raf.close();
                    // Now open the file for resuming
                    fileOutput = new FileOutputStream(target, true);
                  }
                  if (fileOutput == null)
                    fileOutput = new FileOutputStream(target);
                }
                // Notify that the retrieval has started (type 2 = retrieve, reason 0 = start)
                ftp.notify(new FtpNotify<String>(2, 0, bTemp ? tempFile.getPath() : target));
                // Do the data transfer here
                InputStream input = socket.getInputStream();
                // Transfer
                int count;
                byte[] buf = new byte[m_bufSize];
                while (    !this.isInterrupted()
                        && !bAbort
                        && (count = input.read(buf)) > 0
                      )
                {
                  fileOutput.write(buf, 0, count);
                  size += count;
                  // Reason 1 = progress
                  if (!ftp.notify(new FtpNotify<Long>(2, 1, Long.valueOf(count))))
                  {
                    ftp.abortInternal();
                    bAbort = true;
                  }
                }
                bOK = true;
              }
              catch (IOException e)
              {
              }

              closeSocket(socket);
              if (fileOutput != null)
              {
                try{fileOutput.close();} catch (IOException e) {}
              }

              if (bOK && !bAbort && tempFile != null) // Do not rename when aborted
                tempFile.renameTo(new File(target));

              if (bOK)
                // Send the transferred size (reason -2 = abort, 2 = end)
                ftp.notify(new FtpNotify<Long>(2, bAbort ? -2 : 2, Long.valueOf(size)));
              else
                // Reason -1 = failed
                ftp.notify(new FtpNotify<String>(2, -1, bTemp && tempFile != null ? tempFile.getPath() : null));
            }
          }
        };

        try
        {
          if (startPos > 0)
          {
            // Tell the server to continue at the supplied position
            m_comBuffWriter.write("REST " + Long.toString(startPos) + "\r\n");
            m_comBuffWriter.flush();
            // Read reply
            getMessage(m_comTimeOut);
            if (   m_lastReplyCode == REPLY_350
               )
              bReturn = true;
          }
          else
            bReturn = true;
            
          if (bReturn)
          {
            bReturn = false;
            if (!m_bPassive)
            {
              // Since we are in an acitve data connection mode and all kinds of threading complications happen when asserting
              // that there is a ServerSocket ie a thread was started using the data connection we have to wait until we are 
              // actually really listening. This way we know that the server will really try to make the connection later on 
              // thus avoiding timeouts at this server's side
              m_dataThread.start();              
              int count = 100;
              while (   !bServerSocketWaits[0]
                     && count-- > 0
                    )
                  JSleepHelper.sleep(waitTimeout);  
              Thread.yield();
            }
            // Ask the server for the file
            m_comBuffWriter.write("RETR " + source + "\r\n");
            m_comBuffWriter.flush();
            // Read reply
            getMessage(m_comTimeOut);
            if (     m_lastReplyCode == REPLY_150
                  || m_lastReplyCode == REPLY_125
                )
            {
              if (m_bPassive)
              {
                // In passive mode we can start now, otherwise we already need to be ready to receive information
                // because we already told the server we are listening.
                m_dataThread.start();
              }
              bReturn = true;
            }
          }

          if (!bReturn)
          {
            if (!m_bPassive)
            {
              m_dataThread.interrupt();
              // Interrupt the thread first but then close the socket
            }              
            closeSocket(dataSocket);
            closeSocket(listenSocket);
          }
        }
        catch (IOException e)
        {
          if (!m_bPassive)
          {
            m_dataThread.interrupt();
            // Interrupt the thread first but then close the socket
          }            
          closeSocket(dataSocket);
          closeSocket(listenSocket);
        }
      }
    }
    m_bReplyChecked = true;
    if (!bReturn)
      m_dataThread = null;
    else if (m_bWaitForReady)
      this.waitForReady();
    return bReturn;
  }



  
  public boolean sendFile(String source, String target)
  {
    return sendFile(source, target, false, 0);
  }
  
  /**
   ****************************************************************************************************************
   * Sends a file from a local directory to the target directory on the ftp server. 
   * If bWaitForReady (set via setWaitForReady) is false, this operation will 
   * return immediately after establishing the data connection. The user  has to wait for the operation 
   * to complete by a call to waitForReady(). An  alternative is to set and use a proglistener. 
   * When bWaitForReady is true the function will initiate the transfer and return upon 
   * completion of the data transfer.
   * @param source source directory + name of the file
   * @param target name of the target file (path + filename)
   * @param bTemp whether to store under a unique temporary name and rename to the target after the transfer
   * @return true if send was OK
   ****************************************************************************************************************
   */
  public boolean sendFile(String source, String target, boolean bTemp)
  {
    return sendFile(source, target, bTemp, 0);
  }
  
  /**
   ****************************************************************************************************************
   * Sends a file from a local directory to the target directory on the ftp server. 
   * If bWaitForReady (set via setWaitForReady) is false, this operation will 
   * return immediately after establishing the data connection. The user  has to wait for the operation 
   * to complete by a call to waitForReady(). An  alternative is to set and use a proglistener. 
   * When bWaitForReady is true the function will initiate the transfer and return upon 
   * completion of the data transfer.
   * @param source source directory + name of the file
   * @param target name of the target file (path + filename)
   * @param startPos
   * @return true if send was OK
   ****************************************************************************************************************
   */
  public boolean sendFile(String source, String target, long startPos)
  {
    return sendFile(source, target, false, startPos);
  }

  
  /**
   ****************************************************************************************************************
   * Sends a file from a local directory to the target directory on the ftp server. 
   * If bWaitForReady (set via setWaitForReady) is false, this operation will 
   * return immediately after establishing the data connection. The user  has to wait for the operation 
   * to complete by a call to waitForReady(). An  alternative is to set and use a proglistener. 
   * When bWaitForReady is true the function will initiate the transfer and return upon 
   * completion of the data transfer.
   * @param source source directory + name of the file
   * @param target name of the target file (path + filename)
   * @param bTemp whether to store under a unique temporary name and rename to the target after the transfer
   * @param startPos
   * @return true if send was OK
   ****************************************************************************************************************
   */
  public boolean sendFile(String source, String target, boolean bTemp, long startPos)
  {
    synchronized (m_lock)
    {
    }
    // Initialise this
    m_tempFileNames = null;
    m_bReplyChecked = false;
    boolean bReturn = false;
    if (isReady())
    {
      Socket dataSocket = null;
      ServerSocket listenSocket = null;
      if (m_bPassive)
        dataSocket = doPassive();
      else
        listenSocket = doActive();
      final String[] tempFileNames = new String[1];
      if (    (m_bPassive && dataSocket    != null)
           || (!m_bPassive && listenSocket != null)
      )
      {
        final Socket dataSocket2 = dataSocket;
        final ServerSocket listenSocket2 = listenSocket;
        final JFtp ftp = this;
        final int waitTimeout = m_waitTimeout;
        final String targetPath = target;
        final boolean[] bServerSocketWaits = new boolean[1];
        bServerSocketWaits[0] = false;
        m_dataThread = new Thread()
        {
          public void run()
          {
          	// Make at least sure the main socket does not make a state transition upon receving "reason end" until the data thread is ready
            synchronized (m_lock)
            {
              boolean bOK = false;
              // Datatransfer vars
              long size = 0;
              boolean bAbort = false;
              // File
              FileInputStream fileInput = null;
              Socket socket = dataSocket2;
              try
              {
             		// First wait for a connection before checking back with the handler
              	if (listenSocket2 != null)
              	{
                  bServerSocketWaits[0] = true;  
                  socket = activeWaitForConnection(listenSocket2);
                  waitForReplyChecked();
                }

                fileInput = new FileInputStream(source);
                // Skip the size supplied
                if (startPos > 0)
                  fileInput.skip(startPos);
                    
                // Notify that the store has started (type 3 = store, reason 0 = start)
                ftp.notify(new FtpNotify<String>(3, 0, bTemp ? m_tempFileNames[0] : targetPath));
                // Do the data transfer here
                OutputStream output = socket.getOutputStream();
                // Transfer
                int count;
                byte[] buf = new byte[m_bufSize];
                while (   !bAbort
                       && (count = fileInput.read(buf)) > 0
                      )
                {
                  output.write(buf, 0, count);
                  size += count;
                  // Reason 1 = progress
                  if (!ftp.notify(new FtpNotify<Long>(3, 1, Long.valueOf(count))))
                  {
                    ftp.abort();
                    bAbort = true;
                  }
                }
                bOK = true;
              }
              catch (IOException e)
              {
              }

              if (fileInput != null)
              {
                try{fileInput.close();} catch (IOException e) {}
              }
              closeSocket(socket);

              if (bOK)
                // Send the transferred size (reason -2 = abort, 2 = end)
                ftp.notify(new FtpNotify<Long>(3, bAbort ? -2 : 2, Long.valueOf(size)));
              else
                // Reason -1 = failed
                ftp.notify(new FtpNotify<String>(3, -1, bTemp && m_tempFileNames != null ? m_tempFileNames[0] : null));              
            }
          }
        };

        try
        {
          if (startPos > 0)
          {
            // Tell the server to continue at the supplied position
            m_comBuffWriter.write("REST " + Long.toString(startPos) + "\r\n");
            m_comBuffWriter.flush();
            // Read reply
            getMessage(m_comTimeOut);
            if (   m_lastReplyCode == REPLY_350
               )
              bReturn = true;
          }
          else
            bReturn = true;

          if (bReturn)
          {
            bReturn = false;
            if (!m_bPassive)
            {
              // Since we are in an acitve data connection mode and all kinds of threading complications happen when asserting
              // that there is a ServerSocket ie a thread was started using the data connection we have to wait until we are 
              // actually really listening. This way we know that the server will really try to make the connection later on 
              // thus avoiding timeouts at this server's side
              m_dataThread.start();              
              int count = 100;
              while (   !bServerSocketWaits[0]
                     && count-- > 0
                    )
                  JSleepHelper.sleep(waitTimeout);
              Thread.yield();
            }
            // Tell the server to store the file (under a unique name when using a temp file)
            if (bTemp)
              m_comBuffWriter.write("STOU \r\n");
            else
              m_comBuffWriter.write("STOR " + target + "\r\n");
            m_comBuffWriter.flush();
            // Read reply
            String message = getMessage(m_comTimeOut);
            if (m_lastReplyCode == REPLY_150)
            {
              // Try to retreive filename from return
              if (bTemp)
              {
                Pattern pattern = Pattern.compile("150[- ]FILE: (.+)");
                Matcher matcher = pattern.matcher(message);
                if (matcher.find())
                {
                  m_tempFileNames = new String[2];
                  m_tempFileNames[0] = matcher.group(1);
                  m_tempFileNames[1] = target;
                  bReturn = true;
                }
               }
              else
                bReturn = true;

              if (m_bPassive)
              {
                // In passive mode we can start now, otherwise we already need to be ready to receive information
                // because we already told the server we are listening.
                if (bReturn)
                  m_dataThread.start();
              }
            }
          }
          if (!bReturn)
          {
            if (!m_bPassive)
              m_dataThread.interrupt();
            // Interrupt the thread first but then close the socket
            closeSocket(dataSocket);
            closeSocket(listenSocket);
          }
        }
        catch (IOException e)
        {
          if (!m_bPassive)
            m_dataThread.interrupt();
          // Interrupt the thread first but then close the socket
          closeSocket(dataSocket);
          closeSocket(listenSocket);
        }

      }
    }
    m_bReplyChecked = true;
    if (!bReturn)
      m_dataThread = null;
    else if (m_bWaitForReady)
      this.waitForReady();
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Transfers a file between two servers
   * @param source source directory + name of the file
   * @param target name of the target file (path + filename)
   * @param other receiving side
   * @param bTemp whether the receiving side stores the file under a unique name and renames it to the target after the transfer
   * @return true if transfer was OK
   ****************************************************************************************************************
   */
  public boolean transferFile(String source, String target, JFtp other, boolean bTemp)
  {
    boolean bReturn = false;
    if (   (!m_bPassive && other.m_bPassive)
        || (m_bPassive && !other.m_bPassive)
       )
    {
      // Briefly acquire the locks of the sender and the receiver in that order
      synchronized (m_lock)
      {
      }
      synchronized (other.m_lock)
      {
      }
      try
      {
        if (   this.isReady()
            && other.isReady()
           )
        {
          // Make the PASV ADDR connection at one side and make the complimentary
          // PORT ADDR connection at the other
          if (other.m_bPassive)
          {
            InetSocketAddress from = other.doPassiveSimple();
            bReturn = this.doActiveSimple(from);
          }
          else
          {
            InetSocketAddress to = this.doPassiveSimple();
            bReturn = other.doActiveSimple(to);
          }
          if (bReturn)
          {
            // On the receiving side: send "STOR" command
            bReturn = false;
            if (bTemp)
              other.m_comBuffWriter.write("STOU \r\n");
            else
              other.m_comBuffWriter.write("STOR " + target + "\r\n");
            other.m_comBuffWriter.flush();
            // Read reply
            String message = other.getMessage(m_comTimeOut);
            String tempFileName = null;
            if (other.m_lastReplyCode == REPLY_150)
            {
              // Try to retreive filename from return
              if (bTemp)
              {
                Pattern pattern = Pattern.compile("150[- ]FILE: (.+)");
                Matcher matcher = pattern.matcher(message);
                if (matcher.find())
                {
                  tempFileName = matcher.group(1);
                  bReturn = true;
                }
              }
              else
                bReturn = true;
              if (bReturn)
              {
                bReturn = false;
                // On the sending side: tell the server to RETR the supplied source
                m_comBuffWriter.write("RETR " + source + "\r\n");
                m_comBuffWriter.flush();
                // Read reply
                getMessage(m_comTimeOut);
                if (   m_lastReplyCode == REPLY_150
                    || m_lastReplyCode == REPLY_125
                  )
                  bReturn = true;
              }

              if (bReturn)
              {
                bReturn = false;
                // Send a progress notification of a start of a fxp transfer (type 4 = fxp, reason 0 = start)
                notify(new FtpNotify<Long>(4, 0));
                getMessage(0, 1);
                other.getMessage(0, 1);

                // Rename the file stored under the unique name to the target
                if (   (m_lastReplyCode       == REPLY_226)
                    && (other.m_lastReplyCode == REPLY_226)
                    && (!bTemp || other.renameInternal(tempFileName, target))
                   )
                  bReturn = true;

                // Send a progress notification of end/failure of a fxp transfer (reason 2 = end, -1 = failed)
                notify(new FtpNotify<Long>(4, bReturn ? 2 : -1));
              }
            }
          }
        }
      }
      catch(IOException e)
      {}
    }
    return bReturn;
  }


  /**
   ****************************************************************************************************************
   * Opens a passive data connection, the default
   * @return null when connect was NOK
   ****************************************************************************************************************
   */
  protected Socket doPassive()
  {
    Socket socket = null;
    if (isReady())
    {
      try
      {
        InetSocketAddress addr = doPassiveSimple();
        if (addr != null)
        {
          // Connect to the host of the main connection on the port the server listens on
          socket = new Socket();
          socket.connect(new InetSocketAddress(m_comSocket.getInetAddress(), addr.getPort()), m_dataConTimeout);
          socket.setSoTimeout(m_dataTimeout);
        }
      }
      catch (IOException e)
      {
      }
    }
    return socket;
  }

  protected InetSocketAddress doPassiveSimple()
  {
    InetSocketAddress addr = null;
    if (isReady())
    {
      try
      {
        // Tell the server to enter passive mode
        m_comBuffWriter.write("PASV\r\n");
        m_comBuffWriter.flush();
        // Read reply
        String message = getMessage(m_comTimeOut);
        if (m_lastReplyCode == REPLY_227)
        {
          // Parse the address and port the server listens on
          Pattern pattern = Pattern.compile("\\d{3}.*\\((\\d{1,3}),(\\d{1,3}),(\\d{1,3}),(\\d{1,3}),(\\d{1,3}),(\\d{1,3})\\)");
          Matcher matcher = pattern.matcher(message);
          if (matcher.find())
          {
            addr = new InetSocketAddress(matcher.group(1) + "." + matcher.group(2) + "." + matcher.group(3) + "." + matcher.group(4),
                                   Integer.parseInt(matcher.group(5)) * 256 + Integer.parseInt(matcher.group(6))
                                  );
          }
        }
      }
      catch (IOException e)
      {
      }        
    }
    return addr;
  }
  
  /**
   ****************************************************************************************************************
   * First wait for a connection before checking back with the handler
   * @param listenSocket
   * @return the socket
   ****************************************************************************************************************
   */
  protected Socket activeWaitForConnection(ServerSocket listenSocket) throws IOException
  {
    Socket socket = null;
    if (listenSocket != null)
    {
      socket = listenSocket.accept();
      socket.setSoTimeout(m_dataTimeout);          
      closeSocket(listenSocket); 
    }
    return socket;
  }
  
  /**
   ****************************************************************************************************************
   * In active mode the server may connect before the main thread has read and checked the reply to the command.
   * The data thread waits for that, so that it neither reads that reply as the completion reply nor misses
   * the unique file name taken from it.
   ****************************************************************************************************************
   */
  protected void waitForReplyChecked() throws InterruptedIOException
  {
    while (!m_bReplyChecked && !Thread.currentThread().isInterrupted())
      JSleepHelper.sleep(m_waitTimeout);
    // The main thread interrupts before it marks a failed reply as checked
    if (Thread.currentThread().isInterrupted())
      throw new InterruptedIOException();
  }

  /**
   ****************************************************************************************************************
   * Opens a listening socket for an active data connection and tells the server about it,
   * retrying when the port is in use
   * @return null when failed otherwise the listening socket
   ****************************************************************************************************************
   */
  protected ServerSocket doActive()
  {
    int count = 0;
    ServerSocket socket = null;
    try
    {
      InetSocketAddress addr = new InetSocketAddress("0.0.0.0", m_dataPort);
      while (socket == null && count++ < m_socketUsedReties)
      {
        try
        {
          socket = doInternalActive(addr);
        }
        catch (BindException e)
        {
          // Wait a few moments
          JSleepHelper.sleep(m_socketUsedWait);
        }
      }
    }
    catch(IOException e)
    {
    }    
    return socket;
  }

  protected ServerSocket doInternalActive(InetSocketAddress addr) throws IOException
  {
    ServerSocket socket = null;
    if (isReady())
    {
   	  String hostPort = addr.getAddress().getHostAddress();
      int port = addr.getPort();
      if (hostPort.equals("0.0.0.0"))
        hostPort = m_comSocket.getLocalAddress().getHostAddress();
      // Bind first or die!
      socket = new ServerSocket();
      socket.setReuseAddress(true);
      try
      {
        if (port > 0)
          socket.bind(new InetSocketAddress("0.0.0.0", port));
        else
          socket.bind(null);
      }
      catch (IOException e)
      {
        socket.close();
        throw e;
      }
      socket.setSoTimeout(m_activeTimeOut);
      // Get port and ip
      port = socket.getLocalPort();
      hostPort = hostPort.replace('.', ',');
      hostPort = hostPort + ',';
      hostPort = hostPort + Integer.toString(port / 256);
      hostPort = hostPort + ',';
      hostPort = hostPort + Integer.toString(port % 256);        
      // Let the server know that we want to listen
      m_comBuffWriter.write("PORT " + hostPort + "\r\n");
      m_comBuffWriter.flush();
      // Read reply
      getMessage(m_comTimeOut);
      if (m_lastReplyCode != REPLY_200)
      {
        socket.close();
        socket = null;
      }
    }
    return socket;
  }

  protected boolean doActiveSimple(InetSocketAddress addr)
  {
    boolean bReturn = false;
    if (addr != null && isReady())
    {
      try
      {  
       	String hostPort = addr.getAddress().getHostAddress();
        int port = addr.getPort();
        // Above is a socket to connect to on the remote server
        hostPort = hostPort.replace('.', ',');
        hostPort = hostPort + ',';
        hostPort = hostPort + Integer.toString(port / 256);
        hostPort = hostPort + ',';
        hostPort = hostPort + Integer.toString(port % 256);
        // Change the port
        m_comBuffWriter.write("PORT " + hostPort + "\r\n");
        m_comBuffWriter.flush();
        // Read reply
        getMessage(m_comTimeOut);
        bReturn = true;
        if (m_lastReplyCode != REPLY_200)
           bReturn = false;
      }
      catch (IOException e)
      {
      }
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Logs in on the server with the supplied user, password and (when asked for) account
   * @param user username
   * @param pass password
   * @param account account name on remote server
   * @return true when logged in correctly
   ****************************************************************************************************************
   */
  protected boolean doLogin(String user, String pass, String account)
  {
    boolean bReturn = false;
	// Log in to the server defined by connect
	try
	{
    m_comBuffWriter.write("USER " + user + "\r\n");
    m_comBuffWriter.flush();
    getMessage(m_comTimeOut);
    if (m_lastReplyCode == REPLY_331)
    {
      m_comBuffWriter.write("PASS " + pass + "\r\n");
      m_comBuffWriter.flush();
      // Read reply
      getMessage(m_comTimeOut);
      if (m_lastReplyCode == REPLY_230)
      {
       	bReturn = true;
      }
      else if (m_lastReplyCode == REPLY_332)
      {
        // Send the account name only
        m_comBuffWriter.write("ACCT " + account + "\r\n");
        m_comBuffWriter.flush();
        // Read reply
        getMessage(m_comTimeOut);
        if (m_lastReplyCode == REPLY_230)
          bReturn = true;
      }
    }
    else if (m_lastReplyCode == REPLY_230)
    {
      bReturn = true;
    }
  }
  catch (IOException e)
  {
  }
  return bReturn;
}

  /**
   ****************************************************************************************************************
   * Sets the data type
   * @param type data type from char list
   * @return true when the server responded
   ****************************************************************************************************************
   */
  public boolean setDataType(char type)
  {
    boolean bReturn = false;
    // Tell the server the data type
    try
    {
      m_comBuffWriter.write("TYPE " + type + "\r\n");
      m_comBuffWriter.flush();
      // Read reply
      getMessage(m_comTimeOut);
      if (m_lastReplyCode == REPLY_200)
      {
        bReturn = true;
      }
    }
    catch (IOException e)
    {
    }
    return bReturn;
  }

  /**
   ****************************************************************************************************************
   * Sets the transfer mode
   * @param mode transfer mode
   * @return true when the server responded
   ****************************************************************************************************************
   */
  public boolean setTransferMode(char mode)
  {
    boolean bReturn = false;
    // Tell the server the transfer mode
    try
    {
      m_comBuffWriter.write("MODE " + mode + "\r\n");
      m_comBuffWriter.flush();
      // Read reply
      getMessage(m_comTimeOut);
      if (m_lastReplyCode == REPLY_200)
      {
        bReturn = true;
      }
    }
    catch (IOException e)
    {
    }
    return bReturn;
  }

  protected String getMessage(int timeout)
  {
    return getMessage(timeout, 1);
  }
  
  /**
   ****************************************************************************************************************
   * Gets the next message(line) from the server
   * @param timeout 
   * @param lines number of lines to read, all lines when not positive
   * @return the first line of the reply; without a reply the reply code is 0
   ****************************************************************************************************************
   */
  protected String getMessage(int timeout, int lines)
  {
    String firstLine = null;
    String line = null;
    m_lastReplyCode = 0;
    try
    {
      m_comSocket.setSoTimeout(timeout);
      int count = lines > 0 ? lines : -1;
      boolean bMultiLine = false;
      while (   (bMultiLine || count < 0 || count-- > 0)
             && (line = m_comBufReader.readLine()) != null
            )
      {
        if (firstLine == null)
        {
          firstLine = line;
        }
        
        // Get the status code
        int status = getReplyCode(line, bMultiLine);
        // Was it the final message?
        if (status > 0)
        {
          if (bMultiLine && status == m_lastReplyCode)
          {
          	bMultiLine = false;
            count = 0;
          }
          else
          {
            m_lastReplyCode = status;
          }
        }
        else if (status < 0)
        {
          // Multi line
          m_lastReplyCode = -status;
          bMultiLine = true;
        }
        
        synchronized(m_messages)
        {
          m_messages.add(line);
          if (m_isDebug)
            System.err.println(line);
        }
      }
    }  
    catch(SocketException e)
    {
    }
    catch(IOException e)
    {
    }
    return firstLine;
  }

  /**
   ****************************************************************************************************************
   * Gets the status code and whether or not we are dealing with a multiline message
   * @param line next message line from
   * @param bMultiLine whether or not we are dealing with a multiline message
   * @return the status code, negative for the first line of a multiline message, 0 when none is found
     ****************************************************************************************************************
   */
  protected int getReplyCode(String line, Boolean bMultiLine)
  {
    int status = 0;
    if (line != null)
    {
      Pattern pattern = Pattern.compile("^(\\d{3})(-|\\s+).*");
      Matcher matcher = pattern.matcher(line);
      if (matcher.find())
      {
        status = Integer.parseInt(matcher.group(1));
        if (matcher.group(2).equals("-"))
          status = -status;
      }
    }
    return status;
  }

  /**
   ****************************************************************************************************************
   * Handles the progress notifications of the data transfers.
   * Types: 1 = list, 2 = retrieve, 3 = store, 4 = fxp.
   * Reasons: 0 = start, 1 = progress, 2 = end, -1 = failed, -2 = abort.
   * ****************************************************************************************************************
   */
  public boolean notify(ProgNotify progNotify)
  {    
    boolean bOK = true;
    boolean bTransferOK = false;
    FtpNotify<?> ftpNotify = (FtpNotify)progNotify;
    // An fxp transfer has no data thread: transferFile has read both completion replies itself
    if (ftpNotify.getReason() == 2 && ftpNotify.getType() != 4)
    {
      // Read the transfer completion reply
      // (i.e. make the main thread wait for the data thread to finish)
      getMessage(m_comTimeOut);
      if (m_lastReplyCode == REPLY_226)
      {
        bTransferOK = true;
      }
      // Destroy the instance
      m_dataThread = null;
    }
    else if (   ftpNotify.getReason() == -2
             || ftpNotify.getReason() == -1
            )
    {
      // Destroy the instance
      m_dataThread = null;
    }
    if (ftpNotify.getType() == 1)
    {
      if (ftpNotify.getReason() == 0)
      {
        if (m_isDebug)
          System.err.println("List start");
      }
      else if (ftpNotify.getReason() == 1)
      {
        FtpNotify<String> cast = (FtpNotify<String>)ftpNotify;
        String fileName = cast.getData();
        if (m_isDebug)
          System.err.println("List :" + fileName);
      }
      else if (ftpNotify.getReason() == 2)
      {
        FtpNotify<ArrayList<String>> cast = (FtpNotify<ArrayList<String>>)ftpNotify;
        ArrayList<String> list = cast.getData();
        if (m_isDebug)
        {
          System.err.println("List results:");
          for (String line :list)
          {
            // And print the results
            System.err.println(line);
            parseListLine(line);
          }
        }
        m_lastListOutput = list;
      }
      else if (ftpNotify.getReason() == -1)
      {
        if (m_isDebug)
          System.err.println("List error");
      }
      else if (ftpNotify.getReason() == -2)
      {
        FtpNotify<ArrayList<String>> cast = (FtpNotify<ArrayList<String>>)ftpNotify;
        ArrayList<String> list = cast.getData();
        if (m_isDebug)
        {
          System.err.println("List abort");
          // And print the results
          for (String line :list)
          {
            System.err.println(line);
          }          
        }
      }
    }
    else if (ftpNotify.getType() == 2)
    {
      if (ftpNotify.getReason() == 0)
      {
        FtpNotify<String> cast = (FtpNotify<String>)ftpNotify;
        String fileName = cast.getData();
        if (m_isDebug)
          System.err.println("Retr start of '" + fileName + "'");
      }
      else if (ftpNotify.getReason() == 1)
      {
        if (m_isDebug)
          System.err.println("Retr :" + ftpNotify.getData().toString());
      }
      else if (ftpNotify.getReason() == 2)
      {
        FtpNotify<Long> cast = (FtpNotify<Long>)ftpNotify;
        Long fileSize = cast.getData();
        if (m_isDebug)
          System.err.println("Retr end fileSize = " + fileSize);
      }
      else if (ftpNotify.getReason() == -1)
      {
        FtpNotify<String> cast = (FtpNotify<String>)ftpNotify;
        String tempFileName = cast.getData();
        if (m_isDebug)
        {
          if (tempFileName != null)
            System.err.println("Retr error tempfile = '" + tempFileName + "'");
          else
            System.err.println("Retr error");
        }
      }
      else if (ftpNotify.getReason() == -2)
      {
        FtpNotify<Long> cast = (FtpNotify<Long>)ftpNotify;
        Long fileSize = cast.getData();
        if (m_isDebug)
          System.err.println("Retr abort fileSize = " + fileSize);
      }
    }
    else if (ftpNotify.getType() == 3)
    { 
      if (ftpNotify.getReason() == 0)
      {
        FtpNotify<String> cast = (FtpNotify<String>)ftpNotify;
        String fileName = cast.getData();
        if (m_isDebug)
          System.err.println("Stor start of '" + fileName + "'");
      }
      else if (ftpNotify.getReason() == 1)
      {
        if (m_isDebug)
          System.err.println("Stor :" + ftpNotify.getData().toString());
      }
      else if (ftpNotify.getReason() == 2)
      {
      	// Rename the file stored under the alias to the real name
      	if (m_tempFileNames != null)
          renameInternal(m_tempFileNames[0], m_tempFileNames[1]);
          
      	FtpNotify<Long> cast = (FtpNotify<Long>)ftpNotify;
      	Long fileSize = cast.getData();
      	if (m_isDebug)
          System.err.println("Stor end fileSize = " + fileSize);
      }
      else if (ftpNotify.getReason() == -1)
      {
        FtpNotify<String> cast = (FtpNotify<String>)ftpNotify;
        String tempFileName = cast.getData();
        if (m_isDebug)
        {
          if (tempFileName != null)
            System.err.println("Stor error tempfile = '" + tempFileName + "'");
          else
            System.err.println("Stor error");
        }
      }
      else if (ftpNotify.getReason() == -2)
      {
        FtpNotify<Long> cast = (FtpNotify<Long>)ftpNotify;
        Long fileSize = cast.getData();
        if (m_isDebug)
          System.err.println("Stor abort fileSize = " + fileSize);
      }
    }
    return bOK;
  }

  /**
   * Parse a line of ftp server list output.
   * File types: 1 = file, 2 = directory, 3 = link.
   */
  public JFtpFile parseListLine(String line)
  {
    JFtpFile ftpFile = null;
    Pattern pattern;
    Matcher matcher;
    String month;
    Calendar cal = Calendar.getInstance();
    Calendar now = Calendar.getInstance();
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.SECOND, 0);

    // UNIX style 1
    pattern = Pattern.compile("([dl-])((?:[r-][w-][xst-]){3})\\s+(\\d+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+(\\d+)\\s+([a-zA-Z]{3})\\s+(\\d{1,2})\\s+(\\d{4}|\\d{2}:\\d{2})\\s+(.+)");
    matcher = pattern.matcher(line);
    if (matcher.matches())
    {
      ftpFile = new JFtpFile();
      if (matcher.group(1).equals("-"))
        ftpFile.setType(1);
      else if (matcher.group(1).equals("d"))
      {
        ftpFile.setType(2);
      }
      else if (matcher.group(1).equals("l"))
        ftpFile.setType(3);
      ftpFile.setRights(matcher.group(2));
      ftpFile.setNumberOfHardLinks(Integer.parseInt(matcher.group(3)));
      ftpFile.setUser(matcher.group(4));
      ftpFile.setGroup(matcher.group(5));
      ftpFile.setSize(Long.parseLong(matcher.group(6)));
      month = matcher.group(7);
      if (month.equalsIgnoreCase("jan"))
        cal.set(Calendar.MONTH, Calendar.JANUARY  );
      else if (month.equalsIgnoreCase("feb"))
        cal.set(Calendar.MONTH, Calendar.FEBRUARY );
      else if (month.equalsIgnoreCase("mar"))
        cal.set(Calendar.MONTH, Calendar.MARCH    );
      else if (month.equalsIgnoreCase("apr"))
        cal.set(Calendar.MONTH, Calendar.APRIL    );
      else if (month.equalsIgnoreCase("may"))
        cal.set(Calendar.MONTH, Calendar.MAY      );
      else if (month.equalsIgnoreCase("jun"))
        cal.set(Calendar.MONTH, Calendar.JUNE     );
      else if (month.equalsIgnoreCase("jul"))
        cal.set(Calendar.MONTH, Calendar.JULY     );
      else if (month.equalsIgnoreCase("aug"))
        cal.set(Calendar.MONTH, Calendar.AUGUST   );
      else if (month.equalsIgnoreCase("sep"))
        cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
      else if (month.equalsIgnoreCase("oct"))
        cal.set(Calendar.MONTH, Calendar.OCTOBER  );
      else if (month.equalsIgnoreCase("nov"))
        cal.set(Calendar.MONTH, Calendar.NOVEMBER );
      else if (month.equalsIgnoreCase("dec"))
        cal.set(Calendar.MONTH, Calendar.DECEMBER );
      cal.set(Calendar.DATE, Integer.parseInt(matcher.group(8)));
      ftpFile.setTimeStamp(cal);
      pattern = Pattern.compile("(\\d{2}):(\\d{2})");
      Matcher timeMatcher = pattern.matcher(matcher.group(9));
      if (timeMatcher.matches())
      {
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeMatcher.group(1)));
        cal.set(Calendar.MINUTE,      Integer.parseInt(timeMatcher.group(2)));
        // If the month is later than the current one, the entry is from last year
        if (cal.get(Calendar.MONTH) > now.get(Calendar.MONTH))
          cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
      }
      else
      {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE,      0);
        cal.set(Calendar.YEAR, Integer.parseInt(matcher.group(9)));
      }
      ftpFile.setName(parseFileName(matcher.group(10)));
      m_bHasLastListOutputHardlinks = true;
    }

    // UNIX style 2
    if (ftpFile == null)
    {
      pattern = Pattern.compile("([dl-])((?:[r-][w-][xst-]){3})\\s+([^\\s]+)\\s+(\\d+)\\s+(\\d+)\\s+([a-zA-Z]{3})\\s+(\\d{1,2})\\s+(\\d{4}|\\d{2}:\\d{2})\\s+(.+)");
      matcher = pattern.matcher(line);
      if (matcher.matches())
      {
        ftpFile = new JFtpFile();
        if (matcher.group(1).equals("-"))
          ftpFile.setType(1);
        else if (matcher.group(1).equals("d"))
        {
          ftpFile.setType(2);
        }
        else if (matcher.group(1).equals("l"))
          ftpFile.setType(3);
        ftpFile.setRights(matcher.group(2));
        ftpFile.setNumberOfHardLinks(Integer.parseInt(matcher.group(3)));
        ftpFile.setUser(matcher.group(4));
        ftpFile.setSize(Long.parseLong(matcher.group(5)));
        month = matcher.group(6);
        if (month.equalsIgnoreCase("jan"))
          cal.set(Calendar.MONTH, Calendar.JANUARY  );
        else if (month.equalsIgnoreCase("feb"))
          cal.set(Calendar.MONTH, Calendar.FEBRUARY );
        else if (month.equalsIgnoreCase("mar"))
          cal.set(Calendar.MONTH, Calendar.MARCH    );
        else if (month.equalsIgnoreCase("apr"))
          cal.set(Calendar.MONTH, Calendar.APRIL    );
        else if (month.equalsIgnoreCase("may"))
          cal.set(Calendar.MONTH, Calendar.MAY      );
        else if (month.equalsIgnoreCase("jun"))
          cal.set(Calendar.MONTH, Calendar.JUNE     );
        else if (month.equalsIgnoreCase("jul"))
          cal.set(Calendar.MONTH, Calendar.JULY     );
        else if (month.equalsIgnoreCase("aug"))
          cal.set(Calendar.MONTH, Calendar.AUGUST   );
        else if (month.equalsIgnoreCase("sep"))
          cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
        else if (month.equalsIgnoreCase("oct"))
          cal.set(Calendar.MONTH, Calendar.OCTOBER  );
        else if (month.equalsIgnoreCase("nov"))
          cal.set(Calendar.MONTH, Calendar.NOVEMBER );
        else if (month.equalsIgnoreCase("dec"))
          cal.set(Calendar.MONTH, Calendar.DECEMBER );
        cal.set(Calendar.DATE, Integer.parseInt(matcher.group(7)));
        ftpFile.setTimeStamp(cal);
        pattern = Pattern.compile("(\\d{2}):(\\d{2})");
        Matcher timeMatcher = pattern.matcher(matcher.group(8));
        if (timeMatcher.matches())
        {
          cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeMatcher.group(1)));
          cal.set(Calendar.MINUTE,      Integer.parseInt(timeMatcher.group(2)));
          // If the month is later than the current one, the entry is from last year
          if (cal.get(Calendar.MONTH) > now.get(Calendar.MONTH))
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
        }
        else
        {
          cal.set(Calendar.HOUR_OF_DAY, 0);
          cal.set(Calendar.MINUTE,      0);
          cal.set(Calendar.YEAR, Integer.parseInt(matcher.group(8)));
        }
        ftpFile.setName(parseFileName(matcher.group(9)));
        m_bHasLastListOutputHardlinks = true;
      }
    }

    // UNIX style 3
    if (ftpFile == null)
    {
      pattern = Pattern.compile("([dl-])((?:[r-][w-][xst-]){3})\\s+(\\d+)\\s+([^\\s]+)\\s+(\\d+)\\s+([a-zA-Z]{3})\\s+(\\d{1,2})\\s+(\\d{4}|\\d{2}:\\d{2})\\s+(.+)");
      matcher = pattern.matcher(line);
      if (matcher.matches())
      {
        ftpFile = new JFtpFile();
        if (matcher.group(1).equals("-"))
          ftpFile.setType(1);
        else if (matcher.group(1).equals("d"))
        {
          ftpFile.setType(2);
        }
        else if (matcher.group(1).equals("l"))
          ftpFile.setType(3);
        ftpFile.setRights(matcher.group(2));
        ftpFile.setNumberOfHardLinks(Integer.parseInt(matcher.group(3)));
        ftpFile.setUser(matcher.group(4));
        ftpFile.setSize(Long.parseLong(matcher.group(5)));
        month = matcher.group(6);
        if (month.equalsIgnoreCase("jan"))
          cal.set(Calendar.MONTH, Calendar.JANUARY  );
        else if (month.equalsIgnoreCase("feb"))
          cal.set(Calendar.MONTH, Calendar.FEBRUARY );
        else if (month.equalsIgnoreCase("mar"))
          cal.set(Calendar.MONTH, Calendar.MARCH    );
        else if (month.equalsIgnoreCase("apr"))
          cal.set(Calendar.MONTH, Calendar.APRIL    );
        else if (month.equalsIgnoreCase("may"))
          cal.set(Calendar.MONTH, Calendar.MAY      );
        else if (month.equalsIgnoreCase("jun"))
          cal.set(Calendar.MONTH, Calendar.JUNE     );
        else if (month.equalsIgnoreCase("jul"))
          cal.set(Calendar.MONTH, Calendar.JULY     );
        else if (month.equalsIgnoreCase("aug"))
          cal.set(Calendar.MONTH, Calendar.AUGUST   );
        else if (month.equalsIgnoreCase("sep"))
          cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
        else if (month.equalsIgnoreCase("oct"))
          cal.set(Calendar.MONTH, Calendar.OCTOBER  );
        else if (month.equalsIgnoreCase("nov"))
          cal.set(Calendar.MONTH, Calendar.NOVEMBER );
        else if (month.equalsIgnoreCase("dec"))
          cal.set(Calendar.MONTH, Calendar.DECEMBER );
        cal.set(Calendar.DATE, Integer.parseInt(matcher.group(7)));
        ftpFile.setTimeStamp(cal);
        pattern = Pattern.compile("(\\d{2}):(\\d{2})");
        Matcher timeMatcher = pattern.matcher(matcher.group(8));
        if (timeMatcher.matches())
        {
          cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeMatcher.group(1)));
          cal.set(Calendar.MINUTE,      Integer.parseInt(timeMatcher.group(2)));
          // If the month is later than the current one, the entry is from last year
          if (cal.get(Calendar.MONTH) > now.get(Calendar.MONTH))
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
        }
        else
        {
          cal.set(Calendar.HOUR_OF_DAY, 0);
          cal.set(Calendar.MINUTE,      0);
          cal.set(Calendar.YEAR, Integer.parseInt(matcher.group(8)));
        }
        ftpFile.setName(parseFileName(matcher.group(9)));
        m_bHasLastListOutputHardlinks = true;
      }
    }

    // UNIX style 4
    if (ftpFile == null)
    {
      pattern = Pattern.compile("([dl-])((?:[r-][w-][xst-]){3})\\s+(\\d+)\\s+([^\\s]+)\\s+@\\s+([^\\s]+)\\s+@\\s+(\\d+)\\s+([a-zA-Z]{3})\\s+(\\d{1,2})\\s+(\\d{4}|\\d{2}:\\d{2})\\s+(.+)");
      matcher = pattern.matcher(line);
      if (matcher.matches())
      {
        ftpFile = new JFtpFile();
        if (matcher.group(1).equals("-"))
          ftpFile.setType(1);
        else if (matcher.group(1).equals("d"))
        {
          ftpFile.setType(2);
        }
        else if (matcher.group(1).equals("l"))
          ftpFile.setType(3);
        ftpFile.setRights(matcher.group(2));
        ftpFile.setNumberOfHardLinks(Integer.parseInt(matcher.group(3)));
        ftpFile.setUser(matcher.group(4));
        ftpFile.setGroup(matcher.group(5));
        ftpFile.setSize(Long.parseLong(matcher.group(6)));
        month = matcher.group(7);
        if (month.equalsIgnoreCase("jan"))
          cal.set(Calendar.MONTH, Calendar.JANUARY  );
        else if (month.equalsIgnoreCase("feb"))
          cal.set(Calendar.MONTH, Calendar.FEBRUARY );
        else if (month.equalsIgnoreCase("mar"))
          cal.set(Calendar.MONTH, Calendar.MARCH    );
        else if (month.equalsIgnoreCase("apr"))
          cal.set(Calendar.MONTH, Calendar.APRIL    );
        else if (month.equalsIgnoreCase("may"))
          cal.set(Calendar.MONTH, Calendar.MAY      );
        else if (month.equalsIgnoreCase("jun"))
          cal.set(Calendar.MONTH, Calendar.JUNE     );
        else if (month.equalsIgnoreCase("jul"))
          cal.set(Calendar.MONTH, Calendar.JULY     );
        else if (month.equalsIgnoreCase("aug"))
          cal.set(Calendar.MONTH, Calendar.AUGUST   );
        else if (month.equalsIgnoreCase("sep"))
          cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
        else if (month.equalsIgnoreCase("oct"))
          cal.set(Calendar.MONTH, Calendar.OCTOBER  );
        else if (month.equalsIgnoreCase("nov"))
          cal.set(Calendar.MONTH, Calendar.NOVEMBER );
        else if (month.equalsIgnoreCase("dec"))
          cal.set(Calendar.MONTH, Calendar.DECEMBER );
        cal.set(Calendar.DATE, Integer.parseInt(matcher.group(8)));
        ftpFile.setTimeStamp(cal);
        pattern = Pattern.compile("(\\d{2}):(\\d{2})");
        Matcher timeMatcher = pattern.matcher(matcher.group(9));
        if (timeMatcher.matches())
        {
          cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeMatcher.group(1)));
          cal.set(Calendar.MINUTE,      Integer.parseInt(timeMatcher.group(2)));
          // If the month is later than the current one, the entry is from last year
          if (cal.get(Calendar.MONTH) > now.get(Calendar.MONTH))
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
        }
        else
        {
          cal.set(Calendar.HOUR_OF_DAY, 0);
          cal.set(Calendar.MINUTE,      0);
          cal.set(Calendar.YEAR, Integer.parseInt(matcher.group(9)));
        }
        ftpFile.setName(parseFileName(matcher.group(10)));
        m_bHasLastListOutputHardlinks = true;
      }
    }

    // DOS style
    if (ftpFile == null)
    {
      pattern = Pattern.compile("(\\d{2})-(\\d{2})-(\\d{2})\\s+(\\d{2}):(\\d{2})([A|P]M)\\s+(<DIR>|\\d+)\\s+(.+)");
      matcher = pattern.matcher(line);
      if (matcher.matches())
      {
        ftpFile = new JFtpFile();
        cal.set(Calendar.MONTH,            Integer.parseInt(matcher.group(1)) - 1);
        cal.set(Calendar.DATE,             Integer.parseInt(matcher.group(2))    );
        // Two-digit years: 70-99 are 1970-1999, 00-69 are 2000-2069
        cal.set(Calendar.YEAR,             (Integer.parseInt(matcher.group(3)) + 30) % 100 + 1970);
        // 12AM and 12PM are hour 0 of their half of the day
        cal.set(Calendar.HOUR,             Integer.parseInt(matcher.group(4)) % 12);
        cal.set(Calendar.MINUTE,           Integer.parseInt(matcher.group(5))    );
        cal.set(Calendar.AM_PM, matcher.group(6).equalsIgnoreCase("pm") ? Calendar.PM : Calendar.AM);
        ftpFile.setTimeStamp(cal);
        try
        {
          ftpFile.setSize(Long.parseLong(matcher.group(7)));
          ftpFile.setType(1);
        }
        catch (NumberFormatException e)
        {
          ftpFile.setType(2);
        }
        ftpFile.setName(matcher.group(8));
        m_bHasLastListOutputHardlinks = false;
      }
    }

    if (m_isDebug)
    {
      if (ftpFile == null)
        System.err.println("NO MATCH FOUND FOR '" + line + "'");
    }
    
    return ftpFile;
  }

  /**
   ###############################################################################
   * === Convenience functions ===
   ###############################################################################
   */
  private void closeSocket(Socket socket)
  {
    try
    {
      if (socket != null)
        socket.close();
    }
    catch (Exception e) {}
  }

  private void closeSocket(ServerSocket socket)
  {
    try
    {
      if (socket != null)
        socket.close();
    }
    catch (Exception e) {}
  }
  
  private String parseFileName(String name)
  {
    String fName = name;
    Pattern pattern = Pattern.compile("(.+)\\s+->\\s+(.+)");
    Matcher matcher = pattern.matcher(fName);
    if (matcher.matches())
      fName = matcher.group(1);
    return fName;
  }

  public ArrayList<String> getLastListOutput()
  {
    return m_lastListOutput;
  }

  public boolean getHasLastListOutputHardlinks()
  {
    return m_bHasLastListOutputHardlinks;
  }
  
  public ArrayList<String> getMessages()
  {
    return m_messages;
  }
  
  public boolean getWaitForReady()
  {
    return m_bWaitForReady;
  }
  
  public void waitForReady()
  {
    boolean bWait = true;
    while (bWait)
    {
      synchronized (m_lock)
      {
        if (m_dataThread == null)
          bWait = false;
          else if (m_isDebug)
            System.err.println("Waiting ....");
      }
      if (bWait)
        JSleepHelper.sleep(300);
    }
  }
}
