package util.text;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class RvUtilText {

    public static final String STRING_EMPTY = "";

    /**
     * Protected constructor, only for subclasses.
     */
    protected RvUtilText() {
    }


    /**
     * return a string array with 2 objects: 1) The part of the string prior to the delimiter 2) The delimiter and the rest of the string.
     */
    public static String[] splitOneCaseSensitive(String originalTxt, String separatorTxt, boolean excludeSeparator) {
        String[] vReturn = new String[2];
        vReturn[0] = "";
        vReturn[1] = "";
        // On null or empty input both parts are empty, so callers never have to null-check the
        // array elements.
        if (RvUtil.isNullOrEmpty(originalTxt)) {
            return vReturn;
        }
        // With no separator given, or none found, the whole text stays in part 0 and part 1 stays
        // empty.
        vReturn[0] = originalTxt;
        if (RvUtil.isNullOrEmpty(separatorTxt)) {
            return vReturn;
        }
        int index;

        if ((index = originalTxt.indexOf(separatorTxt, 0)) != -1) {
            vReturn[0] = originalTxt.substring(0, index);
            vReturn[1] = originalTxt.substring(index);
            if (excludeSeparator) {
                // When the separator ends the text, excluding it leaves part 1 empty rather than
                // going out of range.
                if ((index + separatorTxt.length()) < originalTxt.length()) {
                    vReturn[1] = originalTxt.substring(index + separatorTxt.length());
                } else {
                    vReturn[1] = "";
                }
            }
        }
        return vReturn;
    }

    /**
     * return a string array with 2 objects: 1) The part of the string prior to the delimiter 2) The delimiter and the rest of the string.
     */
    public static String[] splitOne(String originalTxt, String separatorTxt, boolean excludeSeparator) {
        String[] vReturn = new String[2];
        vReturn[0] = "";
        vReturn[1] = "";
        int index;
        if (RvUtil.isNullOrEmpty(originalTxt)) {
            return vReturn;
        }
        // The search runs on lower-cased copies, but the substrings are cut from the original, so
        // the result keeps the original case. The indexes only line up if lower-casing does not
        // change the string length.
        String originalLow = originalTxt.toLowerCase();
        vReturn[0] = originalTxt;//in case of no separator
        if (RvUtil.isNullOrEmpty(separatorTxt)) {
            return vReturn;
        }
        String separatorLow = separatorTxt.toLowerCase();

        if ((index = originalLow.indexOf(separatorLow, 0)) != -1) {
            vReturn[0] = originalTxt.substring(0, index);
            vReturn[1] = originalTxt.substring(index);
            if (excludeSeparator) {
                if ((index + separatorTxt.length()) < originalTxt.length()) {
                    vReturn[1] = originalTxt.substring(index + separatorTxt.length());
                } else {
                    vReturn[1] = "";
                }
            }
        }
        return vReturn;
    }


    /**
     * Return the String, surrounded with quotes. List of conditions: 1) If the input is NULL or empty return an empty quoted string (\"\") to be certain that the caller always gets a valid quoted-string. 2) If the input (trimmed) doesnt contain any spaces, we return it unchanged 3) If input has outer quotes then its already what we want, return it unchanged 4) At this point we know for sure that it has a space, and does not have outer
     * quotes, so we escape all inner quotes (never twice) so that we still have a valid/savable string, and add the outer quotes.
     *
     * @param sSuspect The text to quote
     * @return The quoted text
     */
    public static String getSurroundedQuotes(String sSuspect) {
        // 1)
        if (RvUtil.isNullOrEmpty(sSuspect)) {
            return "\"\"";
        }
        // The text is trimmed before the space check, so input with only leading or trailing
        // spaces is returned trimmed and unquoted.
        sSuspect = sSuspect.trim();
        // 2)
        if (!sSuspect.contains(" ")) {
            return sSuspect;

        }
        boolean bHasOuterQuotes = sSuspect.startsWith("\"") && sSuspect.endsWith("\"");
        // 3)
        if (bHasOuterQuotes) {
            return sSuspect;

        }
        /*
         * It must be properly escaped (we only resolve back the quotes, we never escape quotes twice)
         */
        if (sSuspect.contains("\"")) {
            // Already escaped quotes are first turned back into plain quotes and then all of them
            // are escaped. For example, a\"b and a"b both become a\"b, so nothing is escaped
            // twice.
            sSuspect = sSuspect.replace("\\\"", "\"");
            sSuspect = sSuspect.replace("\"", "\\\"");
        }

        // 4)
        if (!sSuspect.startsWith("\"") || !sSuspect.endsWith("\"")) {
            sSuspect = "\"" + sSuspect + "\"";
        }
        return sSuspect;

    }


    /**
     * Wrap the given body text into an HTML and BODY root, optionally in a strong element.
     *
     * @param sBody   The text you want to display in the body
     * @param bStrong bStrong true to make it really strong, false for normal level
     * @return The string
     */
    public static String wrapHTML(String sBody, boolean bStrong) {
        String cr = RvConfiguration.DELIM_LINE;
        StringBuilder text = new StringBuilder();
        text.append("<HTML>");
        text.append(cr + "<BODY>");
        if (bStrong) {
            text.append(cr + "<strong>");
        }
        text.append(sBody);
        if (bStrong) {
            text.append("</strong>");
        }
        text.append(cr + "</BODY>");
        text.append(cr + "</HTML>");
        return text.toString();
    }

    /**
     * Always return a name that is available in the given list
     *
     * @param sName  The desired name (even if null or empty, we always return a valid name)
     * @param vNames The list of names that you already have used and hence are not allowed any more
     * @return The best choice. You have to reserve it, we will NOT do that for you.
     */
    @NoDiscard
    public static String getUniqueName(@Nullable String sName, Set<String> vNames) {
        // A null or empty name is replaced by "_", so the result is never empty.
        String sNew = RvUtil.isNullOrEmpty(sName) ? "_" : sName;
        // if it already ends with some numbers, we isolate those numbers, so the base name is the text without the numbers
        // and we count on from the number already used
        AtomicInteger val = new AtomicInteger(1);
        // Counting continues from any trailing number. For example, "box3" with "box3" taken gives
        // base "box" and tries "box3" again, then "box4". With no trailing digits the counter
        // starts at 1, so "box" becomes "box1".
        final String sBase = RvUtilText.trimTrailingDigits(sNew, val);
        int i = val.get();
        while (vNames.contains(sNew)) {
            sNew = String.format("%s%d", sBase, i);
            i++;
        }
        return sNew;
    }

    /**
     * Get the terminal number for the given suspect input. It only searches for a digit-only pattern at the end of the input.
     *
     * @param sToTrim The suspect string where we will trim away the numbers at the end.
     * @param val     A modifiable integer, receives the trailing number if there is one.
     * @return The base name with no trailing numbers. Can be null if input was null. Can be "" if input was all numbers.
     */
    @NoDiscard
    @Nullable
    public static String trimTrailingDigits(@NotNull String sToTrim, @Nullable AtomicInteger val) {
        // This check stays in place despite the @NotNull annotation, so a null argument returns
        // null instead of throwing.
        if (sToTrim == null) {
            return null;
        }
        int i = sToTrim.length();
        while (i > 0 && Character.isDigit(sToTrim.charAt(i - 1))) {
            i--;
        }
        String sVal = sToTrim.substring(i);
        if (i == sToTrim.length()) {
            return sToTrim; // no digits
        }
        if (val != null) {
            // A very long digit run overflows int and throws NumberFormatException.
            val.set(new Integer(sVal));
        }
        return sToTrim.substring(0, i);
    }

    /**
     * Does NOT affect the inner content
     * Uses StringUtils.stripStart
     *
     * @param sID The text to strip
     * @param ch  the char to strip, we convert to string for StringUtils so that using in code is not awkward
     * @return string without that char in the beginning
     */
    public static String stripStart(String sID, char ch) {
        return StringUtils.stripStart(sID, String.valueOf(ch));
    }

    /**
     * remove the outer spaces.
     */
    public static List<String> stripAll(List<String> vStrings) {
        List<String> vListTrimmed = new ArrayList<>(vStrings.size());
        // A null element throws NullPointerException; the result is a new list and the input list
        // is not changed.
        for (int i = 0; i < vStrings.size(); i++) {
            vListTrimmed.add(vStrings.get(i).trim());
        }
        return vListTrimmed;
    }

    /**
     * If there is a cDelimRegEx, return the part AFTER the (last delimiter), else return the original.
     *
     * @return The second part if there is a delimiter, else the original.
     */
    public static String trimBeforeLast(@NotNull String sVal, @NotNull char cDelimRegEx) {
        // The split drops a trailing empty part, so for "a.b." with '.' this returns "b" rather
        // than an empty string.
        String[] tmpSplit = split(sVal, cDelimRegEx);
        if (tmpSplit.length == 0) {
            return sVal;
        }
        return tmpSplit[tmpSplit.length - 1];
    }

    /**
     * If original had no delimiter, we return it unchanged. Else we stop when we have the delimiter. Example:
     * <ul>
     *   <li>input=aa, delimiter=xx -> result=aa</li>
     *   <li>input=abcdef, delimiter=d -> result=abc</li>
     * </ul>
     * @param sVal The text
     * @param sDelim The delimiter
     * @return The trimmed part before the first occurrence of delimiter, original if there is NO delimiter, empty string if delim is first character.
     */
    public static String trimAfterFirst(@NotNull String sVal, @NotNull String sDelim) {
        if (sVal.contains(sDelim)) { // good
            // Passing -1 keeps trailing empty parts. Only the first part is used, and it is
            // trimmed, so "ab cd" with delimiter "cd" gives "ab".
            sVal = sVal.split(Pattern.quote(sDelim), -1)[0].trim();
        }
        return sVal;
    }

    public static String[] split(String input, char cDelimRegEx) {
        return split(input, cDelimRegEx, 0);
    }
    /**
     * Splits the input at every occurrence of the given char, without using a regex.
     *
     * @param input The text to split
     * @param cDelimRegEx The delimiter char
     * @param iLimit if positive, stop splitting once iLimit-1 parts are collected. If not negative, a trailing empty part is dropped.
     * @return The parts
     */
    public static String[] split(String input, char cDelimRegEx, int iLimit) {
        List<String> parts = new ArrayList<>();
        int startIndex = 0;

        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == cDelimRegEx) {
                // A delimiter at index 0 adds a leading empty part; empty parts in the middle are
                // kept too.
                parts.add(input.substring(startIndex, i));
                startIndex = i + 1;
                // Once the limit is reached, the rest of the string, including later delimiters,
                // becomes the last part. For example, "a,b,c" with limit 2 gives "a" and "b,c".
                if (iLimit>0 && iLimit-1 == parts.size()) {
                    break;
                }
            }
        }

        // Add the remaining part of the string
        parts.add(input.substring(startIndex));
        int ilast = parts.size() - 1;
        // For a zero or positive limit a trailing empty part is dropped, so splitting "" gives an
        // empty array and "a," gives just "a".
        if (iLimit >= 0 && !parts.isEmpty() && parts.get(ilast).isEmpty()) {
            parts.remove(ilast);
        }

        return parts.toArray(new String[0]);
    }

    /**
     * Add ellipsis in the middle of the string if its too long.
     *
     * @param strToShorten The string to shorten
     * @param iMaxChars The maximum number of characters
     */
    public static String shorten(String strToShorten, int iMaxChars) {
        if (strToShorten == null) {
            return "null";
        }
        final int iLenTotal = strToShorten.length();
        // A null input returns the text "null" for display; a string that already fits is returned
        // unchanged.
        if (iMaxChars >= iLenTotal) {
            return strToShorten;

        }
        // e.g. start and 3 dots + end
        final int iKeep = Math.max(0, (iMaxChars / 2) - 2); // can be minus, so we clamp to zero
        return strToShorten.substring(0, iKeep) + "..." + strToShorten.substring(iLenTotal - iKeep, iLenTotal);
    }

    /**
     * Computes the length of the sequence in UTF-8 bytes.
     *
     * @param sequence the sequence
     * @return the length of the encoded sequence, in bytes.
     */
    public static int lengthUTF8(CharSequence sequence) {
        int count = 0;
        for (int i = 0, len = sequence.length(); i < len; i++) {
            char ch = sequence.charAt(i);
            // These thresholds match the UTF-8 byte lengths for 1, 2 and 3 byte characters.
            if (ch <= 0x7F) {
                count++;
            } else if (ch <= 0x7FF) {
                count += 2;
            } else if (Character.isHighSurrogate(ch)) {
                count += 4;
                ++i;
            } else {
                count += 3;
            }
        }
        return count;
    }

    /**
     * Indentation with 2 spaces per level.
     *
     * @return The indentation
     */
    public static String getIndent(int iLevel) {
        return getIndent(iLevel, 2);
    }

    public static String getIndent(int iLevel, int iSpacesPerTab) {
        // A negative level makes repeat throw IllegalArgumentException.
        return iLevel == 0 ? "" : " ".repeat(iSpacesPerTab * iLevel);

    }

    public static String getIndentLine(int iLevel) {
        // The indent starts with a newline so it can be placed directly in front of nested text.
        return iLevel == 0 ? "" : "\n" + getIndent(iLevel, 2);

    }

    /**
     * @param sText   The text to write into the file
     * @param fileOut The target file
     * @return True if we were successful
     */
    public static boolean writeToFile(@NotNull String sText, @NotNull File fileOut) {
        // The file is created or truncated, and the default platform charset is used. Write errors
        // are not reported here, because PrintStream swallows them.
        try (PrintStream out = new PrintStream(new FileOutputStream(fileOut))) {
            out.print(sText);
            return true;
        } catch (FileNotFoundException fex) {
            Rvlog.logger.error(Rvlog.toString(fex));
            return false;
        }
    }

}
