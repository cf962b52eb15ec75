package app.image;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** CacheEvent: a lazily read value kept until the last listener leaves; Config.share keeps one of equal resources. */
class CacheEventTest {

	/** Reads "v1", "v2" … or fails when told to; equal by key. */
	private static final class Counted extends CacheEvent<String> {
		final String key;
		int reads, detached;
		boolean fail;

		Counted(String key, Config config) {
			super(String.class, config);
			this.key = key;
		}

		@Override
		protected String readValue() throws IOException {
			if (fail) throw new IOException("unreadable");
			return "v" + ++reads;
		}

		@Override
		protected void detach() {
			detached++;
		}

		@Override
		protected <R> boolean sameValue(CacheEvent<R> other) {
			return other instanceof Counted c && c.key.equals(key);
		}

		@Override public long byteLength(boolean approx) { return 0; }
		@Override public boolean isEditable(boolean approx) { return true; }
		@Override public Kind getStorage() { return Kind.RAM; }
		@Override public Object getSource() { return key; }
	}

	@Test
	void readsOnceAndDropsValueWhenLastListenerLeaves() throws Exception {
		Counted c = new Counted("a", new Config());
		Filter<String> l1 = x -> true, l2 = x -> false;
		c.withFilter(l1).withFilter(l2);
		assertEquals("v1", c.load());
		assertEquals("v1", c.load());
		assertTrue(c.isReady());
		c.unbind(l1);
		assertFalse(c.isReady());
		assertEquals("v1", c.load());
		c.unbind(l2);
		assertEquals(1, c.detached);
		assertEquals("v2", c.load());
	}

	@Test
	void failedReadGivesNullResult() {
		Counted c = new Counted("a", new Config());
		c.fail = true;
		assertNull(c.getResult());
	}

	@Test
	void configSharesOneOfEqualResources() {
		Config config = new Config();
		Counted first = new Counted("k", config);
		assertSame(first, config.share(first));
		assertSame(first, config.share(new Counted("k", config)));
		Counted other = new Counted("other", config);
		assertSame(other, config.share(other));
	}
}
