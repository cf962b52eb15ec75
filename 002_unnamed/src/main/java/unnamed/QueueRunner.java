/*
 * Runs a queue of file transfers one after another. doInBackground starts the entry at index 0.
 * Each entry's TaskRunner calls advance when it finishes, and advance marks the entry complete and
 * either starts the following entry or, at the end, sets a summary status and runs the completion
 * action. Progress and status updates are forwarded to an optional listener.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class QueueRunner extends Task {

	/**
	 * Get the {@link FileTransfer} entries in the task.
	 */
	public List<FileTransfer> getItems() {
		return items;
	}

	/**
	 * The caller's list is kept only when the flag is non-zero; otherwise a new empty list is
	 * used.
	 */
	private final List<FileTransfer> items;
	private FileTransfer currentItem;
	/**
	 * Index in items of the entry now running; reset to 0 each time the task runs.
	 */
	private int currentIndex = 0;
	private TaskRunner currentTask;
	@NotNull
	private final BiConsumer<Float, String> progressListener;
	@NotNull
	private final Runnable completionAction;

	/**
	 * Constructs a new {@code QueueRunner}.
	 */
	public QueueRunner(List<FileTransfer> initialItems, Window window, @Nullable BiConsumer<Float, String> progressCallback, @Nullable Runnable onComplete) {
		super();
		final int flag = flag();

		// Replaced with a no-op when null, so the listener can be called without checks.
		progressListener = progressCallback != null ? progressCallback : (p, s) -> {
		};
		// the given list is only kept while the flag is set
		if (initialItems != null && flag != 0) {
			items = initialItems;
			completionAction = onComplete == null ? CollectionUtil.NO_OP : onComplete;
			return;
		}
		items = new ArrayList<>();
		completionAction = onComplete == null ? CollectionUtil.NO_OP : onComplete;
	}

	@Override
	public Integer doInBackground() {
		currentIndex = 0;
		startCurrent();
		return null;
	}

	private boolean startCurrent() {
		// Returns false when the entry at the current index is null, and then nothing is started.
		currentItem = items.get(currentIndex);
		if (currentItem == null) {
			return false;
		}
		currentItem.attach(this);
		currentTask = new TaskRunner(currentItem);

		String name = currentItem.getFile().getName();
		String label = strings[1] + name;
		currentItem.getStatus().setText(label);
        // The finish callback is what chains the queue: each finished runner calls advance, which
        // starts the next entry.
        currentTask.setOnFinished(this::advance);
        currentTask.execute();
		return true;
	}

	@Override
	public boolean onProgress(Float progress) {
		// Forwards progress with a null message before the base handling.
		progressListener.accept(progress, null);
		return super.onProgress(progress);
	}

	/**
	 * Finishes the current entry and starts the next one that can be started.
	 */
	public void advance() {
		final int flag = counter();

		// A null result from the finished runner marks the entry's status with a message, but the
		// queue still moves on.
		if (currentTask.getResult() == null) {
			currentItem.getStatus().setMessage(strings[2]);
		}

		currentItem.setProgress(100);
		// With the flag at zero, the end check comes before the index moves: with 3 entries,
		// finishing index 1 starts index 2, and finishing index 2 runs the completion action. With
		// the flag set, the first pass skips this check.
		boolean checkEnd = flag == 0;
		while (true) {
			if (checkEnd && currentIndex >= items.size() - 1) {
				currentItem.getStatus().setLocalizedText(new LocalizedMessage(strings[0], items.size()));
				completionAction.run();
				return;
			}
			currentIndex++;
			// Returns once the next entry has been launched; advance then runs again when that
			// entry finishes.
			if (startCurrent()) {
				return;
			}
			currentItem.getStatus().setMessage(String.format(strings[3], currentIndex));
			if (flag != 0) {
				break;
			}
			checkEnd = true;
		}
	}

	@Override
	public void onStatus(Float progress, String s) {
		// The base handling runs before the listener sees the update.
		super.onStatus(progress, s);
		progressListener.accept(progress, s);
	}

	private static final String[] strings;

	// decodes the string table: two encoded parts, each made of length-prefixed chunks
	static {
		// The table holds 4 entries.
		final String[] out = new String[4];
		int outIdx = 0;
		String enc = "";
		int encLength = "".length();
		char shift = 37;
		int pos = -1;
		int key = 68;
		boolean secondPart = false;
		while (true) {
			final char[] chars = enc.substring(++pos, pos + shift).toCharArray();
			int j = 0;
			do {
				final int mask = switch (j % 7) {
					case 0 -> 58;
					case 1 -> 14;
					case 2 -> 101;
					case 3 -> 22;
					case 4 -> 38;
					case 5 -> 80;
					default -> 25;
				};
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			out[outIdx++] = new String(chars).intern();
			if ((pos += shift) < encLength) {
				shift = enc.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			enc = "";
			encLength = "".length();
			shift = 37;
			pos = -1;
			key = 24;
			secondPart = true;
		}
		strings = out;
	}
}
