package unnamed;

import java.awt.BorderLayout;
import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A progress panel: a message, a progress bar and a cancel button. The static helpers accept a missing panel,
 * so tasks run the same with or without one.
 */
public class CellPanel extends JPanel implements Cancellation {

	private final JLabel label = new JLabel(" ");
	private final JProgressBar bar = new JProgressBar(0, 100);
	private final JButton button = new JButton("X");
	private volatile boolean active;
	private volatile boolean cancelled;
	private long startTime;

	public CellPanel() {
		super(new BorderLayout(4, 2));
		add(label, BorderLayout.NORTH);
		add(bar, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
		button.addActionListener(e -> cancelled = true);
	}

	public JLabel getLabel() {
		return label;
	}

	public JProgressBar getBar() {
		return bar;
	}

	public JButton getButton() {
		return button;
	}

	public void setMessage(String message) {
		label.setText(message == null || message.isEmpty() ? " " : message);
	}

	public void setProgress(int percent) {
		bar.setIndeterminate(false);
		bar.setValue(percent);
	}

	public void setPercent(int percent) {
		setProgress(percent);
	}

	/** @param percent progress from 0 to 100 */
	public void setValue(float percent) {
		setProgress((int) percent);
	}

	public void setIndeterminate(boolean indeterminate) {
		bar.setIndeterminate(indeterminate);
	}

	public void setBusy(boolean busy) {
		bar.setIndeterminate(busy);
		setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	public void setCancelable(boolean cancelable) {
		button.setVisible(cancelable);
	}

	public void setProgressVisible(boolean visible) {
		bar.setVisible(visible);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		if (active) {
			cancelled = false;
			startTime = System.currentTimeMillis();
		}
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/** Starts a task on the panel: shows the message and the progress (0 to 1). */
	public static void begin(CellPanel p, String message, double progress) {
		if (p != null) {
			p.setActive(true);
			setMessage(p, message, progress);
		}
	}

	public static void show(CellPanel p, String message, double progress) {
		begin(p, message, progress);
	}

	public static void setup(CellPanel p, String message, double progress) {
		begin(p, message, progress);
	}

	public static void setMessage(CellPanel p, String message, double progress) {
		if (p != null) {
			p.setMessage(message);
			p.setValue((float) progress);
		}
	}

	/** Ends the task shown on the panel. */
	public static void end(CellPanel p) {
		if (p != null) {
			p.setActive(false);
		}
	}

	public static void close(CellPanel p) {
		end(p);
	}

	public static void release(CellPanel p) {
		end(p);
	}

	/** Clears the panel for the next task. */
	public static void reset(CellPanel p) {
		if (p != null) {
			p.setActive(false);
			p.setMessage("");
			p.setProgress(0);
		}
	}

	/** Whether the task on the panel was cancelled (as 001 RvProgressBar.isActionCancelled). */
	public static boolean isActive(CellPanel p) {
		return p != null && p.isCancelled();
	}

	public static boolean isCancelled(CellPanel p) {
		return p != null && p.isCancelled();
	}

	/** Milliseconds since the task on the panel began, 0 without a panel. */
	public static long elapsedMillis(CellPanel p) {
		return p == null ? 0 : System.currentTimeMillis() - p.startTime;
	}

	/** Shows the title around the panel. */
	public void setTitle(String title) {
		setBorder(BorderFactory.createTitledBorder(title));
	}

	/** The progress shown, in percent. */
	public int getValue() {
		return bar.getValue();
	}

	/** The model of the progress bar. */
	public javax.swing.BoundedRangeModel getModel() {
		return bar.getModel();
	}

	/** The cancel button also runs the action. */
	public void setCancelAction(javax.swing.Action action) {
		button.addActionListener(action);
	}

	/** Starts a task on the panel showing the title as its message, with or without cancel button and progress bar, at the percent. */
	public void open(boolean cancelable, boolean progressVisible, boolean activate, String title, int percent) {
		setMessage(title);
		setCancelable(cancelable);
		setProgressVisible(progressVisible);
		setProgress(percent);
		if (activate) {
			setActive(true);
		}
	}

	public void showProgress(boolean cancelable, boolean progressVisible, boolean activate, String title, int percent) {
		open(cancelable, progressVisible, activate, title, percent);
	}

	/** Whether the remaining work of the task is to be skipped: it was cancelled. */
	public static boolean shouldSkip(CellPanel p) {
		return isCancelled(p);
	}

	/** Shows the progress reached on the panel, in percent. */
	public static void advance(CellPanel p, double progress) {
		if (p != null) {
			p.setProgress((int) progress);
		}
	}

	/** The component between the label and the button: the progress bar. */
	public JProgressBar getEditor() {
		return bar;
	}
}
