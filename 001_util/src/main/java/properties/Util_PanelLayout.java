/*
 * Builds small Swing property rows and keeps table views in step with scene items. Each row
 * builder places a label, a toggle or a label-like button in grid column 0 and a value component
 * in column 1, and sometimes adds a hidden square button in column 2. It then stores the row's
 * parts in a RvConfigurationManager under a prefix plus the caller's field string, so later code
 * can find them by key. Column constraints come from createGbc, and most text fields come from
 * createGCPanel_TextField, whose optional focus highlight keeps the previous background in one
 * static field shared by all such fields. The two table updaters rebuild a DefaultTableModel from
 * a cylinder item or an RF item; the cylinder one also resizes panels registered earlier under
 * fixed keys and scrolls to the selected row. The last helpers install CustomSliderUI on a slider.
 */
package properties;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Map;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import object.obj3d.volumes.RvGenericCylinderItem;

import preferences.Translation;

import tag.object.RvRFItem;
import tag.object.RvTagElement;

import tuples.Points;

import util.CustomSliderUI;
import util.RvStatusLabel;
import util.RvTranslation;
import util.Rv_DefaultColors;
import util.components.RvContextMenuHelper;
import util.components.RvPointPanel;
import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Static utilities for building grid-bag {@link JPanel} "rows" (label + field). Each created
 * component is registered in the given {@link RvConfigurationManager} under a prefixed key
 * ({@code pn_}, {@code lb_}, {@code tf_}, {@code bt_}, ...).
 */
public class Util_PanelLayout
{
	/**
	 * outertotalmargin is computed once, when the class initialises, as 5*2 = 10; assigning
	 * outermargin later does not update it.
	 */
	public static int outermargin = 5;
	public static int outertotalmargin = outermargin*2;
	public static Dimension OuterPanel_Min = new Dimension(150,200);
	public static Dimension OuterPanel_Max = new Dimension(600,500);
	public static Dimension OuterPanel_Pref = new Dimension(315,445);

	/**
	 * InnerPanel_Min and InnerPanel_Max get no value here and stay null. InnerPanel_Pref is
	 * derived from the outer preferred size: 315 x (445 - 5) = 315 x 440.
	 */
	public static Dimension InnerPanel_Min;
	public static Dimension InnerPanel_Max;
	public static Dimension InnerPanel_Pref = new Dimension(OuterPanel_Pref.width,OuterPanel_Pref.height-outermargin);

	/**
	 * Fields_Height (23) is the row height given to every label and label-button here, and also
	 * the side length of each square trailing button.
	 */
	public static int Label_leftalign   = 0;
	public static int Fields_leftalign   = 55;
	public static int Fields_Height   = 23;
	public static int smallbuttonwidth   = 22;

	public static int paneltopMargin   = 8;

	/**
	 * LABEL_INSETS leaves a 2 px gap left of column 0 and 5 px to its right; TEXT_INSETS adds no
	 * gap around columns 1 and 2.
	 */
	private static final Insets LABEL_INSETS = new Insets(0,2,0,5);
	private static final Insets TEXT_INSETS =  new Insets(0,0,0,0);
	private static final Insets WEST_INSETS = new Insets(5,0,5,5);
	private static final Insets EAST_INSETS = new Insets(5,5,5,0);

	/**
	 * Base width of column 0. Some rows scale it: createGCPanel_LabelLabel uses 58*1.5 = 87 px and
	 * createGCPanel_LabelProgress uses 58*3 = 174 px.
	 */
	private static final int labelWidth = 58;

	private static final String labelFontName = "Tahoma";

	private static final int labelFontSize = 11;

	/**
	 * Holds the background colour saved when a highlighted text field gains focus. Every field
	 * built with a focus listener reads and writes this one field, so focusLost restores whichever
	 * colour was saved at the most recent focus gain.
	 */
	private static Color DEfColor = null;


	/** Creates a row holding a single {@link RvStatusLabel}, registered as {@code pn_&lt;fieldstr&gt;} + {@code lb_&lt;fieldstr&gt;}. */
	public static JPanel createGCPanel_RvStatusLabel(final RvConfigurationManager fields,String fieldstr,String label)
	{
		final JPanel panel = new JPanel();
		// A horizontal BoxLayout is used here rather than the grid bag of the other rows, because
		// the row holds only the status label.
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		RvStatusLabel lbl = new RvStatusLabel(label,SwingConstants.LEFT);
		lbl.setDefaultFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setHorizontalTextPosition(SwingConstants.LEFT);
        panel.add(lbl);

		lbl.setHorizontalAlignment(SwingConstants.LEFT);
		// The compound border wraps the label's existing border and adds 5 px of empty space on
		// the right.
		lbl.setBorder(BorderFactory.createCompoundBorder(lbl.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));

		// Only pn_ and lb_ are registered; this row has no value component, so no tf_ key exists
		// for it.
		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);

		return panel;
	}

	/** {@link RvStatusLabel} + right JLabel value field; {@code pn_}/{@code tf_}/{@code lb_} keys. */
	public static JPanel createGCPanel_RvStatusLabel0(final RvConfigurationManager fields,String fieldstr,String label)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		RvStatusLabel lbl = new RvStatusLabel(label,SwingConstants.LEFT);
		lbl.setDefaultFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setHorizontalTextPosition(SwingConstants.LEFT);

	    // The status label takes column 0 with weight 0. The value label in column 1 gets weightx
	    // 1.0, so it absorbs any extra width.
	    gc = createGbc(0);
		panel.add(lbl, gc);

		gc = createGbc(1);
		JLabel labelfield = new JLabel("",SwingConstants.LEFT);
        // the label for displaying the item's value.
		labelfield.setHorizontalAlignment(SwingConstants.LEFT);
		labelfield.setBorder(BorderFactory.createCompoundBorder(labelfield.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
		panel.add(labelfield, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		// The read-only value JLabel goes under tf_, the prefix other builders use for text
		// fields, spinners and sliders. Code that looks up tf_ must therefore check the real type
		// before casting.
		fields.setConfigurationItem("tf_"+fieldstr, labelfield);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);

		return panel;
	}

	/** Label + right JLabel field (non-editable); {@code tf_}/{@code lb_} keys. */
	public static JPanel createGCPanel_LabelLabel(final RvConfigurationManager fields,String fieldstr,String label)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    // 58*1.5 = 87.0, which rounds to 87. Setting the minimum to the preferred size stops the
	    // grid bag from shrinking the label below 87 x 23.
	    lbl.setPreferredSize(new Dimension((int) Math.round(labelWidth*1.5),Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());

	    lbl.setHorizontalTextPosition(SwingConstants.LEFT);

	    gc = createGbc(0);
		panel.add(lbl, gc);

		gc = createGbc(1);
		JLabel labelfield = new JLabel("",SwingConstants.LEFT);
        // the label for displaying the item's value.
		labelfield.setHorizontalAlignment(SwingConstants.LEFT);
		labelfield.setBorder(BorderFactory.createCompoundBorder(labelfield.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
		panel.add(labelfield, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("tf_"+fieldstr, labelfield);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);

		return panel;
	}

	/** Label + progress bar row; uses the given {@link RvProgressBar} or a new one when {@code null}. */
	public static JPanel createGCPanel_LabelProgress(final RvConfigurationManager fields,String fieldstr,String label,RvProgressBar defaultProgressBar)
	{
		JPanel panel = new JPanel(new GridBagLayout());

		// The caller's RvProgressBar is used when given, so the row shows an existing bar's state.
		// Otherwise a fresh one is created.
		RvProgressBar progressBarPanel = null;
		if (defaultProgressBar != null)
			progressBarPanel = defaultProgressBar;
		else
			progressBarPanel = new RvProgressBar();

		GridBagConstraints gc = new GridBagConstraints();
  		// The label is the progress bar's own info label, not a new one, so the font and size set
  		// below change that shared object.
  		JLabel lbl = progressBarPanel.infoLabel();

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    // labelWidth*3 is the int 174, so the label is 174 x 23, twice the width of a label-label
	    // row.
	    lbl.setPreferredSize(new Dimension(Math.round(labelWidth*3),Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());

	    lbl.setHorizontalTextPosition(SwingConstants.RIGHT);

	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);
	    panel.add(progressBarPanel.progressBar(), gc);

	    // The cancel button takes column 2 with weight 0, so it keeps its preferred width while
	    // the progress bar in column 1 stretches.
	    gc = createGbc(2);
	    panel.add(progressBarPanel.cancelButton(),gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		// pb_ stores the RvProgressBar wrapper, not the inner bar component. bt_ stores the
		// wrapper's cancel button, so callers reach it without going through the wrapper.
		fields.setConfigurationItem("pb_"+fieldstr, progressBarPanel);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);
		fields.setConfigurationItem("bt_"+fieldstr, progressBarPanel.cancelButton());

		return panel;
	}

	/**
	 * Default text-field label row ({@code pn_} + {@code tf_} + {@code lb_}).
	 */
	public static JPanel createGCPanel_LabelText(final RvAppState appState,final RvConfigurationManager fields,String fieldstr,String label,boolean addcopymenu)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    // Minimum, preferred and maximum are all pinned to 58 x 23, which fixes this label's size
	    // more firmly than rows that set only the minimum.
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
		lbl.setMaximumSize(lbl.getPreferredSize());
	    lbl.setHorizontalTextPosition(SwingConstants.LEFT);

	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);
	    // Builds a read-only field with the focus highlight turned on, trailing alignment and an
	    // optional copy menu. The null font keeps the look-and-feel font.
	    JTextField textField = createGCPanel_TextField(appState,true,false,addcopymenu,JTextField.TRAILING,null);
	    panel.add(textField, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("tf_"+fieldstr, textField);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);

		return panel;
	}

	/** Label + {@link RvPointPanel} for {@link TypeField#POSITION3}; {@code pp_} key. */
	public static JPanel createGCPanel_LabelPointPanel(final RvAppState appState,final RvConfigurationManager fields,String fieldstr,String label,boolean addcopymenu)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
	    lbl.setHorizontalTextPosition(SwingConstants.LEFT);

	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);
	    // The point panel is created for the POSITION3 field type in the ENABLED state, with an
	    // empty title. It goes under pp_ rather than tf_.
	    RvPointPanel panel_Centercoord = new RvPointPanel(RvTranslation.EMPTY,false,TypeField.POSITION3, IProperty.EditableState.ENABLED,null);

		panel.add(panel_Centercoord, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("pp_"+fieldstr, panel_Centercoord);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);

		return panel;
	}

	/**
	 * Shared factory for text fields across panel helpers: optional focus-selection colour highlight
	 * and {@link RvContextMenuHelper} copy menu.
	 */
	public static JTextField createGCPanel_TextField(final RvAppState appState,boolean bWithFocusListener,boolean bEditable,boolean bAddCopyMenu,int horizontalAlignment,Font font)
	{
	    // A width of 15 columns sets the field's preferred width; in column 1 the grid bag fill
	    // can still stretch it.
	    final JTextField textField = new JTextField(15);
		if (bWithFocusListener)
		{
		    // The listener pairs two calls on each focus cycle: focusGained calls
		    // ignoreApplicationKeyEvents and focusLost calls manageApplicationKeyEvents. Removing
		    // either half leaves the app state in the other mode after focus leaves the field.
		    textField.addFocusListener(new FocusAdapter()
		    {
		        @Override
		        public void focusGained(FocusEvent e)
		        {
		        	// The current background must be saved before selectedColor is painted;
		        	// otherwise focusLost would restore the highlight colour itself.
		        	DEfColor = textField.getBackground();
		        	textField.setBackground(Rv_DefaultColors.selectedColor);
		        	appState.ignoreApplicationKeyEvents();
		        }

		        @Override
		        public void focusLost(FocusEvent e)
		        {
		        	textField.setBackground(DEfColor);
        			appState.manageApplicationKeyEvents();
		        }
			});
		}
	    textField.setHorizontalAlignment(horizontalAlignment);
	    // A font is applied only when one is supplied; with null the field keeps its default font.
	    if (font != null)
	    	textField.setFont(font!=null ? font : new Font(labelFontName,Font.BOLD,12));
	    textField.setBorder(BorderFactory.createCompoundBorder(textField.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
	    // A non-editable field still shows and selects its text, so the copy menu stays useful on
	    // read-only values.
	    textField.setEditable(bEditable);
	    // The context-menu helper is built on the field with the translated copy label, and the
	    // returned instance is not stored.
	    if (bAddCopyMenu)  
	    	new RvContextMenuHelper(textField, Translation.getString("ContextualMenuManager.ttc.copy"), "");

		return textField;
	}

	/** Label + text + <em>hidden</em> trailing button; {@code tf_}/{@code lb_}/{@code bt_} keys. */
	public static JPanel createGCPanel_LabelTextbutton(final RvConfigurationManager fields,String fieldstr,String label,boolean addcopymenu)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());

	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);
	    // No app state is passed into this builder, so the current one is fetched. The focus
	    // listener is off here, so this state is not used by the listeners.
	    RvAppState appState = RvAppState.getCurrent();
	    JTextField textField = createGCPanel_TextField(appState,false,false,addcopymenu,JTextField.TRAILING,null);
	    panel.add(textField, gc);

	    gc = createGbc(2);
	    // The trailing button starts hidden. GridBagLayout skips invisible components, so the row
	    // lays out as label plus field until a caller makes bt_ visible. Pinning all three sizes
	    // to 23 x 23 keeps the button square when it appears.
	    JButton button = new JButton("");
         button.setPreferredSize(new Dimension(Fields_Height,Fields_Height));
         button.setMinimumSize(button.getPreferredSize());
         button.setMaximumSize(button.getPreferredSize());
         button.setVisible(false);
        panel.add(button, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("tf_"+fieldstr, textField);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);
		fields.setConfigurationItem("bt_"+fieldstr, button);

		return panel;
	}

	/** Label + text field + hidden trailing {@link JToggleButton}. */
	public static JPanel createGCPanel_LabelTextToggle(final RvConfigurationManager fields,String fieldstr,String label,boolean addcopymenu)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());

	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);
	    RvAppState appState = RvAppState.getCurrent();
	    // addcopymenu turns on both the focus highlight and the copy menu for this field.
	    JTextField textField = createGCPanel_TextField(appState,addcopymenu,false,addcopymenu,JTextField.TRAILING,null);
	    panel.add(textField, gc);

	    gc = createGbc(2);
	    JToggleButton button = new JToggleButton("");
         button.setPreferredSize(new Dimension(Fields_Height,Fields_Height));
         button.setMinimumSize(button.getPreferredSize());
         button.setMaximumSize(button.getPreferredSize());
         button.setVisible(false);
        panel.add(button, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("tf_"+fieldstr, textField);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);
		fields.setConfigurationItem("bt_"+fieldstr, button);

		return panel;
	}


	/** Label + centred number spinner + hidden trailing {@link JToggleButton}. */
	public static JPanel createGCPanel_LabelSpinnerToggle(final RvConfigurationManager fields,String fieldstr,String label,int spinstart,int spinmin,int spinmax,int spinstep)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());

	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);
	    // A new JSpinner's default editor is a JSpinner.DefaultEditor subclass, so the cast
	    // succeeds. Its inner text field is centred.
	    JSpinner spinnerField = new JSpinner();
	    JComponent editor = spinnerField.getEditor();
	    JSpinner.DefaultEditor spinnerEditor = (JSpinner.DefaultEditor)editor;
	    spinnerEditor.getTextField().setHorizontalAlignment(SwingConstants.CENTER);
	    // SpinnerNumberModel throws IllegalArgumentException unless spinmin <= spinstart <=
	    // spinmax. For example (5, 0, 10, 1) starts at 5 and steps by 1 between 0 and 10.
	    SpinnerNumberModel modelSpinner = new SpinnerNumberModel(spinstart,spinmin,spinmax,spinstep);
	    spinnerField.setModel(modelSpinner);
	    panel.add(spinnerField, gc);

	    gc = createGbc(2);
	    JToggleButton button = new JToggleButton("");
         button.setPreferredSize(new Dimension(Fields_Height,Fields_Height));
         button.setMinimumSize(button.getPreferredSize());
         button.setMaximumSize(button.getPreferredSize());
         button.setVisible(false);
        panel.add(button, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("tf_"+fieldstr, spinnerField);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);
		fields.setConfigurationItem("bt_"+fieldstr, button);

		return panel;
	}

	/** Label + centred spinner without trailing control. */
	public static JPanel createGCPanel_LabelSpinner(final RvConfigurationManager fields,String fieldstr,String label)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());

	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);
	    // No model is set, so the spinner keeps JSpinner's default number model: an unbounded
	    // integer starting at 0.
	    JSpinner spinnerField = new JSpinner();
	    JComponent editor = spinnerField.getEditor();
	    JSpinner.DefaultEditor spinnerEditor = (JSpinner.DefaultEditor)editor;
	    spinnerEditor.getTextField().setHorizontalAlignment(SwingConstants.CENTER);
	    panel.add(spinnerField, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("tf_"+fieldstr, spinnerField);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);

		return panel;
	}

	/** Plain label + horizontal slider (1–10); store slider under key {@code tf_}. */
	public static JPanel createGCPanel_LabelSlider(final RvConfigurationManager fields,String fieldstr,String label)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());

	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);
	    // JSlider(1, 10) starts at the midpoint, (1+10)/2 = 5 in integer division.
	    JSlider granularitySlider = new JSlider(1, 10);

	    panel.add(granularitySlider, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("tf_"+fieldstr, granularitySlider);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);

		return panel;
	}



	/** Label + slider (1–100) using {@link CustomSliderUI}; {@code pn_} holds {@code maxscale}. */
	public static JPanel createGCPanel_LabelProgressSlider(final RvConfigurationManager fields,String fieldstr,String label,int maxscale)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());

	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);
	    // JSlider(1, 100) starts at (1+100)/2 = 50.
	    final JSlider granularitySlider = new JSlider(1,100);// Min, Max
	    granularitySlider.setUI(new CustomSliderUI(granularitySlider));
	    panel.add(granularitySlider, gc);

		// pn_ here holds the Integer maxscale instead of the panel. A lookup of pn_ for this row
		// must not cast to JPanel; the panel is reachable only from the return value.
		fields.setConfigurationItem("pn_"+fieldstr, Integer.valueOf(maxscale));
		fields.setConfigurationItem("tf_"+fieldstr, granularitySlider);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);

		return panel;
	}



	/** Toggle button used as the row label + single-line text field beside it. */
	public static JPanel createGCPanel_ToggleText(final RvConfigurationManager fields,String fieldstr,String label,String buttontooltip,boolean addcopymenu)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		// Any exception is logged and the panel is still returned. Because every registration
		// comes last, a failure part-way leaves a partly built panel with none of its keys
		// registered.
		try
		{
			GridBagConstraints gc = new GridBagConstraints();

			//TOGGLE BUTTON
                JToggleButton btnlabel = new JToggleButton("");
                btnlabel.setIconTextGap(0);
                // A BorderLayout inside the toggle button places the child JLabel at the WEST
                // edge. The button's own text is empty, so the visible text is the JLabel's.
                btnlabel.setLayout(new BorderLayout());
		        JLabel jl = new JLabel(label);
		        jl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
		        btnlabel.add(jl,BorderLayout.WEST);

				gc = createGbc(0);
				panel.add(btnlabel, gc);

				// These constraints for column 1 are made early but are used for the text field
				// added further down.
				gc = createGbc(1);
				btnlabel.setHorizontalAlignment(SwingUtilities.RIGHT);
				btnlabel.setToolTipText(buttontooltip);

				btnlabel.setMargin(new Insets(0, 0, 0, 0));
				// Removing the border, focus ring and content fill makes the toggle look like a
				// plain label while it still toggles on click.
				btnlabel.setBorderPainted(false);
				btnlabel.setFocusPainted(false);
				btnlabel.setContentAreaFilled(false);
				btnlabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		        btnlabel.setPreferredSize(new Dimension(labelWidth,Fields_Height));
				btnlabel.setMinimumSize(btnlabel.getPreferredSize());

				//TEXT FIELD
								RvAppState appState = RvAppState.getCurrent();
                                // The field is editable and trailing-aligned; addcopymenu controls
                                // both the focus highlight and the copy menu.
                                JTextField textField = createGCPanel_TextField(appState,addcopymenu,true,addcopymenu,SwingConstants.TRAILING,null);
								panel.add(textField,gc);

				fields.setConfigurationItem("pn_"+fieldstr, panel);
				fields.setConfigurationItem("tf_"+fieldstr, textField);

				// The toggle goes under lbbt_ instead of lb_, so code that looks up lb_ for this
				// row gets nothing back from these registrations.
				fields.setConfigurationItem("lbbt_"+fieldstr, btnlabel);

		}
		catch (Exception e)
		{
			Rvlog.logger.error(e.getLocalizedMessage());
		}
		return panel;
	}

	/** Toggle-button label + multi-row {@link JTextArea} (scroll pane). */
	public static JPanel createGCPanel_ToggleTextArea(final RvConfigurationManager fields,String fieldstr,String label,String buttontooltip,int textrows,boolean addcopymenu)
	{
		JPanel panel = new JPanel(new GridBagLayout());

			GridBagConstraints gc = new GridBagConstraints();

			//TOGGLE BUTTON
                JToggleButton btnlabel = new JToggleButton("");
                btnlabel.setIconTextGap(0);
                btnlabel.setLayout(new BorderLayout());
		        JLabel jl = new JLabel(label);
		        jl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
		        btnlabel.add(jl,BorderLayout.WEST);

			    btnlabel.setHorizontalAlignment(SwingUtilities.RIGHT);
			    btnlabel.setVerticalAlignment(SwingConstants.TOP);
			    btnlabel.setVerticalTextPosition(SwingConstants.TOP);
				btnlabel.setToolTipText(buttontooltip);
				btnlabel.setMargin(new Insets(0, 0, 0, 0));
				btnlabel.setBorderPainted(false);
				btnlabel.setFocusPainted(false);
				btnlabel.setContentAreaFilled(false);
				// An 8 px empty top border together with TOP alignment keeps the label near the
				// top of the row when the text area makes the row taller.
				btnlabel.setBorder(BorderFactory.createEmptyBorder(8,0, 0, 0));

		        btnlabel.setPreferredSize(new Dimension(labelWidth,Fields_Height));
				btnlabel.setMinimumSize(btnlabel.getPreferredSize());

				// The label spans one grid row, while the text area below spans textrows rows
				// through gridheight. Both start at gridy 0.
				gc = createGbc(0, 1);
				panel.add(btnlabel, gc);

					//TEXT AREA
				   gc = createGbc(1, textrows);
                   JTextArea textArea = new JTextArea();
                   textArea.setFont(new Font(labelFontName,Font.PLAIN,12));

                   // Word wrapping, combined with a scroll pane that never shows a horizontal
                   // scrollbar, makes long lines wrap at word boundaries instead of scrolling
                   // sideways.
                   textArea.setWrapStyleWord(true);
                   textArea.setLineWrap(true);
					JScrollPane scrollPane = new JScrollPane(textArea);
	                scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
					// The preferred size 58 x 46 is only a starting size; fill BOTH and weightx
					// 1.0 in column 1 stretch the scroll pane across the free width.
					scrollPane.setPreferredSize(new Dimension(labelWidth,Fields_Height*2));
					textArea.setEditable(true);
		            panel.add(scrollPane,gc);

			    if (addcopymenu)
			    	new RvContextMenuHelper(textArea, Translation.getString("ContextualMenuManager.ttc.copy"), "");

				fields.setConfigurationItem("pn_"+fieldstr, panel);
				// The text area itself goes under ta_, not the scroll pane, so callers reach the
				// text directly.
				fields.setConfigurationItem("ta_"+fieldstr, textArea);

				fields.setConfigurationItem("lbbt_"+fieldstr, btnlabel);

		return panel;
	}

	/** Button-label + text + hidden trailing button ({@code lbbt_}, {@code bt_}). */
	public static JPanel createGCPanel_ButtonTextButton(final RvConfigurationManager fields,String fieldstr,String label,String buttontooltip,boolean addcopymenu)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		//LABEL BUTTON
            JButton btnlabel = new JButton(label);

			btnlabel.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
            btnlabel.setHorizontalTextPosition(SwingConstants.LEFT);
		    btnlabel.setHorizontalAlignment(SwingUtilities.RIGHT);
			btnlabel.setToolTipText(buttontooltip);

			btnlabel.setMargin(new Insets(0, 0, 0, 0));
			btnlabel.setBorderPainted(false);
			btnlabel.setFocusPainted(false);
			btnlabel.setContentAreaFilled(false);
			btnlabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

	        btnlabel.setPreferredSize(new Dimension(labelWidth,Fields_Height));
			btnlabel.setMinimumSize(btnlabel.getPreferredSize());

   			gc = createGbc(0);
			panel.add(btnlabel, gc);

			//TEXT FIELD
			gc = createGbc(1);
			// Unlike the other builders, this text field is LEADING-aligned, and it is editable.
			JTextField textField = createGCPanel_TextField(RvAppState.getCurrent(),addcopymenu,true,addcopymenu,SwingConstants.LEADING,null);
				panel.add(textField, gc);

			//BUTTON
		    gc = createGbc(2);
             JButton button = new JButton("");
             button.setPreferredSize(new Dimension(Fields_Height,Fields_Height));
             button.setMinimumSize(button.getPreferredSize());
             button.setMaximumSize(button.getPreferredSize());
             button.setVisible(false);
            panel.add(button, gc);

			fields.setConfigurationItem("pn_"+fieldstr, panel);
			fields.setConfigurationItem("tf_"+fieldstr, textField);

			fields.setConfigurationItem("lbbt_"+fieldstr, btnlabel);
			fields.setConfigurationItem("bt_"+fieldstr, button);

		return panel;
	}

	/** Label + centred text + hidden trailing button; {@code tf_}/{@code bt_} keys. */
	public static JPanel createGCPanel_LabelTextButton(final RvConfigurationManager fields,String fieldstr,String label,String buttontooltip,boolean addcopymenu)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

       JLabel lbl = new JLabel(label,SwingConstants.LEFT);
		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
	    gc = createGbc(0);
		panel.add(lbl, gc);

			//TEXT FIELD
			gc = createGbc(1);

			// This text field is centred and editable.
			JTextField textField = createGCPanel_TextField(RvAppState.getCurrent(),addcopymenu,true,addcopymenu,SwingConstants.CENTER,null);
				panel.add(textField, gc);

			//BUTTON
		    gc = createGbc(2);
             JButton button = new JButton("");
             button.setPreferredSize(new Dimension(Fields_Height,Fields_Height));
             button.setMinimumSize(button.getPreferredSize());
             button.setMaximumSize(button.getPreferredSize());
             button.setVisible(false);
            panel.add(button, gc);

			// No lb_ key is registered, so this row's JLabel is reachable only through the
			// returned panel.
			fields.setConfigurationItem("pn_"+fieldstr, panel);
			fields.setConfigurationItem("tf_"+fieldstr, textField);

			fields.setConfigurationItem("bt_"+fieldstr, button);

		return panel;
	}


	/** Label + combo box with fixed sample entries ({@code cb_}). */
	public static JPanel createGCPanel_labelGroup_BERNARD(final RvConfigurationManager fields,String fieldstr,String label)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);

		// The combo box always starts with these five fixed entries, with index 0 selected.
		String[] petStrings = { "Bird", "Cat", "Dog", "Rabbit", "Pig" };
	    final JComboBox<String> cb_Group = new JComboBox<String>(petStrings);
	    cb_Group.setSelectedIndex(0);
	    cb_Group.setFont(new Font(labelFontName,Font.BOLD,12));
	    panel.add(cb_Group, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("cb_"+fieldstr, cb_Group);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);

		return panel;
	}

	/** Group name row ({@code tf_}). */
	public static JPanel createGCPanel_labelGroup(final RvConfigurationManager fields,String fieldstr,String label)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

  		JLabel lbl = new JLabel(label,SwingConstants.LEFT);

		lbl.setFont(new Font(labelFontName,Font.PLAIN,labelFontSize));
	    lbl.setPreferredSize(new Dimension(labelWidth,Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
	    gc = createGbc(0);
 		panel.add(lbl, gc);

	    gc = createGbc(1);
	    // This field is built directly instead of through createGCPanel_TextField, so it has no
	    // focus highlight and no copy menu. With no column count, its width comes from the column
	    // 1 fill.
	    final JTextField tf_Group = new JTextField();
	    tf_Group.setFont(new Font(labelFontName,Font.BOLD,12));
	    tf_Group.setHorizontalAlignment(SwingConstants.CENTER);
	    tf_Group.setEditable(false);
	    panel.add(tf_Group, gc);

		fields.setConfigurationItem("pn_"+fieldstr, panel);
		fields.setConfigurationItem("tf_"+fieldstr, tf_Group);
		fields.setConfigurationItem("lb_"+fieldstr, lbl);

		return panel;
	}

	/** Generic grid-bag column constraints for standard two-column property rows ({@code x}=0 label, 1 field). */
	public static GridBagConstraints createGbc(int x)
	{
	    // Results by column: x=0 gives WEST anchor, LABEL_INSETS and weightx 0; x=1 gives EAST,
	    // TEXT_INSETS and weightx 1.0; x=2 gives WEST, TEXT_INSETS and weightx 0. Every column
	    // fills BOTH, has weighty 1, and sits in grid row 0, so each panel is a single row.
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.gridx = x;
	    gbc.gridy = 0;
	    gbc.gridwidth = 1;
	    gbc.gridheight = 1;
	    gbc.ipady = 0;
	    gbc.ipadx = 0;
	    gbc.anchor =  x == 1 ? GridBagConstraints.EAST : GridBagConstraints.WEST;
	    gbc.fill = x == 1 ? GridBagConstraints.BOTH : GridBagConstraints.BOTH;
	    gbc.insets = x == 0 ? LABEL_INSETS : TEXT_INSETS;
	    gbc.weightx =   x == 1 ? 1.0 : 0;
	    gbc.weighty = 1;

		return gbc;
	}

	/**
	 * Variant used by multi-row toggle-text-area panels ({@code gridheight=textrows}).
	 */
	public static GridBagConstraints createGbc(int x,int textrows)
	{
	    // Same rules as createGbc(int), except the cell spans textrows grid rows. This lets a tall
	    // text area sit beside a one-row label.
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.gridx = x;
	    gbc.gridy = 0;
	    gbc.gridwidth = 1;
	    gbc.gridheight = textrows;
	    gbc.ipady = 0;
	    gbc.ipadx = 0;
	    gbc.anchor =  x == 1 ? GridBagConstraints.EAST : GridBagConstraints.WEST;
	    gbc.fill = x == 1 ? GridBagConstraints.BOTH : GridBagConstraints.BOTH;
	    gbc.insets = x == 0 ? LABEL_INSETS : TEXT_INSETS;
	    gbc.weightx =   x == 1 ? 1.0 : 0;
	    gbc.weighty = 1;

		return gbc;
	}

	/**
	 * Cylinder coordinate table: up to two rows (the two centre points, second with the distance
	 * between them), then resizes the table panel and selects the item's selected vertex.
	 * <p>
	 * Despite the name, always returns {@code 0f}.
	 */
	public static float update_CoordinateTableCylinder_getlength(RvGenericCylinderItem item,JTable itemTable,RvConfigurationManager fields)
	{
		// Rows are removed from the last index down so each removal leaves the remaining indices
		// valid.
		DefaultTableModel tablemodel = (DefaultTableModel) itemTable.getModel();
		int rowCount = tablemodel.getRowCount();
		//Remove rows one by one from the end of the table
		for (int i = rowCount - 1; i >= 0; i--)
			tablemodel.removeRow(i);

		String coord = "";
		Points.Point3f p1 = null;
		Points.Point3f p2 = null;
		int tableheight=0;
		// The table height is fixed: 34 px header plus 2 rows of 20 px = 74 px. nbrow is always 2,
		// even when fewer rows were added.
		int rowheight=20;
		int headerHeight = 34;

		float dist = 0;
		float totallength = 0;
		item.getRelatedSiteStructure();
		{
			// Row 1 is the first centre, and its distance is 0 formatted as a string. Row 2 is
			// added only if the second centre exists, with the distance between the two centres;
			// for example, (0,0,0) and (3,4,0) give 5. If the first centre is null, the table
			// stays empty.
			p1 = item.getCenter(0, false);
			if (p1 != null)
			{	// point (1)
				RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
				// Coordinates are formatted in the selection manager's current coordinate system,
				// taken from a copy of it, together with the item's project.
				coord = RvUtilJava2D.getStringCoordinatesInfo(p1,item.getRelatedProject(),selectionManager.getCopyCurrentCoordinateSystem());

				String idstr = String.valueOf(1);
				String diststr = RvUtil.getStringDistance(dist);
				Object[] rowdata = new Object[]{idstr, coord, diststr};
				tablemodel.addRow(rowdata);
				// point (2)
				p2 = item.getCenter(1, false);
				if (p2 != null)
				{
					coord = RvUtilJava2D.getStringCoordinatesInfo(p2,item.getRelatedProject(),selectionManager.getCopyCurrentCoordinateSystem());
		           	dist = (float)RvUtilGeom.distance(p1,p2);
					diststr = RvUtil.getStringDistance(dist);
					rowdata = new Object[]{String.valueOf(2), coord, diststr};
					tablemodel.addRow(rowdata);
				}
			}
		}

		// Both entries must already be registered under exactly these keys. The casts expect a
		// JScrollPane and a JPanel.
		JScrollPane tableScrollpane = (JScrollPane)fields.getConfigurationItem("Tablescrollpane");
		JPanel panel_CoordTable = (JPanel)fields.getConfigurationItem("panel_CoordTable");
		int nbrow=2;
		tableheight =  headerHeight+(rowheight*nbrow);

		Rectangle tbs = panel_CoordTable.getBounds();
		// The preferred height is set to the table height with an unbounded width. The maximum is
		// copied from it, so the panel cannot grow taller. Its bounds and the scroll pane's are
		// also set directly, keeping the old x, y and width.
		panel_CoordTable.setPreferredSize(new Dimension(Integer.MAX_VALUE, tableheight));
		panel_CoordTable.setMaximumSize(new Dimension(panel_CoordTable.getPreferredSize()));
		panel_CoordTable.setBounds(tbs.x,tbs.y,tbs.width,tableheight);
		tableScrollpane.setBounds(tbs.x,tbs.y,tbs.width,tableheight);

		// highlight the selected row
		int selectedp = item.selectedVertexIndex();
		if (selectedp > -1)
		{
			itemTable.setRowSelectionInterval(selectedp,selectedp);
			scrollToVisible(itemTable,selectedp,0);
		}
		return totallength;
	}

	/**
	 * RF locator table: one row per tag element that has a description. Does nothing for a null table.
	 */
	public static void update_RFitem_LocatorTable(RvRFItem item,JTable itemTable)
	{
		if (itemTable == null)
			return;
		DefaultTableModel tablemodel = (DefaultTableModel) itemTable.getModel();
		// setRowCount(0) removes all rows in one call before rebuilding.
		tablemodel.setRowCount(0);
		// ctr counts every map entry, including skipped ones, so row IDs can have gaps. For
		// example, entries A (described), B (null) and C (described) give rows "1" and "3". Row
		// order follows the map's iteration order, and the third column is left empty.
		int ctr = 0;
		Map<String,RvTagElement> tagManager = item.getTagManager();
		for (Map.Entry<String,RvTagElement> entry : tagManager.entrySet())
		{
			ctr++;
			String locName = entry.getKey();
			RvTagElement elem = entry.getValue();
			if (elem != null)
			{
				String elemDescr = elem.getMyDescription();
				if (elemDescr != null)
				{
					String idstr = String.valueOf(ctr);
					Object[] rowdata = new Object[]{idstr, locName, ""};
					tablemodel.addRow(rowdata);
				}
			}
		}
	}

	/**
	 * Use the column and row to calculate the cell rectangle, then make sure that rectangle is visible
	 */
	public static void scrollToVisible(JTable table, int rowIndex, int vColIndex)
	{
		// Scrolling only works when the table sits directly in a viewport, as inside a
		// JScrollPane; otherwise the method returns without doing anything.
		if (!(table.getParent() instanceof JViewport))
		{
			return;
		}
		// Passing true makes the cell rectangle include the intercell spacing.
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
		rect.setLocation(rect.x, rect.y);
		table.scrollRectToVisible(rect);
	}

	/** Same as {@link #setUI_invokelater(JSlider, Function)} without a value transform. */
	public static void setUI_invokelater(JSlider js)
	{
					// A null transform is passed on to CustomSliderUI.setValueTransform.
					setUI_invokelater(js,null);
	}

	/** Replaces slider UI with {@link CustomSliderUI} using an optional value → string transform. */
	public static void setUI_invokelater(JSlider js,Function<Integer, String> valueTransform)
	{
		// Runs at once on the calling thread; nothing here posts work to the Swing event queue.
		// The transform is set only after the new UI is installed on the slider.
		CustomSliderUI ui = new CustomSliderUI(js);
        js.setUI(ui);
		ui.setValueTransform(valueTransform);
	}
}
