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
	Stream<CloudPoint> streamItems(int channels, boolean full);

	default Stream<CloudPoint> stream(int mode, boolean full) {
		return streamItems(mode, full);
	}

	/** A source giving only the points the predicate accepts. */
	default RecordSource filter(Predicate<? super CloudPoint> predicate) {
		RecordSource source = this;
		return (channels, full) -> source.streamItems(channels, full).filter(predicate);
	}

	default RecordSource filtered(Predicate<? super CloudPoint> predicate) {
		return filter(predicate);
	}

	/** The points, one by one, read in the given mode. */
	default java.util.Iterator<CloudPoint> iterateItems(int mode) {
		return streamItems(mode, false).iterator();
	}

	default java.util.Spliterator<CloudPoint> spliterator() {
		return streamItems(1, false).spliterator();
	}

	default long getRecordCount() {
		return streamItems(1, false).count();
	}

	/** Whether the points are at hand without reading. */
	default boolean isLoaded() {
		return true;
	}

	/** Whether the points are kept in a file. */
	default boolean hasFile() {
		return false;
	}

	/** Reads the points if they aren't at hand; completes with whether they are. */
	default java.util.concurrent.CompletableFuture<Boolean> loadAsync() {
		return java.util.concurrent.CompletableFuture.completedFuture(isLoaded());
	}

	/**
	 * The point least off the ray from the origin along the direction (a unit vector): among the points
	 * between minDist and maxDist along the ray and at most tolerance off it (per metre of depth when
	 * conic) that pass the filter, then the region filter (either may be null); null if none.
	 */
	default CloudPoint pickNearest(tuples.Points.Point3d origin, tuples.Vectors.Vector3d direction, double minDist, double maxDist,
			double tolerance, boolean conic, Predicate<CloudPoint> filter, Predicate<CloudPoint> regionFilter) {
		record Near(CloudPoint item, double offset) {
		}
		Stream<CloudPoint> items = stream(1, true);
		if (filter != null) {
			items = items.filter(filter);
		}
		return items.map(item -> {
			double vx = item.getX() - origin.x, vy = item.getY() - origin.y, vz = item.getZ() - origin.z;
			double along = vx * direction.x + vy * direction.y + vz * direction.z;
			if (along < minDist || along > maxDist) {
				return null;
			}
			double offset = Math.sqrt(vx * vx + vy * vy + vz * vz - along * along) / (conic ? along : 1.0);
			if (offset > tolerance || regionFilter != null && !regionFilter.test(item)) {
				return null;
			}
			return new Near(item, offset);
		}).filter(java.util.Objects::nonNull).min(java.util.Comparator.comparingDouble(Near::offset)).map(Near::item).orElse(null);
	}
}
