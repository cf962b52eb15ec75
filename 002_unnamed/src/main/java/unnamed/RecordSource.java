package unnamed;

import java.util.function.Predicate;
import java.util.stream.Stream;

/** Something the points of a cloud can be streamed from, and narrowed by filters. */
public interface RecordSource {

	/**
	 * The points, read with the given number of channels (or in the given mode).
	 *
	 * @param full true to read every value of a point, not its position only
	 */
	Stream<Item2> streamItems(int channels, boolean full);

	default Stream<Item2> stream(int mode, boolean full) {
		return streamItems(mode, full);
	}

	/** A source giving only the points the predicate accepts. */
	default RecordSource filter(Predicate<? super Item2> predicate) {
		RecordSource source = this;
		return (channels, full) -> source.streamItems(channels, full).filter(predicate);
	}

	default RecordSource filtered(Predicate<? super Item2> predicate) {
		return filter(predicate);
	}
}
