/*
 * Static Swing helpers for building and styling forms: grid-bag constraints, recursive enable and
 * disable walks, text-change wiring, colour tints and contrast, titled borders, button setup,
 * taskbar progress, focus checks and change-event firing. All state is static and shared: a
 * 31-entry string table filled once in the static initializer and indexed by several methods for
 * font names, UIManager keys and ComponentSpec arguments, a mutable default foreground, and an
 * inverted flag that the static initializer clears and that the walking and colour methods
 * consult.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Taskbar;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class SwingStyles {
	private static final int TITLE_BORDER_THICKNESS = 2;
	private static final Color TITLE_BORDER_COLOR;
	private static final Font TITLE_FONT;
	/**
	 * Public and reassignable; configureButton reads it at call time, so a new value only affects
	 * buttons configured afterwards.
	 */
	public static Border buttonBorder;
	private static final Insets LABEL_INSETS;
	private static final Insets FIELD_INSETS;
	/**
	 * Null until setDefaultForeground or resetDefaultForeground runs; setStatusForeground may then
	 * pass null, which in AWT makes the component inherit its parent's foreground.
	 */
	private static Color defaultForeground;
	private static final Color OK_COLOR;
	private static final Color WARNING_COLOR;
	private static final Color ERROR_COLOR;

	/**
	 * Shared by every helper that calls isInverted or isNotInverted; cleared in the static
	 * initializer before anything reads it.
	 */
	private static boolean inverted;

	/**
	 * Filled once by the static initializer and then only read through fixed indexes such as 13,
	 * 19 and 22.
	 */
	private static final String[] strings;

	private SwingStyles() {
	}

	static {
		// Sized to 31 entries because the highest index read anywhere in the class is 30.
		String[] decoded = new String[31];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '\r';
		setInverted(false);
		int pos = -1;
		int key = 78;
		boolean lastBlock = false;

		// Each part is followed by the length of the next one; its chars are
		// xor-masked with the block key and a repeating 7-step pattern.
		while (true) {
			char[] chars = data.substring(++pos, pos + partLength).toCharArray();
			int n = 0;
			do {
				int mask;
				switch (n % 7) {
				case 0:
					mask = 91;
					break;
				case 1:
					mask = 97;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 110;
					break;
				case 4:
					mask = 103;
					break;
				case 5:
					mask = 109;
					break;
				default:
					mask = 111;
					break;
				}
				// The mask for each char is the block key combined with the pattern value chosen
				// by the char's position modulo seven.
				chars[n] = (char) (chars[n] ^ (key ^ mask));
				n++;
			} while (n < chars.length);

			// Interning lets the decoded entries be compared by identity with equal literals.
			decoded[count++] = new String(chars).intern();
			// pos moves past the part just read; if data remains, the char there gives the length
			// of the next part.
			if ((pos += partLength) < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			// The second block sets lastBlock, so running out of it ends the loop instead of
			// loading another block.
			if (lastBlock)
				break;

			data = "";
			dataLength = "".length();
			partLength = 'E';
			pos = -1;
			key = 30;
			lastBlock = true;
		}

		// The table is published before the constants below, because TITLE_FONT already reads
		// entry 22.
		strings = decoded;
		TITLE_BORDER_COLOR = Color.GRAY;
		TITLE_FONT = new Font(strings[22], Font.BOLD, 14);
		buttonBorder = BorderFactory.createEmptyBorder(7, 7, 7, 7);
		LABEL_INSETS = new Insets(5, 0, 5, 5);
		FIELD_INSETS = new Insets(5, 5, 5, 0);
		OK_COLOR = Color.GREEN;
		WARNING_COLOR = new Color(220, 170, 0);
		ERROR_COLOR = Color.RED;
	}

	/** True when there is no screen to show windows on. */
	public static boolean isHeadless() {
		return java.awt.GraphicsEnvironment.isHeadless();
	}

	/**
	 * Column 0 is treated as a label cell (west anchor, fill both, insets 5,0,5,5, weightx 0.1)
	 * and any other column as a field cell (east anchor, horizontal fill, insets 5,5,5,0, weightx
	 * 1). In a two-column row the field takes ten times the label's share of spare width, and
	 * weighty 1 gives every row an equal share of spare height.
	 */
	public static GridBagConstraints createCellConstraints(int gridx, int gridy) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = gridx;
		c.gridy = gridy;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = gridx == 0 ? GridBagConstraints.WEST : GridBagConstraints.EAST;
		c.fill = gridx == 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		c.insets = gridx == 0 ? LABEL_INSETS : FIELD_INSETS;
		c.weightx = gridx == 0 ? 0.1 : 1;
		c.weighty = 1;
		return c;
	}

	/**
	 * Follows the same label-or-field choice as createCellConstraints, decided only by the
	 * starting column, so a span beginning at column 0 is styled as a label.
	 */
	public static GridBagConstraints createSpanConstraints(int gridx, int gridy, int gridwidth, int gridheight) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = gridx;
		c.gridy = gridy;
		c.gridwidth = gridwidth;
		c.gridheight = gridheight;
		c.anchor = gridx == 0 ? GridBagConstraints.WEST : GridBagConstraints.EAST;
		c.fill = gridx == 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		c.insets = gridx == 0 ? LABEL_INSETS : FIELD_INSETS;
		c.weightx = gridx == 0 ? 0.1 : 1;
		c.weighty = 1;
		return c;
	}

	/**
	 * Passes false as the third argument of GenericChangeListener.
	 */
	public static void addChangeListener(JTextComponent component, ChangeListener listener) {
		addChangeListener(component, listener, false);
	}

	/**
	 * Both arguments are checked with requireNonNull, so null throws NullPointerException before
	 * any listener is registered.
	 */
	public static void addChangeListener(JTextComponent component, ChangeListener listener, boolean flag) {
		Objects.requireNonNull(component);
		Objects.requireNonNull(listener);
		GenericChangeListener c = new GenericChangeListener(listener, component, flag);
		// move the document listener along when the component gets a new document
		component.addPropertyChangeListener(strings[13], ev -> {
			var oldDoc = (Document) ev.getOldValue();
			var newDoc = (Document) ev.getNewValue();
			if (oldDoc != null)
				oldDoc.removeDocumentListener(c);
			if (newDoc != null)
				newDoc.addDocumentListener(c);
			// After a document swap the listener is notified once with a null event, since the
			// visible text has changed even though no edit happened.
			c.changedUpdate(null);
		});
		// Attaches to the document present now; later replacements are handled by the property
		// listener registered above.
		var content = component.getDocument();
		if (content != null)
			content.addDocumentListener(c);
	}

	/**
	 * Walks from window to enclosing window until a JFrame is found; if the walk runs out of
	 * windows it reaches null and throws the IllegalArgumentException below.
	 */
	public static Frame getFrame(Component component) {
		if (component == null)
			throw new IllegalArgumentException(strings[16]);
		return component instanceof JFrame ? (JFrame) component : getFrame(SwingUtilities.windowForComponent(component));
	}

	/**
	 * Climbs getParent until a Window is found; a component in no window yields JOptionPane's
	 * shared root frame rather than null.
	 */
	public static Window getWindow(Component component) {
		if (component == null)
			return JOptionPane.getRootFrame();
		return component instanceof Window ? (Window) component : getWindow(component.getParent());
	}

	public static BoundField createNumberField(ColumnKind kind, Unit unit, double value, String property,
			LocalizedMessage label) {
		return createNumberField(kind, unit, value, property, label, true);
	}

	public static BoundField createNumberField(ColumnKind kind, Unit unit, double value, String property,
			LocalizedMessage label, boolean editable) {
		// The bound value starts at the given value in the given unit; NullHandler wraps it before
		// it is handed to the controller.
		NullHandler sm = new NullHandler<>(new BoundedValue<>(unit, value));

		ComponentBinding bm;
		// Both accessors read the target with a null AccessContext; the editable branch also
		// writes through with a null context and always reports EditMode.ENABLED.
		if (editable) {
			bm = Accessor.readWrite(kind, property, target -> target.get((AccessContext) null),
					(target, v) -> target.set(null, v, true), target -> EditMode.ENABLED);
		} else {
			bm = Accessor.readOnly(kind, property, target -> target.get((AccessContext) null));
		}
		ComponentSpec ct = createDefaultSpec();
		FieldController ff = new FieldController(label, bm, sm, ct);
		return new BoundField(ff);
	}

	public static Border createTitledLineBorder(Color color, String title) {
		return BorderFactory.createTitledBorder(BorderFactory.createLineBorder(color), title);
	}

	// While the inverted flag is set, the first element is visited without a bounds check.
	public static void setPopupMenuRecursively(Container container, JPopupMenu menu) {
		// Sets the same menu on every JComponent below the container; the container itself is left
		// unchanged.
		Component[] components = container.getComponents();
		boolean checkBounds = isNotInverted();
		for (int i = 0; !checkBounds || i < components.length; i++) {
			checkBounds = true;
			Component x = components[i];
			if (x instanceof JComponent)
				((JComponent) x).setComponentPopupMenu(menu);
			if (x instanceof Container)
				setPopupMenuRecursively((Container) x, menu);
		}
	}

	/**
	 * Only descendants are changed, never the container passed in; every JComponent is also a
	 * Container, so the recursion reaches the whole tree.
	 */
	public static void setEnabledRecursively(Container container, boolean enabled) {
		Component[] components = container.getComponents();
		boolean checkBounds = !isInverted();
		for (int i = 0; !checkBounds || i < components.length; i++) {
			checkBounds = true;
			Component x = components[i];
			if (x instanceof JComponent)
				((JComponent) x).setEnabled(enabled);
			if (x instanceof Container)
				setEnabledRecursively((Container) x, enabled);
		}
	}

	/**
	 * Visits the whole tree like setEnabledRecursively, except for components whose name equals
	 * table entry 26.
	 */
	public static void setEnabledRecursivelyByName(Container container, boolean enabled) {
		boolean notInverted = isNotInverted();
		Component[] components = container.getComponents();
		boolean checkBounds = notInverted;
		for (int i = 0; !checkBounds || i < components.length; i++) {
			checkBounds = true;
			Component x = components[i];
			if (x instanceof JComponent) {
				var wow = ((JComponent) x).getName();
				// components with this name always end up disabled
				if (wow != null && wow.equals(strings[26])) {
					((JComponent) x).setEnabled(false);
					if (!notInverted)
						((JComponent) x).setEnabled(enabled);
				} else
					((JComponent) x).setEnabled(enabled);
			}
			// Children of a named component are still visited with the requested value, so only
			// the named component itself stays disabled.
			if (x instanceof Container)
				setEnabledRecursivelyByName((Container) x, enabled);
		}
	}

	/**
	 * Only direct children go through the tooltip check; deeper levels are handled by
	 * setEnabledRecursively, which ignores tooltips.
	 */
	public static void setEnabledRecursivelyByPanelTip(Container container, boolean enabled) {
		boolean notInverted = isNotInverted();
		Component[] components = container.getComponents();
		boolean checkBounds = notInverted;
		for (int i = 0; !checkBounds || i < components.length; i++) {
			checkBounds = true;
			Component x = components[i];
			if (x instanceof JComponent)
				((JComponent) x).setEnabled(enabled);
			if (x instanceof Container) {
				// Starts empty so that containers which are not JPanels never match; a null
				// tooltip is also treated as no match.
				var c = "";
				if (x instanceof JPanel xl)
					c = xl.getToolTipText();
				// panels with this tool tip get their children disabled
				if (c != null && c.equals(strings[12])) {
					setEnabledRecursively((Container) x, false);
					if (!notInverted)
						setEnabledRecursively((Container) x, enabled);
				} else
					setEnabledRecursively((Container) x, enabled);
			}
		}
	}

	/**
	 * A null excluded class disables the exclusion, so this then acts like setEnabledRecursively.
	 */
	public static <T extends Component> void setEnabledRecursivelyExcept(Container container, boolean enabled,
			Class<T> excluded) {
		boolean notInverted = isNotInverted();
		Component[] components = container.getComponents();
		boolean checkBounds = notInverted;
		for (int i = 0; !checkBounds || i < components.length; i++) {
			checkBounds = true;
			Component x = components[i];
			// excluded components are skipped together with their children
			if (excluded == null || !excluded.isInstance(x) || !notInverted) {
				if (x instanceof JComponent)
					((JComponent) x).setEnabled(enabled);
				if (x instanceof Container)
					setEnabledRecursivelyExcept((Container) x, enabled, excluded);
			}
		}
	}

	public static void setDefaultForeground(Color color) {
		defaultForeground = color;
	}

	/**
	 * Each colour getter reads one UIManager key from the string table and returns whatever the
	 * current look and feel stores there, possibly null.
	 */
	public static Color getThemeColor() {
		return UIManager.getColor(strings[19]);
	}

	public static Color getAccentColor() {
		return UIManager.getColor(strings[24]);
	}

	public static Color getTextColor() {
		return UIManager.getColor(strings[3]);
	}

	public static void resetDefaultForeground() {
		defaultForeground = getThemeColor();
	}

	/**
	 * Uses a boost of 0.1 for the chosen channel and a cut of 0.2 for the other two.
	 */
	public static Color tint(Color color, ColorChannel channel) {
		return tint(color, channel, 0.1F, 0.2F);
	}

	@Nullable
	public static Color tint(Color color, ColorChannel channel, float increase, float decrease) {
		// Channels are scaled to 0..1; the chosen one is raised and capped at 1, and the others
		// are lowered and floored at 0. For Color(100,150,200) with RED and the defaults this
		// gives 0.492, 0.388 and 0.584, which rounds to Color(126,99,149). Any other channel value
		// returns null.
		float r = color.getRed() / 255.0F;
		float g = color.getGreen() / 255.0F;
		float b = color.getBlue() / 255.0F;
		switch (channel) {
		case RED:
			return new Color(Math.min(1.0F, r + increase), Math.max(0.0F, g - decrease), Math.max(0.0F, b - decrease));
		case GREEN:
			return new Color(Math.max(0.0F, r - decrease), Math.min(1.0F, g + increase), Math.max(0.0F, b - decrease));
		case BLUE:
			return new Color(Math.max(0.0F, r - decrease), Math.max(0.0F, g - decrease), Math.min(1.0F, b + increase));
		default:
			return null;
		}
	}

	public static Color getHighlightColor() {
		// Raises blue by 0.9 and lowers red and green by 0.4, so most theme colours end up at or
		// near full blue.
		return tint(getThemeColor(), ColorChannel.BLUE, 0.9F, 0.4F);
	}

	public static Color getContrastColor(Color color) {
		// Weighted brightness 0.299R + 0.587G + 0.114B: pure red gives 76.2 and gets white text,
		// while mid grey (128,128,128) gives exactly 128 and gets black.
		double yiq = ((color.getRed() * 299) + (color.getGreen() * 587) + (color.getBlue() * 114)) / 1000.0F;
		return yiq >= 128.0 ? Color.black : Color.white;
	}

	// 1 = ok, 2 = warning, 3 = error, anything else uses the default foreground
	public static void setStatusForeground(JComponent component, int status) {
		// Starts from the default foreground, so unknown codes, and any code while the inverted
		// flag is set, fall back to it.
		Color color = defaultForeground;
		if (isNotInverted()) {
			switch (status) {
			case 1:
				color = OK_COLOR;
				break;
			case 2:
				color = WARNING_COLOR;
				break;
			case 3:
				color = ERROR_COLOR;
				break;
			default:
				break;
			}
		}
		component.setForeground(color);
	}

	public static ComponentSpec createHeaderSpec() {
		// Each spec factory fills a ComponentSpec with a different triple of string-table entries.
		return new ComponentSpec(strings[9], strings[17], strings[8]);
	}

	public static ComponentSpec createFooterSpec() {
		return new ComponentSpec(strings[30], strings[11], strings[20]);
	}

	public static ComponentSpec createDefaultSpec() {
		return new ComponentSpec(strings[0], strings[6], strings[2]);
	}

	public static ComponentSpec createAlertSpec() {
		return new ComponentSpec(strings[14], strings[29], strings[21]);
	}

	public static ComponentSpec createDerivedSpec() {
		// Copies the default spec before deriving, so the derived setting does not touch the
		// instance returned by createDefaultSpec.
		return new ComponentSpec(createDefaultSpec()).derive(strings[15]);
	}

	public static ComponentSpec createInputSpec() {
		return new ComponentSpec(strings[1], strings[23], strings[10]);
	}

	public static ComponentSpec createButtonSpec() {
		return new ComponentSpec(strings[7], strings[18], strings[28]);
	}

	public static ComponentSpec createLinkSpec() {
		return new ComponentSpec(strings[5], strings[27], strings[25]);
	}

	public static FieldModel createReadOnlyField() {
		return new FieldModel(LocalizedMessage.EMPTY, LocalizedMessage.EMPTY, EditMode.READ_ONLY, JTextArea.class,
				null, true, null, strings[4]);
	}

	/**
	 * With the flag clear, labels are always enabled, and text components stay enabled but are
	 * editable only for ENABLED, so their text can still be selected. Other components are enabled
	 * only for ENABLED.
	 */
	public static void applyEditMode(JComponent component, EditMode mode) {
		boolean notInverted = isNotInverted();
		if (component instanceof JLabel) {
			component.setEnabled(true);
			if (notInverted)
				return;
		}
		if (component instanceof JTextComponent) {
			component.setEnabled(true);
			((JTextComponent) component).setEditable(mode == EditMode.ENABLED);
			if (notInverted)
				return;
		}
		component.setEnabled(mode == EditMode.ENABLED);
	}

	public static JButton createButton(String text, String iconName, int iconSize, String toolTip) {
		return configureButton(text, iconName, iconSize, toolTip, new JButton());
	}

	public static JToggleButton createToggleButton(String text, String iconName, int iconSize, String toolTip) {
		return configureButton(text, iconName, iconSize, toolTip, new JToggleButton());
	}

	public static <T extends AbstractButton> T configureButton(String text, String iconName, int iconSize,
			String toolTip, T button) {
		button.setText(text);
		button.setIcon(IconLoader.loadIconFromPath(iconName, iconSize));
		// The rollover icon is loaded at 1.2 times the size, truncated: 16 becomes 19.
		button.setRolloverIcon(IconLoader.loadIconFromPath(iconName, (int) (iconSize * 1.2)));
		button.setHorizontalAlignment(SwingConstants.CENTER);
		button.setVerticalAlignment(SwingConstants.CENTER);
		button.setToolTipText(toolTip);
		// Zero margin plus the shared 7-pixel empty border makes the border alone set the padding.
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(buttonBorder);
		button.setFocusPainted(false);
		button.setOpaque(true);
		// Not filling the content area hides the look-and-feel button background while the button
		// stays opaque.
		button.setContentAreaFilled(false);
		return button;
	}

	/**
	 * Returns false and does nothing when either argument is null or the platform has no taskbar;
	 * otherwise sets NORMAL state and the truncated value, so 42.9 is shown as 42.
	 */
	public static boolean setTaskbarProgress(@Nullable Window window, @Nullable Float progress) {
		if (window == null || progress == null)
			return false;
		if (!Taskbar.isTaskbarSupported())
			return false;
		Taskbar taskbar = Taskbar.getTaskbar();
		taskbar.setWindowProgressState(window, Taskbar.State.NORMAL);
		taskbar.setWindowProgressValue(window, progress.intValue());
		return true;
	}

	public static void addFileLink(@NotNull Component owner, @NotNull Component target, @NotNull Path path) {
		target.addMouseListener(new FileLinkListener(path, owner));
	}

	// Walks up from the focus owner; while the inverted flag is set the first step skips the null check.
	public static boolean containsFocus(@NotNull Component component) {
		// Walks up the parent chain from the current focus owner; true when the component is the
		// owner or one of its ancestors, and false when nothing holds focus (with the flag clear).
		var q = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		boolean checkNull = !isInverted();
		while (!checkNull || q != null) {
			checkNull = true;

			if (q == component)
				return true;

			q = q.getParent();
		}
		return false;
	}

	/**
	 * The title is passed through SwingMessages.lookupOrDefault and placed at the left of the top
	 * edge.
	 */
	public static TitledBorder createTitledBorder(String title, Color color, int thickness, Font font) {
		return BorderFactory.createTitledBorder(BorderFactory.createLineBorder(color, thickness),
				SwingMessages.lookupOrDefault(title), TitledBorder.LEFT, TitledBorder.TOP, font);
	}

	/**
	 * Defaults are a grey 2-pixel line and a bold 14-point font from string-table entry 22.
	 */
	public static TitledBorder createTitledBorder(String title) {
		return createTitledBorder(title, TITLE_BORDER_COLOR, TITLE_BORDER_THICKNESS, TITLE_FONT);
	}

	public static void fireStateChanged(EventListenerList list, ChangeEvent event) {

		// EventListenerList stores class and listener pairs in one array, so stepping back by two
		// from the last pair visits listeners newest-first: with three pairs (length 6) i takes 4,
		// 2, 0.
		var listeners = list.getListenerList();

		boolean checkIndex = isNotInverted();
		for (var i = listeners.length - 2; !checkIndex || i >= 0; i -= 2) {
			checkIndex = true;
			if (listeners[i] == ChangeListener.class)
				((ChangeListener) listeners[i + 1]).stateChanged(event);
		}
	}

	public static void setInverted(boolean value) {
		inverted = value;
	}

	public static boolean isInverted() {
		return inverted;
	}

	public static boolean isNotInverted() {
		return !isInverted();
	}

	/**
	 * Gives the same result as createCellConstraints for the same arguments.
	 */
	public static GridBagConstraints gridConstraints(int gridx, int gridy) {
		return createCellConstraints(gridx, gridy);
	}

	/**
	 * The helpers from here on delegate unchanged to the methods named in their bodies.
	 */
	public static void setEnabledRecursive(Container container, boolean enabled) {
		setEnabledRecursively(container, enabled);
	}

	public static Border titledLineBorder(Color color, String title) {
		return createTitledLineBorder(color, title);
	}

	public static Window findWindow(Component component) {
		return getWindow(component);
	}

	public static void listenTextChanges(JTextComponent component, ChangeListener listener) {
		addChangeListener(component, listener);
	}

	public static BoundField createBoundField(ColumnKind kind, Unit unit, double value, String property,
			LocalizedMessage label) {
		return createNumberField(kind, unit, value, property, label);
	}

	public static void applyForeground(JComponent component, int status) {
		setStatusForeground(component, status);
	}

	public static void addPathMouseListener(Component owner, JLabel label, Path path) {
		addFileLink(owner, label, path);
	}
}
