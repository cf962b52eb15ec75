package unnamed;

/** A point record read out of a store and held apart from it, with all its values. */
public class ParsedRecord extends PointItem {

	public ParsedRecord(CloudPoint source) {
		super(source);
	}
}
