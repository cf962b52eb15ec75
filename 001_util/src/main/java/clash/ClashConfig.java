/*
 * Holds a checked clash colour setup: up to six colours, each paired with a cumulative threshold
 * given as a fraction of a total length. The lengths-based constructor turns per-colour lengths
 * into those fractions through thresholds01 and total, pads the colours to six through convert,
 * and then hands everything to the compact constructor, which checks the layout. lengths and
 * awtColors go the other way and recover the per-colour lengths and the colours in use.
 * withGranularity rebuilds the record, so the same checks run again.
 */
package clash;

import java.awt.Color;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jogamp.vecmath.Tuple3f;

import rv3D.NotNull;

import tuples.Col3f;

import util.gen.RvUtil;

public record ClashConfig(
		@NotNull Float[] thresholds01,
		@NotNull Col3f[] colors,       // always 6 (update the shader if you want to go over that)
		boolean blend,
		int numColors,
		float threshold,         // total length, the value a threshold of 1 stands for
		float granularity
) {
	/**
	 * Tolerance for the last used threshold matching 1, and for comparing threshold and
	 * granularity in equals.
	 */
	private static final double EPSILON_THRESHOLDS = 0.0001D;
	private static final Col3f Black = new Col3f(Color.BLACK);
	public static final int MAX_COLORS = 6;
	/**
	 * Six entries of -1. The compact constructor accepts these only when numColors is zero or
	 * less, because every slot then falls into the must-be-negative branch.
	 */
	public static final Float[] DefaultThresholds01 = IntStream.range(0, MAX_COLORS).mapToObj(i -> -1f).toArray(Float[]::new);
	public static final Tuple3f[] DefaultColors = IntStream.range(0, MAX_COLORS).mapToObj(i -> Black).toArray(Tuple3f[]::new);
	/**
	 * Length used in place of a zero or negative length, so that each used threshold stays above
	 * 0.
	 */
	private static final float EPSILON_LENGTH = (float) EPSILON_THRESHOLDS;

	public ClashConfig {
		// some sanitizing
		final int lf01 = Objects.requireNonNull(thresholds01).length;
		final int lc = Objects.requireNonNull(colors).length;

		// Colours must always fill all six slots; the lengths-based constructor gets there by
		// padding them through convert.
		if (lc != MAX_COLORS) {
			throw new IllegalArgumentException("we can only create " + MAX_COLORS + " colors and " + MAX_COLORS + " thresholds for now (update the shader if you need more, fill wit -1f if you need less)");
		}
		if(lc != lf01) {
			throw new IllegalArgumentException("the config is necessarily N thresholds for N colors");
		}

		final String thresholds = RvUtil.sprintf(
				"\n>>>thresholds : [%s], at i=%s : %s",
				Stream.of(thresholds01).map(String::valueOf).collect(Collectors.joining(", ")),
				"%d", "%f"
		);
		for (int i = 0; i < colors.length; i++) {
			Objects.requireNonNull(colors[i]);
			final var t = thresholds01[i];
			RvUtil.sprintf(thresholds, i, t);

			// Slots are split by numColors. Before the last used slot, a threshold must lie
			// strictly between 0 and 1. The last used slot must be 1 within EPSILON_THRESHOLDS,
			// and unused slots must be negative. With lengths {1,3} and two colours, the slots
			// read 0.25, 1, then -Float.MAX_VALUE four times.
			if (i < (numColors - 1)) {
				if (t <= 0F) {
					throw new IllegalArgumentException("all used thresholds need to be positive (until we do signed distances)\n make sure to give the same number of colors and lengths" + thresholds);
				}
				if (t >= 1F) {
					throw new IllegalArgumentException("for N distances, all thresholds at M < N should be between 0-1" + thresholds);
				}
			} else if (i == (numColors - 1)) {
				if (!RvUtil.epsilonEquals(t, 1D, EPSILON_THRESHOLDS)) {
					throw new IllegalArgumentException("for N distances, the threshold at M = N should be exactly 1" + thresholds);
				}
			} else {
				if (t >= 0F) {
					throw new IllegalArgumentException("for N distances, all thresholds at M > N should be > 1" + thresholds);
				}
			}
		}
	}

	/**
	 * numColors comes from colors.length, not from the lengths. If fewer lengths than colours are
	 * given, the slot at numColors - 1 holds -Float.MAX_VALUE instead of 1, and the compact
	 * constructor throws.
	 */
	public ClashConfig(@NotNull float[] lengthsInMeters, @NotNull Color[] colors, boolean blend, float granularity) {
		this(
				thresholds01(lengthsInMeters),
				convert(colors),
				blend,
				colors.length,
				total(lengthsInMeters),
				granularity
		);
	}

	public ClashConfig withGranularity(float granularity) {
		return new ClashConfig(
				this.thresholds01,
				this.colors,
				this.blend,
				this.numColors,
				this.threshold,
				granularity
		);
	}

	private static Col3f[] convert(Color[] colors) {
		if (colors.length > MAX_COLORS) {
			throw new IllegalArgumentException("we can only create " + MAX_COLORS + " colors and " + MAX_COLORS + " thresholds for now (update the shader if you need more, fill wit -1f if you need less)");
		}
		if (colors.length == 0) {
			throw new IllegalArgumentException("you need at least one color");
		}

		final var ret = new Col3f[MAX_COLORS];
		for (int i = 0; i < colors.length; i++) {
			ret[i] = new Col3f(colors[i]);
		}

		// Padding uses the first colour, and every padded slot refers to this single instance.
		final var last = new Col3f(colors[0]);
		for (int i = colors.length; i < MAX_COLORS; i++) {
			ret[i] = last;
		}

		return ret;
	}

	/*********************/
	/*  BOILERPLATE ¯\_(ツ)_/¯  */
	/*********************/

	@Override
	public int hashCode() {
		// The hash leaves out threshold and granularity, which equals compares only within a
		// tolerance, so equal configs still hash alike. numColors needs no separate check because
		// the position of the threshold of 1 fixes it.
		return Objects.hash(
				Arrays.hashCode(thresholds01),
				Arrays.hashCode(colors),
				blend
		);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ClashConfig c) {
			return c.blend == this.blend
					&& RvUtil.epsilonEquals(c.threshold, this.threshold, EPSILON_THRESHOLDS)
					&& RvUtil.epsilonEquals(c.granularity, this.granularity, EPSILON_THRESHOLDS)
					&& Arrays.equals(c.thresholds01, this.thresholds01)
					&& Arrays.equals(c.colors, this.colors);
		}
		return false;
	}

	@Override
	public String toString() {
		return "clash color config";
	}

	/*********************/
	/*   CONVERT STUFF   */
	/*********************/

	public static Float[] thresholds01(float[] lengthsInMeters) {
		if (lengthsInMeters.length > MAX_COLORS) {
			throw new IllegalArgumentException("we can only create " + MAX_COLORS + " colors and " + MAX_COLORS + " thresholds for now (update the shader if you need more, fill wit -1f if you need less)");
		}
		final int lf = lengthsInMeters.length;
		final Float[] thresholds01 = new Float[MAX_COLORS];
		float total = 0F;
		for (float l : lengthsInMeters) {
			total += l <= 0F ? EPSILON_LENGTH : l;
		}
		float tally = 0F;

		// Dividing the running sum by the total gives cumulative fractions: lengths {1,3} give a
		// total of 4 and thresholds 0.25 then 1.
		for (int i = 0; i < lf; i++) {
			float length = lengthsInMeters[i];
			// A zero or negative length becomes EPSILON_LENGTH so every used threshold stays
			// positive, and the total sums the same substituted lengths, so the last fraction is 1.
			if (length <= 0F) {
				length = EPSILON_LENGTH;
			}

			tally += length;
			thresholds01[i] = tally / total;
		}

		for (int i = lf; i < MAX_COLORS; i++) {
			thresholds01[i] = -Float.MAX_VALUE;
		}

		return thresholds01;
	}

	private static float total(float[] lengthsInMeters) {
		final int lf = lengthsInMeters.length;
		// Sums the raw lengths, unlike thresholds01, which replaces non-positive lengths before
		// summing.
		final double sum = IntStream.range(0, lf).mapToDouble(i -> lengthsInMeters[i]).sum();
		// A non-positive sum, including an empty array, falls back to EPSILON_LENGTH per entry so
		// the total length is never zero unless the array is empty.
		if (sum <= 0D) {
			return EPSILON_LENGTH * lf;
		} else {
			return (float) sum;
		}
	}

	public float[] lengths() {
		final float[] ret = new float[numColors()];
		float previous = 0F;
		// Multiplying the difference between consecutive thresholds by the total length undoes
		// thresholds01: thresholds 0.25 and 1 with a total of 4 give lengths 1 and 3.
		for (int i = 0; i < ret.length; i++) {
			Float thr = thresholds01[i];
			ret[i] = (thr - previous) * threshold();
			previous = thr;
		}
		return ret;
	}

	public Color[] awtColors() {
		var ret = new Color[this.numColors];
		// Takes only the first numColors slots, so padded colours are left out.
		for (int i = 0; i < ret.length; i++) {
			ret[i] = this.colors[i].get();
		}
		return ret;
	}
}
