/*
 * Validates the names read from a CsvFile and logs progress and errors to the context log, then
 * copies the names and records whether the file is usable. The constructor runs validate first,
 * which needs context already assigned, and sets valid only when validation passed and at least
 * two names were read.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the names of an import file and collects them.
 */
public class ValidationResult {

    /**
     * True when no error was found and at least two names are present.
     */
    public final boolean valid;

    /**
     * Context.
     */
    final Context context;

    /**
     * Result.
     */
    public final List<String> warnings;
    public final List<String> errors;

    public final List<ProjectItem> objects;
    public final List<String> names;

    public ValidationResult(Context context, CsvFile csvFile) {
        // Assigned before validate runs, because validate writes to context.log.
        this.context = context;

        objects = new ArrayList<ProjectItem>();
        warnings = new ArrayList<String>();
        names = new ArrayList<String>();
        errors = new ArrayList<String>();

        boolean valuesValid = validate(csvFile);

        // Names are copied even when validation failed, so callers can still inspect them next to
        // valid.
        names.addAll(csvFile.getNames());

        // Example: three names whose count matches getValueCount make valid true, while a single
        // name that passes both checks still makes it false.
        boolean valid = valuesValid && (names.size() >= 2);
        this.valid = valid;
    }

    public String getPrimaryName() {
        // Throws IndexOutOfBoundsException when no names were read, which happens only when valid
        // is false.
        return names.get(0);
    }

    private boolean validate(CsvFile csvFile) {
        boolean valid = true;

        // The info entry joins a localized message with the file's source.
        StringBuilder message = new StringBuilder(new LocalizedMessage(messages[2]).toString());

        message.append(messages[3]).append(csvFile.getSource().toString());
        context.log.add(Severity.INFO.getLabel(), message.toString());

        //Validate names.
        List<String> values = csvFile.getNames();

        // Both checks run independently, so an empty or null-containing list and a count mismatch
        // each log their own error.
        if (values.isEmpty() || values.contains(null)) {
            context.log.add(Severity.ERROR.getLabel(), new LocalizedMessage(messages[0]).toString());
            valid = false;
        }

        //Verify values.
        if (values.size() != csvFile.getValueCount()) {
            // Example: three names against a value count of two logs this error and fails
            // validation.
            context.log.add(Severity.ERROR.getLabel(), new LocalizedMessage(messages[1]).toString());
            valid = false;
        }

        return valid;
    }

    private final static String[] messages;


    static {
        // Filled once when the class loads, before any instance can log.
        messages = new String[4];
        decodeMessages(messages);
    }

    /**
     * Fills the array from two encoded blocks of length-prefixed segments.
     */
    private static void decodeMessages(String[] messages) {
        int messageIndex = 0;
        String data = "";
        int length = data.length();
        char segmentLength = ' ';
        int position = -1;
        int seed = 114;
        boolean secondBlock = false;

        // Segments are length-prefixed and read from two blocks in turn, each with its own
        // starting length and seed, filling the array in order.
        while (true) {
            position++;
            messages[messageIndex++] = decode(data.substring(position, position + segmentLength), seed);
            position += segmentLength;

            if (position < length) {
                segmentLength = data.charAt(position);
            } else if (!secondBlock) {
                secondBlock = true;
                data = "";
                length = data.length();
                segmentLength = '\u001c';
                position = -1;
                seed = 8;
            } else {
                break;
            }
        }
    }

    private static String decode(String segment, int seed) {
        char[] chars = segment.toCharArray();

        for (int index = 0; index < chars.length; index++) {
            int shift;

            switch (index % 7) {
                case 0:
                    shift = 86;
                    break;
                case 1:
                    shift = 41;
                    break;
                case 2:
                    shift = 72;
                    break;
                case 3:
                    shift = 32;
                    break;
                case 4:
                    shift = 25;
                    break;
                case 5:
                    shift = 33;
                    break;
                default:
                    shift = 73;
                    break;
            }

            // Uses the same index-dependent XOR step as Layer but with its own shift table, so
            // applying it twice restores the input.
            chars[index] = (char) (chars[index] ^ (seed ^ shift));
        }

        return new String(chars).intern();
    }
}
