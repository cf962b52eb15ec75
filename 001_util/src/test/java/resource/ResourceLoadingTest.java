package resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import util.gen.RvUtil;

/** A load that fails must leave the resource loadable again, and reach every caller as a failure. */
class ResourceLoadingTest
{
	/** A text resource read from a source that may be unreadable for a while. */
	private static class TextResource extends Resource<String>
	{
		final RvUtil.IOThrowingSupplier<String> m_source;

		TextResource(RvUtil.IOThrowingSupplier<String> source)
		{
			super(String.class, ResourceManager.DEFAULT);
			m_source = source;
		}

		@Override public Descriptor getDescriptor() { return null; }
		@Override public BackingDataType getBackingType() { return BackingDataType.FILE; }
		@Override protected String obtainDataSync() throws IOException { return m_source.call(); }
		@Override public long sizeInRAM(boolean orNot) { return 0; }
		@Override protected <R> boolean equalsResource(Resource<R> other) { return this == other; }
		@Override public boolean exists(boolean bForce) { return true; }
	}

	@Test
	void aFailedAsyncLoadEndsTheLoadingAndLetsALaterLoadRead() throws Exception
	{
		AtomicBoolean readable = new AtomicBoolean(false);
		TextResource res = new TextResource(() -> {
			if (!readable.get())
				throw new IOException("file locked");
			return "content";
		});

		CompletableFuture<String> loading = res.loadAsync();
		assertThrows(ExecutionException.class, () -> loading.get(10, TimeUnit.SECONDS));
		assertFalse(res.isLoading());

		readable.set(true);
		assertEquals("content", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> res.loadNow()));
	}

	@Test
	void aThreadJoiningALoadThatFailsGetsTheFailure() throws Exception
	{
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch fail = new CountDownLatch(1);
		TextResource res = new TextResource(() -> {
			reading.countDown();
			try {
				fail.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			throw new IOException("disk error");
		});

		FutureTask<String> first = new FutureTask<>(() -> res.loadNow());
		FutureTask<String> second = new FutureTask<>(() -> res.loadNow());
		Thread tFirst = new Thread(first);
		Thread tSecond = new Thread(second);
		tFirst.setDaemon(true);
		tSecond.setDaemon(true);
		tFirst.start();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> reading.await());
		tSecond.start();
		// the second caller waits for the load the first one runs
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			while (tSecond.getState() != Thread.State.WAITING)
				Thread.sleep(10);
		});
		fail.countDown();

		assertThrows(ExecutionException.class, () -> first.get(10, TimeUnit.SECONDS));
		assertThrows(ExecutionException.class, () -> second.get(10, TimeUnit.SECONDS));
	}

	@Test
	void aLoadThatReadsNothingFails()
	{
		TextResource res = new TextResource(() -> null);
		assertThrows(IOException.class, () -> res.loadNow());
	}
}
