package unnamed;

/**
 * This class will be used to check if values are within a given range
 *
 */

public class ValueRange {

    private double upper, lower;
    private boolean enabled;

    public ValueRange(boolean enable, double lowerBound, double upperBound) {
        this.setRange(enable, lowerBound, upperBound);
    }

    /**
     * Updates the range boundaries.
     */
    public void setRange(boolean enable, double lowerBound, double upperBound) {
        this.enabled = enable;
        this.upper = upperBound;
        this.lower = lowerBound;
    }

    /**
     * Returns the lower bound of the range
     *
     * @return the lower bound, or 0.02 if the range is not in use
     */
    public double getTolerance() {
        return (this.enabled) ? this.lower : 0.02d;
    }

    /**
     * Returns the upper bound of the range
     *
     * @return the upper bound, or 10 if the range is not in use
     */
    public double getLimit() {
        return (this.enabled) ? this.upper : 10d;
    }

    /**
     * Tells whether the range is in use or not
     *
     * @return {@code true} if the range is currently set or {@code false} if not
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Tells if the given value is in the range
     *
     * @param value The value to be checked
     * @return {@code true} if it's in the range (includes `upper` and `lower` as valid) or {@code false} if not
     */
    public boolean isInRange(double value) {
        boolean isInRange = true;

        if (Double.isNaN(value)) {
            isInRange = false;
        }

        if (this.enabled && (value > this.upper || value < this.lower)) {
            isInRange = false;
        }

        return isInRange;
    }
}
