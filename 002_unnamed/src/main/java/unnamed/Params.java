/*
 * Holds numeric settings for a range, start and end coordinates, a step and a size. setParam sets
 * them by name, and toString and describe format them with patterns from a decoded string table.
 * When FlowState.get() returns non-null, setting one field also sets every field after it in
 * declaration order, down to height.
 */
package unnamed;

class Params
{
	double lower;
	double upper;
	double startX;
	double startY;
	double endX;
	double endY;
	double step;
	int width;
	int height;
	
	private static final String[] keys;
	public void setParam(final String param,final Number value)
	{
		final int[] state = FlowState.get();
		int next;
		// Picks the branch by hash code and then confirms with equals, so a colliding name falls
		// through to return; an unknown name is ignored.
		switch(param.hashCode())
		{
		case -1815290480:
			if(!param.equals(keys[5]))
				return;
			this.lower = value.doubleValue();
			if(state == null)
				return;
			next = 1;
			break;
		case -1815290479:
			if(!param.equals(keys[2]))
				return;
			next = 1;
			break;
		case -1815290478:
			if(!param.equals(keys[10]))
				return;
			next = 2;
			break;
		case -855241956:
			if(!param.equals(keys[4]))
				return;
			this.height = value.intValue();
			return;
		case -628837842:
			if(!param.equals(keys[6]))
				return;
			next = 4;
			break;
		case 23238424:
			if(!param.equals(keys[8]))
				return;
			next = 7;
			break;
		case 499324979:
			if(!param.equals(keys[0]))
				return;
			next = 3;
			break;
		case 1267455328:
			if(!param.equals(keys[9]))
				return;
			next = 5;
			break;
		case 1980394077:
			if(!param.equals(keys[3]))
				return;
			next = 6;
			break;
		default:
			return;
		}
		// the fields after the matched one are set too while the state is present
		switch(next)
		{
		case 1:
			this.upper = value.doubleValue();
			if(state == null)
				return;
		case 2:
			this.startX = value.doubleValue();
			if(state == null)
				return;
		case 3:
			this.startY = value.doubleValue();
			if(state == null)
				return;
		case 4:
			this.endX = value.doubleValue();
			if(state == null)
				return;
		case 5:
			this.endY = value.doubleValue();
			if(state == null)
				return;
		case 6:
			this.step = value.doubleValue();
			if(state == null)
				return;
		case 7:
			this.width = value.intValue();
			if(state == null)
				return;
		}
		this.height = value.intValue();
	}

	@Override
	public String toString()
	{
		return String.format(keys[7], height, width, startY);
	}

	public String describe()
	{
		// endX, endY and step are cast to int, truncating toward zero, so 2.9 prints as 2.
		String result = String.format(keys[1], lower, upper, startX, startY, (int) endX, (int) endY,
				(int) step);
		return result.replace("", "");
	}
	
	/**
	 * Decodes eleven strings in two blocks, chunk length 9 with key 7 and then 10 with key 49, in
	 * the same way as CompositeFilter.
	 */
	static
	{
	final String[] decoded = new String[11];
	int count = 0;
	String encString = "";
	int encLen = encString.length();
	char chunkLen = (char) 9;
	int key = 7;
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
			ch[c] = (char) (ch[c] ^ (key ^ (c % 7 == 0 ? 24 : (c % 7 == 1 ? 60 : (c % 7 == 2 ? 11
					: (c % 7 == 3 ? 118 : (c % 7 == 4 ? 13 : (c % 7 == 5 ? 41 : 112))))))));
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
		chunkLen = (char) 10;
		key = 49;
		pos = -1;
	}
	keys = decoded;
	}
}
