/*
 * Accepts an element only when the unsigned distance from the shape to its position is strictly
 * under the threshold, so a distance equal to the threshold is rejected.
 */
package app.filter;

import java.util.function.Predicate;

import unnamed.Element;
import unnamed.Shape;

/**
 * Predicate to test if specified measurement is below specified threshold
 */
class BelowThresholdPredicate implements Predicate<Element>
{
	private final Shape measure;
	private final double threshold;

	BelowThresholdPredicate(Shape measure, double threshold)
	{
		this.measure = measure;
		this.threshold = threshold;
	}

	@Override
	public boolean test(Element e)
	{
		if (measure.distanceTo(e.getPosition()) < threshold)
		{
			return true;
		}
		return false;
	}
}
