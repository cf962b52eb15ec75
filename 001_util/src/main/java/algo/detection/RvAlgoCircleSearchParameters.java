/*
 * Stores radius limits for circle detection and checks a radius against them. When constraints are
 * off, the getters return fixed defaults of 0.02 and 10, while isValidCircle accepts any radius
 * that is not NaN.
 */
package algo.detection;

/**
 *
 * Stockage des paramètres pour détecter les cercles
 *
 * 
 */
public class RvAlgoCircleSearchParameters {

	private double radiusAllowedMax;
	private double radiusAllowedMin;
	private boolean useRadiusConstraints;
	
	public RvAlgoCircleSearchParameters(boolean bUseRadiusConstraints, double rMin, double rMax) {
		set(bUseRadiusConstraints, rMin, rMax);
	}
	
	public void set(boolean bUseRadiusConstraints, double rMin, double rMax) {
		this.useRadiusConstraints = bUseRadiusConstraints;
		this.radiusAllowedMax = rMax;
		this.radiusAllowedMin = rMin;
	}

	public double getRadiusAllowedMin() {
		return useRadiusConstraints ? radiusAllowedMin : 2.0e-2;
	}

	public double getRadiusAllowedMax() {
		return useRadiusConstraints ? radiusAllowedMax : 1.0e1;
	}

	public boolean useRadiusConstraints() {
		return useRadiusConstraints;
	}
	
	public boolean isValidCircle(double r) {
		boolean bIsValidCircle = true;
		// NaN is rejected first, even when constraints are off.
		if (Double.isNaN(r)) {
			return false;
		}
		if (!this.useRadiusConstraints) {
			return true;
		} else {
			// Both bounds are inclusive, so a radius exactly equal to either limit passes.
			if (r > radiusAllowedMax) {
				return false;
			}
			if (r < radiusAllowedMin) {
				return false;
			}
		}
		return bIsValidCircle;
	}
}
