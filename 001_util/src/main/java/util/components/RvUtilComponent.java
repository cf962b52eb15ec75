/*
 * Static helpers for Swing screens: GridBag and Mig layout constraints, borders, colours, icon
 * buttons, recursive enabling and popup menus over container trees, text-change listeners that
 * merge document events, measurement editors, taskbar progress and hyperlink-style mouse handling.
 * The class keeps one piece of shared mutable state, the default foreground colour read by
 * setColorStage. That colour stays null until one of the setDefaultForegroundColor overloads runs.
 * The recursive propagate methods walk getComponents depth first and never touch the container
 * passed in. createMeasurementEditor chains a single-value provider into a property, a descriptor
 * and finally an editor.
 */
package util.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import object.misc.RvSingleProvider;

import preferences.Translation;

import properties.IProperty;
import properties.IRvPropertyGetter;
import properties.IRvPropertyProvider;
import properties.PM_MeasurementDescriptor;
import properties.RvConstraints;
import properties.RvMeasurementPropertyEditor;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.HyperPath;
import util.RvTranslation;
import util.images.RvUtilImage;
import util.units.IRvUnit;
import util.units.RvMeasurement;

public class RvUtilComponent {
	/**
	 * Not instantiable; every member is static.
	 */
	private RvUtilComponent() {
	}

	private static final int DEFAULT_THICKNESS = 2;
	private static final Color DEFAULT_COLOR = Color.GRAY;
	private static final Font DEFAULT_FT = new Font("Arial", Font.BOLD, 14);

	/**
	 * Every button built by prepareButton gets this 7-pixel empty border; the field is public and
	 * not final, so reassigning it changes only buttons prepared afterwards.
	 */
	public static Border emptyBorder = BorderFactory.createEmptyBorder(7, 7, 7, 7);
	/**
	 * Column 0 is padded on the right and other columns on the left, which keeps a gap between a
	 * label and its field.
	 */
	private static final Insets WEST_INSETS = new Insets(5, 0, 5, 5);
	private static final Insets EAST_INSETS = new Insets(5, 5, 5, 0);
	/**
	 * Null until a setDefaultForegroundColor overload is called; setColorStage uses it for any
	 * stage outside 1..3.
	 */
	private static Color s_clrDefaultForeground;

	/**
	 * Treats column 0 as a label column: it anchors west, fills both ways, uses WEST_INSETS and
	 * has weightx 0.1. Any other column anchors east, fills horizontally and has weightx 1.0, so
	 * it takes about ten times the extra width. For example, createGbc(0, 2) gives WEST, BOTH and
	 * insets (5,0,5,5).
	 */
	public static GridBagConstraints createGbc(int x, int y) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = (x == 0) ? GridBagConstraints.WEST : GridBagConstraints.EAST;
		gbc.fill = (x == 0) ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		gbc.insets = (x == 0) ? WEST_INSETS : EAST_INSETS;
		gbc.weightx = (x == 0) ? 0.1 : 1.0;
		gbc.weighty = 1.0;
		return gbc;
	}

	/**
	 * Same column rules as createGbc(int, int), with an explicit cell span.
	 */
	public static GridBagConstraints createGbc(int x, int y, int gridwidth, int gridheight) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = gridwidth;
		gbc.gridheight = gridheight;
		gbc.anchor = (x == 0) ? GridBagConstraints.WEST : GridBagConstraints.EAST;
		gbc.fill = (x == 0) ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		gbc.insets = (x == 0) ? WEST_INSETS : EAST_INSETS;
		gbc.weightx = (x == 0) ? 0.1 : 1.0;
		gbc.weighty = 1.0;
		return gbc;
	}

	/**
	 * same as {@link #addChangeListener(JTextComponent, ChangeListener, boolean)} but runs the change
	 * listener later, through {@link SwingUtilities#invokeLater(Runnable)}
	 *
	 * @param text           The text component
	 * @param changeListener The change listener
	 * @see #addChangeListener(JTextComponent, ChangeListener, boolean)
	 */
	public static void addChangeListener(JTextComponent text, ChangeListener changeListener) {
		// Passing false defers each notification to the event dispatch thread.
		addChangeListener(text, changeListener, false);
	}

	/**
	 * Add a ChangeListener to a JTextComponent
	 *
	 * @param text                 The text component
	 * @param changeListener       The change listener
	 * @param bImmediateExecution-false->invokeLater/true->immediately
	 */
	public static void addChangeListener(JTextComponent text, ChangeListener changeListener,
			boolean bImmediateExecution) {
		Objects.requireNonNull(text);
		Objects.requireNonNull(changeListener);
		// lastChange counts document events and lastNotifiedChange records the count at the last
		// notification. A queued runnable fires only when they differ, so events arriving before
		// the first runnable runs collapse into one stateChanged call. For example, an insert then
		// a remove take lastChange from 0 to 2; the first runnable fires and stores 2, and the
		// second sees 2 == 2 and does nothing. In immediate mode the counters always differ, so
		// every event fires.
		final DocumentListener dl = new DocumentListener() {
			private int lastChange = 0;
			private int lastNotifiedChange = 0;

			@Override
			public void insertUpdate(DocumentEvent e) {
				// Inserts and removals go through changedUpdate so that all three event kinds
				// count the same way.
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				lastChange++;
				Runnable lambda = () -> {
					if (lastNotifiedChange != lastChange) {
						lastNotifiedChange = lastChange;
						changeListener.stateChanged(new ChangeEvent(text));
					}
				};
				if (bImmediateExecution) {
					lambda.run();
				} else {
					SwingUtilities.invokeLater(lambda);
				}
			}
		};

		// When the component's document is replaced, the listener moves from the old document to
		// the new one. changedUpdate(null) then reports the swap as a change; the null event is
		// safe because the runnable never reads it.
		text.addPropertyChangeListener("document", (PropertyChangeEvent e) -> {
			Document d1 = (Document) e.getOldValue();
			Document d2 = (Document) e.getNewValue();
			if (d1 != null)
				d1.removeDocumentListener(dl);
			if (d2 != null)
				d2.addDocumentListener(dl);
			dl.changedUpdate(null);
		});
		// Attaches to the document the component has right now; later swaps are handled by the
		// property listener above.
		Document d = text.getDocument();
		if (d != null)
			d.addDocumentListener(dl);
	}

	/**
	 * The search ends only at a JFrame; otherwise it climbs to the enclosing or owning window. A
	 * plain Frame, or a window chain with no JFrame, reaches null and throws
	 * IllegalArgumentException.
	 */
	public static Frame getParentFrame(Component comp) {
		if (comp == null)
			throw new IllegalArgumentException("null Component passed");
		if (comp instanceof JFrame)
			return (JFrame) comp;
		return getParentFrame(SwingUtilities.windowForComponent(comp));
	}

	/**
	 * Climbs getParent until it finds a Window. A null input, or a tree with no Window, yields
	 * JOptionPane.getRootFrame() instead of null.
	 */
	public static Window findWindow(Component c) {
		if (c == null)
			return JOptionPane.getRootFrame();
		else if (c instanceof Window)
			return (Window) c;
		else
			return findWindow(c.getParent());
	}

	public static RvMeasurementPropertyEditor createMeasurementEditor(TypeField type, IRvUnit units,
			double dInitial, String name, RvTranslation label) {
		return createMeasurementEditor(type, units, dInitial, name, label, true);
	}

	public static RvMeasurementPropertyEditor createMeasurementEditor(TypeField type, IRvUnit units,
			double dInitial, String name, RvTranslation label, boolean isEditable) {
		// The provider holds one measurement built from the given units and initial value. The
		// property's getter and setter reach it through the provider, passing null as the first
		// argument; the setter also passes true. When isEditable is false, a read-only property
		// with only a getter is built. The label layout comes from getMigLabel.
		final RvSingleProvider<RvMeasurement<?>> provider = new RvSingleProvider<>(new RvMeasurement<>(units, dInitial));
		IProperty prop = null;
		if (isEditable) {
			prop = IRvPropertyProvider.createSimpleReadWrite(type, name, 
					(IRvPropertyProvider prov) -> prov.getValue(null),
					(prov, value) -> {
						return prov.setValue(null, value, true);
					}, (prov) -> IProperty.EditableState.ENABLED);
		} else {
			prop = IRvPropertyProvider.createSimpleReadOnly(type, name, (prov) -> prov.getValue(null));
		}
		RvConstraints.Mig migLabel = getMigLabel();
		PM_MeasurementDescriptor desc = new PM_MeasurementDescriptor(label, prop, provider, migLabel);
		return new RvMeasurementPropertyEditor(desc);
	}

	public static Border createTitledColorBorder(Color color, String title) {
		return BorderFactory.createTitledBorder(BorderFactory.createLineBorder(color), title);
	}

	/**
	 * Every JComponent is also a Container, so each JComponent gets the menu and then has its own
	 * children visited.
	 */
	public static void propagatePopupMenu(Container aContainer, JPopupMenu aMenu) {
		for (Component comp : aContainer.getComponents()) {
			if (comp instanceof JComponent)
				((JComponent) comp).setComponentPopupMenu(aMenu);
			if (comp instanceof Container) {
				RvUtilComponent.propagatePopupMenu((Container) comp, aMenu);
			}
		}
	}

	public static void setEnabledPropagate(Container aContainer, boolean enabled) {
		for (Component comp : aContainer.getComponents()) {
			if (comp instanceof JComponent)
				((JComponent) comp).setEnabled(enabled);
			if (comp instanceof Container) {
				RvUtilComponent.setEnabledPropagate((Container) comp, enabled);
			}
		}
	}

	/**
	 * A component whose name is exactly "false" is always disabled, whatever the flag; its
	 * descendants are still visited with the original flag.
	 */
	public static void setEnabledPropagateCheckName(Container aContainer, boolean enabled) {
		for (Component comp : aContainer.getComponents()) {
			if (comp instanceof JComponent) {

				String name = ((JComponent) comp).getName();
				if (name != null && name.equals("false")) {
					((JComponent) comp).setEnabled(false);
				} else {
					((JComponent) comp).setEnabled(enabled);
				}
			}
			if (comp instanceof Container) {
				RvUtilComponent.setEnabledPropagateCheckName((Container) comp, enabled);
			}
		}
	}

	/**
	 * Only JPanel tool tips are checked. A panel whose tip equals "Non disponible" is itself set
	 * to enabled, but its whole subtree is disabled. The recursion uses plain setEnabledPropagate,
	 * so the tip check applies only to direct children of aContainer.
	 */
	public static void setEnabledPropagateCheckTip(Container aContainer, boolean enabled) {
		for (Component comp : aContainer.getComponents()) {
			if (comp instanceof JComponent) {
				((JComponent) comp).setEnabled(enabled);
			}

			if (comp instanceof Container) {
				String ttip = "";
				if (comp instanceof JPanel) {
					ttip = ((JPanel) comp).getToolTipText();
				}
				if (ttip != null && ttip.equals("Non disponible")) {
					setEnabledPropagate((Container) comp, false);
				} else {
					setEnabledPropagate((Container) comp, enabled);
				}
			}
		}
	}

	/**
	 * A component of the exempt class is skipped together with its entire subtree. A null exempt
	 * makes this behave like setEnabledPropagate(Container, boolean).
	 */
	public static <T extends Component> void setEnabledPropagate(Container aContainer, boolean enabled,
			Class<T> exempt) {
		for (Component comp : aContainer.getComponents()) {
			if (exempt == null || !exempt.isInstance(comp)) {
				if (comp instanceof JComponent)
					((JComponent) comp).setEnabled(enabled);
				if (comp instanceof Container) {
					RvUtilComponent.setEnabledPropagate((Container) comp, enabled, exempt);
				}
			}
		}
	}

	public static void setDefaultForegroundColor(Color clrNew) {
		s_clrDefaultForeground = clrNew;
	}

	public static Color getUIForegroundColor() {
		return UIManager.getColor("Label.foreground");
	}

	public static Color getUIBackgroundColor() {
		return UIManager.getColor("Label.background");
	}

	public static Color getUITextBackgroundColor() {
		return UIManager.getColor("FormattedTextField.background");
	}
	
	public static void setDefaultForegroundColor() {
		s_clrDefaultForeground = getUIForegroundColor();
	}

	public static Color highlight(Color clrOrig, RvUtilImage.CHANNEL c) {
		return highlight(clrOrig, c, 0.1f, 0.2f);
	}

	/**
	 * Raises the chosen channel by add and lowers the other two by sub, each clamped to [0,1]. For
	 * example, gray (128,128,128) with BLUE and the defaults 0.1/0.2 becomes about (77,77,154).
	 * Any channel without a case returns null.
	 */
	public static @Nullable Color highlight(Color clrOrig, RvUtilImage.CHANNEL c, float add, float sub) {
		float r = clrOrig.getRed() / 255.0f;
		float g = clrOrig.getGreen() / 255.0f;
		float b = clrOrig.getBlue() / 255.0f;
		Color color = null;
		switch (c) {
		case BLUE:
			color = new Color(Math.max(r - sub, 0), Math.max(g - sub, 0), Math.min(b + add, 1));
			break;
		case GREEN:
			color = new Color(Math.max(r - sub, 0), Math.min(g + add, 1), Math.max(b - sub, 0));
			break;
		case RED:
			color = new Color(Math.min(r + add, 1), Math.max(g - sub, 0), Math.max(b - sub, 0));
			break;
		default:
			break;
		}
		return color;
	}

	/**
	 * With a black foreground, red and green clamp at 0 and blue becomes 0.9, giving (0,0,230).
	 */
	public static Color hyperLinkColor() {
		return highlight(getUIForegroundColor(), RvUtilImage.CHANNEL.BLUE, 0.9f, 0.4f);
	}

	/**
	 * Weighted brightness on a 0..255 scale using the 299/587/114 per-thousand luma weights. Pure
	 * red scores 76.2 and gets white; yellow (255,255,0) scores 225.9 and gets black.
	 */
	public static Color getContrastColor(Color color) {
		double y = (299.0f * color.getRed() + 587.0f * color.getGreen() + 114.0f * color.getBlue()) / 1000;
		return y >= 128 ? Color.black : Color.white;
	}

	private static final Color s_clrOK = Color.GREEN;
	private static final Color s_clrWarning = new Color(220, 170, 0);
	private static final Color s_clrError = Color.RED;

	/**
	 * Stage 1 is green, 2 amber and 3 red; any other value uses the shared default foreground,
	 * which may still be null.
	 */
	public static void setColorStage(JComponent comp, int iStage) {
		Color clr;
		switch (iStage) {
		case 1:
			clr = s_clrOK;
			break;
		case 2:
			clr = s_clrWarning;
			break;
		case 3:
			clr = s_clrError;
			break;
		default:
			clr = s_clrDefaultForeground;
		}
		comp.setForeground(clr);
	}

	public static RvConstraints.Mig getPMToggleMigLabel() {
		return new RvConstraints.Mig("ins 0, flowx, alignx left, wrap 5, gapy 1pt", "[27%][left][][]10[]", "[][]");
	}

	public static RvConstraints.Mig getPMCheckBoxMigLayout() {
		return new RvConstraints.Mig("ins 0, alignx left, wrap 1", "[][]", "5[][]15");
	}

	/**
	 * Two-column label/field layout: the label column is 40 to 150 px, the field column 50 px to
	 * 90% and filling, with one 16 px row.
	 */
	public static RvConstraints.Mig getMigLabel() {
		return new RvConstraints.Mig("ins 0, gapy 0",
				"[40px:80px:150px,grow 20,shrink][50px:100px:90%,grow, shrink 20,fill]", "[16px, fill]");
	}
	
	public static RvConstraints.Mig getMultiCampaignMig() {
		return new RvConstraints.Mig("ins 5",
				"[40px:80px:150px,grow 20,shrink][50px:100px:90%,grow, shrink 20,fill]", "[16px, fill]");
	}

	/**
	 * Copies the standard label layout and sets a taller row, 25 to 100 px, through vert.
	 */
	public static RvConstraints.Mig getMigLabelTall() {
		return new RvConstraints.Mig(getMigLabel())
				.vert("[25px:40px:100px, grow, fill]");
	}

	public static RvConstraints.Mig getMigTall() {
		return new RvConstraints.Mig("ins 0, gapy 0", "[0px, left][150px:200px:1000px,grow, fill]",
				"[100px:130px:200px,grow, fill]");
	}

	public static RvConstraints.Mig getTwoSideBySideInterior() {
		return new RvConstraints.Mig("ins 0, flowx, alignx center",
				"[80px:80px:80px,grow, fill][20px:50px:100px, fill, grow][100px:150px:200px, fill, grow]",
				"[20px:30px:40px, fill, grow]");
	}

	public static RvConstraints.Mig getSideBySide() {
		return new RvConstraints.Mig("ins 0, flowx, alignx center",
				"[1px:1px:1px,grow, fill][50:70px:90px, fill, grow][50:70px:90px, fill, grow]",
				"[20px:30px:40px, fill, grow]");
	}

	/**
	 * Read-only JTextArea features with a monospaced font for showing source text.
	 */
	public static TextFeatures getFeaturesSourceCode() {
		return new TextFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, IProperty.EditableState.READ_ONLY,
				JTextArea.class, null, true, null, "Courier New");
	}

	/**
	 * Labels and text components always stay enabled; text components become editable only in the
	 * ENABLED state, so read-only text remains readable. Any other component is simply disabled
	 * unless the state is ENABLED.
	 */
	public static void setEditable(JComponent comp, IProperty.EditableState editable) {
		if (comp instanceof JLabel) {
			comp.setEnabled(true);
		} else if (comp instanceof JTextComponent) {
			comp.setEnabled(true);
			((JTextComponent) comp).setEditable(editable == IProperty.EditableState.ENABLED);
		} else {
			comp.setEnabled(editable == IProperty.EditableState.ENABLED);
		}
	}

	public static JButton createButton(String label, String iconPath, int iconsize, String tooltip) {
		return prepareButton(label, iconPath, iconsize, tooltip, new JButton());
	}

	public static JToggleButton createToggleButton(String label, String iconname, int iconsize, String tooltip) {
		return prepareButton(label, iconname, iconsize, tooltip, new JToggleButton());
	}

	/**
	 * The rollover icon is the same resource scaled by 1.2, so an icon size of 20 gives 24.
	 * Content-area filling is turned off, so only the icon and text paint even though the button
	 * is opaque.
	 */
	public static <T extends AbstractButton> T prepareButton(String label, String iconname, int iconsize,
			String tooltip, T btn) {
		btn.setText(label);
		ImageIcon imageIcon = RvIconHelper.getScaledIconResourceInAPP(iconname, iconsize);
		btn.setIcon(imageIcon);
		imageIcon = RvIconHelper.getScaledIconResourceInAPP(iconname, (int) (iconsize * 1.2));
		btn.setRolloverIcon(imageIcon);
		btn.setHorizontalAlignment(SwingConstants.CENTER);
		btn.setVerticalAlignment(SwingConstants.CENTER);
		btn.setToolTipText(tooltip);
		btn.setMargin(new Insets(0, 0, 0, 0));
		btn.setBorder(emptyBorder);
		btn.setFocusPainted(false);
		btn.setOpaque(true);
		btn.setContentAreaFilled(false);
		return btn;
	}

	/**
	 * Sets the task bar progression value of a window. Nothing is done if the
	 * window or the percentage is null, or if the task bar is not supported.
	 *
	 * @param win      The window whose task bar progression is set.
	 * @param fPercent The value of the progression.
	 * @return true if the progression was set
	 */
	public static boolean setProgressTaskBar(@Nullable Window win, @Nullable Float fPercent) {
		// Requires taskbar support plus both window-progress features. The percentage is truncated
		// by intValue, so 42.9f shows as 42.
		if (win != null && fPercent != null && Taskbar.isTaskbarSupported()
				&& Taskbar.getTaskbar().isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW)
				&& Taskbar.getTaskbar().isSupported(Taskbar.Feature.PROGRESS_VALUE_WINDOW)) {
			Taskbar taskbar = Taskbar.getTaskbar();
			taskbar.setWindowProgressState(win, Taskbar.State.NORMAL);
			taskbar.setWindowProgressValue(win, fPercent.intValue());
			return true;
		}
		return false;
	}

	/**
	 * Adds a hyperlink behavior to a component. When the user clicks on this
	 * component, the path is opened through {@link HyperPath#open(Path)}. While the
	 * mouse is over the component, the parent shows a hand cursor.
	 *
	 * @param parent The component whose cursor is changed.
	 * @param cmp    The component to which to add a hyperlink behavior.
	 * @param path   The path of the associated file or folder.
	 */
	public static void addLinkTo(@NotNull Component parent, @NotNull Component cmp, @NotNull Path path) {
		// The cursor changes on parent, not on cmp, so a larger area can show the hand while the
		// pointer is over cmp.
		cmp.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				HyperPath.open(path);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
	}

	/**
	 * Walks up from the current focus owner, so the result is true when the component itself or
	 * any descendant holds focus.
	 */
	public static boolean componentHasFocus(@NotNull Component component) {
		Component currComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		while (currComp != null) {
			if (currComp == component) {
				return true;
			} else {
				currComp = currComp.getParent();
			}
		}
		return false;
	}

	/**
	 * @param title       The title of the tittle border
	 * @param borderColor The color of the border
	 * @param thickness   The thickness of the tittle border
	 * @param font        The font of the tittle border
	 * @return The tittle border
	 */
	public static TitledBorder createCustomTitledBorder(String title, Color borderColor, int thickness, Font font) {
		// The title is looked up through Translation.getString and placed at the top left, over a
		// line border of the given colour and thickness.
		return BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor, thickness),
				Translation.getString(title), TitledBorder.LEFT, TitledBorder.TOP, font);
	}

	/**
	 * @param title The title of the tittle border
	 * @return The tittle border with default color, font and thickness
	 */
	public static TitledBorder createCustomTitledBorder(String title) {
		return createCustomTitledBorder(title, DEFAULT_COLOR, DEFAULT_THICKNESS, DEFAULT_FT);
	}

	/**
	 * EventListenerList stores a flat array of (class, listener) pairs. Stepping by 2 from
	 * length-2 visits each pair's class slot, from the last pair to the first, and only
	 * ChangeListener entries are notified.
	 */
	public static void fireStateChanged(EventListenerList listenerList, ChangeEvent changeEvent) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}
}
