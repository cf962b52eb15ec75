package resource;

import java.lang.ref.WeakReference;

/**
 *  A single owner of a {@link Resource}.
 *
 * The resource can be a dependency to other resource-objects.
 * @see Resource#addOwner(IOwner)
 * */
@FunctionalInterface
public interface IOwner<T> {

	/**Called to figure out if the obtained instance of the resource is still needed. */
	boolean stillNeedsData(Resource<? extends T> resource);

	/**Asked by the resource itself whether it should free the data
	 * if no owner is left.
	 *
	 * This is only useful for {@link Resource}s that have a {@link Resource#getBackingType() Source}
	 * that allows reloading.
	 * */
	default boolean freeWhenExpired() {
		return false;
	}

	/* ************ S T A T I C    F A C T O R I E S ************ */

	/** Never expires thus should be kept forever.
	 * 	**/
	static <T> IOwner<T> permanent() {
		// Each call makes a new instance, so two permanent owners are never identical.
		class Constant<L> implements IOwner<L> {
			@Override public boolean stillNeedsData(Resource<? extends L> resource) { return true; }
		}
		return new Constant<T>();
	}

	static <T> IOwner<T> never() {
		class Constant<L> implements IOwner<L> {
			@Override public boolean stillNeedsData(Resource<? extends L> resource) { return false; }
		}
		return new Constant<T>();
	}

	/** Owns the {@link Resource} until 'now' + timeToLive is reached.
	 *
	 * @return the new, active {@link IOwner}*/
	static <T> TimedOwner<T> timed(long timeToLiveInMillisec) {
		return new TimedOwner<>(timeToLiveInMillisec);
	}

	/** Owns the resource as long as the given object has not been garbage collected.
	 * The object is only weakly referenced.
	 * */
	static <T> IOwner<T> garbageLinked(Object gamodbuddy) {
		// Only a weak reference is kept, so this owner does not keep the object alive.
		final WeakReference<Object> gard = new WeakReference<>(gamodbuddy);
		class Freeing<L> implements IOwner<L> {
			@Override public boolean stillNeedsData(Resource<? extends L> resource) {
				if(gard.get() != null) return true;
				else return false;
			}
			/**
			 * Once the object is collected the resource is asked to free its data.
			 */
			@Override public boolean freeWhenExpired() { return true; }
		}
		return new Freeing<T>();
	}
}
