package shared.files;

import java.io.File;

/**
 * Helper functions for file and folder paths.
 */
public class JPathHelper
{
  /**
   * Appends the file separator to the path when it does not end with one
   * @param path folder path
   * @return the path ending with the file separator
   */
  public static String addSeparator(String path)
  {
    if (path.endsWith(File.separator))
      return path;
    return path + File.separator;
  }

  /**
   * Gets the folder part of a file path
   * @param path path + filename
   * @return the folder, "." for a bare file name
   */
  public static String getFolder(String path)
  {
    String folder = new File(path).getParent();
    return (folder != null) ? folder : ".";
  }
}
