/*
 * Splits one text line of the form tag::value into trimmed parts and numbers it, so that lines
 * sort back into their reading order.
 */
package pov;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class LocFileLine implements Comparable<LocFileLine>
{
	public final String tag;
	public final String value;
	public final int num;
	public final boolean hasValue;

	LocFileLine(final String p_line, final int p_lineN)
	{
		// Only the first two "::" pieces are used; a line with no "::", or with nothing after it,
		// gets hasValue false and an empty value.
		final String[] split = p_line.split("::");
		this.tag = split[0].trim();
		this.hasValue = split.length>1;
		if(hasValue){
		this.value = split[1].trim();
		}else{
			this.value = "";
		}
		this.num = p_lineN;
	}
	@Override
	public int compareTo(final LocFileLine o)
	{
		return Integer.compare(num, o.num);
	}

	/**
	 * Every line built through one factory shares the counter, so numbers run one above its value
	 * at creation.
	 */
	static Function<String, LocFileLine> Factory(final AtomicInteger counter)
	{
		return line -> new LocFileLine(line, counter.incrementAndGet());
	}
	}
