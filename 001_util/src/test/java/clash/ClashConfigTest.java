package clash;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** Clash distance bands: lengths per colour turned into cumulative 0-1 thresholds and back. */
class ClashConfigTest {

	@Test
	void lengthsBecomeCumulativeThresholds() {
		ClashConfig cfg = new ClashConfig(new float[] { 1f, 1f, 2f }, new Color[] { Color.RED, Color.ORANGE, Color.GREEN }, true, 0.05f);
		assertEquals(4f, cfg.threshold(), 1e-6);
		assertEquals(3, cfg.numColors());
		assertEquals(0.25f, cfg.thresholds01()[0], 1e-6);
		assertEquals(0.5f, cfg.thresholds01()[1], 1e-6);
		assertEquals(1f, cfg.thresholds01()[2], 1e-6);
		for (int i = 3; i < ClashConfig.MAX_COLORS; i++) {
			assertTrue(cfg.thresholds01()[i] < 0);
		}
		assertArrayEquals(new float[] { 1f, 1f, 2f }, cfg.lengths(), 1e-6f);
		assertArrayEquals(new Color[] { Color.RED, Color.ORANGE, Color.GREEN }, cfg.awtColors());
		// the granularity is part of the config
		assertNotEquals(cfg, cfg.withGranularity(0.1f));
		assertEquals(cfg, cfg.withGranularity(0.05f));

		// the program's default bands are a valid config
		assertNotNull(RvClashManager.defaultConfig());
	}

	@Test
	void zeroLengthBandsStillEndAtOne() {
		// two empty bands before a 1 m band: the last threshold must still be 1
		ClashConfig cfg = new ClashConfig(new float[] { 0f, 0f, 1f }, new Color[] { Color.RED, Color.ORANGE, Color.GREEN }, true, 0.05f);
		assertEquals(1f, cfg.thresholds01()[2], 1e-4);
		assertTrue(cfg.thresholds01()[0] > 0 && cfg.thresholds01()[1] < 1);
	}

	@Test
	void invalidBandsAreRefused() {
		Color[] two = { Color.RED, Color.GREEN };
		// more than six bands
		assertThrows(IllegalArgumentException.class, () -> ClashConfig.thresholds01(new float[7]));
		assertThrows(IllegalArgumentException.class, () -> new ClashConfig(new float[] { 1f }, new Color[0], true, 0f));
		// thresholds not rising to exactly 1 at the last used colour
		Float[] notEndingAtOne = { 0.5f, 0.9f, -1f, -1f, -1f, -1f };
		assertThrows(IllegalArgumentException.class,
				() -> new ClashConfig(notEndingAtOne, new ClashConfig(new float[] { 1f, 1f }, two, false, 0f).colors(), false, 2, 2f, 0f));
		// a used threshold at or below 0
		Float[] zeroFirst = { 0f, 1f, -1f, -1f, -1f, -1f };
		assertThrows(IllegalArgumentException.class,
				() -> new ClashConfig(zeroFirst, new ClashConfig(new float[] { 1f, 1f }, two, false, 0f).colors(), false, 2, 2f, 0f));
		// an unused slot that is not negative
		Float[] unusedPositive = { 0.5f, 1f, 0.7f, -1f, -1f, -1f };
		assertThrows(IllegalArgumentException.class,
				() -> new ClashConfig(unusedPositive, new ClashConfig(new float[] { 1f, 1f }, two, false, 0f).colors(), false, 2, 2f, 0f));
	}
}
