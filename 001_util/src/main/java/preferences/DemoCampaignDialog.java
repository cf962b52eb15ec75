/*
 * Shows a modal dialog for editing one demolition campaign's name, comment, date, status and
 * preview projection, and for moving the campaign through its stages. The launch button compiles a
 * campaign in DESIGN, publishes a COMPILED one to a chosen folder, and reverts a PUBLISHED one to
 * COMPILED. Edits are copied into the campaign by updateData(true), and saveCamp() then reports it
 * through the demo manager's campaigns-modified event. While a compile runs, m_iProgress is 1,
 * most controls are disabled, and the cancel button aborts instead of closing. The result returned
 * by doModal tells the caller whether applied changes are pending.
 */
package preferences;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvDemoCampaign;
import demolition.RvDemoCampaign.DEMO_CAMP_STAGE;
import demolition.RvDemoManager;
import demolition.RvDemoManager.DEMO_STATUS;
import demolition.RvDemoManager.OctreeProjectionType;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.jdesktop.swingx.JXDatePicker;

import pov.RvLocator;
import pov.panoramic.ErrorCodes;

import util.HyperPath;
import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

import lorranix.RegionContainer;

/**
 * Implements the keyboard-only event consumer so that doModal can push it and swallow key events
 * while the dialog is open.
 */
public class DemoCampaignDialog extends JDialog implements IEventConsumer.KeyboardOnly {

	private static final String DEMOLITION_CAMPAIGN_NAME = "Demolition Campaign";

	private static final long serialVersionUID = 1L;
	

	/**
	 * The campaign being edited; it is shared with the demo manager, and every stage change is
	 * written straight into it.
	 */
	transient private RvDemoCampaign m_camp;
	private JTextField m_txtName;
	private JTextArea m_txtComment;
	private JXDatePicker m_datePicker;
	private JComboBox<String> m_comboStatus;
	private JButton m_btnCancel;
	private JButton m_btnApply;
	private JButton m_btnLaunch;
	/**
	 * Returned by doModal; set by Apply when something was dirty, and cleared again after a
	 * successful compile.
	 */
	private boolean m_bCloseResult;
	/**
	 * Stage shown by the dialog, kept in step with the campaign by setCurStage.
	 */
	private DEMO_CAMP_STAGE m_stage;

	private JComboBox<String> m_comboProjections;

	private OctreeProjectionType m_projType;

	/**
	 * Progress state: 0 is idle, 1 is a compile running, and 2 is set after a compile or publish
	 * has finished; value 1 switches Cancel to Abort and disables the panel.
	 */
	private int m_iProgress;

	private JLabel m_lblCurStage;

	/**
	 * True when edits have not been applied; it blocks the launch button and enables Apply.
	 */
	private boolean m_bDirty;

	/**
	 * True after a field or pattern-settings change; while it is set, Cancel stays disabled unless
	 * a compile is running.
	 */
	private boolean m_bPatternDirty;

	private JButton m_btnPatternDlg;

	/**
	 * Auto-preview setting of the demo manager saved before a compile forces it on, and restored
	 * by compileFinished.
	 */
	private boolean m_bAutoPreview;

	public RvDemoCampaign getCampaign() {
		return m_camp;
	}
	
	/**
	 * Runs from every field listener: it marks both dirty flags and forbids launching until Apply.
	 * The settings button is only usable when a preview projection is selected.
	 */
	private void changed() {
		m_bPatternDirty = true;
		m_bDirty = true;
		m_btnApply.setEnabled(true);
		m_btnLaunch.setEnabled(false);
		m_btnPatternDlg.setEnabled(m_projType != OctreeProjectionType.DISABLED);
	}

	/**
	 * Create the dialog.
	 */
	public DemoCampaignDialog(Window window, RvDemoCampaign camp) {
		// APPLICATION_MODAL makes setVisible(true) block, which doModal relies on.
		super(window,RvTranslation.getString("DemoCampaignDialog.campaignProperties"), Dialog.ModalityType.APPLICATION_MODAL);
		m_iProgress = 0;
		m_bCloseResult = false;
		m_bDirty = false;
		m_bPatternDirty = false;
		m_camp = camp;
		// Two columns (labels, growing fields) and eight rows; the cell constraints below place
		// each widget by column and row.
		getContentPane().setLayout(new MigLayout("", "[71.00][300.00,grow]", "[][50.00][][][][][][]"));
		
		JLabel lblName = new JLabel(RvTranslation.getString("DemoCampaignDialog.name")); //$NON-NLS-1$
		getContentPane().add(lblName, "cell 0 0,alignx right"); //$NON-NLS-1$
		
		m_txtName = new JTextField();
		getContentPane().add(m_txtName, "cell 1 0,growx"); //$NON-NLS-1$
		
		JLabel lblComment = new JLabel(RvTranslation.getString("DemoCampaignDialog.comment")); //$NON-NLS-1$
		getContentPane().add(lblComment, "cell 0 1,alignx right");
		
		m_txtComment = new JTextArea();
		m_txtComment.setFont(lblComment.getFont());
		m_txtComment.setLineWrap(true);
		m_txtComment.setWrapStyleWord(true);
		JScrollPane scrollComment = new JScrollPane(m_txtComment);
		getContentPane().add(scrollComment, "cell 1 1,grow");
		
		JLabel lblDate = new JLabel(RvTranslation.getString("DemoCampaignDialog.date"));
		getContentPane().add(lblDate, "cell 0 2,alignx right");
		
		m_datePicker = new JXDatePicker();
		getContentPane().add(m_datePicker, "cell 1 2,growx");
		
		JLabel lblStatus = new JLabel(RvTranslation.getString("DemoCampaignDialog.state"));
		getContentPane().add(lblStatus, "cell 0 3,alignx right");

		// NONE is left out, so combo index i corresponds to DEMO_STATUS.values()[i+1];
		// getCurStatus and setCurStatus apply this offset of one.
		Vector<String> vStatuses = new Vector<>(DEMO_STATUS.values().length);
		for(DEMO_STATUS s: DEMO_STATUS.values() )
			if (s != DEMO_STATUS.NONE)
				vStatuses.add(s.getName());
		m_comboStatus = new JComboBox<>(vStatuses);
		getContentPane().add(m_comboStatus, "flowx,cell 1 3,growx");
		
		JLabel lblPreview = new JLabel(RvTranslation.getString("DemoCampaignDialog.preview"));
		getContentPane().add(lblPreview, "cell 0 4,alignx right");

		// Index order matters: 0 is DISABLED, 1 is DEMO_PATCH and 2 is DEMO_HQ_FLATTEN, as mapped
		// by getCurProjType and setCurProjType.
		Vector<String> vProjections = new Vector<>();
		vProjections.add(RvTranslation.getString("DemoCampaignDialog.disabled"));
		vProjections.add(RvTranslation.getString("DemoCampaignDialog.shaderFast"));
		vProjections.add(RvTranslation.getString("DemoCampaignDialog.flattenSlow"));
		m_comboProjections = new JComboBox<>(vProjections);
		getContentPane().add(m_comboProjections, "flowx,cell 1 4,growx");
		
		JLabel lblStage = new JLabel(RvTranslation.getString("DemoCampaignDialog.stage")); //$NON-NLS-1$
		getContentPane().add(lblStage, "cell 0 5,alignx right");
		
		m_lblCurStage = new JLabel("..."); //$NON-NLS-1$
		getContentPane().add(m_lblCurStage, "cell 1 5");
		
		m_btnPatternDlg = new JButton(RvTranslation.getString("DemoCampaignDialog.settings")); //$NON-NLS-1$
		getContentPane().add(m_btnPatternDlg, "cell 1 4");
		m_btnPatternDlg.addActionListener(e->launchSettings());
		
		m_btnApply = new JButton();
		m_btnApply.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","check_ok.png", 12));
		getContentPane().add(m_btnApply, "flowx,cell 1 6,alignx center");
		
		m_btnLaunch = new JButton(RvTranslation.getString("DemoCampaignDialog.launch"));
		getContentPane().add(m_btnLaunch, "cell 1 6");
		
		m_btnCancel = new JButton();
		m_btnCancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","check_cancel.png", 12));
		getContentPane().add(m_btnCancel, "cell 1 6,alignx center");
		
		pack();
		setLocationRelativeTo(window);
		// Fields are filled before the listeners are attached, so loading the campaign does not
		// fire changed() or mark the dialog dirty.
		updateData(false);
		createListeners();
	}


	/**
	 * Opens the pattern settings for the current projection. If they are confirmed, the campaign
	 * is saved and sent back to DESIGN, and the window's close box is disabled until a compile
	 * finishes. Returns whether the settings were confirmed.
	 */
	private boolean launchSettings() {
		Window win = SwingUtilities.getWindowAncestor(this);
		boolean bResult = DemoPatternDialog.showModal(win, getCurProjType(), false);
		if(bResult) {
			saveCamp();
			m_bPatternDirty = true;
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			setCampDirty();
			updateCaptions();
			disenable();
		}
		return bResult;
	}

	/**
	 * Saving here means firing the manager's campaigns-modified event for this single campaign.
	 */
	public static void saveCamp(RvDemoCampaign camp) {
		RvDemoManager.getInstance().fireEventCampaignsModified(Arrays.asList(camp), false);
	}

	private void saveCamp() {
		saveCamp(m_camp);
	}

	/**
	 * Any pattern change invalidates a compiled result, so the stage falls back to DESIGN with
	 * progress 0.
	 */
	private void setCampDirty() {
		m_bDirty = true;
		m_camp.setDirty();
		setCurStage(DEMO_CAMP_STAGE.DESIGN, 0);
	}

	private void createListeners() {
		RvUtilComponent.addChangeListener(m_txtName, e->changed());
		RvUtilComponent.addChangeListener(m_txtComment, e->changed());
		m_datePicker.addActionListener(e->changed());
		m_comboStatus.addActionListener(e->changed());
		
		m_comboProjections.addActionListener(e->{
			// Called only for its side effect of updating m_projType from the selection.
			getCurProjType();
			changed();
		});
		
		m_btnApply.addActionListener(e->pressedApply());
		m_btnLaunch.addActionListener(e->pressedLaunch());
		m_btnCancel.addActionListener(e->pressedCancel());
	}

	/**
	 * The close result is computed before the flags are reset. Because m_bPatternDirty is cleared
	 * first, updateData(true) ends with m_bDirty false, and the campaign is written, saved and
	 * refreshed.
	 */
	private void pressedApply() {
		m_bCloseResult = m_bDirty || m_bPatternDirty;
		m_camp.setDirty();
		m_bPatternDirty = false;
		updateData(true);
		saveCamp();
		m_camp.refresh();
	}

	private void pressedLaunch() {
		// The stage decides the action: DESIGN compiles, COMPILED publishes and PUBLISHED
		// unpublishes; any other stage does nothing.
		switch (m_camp.getStage()) {
			case DESIGN: launchCompile(); break; 
			case COMPILED: launchPublish(); break;
			case PUBLISHED: launchUnPublish(); break;
		}
		disenable();
	}

	private void pressedCancel() {
		// While a compile runs (progress 1), Cancel aborts it instead of hiding the dialog.
		if(m_iProgress != 1)
			setVisible(false);
		else {
			RvDemoManager.getInstance().abort();
			m_iProgress = 0;
		}
	}

	private void updateCaptions() {
		DEMO_CAMP_STAGE stage = getCurStage();
		String sOKText = RvTranslation.getString("Base.APPLY"); //$NON-NLS-1$
		// While a compile runs, the cancel button reads Abort, matching pressedCancel.
		String sCancelText = RvTranslation.getString(m_iProgress != 1 ? "Base.CLOSE" : "Base.ABORT"); //$NON-NLS-1$
		int iSize = 16;

		
		String sLaunchText;
		ImageIcon rIcon;
		if(m_iProgress == 1) { 
			sLaunchText = RvTranslation.getString("DemoCampaignDialog.inProgress"); //$NON-NLS-1$
			rIcon = RvIconHelper.setImageIcon("icons/dialogues/couleur/","hourglass", iSize);
		} else
		
		switch (stage) {
		case PUBLISHED:
			sLaunchText = RvTranslation.getString("DemoPatternDialog.ttc.unpublish");
			rIcon = RvIconHelper.setImageIcon("icons/properties/","share_gray", iSize);
			break;
		case COMPILED:
			sLaunchText = RvTranslation.getString("DemoPatternDialog.ttc.publish");
			rIcon = RvIconHelper.setImageIcon("icons/dialogues/","share_orange", iSize);
			break;
		case DESIGN:
			sLaunchText = RvTranslation.getString("DemoPatternDialog.ttc.compile");
			rIcon = RvIconHelper.setImageIcon("icons/contextmenu/","demolition_16x16", iSize);
			break;
		default:
			sLaunchText = "?";
			rIcon = RvIconHelper.setImageIcon("icons/properties/","", iSize);
			break;
		}

		m_btnLaunch.setText(sLaunchText);
		m_btnLaunch.setIcon(rIcon);
		
		m_btnApply.setText(sOKText);
		m_btnCancel.setText(sCancelText);

		m_btnPatternDlg.setIcon(RvIconHelper.setImageIcon("icons/menus/","config", iSize));
	}

	private DEMO_STATUS getCurStatus() {
		// Adds one to skip NONE; for example, combo index 0 returns values()[1].
		return DEMO_STATUS.values()[m_comboStatus.getSelectedIndex()+1];
	}

	private DEMO_CAMP_STAGE getCurStage() {
		return m_stage;
	}

	/**
	 * Maps the combo index to a projection type and caches it in m_projType; any index other than
	 * 1 or 2, including -1, gives DISABLED.
	 */
	private OctreeProjectionType getCurProjType() {
		switch (m_comboProjections.getSelectedIndex()) {
		case 1:
			m_projType = OctreeProjectionType.DEMO_PATCH;
			break;
		case 2:
			m_projType = OctreeProjectionType.DEMO_HQ_FLATTEN;
			break;
		default:
			m_projType = OctreeProjectionType.DISABLED;
			break;
		}
		return m_projType;
	}

	private void setCurProjType(OctreeProjectionType projType) {
		// A real change of projection type marks every locator dirty in the demo manager.
		if (m_projType != projType)	
			RvDemoManager.getInstance().dirtyAllLocators();
		
		m_projType = projType;
		int iIndex;
		switch (m_projType) {
		case DEMO_PATCH: iIndex = 1; 
			break;
		case DEMO_HQ_FLATTEN: iIndex = 2; 
			break;
		case DISABLED:
		default: iIndex = 0;
			break;
		}
		// Once the listeners exist, this selection fires the combo listener, which calls
		// changed().
		m_comboProjections.setSelectedIndex(iIndex);
	}
	
	@Override
	public boolean 
	consumeKeyEvent(KeyEvent e) {
		// eat all key events until this modal is closed
		return true;
	}


	/** BLOCKING Show the campaign properties dialogue
	 * @return true if the the campaign was modified.
	 */
	public boolean doModal() {
		// Key events are consumed only while the dialog is shown; setVisible blocks until it is
		// hidden, and then the consumer is removed.
		RvAppState.getCurrent().pushConsumer((IEventConsumer.KeyboardOnly)this);
		setVisible(true);
		RvAppState.getCurrent().removeConsumer((IEventConsumer.KeyboardOnly)this);
		return m_bCloseResult;
	}

	/**
	 * With true, the widgets are copied into the campaign, and a dirty campaign falls back to
	 * DESIGN. With false, the widgets are loaded from the campaign. Both paths then set m_bDirty
	 * from m_bPatternDirty and refresh captions and enabling.
	 */
	private void updateData(boolean bUpdate) {
		if(bUpdate) {
			m_camp.setName(m_txtName.getText());
			m_camp.setComment(m_txtComment.getText());
			m_camp.setDate(m_datePicker.getDate());
			m_camp.setStatus(this.getCurStatus());
			if(m_camp.isDirty())
				setCurStage(DEMO_CAMP_STAGE.DESIGN, 0);
			m_camp.setProjType(getCurProjType());
		}
		else {
			m_txtName.setText(m_camp.getName());
			m_txtComment.setText(m_camp.getComment());
			m_datePicker.setDate(m_camp.getDate());
			setCurStatus(m_camp.getStatus());
			m_projType = m_camp.getProjType();
			setCurProjType(m_projType);
			setCurStage(m_camp.getStage(), m_iProgress);
		}
		m_bDirty = m_bPatternDirty;
		updateCaptions();
		disenable();
	}

	
	private void setCurStatus(DEMO_STATUS status) {
		m_camp.setStatus(status);
		// Reverses the offset used by getCurStatus, so NONE is expected at ordinal 0.
		m_comboStatus.setSelectedIndex(status.ordinal()-1);
	}

	private void setCurStage(DEMO_CAMP_STAGE stage, int progress) {
		m_iProgress = progress;
		m_stage = stage;
		m_camp.setStage(stage);
		
		// The stage title is shown only for the manager's active campaign; other campaigns show an
		// inactive label.
		if(m_camp == RvDemoManager.getInstance().getActiveCampaign())
			m_lblCurStage.setText(m_stage.title());
		else
			m_lblCurStage.setText(RvTranslation.getString("DemoCampaignDialog.inactive"));
	}

	private void disenable() {
		// While a compile runs, the whole panel is disabled. The Cancel button stays usable as
		// Abort unless an abort is already under way; when idle, it needs no pending pattern
		// change.
		boolean bEnablePanel = (m_iProgress != 1);
		RvUtilComponent.setEnabledPropagate(DemoCampaignDialog.this, bEnablePanel);
		m_btnApply.setEnabled(bEnablePanel && m_bDirty);
		m_btnPatternDlg.setEnabled(bEnablePanel && m_projType != OctreeProjectionType.DISABLED);
		// Launching requires the active campaign, no running compile and no unapplied edits.
		m_btnLaunch.setEnabled(	m_camp == RvDemoManager.getInstance().getActiveCampaign() && bEnablePanel && !m_bDirty);
		m_btnCancel.setEnabled(	(m_iProgress == 1 && !RvDemoManager.getInstance().isAborting()) || 
								bEnablePanel && !m_bPatternDirty);
	}

	private CompletableFuture<ErrorCodes> launchCompile() {
		// A second compile request while one is running completes at once with SKIPPED.
		if(m_iProgress == 1) // already in progress
			return CompletableFuture.supplyAsync(()->ErrorCodes.SKIPPED);
		
		RvDemoManager demoMan = RvDemoManager.getInstance();
		
		// Another demolition is running: the dialog takes the busy flag, aborts the running work,
		// then frees the flag before going on.
		if(demoMan.isBusy()) {
			Rvlog.logger.error("Compile requested but another demolition is in-progress."); //$NON-NLS-1$
			demoMan.setBusyIfNot(true, true, this);
			demoMan.abort();
			demoMan.freeBusy();
		}
		
		Set<RvLocator> listLocs = demoMan.getAffectedLocators();
		if (JOptionPane.showConfirmDialog(this, 
				RvTranslation.getString("RvDemoCampaign.demoCompileConfirm", listLocs.size()), //$NON-NLS-1$
				RvTranslation.getString("RvDemoCampaign.demoCompileConfirm.title", 3), //$NON-NLS-1$ 
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return null;
		
		// Compiling needs the HQ flatten projection. If another one is selected, it is switched,
		// the settings dialog must be confirmed, and the change is applied; cancelling returns
		// null.
		if (getCurProjType() != OctreeProjectionType.DEMO_HQ_FLATTEN) {
			setCurProjType(OctreeProjectionType.DEMO_HQ_FLATTEN);
			if(! launchSettings())
				return null;
			pressedApply();
		}
		
		m_bAutoPreview = demoMan.isAutoPreview();
		demoMan.setAutoPreview(true);
		// The close box is disabled for the whole compile and is restored by compileFinished.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); 
		
		updateData(true);
		m_iProgress = 1;
		updateCaptions();
		disenable();
		// The continuation runs on the Swing thread, because the executor is
		// SwingUtilities::invokeLater; SUCCESS leads to the compiled stage and any other code to
		// DESIGN.
		return demoMan.compileDemoThread(null).thenApplyAsync((ErrorCodes code) -> {
			if(code == ErrorCodes.SUCCESS)
				compileSuccsessful();
			else
				compileAborted();
			
			return code;
		}, SwingUtilities::invokeLater).exceptionally(t->{
			Rvlog.logger.error("compileDemoThread Exception");
			Rvlog.logger.error(Rvlog.toString(t));
			SwingUtilities.invokeLater(()->{
				// If the compile already succeeded (progress 2), the exception does not roll the
				// stage back.
				if(m_iProgress<2) 
					compileAborted();
			});
			return ErrorCodes.SKIPPED;
		});
		
	}

	private void compileAborted() {
		setCurStage(DEMO_CAMP_STAGE.DESIGN, 0);
		compileFinished();
	}

	/**
	 * The compile clears both dirty flags and the campaign's own dirty mark, and sets the close
	 * result false. Publishing is offered, then queued on the Swing thread rather than run inside
	 * this handler.
	 */
	private void compileSuccsessful() {
		setCurStage(DEMO_CAMP_STAGE.COMPILED, 2);
		m_bPatternDirty = false;
		m_bDirty = false;
		m_camp.setClean();
		compileFinished();
		m_bCloseResult = false;
		
		// Ask for publishing right now
		if (JOptionPane.showConfirmDialog(DemoCampaignDialog.this, 
				RvTranslation.getString("RvDemoCampaign.demoCampCompiled"), //$NON-NLS-1$ 
				RvTranslation.getString("RvDemoCampaign.demoCampCompiled.title"), //$NON-NLS-1$  
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			SwingUtilities.invokeLater(()->launchPublish());

	}

	/**
	 * Restores the auto-preview value saved by launchCompile, saves the campaign, re-enables
	 * closing, and forces all views to redraw.
	 */
	private void compileFinished() {
			RvDemoManager.getInstance().setAutoPreview(m_bAutoPreview);
			saveCamp();
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			updateCaptions();
			disenable();
			RvDemoManager.getInstance().updateAllViewsForce();
	}

	// BLOCKING launch publication 
	private boolean launchPublish() {
		if(m_iProgress == 1)
			return false;

		// Pending edits are applied first, so the published campaign holds the current field
		// values.
		updateData(true);

		Path pathDestMain = askDemoCampPath();
		if (pathDestMain == null)
			return false;

		RvDemoManager hDemoMan =  RvDemoManager.getInstance();
		Path pathSource = hDemoMan.getCampaignSavePath();
		
		try {
			// Publishing stops if the destination cannot be made an empty directory.
			if (! RvUtilFile.ensureEmptyDirectory(pathDestMain, true))
				return false;
			// The stage is set to PUBLISHED before copying; any exception in the copy or the save
			// puts it back to COMPILED, saves, and reports the error.
			setCurStage(DEMO_CAMP_STAGE.PUBLISHED, 2);
			FileUtils.copyDirectory(pathSource.toFile(), pathDestMain.toFile());
			hDemoMan.saveStandaloneCampaigns(pathDestMain );
			m_camp.setPublishedPath(pathDestMain);
		} catch (Exception e) {
			setCurStage(DEMO_CAMP_STAGE.COMPILED, 2);
			Rvlog.logger.error("Error copying published demolition at '"+pathSource +"' to destination: " +	pathDestMain);
			Rvlog.logger.error(Rvlog.toString(e));
			saveCamp();
			JOptionPane.showMessageDialog(null, "The demolition campaign failed to publish to:\n" + pathDestMain, "", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ 
			return false;
		}

		updateCaptions();
		String sKeyName = "DEMOCAMPPATH";
		String sFilename = "project.conf";
		int res = JOptionPane.showConfirmDialog(null,
				RvTranslation.getString("DemoCampaignDialog.campaignPublishSuccess", sKeyName,sFilename,pathDestMain),
				"", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ 
		// YES_OPTION and OK_OPTION share the value 0 in Swing, so answering Yes opens the
		// published folder.
		if (res == JOptionPane.OK_OPTION)
			HyperPath.open(pathDestMain);
		
		return true;
	}
	
	// Reverts the campaign to the compiled stage
	private boolean launchUnPublish() {
		if(m_iProgress == 1)
			return false;
		
		// Reverts to COMPILED; updateData(true) then drops the stage to DESIGN if the campaign is
		// dirty.
		setCurStage(DEMO_CAMP_STAGE.COMPILED, 2);
		updateData(true);		
		return true;	
	}
	

	/**
	 * Returns null when the campaign has no containers, when there is no main project, or when
	 * folder selection is cancelled. Otherwise the chosen parent folder gets a child named after
	 * the campaign, is stripped of accents, and is created if needed.
	 */
	public Path askDemoCampPath() {
		List<RegionContainer> conts = m_camp.getContainers();
		if (conts.isEmpty())
			return null;
		
		Path path = null;
		// Use recently used demolition campaign path if exists
		// Use the project site folder else
		RvProject project = (RvProject) RvProjectManager.getCurrent().getMainProject();
		if (project == null) {
			Rvlog.logger.error("Publish Demolition: No main project exists!"); //$NON-NLS-1$
			return null;
		}
		path = project.getDemoCampPath();
		Path pathSite = project.siteDataDirectory();
		// Falls back to the project's site data folder when no demolition path is remembered.
		if(RvUtil.isNullOrEmpty(path))
			path = pathSite;
		
		// Choose the path to the parent folder
		path = RvFileChooser.browseForFolder(RvTranslation.getString("DemoCampaignDialog.campaignOutputFolder"),path, this);
		if (path == null)
			return null;
		
		// Child folder name is the Demolition Campaign name
		try {
			// If the campaign name cannot be resolved as a path element, the fixed default name is
			// used.
			path = path.resolve(m_camp.getName());
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			path = path.resolve(DEMOLITION_CAMPAIGN_NAME);
		}
		
		// Demolition campaign folder must not be the site folder
		if (path.equals(pathSite)) {
			try {
				path = path.resolve(DEMOLITION_CAMPAIGN_NAME);
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
				return null;
			}
		}

		// Remove accents from the path
		path = RvConfiguration.stripAccents(path);
		
		// Creates if not exist
		if (! RvUtilFile.ensureFolderExists(path))
			path = null;

		return path;
	}
}
