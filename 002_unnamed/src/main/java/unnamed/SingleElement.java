/*
 * An Element3 that adds a value range built from the given enable flag and bounds.
 */
package unnamed;

public class SingleElement extends Element3 {
    
    public ValueRange range;

    public SingleElement(RenderJob runner, boolean enableRange, double lowerBound, double upperBound) {
        super(runner);
        this.range = new ValueRange(enableRange, lowerBound, upperBound);
    }
}
