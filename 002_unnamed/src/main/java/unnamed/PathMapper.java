package unnamed;

import java.nio.file.Path;
import java.util.EventListener;

/**
 * Functional style hook for listener-like callbacks.
 */
@FunctionalInterface
public interface PathMapper extends EventListener {

	/**
	 * Resolves a path.
	 *
	 * @param in the path to resolve
	 * @return the resolved path
	 */
	Path resolvePath(Path in);

}
