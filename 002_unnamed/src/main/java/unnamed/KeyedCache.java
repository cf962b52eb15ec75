/*
 * Stores cache entries for one key type and one data type in a concurrent map keyed by the pair of
 * a CacheContext and a key, so the same key can hold separate entries under different contexts.
 * Entries are created on first use by getOrAddEntry or putValue. They stay in the map until
 * evictExpired finds them expired. clearAll empties their contents but keeps them in the map.
 * getStats asks each entry's context for byte sizes. The static initializer fills allowedTypes
 * before any constructor can run, as class initialization requires.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KeyedCache<TKey, TData> {

	/**
	 * A concurrent map lets lookups, inserts and removals from different threads work without an
	 * outside lock.
	 */
	@NotNull
	private final ConcurrentHashMap<CacheKey<TKey, TData>, CacheEntry<TKey, TData>> entries = new ConcurrentHashMap<>();
	@NotNull
	private final Class<TKey>    keyType;
	@NotNull
	private final Class<TData>   dataType;
	private static Set<Class<?>> allowedTypes;

	public Class<TData> getDataType() {
		return dataType;
	}

	public Class<TKey> getKeyType() {
		return keyType;
	}

	/**
	 * dataType is null-checked before keyType is validated, so a null data type fails first.
	 */
	public KeyedCache(@NotNull Class<TKey> keyType, @NotNull Class<TData> dataType) {
		this.dataType = Objects.requireNonNull(dataType);
		this.keyType = checkType(keyType);
	}

	// Key types must be records, enums, annotated with Cacheable or one of the allowed types.
	@NotNull
	private static <T> Class<T> checkType(@NotNull Class<T> type) {
		// Only exact classes in allowedTypes pass the last check, so int.class is refused while
		// Integer.class is accepted. A type that fails every check throws
		// IllegalArgumentException, with a message built from the type and a table string.
		if (Objects.requireNonNull(type).isRecord())
			return type;
		if (type.isEnum())
			return type;
		if (type.isAnnotationPresent(Cacheable.class))
			return type;
		if (allowedTypes.contains(type))
			return type;
		throw new IllegalArgumentException(type + strings[1]);
	}

	/**
	 * Returns false both when no entry exists for the pair and when an entry exists but isPresent
	 * reports no value.
	 */
	public boolean contains(@NotNull CacheContext<TKey, TData> context, @NotNull TKey key) {
		var entry = entries.get(newKey(context, key));
		return entry != null && entry.isPresent();
	}

	private CacheKey<TKey, TData> newKey(@NotNull CacheContext<TKey, TData> context, @NotNull TKey key) {
		return new CacheKey<>(context, key);
	}

	@NotNull
	public CacheEntry<TKey, TData> getOrAddEntry(@NotNull CacheContext<TKey, TData> context, @NotNull TKey key) {
		// computeIfAbsent makes creation atomic, so concurrent callers with an equal context and
		// key get the same entry.
		return entries.computeIfAbsent(newKey(context, key), a -> new CacheEntry<>());
	}

	@Nullable
	public CacheEntry<TKey, TData> getEntry(@NotNull CacheContext<TKey, TData> context, @NotNull TKey key) {
		return entries.get(newKey(context, key));
	}

	@Nullable
	public TData getValue(@NotNull CacheContext<TKey, TData> context, @NotNull TKey key) {
		var entry = getEntry(context, key);
		return entry == null ? null : entry.getValue();
	}

	public TData putValue(@NotNull CacheContext<TKey, TData> context, @NotNull TKey key, TData value, @Nullable ValueDecoder<TData> decoder) {
		// putIfAbsent returns null when the new entry went in, and then null is returned.
		// Otherwise the existing entry is updated in place, its update result is returned, and the
		// freshly built entry is discarded.
		var entry = entries.putIfAbsent(newKey(context, key), new CacheEntry<>(value, decoder));
		return entry == null ? null : entry.update(value, decoder);
	}

	public void clearAll() {
		// Entries are cleared but not removed, so the size count stays the same.
		for (var key : entries.values())
			key.clear();
	}

	public void evictExpired() {
		// Removing through the entry set view also removes the expired entries from the backing
		// map.
		entries.entrySet()
		       .removeIf(e -> e.getValue()
		                       .isExpired());
	}

	public <RKey, RData> boolean matches(@NotNull Class<RKey> keyType, @NotNull Class<RData> dataType) {
		// Compares Class objects by identity, so a subclass, or a boxed type against a primitive
		// type, never matches.
		return this.keyType == keyType && this.dataType == dataType;
	}

	@Nullable
	protected <RKey, RData> KeyedCache<RKey, RData> asType(@NotNull Class<RKey> keyType, @NotNull Class<RData> dataType) {
		// The unchecked cast is backed by matches, which proves that both type arguments are the
		// exact classes.
		return matches(keyType, dataType) ? (KeyedCache<RKey, RData>) this : null;
	}

	public SizeStats getStats() {
		long valueBytes = 0, keyBytes = 0;
		for (var entry : entries.entrySet()) {
			var key = entry.getKey();
			var   value = entry.getValue();
			CacheContext<TKey, TData> context = key.context;
			// An entry adds to the first total when peek gives a value, or else to the second
			// total if it holds raw data. An entry with neither adds nothing.
			var             data    = value.peek();
			if (data != null)
				valueBytes += context.sizeOf(data);
			else if (value.hasRawData())
				keyBytes += context.sizeOf(value.getRawData());
		}
		return new SizeStats(valueBytes, keyBytes);
	}

	@Override
	public String toString() {
		return String.format(strings[0], keyType, dataType);
	}

	public long size() {
		return entries.size();
	}

	private static final String[] strings;

	// Decodes the string table: length-prefixed chunks, each XOR-masked by position.
	static {
		final String[] data = new String[2];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '\u0017';
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 6;
					break;
				case 2:
					mask = 47;
					break;
				case 3:
					mask = 78;
					break;
				case 4:
					mask = 57;
					break;
				case 5:
					mask = 78;
					break;
				default:
					mask = 78;
					break;
				}
				// Each char is XORed with 1 and a mask chosen by index mod 7, so the masks repeat
				// every seven characters.
				chars[index] ^= 1 ^ mask;
				index++;
			} while (index < chars.length);
			data[count++] = new String(chars).intern();

			// The char right after a chunk gives the next chunk's length, and the offset++ at the
			// top of the loop steps past it.
			if ((offset += chunkLength) < blobLength) {
				chunkLength = blob.charAt(offset);
				continue;
			}
			break;
		}

		strings = data;
		allowedTypes = new HashSet<>(CollectionUtil.listOf(Integer.class, Long.class, Path.class, File.class));
	}
}
