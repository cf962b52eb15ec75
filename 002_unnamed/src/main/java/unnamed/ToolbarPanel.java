/*
 * Builds the toolbar's buttons and keeps their selection state and tooltips in step with the
 * project, the action handler and the split pane. The constructor runs init, which adds each
 * button in turn and returns false if any step throws. Later calls such as setupDividers,
 * toggleDisplay, updateView3DToggle and updateState act on the buttons stored in the fields.
 * removeAll clears those fields, so the methods that check for null skip buttons that no longer
 * exist. All labels and tooltips are read by index from a string table filled once in a static
 * block.
 */
package unnamed;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class ToolbarPanel extends BaseToolBar {
	private static final long serialVersionUID = 1L;
	/**
	 * Left package-private, unlike the other buttons; toggleDisplay reads and flips it without a
	 * null check, so it must be called after init and before removeAll.
	 */
	JToggleButton modeToggle  = null;
	@Deprecated
	JButton leftDividerButton = null;
	@Deprecated
	JButton rightDividerButton= null;
	private JButton actionButton = null;
	private JToggleButton dockToggle   = null;
	private JToggleButton view3DToggle = null;
	private JToggleButton switchToggle = null;
	private JButton extraButton = null;

	/**
	 * init runs here, so every button exists once construction returns, unless a step threw and
	 * init returned false.
	 */
	ToolbarPanel(WindowController appContext, int orientation) {
		super(appContext, orientation);

		init();
	}

	@Override
	public final boolean init() {
		getProject().fire(EventType.SET_ITEM_CREATE_MODE_CLASS, null);

		try {
			addModeToggle();
			addActionButton();
			addDockToggle();
			addSwitchButton();
			addSwitchToggle();
		} catch (Exception e) {
			Log.logger.debug(Log.describe(e));
			Log.logger.error(e.getLocalizedMessage());
			return false;
		}

		return true;
	}

	private void addModeToggle() {
		List<String> items = ButtonFactory.toList(
				strings[32],
				strings[17],
				strings[2],
				strings[1]);
		// Without touch screen the button shows only an icon and the tip comes from its own entry;
		// with touch screen the label text is also used as the tip.
		LocalizedMessage text = LocalizedMessage.EMPTY;
		LocalizedMessage tip = new LocalizedMessage(strings[28]);
		if (Feature2.TOUCH_SCREEN.isEnabled()) {
			text = new LocalizedMessage(strings[22]);
			tip = text;
		}
		modeToggle = ButtonFactory.createToggleButton(text, items, getIcon(), "", null, tip, getIconSize());
		if (Feature2.TOUCH_SCREEN.isEnabled()) {
			modeToggle.setFont(layoutGapSpec);
		}
		ModeItemListener listener = new ModeItemListener(this, getSplitPane(), strings[29], modeToggle, text, tip);
		modeToggle.addItemListener(listener);
		add(modeToggle);
	}

	private void addActionButton() {
		LocalizedMessage text = LocalizedMessage.EMPTY;
		LocalizedMessage tip = new LocalizedMessage(strings[26]);
		if (Feature2.TOUCH_SCREEN.isEnabled()) {
			text = new LocalizedMessage(strings[4]);
			tip = text;
		}
		List<String> items = ButtonFactory.toList(
				strings[5],
				strings[16],
				strings[0]);
		actionButton = ButtonFactory.createButton(text, items, getIcon(), "", null, tip, getIconSize());
		if (Feature2.TOUCH_SCREEN.isEnabled()) {
			actionButton.setFont(layoutGapSpec);
		}
		actionButton.addActionListener(new CommandListener(this, actionHandler.getCommands(), strings[15], actionButton));
		add(actionButton);
	}

	private void addDockToggle() {
		// The dock toggle is offered only without touch screen and with view3D enabled; an
		// existing toggle is reused rather than rebuilt.
		if (Feature2.TOUCH_SCREEN.isEnabled())
			return;
		if (!Feature2.view3D.isEnabled())
			return;

		if (dockToggle == null)
			createDockToggle();

		add(dockToggle);
		// Sets the active dockable to the one the handler already reports, so the handler applies
		// it again now that the toggle is on the toolbar.
		actionHandler.setActiveDockable(actionHandler.getActiveDockable());
	}

	private void addSwitchButton() {
		if (Feature2.TOUCH_SCREEN.isEnabled())
			return;

		List<String> items = ButtonFactory.toList(
				strings[20],
				strings[27],
				strings[24]);
		// The toggle is created whenever touch screen is off, but it gets a listener and a place
		// on the toolbar only if shouldShowSwitch holds, so getView3DToggle and updateView3DToggle
		// may act on a button that was never added.
		view3DToggle = ButtonFactory.createToggleButton(LocalizedMessage.EMPTY, items, getIcon(), "", null, new LocalizedMessage(strings[31]), getIconSize());
		if(shouldShowSwitch()){
			view3DToggle.addActionListener(event -> actionHandler.refresh());
			add(view3DToggle);
		}
	}

	private boolean isSmartMode() {
		// MSCREATOR counts toward smart mode only if the edition is not DISTRIB or the manager is
		// licensed; otherwise only TOUCH_SCREEN or SMART_ONLY do.
		if (!FeatureLicence.getLicenceType().equals(Edition.DISTRIB) || actionHandler.getManager().isLicensed())
			return Feature2.isAnyEnabled(Feature2.TOUCH_SCREEN, Feature2.MSCREATOR, Feature2.SMART_ONLY);
		return Feature2.isAnyEnabled(Feature2.TOUCH_SCREEN, Feature2.SMART_ONLY);
	}

	private void addSwitchToggle() {
		if (isSmartMode())
			return;

		LocalizedMessage tip = new LocalizedMessage(strings[19]);
		// As with view3DToggle, the button is built even when showFps is off, but it is added and
		// wired to reloadState only when showFps is on.
		switchToggle = ButtonFactory.createToggleButton(null, ButtonFactory.toList(
						strings[6],
						strings[12],
						strings[30]),
				getIcon(), "", null, tip, getIconSize());

		if (SettingsManager.showFps) {
			switchToggle.addActionListener(event -> actionHandler.getManager().reloadState());
			add(switchToggle);
		}
	}

	public void refreshModeToggle() {
		// Mirrors the project's switch state onto switchToggle, which exists only if
		// addSwitchToggle got past isSmartMode.
		if (switchToggle != null)
			switchToggle.setSelected(getProject().isSwitchActive());
	}

	@Override
	public void removeAll() {
		super.removeAll();

		// Clearing the references makes the null checks in refreshModeToggle, setDockSelected and
		// updateView3DToggle skip the removed buttons.
		modeToggle	  = null;
		leftDividerButton  = null;
		rightDividerButton = null;
		actionButton	  = null;
		dockToggle	  = null;
		view3DToggle	  = null;
		switchToggle	  = null;
	}

	private boolean shouldShowSwitch() {
		return SettingsManager.enableCameraShake && !Feature2.TOUCH_SCREEN.isEnabled();
	}

	@Deprecated
	public JToggleButton getView3DToggle() {
		return view3DToggle;
	}

	public void setupDividers() {
		int localInt = getPlatformFlag();

		// Assumes the split pane uses a BasicSplitPaneUI whose divider holds JButtons as its first
		// two children; any other UI fails these casts.
		BasicSplitPaneUI buttonPressedAction = (BasicSplitPaneUI) getSplitPane().getUI();
		leftDividerButton = (JButton) buttonPressedAction.getDivider().getComponent(0);
		leftDividerButton.setVisible(true);
		leftDividerButton.setToolTipText(SwingMessages.lookupOrDefault(strings[14]));
		leftDividerButton.addActionListener(new DividerLeftListener(this, actionHandler.getCommands(), strings[18], leftDividerButton));
		leftDividerButton.addMouseListener(new RolloverIconListener(this));

		rightDividerButton = (JButton) buttonPressedAction.getDivider().getComponent(1);
		// The left divider button starts visible and the right one hidden.
		rightDividerButton.setVisible(false);
		rightDividerButton.setToolTipText(SwingMessages.lookupOrDefault(strings[9]));
		rightDividerButton.addActionListener(new DividerRightListener(this, actionHandler.getCommands(), strings[18], rightDividerButton));
		rightDividerButton.addMouseListener(new RolloverSelectedIconListener(this));

		// When Logger2 has no handler, the toolbar flag becomes the platform flag read at the
		// start plus one; for example, a platform flag of 0 gives a toolbar flag of 1.
		if (Logger2.getHandler() == null)
			setToolbarFlag(localInt + 1);
	}

	public void createDockToggle() {
		// Cleared first so the caller sees null whenever no dockable exists to bind to.
		dockToggle = null;

		if (CollectionUtil.isNullOrEmpty(actionHandler.getDockables()))
			return;

		// Only the first dockable is bound; its current docking state sets the initial selection.
		final SceneDockable dockable = actionHandler.getDockable(0);
		List<String> items = ButtonFactory.toList(
				strings[21],
				strings[10],
				strings[8]);
		LocalizedMessage tip = new LocalizedMessage(getProject().getDetailLevel() == DetailLevel.VERY_LOW ? strings[11] : strings[13]);
		dockToggle = ButtonFactory.createToggleButton(LocalizedMessage.EMPTY, items, getIcon(), "", null, tip, getIconSize());

		if (dockToggle == null)
			return;

		dockToggle.setSelected(dockable.getDockParent() != null);
		dockToggle.addActionListener(event -> {
			// A selected toggle shows the dockable and sets one tooltip. The hide branch runs
			// whenever the toggle is unselected or the platform flag is zero.
			final int localInt = getPlatformFlag();
			if (dockToggle.isSelected()) {
				dockable.show2();
				dockToggle.setToolTipText(SwingMessages.lookupOrDefault(strings[25]));
				if (localInt != 0)
					return;
			}
			dockToggle.setToolTipText(SwingMessages.lookupOrDefault(strings[7]));
			dockable.hide2();
		});
	}

	public void setDockSelected(boolean value) {
		if (dockToggle != null) {
			dockToggle.setSelected(value);
		}
	}

	public void updateView3DToggle() {
		// Selection follows whether the current context is active. As in the dock toggle, the
		// second tooltip is applied unless the toggle is selected and the platform flag is
		// nonzero.
		final int localInt = getPlatformFlag();

		if (view3DToggle != null && AppContext.getCurrent() != null) {
			final WindowController appContext = AppContext.getCurrent().getContext();
			view3DToggle.setSelected(appContext.isActive());
			if (view3DToggle.isSelected()) {
				view3DToggle.setToolTipText(LocalizedMessage.format(strings[3]));
				if (localInt != 0)
					return;
			}
			view3DToggle.setToolTipText(LocalizedMessage.format(strings[23]));
		}
	}

	public void toggleDisplay() {
		final int hasItem = getToolbarFlag();
		// Flips the selection by hand. With a nonzero toolbar flag, both states end up with the
		// same tooltip, entry 14. The new state is then passed to the action handler as a
		// preference.
		modeToggle.setSelected(!modeToggle.isSelected());
		boolean isSelected = modeToggle.isSelected();

		if (isSelected) {
			modeToggle.setToolTipText(SwingMessages.lookupOrDefault(strings[33]));
			if (hasItem != 0)
				modeToggle.setToolTipText(SwingMessages.lookupOrDefault(strings[14]));
		} else {
			modeToggle.setToolTipText(SwingMessages.lookupOrDefault(strings[14]));
		}

		applyPreference(isSelected);
	}

	private void applyPreference(boolean expr) {
		actionHandler.setPreference(expr);
	}

	@Override
	public boolean updateState() {
		boolean notVeryLow = getProject().getDetailLevel() != DetailLevel.VERY_LOW;
		if (dockToggle != null) {
			updateButton(dockToggle, getProject().getMode(), notVeryLow);
		}
		return true;
	}

	/**
	 * Holds 34 entries; the code uses indices 0 to 33.
	 */
	private static final String[] strings;

	// unpacks the encoded string table: each chunk is XOR-decoded with a part key and a position mask
	static {
		String[] decoded = new String[34];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first chunk is 14 characters long. Each later chunk's length is the character after
		// the previous chunk, and position++ skips that length character before the next
		// substring.
		int chunkLength = 14;
		int position = -1;
		int key = 19;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 32;
						break;
					case 1:
						mask = 93;
						break;
					case 2:
						mask = 23;
						break;
					case 3:
						mask = 19;
						break;
					case 4:
						mask = 110;
						break;
					case 5:
						mask = 121;
						break;
					default:
						mask = 27;
						break;
				}
				// Each character is XORed with the part key combined with a mask that repeats
				// every seven characters of the chunk; for example, index 8 uses the case 1 mask.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			// The second part restarts with key 60 and a first chunk of 7, appending after the
			// entries from the first part; at most 34 entries fit in decoded.
			lastPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = 7;
			position = -1;
			key = 60;
		}
		strings = decoded;
	}
}
