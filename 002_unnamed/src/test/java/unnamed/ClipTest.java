package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Clip: its time span from its versions, the clips overlapping it, no new version once sealed. */
class ClipTest {

	private static Clip clip(long start, long duration) {
		Clip c = new Clip(null);
		ClipVersion v = new ClipVersion(c);
		v.setTimestamp(start);
		if (duration >= 0) {
			v.setDuration(duration);
		}
		c.addVersion(v);
		return c;
	}

	@Test
	void overlappingClipsIncludeTouchingOnes() {
		Clip c = clip(1000, 1000);
		Clip inside = clip(1500, 1000), touching = clip(2000, 1000), after = clip(2001, 10), open = clip(1500, -1);
		assertEquals(List.of(inside, touching), List.copyOf(c.getOverlapping(List.of(c, inside, touching, after, open))));
		assertTrue(open.getOverlapping(List.of(c)).isEmpty());
	}

	@Test
	void spanOverVersionsSetDurationAndSeal() {
		Clip c = clip(1000, 100);
		ClipVersion late = new ClipVersion(c);
		late.setTimestamp(5000);
		late.setDuration(10);
		c.addVersion(late);
		assertEquals(1000, c.getStart().getTimeInMillis());
		assertEquals(5010, c.getEnd().getTimeInMillis());
		c.setDuration(9000);
		assertEquals(10000, c.getEnd().getTimeInMillis());
		c.seal();
		assertThrows(IllegalStateException.class, () -> c.addVersion(new ClipVersion(c)));
	}
}
