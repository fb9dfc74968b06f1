import java.io.File;

import shared.ftp.JFtp;

/**
 * Uses JFtp against the FTP server given on the command line: open, list, send a file, get it
 * back, close.
 * Run: java -cp target/jstart.jar 002_ftp/example/FtpExample.java HOST PORT USER PASSWORD FILE
 */
public class FtpExample
{
  public static void main(String[] args)
  {
    if (args.length != 5)
    {
      System.err.println("Usage: FtpExample HOST PORT USER PASSWORD FILE");
      System.exit(2);
    }
    String name = new File(args[4]).getName();
    String back = args[4] + ".back";

    JFtp ftp = new JFtp();
    System.out.println("open: " + ftp.open(args[0], Integer.parseInt(args[1]), args[2], args[3]));
    System.out.println("list: " + ftp.listDirectory("."));
    if (ftp.getLastListOutput() != null)
    {
      for (String line : ftp.getLastListOutput())
        System.out.println("  " + line);
    }
    System.out.println("send " + args[4] + ": " + ftp.sendFile(args[4], name));
    System.out.println("get " + name + " to " + back + ": " + ftp.getFile(name, back));
    System.out.println("close: " + ftp.close());
  }
}
