/*
 * Holds the SampleSource it came from and a mutable value; setValue returns this so calls can
 * chain.
 */
package unnamed;

public class Sample {
	private SampleSource source;
	public SampleSource getSource() { return source; }
	
	private double value;
	public double getValue() { return value; }
	public Sample setValue(double value) { this.value = value; return this; }
	
	public Sample(SampleSource source) {
		this.source = source;
	}
}
