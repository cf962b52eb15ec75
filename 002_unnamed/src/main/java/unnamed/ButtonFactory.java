package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import util.components.ButtonFeatures;

/**
 * Describes a button (label, tooltip, icons per state, icon size, edit mode, kind of button, group and action)
 * and builds it; with helpers for building buttons directly (handed on to 001 ButtonFeatures): lists of labels and
 * icon paths, and actions from plain code. The built button reads its icons as normal, rollover, pressed,
 * selected; the direct helpers as ButtonFeatures.createIconStates: normal, selected, rollover, rollover+selected.
 */
public class ButtonFactory {

	/** The groups of exclusive toggle buttons, by name. */
	private static final Map<String, ButtonGroup> groups = new ConcurrentHashMap<>();

	private final LocalizedMessage label;
	private final LocalizedMessage tooltip;
	private final String text;
	private final List<String> icons;
	private final int size;
	private final boolean enabled;
	private final boolean visible;
	private final boolean iconOnly;
	private final Class<? extends AbstractButton> type;
	private String group;
	private ActionListener action;

	/**
	 * @param iconOnly whether the button shows its icon without its label (the label then goes to the tooltip
	 *                 when there is none)
	 */
	public ButtonFactory(LocalizedMessage label, LocalizedMessage tooltip, List<String> icons, int size, EditMode mode,
			boolean iconOnly, Class<? extends AbstractButton> type) {
		this(label, tooltip, null, icons, size, mode != EditMode.ENABLED && mode != EditMode.TRANSLATE,
				mode == EditMode.HIDDEN, iconOnly, type, null);
	}

	public ButtonFactory(LocalizedMessage label, LocalizedMessage tooltip, String icon, int size, EditMode mode,
			boolean iconOnly, Class<? extends AbstractButton> type) {
		this(label, tooltip, icon == null ? null : toList(icon), size, mode, iconOnly, type);
	}

	public ButtonFactory(LocalizedMessage label, LocalizedMessage tooltip, String icon, int size, EnabledState state,
			boolean iconOnly, Class<? extends AbstractButton> type) {
		this(label, tooltip, null, icon == null ? null : toList(icon), size, state != EnabledState.ENABLED, false,
				iconOnly, type, null);
	}

	/** With a text shown beside the label and the action run on a click ({@code action} other than an action listener is ignored). */
	public ButtonFactory(LocalizedMessage label, LocalizedMessage tooltip, String text, List<String> icons, int size,
			EditMode mode, boolean iconOnly, Class<? extends AbstractButton> type, Object unusedA, Object unusedB,
			Object action) {
		this(label, tooltip, text, icons, size, mode != EditMode.ENABLED && mode != EditMode.TRANSLATE,
				mode == EditMode.HIDDEN, iconOnly, type, action instanceof ActionListener ? (ActionListener) action : null);
	}

	public ButtonFactory(LocalizedMessage label, LocalizedMessage tooltip, String text, String icon, int size,
			EditMode mode, boolean iconOnly, Class<? extends AbstractButton> type, Object unusedA, Object unusedB,
			Object action) {
		this(label, tooltip, text, icon == null || icon.isEmpty() ? null : toList(icon), size, mode, iconOnly, type,
				unusedA, unusedB, action);
	}

	private ButtonFactory(LocalizedMessage label, LocalizedMessage tooltip, String text, List<String> icons, int size,
			boolean disabled, boolean hidden, boolean iconOnly, Class<? extends AbstractButton> type,
			ActionListener action) {
		this.label = label;
		this.tooltip = tooltip;
		this.text = text;
		this.icons = icons == null ? new ArrayList<>() : new ArrayList<>(icons);
		this.size = size;
		this.enabled = !disabled;
		this.visible = !hidden;
		this.iconOnly = iconOnly;
		this.type = type != null ? type : JButton.class;
		this.action = action;
	}

	/** Puts the button in the named group: of the toggle buttons of a group, one at most is selected. */
	public ButtonFactory withGroup(String group) {
		this.group = group;
		return this;
	}

	public ButtonFactory withAction(ActionListener action) {
		this.action = action;
		return this;
	}

	public ActionListener getActionListener() {
		return action != null ? action : e -> { };
	}

	/** The button described. */
	public AbstractButton build() {
		AbstractButton button;
		try {
			button = type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			button = new JButton();
		}
		String labelText = label == null ? "" : label.toString();
		if (!iconOnly || icons.isEmpty()) {
			button.setText(text != null && !text.isEmpty() ? labelText + text : labelText);
		}
		String tip = tooltip == null ? "" : tooltip.toString();
		button.setToolTipText(!tip.isEmpty() ? tip : iconOnly && !labelText.isEmpty() ? labelText : null);
		setIcons(button, icons, null, size);
		button.setEnabled(enabled);
		button.setVisible(visible);
		if (action != null) {
			button.addActionListener(action);
		}
		join(button, group);
		return button;
	}

	public AbstractButton createComponent() {
		return build();
	}

	/** A menu item running {@code action}, with the label, tooltip and first icon of the button. */
	public MenuItem createMenuItem(Action action) {
		String tip = tooltip == null ? null : tooltip.toString();
		ActionItem item = new ActionItem(label == null ? LocalizedMessage.EMPTY : label, false, tip,
				() -> action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null)));
		if (!icons.isEmpty()) {
			item.setIcon(IconLoader.loadIconFromPath(icons.get(0), size));
		}
		return item;
	}

	// Building buttons directly

	/** A button showing {@code text}, with the tooltip, running {@code action}. */
	public static JButton create(LocalizedMessage text, LocalizedMessage tooltip, Action action) {
		JButton button = new JButton(action);
		button.setText(text == null ? "" : text.toString());
		String tip = tooltip == null ? "" : tooltip.toString();
		button.setToolTipText(tip.isEmpty() ? null : tip);
		return button;
	}

	/**
	 * A button as 001 ButtonFeatures.createButton: the icons named in {@code folder} for the selected, normal,
	 * rollover+selected and rollover states (in that order), with the action command and action.
	 */
	public static JButton create(LocalizedMessage label, String selected, String normal, String rolloverSelected,
			String rollover, String folder, String command, Action action, LocalizedMessage tooltip, int size) {
		return ButtonFeatures.createButton(label, selected, normal, rolloverSelected, rollover, folder, command, action,
				tooltip, size);
	}

	public static JButton createButton(LocalizedMessage label, String selected, String normal, String rolloverSelected,
			String rollover, String folder, String command, Action action, LocalizedMessage tooltip, int size) {
		return create(label, selected, normal, rolloverSelected, rollover, folder, command, action, tooltip, size);
	}

	/** A radio button without border, icons for the normal, selected, rollover and rollover+selected states. */
	public static JRadioButton createRadioButton(LocalizedMessage label, String normal, String selected,
			String rollover, String rolloverSelected, String folder, String command, Action action,
			LocalizedMessage tooltip, int size) {
		return ButtonFeatures.createRadioButton(label, normal, selected, rollover, rolloverSelected, folder, command,
				action, tooltip, size);
	}

	/** A toggle drawn as a radio button (as createRadioButton). */
	public static JRadioButton createToggle(LocalizedMessage label, String normal, String selected, String rollover,
			String rolloverSelected, String folder, String command, Action action, LocalizedMessage tooltip, int size) {
		return createRadioButton(label, normal, selected, rollover, rolloverSelected, folder, command, action, tooltip,
				size);
	}

	/** A button with the icons of {@code icons} (see createIconStates) in {@code folder}. */
	public static JButton createButton(LocalizedMessage label, List<?> icons, String folder, String command,
			Action action, LocalizedMessage tooltip, int size) {
		return ButtonFeatures.createButton(label, names(icons), folder, command, action, tooltip, size);
	}

	/** A toggle button without border. */
	public static JToggleButton createToggleButton(LocalizedMessage label, List<?> icons, String folder,
			String command, Action action, LocalizedMessage tooltip, int size) {
		return ButtonFeatures.createToggleButton(label, names(icons), folder, command, action, tooltip, size);
	}

	/** A radio button without border, with the icons of {@code icons} in {@code folder}. */
	public static JRadioButton createRadioButton(LocalizedMessage label, List<?> icons, String folder, String command,
			Action action, LocalizedMessage tooltip, int size) {
		return ButtonFeatures.createRadioButton(label, names(icons), folder, command, action, tooltip, size);
	}

	private static List<String> names(List<?> items) {
		List<String> list = new ArrayList<>();
		for (Object o : items) {
			list.add(o == null ? null : o.toString());
		}
		return list;
	}

	/** Sets the icons named for the normal, rollover, pressed and selected states; a missing one keeps the normal icon. */
	private static void setIcons(AbstractButton button, List<String> names, String folder, int size) {
		Icon[] icons = new Icon[4];
		for (int i = 0; i < Math.min(4, names.size()); i++) {
			String name = names.get(i);
			if (name != null && !name.isEmpty()) {
				icons[i] = folder == null || folder.isEmpty() ? IconLoader.loadIconFromPath(name, size)
						: IconLoader.loadIcon(folder, name, size);
			}
		}
		if (icons[0] == null) {
			return;
		}
		button.setIcon(icons[0]);
		button.setRolloverIcon(icons[1] != null ? icons[1] : icons[0]);
		button.setPressedIcon(icons[2] != null ? icons[2] : icons[0]);
		if (icons[3] != null) {
			button.setSelectedIcon(icons[3]);
		}
	}

	private static void join(AbstractButton button, String group) {
		if (group != null && !group.isEmpty() && button instanceof JToggleButton) {
			groups.computeIfAbsent(group, g -> new ButtonGroup()).add(button);
		}
	}

	/** The messages of the given keys. */
	public static List<LocalizedMessage> createMessageList(String... keys) {
		List<LocalizedMessage> list = new ArrayList<>();
		for (String key : keys) {
			list.add(new LocalizedMessage(key));
		}
		return list;
	}

	/** The icon names of a button for its normal, selected and rollover states (rollover+selected as rollover). */
	public static List<String> createIcon(String normal, String selected, String rollover) {
		return ButtonFeatures.createIconStates(normal, selected, rollover);
	}

	public static List<String> loadIcons(String... names) {
		return toList(names);
	}

	public static List<String> icons(String... names) {
		return ButtonFeatures.createIconStates(names);
	}

	/** The icon names of a button, one per state: normal, selected, rollover, rollover+selected. */
	public static List<String> stateIcons(String normal, String selected, String rollover, String rolloverSelected) {
		return ButtonFeatures.createIconStates(normal, selected, rollover, rolloverSelected);
	}

	public static List<String> toLabel(String[] labels) {
		return ButtonFeatures.createIconStates(labels);
	}

	public static List<String> toList(String... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	public static List<String> listOf(String... items) {
		return ButtonFeatures.createIconStates(items);
	}

	/** The icon paths of a button, one per state (see createIconStates). */
	public static List<String> iconPaths(String... paths) {
		return ButtonFeatures.createIconStates(paths);
	}

	public static List<String> iconNames(String... names) {
		return ButtonFeatures.createIconStates(names);
	}

	/** An action that runs {@code code} when performed. */
	public static Action createAction(Runnable code) {
		return new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				code.run();
			}
		};
	}

	public static Action toAction(Runnable code) {
		return createAction(code);
	}

	public static Action actionOf(Runnable code) {
		return createAction(code);
	}

	/** A toggle button without border, with a hand cursor; {@code lowerTooltip} is kept for the callers' form. */
	public static JToggleButton createToggleButton(LocalizedMessage label, List<?> icons, String folder,
			LocalizedMessage tooltip, int size, boolean lowerTooltip) {
		return ButtonFeatures.createToggleButton(label, names(icons), folder, tooltip, size, lowerTooltip);
	}

	/** The icons of a button, one per state (as 001 ButtonFeatures.createIconStates). */
	public static List<String> iconList(String... icons) {
		return ButtonFeatures.createIconStates(icons);
	}
}
