package cache;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A load that fails must reach every caller of that key as a failure, never as a wait or a null. */
class DataSourceTest
{
	private static SyncSource<Integer, String> unreadable()
	{
		return new SyncSource<>(CacheManager.DEFAULT, Integer.class, String.class) {
			@Override public boolean exists(Integer key) { return true; }
			@Override protected String toString(Integer key) { return "unreadable " + key; }
			@Override protected String loadDataNow_Impl(Integer key) throws IOException { throw new IOException("unreadable"); }
		};
	}

	@Test
	void aSecondRequestAfterAFailedLoadDoesNotHang()
	{
		SyncSource<Integer, String> source = unreadable();
		assertThrows(IOException.class, () -> source.getOrLoadDataNow(1));
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(Exception.class, () -> source.getOrLoadDataNow(1)));
	}

	@Test
	void aFailedAsyncLoadFailsItsFuture()
	{
		SyncSource<Integer, String> source = unreadable();
		assertThrows(ExecutionException.class, () -> source.getDataOrStartLoading(2).get(10, TimeUnit.SECONDS));
	}
}
