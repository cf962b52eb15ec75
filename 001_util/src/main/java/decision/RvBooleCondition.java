package decision;

import java.text.Normalizer;

import util.gen.RvUtil;
import util.orga.RvMethodHandler;

/**
 * BooleCondition
 * <p>
 * Predefined boolean condition that define whether the condition is verified
 * when it compares a method from a class to a value
 * <ul>
 * <li>the method must be a public no-param method (void) returning an object
 * <li>the value must be an object of the same type that the one returned by
 * the invocation of the model
 * <li>the value type defines the type of the field used during the comparison:
 * - {V_STRING} for a string, any type will be converted to string and then compared
 * - {V_NUMBER} for an integer, causes a casting on integer for model and value
 * - {V_DECIMAL} for a double, causes a casting on double for model and value
 * - {V_BOOLEAN} for a boolean, causes a casting on boolean for model and value 
 * <li>may also be accent or case sensitive by appending the corresponding
 * operator string to the operator compound
 * - "_ACCENT_SENSITIVE": comparisons are done verifying accents 
 * - "_CASE_SENSITIVE": comparisons are done verifying upper and lower cases  
 * </ul>
 */
public class RvBooleCondition
{
    /** Value type for the method invocation on the class. Causes a casting on value given in condition.  */
    public enum BooleValueType {V_STRING, V_NUMBER, V_DECIMAL, V_BOOLEAN, V_UNKNOWN};
    
    /** Possible operators for comparison. If an operator is not compatible with the given value type, the result 
     * of the comparison will be false. */
    public enum BooleOperator {O_EQUALS, O_NOT_EQUAL, 
        O_EQUALS_ACCENT_SENSITIVE, O_NOT_EQUAL_ACCENT_SENSITIVE,
        O_EQUALS_CASE_SENSITIVE, O_NOT_EQUAL_CASE_SENSITIVE,
        O_EQUALS_CASE_SENSITIVE_ACCENT_SENSITIVE, O_NOT_EQUAL_CASE_SENSITIVE_ACCENT_SENSITIVE,
        
        O_CONTAINS, O_DONT_CONTAIN, 
        O_STARTS_WITH, O_DONT_START_WITH, 
        O_ENDS_WITH, O_DONT_END_WITH,
        O_CONTAINS_ACCENT_SENSITIVE, O_DONT_CONTAIN_ACCENT_SENSITIVE, 
        O_STARTS_WITH_ACCENT_SENSITIVE, O_DONT_START_WITH_ACCENT_SENSITIVE, 
        O_ENDS_WITH_ACCENT_SENSITIVE, O_DONT_END_WITH_ACCENT_SENSITIVE,       
        O_CONTAINS_CASE_SENSITIVE, O_DONT_CONTAIN_CASE_SENSITIVE, 
        O_STARTS_WITH_CASE_SENSITIVE, O_DONT_START_WITH_CASE_SENSITIVE, 
        O_ENDS_WITH_CASE_SENSITIVE, O_DONT_END_WITH_CASE_SENSITIVE, 
        O_CONTAINS_CASE_SENSITIVE_ACCENT_SENSITIVE, O_DONT_CONTAIN_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        O_STARTS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE, O_DONT_START_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        O_ENDS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE, O_DONT_END_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE,              
         
        O_HIGHER, O_LESS, O_HIGHER_OR_EQUAL, O_LESS_OR_EQUAL, 
        
        O_IS_NULL, O_IS_NOT_NULL,
        O_IS_TRUE, O_IS_FALSE,
        O_UNKNOWN};
    
    /** accent sensitive operators */
    private static BooleOperator[] accentSensitiveOperators = new BooleOperator[] {
        BooleOperator.O_EQUALS_ACCENT_SENSITIVE, 
        BooleOperator.O_NOT_EQUAL_ACCENT_SENSITIVE,
        BooleOperator.O_EQUALS_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_NOT_EQUAL_CASE_SENSITIVE_ACCENT_SENSITIVE,
 
        BooleOperator.O_CONTAINS_ACCENT_SENSITIVE, 
        BooleOperator.O_DONT_CONTAIN_ACCENT_SENSITIVE, 
        BooleOperator.O_STARTS_WITH_ACCENT_SENSITIVE, 
        BooleOperator.O_DONT_START_WITH_ACCENT_SENSITIVE, 
        BooleOperator.O_ENDS_WITH_ACCENT_SENSITIVE, 
        BooleOperator.O_DONT_END_WITH_ACCENT_SENSITIVE,       
        BooleOperator.O_CONTAINS_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_DONT_CONTAIN_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_STARTS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_DONT_START_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_ENDS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_DONT_END_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE
    };           

    /** case sensitive operators */
    private static BooleOperator[] caseSensitiveOperators = new BooleOperator[] {
        BooleOperator.O_EQUALS_CASE_SENSITIVE, 
        BooleOperator.O_NOT_EQUAL_CASE_SENSITIVE,
        BooleOperator.O_EQUALS_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_NOT_EQUAL_CASE_SENSITIVE_ACCENT_SENSITIVE,
 
        BooleOperator.O_CONTAINS_CASE_SENSITIVE, 
        BooleOperator.O_DONT_CONTAIN_CASE_SENSITIVE, 
        BooleOperator.O_STARTS_WITH_CASE_SENSITIVE, 
        BooleOperator.O_DONT_START_WITH_CASE_SENSITIVE, 
        BooleOperator.O_ENDS_WITH_CASE_SENSITIVE, 
        BooleOperator.O_DONT_END_WITH_CASE_SENSITIVE,       
        BooleOperator.O_CONTAINS_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_DONT_CONTAIN_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_STARTS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_DONT_START_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_ENDS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE, 
        BooleOperator.O_DONT_END_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE
    };           
    
    /** Value used in comparison */
    private Object valueToCompare = null;
    
    /** Type of data that is compared. The value type causes a string or param casting */
    private BooleValueType valueType = BooleValueType.V_UNKNOWN;
    
    /** Name of the method of the class that will be invoked to compare to the value */
    private String methodName = null;

    /** Operator for the condition */
    private BooleOperator operator = BooleOperator.O_UNKNOWN;

    /**
     * isAccentSensitive
     * <p>Returns true if the operator is accent sensitive</p>
     *
     * @param operator the operator to test
     * @return whether the operator is accent sensitive
     */    
    private static boolean isAccentSensitive(BooleOperator operator) {
        // Linear scan over a small fixed array. An operator missing from this list is treated as
        // accent insensitive, so new accent sensitive operators must be added here as well as to
        // the enum.
        for (BooleOperator op : accentSensitiveOperators) {
            if (op.equals(operator)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * isCaseSensitive
     * <p>Returns true if the operator is case sensitive</p>
     *
     * @param operator the operator to test
     * @return whether the operator is case sensitive
     */    
    private static boolean isCaseSensitive(BooleOperator operator) {
        // Same rule as for accents: an operator absent from this list has both sides lowercased
        // before comparison.
        for (BooleOperator op : caseSensitiveOperators) {
            if (op.equals(operator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * RvBooleCondition
     * <p>null object constructor</p>
     */
    public RvBooleCondition() {
    }
    
    /**
     * BooleCondition
     * <p>Creates a new BooleCondition</p>
     *
     * @param methodName the name of the method to invoke
     * @param operator for the condition
     * @param valueToCompare the value to compare
     * @param valueType to apply a casting on data
     */
    public RvBooleCondition(String methodName, BooleOperator operator, Object valueToCompare, BooleValueType valueType) {
        // The operator is stored as given. A null operator is not replaced by O_UNKNOWN, unlike a
        // null value type.
        this.methodName = methodName;
        this.operator = operator;
        this.valueToCompare = valueToCompare;
        // A null value type keeps V_UNKNOWN, so the condition then falls back to string comparison
        // only.
        if (valueType != null) {
            this.valueType = valueType;
        }
    }

    /**
     * verifiesCondition
     * <p>Returns true if the object parameter verifies the conditions</p>
     *
     * @param obj the object on which the method is invoked
     * @return true if the object verifies the conditions, false otherwise
     */
    public boolean verifiesCondition(Object obj) {
        // A null object or an unknown operator always yields false, before the method is invoked,
        // so no invocation happens for such conditions.
        if (obj == null || operator == BooleOperator.O_UNKNOWN) {
            return false;
        }

        // invoke the method to the object
        Object res = invokeMethodToObject(methodName, obj);
        
        // convert the result to string for the comparison
        String resString = res != null ? res.toString() : "";
        Integer resNumber = null;
        Double resDecimal = null;
        Boolean resBoolean = null;
               
        // convert the parameter to string for the comparison
        String valString = valueToCompare != null ? valueToCompare.toString() : "";
        Integer valNumber = null;
        Double valDecimal = null;
        Boolean valBoolean = null;
        
        // Accent stripping runs before lowercasing on both sides, so that both strings are
        // normalised the same way before any string operator sees them. For example, "Été" becomes
        // "Ete" here and then "ete" below.
        if (!isAccentSensitive(operator)) {
            valString = removeAccents(valString);
            resString = removeAccents(resString);
        }
        
        // Case folding is done here rather than in the comparison helpers. That is why every
        // string operator below passes the same flag whatever its variant: the sensitivity is
        // already applied to the strings.
        if (!isCaseSensitive(operator)) {
            valString = valString.toLowerCase();
            resString = resString.toLowerCase();
        }
        
        // set the right values regarding the value type
        try {
            // The parse uses the strings after accent stripping and lowercasing, which does not
            // change digits or "true"/"false". A value that does not parse makes the whole
            // condition false, whatever the operator. For example, V_NUMBER with "3.5" throws in
            // Integer.parseInt, and so does a null result turned into "". With V_NUMBER or
            // V_DECIMAL, even O_IS_NULL and O_NOT_EQUAL return false when either side does not
            // parse.
            switch (valueType) {
            case V_NUMBER:
                resNumber = Integer.parseInt(resString);
                valNumber = Integer.parseInt(valString);
                break;
            case V_DECIMAL:
                resDecimal = Double.parseDouble(resString);
                valDecimal = Double.parseDouble(valString);
                break;
            case V_BOOLEAN:
                // Boolean.parseBoolean never throws: anything other than "true" in any case gives
                // false, so "yes" or "" compares as false.
                resBoolean = Boolean.parseBoolean(resString);
                valBoolean = Boolean.parseBoolean(valString);
                break;
            // For V_STRING and V_UNKNOWN the typed fields stay null, and only the string operators
            // and the null checks can return true.
            default:
                break;
            }
        }
        // the operators are only suited to certain type of comparisons
        // so if the class passed as parameter is not compatible, the result will be false
        catch (Exception e) {
            return false;
        }

        // The four variants of each string operator share one branch because they differ only in
        // the normalisation applied above.
        switch (operator) {
        case O_EQUALS: case O_EQUALS_ACCENT_SENSITIVE: 
        case O_EQUALS_CASE_SENSITIVE: case O_EQUALS_CASE_SENSITIVE_ACCENT_SENSITIVE:
            return RvUtil.stringEqual(resString, valString, false);
        case O_NOT_EQUAL: case O_NOT_EQUAL_ACCENT_SENSITIVE: 
        case O_NOT_EQUAL_CASE_SENSITIVE: case O_NOT_EQUAL_CASE_SENSITIVE_ACCENT_SENSITIVE:
            return !RvUtil.stringEqual(resString, valString, false);
            
        case O_CONTAINS: case O_CONTAINS_ACCENT_SENSITIVE: 
        case O_CONTAINS_CASE_SENSITIVE: case O_CONTAINS_CASE_SENSITIVE_ACCENT_SENSITIVE:
            return RvUtil.stringContains(resString, valString, false);
        case O_DONT_CONTAIN: case O_DONT_CONTAIN_ACCENT_SENSITIVE: 
        case O_DONT_CONTAIN_CASE_SENSITIVE: case O_DONT_CONTAIN_CASE_SENSITIVE_ACCENT_SENSITIVE:
            return !RvUtil.stringContains(resString, valString, false);

        case O_STARTS_WITH: case O_STARTS_WITH_ACCENT_SENSITIVE: 
        case O_STARTS_WITH_CASE_SENSITIVE: case O_STARTS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE:
            return RvUtil.stringStartsWith(resString, valString, false);
        case O_DONT_START_WITH: case O_DONT_START_WITH_ACCENT_SENSITIVE: 
        case O_DONT_START_WITH_CASE_SENSITIVE: case O_DONT_START_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE:
            return !RvUtil.stringStartsWith(resString, valString, false);
            
        case O_ENDS_WITH: case O_ENDS_WITH_ACCENT_SENSITIVE: 
        case O_ENDS_WITH_CASE_SENSITIVE: case O_ENDS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE:
            return RvUtil.stringEndsWith(resString, valString, false);
        case O_DONT_END_WITH: case O_DONT_END_WITH_ACCENT_SENSITIVE: 
        case O_DONT_END_WITH_CASE_SENSITIVE: case O_DONT_END_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE:
            return !RvUtil.stringEndsWith(resString, valString, false);
 
        // Ordering operators only apply to V_NUMBER and V_DECIMAL. Any other value type returns
        // false rather than comparing strings.
        case O_HIGHER:
            try {
                switch (valueType) {
                // resNumber and valNumber are non-null here for V_NUMBER, because a failed parse
                // already returned false above.
                case V_NUMBER: return (resNumber.intValue() > valNumber.intValue() ? true : false); 
                // The Double values are unboxed, so NaN on either side makes every ordering
                // comparison false. "NaN" is accepted by Double.parseDouble.
                case V_DECIMAL: return (resDecimal > valDecimal ? true : false); 
                default: return false;
                }
            }
            // the operators are only suited to certain type of comparisons
            // so if the class passed as parameter is not compatible, the result will be false
            catch (Exception e) {
                return false;
            }
        case O_LESS:
            try {
                switch (valueType) {
                case V_NUMBER: return (resNumber.intValue() < valNumber.intValue() ? true : false); 
                case V_DECIMAL: return (resDecimal < valDecimal ? true : false); 
                default: return false;
                }
            }
            // the operators are only suited to certain type of comparisons
            // so if the class passed as parameter is not compatible, the result will be false
            catch (Exception e) {
                return false;
            }
        case O_HIGHER_OR_EQUAL:
            try {
                switch (valueType) {
                case V_NUMBER: return (resNumber.intValue() >= valNumber.intValue() ? true : false); 
                case V_DECIMAL: return (resDecimal >= valDecimal ? true : false); 
                default: return false;
                }
            }
            // the operators are only suited to certain type of comparisons
            // so if the class passed as parameter is not compatible, the result will be false
            catch (Exception e) {
                return false;
            }
        case O_LESS_OR_EQUAL:
            try {
                switch (valueType) {
                case V_NUMBER: return (resNumber.intValue() <= valNumber.intValue() ? true : false); 
                case V_DECIMAL: return (resDecimal <= valDecimal ? true : false); 
                default: return false;
                }
            }
            // the operators are only suited to certain type of comparisons
            // so if the class passed as parameter is not compatible, the result will be false
            catch (Exception e) {
                return false;
            }
        // The null checks use the raw invocation result, so they ignore the value to compare,
        // except that a failed V_NUMBER or V_DECIMAL parse earlier already returned false.
        case O_IS_NULL:
            return res == null ? true : false;
        case O_IS_NOT_NULL:
            return res != null ? true : false;
        case O_IS_TRUE:
            try {
                switch (valueType) {
                // Only V_BOOLEAN makes O_IS_TRUE meaningful. The value to compare is ignored, and
                // only the parsed result matters.
                case V_BOOLEAN: return resBoolean ? true : false; 
                default: return false;
                }
            }
            // the operators are only suited to certain type of comparisons
            // so if the class passed as parameter is not compatible, the result will be false
            catch (Exception e) {
                return false;
            }
        case O_IS_FALSE:
            try {
                switch (valueType) {
                // O_IS_FALSE is true for any result whose text is not "true", including a null
                // result, which becomes "".
                case V_BOOLEAN: return !resBoolean ? true : false; 
                default: return false;
                }
            }
            // the operators are only suited to certain type of comparisons
            // so if the class passed as parameter is not compatible, the result will be false
            catch (Exception e) {
                return false;
            }

        // Reached only by O_UNKNOWN or a null-free operator not listed above. The null and unknown
        // cases were already handled at the start.
        default:
            return false;
        }
    }

    /**
     * invokeMethodToObject
     * <p>Invoke a method on an object using the IRvFilterable interface or Java reflective call</p>
     * 
     * @param methodName the name of the method to invoke
     * @param obj the object on which the method is invoked
     * @return the result of the method
     */
    private Object invokeMethodToObject(String methodName, Object obj) {
        
        // if the object implements IRvFilterable, use the interface to get its information
        if (obj instanceof IRvFilterable) {
            return ((IRvFilterable) obj).invoke(methodName);
        }
        // otherwise use alternative method
        else {
            // Other objects go through RvMethodHandler, which expects a public no-argument method
            // with this name, as the class comment describes.
            return RvMethodHandler.invokeMethod(methodName, obj);
        }
    }
    
    /**
     * removeAccents
     * <p>Returns the string without any accent</p>
     *
     * @param text to replace the accent
     * @return a text without any accent
     */
    public static String removeAccents(String text) {
        // NFD splits an accented letter into its base letter plus combining marks, and the regex
        // then drops the marks. For example, "ç" becomes "c". Letters with no decomposition, such
        // as "ø", are kept unchanged. A null input returns null.
        return text == null ? null :
            Normalizer.normalize(text, Normalizer.Form.NFD)
            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
    
    /**
     * Maps an operator name without the "O_" prefix, in any case, to the enum. For example,
     * "contains" gives O_CONTAINS. An unrecognised, null or empty name gives O_UNKNOWN, which
     * makes verifiesCondition always false.
     */
    public static BooleOperator toOperator(String val) {
        if (RvUtil.isNullOrEmpty(val)) {
            return BooleOperator.O_UNKNOWN;
        }
        
        // Uppercasing uses the default locale, so names containing "i" may not match under a
        // locale whose uppercase mapping for "i" differs.
        switch (val.toUpperCase()) {
        case "EQUALS": return BooleOperator.O_EQUALS;
        case "NOT_EQUAL": return BooleOperator.O_NOT_EQUAL;
        case "EQUALS_ACCENT_SENSITIVE": return BooleOperator.O_EQUALS_ACCENT_SENSITIVE;
        case "NOT_EQUAL_ACCENT_SENSITIVE": return BooleOperator.O_NOT_EQUAL_ACCENT_SENSITIVE;
        case "EQUALS_CASE_SENSITIVE": return BooleOperator.O_EQUALS_CASE_SENSITIVE;
        case "NOT_EQUAL_CASE_SENSITIVE": return BooleOperator.O_NOT_EQUAL_CASE_SENSITIVE;
        case "EQUALS_CASE_SENSITIVE_ACCENT_SENSITIVE": return BooleOperator.O_EQUALS_CASE_SENSITIVE_ACCENT_SENSITIVE;
        case "NOT_EQUAL_CASE_SENSITIVE_ACCENT_SENSITIVE": return BooleOperator.O_NOT_EQUAL_CASE_SENSITIVE_ACCENT_SENSITIVE;
        case "CONTAINS": return BooleOperator.O_CONTAINS;
        case "DONT_CONTAIN": return BooleOperator.O_DONT_CONTAIN;
        case "STARTS_WITH": return BooleOperator.O_STARTS_WITH;
        case "DONT_START_WITH": return BooleOperator.O_DONT_START_WITH;
        case "ENDS_WITH": return BooleOperator.O_ENDS_WITH;
        case "DONT_END_WITH": return BooleOperator.O_DONT_END_WITH;
        case "CONTAINS_ACCENT_SENSITIVE": return BooleOperator.O_CONTAINS_ACCENT_SENSITIVE;
        case "DONT_CONTAIN_ACCENT_SENSITIVE": return BooleOperator.O_DONT_CONTAIN_ACCENT_SENSITIVE;
        case "STARTS_WITH_ACCENT_SENSITIVE": return BooleOperator.O_STARTS_WITH_ACCENT_SENSITIVE;
        case "DONT_START_WITH_ACCENT_SENSITIVE": return BooleOperator.O_DONT_START_WITH_ACCENT_SENSITIVE;
        case "ENDS_WITH_ACCENT_SENSITIVE": return BooleOperator.O_ENDS_WITH_ACCENT_SENSITIVE;
        case "DONT_END_WITH_ACCENT_SENSITIVE": return BooleOperator.O_DONT_END_WITH_ACCENT_SENSITIVE;
        case "CONTAINS_CASE_SENSITIVE": return BooleOperator.O_CONTAINS_CASE_SENSITIVE;
        case "DONT_CONTAIN_CASE_SENSITIVE": return BooleOperator.O_DONT_CONTAIN_CASE_SENSITIVE;
        case "STARTS_WITH_CASE_SENSITIVE": return BooleOperator.O_STARTS_WITH_CASE_SENSITIVE;
        case "DONT_START_WITH_CASE_SENSITIVE": return BooleOperator.O_DONT_START_WITH_CASE_SENSITIVE;
        case "ENDS_WITH_CASE_SENSITIVE": return BooleOperator.O_ENDS_WITH_CASE_SENSITIVE;
        case "DONT_END_WITH_CASE_SENSITIVE": return BooleOperator.O_DONT_END_WITH_CASE_SENSITIVE;
        case "CONTAINS_CASE_SENSITIVE_ACCENT_SENSITIVE": return BooleOperator.O_CONTAINS_CASE_SENSITIVE_ACCENT_SENSITIVE;
        case "DONT_CONTAIN_CASE_SENSITIVE_ACCENT_SENSITIVE": return BooleOperator.O_DONT_CONTAIN_CASE_SENSITIVE_ACCENT_SENSITIVE;
        case "STARTS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE": return BooleOperator.O_STARTS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE;
        case "DONT_START_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE": return BooleOperator.O_DONT_START_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE;
        case "ENDS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE": return BooleOperator.O_ENDS_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE;
        case "DONT_END_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE": return BooleOperator.O_DONT_END_WITH_CASE_SENSITIVE_ACCENT_SENSITIVE;
        case "HIGHER": return BooleOperator.O_HIGHER;
        case "LESS": return BooleOperator.O_LESS;
        case "HIGHER_OR_EQUAL": return BooleOperator.O_HIGHER_OR_EQUAL;
        case "LESS_OR_EQUAL": return BooleOperator.O_LESS_OR_EQUAL;
        case "IS_NULL": return BooleOperator.O_IS_NULL;
        case "IS_NOT_NULL": return BooleOperator.O_IS_NOT_NULL;
        case "IS_TRUE": return BooleOperator.O_IS_TRUE;
        case "IS_FALSE": return BooleOperator.O_IS_FALSE;
        default: return BooleOperator.O_UNKNOWN;
        }
    }
    
    /**
     * Maps "string", "number", "decimal" or "boolean", in any case, to the value type. Anything
     * else, including null or empty, gives V_UNKNOWN, which compares as strings.
     */
    public static BooleValueType toValueType(String val) {
        if (RvUtil.isNullOrEmpty(val)) {
            return BooleValueType.V_UNKNOWN;
        }
        
        switch (val.toUpperCase()) {
        case "STRING": return BooleValueType.V_STRING;
        case "NUMBER": return BooleValueType.V_NUMBER;
        case "DECIMAL": return BooleValueType.V_DECIMAL;
        case "BOOLEAN": return BooleValueType.V_BOOLEAN;
        default: return BooleValueType.V_UNKNOWN;
        }
    }
}
