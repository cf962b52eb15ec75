package cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A file source turned into a source of raw streams hands out streams that can still be read. */
class SourceUtilTest
{
	@Test
	void aRawFileStreamCanBeRead(@TempDir Path dir) throws Exception
	{
		Path file = Files.write(dir.resolve("data.bin"), new byte[] { 1, 2, 3 });
		try (InputStream in = new SourceUtil.FileSource().toDataSource().getOrLoadDataNow(file)) {
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}
	}

	@Test
	void aRawStreamFromAnAsyncSourceCanBeRead(@TempDir Path dir) throws Exception
	{
		Path file = Files.write(dir.resolve("data.bin"), new byte[] { 4, 5 });
		SourceUtil.FileSource files = new SourceUtil.FileSource();
		StreamSource<Path> async = new StreamSource<>() {
			@Override public boolean isAsync() { return true; }
			@Override public boolean exists(Path key) { return files.exists(key); }
			@Override public CompletableFuture<InputStream> load(Path key) throws DataSource.MissingDataException { return files.load(key); }
			@Override public Class<Path> getKeyClass() { return Path.class; }
			@Override public String toString(Path key) { return files.toString(key); }
		};
		try (InputStream in = async.toDataSource().getDataOrStartLoading(file).get(10, TimeUnit.SECONDS)) {
			assertArrayEquals(new byte[] { 4, 5 }, in.readAllBytes());
		}
	}
}
