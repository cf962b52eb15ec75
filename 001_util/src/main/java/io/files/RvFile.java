package io.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class RvFile {
	
  public static String domain = "EXAMPLEDOMAIN" ;
  public static String username = "example_user" ;
  public static String password = "<PASSWORD>" ;

  /**
   * Check if a path is writable by creating an empty file and deleting it again.
   * 
   * @param givenPath
   * @return true, if the folder is writable, false otherwise.
   */
  @Deprecated
  public static boolean isPathWritable ( Path givenPath )
  {
	  File testfile = givenPath.resolve("emptytestfile.mys").toFile() ;
	  boolean pathisWritable = true ;
	  
	  // An existing test file is removed first, so a leftover file is not taken as proof that the
	  // folder is writable.
	  if (testfile.exists() )
	  {
		  pathisWritable = testfile.delete() ;
	  }
	  
	  if (pathisWritable)
	  {
		  try {
			// createNewFile returns false if the file exists, so the result depends on the earlier
			// delete succeeding.
			pathisWritable = testfile.createNewFile() ;
			if (pathisWritable)
			{
				pathisWritable = testfile.delete() ;
			}
		  } catch (IOException e) 
		  {
			return false ;
		}
	  }
	  
	  return pathisWritable ;
  }
  
}
