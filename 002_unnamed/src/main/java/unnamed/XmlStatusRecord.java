/*
 * Moves a completion status, a date and a note to and from attributes of a DOM element. fromXml
 * reads three text attributes, maps the status text to DONE or NONE, and parses the date with the
 * shared time format. A date that fails to parse is logged and yields null. toXml writes the three
 * values as attributes on the element it is given and returns that same element. Attribute names
 * and the log text come from a string table built by the static initializer.
 */
package unnamed;

import io.xml.RvXmlHelper;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

public record XmlStatusRecord(CompletionState status, Date date, String note) {
    public static XmlStatusRecord fromXml(final Element element) {
        final String statusStr = RvXmlHelper.getTextAttribute(element, XmlStatusRecord.strings[3]);
        final String dateStr = RvXmlHelper.getTextAttribute(element, XmlStatusRecord.strings[0]);
        final String noteStr = RvXmlHelper.getTextAttribute(element, XmlStatusRecord.strings[2]);

        // Only an exact, case-sensitive match with the table entry gives DONE; any other text
        // becomes NONE.
        final CompletionState est = statusStr.equals(XmlStatusRecord.strings[1])
                ? CompletionState.DONE
                : CompletionState.NONE;

        try {
            // Each call creates a fresh formatter through DateTimeUtils. Callers must allow for
            // the null returned when parsing fails.
            return new XmlStatusRecord(est, DateTimeUtils.createTimeFormat().parse(dateStr), noteStr);
        }
        catch (final ParseException e) {
            Log.Logger2.error(XmlStatusRecord.strings[4]);
            return null;
        }
    }

    public Element toXml(final Element element) {
        // The status is written through toString, and the note is written exactly as stored.
        element.setAttribute(XmlStatusRecord.strings[5], this.status.toString());
        element.setAttribute(XmlStatusRecord.strings[7], DateTimeUtils.createTimeFormat().format(this.date));
        element.setAttribute(XmlStatusRecord.strings[6], this.note);
        return element;
    }

    private static final String[] strings;

    static {
        // Decode the string table, stored as length-prefixed parts in two blocks
        final String[] decoded = new String[8];
        int count = 0;
        String data = "";
        // The first block's seed and the length of its first part. Later lengths come from the
        // char after each part, and a second block follows with its own seed.
        int seed = 99;
        int partLength = 4;
        int offset = -1;
        boolean secondBlock = false;
        while (true) {
            offset++;
            decoded[count++] = decode(data.substring(offset, offset + partLength), seed);
            offset += partLength;
            if (offset < data.length()) {
                partLength = data.charAt(offset);
            } else if (secondBlock) {
                break;
            } else {
                data = "";
                seed = 98;
                partLength = 7;
                offset = -1;
                secondBlock = true;
            }
        }
        strings = decoded;
    }

    /**
     * Uses the same XOR scheme as the other string tables, with this class's own cycle of 7 keys.
     */
    private static String decode(final String part, final int seed) {
        final char[] chars = part.toCharArray();
        int pos = 0;
        do {
            final int key = switch (pos % 7) {
                case 0 -> 124;
                case 1 -> 11;
                case 2 -> 121;
                case 3 -> 91;
                case 4 -> 74;
                case 5 -> 104;
                default -> 114;
            };
            chars[pos] = (char) (chars[pos] ^ (seed ^ key));
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }
}
