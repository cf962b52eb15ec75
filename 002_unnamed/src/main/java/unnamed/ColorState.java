package unnamed;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * The painting tool's state kept for the session: the two colours last used, the presets chosen for
 * the primary (offset, size, flag) and secondary settings, the rate, count and length set, with a notifier per
 * preset telling its listeners when it was applied.
 */
public class ColorState {

	/** Tells the listeners added to it that its preset changed. */
	public static class Notifier {
		private final List<Runnable> listeners = new ArrayList<>();

		public void addListener(Runnable listener) {
			listeners.add(listener);
		}

		public void removeListener(Runnable listener) {
			listeners.remove(listener);
		}

		public void notifyChanged() {
			for (Runnable listener : new ArrayList<>(listeners)) {
				listener.run();
			}
		}
	}

	private Color primaryColor = Color.WHITE;
	private Color secondaryColor = Color.WHITE;
	private Preset primaryPreset;
	private SecondaryPreset secondaryPreset;
	private int offset;
	private int size;
	private boolean enabledFlag;
	private final Notifier primaryNotifier = new Notifier();
	private final Notifier secondaryNotifier = new Notifier();

	public Color getPrimaryColor() {
		return primaryColor;
	}

	public Color getSecondaryColor() {
		return secondaryColor;
	}

	public void setColors(Color primary, Color secondary) {
		this.primaryColor = primary;
		this.secondaryColor = secondary;
	}

	public void setPrimaryPreset(Preset preset) {
		this.primaryPreset = preset;
	}

	public void setSecondaryPreset(SecondaryPreset preset) {
		this.secondaryPreset = preset;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isEnabledFlag() {
		return enabledFlag;
	}

	public void setEnabledFlag(boolean enabledFlag) {
		this.enabledFlag = enabledFlag;
	}

	private int rate;
	private int count;
	private int length;

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public Notifier primaryNotifier() {
		return primaryNotifier;
	}

	public Notifier secondaryNotifier() {
		return secondaryNotifier;
	}
}
