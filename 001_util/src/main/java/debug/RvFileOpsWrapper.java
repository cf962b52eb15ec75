package debug;

import java.io.File;

/**
 * The single place where the loaders and the station files open a File by name, so that file
 * access can be followed from here.
 */
public class RvFileOpsWrapper
{
  private RvFileOpsWrapper() {}

  public static File GetFile(String fileName)
  {
    return new File(fileName);
  }

  public static File GetFile(File file)
  {
    return file;
  }
}
