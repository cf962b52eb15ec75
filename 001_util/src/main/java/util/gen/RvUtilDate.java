/*
 * Date and duration helpers: named SimpleDateFormat patterns, strict parsing of strings against
 * several accepted patterns, formatting of the current time, and conversion of second or
 * millisecond counts into readable durations. Every formatter accessor builds a new
 * SimpleDateFormat per call, so no formatter instance is shared between callers or threads.
 * formatDefault, createDefaultFormat and getCurDateTimeString take their default pattern from one
 * static field, so changing that field changes all three. Durations are split into a days, hours,
 * minutes, seconds array by getTimeInDaysHoursMinutesSeconds, which getTimeElapsedString then
 * renders as text.
 */
package util.gen;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang3.time.DurationFormatUtils;

import rv3D.Nullable;

import util.logging.Rvlog;

public class RvUtilDate
{
    public static final String format_sorting =					"yyyy-MM-dd HH:mm:ss";		// lexicographic sorted order == chronological order [!]
    public static final String format_FR_sorting =				"dd-MM-yyyy HH:mm";
    public static final String format_FR_Short =					"dd.MM.yyyy HH:mm";
    public static final String format_FR_Long =					"dd.MM.yyyy HH:mm:ss";		//current format, WITH the seconds
    public static final String format_FR_Short_NoHours =	    "dd/MM/yyyy";
    /**
     * Two digits each for day, month and year, with no separators.
     */
    public static final String FORMAT_ID =						"ddMMyy";
    public static final String DATE_FORMAT =					"yyyy/MM/dd";
    /**
     * Uses hyphens instead of colons in the time part, so the result contains no colon or slash.
     */
    public static final String DATE_FILE_EU_LONG =				"dd-MM-yyyy HH-mm-ss";

    /**
     * Order matters: toDate tries each pattern in turn and returns the first successful parse.
     * toDate parses strictly, but SimpleDateFormat stops at the first unparsed character, so an
     * earlier, shorter pattern can match a longer string.
     */
    public static final String[] FORMATS = {    format_FR_Short,
                                                format_FR_Long,
                                                format_FR_Short_NoHours,
                                                format_sorting,
                                                DATE_FORMAT};


    /**
     * Mutable default pattern, read only through getDefaultFormatString; it starts as the long
     * French pattern with seconds.
     */
    protected static String s_sFormatLongDefault       =  format_FR_Long;
    public static String getDefaultFormatString() { return s_sFormatLongDefault; }

    /**
     * Table cell renderer that shows Date values in the dd-MM-yyyy HH:mm pattern, with
     * Date.toString as the tooltip. Any other value, null included, shows INVALID, with the
     * value's text, or null, as the tooltip.
     */
    public static class DateRenderer extends DefaultTableCellRenderer
    {
        @Override
        public void setValue(@Nullable Object value)
        {
            if (value instanceof Date d)
            {
                setText(RvUtilDate.getFormatSortingFR().format(d));
                setToolTipText(d.toString());
            }
            else
            {
                setText("INVALID");
                setToolTipText(Objects.toString(value));
            }
        }
    }


    public static String getFormattedCurrent(String sFormat)
    {
        Date date = new Date();
        SimpleDateFormat fmt = getFormat(sFormat);
        return fmt.format(date);
    }

    /**
     * Accepts a String, Date or Long and returns null for anything else, null included. An empty
     * string returns null without logging. A Date comes back as the same instance, and a Long is
     * read as milliseconds since the epoch.
     */
    @Nullable
    public static Date toDate(@Nullable Object obj)
    {
        if (obj instanceof String)
        {
            String parsingError = "";
            if (((String) obj).isEmpty()) return null;
            for (String sFormat : FORMATS)
            {
                SimpleDateFormat format = new SimpleDateFormat(sFormat);
                // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
                // rolling them into the next year.
                format.setLenient(false);
                try
                {
                    return format.parse((String) obj);
                }
                catch (ParseException e) { parsingError = e.getMessage(); }
            }
            // When no pattern matches, only the message from the last pattern tried, DATE_FORMAT,
            // is logged.
            Rvlog.logger.error(parsingError);
            return null;
        }
        else
        if (obj instanceof Date) { return (Date)obj; }
        else
        if (obj instanceof Long) { return new Date((Long)obj); }
        else
        return null;
    }

    /**
     * Each call returns a new instance; SimpleDateFormat keeps internal state while formatting, so
     * one instance must not be used from several threads at once.
     */
    public static SimpleDateFormat getFormat(String sFormat)
    {
        return new SimpleDateFormat(sFormat);
    }

    public static SimpleDateFormat getFormatLongFR()
    {
        return new SimpleDateFormat(format_FR_Long);
    }

    public static SimpleDateFormat getFormatShortFR()
    {
        return new SimpleDateFormat(format_FR_Short);
    }

    public static SimpleDateFormat getFormatSorting()
    {
        return new SimpleDateFormat(format_sorting);
    }

    /**
     * Day-first pattern with minutes but no seconds; DateRenderer uses it.
     */
    public static SimpleDateFormat getFormatSortingFR()
    {
        return new SimpleDateFormat(format_FR_sorting);
    }


    /*****************************************************************************************/
    /***********************  Date String Formatting *****************************************/
    /*****************************************************************************************/

    public static String getFormattedCurrent()
    {
        // Formats the current time with the current default pattern, as getCurDateTimeString does.
        Date date = new Date();
        return formatDefault(date);
    }

    public static String getDateSorting()
    {
        return getFormattedCurrent(format_sorting);
    }

    /**
     * @return getCurDateTimeString(format_FR_Long);
     */
    public static String getDateLongFR()
    {
        return getFormattedCurrent(format_FR_Long);
    }
    /**
     * @return getCurDateTimeString(format_FR_Short_NoHours);
     */
    public static String getDateShortNoHoursFR()
    {
        return getFormattedCurrent(format_FR_Short_NoHours);
    }
    /**
     * @return getCurDateTimeString(format_FR_Short);
     */
    public static String getDateShortFR()
    {
        return getFormattedCurrent(format_FR_Short);
    }

    public static SimpleDateFormat createDefaultFormat()
    {
        return new SimpleDateFormat(RvUtilDate.getDefaultFormatString());
    }

    public static String formatDefault(Date date)
    {
        SimpleDateFormat fmt =  createDefaultFormat();
        return fmt.format(date);
    }

    
    /*****************************************************************************************/
    /***********************  constructor  ***************************************************/
    /*****************************************************************************************/
    private RvUtilDate() {}
    

    /*****************************************************************************************/
    /***********************  Current Date Formatting  ***************************************/
    /*****************************************************************************************/
    public static String getCurDateTimeString()
    {
        return getCurDateTimeString(getDefaultFormatString());
    }

    public static String getCurDateTimeString(String format)
    {
        return getDateTimeString(getCurDateTime(), format);
    }

    public static Date getCurDateTime()
    {
        // The current instant, the same value new Date() gives.
        return Calendar.getInstance().getTime();
    }



    /*****************************************************************************************/
    /***********************  Date Formatting  ***********************************************/
    /*****************************************************************************************/


	public static long getTimeInMillis()
	{
		return System.currentTimeMillis();
    }


    /*****************************************************************************************/
    /***********************  Other Date Methods  ********************************************/
    /*****************************************************************************************/
    public static String getDateTimeString(Date aDate, String format)
    {
        // A null date yields an empty string rather than an exception.
        if (aDate==null) return "";
        DateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(aDate);
    }


    /**
     * Parses with the default locale; on failure it logs and returns null, so callers must check
     * the result. Unlike toDate, it keeps SimpleDateFormat's default lenient mode.
     */
    public static Date getFromString(String dateStr, String formatStr)
    {
        DateFormat format = new SimpleDateFormat(formatStr, Locale.getDefault());
        Date date = null;
        try { date = format.parse(dateStr); }
        catch (ParseException e) { Rvlog.logger.error("RvUtilDate::getFromString : date '"+ dateStr +"' couldn't be processed (wrong format "+ formatStr + "?"); }
        return date;
    }


    public static double daysBetween(Date d1, Date d2)
    {
        return (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24);
    }

    /**
     * Formats a duration given in seconds; negative values become zero. Under one day it gives
     * HH:mm:ss, so 3725 gives 01:02:05. Under two days it uses the singular word, so 90061 gives 1
     * jour 01:01:01, and longer durations use the plural. Because d is in the pattern, hours stay
     * below 24.
     */
    public static String getTimeShortString(long seconds)
    {
        String pat              = "HH:mm:ss";
        String pat_jour         = "d 'jour' HH:mm:ss";
        String pat_jours        = "d 'jours' HH:mm:ss";

        if (seconds < 0) { seconds = 0; }
        long milisec = seconds * 1000;

        String tstr = "";
        if (seconds < 3600 * 24)
        {
            tstr = DurationFormatUtils.formatDuration(milisec, pat, true);
        }
        else
        if (seconds < 2 * 3600 * 24)
        {
            tstr = DurationFormatUtils.formatDuration(milisec, pat_jour, true);
        }
        else
        {
            tstr = DurationFormatUtils.formatDuration(milisec, pat_jours, true);
        }

        return tstr;
    }

    public static String getTimeElapsedShortString(long timeStart)
    {
        long seconds = getTimeElapsedSeconds(timeStart);
        return getTimeShortString(seconds);
    }


    /**
     * Splits seconds into [days, hours, minutes, seconds] by repeated division. For 93784: the
     * remainder by 60 is 4 s; 1563 min leaves 3 min; 26 h leaves 2 h and 1 day, giving [1, 2, 3,
     * 4]. Days are not capped.
     */
    public static long[] getTimeInDaysHoursMinutesSeconds(long timeInSeconds)
    {
        long[] diff = new long[4];
        diff[3] = (timeInSeconds >= 60 ? timeInSeconds % 60 : timeInSeconds); // sec
        diff[2] = (timeInSeconds = (timeInSeconds / 60)) >= 60 ? timeInSeconds % 60 : timeInSeconds; // min
        diff[1] = (timeInSeconds = (timeInSeconds / 60)) >= 24 ? timeInSeconds % 24 : timeInSeconds; // hours
        diff[0] = (timeInSeconds / 24); // days
        return diff;
    }



    /**
     * Expects the four-element array from getTimeInDaysHoursMinutesSeconds. Zero parts are skipped
     * and each kept part starts with a space, so [1, 2, 0, 1] gives " 1 day 2 hours 1 second". An
     * all-zero array gives 0ms.
     */
    public static String getTimeElapsedString(long[] diff)
    {
        String[] desc = { " day", " hour", " minute", " second" };
        StringBuilder out = new StringBuilder (100);
        for (int i = 0; i < desc.length; i++)
        {
            if (diff[i] > 0)
            {
                out.append (" " + diff[i] + desc[i] + getPluralSuffix (diff[i]));
            }
        }

        // edge case: we get an empty string often when the process is instant
        if (out.length () == 0)
        {
            out.append ("0ms");
        }

        return out.toString ();
    }

    /**
     * Returns an empty suffix only for exactly 1, so 0 takes the plural.
     */
    public static String getPluralSuffix(long amount)
    {
        return (amount != 1 ? "s" : "");
    }


    /**
     * Get a nicely formated string for how long a particular event took.
     *
     * @param timeMilliStart - in milliseconds
     * @return A nicely formatted timestamp
     */
    public static String getTimeElapsedString(long timeMilliStart)
    {
        long[] diff = getTimeElapsed(timeMilliStart);
        return getTimeElapsedString(diff);
    }

    /**
     * Takes an elapsed time, not a start time. Milliseconds are truncated to whole seconds, so
     * 1999 gives " 1 second" and anything under 1000 gives 0ms.
     */
    public static String displayElapsedString(long milliElapsed)
    {
        long[] diff = getTimeInDaysHoursMinutesSeconds((long)(milliElapsed / 1000.0f));
        return getTimeElapsedString(diff);
    }


    public static long getTimeElapsedSeconds(long timeStart)
    {
        // Rounds Rvlog's elapsed seconds since timeStart to the nearest whole second.
        return Math.round (Rvlog.getTimeSpan_seconds(timeStart));
    }

    public static long[] getTimeElapsed(long timeStart)
    {
        long diffInSeconds = getTimeElapsedSeconds (timeStart) + 0;
        return getTimeInDaysHoursMinutesSeconds (diffInSeconds);
    }

    public static String nanoelapsed(long start, long end)
    {
        final long duration = end - start;
        return (int)(duration * 0.000001) + "." + (duration - (1e6 * (int)(duration * 0.000001)));
    }

	/**
	 * Despite the name, returns HH:mm:ss text for the time elapsed since timeStart, given in
	 * milliseconds. A start in the future is clamped to zero. With no day token, hours are not
	 * capped, so 25 hours gives 25:00:00.
	 */
	public static String getTimeSpan_seconds(long timeStart)
	{
		long stop = getTimeInMillis();

		// Formats the elapsed duration as hours, minutes and seconds, independent of the time zone.
		long milis = Math.max(0, stop - timeStart);

		return DurationFormatUtils.formatDuration(milis, "HH:mm:ss");
	 }



    /**
     * Reformats a date string using java.time patterns; on a parse failure it logs and returns an
     * empty string. Only parse errors are caught, so the destination pattern must use only fields
     * that the source pattern provides.
     */
    public static String getDateToFormat(String date, String srcFormat, String destFormat)
    {
        DateTimeFormatter src  = DateTimeFormatter.ofPattern(srcFormat);
        DateTimeFormatter dest = DateTimeFormatter.ofPattern(destFormat);
        try
        {
            return dest.format(src.parse(date));
        }
        catch (DateTimeParseException e)
        {
            Rvlog.logger.error("The expected source format '{0}' was not respected for the date '{1}'",srcFormat,date);
            return "";
        }
    }

    /**
     * Returns the current time shifted by the given number of days, negative for the past;
     * Calendar.add carries over month and year boundaries.
     */
    public static Date getCalendarDelay(int days)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, days);
        return c.getTime();
    }


}
