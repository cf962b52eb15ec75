/*
 * A modal Swing dialog that shows the subscriptions held by the application's subscriptions
 * manager, lets the user filter them by owner, by share name and by favorite case, and reports how
 * many shares are new, modified or deleted. The constructor builds the layout and registers the
 * dialog as a key event consumer on the application state. Every filter control routes to
 * checkSharedFolderLoadOptions, which rebuilds the manager's row filter and then refreshes the
 * status label. The selfmodified flag is shared by the show handler, getSubscriptionFolder and the
 * filter method to stop filtering while fields are set in code. Closing by the window cross or by
 * Escape saves the manager's preferences before disposing, and dispose unregisters the consumer.
 */
package subscriptions;

import app.deitem.RvDEItemGroup;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import rv3D.NotNull;

import system.MySurveyConfiguration;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

/**
 * The dialog box displays and manages external sharings.
 */
public class SubscriptionDialog extends JDialog implements FolderPanelListener, IEventConsumer.KeyboardOnly {

	//
	// ATTRIBUTES
	//

	private static final long serialVersionUID = 2627537664082565699L;

	// Application state giving access to the configuration and the managers
	@NotNull
	public final MySurveyAppState m_appState;

	// Time intervals of update
	public enum TimeUpdateIntervals {
		/**
		 * Each constant pairs a translated label with a count of minutes: min60 uses the one-hour
		 * label with 60, and never uses 0.
		 */
		never(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.never"),0),
		min1(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.1minutes"),1),
		min5(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.5minutes"),5),
		min10(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.10minutes"),10),
		min30(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.30minutes"),30),
		min60(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.1hour"),60);

		private String description=""; //$NON-NLS-1$
		private int interval=0;


		/**
		 * Enum constructors are implicitly private, so these six constants are the only instances.
		 */
		TimeUpdateIntervals(String ml,int interval){
			this.description= ml;
			this.interval=interval;
		}

		public String getDescription(){
			return this.description;
		}
		/**
		 * The int is widened to float, so min5 returns 5.0f and never returns 0.0f.
		 */
		public float getInterval(){
			return this.interval;
		}

		/**
		 * Returning the translated label lets any component that renders a constant through
		 * toString show readable text rather than the constant name.
		 */
		@Override
		public String toString(){
			return this.description;
		}
	}

	// Guards against re-entrant updates while the fields are modified programmatically
	private boolean selfmodified = false;

	private JPanel panel_SharedFolder;
	private JPanel panel_ShareSelection;
	private JPanel panel_ShareLoadingOptions;
	private JTextField textField_SubscriptionFolder;
	private JLabel label_icon_SubscriptionFolder;
	private JCheckBox m_cbShowMyShares;
	private JCheckBox m_cbShowExternalShares;
	private JCheckBox cb_ExcludeSharesNames;
	private JLabel lbl_Status;
	private JTextField tb_ShareNameExclusion;
	private JRadioButton m_rbShowContains;
	private JRadioButton m_rbHideContains;
	private JToggleButton btn_DialogSizeModeToggle;
	private JCheckBox m_filterFavoriteCase;

	/**
	 * Builds the whole interface, wires every listener, then runs one folder read, one count and
	 * one filter pass so the table and the status label match the default control states.
	 */
	public SubscriptionDialog(@NotNull MySurveyAppState mySurveyappState)
	{
		// The third argument makes the dialog modal, so setVisible(true) in doModal blocks until
		// the dialog is disposed.
		super(mySurveyappState.getApplicationFrame(), RvTranslation.getString("Dialog_SubscriptionsManager.ttc.subscriptionToShareDatas"), true); //$NON-NLS-1$


		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		m_appState =  Objects.requireNonNull(mySurveyappState);
		// Paired with removeConsumer in dispose; while registered, the application state can route
		// key events to this dialog.
		m_appState.pushConsumer(this);

		addWindowListener( new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{

			}
		});
		// Each time the dialog is shown, the folder path is re-read and the record states are
		// re-evaluated without loading all subscriptions.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// getSubscriptionFolder sets and clears selfmodified itself, so the flag is
				// already false again when refreshSubscriptions runs.
				selfmodified = true;
				getSubscriptionFolder();
				refreshSubscriptions(false);
				selfmodified = false;
			}
			@Override
			public void componentHidden(ComponentEvent e) {
				// Hands keyboard handling back to the application once the dialog is no longer
				// visible.
				m_appState.manageApplicationKeyEvents();
			}
		});

		// Any exception during construction is only logged; the dialog is still positioned and
		// returned, possibly with some controls missing.
		try {


			// Behavior of the window cross at the top right of the window
			addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowClosing(java.awt.event.WindowEvent we) {
					// The close cross goes through the same save-then-dispose path as Escape, so
					// preferences are stored however the window is closed.
					saveAndCloseDialog();
				}
			});

			// "Escape" key closes the window
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			// WHEN_IN_FOCUSED_WINDOW fires the action whichever child component holds focus.
			rootPane.registerKeyboardAction(e -> saveAndCloseDialog(), stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	
			// Defines the size of the window and the JPanels
	
			setSize(883, 486);
			final JPanel contentPanel = new JPanel();
			final ButtonGroup buttonGroup = new ButtonGroup();
	
			getContentPane().setLayout(new MigLayout("ins 0", "[grow]", "[grow]")); //$NON-NLS-1$ //$NON-NLS-2$
	
			contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(contentPanel, "cell 0 0,grow, hidemode 3");
			// Row 1 (at most 40px) holds the folder panel, row 2 (at most 100px) holds the
			// selection options, and row 3 grows with the subscriptions table.
			contentPanel.setLayout(new MigLayout("ins 0", "[grow]", "[][::40px][::100px][grow]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
			// Panel showing the subscription folder
			panel_SharedFolder = new JPanel();

			contentPanel.add(panel_SharedFolder, "hidemode 3,cell 0 1,grow"); //$NON-NLS-1$
			panel_SharedFolder.setLayout(new MigLayout("", "[grow][]", "[][]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// Status icon of the subscription folder
			label_icon_SubscriptionFolder = new JLabel(""); //$NON-NLS-1$
			label_icon_SubscriptionFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 12)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			panel_SharedFolder.add(label_icon_SubscriptionFolder, "flowx,cell 0 0"); //$NON-NLS-1$
	
			// Path to SHAREFOLDERLOAD is displayed
			textField_SubscriptionFolder = new JTextField();
			// The field is display-only; its text and tooltip are written by saveParams when the
			// configured folder exists.
			textField_SubscriptionFolder.setEnabled(false);
			textField_SubscriptionFolder.setEditable(false);
			panel_SharedFolder.add(textField_SubscriptionFolder, "cell 0 0,grow"); //$NON-NLS-1$
			// Configuration button opens the configuration dialog
			final JButton btn_config_SubscriptionFolder = new JButton(""); //$NON-NLS-1$
			// Opens the application configuration dialog at tab index 1; the folder shown here is
			// re-read on the next componentShown.
			btn_config_SubscriptionFolder.addActionListener(e ->
					m_appState.getCore().createMySurveyConfigDialog().selectTab(1).showNow());
			btn_config_SubscriptionFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "config.png", 12)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			panel_SharedFolder.add(btn_config_SubscriptionFolder, "cell 1 0"); //$NON-NLS-1$
	
			// ShareSelection panel includes the options to select shared surveys
			panel_ShareSelection = new JPanel();
			contentPanel.add(panel_ShareSelection, "flowx, cell 0 2, grow"); //$NON-NLS-1$
			panel_ShareSelection.setLayout(new MigLayout("ins 0", "[][][][142.00,grow][][right]", "[][][]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
			// --- Favorite cases panel ---
			final JPanel pnlGroupNameFilter = new JPanel();
			pnlGroupNameFilter.setLayout(new MigLayout("ins 0, flowx", "[][][][150px,grow,right]", "[][]"));
			pnlGroupNameFilter.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			panel_ShareSelection.add(pnlGroupNameFilter, "flowx, cell 0 0 4 1, grow");
	
			// Checked by default, so the first filter pass in the constructor already applies the
			// favorite-case filter.
			m_filterFavoriteCase = new JCheckBox(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.favoriteCase"), true);
			pnlGroupNameFilter.add(m_filterFavoriteCase, "cell 0 0");
			m_filterFavoriteCase.addActionListener(event -> {
				checkSharedFolderLoadOptions();
			});
	
			final JButton btnShowCases = new JButton(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.ListCasesTitle"));
			// A new FavoriteCaseDialog is created on each click; on confirmation the rows are
			// refiltered only when the favorite filter is active, since otherwise the edited list
			// does not affect the filter.
			btnShowCases.addActionListener(e -> {
				FavoriteCaseDialog dialog = new FavoriteCaseDialog();
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dialog.setLocationRelativeTo(SubscriptionDialog.this);
				dialog.addConfirmClickedListener(() -> {
					if (m_filterFavoriteCase.isSelected()) {
						checkSharedFolderLoadOptions();
					}
				});
				dialog.setVisible(true);
			});
			pnlGroupNameFilter.add(btnShowCases, "cell 3 0,alignx right");
	
			cb_ExcludeSharesNames = new JCheckBox(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.showGroups")); //$NON-NLS-1$
			cb_ExcludeSharesNames.setToolTipText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.showGroups.tooltip")); //$NON-NLS-1$
			pnlGroupNameFilter.add(cb_ExcludeSharesNames, "cell 0 1,alignx left");


			// Click on this checkbox enables the name filter field and its options
			cb_ExcludeSharesNames.addActionListener(event -> {
				// The text field and both radio buttons are enabled only while the name filter
				// checkbox is checked, and the rows are refiltered immediately.
				tb_ShareNameExclusion.setEnabled(cb_ExcludeSharesNames.isSelected());
				m_rbShowContains.setEnabled(cb_ExcludeSharesNames.isSelected());
				m_rbHideContains.setEnabled(cb_ExcludeSharesNames.isSelected());
				checkSharedFolderLoadOptions();
			});
	
	
			tb_ShareNameExclusion = new JTextField();
			tb_ShareNameExclusion.setHorizontalAlignment(SwingConstants.LEFT);
			tb_ShareNameExclusion.setEnabled(false);
			// Insert, remove and attribute changes all refilter, so the table follows each
			// keystroke; the selfmodified guard suppresses these calls during programmatic
			// updates.
			tb_ShareNameExclusion.getDocument().addDocumentListener(new DocumentListener() {

				@Override
				public void changedUpdate(DocumentEvent e) {
					checkSharedFolderLoadOptions();
				}
				@Override
				public void insertUpdate(DocumentEvent e) {
					checkSharedFolderLoadOptions();
				}
				@Override
				public void removeUpdate(DocumentEvent e) {
					checkSharedFolderLoadOptions();
				}
			});

			m_rbShowContains = new JRadioButton(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.containing")); //$NON-NLS-1$
			m_rbShowContains.setToolTipText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.containing.tooltip")); //$NON-NLS-1$
			// Contains is the default choice; the shared ButtonGroup keeps the two radio buttons
			// mutually exclusive.
			m_rbShowContains.setSelected(true);
			m_rbShowContains.addActionListener(event -> {
				checkSharedFolderLoadOptions();
			});
			buttonGroup.add(m_rbShowContains);
			pnlGroupNameFilter.add(m_rbShowContains, "cell 1 1,alignx left");
	
	
			m_rbHideContains = new JRadioButton(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.notContaining")); //$NON-NLS-1$
			m_rbHideContains.setToolTipText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.notContaining.tooltip")); //$NON-NLS-1$
			m_rbHideContains.addActionListener(event -> {
				checkSharedFolderLoadOptions();
			});
			buttonGroup.add(m_rbHideContains);
			pnlGroupNameFilter.add(m_rbHideContains, "cell 2 1,alignx left"); //$NON-NLS-1$
			// m_rbHideContains is unselected by default.
	
			pnlGroupNameFilter.add(tb_ShareNameExclusion, "cell 3 1 3 1,growx"); //$NON-NLS-1$
	
			// Created here but added to the loading panel further down; its initial text is
			// replaced by updateListSelectedRecordsAndCount at the end of the constructor.
			lbl_Status = new JLabel(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.newSharingFlag")); //$NON-NLS-1$
	
			// --- Other options ---
	
			// This checkbox allows you to select shares made by you
			m_cbShowMyShares = new JCheckBox(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.showMySharing")); //$NON-NLS-1$
			m_cbShowMyShares.setToolTipText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.showMySharing.tooltip"));
			panel_ShareSelection.add(m_cbShowMyShares, "flowy,cell 0 1,alignx left,growy"); //$NON-NLS-1$
			m_cbShowMyShares.addActionListener(event -> {
				checkSharedFolderLoadOptions();
			});
			// With mine unchecked and others checked by default, the first filter pass passes the
			// configured user name.
			m_cbShowMyShares.setSelected(false);
	
			// This checkbox allows you to select shares created by others ---
			m_cbShowExternalShares = new JCheckBox(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.showExternalSharing")); //$NON-NLS-1$
			m_cbShowExternalShares.setToolTipText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.showExternalSharing.tooltip")); //$NON-NLS-1$
			panel_ShareSelection.add(m_cbShowExternalShares, "flowy,cell 1 1,alignx left,growy"); //$NON-NLS-1$
			m_cbShowExternalShares.addActionListener(event -> {
				checkSharedFolderLoadOptions();
			});
			m_cbShowExternalShares.setSelected(true);
	
			// Panel for the selection of loading parameters etc.
			final JPanel panel_SelectShareFolderLoading = new JPanel();
			panel_SelectShareFolderLoading.setBounds(0, 115, 584, 326);
			contentPanel.add(panel_SelectShareFolderLoading, "hidemode 3,cell 0 3,grow"); //$NON-NLS-1$ //$NON-NLS-2$
			panel_SelectShareFolderLoading.setLayout(new MigLayout("ins 0", "[grow]", "[grow][::40px,grow][::60px]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	
	
	
			final JPanel panel_ShareLoading = new JPanel();
			panel_ShareLoading.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

			panel_SelectShareFolderLoading.add(panel_ShareLoading, "flowx,hidemode 3,cell 0 1,grow"); //$NON-NLS-1$
			panel_ShareLoading.setLayout(new MigLayout("ins 0", "[][168px,grow]", "[grow]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
			//---Refresh button ---
			// Allowed to manually refresh the list of shared data
			final JButton btn_refresh = new JButton(""); //$NON-NLS-1$
			btn_refresh.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "refresh_blue.png", 16)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Re-evaluates the record states without loading all subscriptions, the same call the
			// show handler makes.
			btn_refresh.addActionListener(e -> {
				refreshSubscriptions(false);
			});
			btn_refresh.setToolTipText("Refresh subscriptions"); //$NON-NLS-1$
			panel_ShareLoading.add(btn_refresh, "cell 0 0,grow"); //$NON-NLS-1$
			panel_ShareLoading.add(lbl_Status, "cell 1 0,grow"); //$NON-NLS-1$
	
	
			// --- List of subscriptions ---
			final JScrollPane scrollPane = new JScrollPane();
			panel_SelectShareFolderLoading.add(scrollPane, "cell 0 0,grow"); //$NON-NLS-1$
			// The table belongs to the subscriptions manager obtained from the application state;
			// the dialog only places it in the scroll pane and configures its columns.
			final SubscriptionsManager subman = getSubMan();
			final JTable table_SharedFolderContent = subman.subscriptions_Table;
			scrollPane.setViewportView(table_SharedFolderContent);
	
			// Hide initial columns
			subman.setColumInvisible(SubscriptionModelData.SubscriptionColumn.idColumn.getIndex());
			subman.setColumInvisible(SubscriptionModelData.SubscriptionColumn.chargeColumn.getIndex());
			subman.setColumInvisible(SubscriptionModelData.SubscriptionColumn.projectNameColumn.getIndex());
			subman.setColumInvisible(SubscriptionModelData.SubscriptionColumn.projectIdColumn.getIndex());
	
			subman.setColumInvisible(SubscriptionModelData.SubscriptionColumn.originUserColumn.getIndex());
			subman.setColumInvisible(SubscriptionModelData.SubscriptionColumn.importedIdColumn.getIndex());
			subman.setColumInvisible(SubscriptionModelData.SubscriptionColumn.filteredColumn.getIndex());
			subman.setColumInvisible(SubscriptionModelData.SubscriptionColumn.ignoredColumn.getIndex());
	
			// Set individual column settings
			table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.selectionColumn.getIndex()).setMaxWidth(25);
			table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.stateColumn.getIndex()).setPreferredWidth(90);
			table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.fileNameColumn.getIndex()).setPreferredWidth(130);
			table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.nameColumn.getIndex()).setPreferredWidth(130);
			table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.originColumn.getIndex()).setPreferredWidth(100);
			table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.dateColumn.getIndex()).setPreferredWidth(120);


			// The automatic row sorter lets the user sort by clicking a column header.
			table_SharedFolderContent.setAutoCreateRowSorter(true);
	
			JPanel panel_LoadButton = new JPanel();
			panel_SelectShareFolderLoading.add(panel_LoadButton, "cell 0 1,alignx right,growy"); //$NON-NLS-1$ //$NON-NLS-2$
			panel_LoadButton.setLayout(new MigLayout("ins 0", "[]", "[grow]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
			btn_DialogSizeModeToggle = new JToggleButton(""); //$NON-NLS-1$
			btn_DialogSizeModeToggle.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "minimize.png", 16));
			// The minimize icon is shown in the normal state and the config icon while the toggle
			// is selected, which is the minimized state.
			btn_DialogSizeModeToggle.setSelectedIcon(RvIconHelper.setImageIcon("icons/dialogues/", "config.png", 16)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			btn_DialogSizeModeToggle.setFocusPainted(false); // no focus border
			// Toggling the button switches between the minimized and the normal dialog
	
			btn_DialogSizeModeToggle.addActionListener(event -> {
				changeDialogSizeMode();
			});
			panel_LoadButton.add(btn_DialogSizeModeToggle, "cell 0 0,grow"); //$NON-NLS-1$
	
	
	
	
			// Condition to disable the tb_ShareNameExclusion and options if cb_ExcludeSharesNames is unselected
			tb_ShareNameExclusion.setEnabled(cb_ExcludeSharesNames.isSelected());
			m_rbShowContains.setEnabled(cb_ExcludeSharesNames.isSelected());
			m_rbHideContains.setEnabled(cb_ExcludeSharesNames.isSelected());

			// Order matters: the folder step fills the shared subscription parameters before the
			// counts and the filter read the manager.
			getSubscriptionFolder();
			updateListSelectedRecordsAndCount();
			checkSharedFolderLoadOptions();


		}catch(Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		// Runs outside the try, so the dialog is centered on the application frame even when
		// construction failed.
		setLocationRelativeTo(mySurveyappState.getApplicationFrame());
	}


	/**
	 * Fetched from the core on each call, so a configuration changed elsewhere is picked up on the
	 * next read.
	 */
	public MySurveyConfiguration getConfig() {
		return m_appState.getCore().get_MySurvey_Configuration();
	}

	public final SubscriptionsManager getSubMan() {
		return m_appState.getSubscriptionMan();
	}

	@Override
	public void doLayout() {
		// Revalidates the shared table first so that column visibility and row changes are
		// reflected in the layout pass that follows.
		getSubMan().subscriptions_Table.revalidate();
		super.doLayout();
	}

	/**
	 * This method changes the interface of the Sharings management window in relation to the button that modifies the display mode of this window
	 */
	private void changeDialogSizeMode() {
		// The button is selected when the window is minimized.
		final boolean MinimizeModeDialog = btn_DialogSizeModeToggle.isSelected();
		// The resize subtracts the folder panel height once and the selection panel height twice;
		// with a 486px window and panels of 40px and 100px, the new height is 486 - (40 + 100 +
		// 100) = 246, and restoring adds the same sum.
		if (MinimizeModeDialog) {
			// Hide the option panels
			panel_SharedFolder.setVisible(false);
			panel_ShareSelection.setVisible(false);
			if(panel_ShareLoadingOptions!=null) {
				panel_ShareLoadingOptions.setVisible(false);
			}
			int w=getWidth();
			int h=getHeight();
			int h1=panel_SharedFolder.getHeight();
			int h2=panel_ShareSelection.getHeight();;
			int h3=panel_ShareSelection.getHeight();;
			int newheight= h-(h1+h2+h3);
			setSize(w, newheight);
		} else {
			// Show the option panels again
			panel_SharedFolder.setVisible(true);
			panel_ShareSelection.setVisible(true);
			if(panel_ShareLoadingOptions!=null) {
				panel_ShareLoadingOptions.setVisible(true);
			}
			int w=getWidth();
			int h=getHeight();
			int h1=panel_SharedFolder.getHeight();
			int h2=panel_ShareSelection.getHeight();;
			int h3=panel_ShareSelection.getHeight();;
			int newheight= h+(h1+h2+h3);
			setSize(w, newheight);
		}

	}

	/**
	 * This method ensures that various conditions of consistency during changes of values in checkboxes, radiobuttons and others are respected,
	 */
	private void checkSharedFolderLoadOptions() {

		// Stops re-entry: the setEnabled calls and filtering below can fire listeners that would
		// call this method again.
		if (this.selfmodified) {
			return;
		}

		this.selfmodified = true;

		String filterUserName="";

		// The user name is passed only when exactly one owner checkbox is checked; with both
		// checked it stays empty.
		if(!m_cbShowMyShares.isSelected() || !m_cbShowExternalShares.isSelected()) {
			filterUserName=getConfig().get_USER_NAME();
		}

		// The treatments implemented in cases only concern the show Mine and show Others checkboxes
		m_cbShowExternalShares.setEnabled(m_cbShowMyShares.isSelected() || !m_cbShowExternalShares.isSelected());
		m_cbShowMyShares.setEnabled(!m_cbShowMyShares.isSelected() || m_cbShowExternalShares.isSelected());

		final SubscriptionsManager subMan = getSubMan();

		// An empty text counts as no name filter even when the checkbox is checked; the third
		// argument then carries the show-external state instead of the contains choice.
		if (cb_ExcludeSharesNames.isSelected() && !tb_ShareNameExclusion.getText().isEmpty()) {
			final String filterGroupName =tb_ShareNameExclusion.getText();
			subMan.filterRowsResults(filterUserName, filterGroupName, m_rbShowContains.isSelected(), m_filterFavoriteCase.isSelected());
		} else {
			final String filterGroupName = "";
			subMan.filterRowsResults(filterUserName, filterGroupName, m_cbShowExternalShares.isSelected(), m_filterFavoriteCase.isSelected());
		}

		// The filtered state is updated before counting so the status label reflects the current
		// filter.
		subMan.updateFilteredState();
		updateListSelectedRecordsAndCount();

		this.selfmodified = false;
	}


	/**
	 * This method updates the status label with the number of new, modified and deleted shares
	 */
	private void updateListSelectedRecordsAndCount() {
		// The number of shares per state
		final int[] counting=	getSubMan().getFrequencyOfRecordStates(SubscriptionsManager.s_subscriptionParams.isSelectAll);
		// The counts come as an array indexed by each ShareState's getIndex, using the isSelectAll
		// flag that saveParams sets to true.
		final int nbSharesNew=counting[ShareState.NEW.getIndex()];
		final int nbSharesOutdated	=counting[ShareState.OUTDATED.getIndex()];
		final int nbSharesDeleted=counting[ShareState.DELETED.getIndex()];

		// With no new, outdated or deleted shares, a single no-update message replaces the list.
		if (nbSharesNew + nbSharesOutdated + nbSharesDeleted  == 0) {
			lbl_Status.setText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.noUpdate")); //$NON-NLS-1$
		} else {
			String strNew = ""; //$NON-NLS-1$
			String strModified = ""; //$NON-NLS-1$
			String strDeleted = ""; //$NON-NLS-1$

			if (nbSharesNew > 0) {
				// A count above 1 takes the plural key: 3 new and 1 deleted give "3" + the plural
				// new text followed by "1" + the singular deleted text.
				strNew = nbSharesNew > 1 ? nbSharesNew + Translation.getString("Dialog_SubscriptionsManager.ttc.news") //$NON-NLS-1$ //$NON-NLS-2$
						: (nbSharesNew + Translation.getString("Dialog_SubscriptionsManager.ttc.new") );
			}

			if (nbSharesOutdated  > 0) {
				strModified = nbSharesOutdated  > 1
						? nbSharesOutdated  + Translation.getString("Dialog_SubscriptionsManager.ttc.modifiedSeveral") //$NON-NLS-1$
						: (nbSharesOutdated  + Translation.getString("Dialog_SubscriptionsManager.ttc.modified") );
			}

			if (nbSharesDeleted > 0) {
				strDeleted = nbSharesDeleted > 1
						? nbSharesDeleted + Translation.getString("Dialog_SubscriptionsManager.ttc.deletedSeveral") //$NON-NLS-1$
						: (nbSharesDeleted + Translation.getString("Dialog_SubscriptionsManager.ttc.deleted")); //$NON-NLS-1$
			}

			String strFinal = strNew + strModified + strDeleted;

			// drop the trailing separator
			strFinal = strFinal.substring(0, strFinal.length() - 2);
			lbl_Status.setText(strFinal);

		}

	}

	/**
	 * The flag is passed straight to the manager; every call in this dialog passes false.
	 */
	private void refreshSubscriptions(boolean loadAllSubscriptions) {

		getSubMan().updateRecordStates(loadAllSubscriptions);
	}

	/**
	 * This method reads and displays the folder where the SHAREDFOLDERLOAD are located
	 */

	private void getSubscriptionFolder() {
		// Test regarding the existence of the Config.SHAREDFOLDERLOAD_PATH

		this.selfmodified = true;
		// When the configured folder does not exist, only a warning is logged, and the text field
		// and shared parameters keep their previous values.
		final File fileShares = getConfig().get_SHAREFOLDERLOAD_PATH().toFile();
		if (fileShares.exists()) {
			saveParams();
		} else {
			Rvlog.logger.warn("Warning: Subscription folder (SHAREFOLDERLOAD_PATH) not found : " + getConfig().get_SHAREFOLDERLOAD_PATH()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		this.selfmodified = false;
	}

	/**
	 * Writes the path and flags into the static parameters shared with SubscriptionsManager and
	 * shows the path in the read-only field with a matching tooltip.
	 */
	private void saveParams() {
		final Path pathLoad = getConfig().get_SHAREFOLDERLOAD_PATH();
		SubscriptionsManager.s_subscriptionParams.pathLoad= pathLoad;
		textField_SubscriptionFolder.setText(pathLoad.toString());
		textField_SubscriptionFolder.setToolTipText(pathLoad.toString());
		Rvlog.logger.info("Subscription folder (SHAREFOLDERLOAD_PATH) defined to : " + getConfig().get_SHAREFOLDERLOAD_PATH()); //$NON-NLS-1$	 //$NON-NLS-2$
		SubscriptionsManager.s_subscriptionParams.isSelectAll=true;
		// Captured when the method runs, so later changes to the mine checkbox do not update
		// isExcludeMine until the next folder read.
		SubscriptionsManager.s_subscriptionParams.isExcludeMine= !m_cbShowMyShares.isSelected();
	}


	public void saveAndCloseDialog() {
		// Preferences are saved first, because dispose unregisters the dialog and releases the
		// window.
		getSubMan().savePreferences();
		this.dispose();
	}


	/*
	 * Starts the loading and unloading of shared projects through the subscriptions manager
	 */
	public CompletableFuture<Boolean> processShareLoading() {

		Rvlog.logger.error("STARTING : Dialog_SubscriptionsManager.ProcessShareLoading"); //$NON-NLS-1$
		// Returns the manager's future unchanged; the dialog neither waits for it nor reacts to
		// its result.
		return m_appState.getSubscriptionMan().processAllNecessaryLoadsUnloads();
	}

	@Override
	public void dispose() {
		// Unregistering before super.dispose stops the application state from routing key events
		// to a disposed window.
		m_appState.removeConsumer(this);
		super.dispose();
	}

	@Override
	public void fieldsModified(FolderPanelEvent e) {
		// A folder panel change refilters the rows first, then asks the manager to refresh.
		this.checkSharedFolderLoadOptions();

		this.getSubMan().refresh();
	}

	/**
	 * Shares each group in list order through ShareUtil, passing this dialog, the configuration
	 * and the application state.
	 */
	@Deprecated
	public void updateSharing(List<RvDEItemGroup> groups) {
		for(RvDEItemGroup g: groups){
			ShareUtil.shareGroupBase(this, g,this.getConfig(), this.m_appState);
		}
	}

	/**
	 * Reports every key event as consumed while this dialog is a registered consumer.
	 */
	@Override
	public boolean consumeKeyEvent(java.awt.event.KeyEvent e) {
		return true;
	}

	public static void doModal(MySurveyAppState appState){

		// The dialog is modal, so setVisible(true) returns only after the dialog is closed and
		// disposed.
		final SubscriptionDialog dlg = new SubscriptionDialog(appState);
		dlg.setVisible(true);
	}
}
