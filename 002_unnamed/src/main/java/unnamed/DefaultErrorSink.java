package unnamed;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * A message sink with no window: it logs each message and, when it keeps them, stores the text as an
 * item (the rule set manager's messages).
 */
public class DefaultErrorSink implements ErrorSink {

	private final boolean keep;
	private final List<String> items = new ArrayList<>();
	private int index;
	private String title;

	/** @param keep whether messages are stored as items beside being logged */
	public DefaultErrorSink(boolean keep) {
		this.keep = keep;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public ItemType getType() {
		return null;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setCaption(String text) {
		setTitle(text);
	}

	@Override
	public List<String> getItems() {
		return items;
	}

	@Override
	public void addItem(String item) {
		items.add(item);
	}

	@Override
	public void addItems(String[] items) {
		this.items.addAll(List.of(items));
	}

	@Override
	public void removeItem(String item) {
		items.remove(item);
	}

	@Override
	public void removeItems(String[] items) {
		this.items.removeAll(List.of(items));
	}

	/** No window shows this sink. */
	@Override
	public Component applyMode(DisplayMode mode) {
		return null;
	}

	@Override
	public void notifyListener() {
	}

	@Override
	public AbstractButton getToggleButton() {
		return null;
	}

	@Override
	public void notifyDismissed() {
	}

	@Override
	public void onPair(String category, String text) {
		if (keep) {
			addItem(text);
		}
	}
}
