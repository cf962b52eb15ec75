/*
 * Describes a source of spatial records that can be loaded asynchronously and then iterated or
 * streamed at a chosen granularity. The default methods build on iterator(int): stream chooses a
 * spliterator over it, and computeBoundingBox and getHoveredRecord consume stream(1, …). filtered
 * and granularized return views that forward loading and naming to the parent while reshaping its
 * stream. fromByteBuffer wraps a byte buffer, taking the record size and the iterator from a
 * format. getHoveredRecord scans the records in parallel for the smallest offset from the line
 * through c along v.
 */
package util.indexation;

import demolition.RvClippingManager;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import rv3D.NotNull;

import tuples.Point3;
import tuples.Vector3;

import util.gen.RvBoundingBox;

public interface IRvSpatialIndexingProvider extends Iterable<IRvSpatialIndexingRecord>
{
	boolean isLoaded();
	boolean canLoad();
	CompletableFuture<Boolean> loadData();
	long size();
	Iterator<IRvSpatialIndexingRecord> iterator(int granularity);
	default RvBoundingBox computeBoundingBox(SpatialIndexingParams option) { return computeBoundingBox(option, null);}
	/**
	 * Requests a sequential stream at granularity 1, because a single RvBoundingBox is grown by
	 * repeated add calls; the optional operator maps each record before it is added.
	 */
	default RvBoundingBox computeBoundingBox(SpatialIndexingParams option, UnaryOperator<IRvSpatialIndexingRecord> theFonctionEvt)
	{
		final RvBoundingBox r = new RvBoundingBox();
		Stream<IRvSpatialIndexingRecord> myStream = this.stream(1, false);
		if (theFonctionEvt != null) myStream = myStream.map(theFonctionEvt);
		myStream.forEach(r::add);
		return r;
	}
	default Iterator<IRvSpatialIndexingRecord> iterator(){return iterator(1);}
	String name();
	/**
	 * Granularity 1 goes through spliterator(), which an implementation may override with a sized
	 * or splittable one. Every other granularity uses the unknown-size spliterator(int) built on
	 * iterator(granularity).
	 */
	@NotNull default Stream<IRvSpatialIndexingRecord> stream(int granularity, boolean bParallel)
	{
		if (granularity == 1)
			return StreamSupport.stream(spliterator(), bParallel);
		return StreamSupport.stream(spliterator(granularity), bParallel);
	} 
	default Spliterator<IRvSpatialIndexingRecord> spliterator(int granularity) {return Spliterators.spliteratorUnknownSize(this.iterator(granularity), Spliterator.IMMUTABLE);}
	/**
	 * Only stream() is usable on this view. iterator(int) throws UnsupportedOperationException,
	 * and iterator() and for-each reach it through iterator(1). size() still reports the parent's
	 * unfiltered count, and a null parent stream stays null.
	 */
	default IRvSpatialIndexingProvider filtered(@NotNull final Predicate<IRvSpatialIndexingRecord> theCondition)
	{
		final IRvSpatialIndexingProvider parent = this;
		return new IRvSpatialIndexingProvider() {
			public Stream<IRvSpatialIndexingRecord> stream(int granularity, boolean bParallel) {Stream<IRvSpatialIndexingRecord> s = parent.stream(granularity, bParallel);return s != null ? s.filter(theCondition) : null;}
			
			public String name() { return parent.name(); }
			public long size() { return parent.size(); }
			public CompletableFuture<Boolean> loadData() { return parent.loadData(); }
			public Iterator<IRvSpatialIndexingRecord> iterator(int theGranularity) { throw new UnsupportedOperationException(); }
			public boolean isLoaded() { return parent.isLoaded(); }
			public boolean canLoad() { return parent.canLoad(); }			
		};
	}
	default boolean isLocator() { return false; }
	/**
	 * Every requested granularity is multiplied by this factor, so granularized(4).stream(2, …)
	 * asks the parent for granularity 8. size() uses integer division: 1000 records at factor 3
	 * report 333, and a factor of 0 makes size() throw ArithmeticException.
	 */
	default IRvSpatialIndexingProvider granularized(final int granularity)
	{
		final IRvSpatialIndexingProvider parent = this;
		return new IRvSpatialIndexingProvider() {
			public String name() { return parent.name(); }
			public Stream<IRvSpatialIndexingRecord> stream(int theGranularity, boolean bParallel) {return parent.stream(theGranularity * granularity, bParallel);}			
			public long size() { return parent.size() / granularity; }
			public CompletableFuture<Boolean> loadData() { return parent.loadData(); }
			public Iterator<IRvSpatialIndexingRecord> iterator(int theGranularity) {return parent.iterator(theGranularity * granularity);}
			public Iterator<IRvSpatialIndexingRecord> iterator() {return parent.iterator(granularity);}
			public boolean isLoaded() { return parent.isLoaded(); }
			public boolean canLoad() { return parent.canLoad(); }
		};
	}

	static IRvSpatialIndexingProvider fromByteBuffer(ByteBuffer theBytes, IRvSpatialIndexingFormat aFormat)
	{ return fromByteBuffer(theBytes, aFormat, "unnamed byte point provider"); }
	/**
	 * size() uses the limit captured here and ignores the position: a limit of 1200 with 12-byte
	 * records gives 100. Each iterator gets its own duplicate of the read-only view, so iterators
	 * keep separate positions but share the buffer's content.
	 */
	static IRvSpatialIndexingProvider fromByteBuffer(@NotNull ByteBuffer theBytes, IRvSpatialIndexingFormat aFormat, String msg)
	{ 
		final int packetSize = aFormat.recordByteSize();
		final ByteBuffer internalBytes = theBytes.asReadOnlyBuffer();
		final int remaining = theBytes.limit();
		return new IRvSpatialIndexingProvider() {
			
			public String name() { return msg; }
			public long size() { return remaining / packetSize; }
			public CompletableFuture<Boolean> loadData() { return CompletableFuture.completedFuture(true); }
			public Iterator<IRvSpatialIndexingRecord> iterator(int theGranularity) { 
				ByteBuffer duplicate = internalBytes.duplicate();
				return aFormat.createIterator(theGranularity, duplicate);
			}
			public boolean isLoaded() { return true; }
			public boolean canLoad() { return true; }
		}; 
	}
	/**
	 * Returns null without scanning when either predicate is the shared
	 * RvClippingManager.predicateAlwaysFalse instance, which is matched by identity; a null
	 * predicate applies no filter. Otherwise it returns a new Enrich for the winning record, or
	 * null when no record qualifies.
	 */
	default IRvSpatialIndexingRecord getHoveredRecord(Point3 c, Vector3 v, double minDist, double maxDist, double distMax1m, boolean bConicMode, Predicate<IRvSpatialIndexingRecord> conditionOnMasks, Predicate<IRvSpatialIndexingRecord> conditionOnCoordinates)
	{ 
		if (conditionOnCoordinates == RvClippingManager.predicateAlwaysFalse || conditionOnMasks == RvClippingManager.predicateAlwaysFalse)
			return null;
		Function<IRvSpatialIndexingRecord, HoveredCandidate> createData = 
				(IRvSpatialIndexingRecord rec)->
				{
					float x = 	rec.getX();
					float y = 	rec.getY();
					float z = 	rec.getZ();
					double vx = x - c.xd();
					double vy = y - c.yd();
					double vz = z - c.zd();
					// This is the projection onto v, a distance only when v has unit length.
					// Records outside [minDist, maxDist] are dropped before any square root is
					// taken.
					final double alongAxis = vx * v.xd() + vy * v.yd() + vz * v.zd();
					if (alongAxis < minDist || alongAxis > maxDist) return null;//on commence par éliminer ceux hors de la plage autorisée...
					final double r2 = vx * vx + vy * vy + vz * vz;
					
					//calcul du résidu à 1m... sauf si conique : auquel cas c'est une mesure angulaire
					final double planarOffsetAt1meter = Math.sqrt(r2 - alongAxis * alongAxis) / (bConicMode ? alongAxis : 1.D);
					if (planarOffsetAt1meter > distMax1m) return null;//ce n'est pas un point candidat...
					if (conditionOnCoordinates != null && !conditionOnCoordinates.test(rec)) return null;//attention, cette dernière condition supposée couteuse est appliquée en dernier, une fois TOUS les filtres passés...
					//sinon c'est un point candidat : créer une entrée
					return new HoveredCandidate(rec.getCoordsD(), planarOffsetAt1meter);
				};
		
				// createData reads only captured values and allocates its own candidate, so
				// records can be mapped on any thread of the parallel stream.
				Stream<IRvSpatialIndexingRecord> myStream = stream(1, true);
				if (conditionOnMasks != null) myStream = myStream.filter(conditionOnMasks);//on applique en priorité ces filtres peu couteux
				Comparator<HoveredCandidate> compareData = (HoveredCandidate a, HoveredCandidate b)->Double.compare(a.offset(), b.offset());
				// Rejected records map to null and are removed before min keeps the smallest
				// offset.
				Optional<HoveredCandidate> closest = myStream.map(createData).filter(Objects::nonNull)
						.min(compareData);
				HoveredCandidate ret = closest.orElse(null);
				// The candidate kept only coordinates, so the Enrich gets them plus neutral
				// defaults (id 0, no flags, quality UNDEFINED); its user data is then set to this
				// provider.
				if (ret != null) { IRvSpatialIndexingRecord.Enrich r = new IRvSpatialIndexingRecord.Enrich(new IRvSpatialIndexingRecord.Coord3D(ret.myRecord()));r.setUserData(this);return r;}
				
				return null;
	}
}
