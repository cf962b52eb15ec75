package unnamed;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import rv3D.Nullable;

/** A progress row of a task: label, details, progress bar and the names it answers to. */
public interface Reporter extends MessageEntry, BiConsumer<Float, String> {
	@Nullable HelpInfo getExtra();
	void setIndex(int v);
	int getIndex();
	String getText();
	ButtonType getComponentType();
	void setDetails(@Nullable String text);
	void setLabel(String text);
	boolean setProgress(@Nullable Float newValue);
	float getProgress();
	default void hide() {}
	JPanel createComponent(DisplayMode mode);
	void reset();
	AbstractButton getButton();
	List<String> getNames();
	void addName(String name);
	void addNames(String[] values);
	void removeName(String name);
	void removeNames(String[] values);
	CellPanel getCellPanel();
	void detach();
	void addExtra(String title, String details);
	void clearExtra();
	void resetTime();
	long getStartTime();
	long getElapsed();

	default void status(String text) { setLabel(text); }
	default void setStatus(String text) { setLabel(text); }
	default void info(String text) { setDetails(text); }
	default void report(String text) { setDetails(text); }
	default void warning(String text) { addExtra(getText(), text); }
	default void error(String text) { addExtra(getText(), text); }
	default void exception(Exception e) { error(String.valueOf(e)); }
	default void reportException(Exception e) { exception(e); }
	default void progress(float value) { setProgress(value); }
	default void accept(float value, String text) { setProgress(value); setDetails(text); }
	default void finish() { setProgress(100.0f); }
	default Consumer<Float> getProgressListener() { return value -> setProgress(value); }
	/** Shows the outcome of the task as its status. */
	default void setResult(String text) { setLabel(text); }
	default void message(LocalizedMessage message) { setLabel(String.valueOf(message)); }
	/** The progress made, in percent. */
	default float getValue() { return getProgress(); }

	// the row seen as an entry of a message list (MessageEntry)
	@Override default int getSelectedIndex() { return getIndex(); }
	@Override default void setSelectedIndex(int index) { setIndex(index); }
	@Override default ButtonType getDefaultType() { return getComponentType(); }
	@Override default void setMessage(String message) { setDetails(message); }
	@Override default void setTitle(String title) { setLabel(title); }
	@Override default String getTitle() { return getText(); }
	@Override default JPanel createPanel(DisplayMode mode) { return createComponent(mode); }
	@Override default void refreshPanel() { reset(); }
	@Override default AbstractButton getCloseButton() { return getButton(); }
	@Override default List<String> getItems() { return getNames(); }
	@Override default void addItem(String item) { addName(item); }
	@Override default void addItems(String[] items) { addNames(items); }
	@Override default void removeItem(String item) { removeName(item); }
	@Override default void removeItems(String[] items) { removeNames(items); }
	@Override default void dismiss() { detach(); }
	@Override default HelpInfo getHelpInfo() { return getExtra(); }
	@Override default void setExtra(String key, String value) { addExtra(key, value); }

	/** This row, with its progress and text changes also reported to the callback (see {@link SubReporter}). */
	default Reporter withCallback(BiConsumer<Float, String> callback) { return new SubReporter(this, callback); }

	/** As a progress listener: the progress made (percent; kept as it is when null) and its text. */
	@Override
	default void accept(Float value, String text) {
		if (value != null) {
			setProgress(value);
		}
		setDetails(text);
	}
}
