package util.gen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import util.config.RvConfiguration;
import util.logging.Rvlog;

/**
 * Writes key/value lines, with values separated by semi-colons by default.  Lines are built by
 * {@link #concatLine(String, String...)} and can go to any PrintWriter, as well as to a file via
 * {@link #writeConfigFile(File)}
 */
public interface ILineWriter {

  /** Override for your own implementation, can use default, or anything for File */
  void writeLines( PrintWriter pw );

  /**
   * Writes the key and its values as a single line.
   *
   * @see    #concatLine
   */
  default void writeLine( PrintWriter pw, String sKey, String... vValues ) {
    pw.println( concatLine( sKey, vValues ) );
  }

  /**
   * Can use default configuration for key-value pair, or override and use your own (such as "=")
   * Ex:
   * useAction = 0
   */
  public default String getDelimKeyVal() { return RvConfiguration.KEY_EQUALS; }

  /**
   * Can use the default value deliminitter, or override with your own.
   * Ex:
   * slashInterval = 1000
   */
  public default String getDelimVals() { return ";"; }

  /**
   * Default comment string for config files
   */
  public default String getComment() { return "#"; }


  /**
   * Writes out values for future reading via parseLine(), using the allowed deliminitter format
   * Ex:
   * SmotifLetter_01 = 15.0;-15;3
   *
   * @param sKey  Key/Keyword value; if null or empty, an error is logged and "" is returned.
   *
   * @param vValues  Values to place after the deliminitter.  If size() == zero, no deliminitter is used.
   */
  default public String concatLine(String sKey, String... vValues) {
    // A null or empty key yields "", so writeLine emits a blank line, which the parser ignores on
    // reading.
    if (RvUtil.isNullOrEmpty( sKey )) {
      Rvlog.logger.error( "Null/empty key was specified!");
      return  "";
    }

    // Example: concatLine("k", "1", "2") gives "k", the key delimiter, then "1;2". String.join
    // writes null values as "null".
    if ( vValues.length > 0 )
      return sKey + getDelimKeyVal() + String.join(getDelimVals(), vValues);
    else
      return sKey;
  }

  default public boolean writeConfigFile( File file ) {

    // FileWriter replaces any existing content. PrintWriter does not throw on write errors, so
    // only a failure to open the file reaches the catch.
    try( PrintWriter p = new PrintWriter(new FileWriter(file)) ) {
      return writeConfig( p );
    }
    catch( IOException e ) {
      Rvlog.logger.error("Error writing config file "+file+"\n"+Rvlog.toString(e));
      return false;
    }
  }

  default public boolean writeConfig( PrintWriter p ) {

    try {
      // Any exception from writeLines returns false. Lines already printed stay in the output.
      writeLines( p );
    }
    catch(Exception e) {
      Rvlog.logger.error( Rvlog.toString(e));
      return false;
    }

    return true;
  }

  /**
   * Writes nothing, so writeConfigFile leaves an empty file.
   */
  public static final ILineWriter DEFAULT = new ILineWriter() {
    @Override
    public void writeLines( PrintWriter pw ) { }
  };

}
