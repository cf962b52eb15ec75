/*
 * Builds a non-floatable horizontal Swing toolbar for a ModelView. The toolbar has four toggle
 * radio buttons that start selected, three action buttons, a bold title label whose text can be
 * copied from a popup menu, and a slider that sets the page index of the current layout. Button
 * texts, icon names and fonts come from the static strings table, which class initialisation fills
 * before the constructor calls buildToolBar. refresh reads the current tree and layout from
 * Context and does nothing until buildToolBar has finished. Once built, it shows every control.
 * When the current tree has content, it also re-enables the action buttons, sets tooltips and the
 * title, and moves the slider to the current page's zoom level.
 */
package unnamed;

import rv3D.NotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class ModelViewToolBar {

	/**
	 * The owning view, fixed at construction; the actions below receive this toolbar object rather
	 * than the view.
	 */
	final ModelView parent;

	private JToolBar toolBar;

	public JToolBar getToolBar() {
		return toolBar;
	}

	public ModelViewToolBar(final @NotNull ModelView parent) {
		super();
		this.parent = parent;
		// Java runs the field initialisers declared further down (the null controls, initialized =
		// false) before this constructor body, so the assignments made inside buildToolBar are not
		// reset afterwards.
		toolBar = buildToolBar();
	}

	private JRadioButton radioButton1 = null;
	private JRadioButton radioButton2 = null;
	private JRadioButton radioButton3 = null;
	private JRadioButton radioButton4 = null;

	private JButton actionButton1 = null;
	private JButton actionButton2 = null;
	private JButton actionButton3 = null;

	private JLabel titleLabel = null;

	private JToolBar buildToolBar() {
		/*
		 * Icon resource base and icon size shared by all buttons.
		 */
		String iconsBase = strings[21];
		// The same size value is passed to every button factory call and every disabled-icon load,
		// so all icons share one size.
		int d = 26;

		final JToolBar toolBar = new JToolBar(SwingConstants.HORIZONTAL);
		// A non-floatable toolbar cannot be dragged out of its container.
		toolBar.setFloatable(false);

		/*
		 * Group 1: toggle buttons, all selected by default.
		 */
		JToolBar checkboxSet = new JToolBar();
		// An etched outline with one pixel of padding on the left and right; the action group
		// below reuses the same border.
		checkboxSet.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));
		{
			// The local variable shadows the field. It is copied into the field afterwards so that
			// refresh can change the button's visibility later.
			JRadioButton radioButton1 = ButtonFactory.createRadioButton(LocalizedMessage.EMPTY,
					strings[1],
					strings[1],
					strings[1],
					strings[1], iconsBase, null,
					new ToggleLabelsAction(this, ""), new LocalizedMessage(strings[11]), d);
			checkboxSet.add(radioButton1);
			this.radioButton1 = radioButton1;
			this.radioButton1.setSelected(true);
		}
		{
			JRadioButton radioButton2 = ButtonFactory.createRadioButton(LocalizedMessage.EMPTY,
					strings[12],
					strings[20],
					strings[20],
					strings[20], iconsBase, null,
					new ToggleOptionAction(this, ""), new LocalizedMessage(strings[0]), d);
			checkboxSet.add(radioButton2);
			this.radioButton2 = radioButton2;
			this.radioButton2.setSelected(true);
		}
		{
			JRadioButton radioButton3 = ButtonFactory.createRadioButton(LocalizedMessage.EMPTY,
					strings[17],
					strings[26],
					strings[26],
					strings[26], iconsBase, null,
					new ToggleAction3(this, ""), new LocalizedMessage(strings[4]), d);
			checkboxSet.add(radioButton3);
			this.radioButton3 = radioButton3;
			this.radioButton3.setSelected(true);
		}
		{
			// Uses the same table entries as the previous button and differs only in its action
			// and message.
			JRadioButton radioButton4 = ButtonFactory.createRadioButton(LocalizedMessage.EMPTY,
					strings[17],
					strings[26],
					strings[26],
					strings[26], iconsBase, null,
					new ToggleGridAction(this, ""), new LocalizedMessage(strings[5]), d);
			checkboxSet.add(radioButton4);
			this.radioButton4 = radioButton4;
			this.radioButton4.setSelected(true);
		}
		toolBar.add(checkboxSet);

		toolBar.addSeparator();

		/*
		 * Group 2: action buttons, each with its own disabled icon.
		 */
		{
			JToolBar buttonSet = new JToolBar();
			buttonSet.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));
			{
				// A separator is added before the first button and after each button, so the group
				// is framed by separators at both ends.
				buttonSet.addSeparator();
				{
					JButton actionButton1 = ButtonFactory.createButton(LocalizedMessage.EMPTY,
							strings[18],
							strings[18],
							strings[18],
							strings[18], iconsBase,
							null, new HelpOverviewAction(this, ""), new LocalizedMessage(strings[2]), d);
					// Enabled from the start; refresh enables it again whenever the current tree
					// has content.
					actionButton1.setEnabled(true);
					buttonSet.add(actionButton1);
					buttonSet.addSeparator();

					this.actionButton1 = actionButton1;
					// The disabled icon comes from its own table entry, and Swing shows it in
					// place of the normal icon while the button is disabled.
					this.actionButton1.setDisabledIcon(IconLoader.loadIcon(iconsBase,
							strings[14], d));
				}
				{
					JButton actionButton2 = ButtonFactory.createButton(LocalizedMessage.EMPTY,
							strings[23],
							strings[23],
							strings[23],
							strings[23], iconsBase,
							null, new HelpControlsAction(this, ""), new LocalizedMessage(strings[9]), d);
					actionButton2.setEnabled(true);
					buttonSet.add(actionButton2);
					buttonSet.addSeparator();

					this.actionButton2 = actionButton2;
					this.actionButton2.setDisabledIcon(IconLoader.loadIcon(iconsBase,
							strings[15], d));
				}
				{
					// Unlike the other two action buttons, this one receives four different table
					// entries.
					JButton actionButton3 = ButtonFactory.createButton(LocalizedMessage.EMPTY,
							strings[27],
							strings[29],
							strings[16],
							strings[7], iconsBase,
							null, new HelpShortcutsAction(this, ""), new LocalizedMessage(strings[13]), d);
					actionButton3.setEnabled(true);
					buttonSet.add(actionButton3);
					buttonSet.addSeparator();

					this.actionButton3 = actionButton3;
					this.actionButton3.setDisabledIcon(IconLoader.loadIcon(iconsBase,
							strings[3], d));
				}
				toolBar.add(buttonSet);
			}
		}
		/*
		 * Title label; its text can be copied through a popup menu.
		 */
		JLabel titleLabel = new JLabel(strings[24]);
		titleLabel.setFont(new Font(strings[8], Font.BOLD, 14));
		titleLabel.setBorder(new EmptyBorder(5, 20, 5, 10));
		// With sanitize set, the copy action trims the label text. The text is read when the item
		// is clicked, so a title later set by refresh is what gets copied.
		attachCopyMenu(titleLabel, LocalizedMessage.format(strings[22], new Object[0]), true);
		toolBar.add(titleLabel);
		this.titleLabel = titleLabel;

		// The slider runs from 0 to 29 inclusive and starts at 0. Its value is used directly as a
		// page index.
		JSlider seekSlider = new JSlider(0, 29, 0);
		seekSlider.addChangeListener(e -> {
			int page = ((JSlider) e.getSource()).getValue();
			PageLayout2 currentLayout = Context.getCurrentLayout();
			// With no current layout, moving the slider has no effect.
			if (currentLayout != null) {
				currentLayout.setPageIndex(page, true);
			}
		});
		toolBar.add(seekSlider);
		this.seekSlider = seekSlider;
		// Set only after every control exists, so an earlier refresh returns before touching null
		// fields.
		this.initialized = true;

		// Marks the layout as stale so the toolbar is laid out again before it is next shown.
		toolBar.invalidate();

		return toolBar;
	}

	private boolean initialized = false;
	private JSlider seekSlider = null;

	/**
	 * Creates a one-item popup menu on the label. The item's handler copies the label's current
	 * text to the system clipboard, optionally cut down first when sanitize is true.
	 */
	private void attachCopyMenu(final JLabel c, String copyLabel, final boolean sanitize) {
		final JPopupMenu menu = new JPopupMenu();
		attachPopupMenu(c, menu);
		JMenuItem menuItem = new JMenuItem(copyLabel);
		menuItem.addActionListener(e -> {
			String text = c.getText();
			if (sanitize) {
				String marker = "";
				// Removes everything up to and including the first character of the first
				// strings[6] match.
				if (text.contains(strings[6])) {
					int index = text.indexOf(strings[6])
							+ 1;
					text = text.substring(index);
				}
				if (text.contains(marker)) {
					int index = text.indexOf(marker);
					text = text.substring(0, index);
				}
			}
			// Trimming applies whether or not sanitize is set.
			text = text.trim();
			StringSelection selection = new StringSelection(text);
			// The system clipboard is fetched on each click and kept in the field. A null owner
			// means no callback when the contents are replaced.
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(selection, null);
		});
		menu.add(menuItem);
	}

	/**
	 * This method adds a popup menu to a component.
	 * 
	 * @param c
	 *            The Swing component to receive the mouse listener.
	 * @param menu
	 *            The JPopupMenu to display
	 */
	private static void attachPopupMenu(final Component c, final JPopupMenu menu) {
		c.addMouseListener(new PopupTrigger(menu));
	}

	private Clipboard clipboard = null;

	public void refresh() {
		if (!initialized) {
			return;
		}
		// Never changed, so every setVisible call in this method shows its control.
		boolean visible = true;

		TrackNode ctree = Context.getCurrentTree();
		// A missing tree and a tree without content both leave cmod null.
		ExportableComponent cmod = (ctree != null) ? ctree.getContent() : null;

		PageLayout2 currentLayout = Context.getCurrentLayout();
		TileHeatmap cpage = (currentLayout != null) ? currentLayout.getCurrentPage() : null;
		this.radioButton1.setVisible(visible);
		this.radioButton2.setVisible(visible);
		this.radioButton3.setVisible(visible);
		this.radioButton4.setVisible(visible);

		this.actionButton1.setVisible(visible);
		this.actionButton2.setVisible(visible);
		this.actionButton3.setVisible(visible);

		this.titleLabel.setVisible(visible);

		// Without content, only visibility changes; tooltips, title text, font and slider keep
		// their previous state.
		if (cmod == null) {
			return;
		}
		// Visible
		this.radioButton1.setVisible(visible);
		this.radioButton2.setVisible(visible);
		this.radioButton3.setVisible(visible);
		this.radioButton4.setVisible(visible);

		// actionButton1 is not shown again here because the block above already showed it.
		this.actionButton2.setVisible(visible);
		this.actionButton3.setVisible(visible);

		// Enabled
		this.actionButton2.setMinimumSize(new Dimension(50, 40));
		this.actionButton1.setEnabled(true);
		this.actionButton1.setToolTipText(LocalizedMessage.format(strings[19], new Object[0]));

		this.actionButton2.setEnabled(true);
		this.actionButton2.setToolTipText(LocalizedMessage.format(strings[28], new Object[0]));
		this.actionButton3.setEnabled(true);
		// The title is the content's type name, the separator from strings[25], then the content's
		// name.
		this.titleLabel
				.setText(cmod.getTypeName() + strings[25] + cmod.getName());
		// The tooltip repeats the full title so that it stays readable if the label is cut short.
		this.titleLabel.setToolTipText(titleLabel.getText());

		// Title
		this.titleLabel.setFont(new Font(strings[10], Font.BOLD, 14));
		this.titleLabel.setForeground(Color.BLACK);

		this.actionButton2.setMinimumSize(new Dimension(100, 40));
		// JSlider clamps the value to its 0 to 29 range, so a zoom level of 40 becomes 29. When
		// the value changes, setValue fires the change listener, which also calls setPageIndex on
		// the current layout with that value.
		seekSlider.setValue((cpage != null) ? cpage.getZoomLevel() : 0);
	}

	/**
	 * Thirty entries, filled once by the static block below and read by position throughout this
	 * class.
	 */
	private static final String[] strings;


	static {
		// The loop takes a chunk of characters and XORs each one with base combined with one of
		// seven constants chosen by position mod 7. It interns the result, and the character after
		// the chunk gives the next chunk's length. The first chunk is 57 long on the first pass
		// and 32 on the second. When the first source runs out, the loop switches to the second
		// source with base 1, and it stops after that source.
		String[] strs = new String[30];
		int idx = 0;
		String temp = "";
		int len = temp.length();
		int step0 = 57;
		int st = -1;
		int base = 32;
		while(true) {
			st++;
			String piece = temp.substring(st, st + step0);
			char[] chaze = piece.toCharArray();
			for (int i = 0, n = chaze.length; i < n; i++) {
				switch (i % 7) {
				case 0:
					chaze[i] = (char) (chaze[i] ^ (base ^ 84));
					break;
				case 1:
					chaze[i] = (char) (chaze[i] ^ (base ^ 22));
					break;
				case 2:
					chaze[i] = (char) (chaze[i] ^ (base ^ 102));
					break;
				case 3:
					chaze[i] = (char) (chaze[i] ^ (base ^ 55));
					break;
				case 4:
					chaze[i] = (char) (chaze[i] ^ (base ^ 78));
					break;
				case 5:
					chaze[i] = (char) (chaze[i] ^ (base ^ 104));
					break;
				default:
					chaze[i] = (char) (chaze[i] ^ (base ^ 114));
					break;
				}
			}
			strs[idx++] = new String(chaze).intern();
			st = st + step0;
			if (st < len) {
				step0 = temp.charAt(st);
				continue;
			}
			if (base == 1) {
				break;
			}
			// A second table follows, masked with a different base.
			temp = "";
			len = temp.length();
			step0 = 32;
			st = -1;
			base = 1;
		} 
		strings = strs;
	} 
}
