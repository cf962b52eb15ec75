package util.gen;

import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import clash.ClashDEElement;
import clash.RvClashManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rv3D.NotNull;
import rv3D.Nullable;

import search.IJsonIO;

import tuples.Vector3;
import tuples.Vectors;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.parsing.TokenizerCloseable;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.RvMeasurement;

public class RvUtilParsing {

  /**
   * The only constructor is private and every member used from outside is static, so the class is
   * never instantiated.
   */
  private RvUtilParsing() {
  }

  /**
   * System line separator representation.
   */
  public static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();

  /**
   * Linux-like end of line for exchange file parsing.
   */
  @Deprecated
  public static final String EXCHANGE_LINE_SEPARATOR = "\n";

  /**
   * Declared before the fields below on purpose: static initializers run in textual order, and
   * getLocalesForcingFirst reads this array while s_priorityLocales, s_ENPriorityLocales and
   * s_EUPriorityLocales are being built.
   */
  protected static final Locale[] s_defaultLocales = {Locale.ROOT, Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.ITALIAN};
  /**
   * Built by calling setPriorityLocales with the current default, which sets the default to the
   * same value and stores the default-first ordering. Later calls to setPriorityLocales replace
   * this array.
   */
  protected static Locale[] s_priorityLocales = setPriorityLocales(Locale.getDefault());
  /**
   * Fixed ordering with ENGLISH first, returned by guessLocale for strings such as "1.7449".
   * FRENCH comes first in the next array, which is returned for strings such as "1,7449".
   */
  static final Locale[] s_ENPriorityLocales = getLocalesForcingFirst(Locale.ENGLISH);
  static final Locale[] s_EUPriorityLocales = getLocalesForcingFirst(Locale.FRENCH);

  /**
   * Returns null for the keywords "clear" and "view". After "#" and "0x" are removed, the text is
   * split on spaces, or on commas if that yields a single part. Three parts are read as floats: if
   * any of them exceeds 1, all three are divided by 255, so "255 128 0" gives orange, while "1 0
   * 0" stays on the 0-1 scale and gives full red. A single six-character part is read as hex, so
   * "#FF8000" gives 255,128,0. Any other shape throws IllegalArgumentException, and so does the
   * Color constructor when a channel lands outside its range.
   */
  public static Color parseColor(String param) throws IllegalArgumentException {
    Color ret = null;
    if (param.equals("clear")) return ret;
    if (param.equals("view")) return ret;
    param = param.replace("#", "").replace("0x", "");
    String[] split = param.trim().split(" ");
    if (split.length == 1) {
      split = param.trim().split(",");
    }
    if (split.length == 3) {
      // Commas are turned into points only inside each part, so decimal commas work only in
      // space-separated input such as "0,5 0,2 0,1".
      float r = Float.parseFloat(split[0].trim().replace(",", "."));
      float g = Float.parseFloat(split[1].trim().replace(",", "."));
      float b = Float.parseFloat(split[2].trim().replace(",", "."));
      if ((r > 1) || (g > 1) || (b > 1)) {
        ret = new Color(r / 255.0f, g / 255.0f, b / 255.0f);
      } else {
        ret = new Color(r, g, b);
      }
    } else if (split.length == 1 && (split[0].length() == 6)) {
      int hexR = Integer.parseInt(split[0].substring(0, 2), 16);
      int hexG = Integer.parseInt(split[0].substring(2, 4), 16);
      int hexB = Integer.parseInt(split[0].substring(4, 6), 16);
      ret = new Color(hexR, hexG, hexB);
    } else {
      throw new IllegalArgumentException("Illegal : colors must be either float 'R G B' or hexa 'RRGGBB', got : " + param);
    }
    return ret;
  }

  public static Vectors.Vector3d parseVector3(@Nullable String dataStr) {
    return Vector3.parse(dataStr);
  }

  /**
   * Missing or unparsable text gives 0. Fractions are truncated by intValue, so "2.7" gives 2 and
   * "-2.7" gives -2.
   */
  public static int parseInt(@Nullable String dataStr) {
    return parseInt(dataStr, false);
  }

  /**
   * string2Number is called with 0 as its fallback, so null and unparsable input come back as 0
   * through that fallback.
   */
  public static int parseInt(@Nullable String dataStr, boolean verbose) {
    try {
      return string2Number(dataStr, 0).intValue();
    } catch (NumberFormatException e) {
      if (verbose) Rvlog.warns("couldn't parse %s as an int. returning 0", dataStr);
      return 0;
    }
  }

  /**
   * Returns NaN for null or unparsable input, without logging.
   */
  public static float parseFloat(@Nullable String dataStr) {
    return string2Number(dataStr, Float.NaN).floatValue();
  }

  /**
   * Uses the throwing form of string2Number, so null or unparsable input reaches the catch block
   * and can be logged before NaN is returned.
   */
  public static float parseFloat(@Nullable String dataStr, boolean verbose) {
    try {
      return string2Number(dataStr).floatValue();
    } catch (NumberFormatException e) {
      if (verbose) Rvlog.errors("couldn't parse %s as a float. returning NaN", dataStr);
      return Float.NaN;
    }
  }

  public static double parseDouble(@Nullable String dataStr) {
    return string2Number(dataStr, Double.NaN).doubleValue();
  }

  public static double parseDouble(@Nullable String dataStr, boolean verbose) {
    try {
      return string2Number(dataStr).doubleValue();
    } catch (NumberFormatException e) {
      if (verbose) Rvlog.errors("couldn't parse %s as a double. returning NaN", dataStr);
      return Double.NaN;
    }
  }

  /**
   * Writes integer channels separated by spaces, the form that parseColor reads back. A null color
   * is written as black, "0 0 0".
   */
  public static String writeColor(Color colorBG) {
    if (colorBG == null) colorBG = Color.BLACK;
    return String.format("%d %d %d", colorBG.getRed(), colorBG.getGreen(), colorBG.getBlue());
  }

  /**
   * FileInputStream opens the file at once, so a missing file throws FileNotFoundException here.
   * The stream is closed inside parseFile(InputStream) when its reader is closed.
   */
  public static Map<String, String> parseFile(File file) throws FileNotFoundException {
    return parseFile(new FileInputStream(file));
  }

  public static Map<String, String> parseFile(Path file) throws FileNotFoundException {
    return parseFile(file.toFile());
  }

  public static Map<String, String> parseFile(String file) throws FileNotFoundException {
    return parseFile(Paths.get(file));
  }

  /**
   * Same line rules as parseFile(InputStream), except that "**" lines are not treated specially.
   * Keys are uppercased before they are stored in the manager. Read errors are logged, and the
   * manager is returned with whatever was read before the error.
   */
  public static RvConfigurationManager parseFileWithSections(final InputStream input) {
    RvConfigurationManager man = new RvConfigurationManager();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("#")) continue;
        // A line is stored only if it splits into exactly two parts. "a::b::c" is dropped, and so
        // is "key::", because split drops the trailing empty string and leaves one part.
        String[] tmpSplit = line.split("::");
        if (tmpSplit.length == 2) {
          man.setConfigurationItem(tmpSplit[0].trim().toUpperCase(), tmpSplit[1].trim());
        }
      }
    } catch (Throwable t) {
      if (Rvlog.logger != null)
        Rvlog.logger.error(t.toString());
    }
    return man;
  }

  /**
   * Parses a file into Map data, for example "Key :: Value" with a "::" separator
   * Comment lines are ignored with "#" char at start
   * A line starting with "**" stores the number of lines read so far under "SEPARATOR"
   * Each key is uppercased
   *
   * @param input stream to read
   *
   * @return parsed key/value pairs, in reading order
   */
  public static Map<String, String> parseFile(final InputStream input) {
    // LinkedHashMap keeps keys in first-insertion order. A repeated key replaces the earlier value
    // but keeps its original position.
    Map<String, String> value = new LinkedHashMap<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
      String line;
      int numberOfLinesRead = 0;
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("#")) continue;
        if (line.startsWith("**")) {
          // Save the separator
          value.put("SEPARATOR", numberOfLinesRead + "");
          continue;
        }
        String[] tmpSplit = line.split("::");
        if (tmpSplit.length == 2) {
          value.put(tmpSplit[0].trim().toUpperCase(), tmpSplit[1].trim());
        }
        numberOfLinesRead++;
      }
    } catch (Throwable t) {
      if (Rvlog.logger != null)
        Rvlog.logger.error(t.toString());
    }
    return value;
  }

  /**
   * Scans a file, line by line, pass each line to the specified consumer method
   *
   * @param file      file to parse
   * @param parseLine parse line delegate
   */
  public static void scanLines(File file, Consumer<String> parseLine) {
    // Scanner uses the platform default charset. A missing file, or an exception thrown by the
    // consumer, ends the scan and is only logged, so lines already passed to the consumer stay
    // processed.
    try (Scanner fileScanner = new Scanner(file)) {
      while (fileScanner.hasNextLine()) {
        final String line = fileScanner.nextLine();
        parseLine.accept(line);
      }
    } catch (Exception e) {
      Rvlog.logger.error("Error in reading/parsing file : " + file + "\n" + Rvlog.toString(e));
    }
  }


  /**
   * parse a string that should be a number, only if in range [min, max], either a int or a float
   *
   * @param strNum
   * @param min
   * @param max
   *
   * @throws NumberFormatException if not a number or out of range
   */
  public static Number string2NumberInRange(String strNum, double min, double max) {
    // Parse failures propagate as NumberFormatException. The range check is done on the float
    // value through DoubleRange.contained, so large longs or precise doubles are compared at float
    // precision.
    Number value = string2Number(strNum);
    if (DoubleRange.contained(value.floatValue(), min, max))
      return value;
    throw new NumberFormatException(String.format("string2NumberInRange %.3e: Out of bounds [%.3e, %.3e]!", value.floatValue(), min, max));
  }

  /**
   * parse a string that should be a number, only if in range {[min, max]}, or "fail" value
   *
   * @param strNum
   * @param fail
   * @param min
   * @param max
   */
  public static Number string2NumberInRange(String strNum, double fail, double min, double max) {
    // Never throws for bad text: null, unparsable input and values out of range all return fail,
    // boxed as a Double.
    Number value;
    try {
      value = string2Number(strNum);
    } catch (Exception e) {
      // Nan/NaN/number parse failure
      return fail;
    }
    if (DoubleRange.contained(value.floatValue(), min, max))
      return value;
    return fail;
  }


  @NotNull
  public static Number string2Number(String strNum) throws NumberFormatException {
    // Passes null as the fallback, so a null result means nothing could be parsed, and that is
    // turned into an exception.
    Number out = string2Number(strNum, null);
    if (out == null) {
      throw new NumberFormatException(String.format("string2Number cannot parse string \"%s\"", strNum));
    }
    return out;
  }

  @Nullable
  public static Number string2Number(@Nullable String strNum, @Nullable Number fail) {
    // Double.valueOf takes plain dot-decimal and exponent forms, such as "1.5" or "1e3", without
    // going through locales. "1,5" throws and falls through to guessLocale. "NaN" parses here but
    // is not returned, so it also falls through, where the locale overload maps it to Double.NaN.
    if (strNum == null) return fail;
    try {
      Number val = Double.valueOf(strNum);
      if (!Double.isNaN(val.doubleValue())) {
        return val;
      }
    } catch (NumberFormatException ignored) {
      // fall back to locale-based parsing
    }
    return string2Number(strNum, fail, guessLocale(strNum.trim()));
  }

  /**
   * Side effect: Locale.setDefault changes the default for the whole JVM, not only for this class,
   * and the stored priority array is replaced for every later guessLocale call.
   */
  public static Locale[] setPriorityLocales(Locale defLocale) {
    Locale.setDefault(defLocale);
    s_priorityLocales = getLocalesForcingFirst(Locale.getDefault());
    return s_priorityLocales;
  }

  /**
   * Puts first at the front and then appends each default locale not already present. FRENCH gives
   * [fr, ROOT, en, de, it]. A default of en_US is not equal to ENGLISH, so it gives [en_US, ROOT,
   * en, fr, de, it].
   */
  static Locale[] getLocalesForcingFirst(Locale first) {
    ArrayList<Locale> out = new ArrayList<>(4);
    out.add(first);
    // get remaining
    for (int i = 0; i < s_defaultLocales.length; i++) {
      if (!out.contains(s_defaultLocales[i]))
        out.add(s_defaultLocales[i]);
    }
    return out.toArray(new Locale[out.size()]);
  }

  /**
   * Returns one of the three shared static arrays rather than a copy, so callers must not modify
   * the result.
   */
  public static Locale[] guessLocale(String strNum) {
    strNum = strNum.trim();
    // CHECK: MOST PROBABLE LOCALE
    // - count Number of commas vs points
    int nCommas = 0;
    int nDecimals = 0;
    int nUnknown = 0;
    // Stays true only while no digit has appeared before the first comma or point. For ",5" it
    // stays true, and for "1,5" it becomes false.
    boolean bLessThanOne = true;

    int lastPos = -1;
    for (int i = 0; i < strNum.length(); i++) {
      char ch = strNum.charAt(i);
      if (ch == '.') {
        nDecimals++;
      } else if (ch == ',') {
        nCommas++;
        lastPos = i;
      } else if (Character.isDigit(ch)) {
        if (nCommas == 0 && nDecimals == 0)
          bLessThanOne = false;
      } else if (ch != '-') {
        // Every character other than a digit, point, comma or minus sign counts as unknown. This
        // includes exponent letters and currency signs, which only trigger the warning below.
        nUnknown++;
      }
    }
    if (nUnknown > 0) {
      Rvlog.warnf("{0} non-numeric character(s) in string: {1}", nUnknown, strNum);
    }

    // 1,7449 (French)
    if (nCommas == 1 && nDecimals == 0 && (bLessThanOne || lastPos != strNum.length() - 4)) {
      return s_EUPriorityLocales;
    }
    // 1.7449 (English)
    else if (nDecimals == 1 && nCommas == 0) {
      return s_ENPriorityLocales;
    }
    return s_priorityLocales;
  }

  /**
   * Parses a string into a number, using Java's NumberFormat parsing
   * Replaces any spaces chars, e.g in French writing
   *
   * @param strNum number to parse
   * @param fail value returned when parsing fails
   * @param locales locales order to try with Java's NumberFormat.parse()
   *
   * @return Number if successful parsing, "fail" value otherwise
   * @see {@link java.text.NumberFormat#parse}
   */
  @Nullable
  public static Number string2Number(@NotNull String strNum, @Nullable Number fail, Locale... locales) {
    // Only ASCII spaces are removed, so "1 234,5" becomes "1234,5". The comparison with "Nan"
    // ignores case, so any spelling of NaN returns Double.NaN even when the fallback is null.
    strNum = strNum.trim().replace(" ", "");
    if ("Nan".equalsIgnoreCase(strNum)) return Double.NaN;
    if (!strNum.isEmpty()) {
      for (Locale locale : locales) {
        NumberFormat nf = NumberFormat.getInstance(locale);
        try {
          // NumberFormat.parse(String) reads the longest valid leading part and ignores the rest.
          // "12abc" therefore parses as 12, and the order of locales decides the meaning: "1,5" is
          // 1.5 with a French format but 15 with an English one.
          Number numOut = nf.parse(strNum);
          return numOut;
        } catch (ParseException e) {
          Rvlog.logger.debug("Failed to parse \"" + strNum + "\" with Locale " + locale);
        }
        // Try future locale
      }
    }
    return fail;
  }

  /**
   * check if a string is a number, either a int or a float
   *
   * @param strNum
   *
   * @return
   */
  public static boolean isNumeric(String strNum) {
    // Goes through the lenient locale parse, so text that only begins with a number, such as
    // "12abc", also counts as numeric.
    if (strNum == null) {
      return false;
    }
    try {
      string2Number(strNum);
    } catch (Exception nfe) {
      return false;
    }
    return true;
  }

  /**
   * Delegates the reading of a config file to the given line parser
   *
   * @param parser     line parser
   * @param fileConfig config file
   *
   * @return file could be parsed, false if no parser
   */

  public static boolean parseConfigFile(ILineParser parser, File fileConfig) throws IOException {
    // A null parser returns false without touching the file. Any other result and any IOException
    // come from the parser itself.
    if (parser == null) return false;
    return parser.parseConfigFile(fileConfig);
  }

  public static boolean parseConfigFile(ILineParser parser, InputStream fileConfig, String strFilePath4Error) throws IOException {
    if (parser == null) return false;
    return parser.parseConfigFile(fileConfig, strFilePath4Error);
  }

  /**
   * Split string around matches of the given separator string, then each part is Trim()'ed
   *
   * @param line                    input to split
   * @param separator               separator value
   * @param removeRedundantSeparator replace doubled separators by a single one before splitting
   *
   * @return trimmed parts
   */
  public static String[] splitAndTrim(String line, String separator, boolean removeRedundantSeparator) {
    // The separator is used as a regular expression both here and in split, so "." or "|" must be
    // passed escaped. Pairs are replaced without overlapping, so with ";" the input "a;;;b"
    // becomes "a;;b", not "a;b".
    if (removeRedundantSeparator) line = line.replaceAll(separator + separator, separator);
    // The limit -1 keeps trailing empty parts, so "a,b," gives ["a", "b", ""].
    return Stream.of(line.split(separator, -1)).map(String::trim).toArray(String[]::new);
  }

  @Deprecated
  public static String readConfigFile(File file, RvConfigurationManager outputMgr) {
    // '::' separator is RV default, '*' is comment char
    return readConfigFile(file, outputMgr, "::", "*");
  }

  public static String readConfigFile(InputStream inputStream, RvConfigurationManager outputMgr, String filePath4Error) {
    // '::' separator is RV default, '*' is comment char
    return readConfigFile(inputStream, outputMgr, "::", "*", filePath4Error);
  }

  /**
   * Fill data in 'outputMgr' using generic RV format:
   * tag::value
   *
   * @param file file to open
   * @param outputMgr manager to store data
   * @param sDelim '::' RV default
   * @param sComment '*' by default
   *
   * @return msg error if any
   */
  @Deprecated
  public static String readConfigFile(File file, RvConfigurationManager outputMgr, String sDelim, String sComment) {
    // A file that does not exist returns an empty message, the same result as a file read without
    // problems. Open and read errors are logged and also give an empty message.
    String msg = "";
    if (!file.exists()) {
      return msg;
    }
    try (InputStream inputStream = Files.newInputStream(file.toPath())) {
      msg = readConfigFile(inputStream, outputMgr, sDelim, sComment, file.toString());
    } catch (FileNotFoundException e) {
      Rvlog.errorf("Error in loading the file " + file.toString() + " : file doesn't exist");
    } catch (IOException e) {
      String errormsg = RvTranslation.getString("Errors.ttc.configFile1") + file.toString();
      Rvlog.errorf(errormsg + " IOException " + Rvlog.toString(e));
    }
    return msg;
  }

  /**
   * Fill data in 'outputMgr' using generic RV format:
   * tag::value
   *
   * @param inputStream stream to read
   * @param outputMgr manager to store data
   * @param sDelim '::' RV default
   * @param sComment '*' by default
   * @param filePath4Error path shown in error messages
   *
   * @return msg error if any
   */
  public static String readConfigFile(InputStream inputStream, RvConfigurationManager outputMgr, String sDelim, String sComment, String filePath4Error) {
    String msg = "";
    int iLine = 0;
    // The reader is closed at the end, which also closes the caller's stream.
    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
      String sLine;
      while ((sLine = bufferedReader.readLine()) != null) {
        iLine++;
        sLine = sLine.trim();
        // Lines are trimmed before the comment test, so an indented comment line is still skipped.
        if (sLine.isEmpty() || sLine.startsWith(sComment)) continue;
        // sDelim is a regular expression. Only the first two parts are used, and the tag keeps any
        // spaces that came before the delimiter.
        String[] tmpSplit = sLine.split(sDelim);
        if (tmpSplit.length == 0) continue;

        String tag = tmpSplit[0];
        String dataStr;
        if (tmpSplit.length == 1) {
          dataStr = "";
        } else {
          dataStr = tmpSplit[1].trim();
        }

        // Tags starting with "+" skip the known-key check, so they are stored without adding to
        // the returned message.
        if (tag.startsWith("+")) {
          tag = tag.substring(1, tag.length() - 1);
        } else {
          // Keys that the manager does not already hold are reported in the returned message and
          // the log, but they are still stored by setConfigurationItem below.
          if (outputMgr.containsConfigurationItem(tag) == false) {
            // Log message
            msg += RvTranslation.getString("Errors.ttc.configFile1") + filePath4Error + "\n";
            msg += RvTranslation.getString("Errors.ttc.configFile2") + tag + " = " + dataStr + "\n";

            // Rvlog message
            if (Rvlog.logger != null) Rvlog.logger.warn("Configuration key not processed : " + tag + " = " + dataStr);
          }
        }

        // Add value
        outputMgr.setConfigurationItem(tag, dataStr.trim());
      }
    } catch (Exception e) {
      String errormsg = RvTranslation.getString("Errors.ttc.configFile1") + filePath4Error;
      // iLine is the 1-based number of the line being processed when the exception occurred. Lines
      // stored before it are kept in outputMgr.
      Rvlog.logger.error(errormsg + " on line #" + iLine + "\n" + Rvlog.toString(e));
    }
    return msg;
  }

  /**
   * A null contents object adds nothing and returns false. Otherwise its toString() becomes the
   * element's text.
   */
  public static boolean appendElement(Document doc, Element xmlParent, String sName, Object contents) {
    if (contents == null)
      return false;
    return appendElement(doc, xmlParent, sName, contents.toString());
  }

  /**
   * An empty or null name returns false and adds nothing. With null contents an empty element is
   * still appended. createElement throws DOMException for names that are not valid XML.
   */
  public static boolean appendElement(Document doc, Element xmlParent, String sName, String sContents) {

    if (RvUtil.isNullOrEmpty(sName)) return false;

    Element xmlEl = doc.createElement(sName);
    if (sContents != null)
      xmlEl.appendChild(doc.createTextNode(sContents));
    xmlParent.appendChild(xmlEl);
    return true;
  }

  /**
   * Creates a text tokenizer suited for parsing text file
   * '\n' = Ascii(0xA) = unix line separator
   * '\r\n' = Ascii(0xD) = Windows line separator
   *
   * @param reader File to open
   *
   * @return Tokenizer
   */
  public static StreamTokenizer createTokenizerASCII(Reader reader) {
    StreamTokenizer tokenizer = new StreamTokenizer(reader);
    // resetSyntax makes every character ordinary, so the calls below define the whole syntax.
    // Numbers are not parsed, so digits come back as words.
    tokenizer.resetSyntax();
    // StreamTokenizer reports a line end as TT_EOL only when '\n' or '\r' are whitespace
    // characters. That is why they are declared whitespace below. A "\r\n" pair counts as one end
    // of line.
    tokenizer.eolIsSignificant(true);

    // Every printable ASCII character except space, and the 128-255 range, is a word character, so
    // a token is any run of characters between spaces, tabs and line ends.
    tokenizer.wordChars('!', '~');
    tokenizer.wordChars(128, 255);
    tokenizer.whitespaceChars(' ', ' ');

    // Windows ; mac; unix EOL
    tokenizer.whitespaceChars('\n', '\n');
    tokenizer.whitespaceChars('\r', '\r');
    tokenizer.whitespaceChars('\t', '\t');

    return tokenizer;
  }

  /**
   * Creates a C-style (Java) tokenizer with closing capabilities
   *
   * @param reader
   *
   * @return
   */
  public static TokenizerCloseable createCStyleTokenizer(Reader reader) {
    // Starts from resetSyntax, so only digits, letters and the characters declared here have a
    // role. Any other character, such as '.' or '-', comes back as a one-character ordinary token.
    TokenizerCloseable tokenizer = new TokenizerCloseable(reader);
    tokenizer.resetSyntax();
    tokenizer.eolIsSignificant(true);

    // If word, set the chars
    tokenizer.wordChars('0', '9');
    // The range 'A'..'z' also covers '[', '\', ']', '^', '_' and '`'. The ordinaryChar calls below
    // must come after this one so that the brackets are taken back out of the word set.
    tokenizer.wordChars('A', 'z');

    tokenizer.slashStarComments(true);
    tokenizer.slashSlashComments(true);

    // A double-quoted string comes back as one token whose sval holds the text between the quotes.
    tokenizer.quoteChar('\"');

    tokenizer.commentChar('#'); // line comments; /* ... */ and // ... are set above

    // Is is possible to set some characters to be ordinary
    tokenizer.ordinaryChar(',');
    tokenizer.ordinaryChar('[');
    tokenizer.ordinaryChar(']');
    tokenizer.ordinaryChar('(');
    tokenizer.ordinaryChar(')');
    tokenizer.ordinaryChar('{');
    tokenizer.ordinaryChar('}');

    tokenizer.whitespaceChars(' ', ' ');
    // Windows ; mac; unix EOL
    tokenizer.whitespaceChars('\n', '\n');
    tokenizer.whitespaceChars('\r', '\r');
    // tab could be whitespace
    tokenizer.whitespaceChars('\t', '\t');

    return tokenizer;
  }

  /**
   * Adds the length of each word token's text. It stops at the end of line or at the first token
   * without text, which can be an ordinary character or the end of the stream, and that token is
   * consumed too. For "ab cd" followed by an end of line, with sizeRead 0, it returns 4.
   */
  public static int readToEOL(StreamTokenizer tokenizer, int sizeRead) throws IOException {
    while ((tokenizer.nextToken() != StreamTokenizer.TT_EOL) && (tokenizer.sval != null)) {
      sizeRead += tokenizer.sval.length();
    }

    return sizeRead;
  }

  /**
   * Collects the tokens up to the end of line or of the stream. Ordinary characters are added as
   * one-character strings, so "f(x)" gives ["f", "(", "x", ")"]. The line end itself is consumed
   * and not added.
   */
  public static List<String> readToEOL(StreamTokenizer tokenizer) throws IOException {
    List<String> vList = new ArrayList<String>();
    while (tokenizer.nextToken() != StreamTokenizer.TT_EOL && (tokenizer.ttype != StreamTokenizer.TT_EOF)) {
      if (tokenizer.sval != null) {
        vList.add(tokenizer.sval);
      } else    // ordinary character token
      {
        vList.add(Character.toString((char) (tokenizer.ttype)));
      }
    }

    return vList;
  }

  /**
   * Works from the token already read: it advances only while the current token is an end of line,
   * leaving the tokenizer on the first token of the next non-empty line. It returns false if the
   * current token was not an end of line.
   */
  public static boolean goToNextLine(StreamTokenizer tokenizer) throws IOException {
    // Skip empty lines
    boolean bAdvanved = false;
    while (tokenizer.ttype == StreamTokenizer.TT_EOL) {
      tokenizer.nextToken();
      bAdvanved = true;
    }

    return bAdvanved;
  } // goToNextLine

  @NotNull
  private List<String> readLine(StreamTokenizer tokenizer) throws IOException {
    List<String> vParams = new ArrayList<>(16);

    boolean bFoundEnd = false;
    while (!bFoundEnd) {
      tokenizer.nextToken();
      if (tokenizer.ttype == StreamTokenizer.TT_EOL) {
        bFoundEnd = true;
      }
      else {
        String sWord = tokenizer.sval;
        vParams.add(sWord);
      }
    }

    return vParams;

  }

  @NotNull
  private String[] readLineArray(StreamTokenizer tokenizer) throws IOException {
    List<String> vParams = readLine(tokenizer);
    String[] aParams = new String[vParams.size()];
    return vParams.toArray(aParams);
  }

  /**
   * Accepts an optional leading '-' followed by at least one digit. Only characters are checked,
   * not size, so a digit string too large for an int still returns true. Character.isDigit also
   * accepts non-ASCII digits.
   */
  public static boolean isInteger(String str) {
    StringUtils.isNumeric(str); // leave it here

    if (RvUtil.isNullOrEmpty(str)) {
      return false;
    }
    int length = str.length();
    int i = 0;
    if (str.charAt(0) == '-') {
      if (length == 1) {
        return false;
      }
      i = 1;
    }
    for (; i < length; i++) {
      char c = str.charAt(i);
      if (!Character.isDigit(c)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Float.parseFloat trims surrounding whitespace and accepts forms such as "NaN", "1e5" and "2f".
   * Decimal commas are rejected, unlike in string2Number.
   */
  public static boolean isFloat(@NotNull String str) {
    try {
      Float.parseFloat(str);
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  public static boolean isIntegerType(@Nullable Object o) {
    if (!(o instanceof Number)) return false;
    return isIntegerType((Number) o);
  }

  /**
   * Any Number that is neither Double nor Float counts as an integer type, including BigDecimal.
   */
  public static boolean isIntegerType(@Nullable Number num) {
    if (num == null) return false;
    if ((num instanceof Double) || (num instanceof Float)) {
      return false;
    }
    return true;
  }

  /**
   * True when the value has no fractional part and fits in an int: 3.0 gives true and 3.5 gives
   * false. A value such as 1e10 gives false because intValue clamps it to Integer.MAX_VALUE.
   */
  public static boolean isIntValue(Number num) {
    if (num.intValue() == num.doubleValue()) {
      return true;
    }
    return false;
  }

  /**
   * Strings go through locale-aware parsing with def as the fallback. Only String, Double, Float
   * and RvMeasurement are converted, and any other type, including Integer or Long, returns def.
   */
  public static double toDouble(Object obj, double def) {
    if (obj instanceof String) {
      return string2Number((String) obj, def).doubleValue();
    } else if (obj instanceof Double) {
      return (Double) obj;
    } else if (obj instanceof Float) {
      return ((Float) obj).doubleValue();
    } else if (obj instanceof RvMeasurement) {
      return ((RvMeasurement) obj).doubleValue();
    }
    return def;
  }

  /**
   * A numeric string is truncated, so "3.9" gives 3. Only String, Integer and RvMeasurement are
   * converted, and anything else, including a Long, returns def.
   */
  public static int toInt(@Nullable Object obj, int def) {
    if (obj instanceof String) {
      return string2Number((String) obj, def).intValue();
    } else if (obj instanceof Integer) {
      return (Integer) obj;
    } else if (obj instanceof RvMeasurement) {
      return ((RvMeasurement) obj).intValue();
    }
    return def;
  }

  @Nullable
  public static Boolean toBoolean(@Nullable Object obj) {
    if (obj instanceof Boolean) {
      return (Boolean) obj;
    } else if (obj instanceof String) {
      final String s = (String) obj;
      if (s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("ON") || s.equals("1")) return true;
      else if (s.equalsIgnoreCase("FALSE") || s.equalsIgnoreCase("OFF") || s.equals("0")) return false;
    } else if (obj instanceof Integer) {
      int i = (int) obj;
      if (i > 0) return true;
      else return false;
    } else if (obj instanceof Long) {
      long l = (Long) obj;
      if (l > 0) return true;
      else return false;
    }
    return null;
  }

  @Nullable
  public static Path toPath(Object o) {
    if (o instanceof Path) return (Path) o;
    else if (o instanceof String) {
      return Paths.get((String) o);
    } else if (o instanceof HyperPath) {
      return ((HyperPath) o).getPath();
    } else if (o instanceof File) {
      return ((File) o).toPath();
    }
    return null;
  }

  public static boolean toBoolean(Object obj, boolean def) {
    Boolean res = toBoolean(obj);
    return res == null ? def : res;
  }

  public static String printList(List<String> vList) {
    return printList(vList, ",");
  }

  public static String printList(List<String> vList, String sDelim) {
    return printList(vList, sDelim, "[", "]");
  }

  /**
   * Joins the items with the delimiter inside the open and close strings, so ["a", "b"] with the
   * defaults gives "[a,b]" and an empty list gives "[]".
   */
  public static String printList(List<String> vList, String sDelim, String sOpen, String sClose) {
    return sOpen + String.join(sDelim, vList) + sClose;
  }

  /**
   * Reading utility for RV headers:
   * <p/>
   * Attribute :: data
   *
   * @param reader
   *
   * @return
   */
  public static Map<String, String> readHeaderInfos(Reader reader) {
    // HashMap keeps no order, and a repeated tag keeps the last value read.
    Map<String, String> mapInfos = new HashMap<>();
    try (BufferedReader bufferedReader = new BufferedReader(reader)) {
      // Extract header informations
      boolean bDone = false;
      while (!bDone) {
        String line = bufferedReader.readLine();
        if (line == null) {
          bDone = true;
        } else {
          String[] tmpSplit = line.split("::");
          String tag = tmpSplit[0].trim();
          // The tag must be letters only, so lines with digits, spaces or punctuation before "::"
          // are skipped. The pattern also matches an empty tag, so a blank line is stored under
          // the key "".
          if (!tag.matches("^[a-zA-Z]*$")) {
            continue;
          }

          String dataStr;
          // A line with more than one "::" is still stored, but with an empty value.
          if (tmpSplit.length == 2) dataStr = tmpSplit[1];
          else dataStr = "";
          dataStr = dataStr.trim();

          // Save the pair Tag/Value
          mapInfos.put(tag, dataStr);
        }
      }
    } catch (IOException e) {
      Rvlog.logger.debug(Rvlog.toString(e));
    }
    return mapInfos;
  }

  public static boolean writeClashableObjectJsonToFile(Map<String, Object> data, File file) {
    // FileOutputStream truncates an existing file first. The map is used only as configuration for
    // the writer factory, and all written content comes from the clash manager. Any exception
    // prints a stack trace and returns false, possibly leaving a partly written file.
    try (OutputStream os = new FileOutputStream(file)) {
      try (JsonWriter jsonWriter = Json.createWriterFactory(data).createWriter(os)) {
        buildJsonClashObject(jsonWriter);
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  protected static void buildJsonClashObject(JsonWriter jsonWriter) {
    // Writes one JSON array with an object per clash element of the RvClashManager singleton, in
    // the manager's list order.
    final List<ClashDEElement> elementList = RvClashManager.getInstance().getClashDEElements();
    final JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
    for (ClashDEElement elem : elementList) {
      final RvDEElement rvDEElement = elem.getElement();
      JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder().add("name", elem.getName()).add("id", rvDEElement.id()).
          add("type", rvDEElement.type()).add("operationType", "Clash").add("clashEnable", elem.isbIsParticipating()).add("threshold",
          elem.getThreshold());
      if (rvDEElement instanceof RvDEItemGroup) {
        final RvDEItemGroup grp = (RvDEItemGroup) rvDEElement;
        // A group without related transient data records its own path. Otherwise the transient
        // path is recorded.
        jsonObjectBuilder.add("sourceFile", grp.relatedTransientData() == null ? grp.path() : grp.getTransientPath().toString());
      }
      if (rvDEElement instanceof RvDEItem) {
        final RvDEItem item = (RvDEItem) rvDEElement;
        final RvTransientData relatedTransientData = item.getRelatedTransientData();
        // For items, sourceFile is written only when transient data is present, while classId is
        // always written.
        if (relatedTransientData != null) {
          jsonObjectBuilder.add("sourceFile", relatedTransientData.getPathFull().toString());
        }

        jsonObjectBuilder.add("classId", item.classId());
      }
      jsonArrayBuilder.add(jsonObjectBuilder.build());
    }
    jsonWriter.writeArray(jsonArrayBuilder.build());
  }

  /**
   * Returns a Map for a top-level object or a List for a top-level array. Any other first token,
   * including null for an empty file, throws IOException.
   */
  public static Object readJsonFromFile(String jsonFile) throws IOException {
    JsonFactory factory = new JsonFactory();
    try (JsonParser parser = factory.createParser(new File(jsonFile))) {
      JsonToken token = parser.nextToken();

      if (token == JsonToken.START_OBJECT) {
        // Parse un objet unique
        return parseJsonObject(parser);
      } else if (token == JsonToken.START_ARRAY) {
        // Parse une liste d'objets
        return parseJsonArray(parser);
      } else {
        throw new IOException("Le fichier JSON doit commencer par un objet ou un tableau.");
      }
    }
  }

  /**
   * Expects the parser to be just past START_OBJECT. Nested objects are tracked on objectStack
   * instead of by recursion, while arrays are handled by recursing into parseJsonArray. Each value
   * consumes the one pending field name, so fieldStack holds at most one name at a time. The loop
   * ends on the END_OBJECT that closes the root, leaving the parser on it. HashMap drops key
   * order, and a repeated key keeps the last value.
   */
  private static Map<String, Object> parseJsonObject(JsonParser parser) throws IOException {
    Map<String, Object> data = new HashMap<>();
    Deque<Map<String, Object>> objectStack = new ArrayDeque<>();
    Deque<String> fieldStack = new ArrayDeque<>();

    // Push the root object onto the stack
    objectStack.push(data);

    JsonToken token;
    // An END_OBJECT ends the loop only when the root is the only map left on the stack. Inner
    // END_OBJECT tokens only pop their own map.
    while ((token = parser.nextToken()) != JsonToken.END_OBJECT || objectStack.size() > 1) {
      if (token == JsonToken.END_OBJECT) {
        // Close the nested object
        objectStack.pop();
      } else if (token == JsonToken.FIELD_NAME) {
        String fieldName = parser.getCurrentName();
        fieldStack.push(fieldName);
      } else if (token == JsonToken.START_OBJECT) {
        Map<String, Object> nestedObject = new HashMap<>();
        String currentField = fieldStack.peek();
        if (currentField != null) {
          objectStack.peek().put(currentField, nestedObject);
          fieldStack.pop(); // Consume the field name
        }
        objectStack.push(nestedObject);
      } else if (token == JsonToken.START_ARRAY) {
        List<Object> array = parseJsonArray(parser);
        String currentField = fieldStack.peek();
        if (currentField != null) {
          objectStack.peek().put(currentField, array);
          fieldStack.pop(); // Consume the field name
        }
      } else {
        String currentField = fieldStack.peek();
        if (currentField != null) {
          // A JSON null is stored as a null value under its key, so containsKey is true and get
          // returns null.
          objectStack.peek().put(currentField, parseSimpleValue(parser, token));
          fieldStack.pop(); // Consume the field name
        }
      }
    }

    return data;
  }

  private static Object parseSimpleValue(JsonParser parser, JsonToken token) throws IOException {
    switch (token) {
      case VALUE_STRING:
        return parser.getValueAsString();
      case VALUE_NUMBER_INT:
        // Integers come back as Integer, Long or BigInteger, whichever is the smallest that fits.
        // null, and any other token, map to null.
        return parser.getNumberValue();
      case VALUE_NUMBER_FLOAT:
        // Floating-point numbers are read as double, so digits beyond double precision are lost.
        return parser.getValueAsDouble();
      case VALUE_TRUE:
      case VALUE_FALSE:
        return parser.getValueAsBoolean();
      default:
        return null;
    }
  }

  /**
   * Expects the parser to be just past START_ARRAY. It recurses for nested arrays and objects and
   * consumes everything through the matching END_ARRAY. Elements keep their order.
   */
  private static List<Object> parseJsonArray(JsonParser parser) throws IOException {
    List<Object> array = new ArrayList<>();
    JsonToken token;

    while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
      if (token == JsonToken.START_OBJECT) {
        array.add(parseJsonObject(parser));
      } else if (token == JsonToken.START_ARRAY) {
        array.add(parseJsonArray(parser));
      } else {
        array.add(parseSimpleValue(parser, token));
      }
    }

    return array;
  }

  /**
   * Writes json to path: creates file if need be
   *
   * @param <T>
   * @param destination File to write (will be overwritten if any)
   * @param object Input object
   *
   * @return true if file exists and was written properly, false otherwise
   *
   * @throws IOException stream or java errors
   */
  public static <T extends IJsonIO> boolean writeJson(Path destination, T object) throws IOException {
    // Creates the file if it is absent. A failure to create it is logged and returns false instead
    // of throwing. FileOutputStream then truncates any existing content.
    try {
      if (!Files.exists(destination)) {
        Files.createFile(destination);
      }
    } catch (IOException e) {
      Rvlog.logger.error(RvUtil.concat("An error occurred while creating the file: ", e.getMessage()));
      return false;
    }

    OutputStream os = new FileOutputStream(destination.toString());
    // The stream is closed by the JsonWriter inside writeJson(OutputStream, T).
    return writeJson(os, object);
  }

  public static <T extends IJsonIO> boolean writeJson(Path destination, Iterable<T> objects) throws IOException {
    try {
      if (!Files.exists(destination)) {
        Files.createFile(destination);
      }
    } catch (IOException e) {
      Rvlog.logger.error(RvUtil.concat("An error occurred while creating the file: ", e.getMessage()));
      return false;
    }
    // JsonWriter.close also closes this stream. The try-with-resources block closes it again,
    // which has no further effect.
    try (OutputStream os = new FileOutputStream(destination.toFile())) {
      return writeJson(os, objects);
    }
  }

  public static <T extends IJsonIO> boolean writeJson(OutputStream destination, T object) {
    try {
      Map<String, Object> properties = new HashMap<>(1);
      properties.put(JsonGenerator.PRETTY_PRINTING, true);
      // Closing the JsonWriter also closes the destination stream, so callers cannot write to it
      // afterwards.
      try (JsonWriter jsonWriter = Json.createWriterFactory(properties).createWriter(destination);) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // If the object reports failure, nothing is written, and the writer and destination are
        // still closed.
        if (object.writeJSON(builder) == false) {
          Rvlog.logger.error("Error writing json");
          return false;
        }
        jsonWriter.writeObject(builder.build());
        return true;
      }
    } catch (Exception e) {
      Rvlog.logger.error(e.getMessage());
    }
    return false;
  }

  public static <T extends IJsonIO> boolean writeJson(OutputStream destination, Iterable<T> objects) {
    try {
      Map<String, Object> properties = new HashMap<>(1);
      properties.put(JsonGenerator.PRETTY_PRINTING, true);
      try (JsonWriter jsonWriter = Json.createWriterFactory(properties).createWriter(destination);) {
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        for (IJsonIO object : objects) {
          JsonObjectBuilder builder = Json.createObjectBuilder();
          // The first object that reports failure ends the whole write with nothing written. An
          // empty iterable writes "[]".
          if (object.writeJSON(builder) == false) {
            return false;
          }
          jsonArrayBuilder.add(builder.build());
        }
        jsonWriter.writeArray(jsonArrayBuilder.build());
        return true;
      }
    } catch (Exception e) {
      Rvlog.logger.error(e.getMessage());
    }
    return false;
  }

  public static <T extends IJsonIO> T readJson(Path source, Class<T> topClass) throws IOException {
    // A missing file throws FileNotFoundException here. The stream is closed when readJsony closes
    // its JsonReader.
    InputStream is = new FileInputStream(source.toString());
    return readJsony(is, topClass);
  }

  /**
   * Returns an empty list when the file does not exist or when any exception occurs. Exceptions
   * are printed rather than thrown.
   */
  public static <T extends IJsonIO> List<T> readJsonArray(Path source, Class<T> topClass) {
    if (RvUtilFile.isExistingFile(source)) {
      String fileName = source.toAbsolutePath().toString();
      try (InputStream is = new FileInputStream(fileName);) {
        List<T> list = readJsonArray(is, topClass);
        return list;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return new ArrayList<>();
  }

  /**
   * The class needs an accessible no-argument constructor. Reflection failures are logged and
   * return null. JSON syntax errors are not among the caught exceptions, so they propagate. The
   * boolean returned by readJSON is ignored.
   */
  public static <T extends IJsonIO> T readJsony(InputStream source, Class<T> topClass) {
    try (JsonReader jsonReader = Json.createReader(source);) {
      Constructor<T> constructor = topClass.getDeclaredConstructor();
      T object = constructor.newInstance();
      JsonObject parsed = jsonReader.readObject();
      object.readJSON(parsed);
      return object;
    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
      Rvlog.logger.error(RvUtil.concat("Error creating clazz object - " + ex.getMessage()));
    }
    return null;
  }

  /**
   * Every element must be a JSON object, or getValuesAs fails with an exception that propagates.
   * If instantiation fails part way, the objects built before the failure are still returned.
   */
  public static <T extends IJsonIO> List<T> readJsonArray(InputStream source, Class<T> topClass) {
    List<T> list = new ArrayList<>();
    try (JsonReader jsonReader = Json.createReader(source);) {
      JsonArray jsonArray = jsonReader.readArray();
      for (JsonObject jsonObject : jsonArray.getValuesAs(JsonObject.class)) {
        T object = topClass.getDeclaredConstructor().newInstance();
        object.readJSON(jsonObject);
        list.add(object);
      }
    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
      Rvlog.logger.error(RvUtil.concat("Error creating clazz object - " + ex.getMessage()));
    }
    return list;
  }

  public static String[] linesOf(String text) {
    // Splits on "\n" or "\r\n". A lone "\r" is kept inside a line, trailing empty lines are
    // dropped by split, and "" gives one empty string.
    return text.split("\\r?\\n");
  }
}
