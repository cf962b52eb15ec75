/*
 * Builds a Swing panel for render quality settings (shadow quality, detail level, two count fields
 * and view distance) around two QualitySettings instances: appliedConfig takes the live edits and
 * config holds what gets saved. One shared listener copies all field values into appliedConfig,
 * toggles the count fields, stores counts in Preferences, updates open 3D views when view distance
 * changes, and repaints every view. Save copies appliedConfig into config and writes it to a file
 * in the app storage. Reset loads a backup into config, writes it, and sets the fields while a
 * guard flag makes the listener ignore those changes.
 */
package unnamed;

import rv3D.NotNull;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/*
 * Panel for the render quality settings.
 */
public class RenderSettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled once by the static block at class load; every label, tooltip, layout string and file
	 * name in this class is taken from it by index.
	 */
	private static final String[] strings;

	static {
		String[] decoded = new String[18];
		// The first call fills from index 0 and returns the next free index, so the second call
		// appends after it in the same 18-slot array.
		int count = decodeInto(decoded, 0, "", '5', 23);
		decodeInto(decoded, count, "", '4', 67);
		strings = decoded;
	}

	@NotNull
	protected final WindowController context;

	private ValueField qualityField;
	private ValueField levelField;
	private ValueField firstCountField;
	private ValueField secondCountField;
	private ValueField viewDistanceField;

	private JButton saveButton;
	private JButton resetButton;
	QualitySettings appliedConfig;
	QualitySettings config;

	// decodes the length-prefixed chunks of a string blob into target, returns the new count
	private static int decodeInto(String[] target, int count, String blob, int firstLength, int key) {
		// pos starts at -1 so the first increment lands on 0; each later chunk's length is read
		// from the char right after the previous chunk, and the next increment steps past that
		// length char.
		int length = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			target[count++] = decodeChunk(blob.substring(pos, pos + length), key);
			pos += length;
			if (pos >= blob.length()) {
				return count;
			}
			length = blob.charAt(pos);
		}
	}

	private static String decodeChunk(String chunk, int key) {
		int[] masks = { 60, 14, 39, 25, 105, 78, 10 };
		char[] chars = chunk.toCharArray();
		int i = 0;
		do {
			// The mask index cycles every 7 chars; for example, with key 23 the char at index 8
			// uses masks[1] = 14, so it is XORed with 23 ^ 14 = 25.
			chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
			i++;
		} while (i < chars.length);
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	@NotNull
	private AppContext getProject() {
		return this.context.getProject();
	}

	public RenderSettingsPanel(@NotNull WindowController context0) {
		this.context = Objects.requireNonNull(context0);
		buildUi();
	}

	public final JPanel buildUi() {

		// Read once; its copy watchErrand decides near the end whether building stops after the
		// controls are added.
		int cond = SettingsDialog3.getSystemFlag();
		
			// Resolved once and captured by both the save and the reset listeners.
			File f = this.context.getAppContext().getStorage().resolve(strings[13]).toFile();

			// Two separate instances, so edits to appliedConfig leave config unchanged until save
			// copies them over.
			this.config = QualitySettings.fromSystem();
			this.appliedConfig = QualitySettings.fromSystem();

			// shadow quality
			String[] items = new String[] { QualityLevel.NONE.label().toString(),
					QualityLevel.MEDIUM.label().toString(), QualityLevel.HIGH.label().toString() };
			int watchErrand = cond;
			// Trims the menu to levels up to the allowed maximum; if maxShadowLevel has ordinal 1,
			// copyOfRange(items, 0, 2) keeps only the first two labels.
			if (QualitySettings.maxShadowLevel.ordinal() < QualityLevel.HIGH.ordinal()) {
				items = Arrays.copyOfRange(items, 0, QualitySettings.maxShadowLevel.ordinal() + 1);
			}
			this.qualityField = new ValueField(SwingMessages.lookupOrDefault(strings[11]), items,
					this.config.getShadowLevel().ordinal());

			// detail level
			items = new String[] { SwingMessages.lookupOrDefault(strings[14]),
					SwingMessages.lookupOrDefault(strings[15]), SwingMessages.lookupOrDefault(strings[10])};
			if (QualitySettings.maxDetailLevel.ordinal() < DetailLevel.MEDIUM.ordinal()) {
				items = Arrays.copyOfRange(items, 0, QualitySettings.maxDetailLevel.ordinal() + 1);
			}
			this.levelField = new ValueField(SwingMessages.lookupOrDefault(strings[8]), items,
					this.config.getDetailLevel().ordinal());

			int min = StationScene.min;
			this.firstCountField = new ValueField(SwingMessages.lookupOrDefault(strings[3]), 1, min,
					Preferences.lookup(false));
			this.secondCountField = new ValueField(SwingMessages.lookupOrDefault(strings[9]), 1, min,
					Preferences.lookup(true));

			// view distance
			this.viewDistanceField = new ValueField(SwingMessages.lookupOrDefault(strings[7]), 1, 15, 50);

			// set while the fields are reset programmatically
			AtomicBoolean needRefresh = new AtomicBoolean(false);

			// Sets the initial enabled state from the detail level selected when the panel is
			// built.
			this.firstCountField.setEnabled(this.levelField.getValue().intValue() > 1);
			this.secondCountField.setEnabled(this.levelField.getValue().intValue() > 0);

			this.saveButton = new JButton(LocalizedMessage.format(strings[6]));
			this.saveButton.setToolTipText(strings[16]);
			this.resetButton = new JButton(LocalizedMessage.format(strings[1]));
			this.resetButton.setToolTipText(strings[0]);

			ActionListener listener = event -> { 
				int mode = SettingsDialog3.getMode();
				// True only while the reset button sets the fields, so those programmatic changes
				// do not write back into appliedConfig.
				if (needRefresh.get()) {
					return;
				}
				// Reads all four fields on every event, whichever field fired, so appliedConfig
				// always matches the whole form.
				this.appliedConfig.apply(QualityLevel.fromIndex(this.qualityField.getValue().intValue()),
						DetailLevel.fromIndex(this.levelField.getValue().intValue()), false,
						this.firstCountField.getValue().intValue(), this.secondCountField.getValue().intValue());

				// detail level
				Integer detailLevel = this.levelField.getValue();
				this.firstCountField.setEnabled(detailLevel.intValue() > 0);
				this.secondCountField.setEnabled(detailLevel.intValue() > 1);

				boolean refreshNow = false;
				// Only the two count fields store their value in Preferences and ask for a project
				// refresh.
				if (event.getSource() == this.firstCountField) {
					refreshNow = true;
					Preferences.store(false, this.firstCountField.getValue().intValue());
				}
				if (event.getSource() == this.secondCountField) {
					refreshNow = true;
					Preferences.store(true, this.secondCountField.getValue().intValue());
				}

				// view distance
				if (event.getSource() == this.viewDistanceField) {
					// update all open 3d views
					Iterator<?> views = this.getProject().getViews(ViewType.VIEW3D).iterator();
					// a non-zero mode skips the first hasNext() check
					boolean checkNext = mode == 0;
					while (!checkNext || views.hasNext()) {
						BaseViewPanel vp = (BaseViewPanel) views.next();
						vp.setOctreeLimitDepth(this.viewDistanceField.getValue().intValue());
						vp.updateOctreeItemAndPointCloudDisplayed(false);
						checkNext = true;
					}
				}

				// update on change
				if (refreshNow) {
					// The project is refreshed at once and again after 2000 ms through a timer
					// that fires a single time.
					Runnable runnable = this.getProject()::refresh;
					this.getProject().refresh();
					Timer timer = new Timer(2000, event2 -> runnable.run());
					timer.setRepeats(false);
					timer.start();
				}

				// Every accepted event repaints all views and recomputes whether save is enabled.
				applyConfig(this.appliedConfig);
				this.saveButton.setEnabled(isReady());
			};
			this.levelField.addListener(listener);
			this.qualityField.addListener(listener);
			this.firstCountField.addListener(listener);
			this.secondCountField.addListener(listener);
			this.viewDistanceField.addListener(listener);

			this.saveButton.addActionListener(event -> {
				// Copying before writing makes the saved file match the current live edits.
				this.config.copyFrom(this.appliedConfig);
				writeConfig(this.config, f);
			});

			this.resetButton.addActionListener(event -> {
				// The backup goes into config and is written to the file before the fields are
				// updated.
				QualitySettings backup = QualitySettings.restoreBackup();
				this.config.copyFrom(backup);
				applyConfig(this.appliedConfig);
				writeConfig(this.config, f);
				// The finally block clears the guard even if setting a field throws, so the
				// listener does not stay muted.
				try {
					needRefresh.set(true);
					this.levelField.setValue(this.config.getDetailLevel().ordinal());
					this.qualityField.setValue(this.config.getShadowLevel().ordinal());
					this.firstCountField.applyValue(this.config.screenWidth);
					this.secondCountField.setValue(this.config.screenHeight);
				} finally {
					needRefresh.set(false);
				}
			});

			// build dialog
			setLayout(new MigLayout(strings[4], strings[12], ""));

			// While settings are busy, no controls are added and control falls through to
			// disabling the panel and showing a message label.
			if (!QualitySettings.isBusy()) {
				add(this.qualityField);
				add(this.levelField);
				add(this.firstCountField);
				add(this.secondCountField);
				add(this.saveButton);
				add(this.resetButton);

				// finalize
				this.saveButton.setEnabled(isReady());
				addComponentListener(new RenderSettingsResizeHandler(this));
				// With a zero flag the method does not return here, so it also disables the panel
				// and appends the label after the controls.
				if (watchErrand != 0) {
					return this;
				}
			}

			setEnabled(false);
			add(new JLabel(RenderSettingsPanel.strings[2]));
		

		return this;
	}

	private boolean isReady() {
		return true;
	}

	@Override
	public void doLayout() {
		// Lays out each field itself, including viewDistanceField, before the container lays out
		// its children.
		this.levelField.doLayout();
		this.qualityField.doLayout();
		this.firstCountField.doLayout();
		this.secondCountField.doLayout();
		this.viewDistanceField.doLayout();
		super.doLayout();
	}

	private static void writeConfig(QualitySettings config0, File configFile) {
		 
			try {

				// try-with-resources closes the writer even if dumpTo throws; a failure to open or
				// write is caught below, logged at debug level and not rethrown.
				try (PrintWriter pw = new PrintWriter(configFile)) {
					config0.dumpTo(pw);
				}
				

			} catch (IOException ioex) {
				Log.Logger2.debug(strings[17]);
				Log.Logger2.debug(Log.describe(ioex));
			}
		 
	}

	public static void saveConfig(WindowController context0, QualitySettings config0) {
		// Resolves the file from strings[5] against app storage, a different index from the
		// strings[13] used in buildUi.
		File configFile = context0.getAppContext().getStorage().resolve(RenderSettingsPanel.strings[5]).toFile();
		writeConfig(config0, configFile);
	}

	private void applyConfig(QualitySettings appliedConfig0) {
		int watchErrand = SettingsDialog3.getMode();
 
		// Refreshes the settings before walking every project view and repainting it.
		appliedConfig0.refresh(true);
		int cond = watchErrand;
		Iterator<?> children = this.getProject().getViews().iterator();
		// a non-zero mode skips the first hasNext() check
		boolean checkNext = cond == 0;
		while (!checkNext || children.hasNext()) {
			((BaseViewPanel) children.next()).repaintView();
			checkNext = true;
		}

	}
}
