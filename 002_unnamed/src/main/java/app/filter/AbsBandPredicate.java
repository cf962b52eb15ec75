package app.filter;

import java.util.function.Predicate;

import unnamed.Element;
import unnamed.Shape;

/**
 * Predicate to test if the absolute value of the specified measurement is not above
 * outerThreshold and below innerThreshold.
 */
class AbsBandPredicate implements Predicate<Element>
{
	private final Shape measure;
	private final double outerLimit;
	private final double innerLimit;

	AbsBandPredicate(Shape measure, double outerThreshold, double innerThreshold)
	{
		this.measure = measure;
		this.outerLimit = outerThreshold;
		this.innerLimit = innerThreshold;
	}

	@Override
	public boolean test(Element e)
	{
		double value = measure.signedDistanceTo(e.getPosition());
		if (Math.abs(value) > outerLimit) return false;
		if (Math.abs(value) < innerLimit) return true;
		return false;
	}
}
