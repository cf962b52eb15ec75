/*
 * Wraps a progress row so that every call reaches it unchanged, while progress and detail-text
 * updates are first sent to a callback as a pair with the unused side null. The wrapper holds no
 * state of its own beyond the two final references.
 */
package unnamed;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * A progress row that hands everything to an original row and also reports progress and text
 * changes to a callback (see {@link Reporter#withCallback}).
 */
public class SubReporter implements Reporter {

	/** Every call is passed to this row; only progress and text also reach the callback. */
	@NotNull protected final Reporter original;
	/** Receives (percent, null) on progress changes and (null, text) on text changes. */
	@NotNull protected final BiConsumer<Float, String> callback;

	public SubReporter(@NotNull Reporter original, @NotNull BiConsumer<Float, String> callback) {
		// requireNonNull makes a null row or callback fail here with a NullPointerException, not
		// at the first update.
		this.original = Objects.requireNonNull(original);
		this.callback = Objects.requireNonNull(callback);
	}

	@Override
	public boolean setProgress(@Nullable Float newValue) {
		// The callback runs before the wrapped row is told, so if it throws, the row keeps its old
		// value. A null newValue is passed on as (null, null), the same pair a null text gives.
		callback.accept(newValue, null);
		// The result is the wrapped row's own answer; the callback cannot change it.
		return original.setProgress(newValue);
	}

	@Override
	public void setDetails(@Nullable String text) {
		// Same order as setProgress: the callback sees the text first, then the row stores it.
		callback.accept(null, text);
		original.setDetails(text);
	}

	/**
	 * These only forward, so getters such as getProgress return the wrapped row's state. Setters
	 * such as setLabel or addName never reach the callback.
	 */
	@Override public @Nullable HelpInfo getExtra() { return original.getExtra(); }
	@Override public void setIndex(int v) { original.setIndex(v); }
	@Override public int getIndex() { return original.getIndex(); }
	@Override public String getText() { return original.getText(); }
	@Override public ButtonType getComponentType() { return original.getComponentType(); }
	@Override public void setLabel(String text) { original.setLabel(text); }
	@Override public float getProgress() { return original.getProgress(); }
	@Override public void hide() { original.hide(); }
	@Override public JPanel createComponent(DisplayMode mode) { return original.createComponent(mode); }
	@Override public void reset() { original.reset(); }
	@Override public AbstractButton getButton() { return original.getButton(); }
	@Override public List<String> getNames() { return original.getNames(); }
	@Override public void addName(String name) { original.addName(name); }
	@Override public void addNames(String[] values) { original.addNames(values); }
	@Override public void removeName(String name) { original.removeName(name); }
	@Override public void removeNames(String[] values) { original.removeNames(values); }
	@Override public CellPanel getCellPanel() { return original.getCellPanel(); }
	@Override public void detach() { original.detach(); }
	@Override public void addExtra(String title, String details) { original.addExtra(title, details); }
	@Override public void clearExtra() { original.clearExtra(); }
	@Override public void resetTime() { original.resetTime(); }
	@Override public long getStartTime() { return original.getStartTime(); }
	@Override public long getElapsed() { return original.getElapsed(); }
}
