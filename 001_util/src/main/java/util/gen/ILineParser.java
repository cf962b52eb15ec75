package util.gen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.RvTranslation;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.text.RvUtilText;

/**
 * Parses a given String line (from a load file) to a key and key-word or key-value pair of Strings,
 * fed into {@link #parseLine(List)}.  The key-word|value pairs should be stripped from any space and
 * empty strings.
 */
public interface ILineParser {

  /**
   * Evaluates a logical config line, with strings stripped of excess and ignored spaces, and with
   * at least elements of {keyword} or {key, val}
   */
  public boolean parseLine(List<String> vParams);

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
  public default String getDelimVals() { return ","; }

  /**
   * Default comment string for config files
   */
  public default String getComment() { return "#"; }

  /**
   * Reads the config file in line-by-line, parses them into logical line values
   * for {@link #parseLine(List)}.  Streams / files / any buffered source can be used.
   */
  public default boolean parseConfigFile( File fileConfig ) throws IOException {
    // A null or missing file is reported before anything is opened.
    if ( fileConfig == null || !fileConfig.exists() )
      throw new FileNotFoundException( "Configuration file does not exist : " + fileConfig );

    // The path string is used only in warning messages. The stream is closed when parsing ends.
    try (InputStream inputStream = Files.newInputStream(fileConfig.toPath()) ) {
      return parseConfigFile(inputStream,fileConfig.toString());
    }
  }

  default public boolean parseConfigFile( InputStream inputStream, String strFilePath4Error )
  throws FileNotFoundException {
    // InputStreamReader without a charset decodes with the platform default.
    try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
      String line;
      boolean bConsumed;
      StringBuilder sErrors = new StringBuilder();

      // Lines are handled one at a time. A rejected line is logged and reading continues, so true
      // is returned even when some lines were not accepted.
      while ((line = bufferedReader.readLine()) != null) {
        bConsumed = parseConfigLine( line, sErrors );
        // Errors are flushed and cleared after every line, so each warning shows only that line's
        // messages.
        if ( sErrors.length() > 0 ) {
          Rvlog.logger.warn(RvTranslation.getString("Errors.ttc.configFile1") + strFilePath4Error + '\n' + sErrors.toString());
          sErrors.setLength(0);
        }
        if ( !bConsumed ) {
          Rvlog.logger.warn( "Line was NOT parsed: " + line );
        }
      }
    }
    catch (Exception e) {
      // Any failure while reading ends parsing with false. Lines already passed to parseLine stay
      // applied.
      Rvlog.logger.error(Rvlog.toString(e));
      return false;
    }

    return true;
  }

  public default boolean parseConfigLine( String line, StringBuilder sErrors ) {

    // Ignore comments
    if ( line.startsWith( getComment() ) )
      return true;

    List<String> vParams = parseToKeyVals( line );
    // Empty lines produce an empty list and are treated as consumed.
    if ( vParams.isEmpty() )
      return true;

    try {
      // Both a false result and an exception fall through to the error message, and the line
      // counts as not consumed.
      if ( parseLine(vParams) )
        return true;
    }
    catch(Exception e) {
      Rvlog.logger.error(Rvlog.toString(e));
      sErrors.append( RvTranslation.getString("Errors.ttc.configFileExcept") + line + "'\n\t" + e.getClass().getSimpleName() );
    }

    sErrors.append( RvTranslation.getString( "Errors.ttc.configFile2" ) + line  );
    return false;
  }


  /**
   * Parses line into keyword (optional) and values (String), and trims
   * all spaces and empty strings.
   */
  public default List<String> parseToKeyVals( String line ) {
    // String.split treats the delimiter as a regular expression and drops trailing empty pieces. A
    // line like "key" followed only by the delimiter therefore yields one piece.
    List<String>  vKeyVals = new ArrayList<>( Arrays.asList(line.split(getDelimKeyVal()) ) ),
                  vParams  = new ArrayList();

    // No key/value delimiter was found, so the line is a lone keyword, padded with "" as its
    // value.
    if ( vKeyVals.size() == 1 ) {
      if ( vKeyVals.get(0).isEmpty() )
        return vParams;
      vParams.add( vKeyVals.get(0).trim() );
      vParams.add( "" );
    }
    else {
      vParams.add( vKeyVals.get(0) );
      // Only the first piece after the key is used. Text after a second key delimiter is dropped.
      // Example: " 1, 2" splits into " 1" and " 2", which are stripped below.
      vParams.addAll( Arrays.asList( vKeyVals.get(1).split(getDelimVals()) ) );
    }

    return RvUtilText.stripAll( vParams );
  }

  /** Default line parser, which accepts no lines */
  public static final ILineParser DEFAULT = new ILineParser() {
    @Override
    public boolean parseLine( List<String> vParams ) {
      // Every non-comment, non-empty line is rejected and logged as not parsed.
      return false;
    }
  };
}
