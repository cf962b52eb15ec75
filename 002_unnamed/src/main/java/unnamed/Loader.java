package unnamed;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/** Produces the data stored under a key, e.g. by reading it from a file or waiting for a task. */
@FunctionalInterface
public interface Loader<K, V> {

	V load(K key) throws InterruptedException, ExecutionException, IOException;
}
