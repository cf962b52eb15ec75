/*
 * Makes a stream resource from a key and optional parameters. The null source builds a
 * NullStreamResource for any key. By default a source reports itself as local and has no path.
 */
package resource;

import java.nio.file.Path;

import rv3D.NotNull;
import rv3D.Nullable;

@Deprecated
public interface ISource<K> {

	static <T> ISource<T> CreateNullSource() {

		return (manager, key, params) -> {
			return new NullStreamResource(manager, key, params);
		};
	}

	ISource<String> NULL_SOURCE = CreateNullSource();

	StreamResource obtain(@NotNull ResourceManager manager, K key, Object...params);


	default boolean isLocal() {
		return true;
	}

	/**@return this source's path */
	@Nullable default Path getPath() {
		return null;
	}


}
