package unnamed;

/** A copy of a store's point, taken when the points near a face are fetched. */
public class FetchTask extends PointItem {

	public FetchTask(CloudPoint source) {
		super(source);
	}
}
