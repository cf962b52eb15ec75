/*
 * Holds a tree of conditions in which each node tests its own RvBooleCondition and may have a left
 * and a right child. combine places a child according to the logical operator and the static mode,
 * and matches walks the tree. The static initialiser decodes a string table and sets mode to 76.
 */
package unnamed;

import java.awt.geom.Point2D;

import decision.RvBooleCondition;
import decision.RvBooleCondition.BooleOperator;
import decision.RvBooleCondition.BooleValueType;
import decision.RvBooleNode.LogicalOperator;

public class CompositeFilter
{
	/**
	 * Without a condition a node never matches.
	 */
	private RvBooleCondition  condition  = null;
	private CompositeFilter left       = null;
	private CompositeFilter right      = null;
	
	public CompositeFilter(final RvBooleCondition condition)
	{
		this.condition = condition;
	}
	
	/**
	 * L_AND (case 1) stores the filter in left, and also in right while mode is 0; any other
	 * operator sets right only.
	 */
	public void combine(final CompositeFilter filter,final LogicalOperator connective)
	{
		int currentMode = getMode();
		switch(getOperatorSwitchMap()[connective.ordinal()])
		{
			case 1:
				left = filter;
				if(currentMode == 0)
					break;
				else
					return;
			default:
				break;
		}
		right = filter;
	}
	
	/**
	 * Computes left AND (condition OR right); a missing left counts as true and a missing right as
	 * false. Example: left true, condition false and right true give true.
	 */
	public boolean matches(final Object o)
	{
		if(condition == null)
			return false;
		boolean result = true;
		if(left != null)
			result = left.matches(o);
		if(!result)
			return false;
		if(condition.verifiesCondition(o))
			return true;
		boolean result2 = false;
		if(right != null)
		{
			result2 = right.matches(o);
		}
		return result2;
	}
	
	public static void main(String[] args)
	{
		int code = getCode();
		CompositeFilter f1 = new CompositeFilter(new RvBooleCondition(strings[4], BooleOperator.O_LESS_OR_EQUAL,
				0.5d, BooleValueType.V_DECIMAL));
		f1.combine(new CompositeFilter(new RvBooleCondition(strings[5], BooleOperator.O_HIGHER_OR_EQUAL, 0.5d,
				BooleValueType.V_DECIMAL)),LogicalOperator.L_AND);
		boolean result = f1.matches(new Point2D.Double(0.4d, 0.8d));
		Log.Logger2.debug(strings[2] + result);
		CompositeFilter f2 = new CompositeFilter(new RvBooleCondition(null, BooleOperator.O_CONTAINS_CASE_SENSITIVE,
				strings[3], BooleValueType.V_STRING));
		f2.combine(new CompositeFilter(new RvBooleCondition(null, BooleOperator.O_STARTS_WITH, "", BooleValueType.V_STRING)),LogicalOperator.L_AND);
		result = f2.matches(strings[0]);
		Log.Logger2.debug(strings[1] + result);
		if(code != 0)
			Trace.emit("");
	}
	
	/** Strings decoded from XOR-encrypted blocks at class initialisation. **/
	private final static String[] strings;
	private static volatile int[] operatorSwitchMap = null;
	/**
	 * Maps operator ordinals to case numbers: L_AND to 1, L_OR to 2 and others to 0. A
	 * NoSuchFieldError for an absent constant leaves its entry at 0. The map is built once and
	 * then cached.
	 */
	static int[] getOperatorSwitchMap()
	{
	   try { 
	         if(operatorSwitchMap != null) return operatorSwitchMap; 
	      } catch(NoSuchFieldError error) 
	      { throw asError(error); }
	   int[] map = new int[LogicalOperator.values().length];
	   try { map[LogicalOperator.L_AND.ordinal()] = 1; }
	   catch (NoSuchFieldError ignored) { }
	   try { map[LogicalOperator.L_OR.ordinal()] = 2; }
	   catch (NoSuchFieldError ignored) { }
	   operatorSwitchMap = map;
	   return map;
	}
	/**
	 * Decodes six strings from two blocks, the first with chunk length 20 and key 10, the second
	 * with 4 and 42. Each char is XORed with the key and a seven-entry pattern chosen by index,
	 * and the char after a chunk gives the next chunk's length.
	 */
	static
	{
	final String[] decoded = new String[6];
	int count = 0;
	String encString = "";
	int encLen = encString.length();
	setMode(76);
	char chunkLen = (char) 20;
	int key = 10;
	boolean lastPart = false;
	int pos = -1;

	// each chunk after the first is preceded by a character holding its length
	while(true)
	{
		pos++;
		final char[] ch = encString.substring(pos, pos + chunkLen).toCharArray();
		int c = 0;
		do
		{
			ch[c] = (char) (ch[c] ^ (key ^ (c % 7 == 0 ? 123 : (c % 7 == 1 ? 123
					: (c % 7 == 2 ? 120 : (c % 7 == 3 ? 67 : (c % 7 == 4 ? 24
							: (c % 7 == 5 ? 14 : 93))))))));
			c++;
		}
		while(c < ch.length);
		decoded[count++] = new String(ch).intern();
		pos += chunkLen;
		if(pos < encLen)
		{
			chunkLen = encString.charAt(pos);
			continue;
		}
		if(lastPart)
			break;
		// the remaining strings come from a second block with its own key
		lastPart = true;
		encString = "";
		encLen = encString.length();
		chunkLen = (char) 4;
		key = 42;
		pos = -1;
	}
	strings = decoded;
	}
	private static int mode;
	public static void setMode(int mode)
	{
		CompositeFilter.mode = mode;
	}
	public static int getMode()
	{
		return CompositeFilter.mode;
	}
	/**
	 * Returns 121 only when mode is 0, which makes main emit a trace.
	 */
	public static int getCode()
	{
		if(getMode() == 0)
			return 121;
		return 0;
	}
    private static NoSuchFieldError asError(NoSuchFieldError error) {
        return error;
    }
}
