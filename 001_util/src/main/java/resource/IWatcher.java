package resource;

/**
 * Acts as a {@link IOwner} for its respective data but requires a callback when
 * that data changes.
 *
 * Classes which use the watcher can still acquire the data by using any overloads
 * of {@link ResourceManager#getImage(ImageDescriptor) ResourceManager#getX(d)}
 *
 * */
public interface IWatcher<D> extends IOwner<D>{

	/**
	 * Called with the new data and the resource it belongs to.
	 */
	public void onDataChange(D data, Resource<? extends D> resource);

}
