/*
 * Builds a status-bar panel that shows X, Y and Z coordinates in three read-only fields, each with
 * a toggle button that locks that axis, plus a combo box of coordinate systems and a button that
 * opens the coordinate system manager. The axis buttons write their state into the current
 * RvEditContextManager, and updateButtonsState reads it back, disabling all three while magnetism
 * is in use. The combo box is filled by plugToApplicationState, which also wires its selection to
 * the RvSelectionManager; synchronizeCoordSystemList and onCoordSystemChanged keep it aligned
 * afterwards, and onEventItem removes or re-adds trihedrons as they enter or leave the recycle
 * bin.
 */
package components.panelStatus;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import main.MySurveyAppState;
import main.MySurveyTopFrame;

import net.miginfocom.swing.MigLayout;

import object.misc.RvTrihedronItem;

import preferences.CoordinateSystemManagerDialog;

import system.MySurveyConfiguration;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvIconHelper;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.logging.Rvlog;

public class PanelCoordinates extends JPanel implements RvDEItemListener {
	private static final long serialVersionUID = 1L;
	
	//Couleurs 
	private static final Color s_colorX = Color.RED;
	private static final Color s_colorY = Color.GREEN;
	private static final Color s_colorZ = Color.BLUE;
	private static final Color s_defaultBorderColor = Color.GRAY;

	/**
	 * One-pixel grey frame given to a coordinate field while its axis is unlocked;
	 * setTextfieldState swaps it for a two-pixel frame in the axis colour (red, green or blue)
	 * when the axis is locked.
	 */
	private static final Border s_defaultTextFieldBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, s_defaultBorderColor);
	private static final Border s_emptyBorder = new EmptyBorder(0, 0, 0, 0);
	/**
	 * Plain 11-point font for unlocked fields; the bold variant below marks a locked axis.
	 */
	private static final Font s_defaultFont = new Font("Arial", Font.PLAIN, 11);
	private static final Font s_highlightedFont = new Font("Arial", Font.BOLD, 11);

	private MySurveyAppState m_appState = null; 
	/**
	 * Read from the configuration's current units once, when the panel is created; after that it
	 * changes only through setUnits.
	 */
	private RvConfiguration.MetricUnits m_units = MySurveyConfiguration.get_currentUnits();

	/**
	 * Selection mirrors the axis locks held by RvEditContextManager, with the Y button bound to
	 * the Z-axis constraint setters and getters and the Z button to the Y-axis ones.
	 */
	private JToggleButton m_btnX, m_btnY, m_btnZ; // Boutons pour focaliser la Saisie
	private JComboBox<IRvCoordinateSystem> cbb_CoordSystem; // List des Repères enregistrés
	private JButton btn_repere; // Bouton pour définir les repères

	private JPanel m_Mainpanel;
	private JTextField m_tfX, m_tfY, m_tfZ; // Pour les coordonnées canoniques
	private JTextField m_tfPointInfo; // Infos du point (affiché en développement)
	private JPanel m_panelCoord; // Boutons et coordonnées

	/**
	 * Non-null only between creation and the return of doModal in showCartesianDialog, so
	 * synchronizeCoordSystemList forwards a refresh to the dialog only during that span.
	 */
	private CoordinateSystemManagerDialog m_dlgCSManager;

	//Getters and Setters

	public RvConfiguration.MetricUnits getUnits() {return m_units;}

	public void setUnits(RvConfiguration.MetricUnits m_units) {this.m_units = m_units;}

	public JToggleButton getButtonX() {return m_btnX;}
	public JToggleButton getButtonY() {return m_btnY;}
	public JToggleButton getButtonZ() {return m_btnZ;}
	
	/**
	 * Both checkButtonsState and updateButtonsState return at once while this is null.
	 */
	public void setappState(MySurveyAppState appstate) {this.m_appState = appstate;}

	// Accesseurs aux textes fields
	public JTextField getTextFieldX() { return m_tfX;}
	public JTextField getTextFieldY() { return m_tfY; }
	public JTextField getTextFieldZ() { return m_tfZ;}
	public JTextField getTextFieldPointInfo() { return m_tfPointInfo; }

	// Clique switch des boutons
	public void setXConstraint() {
		// setSelected fires no action event, so checkButtonsState is called directly to get the
		// same side effects as a click; a disabled button (both other axes locked, or magnetism
		// on) is left untouched.
		if(m_btnX.isEnabled()) { m_btnX.setSelected(!m_btnX.isSelected()); checkButtonsState(m_btnX); }
	}
	public void setYConstraint() {
		if(m_btnY.isEnabled()) { m_btnY.setSelected(!m_btnY.isSelected()); checkButtonsState(m_btnY); }
	}
	public void setZConstraint() {
		if(m_btnZ.isEnabled()) { m_btnZ.setSelected(!m_btnZ.isSelected()); checkButtonsState(m_btnZ); }
	}

	//Setters du texte des boutons
	public void setXCoord(String text) { m_btnX.setText(text);}
	public void setYCoord(String text) { m_btnY.setText(text);}
	public void setZCoord(String text) { m_btnZ.setText(text);}



	
	
	/**
	 * Create the panel.
	 */
	public PanelCoordinates(MySurveyAppState appState) {
		m_appState = appState;
		
		try {
			// One row of two cells: the coordinate-system block goes in cell 0 and the axis block
			// in cell 1.
			setLayout(new MigLayout("ins 0", "[488.00,grow]", "[25px:n,grow,fill]"));
			setPreferredSize(new Dimension(465,48));

			//bloc coordonnées cartesiennes
			m_panelCoord = new JPanel(); 
			// Columns alternate button and field: buttons sit in cells 0, 2 and 4, their fields in
			// 1, 3 and 5.
			m_panelCoord.setLayout(new MigLayout("ins 0", "[30:n][80px:n:100px,grow][30:n][80px:n:100px,grow][30:n][80px:n:100px,grow]", "[grow]"));

			//---------
			// Bouton X
			//---------
			String iconPath = "icons/components/statuspanel/";
			List<String> iconStatesIconStates = ButtonFeatures.createIconStates("x_redgrey.png", "x_red.png"); // unselected,selected
			m_btnX = ButtonFeatures.createToggleButton(RvTranslation.EMPTY, iconStatesIconStates, iconPath, new RvTranslation("PanelCoordinates.ttc.lockAxis", "X"), 20,true);
			// Clicks go through checkButtonsState, which updates the other two buttons, the edit
			// context and this axis's field style.
			m_btnX.addActionListener(event -> checkButtonsState(m_btnX));

			m_panelCoord.add(m_btnX, "cell 0 0,alignx right,aligny center");

			//---------
			// Bouton Y
			//---------
			List<String> iconStatesIconStatesbtnY = ButtonFeatures.createIconStates("y_greengrey.png", "y_green.png"); // unselected,selected
			m_btnY = ButtonFeatures.createToggleButton(RvTranslation.EMPTY,iconStatesIconStatesbtnY,iconPath,new RvTranslation("PanelCoordinates.ttc.lockAxis", "Y"),20,true);
			m_btnY.addActionListener(event -> checkButtonsState(m_btnY));

			m_panelCoord.add(m_btnY, "cell 2 0,alignx right,aligny center");

			//---------
			// Bouton Z
			//---------
			List<String> iconStatesIconStatesbtnZ = ButtonFeatures.createIconStates("z_bluegrey.png", "z_blue.png"); // unselected,selected
			m_btnZ = ButtonFeatures.createToggleButton(RvTranslation.EMPTY,iconStatesIconStatesbtnZ,iconPath,new RvTranslation("PanelCoordinates.ttc.lockAxis", "Z"),20,true);
			m_btnZ.addActionListener(event -> checkButtonsState(m_btnZ));

			m_panelCoord.add(m_btnZ, "flowx,cell 4 0,alignx right,aligny center");

			//----------------------
			// Coord & CombBox Repère
			//----------------------
			m_Mainpanel = new JPanel();
			add(m_Mainpanel, "cell 0 0,grow");
			m_Mainpanel.setLayout(new MigLayout("", "[220px:n,grow]", "[25px:n,grow,fill]"));

			String pathtoIcon = "icons/toolbar/";
			btn_repere = new JButton();
			// Opens CoordinateSystemManagerDialog through showCartesianDialog.
			btn_repere.addActionListener(e -> showCartesianDialog());

			btn_repere.setIcon(RvIconHelper.setImageIcon(pathtoIcon, "repere.png", 20));
			btn_repere.setSelectedIcon(RvIconHelper.setImageIcon(pathtoIcon, "repere_O.png", 20));
			btn_repere.setRolloverIcon(RvIconHelper.setImageIcon(pathtoIcon, "repere_B.png",20));
			m_Mainpanel.add(btn_repere, "flowx,cell 0 0,alignx center,aligny center");

			cbb_CoordSystem = new JComboBox<>();
			cbb_CoordSystem.setEditable(false);

			m_Mainpanel.add(cbb_CoordSystem, "cell 0 0,growx,aligny center");
			// The combo box starts with no entries; plugToApplicationState installs its model and
			// selection listener.
			cbb_CoordSystem.setRenderer(new CoordSysComboRender());


			// Display XYZ coordinates, without any selection
			String mesure = "0.0 m";

			//---------
			// Barre X
			//---------
			m_tfX = new JTextField(mesure); setupTextFieldLayout(m_tfX);
			m_panelCoord.add(m_tfX, "cell 1 0,growx");

			//---------
			// Barre Y
			//---------
			m_tfY = new JTextField(mesure); setupTextFieldLayout(m_tfY);
			m_panelCoord.add(m_tfY, "cell 3 0,growx");

			//---------
			// Barre Z
			//---------
			m_tfZ = new JTextField(mesure); setupTextFieldLayout(m_tfZ);
			m_panelCoord.add(m_tfZ, "cell 5 0,growx");

			// Infos du point, visibles seulement en développement
			m_tfPointInfo = new JTextField(); setupTextFieldLayout(m_tfPointInfo);
			// The point-info field is always created, so its getter returns a field after a
			// successful build, but it is placed in the layout only in a development environment.
			if (RvDebug.isDevelopmentEnvironment()) m_panelCoord.add(m_tfPointInfo, "cell 7 0,growx");

			// Fields are display-only; their values are set in code through the getters.
			m_tfX.setEditable(false);
			m_tfY.setEditable(false);
			m_tfZ.setEditable(false);
			m_tfPointInfo.setEditable(false);

			add(m_panelCoord, "cell 1 0,growx,aligny center");

			// Registered last, so an exception earlier in the try block leaves the panel without
			// trihedron trash updates.
			RvAppState.getCurrent().addDEItemListener(this);
		}
		catch (Exception e) {
			// Exceptions are logged rather than thrown, so a partly built panel can result with
			// later components still null.
			Rvlog.logger.error(e);
		}
	}
	
	/**
	 * Gives a field the unlocked look: plain font, right-aligned text and a grey one-pixel frame
	 * inside an empty border.
	 */
	private void setupTextFieldLayout(final JTextField tf) {
		tf.setFont(s_defaultFont);
		tf.setHorizontalAlignment (SwingConstants.RIGHT);
		tf.setMargin(new Insets(20, 0, 0, 30)); // margins [top, left, bottom, right]
		
		tf.setBorder(new CompoundBorder(s_emptyBorder, s_defaultTextFieldBorder));
	}

	// Update the ON & OFF STATE of compoent
	public void updateButtonsState() {
		// Pulls the axis locks from the edit context into the buttons, the reverse direction of
		// checkButtonsState.
		if (m_appState==null) return;
	        
		RvEditContextManager editContextMgr = RvEditContextManager.getCurrent();
		
		// With magnetism on no axis may be locked: all buttons are cleared and disabled, and the
		// fields keep whatever style they had.
		if(editContextMgr.isMagnetismUsed()) {
			m_btnX.setSelected(false);
			m_btnY.setSelected(false);
			m_btnZ.setSelected(false);
			m_btnX.setEnabled(false);
			m_btnY.setEnabled(false);
			m_btnZ.setEnabled(false);
			return;
		}
		
		m_btnX.setSelected(editContextMgr.superConstraintOnAxisX_Motor());
		// Y and Z are crossed here: the Y button shows the Z-axis constraint and the Z button the
		// Y-axis one, matching the setters in checkButtonsState.
		m_btnY.setSelected(editContextMgr.superConstraintOnAxisZ_Motor());
		m_btnZ.setSelected(editContextMgr.superConstraintOnAxisY_Motor());
		
		setTextfieldState (m_tfX, m_btnX.isSelected(), s_colorX);
		setTextfieldState (m_tfY, m_btnY.isSelected(), s_colorY);
		setTextfieldState (m_tfZ, m_btnZ.isSelected(), s_colorZ);
            
		// A button stays enabled unless both others are selected, so at most two axes can be
		// locked from the UI; e.g. X and Y on gives X enabled (!Y || !Z = true), Y enabled, Z
		// disabled.
		m_btnX.setEnabled(!m_btnY.isSelected() || !m_btnZ.isSelected()) ;
		m_btnY.setEnabled(!m_btnX.isSelected() || !m_btnZ.isSelected()) ;
		m_btnZ.setEnabled(!m_btnX.isSelected() || !m_btnY.isSelected()) ;
	}

	/**
	 * Applies one button's new selection: recomputes the enabled state of the other two, writes
	 * that axis's lock to the edit context and restyles only that button's field.
	 */
	private void checkButtonsState(final JToggleButton senderButton){
		if (m_appState==null) return;

		RvEditContextManager editContextMgr = RvEditContextManager.getCurrent();
		
		// Unlike updateButtonsState, this branch also clears all three constraints in the edit
		// context, so a click while magnetism is active drops any existing lock.
		if(editContextMgr.isMagnetismUsed()) {
			m_btnX.setSelected(false);
			m_btnY.setSelected(false);
			m_btnZ.setSelected(false);
			m_btnX.setEnabled(false);
			m_btnY.setEnabled(false);
			m_btnZ.setEnabled(false);
			editContextMgr.setSuperConstraintOnAxisX_Motor(false);
			editContextMgr.setSuperConstraintOnAxisY_Motor(false);
			editContextMgr.setSuperConstraintOnAxisZ_Motor(false);
			return;
		}
		
		// Buttons are compared by identity; a sender that is none of the three changes nothing.
		if (senderButton==m_btnX) {
			m_btnZ.setEnabled(!m_btnX.isSelected() || !m_btnY.isSelected()) ;
			m_btnY.setEnabled(!m_btnX.isSelected() || !m_btnZ.isSelected()) ;
			editContextMgr.setSuperConstraintOnAxisX_Motor(m_btnX.isSelected());
			setTextfieldState (m_tfX, m_btnX.isSelected(), s_colorX);    		
		}
		else if (senderButton==m_btnY) {
			m_btnZ.setEnabled(!m_btnY.isSelected() || !m_btnX.isSelected()) ;
			m_btnX.setEnabled(!m_btnY.isSelected() || !m_btnZ.isSelected()) ;
			// The Y button drives the Z-axis setter, consistent with updateButtonsState reading it
			// back into the Y button.
			editContextMgr.setSuperConstraintOnAxisZ_Motor(m_btnY.isSelected());
			setTextfieldState (m_tfY, m_btnY.isSelected(), s_colorY);
		}
		else if (senderButton==m_btnZ) {
			m_btnX.setEnabled(!m_btnZ.isSelected() || !m_btnY.isSelected()) ;
			m_btnY.setEnabled(!m_btnZ.isSelected() || !m_btnX.isSelected()) ;
			editContextMgr.setSuperConstraintOnAxisY_Motor(m_btnZ.isSelected());
			setTextfieldState (m_tfZ, m_btnZ.isSelected(), s_colorZ);
		}
	}

	
	/**
	 * Locked axis: bold font and a two-pixel frame in the axis colour; unlocked: the same defaults
	 * as setupTextFieldLayout.
	 */
	private void setTextfieldState (final JTextField tf, final boolean isActive , final Color col) {
			
		if(isActive) {
			tf.setFont(s_highlightedFont);
			tf.setBorder(new CompoundBorder(s_emptyBorder, BorderFactory.createMatteBorder(2, 2, 2, 2, col)));
		}
		else {
			tf.setFont(s_defaultFont);
			tf.setBorder(new CompoundBorder(s_emptyBorder, s_defaultTextFieldBorder));
		}
	}

	/**
	 * Builds a new dialog on each call, parented to the application's main frame, and clears the
	 * field once doModal returns.
	 */
	private void showCartesianDialog (){
		MySurveyTopFrame frameMainApplication =  m_appState.getCore().getFrame();
		m_dlgCSManager = new CoordinateSystemManagerDialog(frameMainApplication, RvTranslation.getString("PanelCoordinates.ttc.inspecteur"), true); 
		m_dlgCSManager.doModal();
		m_dlgCSManager = null;
	}

	
	/**
	 * List renderer that paints each coordinate system as a fresh JLabel, bold with a one-pixel
	 * frame in the foreground colour when it equals the current coordinate system and with an
	 * orange background when selected; text colour is the same either way since colWhenSelected
	 * equals colDefault, and other values fall back to the superclass rendering.
	 */
	public static class CoordSysListRender extends BasicComboBoxRenderer {
        private static final long serialVersionUID = 1L;
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof IRvCoordinateSystem) {
                final IRvCoordinateSystem cs = (IRvCoordinateSystem) value;
                final IRvCoordinateSystem csActive = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
                final JLabel label = new JLabel();
                final Font font = label.getFont();
                final Color colDefault = label.getForeground();
                final Color colWhenSelected = colDefault;
            	final boolean bActive = csActive.equals(cs);
                final int fontStyle = (bActive) ? Font.BOLD : Font.PLAIN;
                label.setFont(font.deriveFont(fontStyle));
                final Color clrFont = bActive ? colWhenSelected : colDefault;
                final Color clrBack = isSelected ? Color.ORANGE : getBackground();
                final Color clrBorder = bActive ? colDefault: clrBack;
            	label.setForeground(clrFont);
                label.setOpaque(true);
                label.setBackground(clrBack);
                label.setBorder(BorderFactory.createLineBorder (clrBorder, 1));
                label.setText(cs.getNameInfo());
                return label;
            }
            return this;
        }
	}
	/**
	 * Combo renderer: bold text for the highlighted row, orange text for the entry equal to the
	 * current coordinate system, label from getNameInfo; other values keep the superclass
	 * rendering.
	 */
	public static class CoordSysComboRender extends BasicComboBoxRenderer {
        private static final long serialVersionUID = 1L;
        @Override
        public Component getListCellRendererComponent (final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof IRvCoordinateSystem) {
                final IRvCoordinateSystem cs = (IRvCoordinateSystem) value;
                final IRvCoordinateSystem csActive = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
                final JLabel label = new JLabel();
                final Font font = label.getFont();
                final Color colDefault = label.getForeground();
                final Color colWhenSelected = Color.ORANGE;
                final int fontStyle = (isSelected) ? Font.BOLD : Font.PLAIN;
                label.setFont(font.deriveFont(fontStyle));
        		final Color colToApply = csActive.equals (cs) ? colWhenSelected : colDefault;
                label.setForeground(colToApply);
                label.setText(cs.getNameInfo());
                return label;
            }
            return this;
        }
	}
	
	/**
	 * Wires the combo box and fills it; call once after construction, since each call adds another
	 * selection listener.
	 */
	public void plugToApplicationState (final RvAppState appState){
		
		// Handler of selection of a new coordinate system from the combobox
        final ActionListener csSelectedListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                final JComboBox<IRvCoordinateSystem> comboBox = (JComboBox<IRvCoordinateSystem>) evt.getSource();
                // Ignores events from any other combo box that shares this listener.
                if (comboBox != cbb_CoordSystem) return;
                final IRvCoordinateSystem selected = (IRvCoordinateSystem) cbb_CoordSystem.getSelectedItem();
                
                if (RvSelectionManager.getCurrent() == null) return;
                // Pushes the chosen entry into the selection manager; with no selection manager
                // the choice stays local to the combo box.
                RvSelectionManager.getCurrent().setCurrentCoordinateSystem(selected);
            }
        };
		// Attached before the selection below, so setSelectedIndex fires it and the initial entry
		// becomes the current coordinate system.
		cbb_CoordSystem.addActionListener(csSelectedListener);
		
		final IRvCoordinateSystem [] listData = getDatas();
		cbb_CoordSystem.setModel(new DefaultComboBoxModel<>(listData));
		// Defaults to the first entry; the loop picks an entry equal to its own project's default
		// CS, the last one if several match, and skips entries without a project.
		int selectedIndex = 0;
		for (int i=0; i<cbb_CoordSystem.getItemCount(); i++) {
			final IRvCoordinateSystem cs = cbb_CoordSystem.getItemAt(i);
			final IRvCoordinateSystem defaultCS = (cs.getProject()!=null) ? cs.getProject().getDefaultCS() : null;
			if (defaultCS!=null && cs.equals(defaultCS)) {
				selectedIndex=i;
			}
		}
		cbb_CoordSystem.setSelectedIndex(selectedIndex);
	}
	
	
	/**
	 * Rebuilds the combo list, lets an open manager dialog refresh too, then reselects the current
	 * coordinate system; the new model starts on its first entry, which onCoordSystemChanged then
	 * corrects.
	 */
	public void synchronizeCoordSystemList (){
		final IRvCoordinateSystem [] listData = getDatas();
		cbb_CoordSystem.setModel(new DefaultComboBoxModel<>(listData));
		if (m_dlgCSManager!=null) m_dlgCSManager.synchronizeCoordSystemList();
		onCoordSystemChanged();
	}

    /**
     * Takes every coordinate system the selection manager returns and drops trihedrons in the
     * recycle bin; a null or empty array is returned as it came.
     */
    private IRvCoordinateSystem[] getDatas() {
        final IRvCoordinateSystem[] listData = RvSelectionManager.getAllCoordinateSystems(true);
        if (RvUtil.isNullOrEmpty (listData))
            return listData;
		// Keeps anything that is not a trihedron, and trihedrons outside the bin; e.g. [cs1,
		// binned trihedron t1, trihedron t2] gives [cs1, t2].
		return Arrays.stream(listData)
                		.filter(item -> !(item instanceof RvTrihedronItem trihedron) || !trihedron.isInRecycleBin())
                    	.toArray(IRvCoordinateSystem[]::new);
    }
    
	/**
	 * Selects the first entry sharing name and project with the current coordinate system,
	 * changing the selection only when it differs, which avoids firing the selection listener for
	 * nothing; with no match the selection stays.
	 */
	public void onCoordSystemChanged() {
		final IRvCoordinateSystem currentCoordSys = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		final int iSelected = cbb_CoordSystem.getSelectedIndex();
		for (int i=0; i<cbb_CoordSystem.getItemCount(); i++) {
			final IRvCoordinateSystem cs = cbb_CoordSystem.getItemAt(i);
			if (!currentCoordSys.isSameNameAndProject(cs)) continue;
			if (iSelected!=i) {
				cbb_CoordSystem.setSelectedIndex(i);
			}
			break;
		}
	}
    

	/** Handle a DE item event. */
	@Override
	public void onEventItem(final RvDEItemEvent event) {
		final RvDEItem item;
		// Only trihedrons matter here; any other item is ignored.
		if (!((item=event.item()) instanceof RvTrihedronItem))
			return;
		final RvTrihedronItem trihedron = (RvTrihedronItem) item;
        // Only moves to or from the trash are handled; isInRecycleBin then tells which way the
        // item went.
        if (event.type() == RvDEItemEvent.Type.ITEM_MOVED_TO_OR_FROM_TRASH) {
			// The cast holds because every model installed by this class is a
			// DefaultComboBoxModel, as is JComboBox's own default.
			@SuppressWarnings("unchecked")
			final DefaultComboBoxModel<IRvCoordinateSystem> model = (DefaultComboBoxModel<IRvCoordinateSystem>) cbb_CoordSystem.getModel();
			if (model==null) return;
			if (trihedron.isInRecycleBin()) {
				// Removing the entry can leave the combo on some other item, so the project's
				// default is selected explicitly below.
				model.removeElement(trihedron);
				final IRvProject activeProject = RvSelectionManager.getActiveProject();
        		if (activeProject==null) return;
        		IRvCoordinateSystem defaultCs = activeProject.getDefaultCS();
        		// Falls back to the native-to-common CS when no default is set; if neither exists
        		// the selection is left as the model left it.
        		if (defaultCs==null) defaultCs = activeProject.getNativeToCommonCS();
        		if (defaultCs==null) return;
				for (int i=0; i<cbb_CoordSystem.getItemCount(); i++) {
					final IRvCoordinateSystem cs = cbb_CoordSystem.getItemAt(i);
					// Matched by name and project, and the first hit wins.
					if (defaultCs.isSameNameAndProject(cs)) {
						cbb_CoordSystem.setSelectedIndex(i);
						break;
					}
				}
				
			}
			else {
				// A restored trihedron is appended at the end, not at its former position, and
				// only if not already listed (getIndexOf compares with equals).
				if (model.getIndexOf(trihedron)<0) model.addElement(trihedron);
			}
		}
	}
}
