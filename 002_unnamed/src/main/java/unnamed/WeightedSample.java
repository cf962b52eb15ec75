package unnamed;

/** A sample that also carries a sink shape. */
public class WeightedSample extends Sample {
	private BoxShape sink;
	
	public BoxShape getSink() { return sink; }
	
	public WeightedSample(SampleSource source) {
		super(source);
	}
	public WeightedSample setSink(BoxShape sink) { this.sink = sink; return this; }
}
