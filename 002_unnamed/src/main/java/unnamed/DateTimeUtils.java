/*
 * Formats and parses dates, times and durations, backed by a table of pattern and message strings
 * that the static initializer fills before any public field is read. Every formatting call builds
 * a fresh SimpleDateFormat, so no formatter instance is shared between calls or threads.
 * Date-to-text helpers either take an explicit pattern or go through defaultPattern via
 * createDefaultFormat, while the duration helpers turn seconds or milliseconds into a {days,
 * hours, minutes, seconds} array and then into text. Parse failures are logged through Log.Logger2
 * and answered with null or an empty string instead of an exception.
 */
package unnamed;

import rv3D.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Utility class for date, time, and duration formatting.
 */
public class DateTimeUtils {

    /**
     * Shared string table with 25 slots; the pattern fields, the unit labels and the log messages
     * are all read from fixed indexes in it, so the slot order must stay in step with those
     * indexes.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[25];
        // The first packed block fills slots from index 0, and the returned count is where the
        // second block starts writing, so the two blocks land back to back in one table.
        int count = unpack("", 98, decoded, 0);
        unpack("", 23, decoded, count);
        strings = decoded;
        // These assignments must come after the table is filled, because every pattern field is
        // read from it.
        dateTimePattern = strings[13];
        datePattern = strings[17];
        timePattern = strings[1];
        shortDatePattern = strings[8];
        monthPattern = strings[15];
        yearPattern = strings[10];
        hourPattern = strings[9];
        isoPattern = strings[22];
        // toDate tries these entries in this order as parse patterns, and the first pattern that
        // succeeds decides the result.
        unitSuffixes = new String[]{strings[20], strings[8], strings[23], strings[21], strings[0]};
        defaultPattern = strings[8];
    }

    public static String getDefaultPattern() { return defaultPattern; }
    /**
     * Not final, so code in the package can replace it, which changes the output of
     * createDefaultFormat, formatDate and currentFormatted from then on.
     */
    protected static String defaultPattern;
    public static final String[] unitSuffixes;
    public static final String shortDatePattern;
    public static final String monthPattern;
    public static final String yearPattern;
    public static final String hourPattern;
    public static final String isoPattern;
    public static final String datePattern;
    public static final String dateTimePattern;
    public static final String timePattern;

    private DateTimeUtils() { // 私有构造函数
    }

    /**
     * Formats the current instant with the given pattern, using a new formatter on each call.
     */
    public static String formatNow(String formatted) {
        Date d = new Date();
        SimpleDateFormat dd = createFormat(formatted);
        return dd.format(d);
    }

    /**
     * 将输入值转换为 Date 对象。
     *
     * @param value 输入值（支持 String、Date 或 Long）
     * @return 转换后的 Date 对象，无法转换时返回 null
     */
    public static @Nullable Date toDate(@Nullable Object value) {
        if (value instanceof String) {
            String strValue = (String) value;
            if (strValue.isEmpty()) {
                return null;
            }
            // Only the message of the last failed pattern is kept, so the log shows why the final
            // pattern failed and not the earlier ones.
            String lastError = "";
            for (String format : unitSuffixes) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    // SimpleDateFormat.parse(String) reads from the start of the text and can
                    // succeed without using all of it, so an earlier, shorter pattern can win over
                    // a later, fuller one.
                    return sdf.parse(strValue);
                } catch (ParseException e) {
                    lastError = e.getMessage();
                }
            }
            Log.Logger2.error(lastError);
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Long) {
            // A Long is taken as milliseconds since the epoch; other number types such as Integer
            // fall through to null.
            return new Date((long) value);
        }
        return null;
    }

    /**
     * Creates a SimpleDateFormat for the given pattern.
     *
     * @return SimpleDateFormat for the pattern
     */
    public static SimpleDateFormat createFormat(String formatted) {
        return new SimpleDateFormat(formatted);
    }

    /**
     * Uses a pattern slot that no other member of this class reads.
     */
    public static SimpleDateFormat createTimestampFormat() {
        String DATE_WITHOUT_TIME = strings[12];
        return new SimpleDateFormat(DATE_WITHOUT_TIME);
    }

    /**
     * Uses the same pattern as timePattern.
     */
    public static SimpleDateFormat createDateOnlyFormat() {
        String DATE_WITHOUT_TIME = strings[1];
        return new SimpleDateFormat(DATE_WITHOUT_TIME);
    }

    /**
     * Uses the same pattern as dateTimePattern.
     */
    public static SimpleDateFormat createTimeFormat() {
        return new SimpleDateFormat(strings[13]);
    }

    public static SimpleDateFormat createZoneFormat() {
        String DATE_FORMAT_NOW = strings[24];
        return new SimpleDateFormat(DATE_FORMAT_NOW);
    }

    public static String currentDateText() {
        Date date = new Date();
        return formatDate(date);
    }

    public static String dateTimeNow() {
        return formatNow(dateTimePattern);
    }

    public static String dateNow() {
        return formatNow(shortDatePattern);
    }

    public static String yearNow() {
        return formatNow(yearPattern);
    }

    public static String timeNow() {
        return formatNow(timePattern);
    }


    public static SimpleDateFormat createDefaultFormat() {
        SimpleDateFormat sdf = createFormat(getDefaultPattern());
        return sdf;
    }

    public static String formatDate(long millis) {
        return formatDate(new Date(millis));
    }

    /**
     * Reads defaultPattern at call time, so a replaced default applies to later calls.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat sdf = createDefaultFormat();
        return sdf.format(date);
    }


    /** 以默认格式获取当前时间 */
    public static String currentFormatted() {
        return formatNowWith(getDefaultPattern());
    }

    /** 以指定格式获取当前时间 */
    public static String formatNowWith(String format) {
        return formatDateWith(currentDate(), format);
    }

    /** 获取当前时间 */
    public static Date currentDate() {
        return Calendar.getInstance().getTime();
    }

    /** 获取当前时间戳（毫秒数） */
    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 以格式将date转成String
     */
    public static String formatDateWith(Date date, String format) {
        // A null date gives an empty string instead of an exception.
        return date == null ? "" : createFormat(format).format(date);
    }

    /**
     * 以格式将String转成date
     */
    public static Date parseDate(String date, String format) {
        // The parse uses the default locale, which matters for patterns with month or weekday
        // names.
        SimpleDateFormat dd = new SimpleDateFormat(format, Locale.getDefault());
        try {
            return dd.parse(date);
        } catch (ParseException e) {
            // The message is built from two table strings around the failed text and its pattern,
            // and the method then returns null.
            Log.Logger2.error(strings[3] + date + strings[14] + format + "");
            return null;
        }
    }

    /** Milliseconds in a day. */
    private static final long DAYS_IN_MS = 86400000;

    /**
     * Calculates days difference between two dates.
     *
     * @param date1 Date 1
     * @param date2 Date 2
     * @return days differences
     */
    public static double daysBetween(Date date1, Date date2) {
        long time1 = date1.getTime();
        long time2 = date2.getTime();

        // Integer division truncates toward zero before the result is widened to double, so 36
        // hours apart gives 1.0 and −36 hours gives −1.0; the result is negative when date2 is
        // earlier.
        long diff = (time2 - time1) / DAYS_IN_MS;
        return diff;
    }

    /**
     * Formats a duration given in seconds, picking the pattern by its length.
     */
    public static String formatDuration(long durationSeconds) {
        // Three patterns are picked by length: under 86400 seconds (one day), under 172800 seconds
        // (two days), and everything longer.
        String DURATION_FORMAT_3 = strings[2], DURATION_FORMAT_2 = strings[18], DURATION_FORMAT_1 = strings[19];
        // Negative input is clamped to zero, so the shortest pattern is used and it shows a zero
        // duration.
        if (durationSeconds < 0) {
            durationSeconds = 0;
        }
        long durationMillis = durationSeconds * 1000L;

        // Less than a day
        if (durationSeconds < 86400L) {
            // The last argument pads fields with zeros; for example, 90000 seconds (25 hours)
            // skips this branch and uses the second pattern.
            return DurationFormatUtils.formatDuration(durationMillis, DURATION_FORMAT_3, true);
        }

        // Less than 2 days
        if (durationSeconds < 172800L) {
            return DurationFormatUtils.formatDuration(durationMillis, DURATION_FORMAT_2, true);
        }

        // 2 days or more
        return DurationFormatUtils.formatDuration(durationMillis, DURATION_FORMAT_1, true);
    }

    public static String formatElapsed(long millisecondsElapsed) {
        // The seconds are rounded, not truncated, before formatting, so the same millisecond value
        // can format differently here than in formatMillisAsDuration.
        long durationSeconds = roundMillis(millisecondsElapsed);
        return formatDuration(durationSeconds);
    }

    /**
     * @param durationSeconds duration in seconds
     * @return {days,hours,minutes,seconds}
     */
    public static long[] splitSeconds(long durationSeconds) {
        // Seconds
        long seconds = durationSeconds < 60L ? durationSeconds
            : durationSeconds % 60L;

        // Minutes
        long remainingMinutes = durationSeconds / 60L;
        // For non-negative input each ternary gives the same result as a plain modulo; for
        // example, 3725 seconds gives seconds 5, 62 minutes giving minutes 2, and 1 hour, which is
        // {0, 1, 2, 5}.
        long minutes = remainingMinutes < 60L ? remainingMinutes
            : remainingMinutes % 60L;

        // Hours
        long remainingHours = remainingMinutes / 60L;
        long hours = remainingHours < 24L ? remainingHours
            : remainingHours % 24L;

        // Days
        long days = remainingHours / 24L;
        // Days are not capped, so 90061 seconds gives {1, 1, 1, 1} and 200000 seconds gives {2, 7,
        // 33, 20}.
        long[] ret = {days, hours, minutes, seconds};
        return ret;
    }

    /**
     * @param durations {days,hours,minutes,seconds}
     * @return the non-zero parts joined with their units
     */
    public static String joinDurationParts(long[] durations) {
        // The array has four unit labels matched by position to days, hours, minutes and seconds,
        // so durations needs at least four entries.
        String[] secondUnits = new String[]{strings[6], strings[5], strings[16],
            strings[11]};
        StringBuilder builder = new StringBuilder(100);
        for (int i = 0; i < secondUnits.length; i++) {
            // Zero and negative parts are skipped, and each printed part starts with a space, so a
            // non-empty result always begins with a space.
            if (durations[i] > 0) {
                builder.append(" " + durations[i] + secondUnits[i]
                    + pluralSuffix(durations[i]));
            }
        }

        // Fallback text when every part is zero
        if (builder.length() == 0) {
            // Used when no part is positive, for example {0, 0, 0, 0}.
            builder.append(strings[4]);
        }
        return builder.toString();
    }

    /**
     * @param number the value of a duration part
     * @return the suffix appended after the part's unit
     */
    public static String pluralSuffix(long number) {
        return number == 1 ? "" : "";
    }

    public static String durationFromMillis(long millisecondsElapsed) {
        long[] parts = splitMillis(millisecondsElapsed);
        return joinDurationParts(parts);
    }

    /** @return the elapsed milliseconds as rounded seconds */
    public static long roundMillis(long millisecondsElapsed) {
        float fSeconds = Log.toSeconds(millisecondsElapsed);
        // Math.round on a float rounds half up to the nearest long.
        long secondsElapsed = Math.round(fSeconds);
        return secondsElapsed;
    }

    /**
     * @param millisecondsElapsed elapsed time in milliseconds
     * @return {days,hours,minutes,seconds}
     */
    public static long[] splitMillis(long millisecondsElapsed) {
        long durationSeconds = roundMillis(millisecondsElapsed);
        // Rounding comes first, so 59600 ms becomes 60 seconds and splits to {0, 0, 1, 0}.
        long[] parts = splitSeconds(durationSeconds + 0);
        return parts;
    }

    /** Convert milliseconds to readable duration */
    public static String formatMillisAsDuration(long milliseconds) {
        float fSeconds = milliseconds / 1000f;

        // The cast truncates, so 1999 ms gives 1 second here, while durationFromMillis rounds
        // through roundMillis instead.
        long durationSeconds = (long) fSeconds;

        // Divide duration into parts
        long[] parts = splitSeconds(durationSeconds);

        return joinDurationParts(parts);
    }

    public static String elapsedText(long originNanos, long newNanos) {
        long diffNanos = newNanos - originNanos;
        double s = 1e-6 * diffNanos;
        int si = (int) s;
        double mi = diffNanos - 1e6 * si;
        String text = si + "" + mi;
        return text;
    }

    public static String timeAgo(long ms) {
        int d = 3600000;
        // Subtracts the given milliseconds and a further 3600000 (one hour) from the current time,
        // then formats that instant as a time of day in the default locale and time zone.
        final long elaspedMs = currentMillis() - ms - d;
        Date dateTime = new Date(elaspedMs);
        String text = DateFormat.getTimeInstance().format(dateTime);
        return text;
    }


    public static String reformatDate(String text, String f1, String f2) {
        // Bad pattern text makes ofPattern throw IllegalArgumentException, which is not caught
        // here.
        DateTimeFormatter parser = DateTimeFormatter.ofPattern(f1);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(f2);
        try {
            // Only DateTimeParseException is handled; if f2 asks for fields that f1 did not parse,
            // the DateTimeException from format reaches the caller.
            String formatted = formatter.format(parser.parse(text));
            return formatted;
        } catch (DateTimeParseException ex) {
            // Logs using a table message with f1 and the input text as arguments, then returns an
            // empty string.
            Log.Logger2.error(strings[7], f1, text);
            return "";
        }
    }

    /**
     * @return date
     */
    public static Date dateAfterDays(int count) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // A negative count moves back in time, and Calendar.add carries across month and year
        // ends, so adding 1 day to January 31 gives February 1.
        cal.add(Calendar.DAY_OF_MONTH, count);
        Date date = cal.getTime();
        return date;
    }

    /**
     * Decodes a packed block of length-prefixed segments into {@code out} from index {@code count};
     * the first segment has an implied length of 10.
     *
     * @return the index after the last stored string
     */
    private static int unpack(String packed, int key, String[] out, int count) {
        // The first segment is always 10 characters; after each segment one character gives, by
        // its char code, the length of the next one, and the loop ends when pos reaches the end of
        // packed.
        int pos = 0;
        int length = 10;
        while (true) {
            // count rises by one for each segment, so out must have room for every segment of this
            // block starting at the given index.
            out[count++] = decodeLocal(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length()) {
                return count;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    static private String decodeLocal(String encodedString, int key) {
        char[] chars = encodedString.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each character is XORed with key combined with one of seven fixed values picked by
            // its position modulo 7, so decoding with the same key undoes the encoding.
            chars[i] ^= (key ^ switch (i % 7) {
                case 0 -> '<';
                case 1 -> '(';
                case 2 -> 22;
                case 3 -> '#';
                case 4 -> 'M';
                case 5 -> '7';
                default -> ',';
            });
        }
        // Interning makes the decoded strings canonical, so equal table entries share one
        // instance.
        return new String(chars).intern();
    }
}
