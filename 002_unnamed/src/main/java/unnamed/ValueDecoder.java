package unnamed;

/** Turns a cached value into a compact raw form and back, so a cache can drop the value and rebuild it later. */
public interface ValueDecoder<TData> {

	Object encode(TData value);

	TData decode(Object rawData);
}
