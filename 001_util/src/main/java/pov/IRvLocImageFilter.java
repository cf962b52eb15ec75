/*
 * A single-method predicate that accepts or rejects a LocImageType.
 */
package pov;

public interface IRvLocImageFilter
{
	public boolean filter(LocImageType p_loc);
}
