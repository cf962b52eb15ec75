/*
 * Dialog for recording one visible application panel to an MP4 file, where the user picks a panel
 * and an output path and then drives a VideoRecordingManager with record and stop buttons. Every
 * button handler changes m_state through updateDialogState, which decides which controls are
 * enabled, selected or shown. m_vrm is created when a recording starts and set back to null after
 * a successful stop or on close. So a non-null manager marks an active recording, and switching
 * panels acts only then. The constructor builds the whole layout and shows the dialog itself.
 */
package inout.video;

import app.project.RvProjectManager;

import components.pathPanel.SystemFolderPanel;

import inout.Dialog_Export;

import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import properties.RvConstraints;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.config.RvConfiguration;
import util.logging.Rvlog;

import view.gen.RvPanel;

public class Dialog_VideoRecording extends JDialog {
	/**
	 * Joins the folder, view name and file name when startRecording builds an output path.
	 */
	private static final String SEPARATOR = "\\";
	protected static final String DEFAULT_NAME = "MySurveyRecord";
	protected static final String FORMATMP4 = "mp4";
	protected static final String EXTENSIONMP4 = ".mp4";
	private final JPanel contentPanel = new JPanel();
	private SystemFolderPanel m_systemFolderPanel;
	private JComboBox<String> m_panelToRecordComboBox;
	/**
	 * Set only by startRecording when it is null; reset by a successful stopRecording and by
	 * onClose.
	 */
	private VideoRecordingManager m_vrm;
	private final ButtonGroup m_buttonGroup = new ButtonGroup();
	private AbstractButton m_btnToggleStop = new JButton();
	private AbstractButton m_btnTogglePause = new JToggleButton();
	private AbstractButton m_btnToggleRecord = new JToggleButton();
	/**
	 * The current step of the record, pause and stop cycle; updateDialogState reads it to set up
	 * the controls.
	 */
	private State m_state = State.READY;
	private enum State {
		REINITIALIZING, RECORDING, PAUSED, READY, FINALIZING;
	}
	/**
	 * Maps each panel's customName to the panel; the keys fill the combo box, and when two panels
	 * share a name the one put last wins.
	 */
	private Map<String, RvPanel> m_rvPanelMap = new HashMap<String, RvPanel>();
	/**
	 * Holds percentages from 0 to 100, filled from the progress consumer made in startRecording.
	 */
	private JProgressBar m_progressBar = new JProgressBar(0, 100);
	/**
	 * Create the dialog.
	 */
	public Dialog_VideoRecording(Window parent) {
		super(parent, RvTranslation.getString("RecordingDialog.ttc.title"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(new Dimension(410, 450));
		// Without a parent, the dialog keeps the default location given by the window system.
		if(parent != null)	setLocationRelativeTo(parent);
		
		RvConstraints.Mig mig = new RvConstraints.Mig("", "[234px,grow]", "[261px][33px]");
		getContentPane().setLayout(mig.construct());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, "cell 0 0,grow");
		RvConstraints.Mig migContent = new RvConstraints.Mig("", "[361.00]", "[][][][][]");
		contentPanel.setLayout(migContent.construct());
		
		// While this dialog has focus, the application's own key handling is switched off, and it
		// is switched back on when focus leaves.
		addWindowFocusListener(new WindowAdapter() {

				@Override
				public void windowGainedFocus(WindowEvent e) {
					MySurveyAppState.getCurrent().ignoreApplicationKeyEvents();

				}

				@Override
				public void windowLostFocus(WindowEvent e) {
					MySurveyAppState.getCurrent().manageApplicationKeyEvents();

				}

			});
		
		// On each show, the list is rebuilt from only the panels showing at that moment, whereas
		// the constructor first fills it with every panel.
		addComponentListener(new ComponentAdapter() {
			
		    @Override
		    public void componentShown(ComponentEvent e) {   
				m_panelToRecordComboBox.removeItem(m_panelToRecordComboBox.getModel());
				m_rvPanelMap.clear();
				for (RvPanel pnl : MySurveyAppState.getCurrent().panels()) {
					if (pnl.isShowing()) {
						m_rvPanelMap.put(pnl.customName(), pnl);
					}
				}
				// Items come from HashMap key order, so their order is not the order of the
				// panels.
				m_panelToRecordComboBox.setModel(new DefaultComboBoxModel<String>(m_rvPanelMap.keySet().toArray(new String[0])));
		    }
		});
				
		JPanel pnl_viewSelection = new JPanel();
		pnl_viewSelection.setBorder(new TitledBorder(null, RvTranslation.getString("RecordingDialog.ttc.recordingBlockTitle"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		contentPanel.add(pnl_viewSelection, "cell 0 0,grow");
		pnl_viewSelection.setLayout(new MigLayout("", "[361.00,grow]", "[][]"));
		
		JLabel lblVueEnregistrer = new JLabel(RvTranslation.getString("RecordingDialog.ttc.selecViewLabel"));
		pnl_viewSelection.add(lblVueEnregistrer, "cell 0 0");
				
		for (RvPanel p : MySurveyAppState.getCurrent().panels().toArray(new RvPanel[0]))
			m_rvPanelMap.put(p.customName(), p);
		
		ComboBoxModel<String> panelSelectionModel = new DefaultComboBoxModel<String>(m_rvPanelMap.keySet().toArray(new String[0]));
		m_panelToRecordComboBox = new JComboBox<String>(panelSelectionModel);
		// Forwards the chosen panel to changePanelToRecord, which takes effect only while a
		// manager exists.
		m_panelToRecordComboBox.addActionListener(e -> changePanelToRecord(m_rvPanelMap.get(m_panelToRecordComboBox.getSelectedItem())));
		pnl_viewSelection.add(m_panelToRecordComboBox, "cell 0 1,growx");
		
		IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		// The starting path is a file, "MySurveyRecord.mp4", inside the main project's export
		// folder, not the folder itself.
		String exportFolderPath = RvConfiguration.getcurrent().get_EXPORTFOLDER_PATH(mainproject).resolve(DEFAULT_NAME + EXTENSIONMP4).toString();
		
		m_systemFolderPanel = new SystemFolderPanel(
				this,
				null,
				null,
				RvTranslation.getString("RecordingDialog.ttc.selectFolderLabel"),
				exportFolderPath,
				"Choisir le chemin d'export de l'image",
				false,
				false,
				true);
		m_systemFolderPanel.set_title(RvTranslation.getString("RecordingDialog.ttc.selectFolderLabel"));
		m_systemFolderPanel.set_selectedPathAsString(exportFolderPath);
		contentPanel.add(m_systemFolderPanel, "cell 0 1,growx,aligny top");
		
		JPanel pnl_warning = new JPanel();
		pnl_warning.setBorder(new TitledBorder(null, RvTranslation.getString("RecordingDialog.ttc.warningBlockTitle"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		contentPanel.add(pnl_warning, "cell 0 2,grow");
		pnl_warning.setLayout(new MigLayout("", "[361.00,grow]", "[][]"));
		
		JTextArea lblVueEnregistrer1 = new JTextArea(RvTranslation.getString("RecordingDialog.ttc.warning"));
		lblVueEnregistrer1.setEditable(false);
		lblVueEnregistrer1.setOpaque(false);
		lblVueEnregistrer1.setBorder(null);
		pnl_warning.add(lblVueEnregistrer1, "cell 0 0");
		
		JPanel panelInfos = new JPanel();
		panelInfos.setLayout(new MigLayout("", "[grow]", "[23px]"));
		m_progressBar.setString(RvTranslation.getString("RecordingDialog.ttc.progressMsg"));
		m_progressBar.setVisible(false);
		m_progressBar.setValue(0);
		panelInfos.add(m_progressBar, "cell 0 0,grow");
		contentPanel.add(panelInfos, "cell 0 3,grow");
		
		JPanel pnl_edition = new JPanel();
		FlowLayout pnl_editionFL = (FlowLayout) pnl_edition.getLayout();
		pnl_editionFL.setVgap(0);
		pnl_editionFL.setHgap(0);
		contentPanel.add(pnl_edition, "cell 0 4,alignx center, aligny top");
		
		JPanel panel_1 = new JPanel();
		pnl_edition.add(panel_1);
		
		// The three buttons share one group, so at most one is selected at a time; stop is a plain
		// JButton, so it uses a pressed icon instead of a selected one.
		m_buttonGroup.add(m_btnToggleRecord);
		m_btnToggleRecord.setBounds(new Rectangle(2, 2, 2, 2));
		panel_1.add(m_btnToggleRecord);
		m_btnToggleRecord.setPreferredSize(new Dimension(64, 64));
		m_btnToggleRecord.setToolTipText(RvTranslation.getString("RecordingDialog.ttc.recordBttTooltip"));
		m_btnToggleRecord.setIcon(RvIconHelper.setImageIcon("icons/recording/", "record_off.png", 64));
		m_btnToggleRecord.setSelectedIcon(RvIconHelper.setImageIcon("icons/recording/", "record_on.png", 64));
		m_btnToggleRecord.addActionListener(e -> toggleRecordButton());
		
		m_buttonGroup.add(m_btnTogglePause);
		m_btnTogglePause.setBounds(new Rectangle(2, 2, 2, 2));
		panel_1.add(m_btnTogglePause);
		m_btnTogglePause.setPreferredSize(new Dimension(64, 64));
		m_btnTogglePause.setToolTipText(RvTranslation.getString("RecordingDialog.ttc.pauseBttTooltip"));
		m_btnTogglePause.setIcon(RvIconHelper.setImageIcon("icons/recording/", "pause_off.png", 64));
		m_btnTogglePause.setSelectedIcon(RvIconHelper.setImageIcon("icons/recording/", "pause_on.png", 64));
		m_btnTogglePause.addActionListener(e -> togglePauseButton());
		
		m_buttonGroup.add(m_btnToggleStop);
		m_btnToggleStop.setBounds(new Rectangle(2, 2, 2, 2));
		panel_1.add(m_btnToggleStop);
		m_btnToggleStop.setPreferredSize(new Dimension(64, 64));
		m_btnToggleStop.setToolTipText(RvTranslation.getString("RecordingDialog.ttc.stopBttTooltip"));
		m_btnToggleStop.setIcon(RvIconHelper.setImageIcon("icons/recording/", "stop_off.png", 64));
		m_btnToggleStop.setPressedIcon(RvIconHelper.setImageIcon("icons/recording/", "stop_on.png", 64));
		m_btnToggleStop.addActionListener(e -> toggleStopButton());
		
		JPanel pnl_button = new JPanel();
		getContentPane().add(pnl_button, "cell 0 1,alignx right,aligny bottom");
		pnl_button.setLayout(new MigLayout("", "[65px]", "[23px]"));
		
		{
			JButton cancelButton = new JButton(RvTranslation.getString("DialogOptions.cancel"));
			cancelButton.setActionCommand("Cancel");
			cancelButton.addActionListener(e -> close());
			pnl_button.add(cancelButton, "flowx,cell 0 0,alignx left,aligny top");
		}
		
		{
			// Closing from the title bar runs onClose, which stops any running recording before
			// DISPOSE_ON_CLOSE disposes the dialog.
			this.addWindowListener(createWindowListener());
		}
		// This must run after the combo box and folder panel exist, because READY enables both of
		// them.
		updateDialogState(null);
		this.setVisible(true);
	}
	
	private WindowAdapter createWindowListener() {
		return new WinListener();
	}
	
	private final class WinListener extends WindowAdapter {
		
		/** Triggered when the dialog window is closing */
		@Override
		public void windowClosing(WindowEvent e) {
			onClose();
		}
	}

	private void changePanelToRecord(RvPanel panel) {
		if(m_vrm != null) {
			if(!m_vrm.getCurrentPanel().equals(panel))
				m_vrm.changePanel(panel);
		}
	}
	
	/**
	 * Updates the state of the whole dialog, both <b>hidden</b> and <b>shown</b> components
	 * @param state if null, makes a simple update of the current state according to {@link #m_state} <br>
	 * else, updates the current state according to this
	 */
	private void updateDialogState(State state) {
		// When null is passed, the stored state is kept and simply applied again.
		if(state != null)
			m_state = state;
		// The pause button is hidden on every update, whatever the state.
		m_btnTogglePause.setVisible(false);
		switch(m_state) {
		case READY:
			m_panelToRecordComboBox.setEnabled(true);
			m_systemFolderPanel.setEnabled(true);
			m_btnToggleRecord.setEnabled(true);
			m_btnTogglePause.setEnabled(false);
			m_btnToggleStop.setEnabled(false);
			m_btnToggleRecord.setSelected(false);
			m_btnTogglePause.setSelected(false);
			m_btnToggleStop.setSelected(false);
			break;
		case RECORDING:
			m_btnToggleRecord.setEnabled(true);
			// Makes the record button show its "on" image if it is later disabled while recording.
			m_btnToggleRecord.setDisabledIcon(m_btnToggleRecord.getSelectedIcon());
			m_btnTogglePause.setEnabled(true);
			m_btnToggleStop.setEnabled(true);
			m_btnToggleRecord.setSelected(true);
			m_btnTogglePause.setSelected(false);
			m_btnToggleStop.setSelected(false);
			m_systemFolderPanel.setEnabled(false);
			m_progressBar.setVisible(true);
			m_progressBar.setStringPainted(true);
			break;
		case PAUSED:
			m_btnToggleRecord.setEnabled(true);
			m_btnTogglePause.setEnabled(false);
			m_btnToggleStop.setEnabled(true);
			m_btnToggleRecord.setSelected(false);
			m_btnTogglePause.setSelected(true);
			m_btnToggleStop.setSelected(false);
			break;
		case FINALIZING:
			m_progressBar.setVisible(true);
			m_progressBar.setStringPainted(true);
			// Disables every button in the group and the panel combo box, but not the folder
			// panel.
			setEnableAllEditionButtons(false);
			m_btnToggleRecord.setDisabledIcon(m_btnToggleRecord.getIcon());
			m_btnToggleRecord.setSelected(false);
			m_btnTogglePause.setSelected(false);
			m_btnToggleStop.setSelected(false);
			break;			
		case REINITIALIZING:
			m_progressBar.setValue(0);
			m_progressBar.setVisible(false);
			m_btnToggleRecord.setEnabled(false);
			m_btnTogglePause.setEnabled(false);
			m_btnToggleStop.setEnabled(false);
			m_btnToggleRecord.setSelected(false);
			m_btnTogglePause.setSelected(false);
			m_btnToggleStop.setSelected(false);
			// A transient state: it clears the progress bar and buttons, then recurses into READY,
			// so m_state always ends as READY.
			updateDialogState(State.READY);
			break;
		default:
			Rvlog.logger.error("[VIDEO RECORDING] An error has occured");
		}
		
		this.revalidate();
		this.repaint();
	}
	
	/**
	 * When the start fails, clearing the group unselects the record toggle the user just pressed.
	 */
	private void toggleRecordButton() {
		if(startRecording())
			updateDialogState(State.RECORDING);
		else
			m_buttonGroup.clearSelection();
	}

	/**
	 * Builds the output path in one of three ways. For an existing folder "rec" and view "Top", it
	 * tries rec\Top\MySurveyRecord.mp4, then MySurveyRecord1.mp4, and so on until it finds a name
	 * that does not exist, then creates the Top folder.
	 */
	private boolean startRecording() {
		Path selectedPath = m_systemFolderPanel.get_selectedPath();
		String viewName = m_panelToRecordComboBox.getSelectedItem().toString();
		if(selectedPath.toFile().isDirectory()) {
			File fullPath;
			
			int number = 0;
			String currentOccurance= "";
			do {
				fullPath = new File(selectedPath.toString() + SEPARATOR + viewName + SEPARATOR + DEFAULT_NAME + currentOccurance + "." + FORMATMP4.toLowerCase());
				++number;
				currentOccurance = "" + number;
			}while(fullPath.exists());
			selectedPath = Paths.get(fullPath.toString());
			try {
				Files.createDirectories(selectedPath.getParent());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if(selectedPath.toFile().exists()) {
			File fullPath;
			
			int number = 0;
			String currentOccurance= "";
			do {
				fullPath = new File(FilenameUtils.getFullPath(selectedPath.toString()) + SEPARATOR + FilenameUtils.getBaseName(selectedPath.toString()) + currentOccurance  + EXTENSIONMP4);
				++number;
				currentOccurance = "" + number;
			}while(fullPath.exists());
			selectedPath = Paths.get(fullPath.toString());
		}else if (!FilenameUtils.getExtension(selectedPath.toString()).equalsIgnoreCase(FORMATMP4)) {
			if("".equals(FilenameUtils.getExtension(selectedPath.toString()))) {
				JOptionPane.showMessageDialog(this, 
						RvTranslation.getString("RecordingDialog.ttc.folderErrorMsg"), 
						RvTranslation.getString("RecordingDialog.ttc.folderErrorTitle"), 
						JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				selectedPath = Paths.get(FilenameUtils.getFullPath(selectedPath.toString()) + FilenameUtils.getBaseName(selectedPath.toString()) + EXTENSIONMP4);
			}
		}
		

		// A null fraction switches the bar to indeterminate. A fraction of 0.42 shows 42, and a
		// non-null message replaces the bar's text.
		VideoRecordingManager.ProgressConsumer progressConsumer = (fraction, message) -> {
			boolean hasTotal = (fraction != null);
			m_progressBar.setIndeterminate(!hasTotal);
			if (hasTotal) {
				m_progressBar.setValue((int) (fraction * 100.0F));
			}
			if (message != null) {
				m_progressBar.setString(message);
			}
		};

		// The manager records the panel chosen in the combo box. If a manager already exists, the
		// method returns false and the record toggle is cleared.
		if(m_vrm == null) {
			m_vrm = new VideoRecordingManager(m_rvPanelMap.get(viewName), progressConsumer);
			return m_vrm.startRecording(selectedPath);
		}
		
		return false;
	}
	
	private void toggleStopButton() {
		// Unselects the group first, so that no toggle stays pressed whether or not the stop
		// succeeds.
		m_buttonGroup.clearSelection();
		// On success the dialog passes through FINALIZING and ends in READY; on failure the state
		// is left as it was.
		if(stopRecording()) {
			updateDialogState(State.FINALIZING);
			updateDialogState(State.REINITIALIZING);
		}
	}

	private boolean stopRecording() {
		// Expects a manager to exist, as it does after a successful start.
		if(m_vrm.stopRecording()) {
			// Shows the result for the recorded file, then drops the manager so that the next
			// record creates a new one.
			Dialog_Export.popupExportResult(m_vrm.getFile().toPath(), true, "", this);
			m_vrm = null;
			return true;
		}
		return false;
	}
	
	private void togglePauseButton() {
		// The state changes to PAUSED before pauseRecording runs, and its return value is not
		// used.
		updateDialogState(State.PAUSED);
	
		pauseRecording();
	}

	private boolean pauseRecording() {
		return false;
	}

	private void close() {
		// The dialog is hidden, not disposed, after any recording has been stopped.
		onClose();
		this.setVisible(false);
	}
	

	/**
	 * The stop result is ignored and no export popup is shown. Only the m_state field changes; the
	 * controls are refreshed on the next updateDialogState call.
	 */
	private void onClose() {
		if(m_vrm != null)
			m_vrm.stopRecording();
		m_vrm = null;
		m_state = State.READY;
	}
	
	/**
	 * Covers every button in the group plus the panel combo box; the folder panel is left as it
	 * is.
	 */
	private void setEnableAllEditionButtons(boolean b) {
		Enumeration<AbstractButton> elements = m_buttonGroup.getElements();
		while (elements.hasMoreElements())
			elements.nextElement().setEnabled(b);
		m_panelToRecordComboBox.setEnabled(b);
	}
}
