/*
 * A base Swing frame that builds its content from a bitmask of optional header, main and footer
 * panels and passes some planning events on to its own registered listeners. The constructor reads
 * the planning and app state from the module, stores the bitmask and adds a focus listener so the
 * frame pushes itself as a keyboard consumer on focus gain and removes itself on loss. Callers
 * must invoke createPanels after construction; it wraps a MigLayout content panel in a scroll pane
 * and adds each flagged panel, calling empty content hooks that subclasses override. The footer
 * holds help, OK and Cancel buttons; OK and Cancel run an action hook and then hide the frame.
 */
package planning.IHM;

import app.appstate.RvAppState;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.RvTranslation;
import util.components.ButtonFeatures;

import view.gen.IEventConsumer;

/**
 * Base frame for the 4D planning dialogs, with optional header, main and footer panels.
 */
@SuppressWarnings("serial")
public class My4DGUIModel extends JFrame implements IEventConsumer.KeyboardOnly, MouseListener,
		RvMy4DPlanningListener {

	protected JPanel m_contentPane;

	protected RvMy4DModule m_module;

	/**
	 * Only queues an empty Runnable on the event thread; no frame is created here.
	 */
	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Nothing to do
			}
		});
	}

	public RvMy4DModule getModule() {
		return m_module;
	}

	/** Current Planning */
	protected RvMy4DPlanning m_my4DPlanning = null;

	public RvMy4DPlanning getMy4DPlanning() {
		return m_my4DPlanning;
	}

	/** Current Application */
	protected RvAppState m_appState = null;

	public RvAppState getAppState() {
		return m_appState;
	}

	/**
	 * The three panels are created with the object, so each creation method fills the same
	 * instance.
	 */
	protected JPanel headerPanel = new JPanel();
	protected JPanel m_mainPanel = new JPanel();
	protected JPanel footerPanel = new JPanel();

	protected static final byte FLAG_HEADER = (byte) 0x1;
	protected static final byte FLAG_MAIN = (byte) 0x2;
	protected static final byte FLAG_FOOTER = (byte) 0x4;
	/**
	 * Combination of FLAG_ bits; for example 0x5 means header and footer but no main panel.
	 */
	protected byte m_panelsDisplayedFlag = 0x0;

	protected JButton m_okButton;
	protected JButton m_cancelButton;

	/**
	 * True when any bit of the mask is set; with flags 0x5, FLAG_MAIN (0x2) gives 0x5 & 0x2 = 0,
	 * so false.
	 */
	protected boolean hasPanel(byte mask) {
		if ((m_panelsDisplayedFlag & mask) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Listeners registered here receive the planning events that this frame forwards, which are
	 * kinematic and animated-object creation and deletion.
	 */
	private final EventListenerList m_planninglisteners = new EventListenerList();
	private JScrollPane m_jScrollPane;

	public void addPlanningListener(RvMy4DPlanningListener l) {
		m_planninglisteners.add(RvMy4DPlanningListener.class, l);
	}

	public void removePlanningListener(RvMy4DPlanningListener l) {
		m_planninglisteners.remove(RvMy4DPlanningListener.class, l);
	}

	/**
	 * EventListenerList returns an empty array when nothing is registered.
	 */
	public RvMy4DPlanningListener[] getPlanningListeners() {
		return m_planninglisteners.getListeners(RvMy4DPlanningListener.class);
	}

	/**
	 * Create the frame.
	 */
	public My4DGUIModel(String name, RvMy4DModule module, byte panelsDisplayedFlag) {
		// The module and its planning must be non-null, or a NullPointerException is thrown before
		// any state is set.
		m_module = module;
		m_my4DPlanning = m_module.getMy4DPlanning();
		m_appState = m_my4DPlanning.getAppState();
		setTitle(name);

		setAlwaysOnTop(true);

		setBounds(100, 100, 450, 300);
		// Only stored here; nothing is built until createPanels reads it.
		m_panelsDisplayedFlag = panelsDisplayedFlag;

		eventConsumer();
	}

	public void createPanels() {
		m_contentPane = new JPanel();
		// The scroll pane becomes the frame's content pane, so content larger than the frame can
		// be scrolled.
		m_jScrollPane = new JScrollPane(m_contentPane);
		setContentPane(m_jScrollPane);
		m_contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		// One growing column and three rows: header in row 0 at natural height, main and footer in
		// growing rows 1 and 2.
		m_contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		{
			// Each panel goes into its own fixed cell, so an absent panel leaves its row empty and
			// the others keep their rows.
			if (hasPanel(FLAG_HEADER))
				headerPanelCreation();
			if (hasPanel(FLAG_MAIN))
				mainPanelCreation();
			if (hasPanel(FLAG_FOOTER))
				footerPanelCreation();

		}

		// Recomputes layout after adding components, then asks for a repaint within 50 ms.
		validate();
		repaint(50L);
	}

	protected void headerPanelCreation() {
		headerPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

		m_contentPane.add(headerPanel, "cell 0 0,grow");
		// Called after the panel is attached, so subclass content is added to a panel already in
		// the frame.
		headerPanelContent();

	}

	protected void headerPanelContent() {

	}

	protected void mainPanelCreation() {
		m_mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

		m_contentPane.add(m_mainPanel, "cell 0 1,grow");
		mainPanelContent();
	}

	protected void mainPanelContent() {

	}

	protected void footerPanelCreation() {
		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));

		m_contentPane.add(footerPanel, "cell 0 2,alignx right,growy");
		// Buttons are placed by explicit cell: help in column 0, OK in column 1, Cancel in column
		// 2.
		footerButton();
		helpCreation();

	}

	/**
	 * Overridable as a whole; okButton is private, so a subclass can replace only the Cancel
	 * button on its own.
	 */
	protected void footerButton() {
		okButton();
		cancelButton();
	}

	/**
	 * Create the button OK.
	 */
	private void okButton() {
		m_okButton = new JButton("Valider");
		// The hook runs before hiding, so it still sees the frame visible; the frame is hidden,
		// not disposed.
		m_okButton.addActionListener((ActionEvent e) -> {
			okButtonAction();
			setVisible(false);
		});
		footerPanel.add(m_okButton, "cell 1 0,growx,aligny top");

	}

	protected void okButtonAction() {

	}

	/**
	 * Create the button Cancel.
	 */
	protected void cancelButton() {
		m_cancelButton = new JButton("ANNULER");
		m_cancelButton.addActionListener(e -> {
			cancelButtonAction();

			setVisible(false);
		});
		footerPanel.add(m_cancelButton, "cell 2 0,alignx left,aligny top");
	}

	protected void cancelButtonAction() {

	}

	/**
	 * Create the help button.
	 */
	private void helpCreation() {
		String iconName = "";
		String iconPath = "";
		int iconSize = 32;

		iconName = "infos.png";
		iconPath = "PROGRAMDATA/RESOURCES/icons/";

		String iconStd = iconName;
		String iconSelected = iconName;
		String iconHovered = iconName;
		String iconSelectedHovered = iconName;

		String actionCmd = null;
		// The tooltip is the HTML from getPopupDescription, so subclasses change the help text by
		// overriding that method.
		RvTranslation tooltip = new RvTranslation(null, getPopupDescription());
		// The action does nothing; the button only shows its tooltip.
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// NOTHING
			}
		};

		JButton m_helpButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered,
				iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_helpButton.setSelected(false);

		footerPanel.add(m_helpButton, "cell 0 0,alignx left,aligny top");

	}

	/**
	 * Builds a minimal HTML page; because title is a fixed literal, the heading is always
	 * included.
	 */
	public String getPopupDescription() {
		String title = "Aide";
		String content = "<HTML>";
		content += "  <BODY>";
		if (title != null) {
			content += "<H2><font color=\"black\">" + title + "</H2></font>";
		}
		content += "</HTML>";
		return content;
	}

	private void eventConsumer() {
		// Keyboard ownership follows window focus: the frame stays in the app state's consumer
		// list only while it has focus.
		this.addWindowFocusListener(new WindowFocusListener() {
			public void windowLostFocus(WindowEvent e) {
				m_appState.removeConsumer(My4DGUIModel.this);

			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
				m_appState.pushConsumer(My4DGUIModel.this);

			}
		});
	}

	/**
	 * Returns true for every key code; the VK_CONTROL case gives the same result as the default.
	 */
	public boolean consumeKeyEvent(KeyEvent e) {

		switch (e.getKeyCode()) {
		case KeyEvent.VK_CONTROL:
			return true;

		default:
			return true;
		}
	}

	// Mouse actions
	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}

	/**
	 * Most planning callbacks are empty; only kinematic and animated-object creation and deletion
	 * are forwarded to this frame's listeners.
	 */
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
	}

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {
	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void itemModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
		// Forwards the event to each registered listener, in the order of the array.
		RvMy4DPlanningListener listeners[] = getPlanningListeners();
		for (RvMy4DPlanningListener l : listeners) {
			l.kinematicCreated(e);
		}

	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
		RvMy4DPlanningListener listeners[] = getPlanningListeners();
		for (RvMy4DPlanningListener l : listeners) {
			l.kinematicDeleted(e);
		}

	}

	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {
		// With no listeners the else branch returns, which gives the same result as looping over
		// the empty array.
		if (getPlanningListeners() != null && getPlanningListeners().length > 0) {
			RvMy4DPlanningListener listeners[] = getPlanningListeners();
			for (RvMy4DPlanningListener l : listeners) {
				l.animatedObjectCreated(e);
			}

		} else {
			return;
		}

	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {
		if (getPlanningListeners() != null && getPlanningListeners().length > 0) {
			RvMy4DPlanningListener listeners[] = getPlanningListeners();
			for (RvMy4DPlanningListener l : listeners) {
				l.animatedObjectDeleted(e);
			}

		} else {
			return;
		}

	}

	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {

	}

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {

	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {

	}
}
