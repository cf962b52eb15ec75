package unnamed;

/** Parses the text values of settings: booleans, integers and decimals. */
public class Parser {

    /** True or false for "true"/"false" in any case, else null. */
    public static Boolean parseBoolean(String value) {
        if ("true".equalsIgnoreCase(value)) return Boolean.TRUE;
        if ("false".equalsIgnoreCase(value)) return Boolean.FALSE;
        return null;
    }

    /** Whether the value reads as a number. */
    public static boolean isValid(String value) {
        if (value == null) return false;
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static Integer parseInteger(String value) {
        return (int) Math.round(Double.parseDouble(value.trim()));
    }

    public static Double parseDouble(String value) {
        return Double.parseDouble(value.trim());
    }
}
