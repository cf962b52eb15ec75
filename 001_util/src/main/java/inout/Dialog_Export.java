/*
 * Builds a modal Swing dialog that exports one project element as CAD objects, point clouds or
 * both; the element is either a single item or a group walked recursively. The constructor lays
 * out header, object-format, cloud, units/coordinate-system and button panels. setElement then
 * counts the content and disables what is absent, and updateFormatSelection recomputes the
 * applicable options and the OK button whenever a combo or checkbox changes or the dialog is
 * shown. OK runs exportAndCloseDialog, which asks for a destination, temporarily switches the
 * active coordinate system, dispatches by format to a writer, shows the outcome and disposes.
 * Static fields carry the last object format, file-name options and per-project export folder
 * between dialog instances.
 */
package inout;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.site.RvTransformations;

import components.notification.NotifMessage;

import io.files.CloudFileFormat;
import io.files.FileFormatStyle;
import io.files.GroupFileFormat;
import io.files.ICloudFileFormat;
import io.files.IFileFormat;
import io.files.IGroupFileFormat;
import io.files.RvExportOperation;
import io.gen.RvIOHelper;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

import license.MySurvey_versionInfo;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.ExportResult;

import system.MySurveyConfiguration;

import tools.Dialog_Transformation;

import tuples.Matrices;
import tuples.Vectors;

import util.HyperPath;
import util.IFileChooser;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.components.TitleBorderComponent;
import util.components.dialogs.RvProgressDialog;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;
import util.units.UnitOfLength;

import view.gen.IEventConsumer;

/**
 * The dialog is pushed as a keyboard consumer in the constructor and removed in dispose;
 * consumeKeyEvent returns true, so it claims every key event while it is the current consumer.
 */
public class Dialog_Export extends JDialog implements IEventConsumer.KeyboardOnly {
	/**
	 * When true, the CAD export hands the host temporary folder from the configuration to the
	 * writers and marks that folder for deletion at JVM exit.
	 */
	private final boolean USE_OS_TEMPFOLDER = true;
	private static final boolean USE_EXPORT_ADVANCEDOPTIONS = false;
	private static final long serialVersionUID = 1L;
	private javax.swing.JLabel m_lblPointClouds;
	/**
	 * Created lazily by exportMSZ on its first call and reused for later MSZ/VSZ exports from the
	 * same dialog.
	 */
	RvProgressDialog m_progressdialog = null;
	// Components
	private JComboBox<IGroupFileFormat> m_cmbObjectFormat;
	private JComboBox<ICloudFileFormat> m_cmbCloudExportFormat;
	private JCheckBox m_cbExportObjects, m_cbExportClouds;
	private JPanel m_pnlFormat, m_pnlCloud, m_pnlUnits;
	private JLabel m_lblFormatDetails;
	private JLabel m_lbcloud1;

	private JCheckBox m_cbExportAttachedFiles, m_cbExportFullPath,
	//
	m_cbMacro, m_cbCirce;
	private JButton m_btnOK;
	private JButton m_btnCancel;
	private RvDEElement m_elemToExport = null;

	private JTextField m_tfDecalageX, m_tfDecalageY, m_tfDecalageZ;
	private JLabel m_lblGroupe;
	private JLabel m_lblObjets;
	private int m_iDlgWidth;
	private int m_pnlCoudHeight;
	/**
	 * Session memory of export folders per project: getSuggestedExportFolder fills an entry on
	 * first use, and exportAndCloseDialog overwrites it with the parent of each chosen
	 * destination.
	 */
	private static Map<IRvProject, Path> s_lastUsedExportFolders = new HashMap<>();
	private JCheckBox m_cbMSZCompatibility;
	private JComboBox<UnitOfLength> m_cmbUnits;
	private JComboBox<IRvCoordinateSystem> m_cmbCS;
	/**
	 * Preselected object format for the next dialog; exportAndCloseDialog updates it only when
	 * objects are actually exported.
	 */
	private static IGroupFileFormat s_fmtGroupLast = GroupFileFormat.MSZ;
	/**
	 * Never null: getMacroExe substitutes RvUtilFile.FILE_EMPTY when no macro executable is
	 * configured.
	 */
	private File m_fileExe;
	/**
	 * Read from the configuration for the active project, while m_fileExe comes from the element's
	 * own project.
	 */
	private Path m_pathExportMacro;
	private JCheckBox m_cbExportFileProjectName;
	private JLabel m_label;
	private JCheckBox m_cbExportFileCurrentDate;
	private JCheckBox m_cbExportInMotor;
	/**
	 * Both static flags seed the file-name checkboxes and are written back on every OK, so the
	 * choice persists across dialogs in the session.
	 */
	private static boolean s_isExportFileProjectNameSelected = true;
	private static boolean s_isExportFileCurrentDate = true;

	/**
	 * Create the dialog.
	 */
	public Dialog_Export(Window parent, RvDEElement elem) {
		// APPLICATION_MODAL means setVisible(true) blocks the caller until the dialog is disposed.
		super(parent, ModalityType.APPLICATION_MODAL);
		m_elemToExport = elem;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		MySurveyAppState.getCurrent().pushConsumer(this);

		// A null element is rejected here; every later method relies on m_elemToExport being set.
		if (elem == null) {
			throw new IllegalArgumentException("null element specified");
		}
		// Each time the dialog becomes visible it is recentred on the application frame and the
		// option states are recomputed.
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent e) {
				// refresh the format selection each time the dialog is shown
				MySurveyAppState appState = MySurveyAppState.getCurrent();
				setLocationRelativeTo(appState.getApplicationFrame());
				updateFormatSelection();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});
		// Escape closes the dialog through cancelDialog, the same path as the Cancel button.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(e -> cancelDialog(), stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource("icons/logo16x16.png")));
		setTitle(Translation.getString("Export_Dialog.ttc.ExportDonneeMyS"));
		setBounds(100, 100, 628, 563);
		m_iDlgWidth = getWidth();
		// Six rows map to cells 0 0 to 0 5 used by the create methods: header, file-name options,
		// object panel, cloud panel, units panel and buttons.
		getContentPane()
				.setLayout(new MigLayout("", "[grow]", "[35px:35px:35px][][127px][108px][80px:80px:80px][50px:n:50px]"));

		// The panels must all exist before setElement and updateFormatSelection run, because those
		// touch the format, cloud and units panels and both buttons.
		createPanelHeader();

		createPanelFormat();

		createPanelCloud();

		createPanelTransform();

		createPanelButtons();

		pack();
		setLocationRelativeTo(parent);
		// setElement runs after pack so it can disable empty panels and re-pack;
		// updateFormatSelection then sets the OK button from the resulting selection.
		setElement();
		updateFormatSelection();
	}

	@Override
	public void dispose() {
		// Restores the default cursor and unregisters the keyboard consumer before the window is
		// released.
		RvAppState.getCurrent().setApplicationDefaultCursor(this);
		RvAppState.getCurrent().removeConsumer(this);
		super.dispose();
	}

	private void createPanelHeader() {
		{
			JPanel pnlGroup = new JPanel();
			pnlGroup.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			getContentPane().add(pnlGroup, "cell 0 0,alignx left,growy");
			{
				JLabel lblGroupeSlectionn = new JLabel(Translation.getString("Export_Dialog.ttc.Groupe"));
				lblGroupeSlectionn.setFont(new Font("Tahoma", Font.PLAIN, 12));
				lblGroupeSlectionn.setBounds(10, 8, 69, 14);
				pnlGroup.add(lblGroupeSlectionn);
			}
			{
				m_lblGroupe = new JLabel("");
				m_lblGroupe.setFont(new Font("Tahoma", Font.BOLD, 12));
				pnlGroup.add(m_lblGroupe);
			}
		}
	}

	private void createPanelFormat() {

		m_label = new JLabel(Translation.getString("Dialog_Export.label.text"));
		getContentPane().add(m_label, "flowx,cell 0 1");

		// Both file-name checkboxes start from the static values saved by the previous export in
		// this session.
		m_cbExportFileProjectName = new JCheckBox(Translation.getString("Dialog_Export.cbExportFullPath_1.text"));
		m_cbExportFileProjectName.setSelected(s_isExportFileProjectNameSelected);
		getContentPane().add(m_cbExportFileProjectName, "cell 0 1");

		m_cbExportFileCurrentDate = new JCheckBox(Translation.getString("Dialog_Export.cbExportFullPath_2.text"));
		m_cbExportFileCurrentDate.setSelected(s_isExportFileCurrentDate);
		getContentPane().add(m_cbExportFileCurrentDate, "cell 0 1");

		m_pnlFormat = new JPanel();
		// hidemode 3 makes a hidden panel take no space in the layout.
		getContentPane().add(m_pnlFormat, "hidemode 3,cell 0 2,grow");
		{
			m_cbExportObjects = new JCheckBox(Translation.getString("Export_Dialog.ttc.ExporterObjetsMesures"), true);
			m_cbExportObjects.setFocusPainted(false);
			m_cbExportObjects.setFont(m_cbExportObjects.getFont().deriveFont(Font.ITALIC + Font.BOLD));
			TitleBorderComponent tborder = new TitleBorderComponent(m_cbExportObjects, m_pnlFormat,
					BorderFactory.createEtchedBorder());
			// Toggling the title checkbox enables or disables every direct child of the object
			// panel in one pass.
			m_cbExportObjects.addActionListener(e -> {
				boolean enable = m_cbExportObjects.isSelected();
				Component[] comp = m_pnlFormat.getComponents();
				for (int i = 0; i < comp.length; i++) {
					comp[i].setEnabled(enable);
				}
			});
			m_pnlFormat.setBorder(tborder);
			m_pnlFormat.setLayout(new MigLayout("", "[250px:n][10px][grow]", "[20px:n][20px][14px][23px][][]"));
		}

		JLabel lblFormatDexport = new JLabel(Translation.getString("Export_Dialog.ttc.Format"));
		m_pnlFormat.add(lblFormatDexport, "cell 0 1,alignx left,aligny center");

		// only show formats that can be exported
		m_cmbObjectFormat = new JComboBox<>(new DefaultComboBoxModel(Arrays.stream(FileFormatStyle.GROUP.getFormats())
				.filter(f -> f.isExportAvailable()).toArray()));

		// If the remembered format is not among the listed ones, the non-editable combo keeps its
		// current selection.
		m_cmbObjectFormat.setSelectedItem(s_fmtGroupLast);
		m_cmbObjectFormat.addActionListener(evt -> updateFormatSelection());
		m_cmbObjectFormat.setRenderer(new IndentedRenderer());
		m_cmbObjectFormat.setMaximumRowCount(20);
		m_pnlFormat.add(m_cmbObjectFormat, "cell 0 1,growx,aligny top");

		m_cbMSZCompatibility = new JCheckBox(Translation.getString("Dialog_Export.cb_MSZCompatibility.text"));
		m_cbMSZCompatibility.setToolTipText("<html>A partir de MySurvey v1.4.6, le format MSZ ne pourra pas \u00eatre ouvert par les version 1.4.5 et ant\u00e9rieures.<br>\r\nCette option permet de sauvegarder dans un format compatible,<br>\r\navec une possible perte de la couleur sur certains objets.<br>\r\n</html>");
		m_pnlFormat.add(m_cbMSZCompatibility, "cell 0 2");

		m_lblFormatDetails = new javax.swing.JLabel();
		m_lblFormatDetails.setFont(new Font("Tahoma", Font.ITALIC, 11));
		m_pnlFormat.add(m_lblFormatDetails, "cell 1 2,growx,aligny top");

		JLabel lblObjetsConcerns = new JLabel(Translation.getString("Export_Dialog.ttc.Objets"));
		m_pnlFormat.add(lblObjetsConcerns, "cell 0 0 3 1,alignx left,growy");

		m_lblObjets = new javax.swing.JLabel("");
		m_pnlFormat.add(m_lblObjets, "cell 0 0 3 1,grow");

		m_cbExportAttachedFiles = new JCheckBox(Translation.getString("Export_Dialog.ttc.ExporterNuageAssocies"));
		if (Feature.PLATINE_DETECTION.isAvailable()) {
			m_cbExportAttachedFiles
					.setToolTipText(Translation.getString("Export_Dialog.ttc.exportAttachedFilesDAC_toolTipText"));
		} else {
			m_cbExportAttachedFiles.setToolTipText(Translation.getString("Export_Dialog.ttc.exportAttachedFiles_toolTipText"));
		}
		m_pnlFormat.add(m_cbExportAttachedFiles, "cell 0 3,alignx left,aligny top");

		m_cbExportFullPath = new JCheckBox(Translation.getString("Export_Dialog.ttc.preserveTree"));
		m_pnlFormat.add(m_cbExportFullPath, "cell 0 4,alignx left,aligny top");
		MySurveyConfiguration cfg = getSystemConf();
		RvProject proj = RvSelectionManager.getActiveProject();
		// The executable is looked up for the element's project, whereas the macro path below uses
		// the active project.
		m_fileExe = getMacroExe(m_elemToExport.getRelatedProject());
		m_pathExportMacro = cfg.getMacroExportPath(proj);

		m_cbMacro = new JCheckBox(Translation.getString("Export_Dialog.ttc.macro")
				+ (RvUtil.isNullOrEmpty(m_fileExe) ? "" : ": " + m_fileExe.getName()));
		// The macro option is preselected only when canExportMacro holds; otherwise the tooltip
		// names the executable that was looked for.
		if (canExportMacro()) {
			m_cbMacro.setSelected(true);
			m_cbMacro.setToolTipText(m_pathExportMacro.toString());
		} else {
			m_cbMacro.setSelected(false);
			m_cbMacro.setToolTipText(Translation.getString("Export_Dialog.ttc.macromissing") + m_fileExe.toString());
		}
		m_pnlFormat.add(m_cbMacro, "cell 1 3,alignx left,aligny top");

		m_cbCirce = new JCheckBox(Translation.getString("Export_Dialog.ttc.circe"));
		m_cbCirce.setSelected(true);
		m_cbCirce.setToolTipText(Translation.getString("Export_Dialog.ttc.circe.tooltip"));
		m_pnlFormat.add(m_cbCirce, "cell 1 4,alignx left,aligny top");
	}

	/**
	 * True when a macro export path is configured and the macro executable exists on disk.
	 */
	private boolean canExportMacro() {
		if ((!RvUtil.isNullOrEmpty(m_pathExportMacro)) && m_fileExe.exists()) {
			return true;
		}
		return false;
	}

	private MySurveyConfiguration getSystemConf() {
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		MySurveyConfiguration cfg = appState.getCore().get_MySurvey_Configuration();
		return cfg;
	}

	private void createPanelCloud() {
		m_pnlCloud = new JPanel();
		getContentPane().add(m_pnlCloud, "hidemode 3,cell 0 3,grow");
		{
			// Clouds start unselected, so clouds are only exported when the user ticks this box.
			m_cbExportClouds = new JCheckBox(Translation.getString("Export_Dialog.ttc.ExporterNuagedePts"), false);
			m_cbExportClouds.setFocusPainted(false);
			m_cbExportClouds.setFont(m_cbExportClouds.getFont().deriveFont(Font.ITALIC + Font.BOLD));
			TitleBorderComponent cborder = new TitleBorderComponent(m_cbExportClouds, m_pnlCloud,
					BorderFactory.createEtchedBorder());
			// Besides toggling the panel's children, this re-runs updateFormatSelection so the OK
			// button and its label follow the cloud choice.
			m_cbExportClouds.addActionListener(e -> {
				boolean enable = m_cbExportClouds.isSelected();
				Component[] comp = m_pnlCloud.getComponents();
				for (int i = 0; i < comp.length; i++) {
					comp[i].setEnabled(enable);
				}
				updateFormatSelection();
			});
			m_pnlCloud.setBorder(cborder);
			// Fixed preferred height of 70 px, with the width taken from the dialog size captured
			// before pack.
			m_pnlCoudHeight = 70;
			m_pnlCloud.setPreferredSize(new Dimension(m_iDlgWidth, m_pnlCoudHeight));
			m_pnlCloud.setLayout(new MigLayout("", "[250px:n][10.00px][197px,grow]", "[22px][20px][14px]"));
		}

		JLabel lb_CloudConcerned = new JLabel(Translation.getString("Export_Dialog.ttc.Objets"));
		m_pnlCloud.add(lb_CloudConcerned, "cell 0 0,alignx left,aligny bottom");

		JLabel lb_CloudExportformat = new JLabel(Translation.getString("Export_Dialog.ttc.Format"));
		m_pnlCloud.add(lb_CloudExportformat, "flowx,cell 0 1,alignx left,aligny center");

		m_lbcloud1 = new JLabel(Translation.getString("Export_Dialog.ttc.Explanation"));
		m_pnlCloud.add(m_lbcloud1, "cell 2 1,growx,aligny center");

		JLabel lblInfos = new JLabel(Translation.getString("Export_Dialog.ttc.Infos"));
		m_pnlCloud.add(lblInfos, "cell 2 2,growx,aligny top");

		{
			// Unlike the object combo, every cloud format is listed; IndentedRenderer greys out
			// those that cannot be exported.
			m_cmbCloudExportFormat = new JComboBox<>(new DefaultComboBoxModel(FileFormatStyle.CLOUD.getFormats()));
			m_cmbCloudExportFormat.setRenderer(new IndentedRenderer());
			m_cmbCloudExportFormat.addActionListener(evt -> updateFormatSelection());
			m_pnlCloud.add(m_cmbCloudExportFormat, "cell 0 1,growx,aligny top");
		}
		{
			// Shares cell 0 0 with the label above; setElement fills it with the cloud and point
			// counts.
			m_lblPointClouds = new JLabel(Translation.getString(""));
			m_pnlCloud.add(m_lblPointClouds, "cell 0 0,growx,aligny bottom");
		}
	}

	private void createPanelTransform() {

		m_pnlUnits = new JPanel();
		m_pnlUnits.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		getContentPane().add(m_pnlUnits, "cell 0 4,grow");
		m_pnlUnits.setLayout(new MigLayout("", "[70px][100px:200px:300px][][grow]", "[20px::30px][20px::30px][20px::30px]"));

		JLabel lblUnits = new JLabel(Translation.getString("Export_Dialog.ttc.Unites"));
		m_pnlUnits.add(lblUnits, "cell 0 0");
		m_cmbUnits = new JComboBox<>();
		// Metres are the default unit; checkTransformable resets the combo to metres whenever the
		// object format is re-evaluated.
		m_cmbUnits.setModel(new DefaultComboBoxModel<>(UnitOfLength.values()));
		m_cmbUnits.setSelectedItem(UnitOfLength.METRE);
		m_pnlUnits.add(m_cmbUnits, "cell 1 0 2 1, grow");

		JLabel lblCS = new JLabel(RvTranslation.getString("Export_Dialog.ttc.coordSys"));
		lblCS.setToolTipText(RvTranslation.getString("Export_Dialog.ttc.coordSys.tooltip"));
		m_pnlUnits.add(lblCS, "cell 0 1");
		// The combo comes from Dialog_Import; setToActiveCS then selects a copy of the current
		// coordinate system, which takes effect only if an equal entry is present.
		m_cmbCS = Dialog_Import.createComboCS();
		setToActiveCS();
		m_pnlUnits.add(m_cmbCS, "cell 1 1 2 1, grow");

		// When checked, exportGroupInFormat skips the motor-to-real conversion, so the data stays
		// in motor axes.
		m_cbExportInMotor = new JCheckBox(Translation.getString("Dialog_Import.ttc.invertYZAxes"));
		m_pnlUnits.add(m_cbExportInMotor, "cell 3 1, grow");
	}

	private void setToActiveCS() {
		RvCoordinateSystem cs = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		m_cmbCS.setSelectedItem(cs);
	}

	/**
	 * Only groups can be transformed; the transformation dialog is seeded with the current
	 * coordinate system, unit and displacement. Its values are copied back unless its last close
	 * operation is DISPOSE_ON_CLOSE.
	 */
	private void openAdvanced() {
		if (!(m_elemToExport instanceof RvDEItemGroup)) {
			return;
		}
		RvDEItemGroup group = (RvDEItemGroup) m_elemToExport;
		Dialog_Transformation dialog = new Dialog_Transformation(RvAppState.getCurrent().getApplicationFrame(), group,
				group.getRelatedProject(), Dialog_Transformation.OpenModes.EXPORT);
		dialog.setDestCS(getSelectedCS());
		dialog.setDestUnit((UnitOfLength) m_cmbUnits.getSelectedItem());
		dialog.setDisplacementReal(readDisplacementReal());
		if (dialog.getLastCloseOperation() == WindowConstants.DISPOSE_ON_CLOSE) {
			return;
		}
		setDisplacementReal(dialog.readDisplacementReal());
		m_cmbCS.setSelectedItem(dialog.readDestCS());
		m_cmbUnits.setSelectedItem(dialog.readDestUnit());
	}

	protected void setDisplacementReal(Vectors.Vector3d vDisp) {
		m_tfDecalageX.setText(Double.toString(vDisp.x));
		m_tfDecalageY.setText(Double.toString(vDisp.y));
		m_tfDecalageZ.setText(Double.toString(vDisp.z));
	}

	/**
	 * Each axis is parsed with UnitOfLength.InterpretString; a null result counts as 0, so
	 * unreadable text yields a zero displacement on that axis.
	 */
	public Vectors.Vector3d readDisplacementReal() {
		Vectors.Vector3d vDisp = new Vectors.Vector3d();
		// unparsable values count as 0
		Double d = UnitOfLength.InterpretString(m_tfDecalageX.getText());
		vDisp.x = d == null ? 0.0 : d.doubleValue();
		d = UnitOfLength.InterpretString(m_tfDecalageY.getText());
		vDisp.y = d == null ? 0.0 : d.doubleValue();
		d = UnitOfLength.InterpretString(m_tfDecalageZ.getText());
		vDisp.z = d == null ? 0.0 : d.doubleValue();
		return vDisp;
	}

	private void createPanelButtons() {
		{
			JPanel panel_ButtonValidate = new JPanel();
			panel_ButtonValidate.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			getContentPane().add(panel_ButtonValidate, "cell 0 5,growx,aligny center");
			// Three columns: Cancel on the left, a growing spacer, and OK on the right, which is
			// also the default button for Enter.
			panel_ButtonValidate.setLayout(new MigLayout("ins 0", "[121px][grow][100px:170px:220px]", "[44.00px,grow]"));

			m_btnCancel = new JButton(Translation.getString("Export_Dialog.ttc.Annuler"));
			m_btnCancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 16));
			m_btnCancel.setHorizontalAlignment(SwingConstants.RIGHT);
			panel_ButtonValidate.add(m_btnCancel, "cell 0 0,alignx left,growy");
			m_btnCancel.addActionListener(evt -> cancelDialog());
			m_btnCancel.setActionCommand("Cancel");

			m_btnOK = new JButton(Translation.getString("Export_Dialog.ttc.Exporter"));
			m_btnOK.setIcon(RvIconHelper.setImageIcon("icons/dialogues/couleur/", "save.png", 16));
			panel_ButtonValidate.add(m_btnOK, "cell 2 0,grow");
			m_btnOK.addActionListener(evt -> exportAndCloseDialog());
			m_btnOK.setActionCommand("OK");
			getRootPane().setDefaultButton(m_btnOK);
		}
	}

	/**
	 * Counts what the export would contain and fills the two summary labels. An item whose type
	 * starts with "Point cloud" counts as a cloud; anything else counts as an object contributing
	 * points and triangles. Example: two clouds of 1000 points and three meshes of 50 triangles
	 * give "3 objects ( … or 150 triangles )" and "2 pointclouds ( 2000 points )".
	 */
	private void setElement() {
		if (m_elemToExport == null) {
			return;
		}
		m_lblGroupe.setText(m_elemToExport.name());

		// Mutable holders are needed because the recursive lambda below cannot assign to local
		// variables.
		RvMutable.Long cloudsInExport = new RvMutable.Long(0);
		RvMutable.Long objectsInExport = new RvMutable.Long(0);
		RvMutable.Long pointsInCloudsInExport = new RvMutable.Long(0);
		RvMutable.Long pointsInObjectsInExport = new RvMutable.Long(0);
		RvMutable.Long triangleInObjectsInExport = new RvMutable.Long(0);

		if (m_elemToExport instanceof RvDEItemGroup) {
			RvDEItemGroup grp = (RvDEItemGroup) m_elemToExport;
			// Every item below the group is visited recursively, so nested sub-groups add to the
			// same totals.
			grp.forAllItemsRecursive((item) -> {
				String itype = item.type();
				if (itype.startsWith("Point cloud")) {
					cloudsInExport.set(cloudsInExport.get() + 1);
					pointsInCloudsInExport.set(pointsInCloudsInExport.get() + item.nbPoints3DHR());

				} else {
					objectsInExport.set(objectsInExport.get() + 1);

					pointsInObjectsInExport.set(pointsInObjectsInExport.get() + item.nbPoints3DHR());
					triangleInObjectsInExport.set(triangleInObjectsInExport.get() + item.nbTriangles3DHR());
				}
			});

		} else if (m_elemToExport instanceof RvDEItem) {
			RvDEItem item = (RvDEItem) m_elemToExport;
			String itype = item.type();
			if (itype.startsWith("Point cloud")) {
				cloudsInExport.set(cloudsInExport.get() + 1);
				pointsInCloudsInExport.set(pointsInCloudsInExport.get() + item.nbPoints3DHR());

			} else {
				objectsInExport.set(objectsInExport.get() + 1);

				pointsInObjectsInExport.set(pointsInObjectsInExport.get() + item.nbPoints3DHR());
				triangleInObjectsInExport.set(triangleInObjectsInExport.get() + item.nbTriangles3DHR());
			}
		}
 
		m_lblObjets.setText(objectsInExport.get() + " objects ( " + pointsInObjectsInExport.get() + " points or "
				+ triangleInObjectsInExport.get() + " triangles )");
		m_lblPointClouds
				.setText(cloudsInExport.get() + " pointclouds ( " + pointsInCloudsInExport.get() + " points )");

		// Enable panels as appropriate
		m_pnlFormat.setVisible(true);
		m_pnlCloud.setVisible(true);

		// If there is nothing of a kind, keep its panel visible but disabled
		if (objectsInExport.get() == 0) {
			// Deselecting as well as disabling ensures updateFormatSelection and
			// exportAndCloseDialog treat objects as not exported.
			m_cbExportObjects.setSelected(false);
			m_cbExportObjects.setEnabled(false);
			RvUtilComponent.setEnabledPropagate(m_pnlFormat, false);
		}
		// The cloud checkbox already starts unselected, so disabling it is enough to keep clouds
		// out of the export.
		if (cloudsInExport.get() == 0) {
			m_cbExportClouds.setEnabled(false);
			RvUtilComponent.setEnabledPropagate(m_pnlCloud, false);
		}
		pack();
	}

	/**
	 * Starts pessimistic: OK is disabled, the units panel and the object options are disabled, and
	 * macro and Circe are hidden. Only the branches for the selected object or cloud format turn
	 * things back on, so a stale enable state cannot survive a format change.
	 */
	private void updateFormatSelection() {

		boolean allowedToSaveObject = false;
		boolean allowedToSaveCloud = false;
		m_btnOK.setEnabled(false);
		m_btnCancel.setEnabled(true);
		RvUtilComponent.setEnabledPropagate(m_pnlUnits, false);
		if (m_pnlFormat.isVisible() && m_cbExportObjects.isSelected()) {

			final IGroupFileFormat format = (IGroupFileFormat) m_cmbObjectFormat.getSelectedItem();

			m_cbExportAttachedFiles.setEnabled(false);
			m_cbMSZCompatibility.setEnabled(false);
			m_cbExportFullPath.setEnabled(false);
			m_cbMacro.setVisible(false);
			m_cbCirce.setVisible(false);

			// The object combo lists only exportable formats, so the grey branch only covers a
			// format that was selected without being in the list.
			if (format.isExportAvailable()) {
				allowedToSaveObject = true;
				Color clrFore = m_pnlUnits.getForeground();
				m_lblFormatDetails.setForeground(clrFore);
				m_lblFormatDetails.setText(format.getDescription().toString());
				// The macro and Circe options are relevant only to EDF_DIPDE, whose export writer
				// reads both checkboxes.
				m_cbMacro.setVisible(format.equals(GroupFileFormat.EDF_DIPDE));
				m_cbMacro.setEnabled(canExportMacro());
				m_cbCirce.setVisible(format.equals(GroupFileFormat.EDF_DIPDE));
				manageExportOptions(format);
				checkTransformable(format);
			} else {
				m_lblFormatDetails.setText(format.getDescription().toString());
				m_lblFormatDetails.setForeground(Color.gray);
			}
		}
		if (m_pnlCloud.isVisible() && m_cbExportClouds.isSelected()) {

			// The cast assumes every entry in the cloud combo is a CloudFileFormat.
			final CloudFileFormat cloudSelectedFormat = (CloudFileFormat) m_cmbCloudExportFormat.getSelectedItem();

			m_lbcloud1.setText(cloudSelectedFormat.getName() + " (" + cloudSelectedFormat.getType() + ") - "
					+ cloudSelectedFormat.getEditor());

			allowedToSaveCloud = cloudSelectedFormat.isExportAvailable();
		}
		// OK is labelled for both kinds, clouds only or objects only; when neither is allowed it
		// stays disabled and keeps its previous text.
		if (allowedToSaveCloud || allowedToSaveObject) {
			m_btnOK.setEnabled(true);
			if (allowedToSaveCloud && allowedToSaveObject) {
				m_btnOK.setText(Translation.getString("Export_Dialog.ttc.ExporterObjetsNuage"));
			} else if (allowedToSaveCloud) {
				m_btnOK.setText(Translation.getString("Export_Dialog.ttc.ExporterNuagedePts"));
			} else {
				m_btnOK.setText(Translation.getString("Export_Dialog.ttc.ExporterObjets"));
			}
		}
	}

	/**
	 * MSZ enables both attached files and the compatibility option. VSZ enables attached files and
	 * clears compatibility, which stays disabled. Every other format clears both, leaving them
	 * disabled from updateFormatSelection.
	 */
	private void manageExportOptions(final IGroupFileFormat format) {
		if (format.equals(GroupFileFormat.MSZ)) {
			m_cbExportAttachedFiles.setEnabled(true);
			m_cbMSZCompatibility.setEnabled(true);
		} else if (format.equals(GroupFileFormat.VSZ)) {
			m_cbExportAttachedFiles.setEnabled(true);
			m_cbMSZCompatibility.setSelected(false);
		} else {
			m_cbExportAttachedFiles.setSelected(false);
			m_cbMSZCompatibility.setSelected(false);
		}
	}

	/**
	 * Each call resets the motor-axes checkbox and the unit to metres, so changing format discards
	 * those choices. The full-path option is enabled only for DATAL. EDF_DIPDE leaves the units
	 * panel disabled. CSV enables the panel but keeps the unit combo disabled, so CSV always
	 * exports in metres.
	 */
	protected void checkTransformable(final IGroupFileFormat format) {

		if (format == null) {
			return;
		}
		m_cbExportInMotor.setSelected(false);
		m_cmbUnits.setSelectedItem(UnitOfLength.METRE);
		m_cbExportFullPath.setEnabled(format.equals(GroupFileFormat.DATAL));

		if (format.equals(GroupFileFormat.EDF_DIPDE)) {
			return;
		}
		RvUtilComponent.setEnabledPropagate(m_pnlUnits, true);
		if (format.equals(GroupFileFormat.CSV)) {
			m_cmbUnits.setEnabled(false);
		}

	}

	/**
	 * Returns false with the dialog left open when the user cancels the chooser or the destination
	 * folder cannot be prepared. It returns true after an export attempt, whatever its outcome,
	 * once the result is shown and the dialog is disposed.
	 */
	private boolean exportAndCloseDialog() {

		if (m_elemToExport == null) {
			return false;
		}
		IRvProject project = m_elemToExport.getRelatedProject();
		MySurveyConfiguration msConfig = MySurveyConfiguration.getcurrent();
		boolean bExportCloud = m_pnlCloud.isVisible() && m_cbExportClouds.isSelected();
		boolean bExportCad = m_pnlFormat.isVisible() && m_cbExportObjects.isSelected();
		IGroupFileFormat formatGroup = null;
		if (bExportCad) {
			formatGroup = (IGroupFileFormat) m_cmbObjectFormat.getSelectedItem();
			s_fmtGroupLast = formatGroup; // memorize for next time
		}
		ICloudFileFormat formatCloud = null;
		if (bExportCloud) {
			formatCloud = (ICloudFileFormat) m_cmbCloudExportFormat.getSelectedItem();
		}
		// Formats that need a subfolder get a folder chosen instead of a file; the extension is
		// stripped from the returned path below.
		boolean bFolder = formatGroup != null && formatGroup.needsSubfolder();
		s_isExportFileProjectNameSelected = m_cbExportFileProjectName.isSelected();
		s_isExportFileCurrentDate = m_cbExportFileCurrentDate.isSelected();

		Path suggestedExportFolder = getSuggestedExportFolder(project);

		// A null project tells the name builder to leave the project name out of the suggested
		// file name.
		IRvProject projName = s_isExportFileProjectNameSelected ? project : null;

		String suggestedFileName = RvIOHelper.getSuggestedExportFileName(projName, m_elemToExport.name(),
				s_isExportFileCurrentDate);

		// When both clouds and objects are exported, the chooser uses the object format. The object
		// export writes to this name, and the cloud path is later rebuilt from it with the
		// cloud extension.
		File fileToSave = promptForExportLocation(suggestedExportFolder, suggestedFileName,
				bExportCad ? formatGroup : formatCloud);
		if (fileToSave == null) {
			return false;
		}
		// For folder formats any extension the user typed is removed, so the chosen name becomes
		// the directory name.
		if (bFolder) {
			fileToSave = RvUtilFile.removeExtension(fileToSave);
		}
		Path pathToSave = fileToSave.toPath();
		// The next suggestion for this project in the session is the folder that held this export.
		s_lastUsedExportFolders.put(project, pathToSave.getParent());

		// Only the CAD export checks its destination: folder formats need an empty or newly
		// created directory, and file destinations pass unchanged.
		boolean shouldcontinue = !bExportCad || confirmExportLocationifExist(this, fileToSave, bFolder);
		if (!shouldcontinue) {
			return false;
		}
		// Both buttons are disabled for the duration of the export so it cannot be started twice
		// or cancelled midway.
		m_btnOK.setEnabled(false);
		m_btnCancel.setEnabled(false);
		ExportResult result = new ExportResult();

		// PREPARE THE EXPORT
		long timeStart = Rvlog.setStartTimeStamp();
		Rvlog.logger.info("Starting export of group '" + m_elemToExport.name() + "' as file '" + pathToSave + "'");

		// The active coordinate system is memorized and replaced by the one chosen in the dialog,
		// then restored after the export finishes.
		RvSelectionManager manCS = RvSelectionManager.getCurrent();
		manCS.memorizeActiveCS();
		manCS.setCurrentCoordinateSystem(getSelectedCS());

		// TRIGGER the EXPORT
		if (bExportCad) {
			File tempFolder = null;
			// The temporary folder is scheduled for deletion when the JVM exits, not when this
			// export ends.
			if (USE_OS_TEMPFOLDER) {
				tempFolder = msConfig.get_HOST_TEMPFOLDER();
				tempFolder.deleteOnExit();
			}
			result = exportGroupInFormat(msConfig, formatGroup, fileToSave, result, tempFolder);
		}
		// The cloud path is rebuilt with the cloud extension and the cloud format is asked to write
		// to it; CloudFileFormat.write writes nothing yet and returns false, so the export is
		// reported as failed.
		if (bExportCloud) {
			Path selectedfilename = RvUtilFile.removeExtension(pathToSave);
			Path completeSelectedfilename = RvUtilFile.ensureExtension(selectedfilename, formatCloud.getExtensionMain(),
					true);
			pathToSave = completeSelectedfilename;
			fileToSave = pathToSave.toFile(); // from now on we use the File object
			if (!formatCloud.write(fileToSave, m_elemToExport, null, null)) {
				result.getNotif().addError("Failed to export " + formatCloud.getName());
				result.setState(RvDEItemGroup.SharedStatus.ERROR);
			}
		}

		// finish
		boolean bSuccess = result.getState() == RvDEItemGroup.SharedStatus.NONE
				|| result.getState() == RvDEItemGroup.SharedStatus.FILEOK;
		if (bSuccess) {
			Rvlog.doStamp("Succesfully exported file '" + fileToSave + "'", timeStart);
		}
		// The details passed for logging are the element name followed by the result's string
		// form.
		popupExportResult(pathToSave, bSuccess, m_elemToExport.name() + result, this);

		manCS.restoreMemorizedCS();
		dispose();
		return true;
	}

	/**
	 * Shows a popup to indicate resulting state of export operation. For
	 * results that are successful the user is asked if the resulting folder
	 * (path) should be opened.
	 * 
	 * @param path
	 *            the destination Path / folder. For failed exports, this may be
	 *            a resulting file.
	 * @param bSuccess
	 *            indicates if export did succeed.
	 * @param sDetails
	 *            details of the export operation. you may use {@code ExportResult.toString()} to
	 *            get a suitable input if you are running {@link ExportResult}s.
	 * @param parent
	 *            the parent component to use for the popup
	 * @return false if the path is null or the requested folder could not be
	 *         opened, true otherwise.
	 */
	public static boolean popupExportResult(Path path, boolean bSuccess, @Nullable String sDetails,
			@Nullable Component parent) {
		if (path == null) {
			return false;
		}
		// A last path segment containing a dot is treated as a file, so its parent is opened; for
		// example "out/site.msz" opens "out", while "out/site" opens itself.
		Path folder = (path.getFileName().toString().contains(".")) ? path.getParent() : path;
		if (bSuccess) {
			String msg = RvTranslation.getString("Export_Dialog.ttc.ExportTermine", path) + "\n"
					+ RvTranslation.getString("Export_Dialog.ttc.OuvrirDossier");
			int openFolder = JOptionPane.showConfirmDialog(parent, msg, "Export", JOptionPane.YES_NO_OPTION);
			if (openFolder == JOptionPane.YES_OPTION) {
				return HyperPath.open(folder);
			}
		} else {
			String msg = RvTranslation.getString("Export_Dialog.ttc.ExportFailed", path.toString());
			JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
			Rvlog.logger.error("Error while exporting to file '" + path + "'\n\tDetails: " + sDetails);
		}
		// Also returns true after the failure popup and when the user declines to open the folder.
		return true;
	}

	// -------- helpers
	private IRvCoordinateSystem getSelectedCS() {
		return (IRvCoordinateSystem) m_cmbCS.getSelectedItem();
	}

	private UnitOfLength getSelectedUnits() {
		return (UnitOfLength) m_cmbUnits.getSelectedItem();
 
	}

	/**
	 * Builds the user-to-project matrix from the format, chosen coordinate system and unit scale,
	 * then inverts it to map project data to user space. A format that is not a GroupFileFormat
	 * constant leaves formatGroup null and goes to the plugin writer.
	 */
	private ExportResult exportGroupInFormat(MySurveyConfiguration msConfig, IGroupFileFormat format, File fileToSave,
			@NotNull ExportResult result, File tempFolder) {
		GroupFileFormat formatGroup = (format instanceof GroupFileFormat) ? (GroupFileFormat) format : null;
		UnitOfLength selectedUnits = getSelectedUnits();
		double scalefactor = selectedUnits.relativeToDefault();
		Matrices.Mat4d mtxUserToProjMotor = Export_import_Objects.getMatrixFromUserToProject(format, null,
				getSelectedCS(), scalefactor, m_elemToExport.getRelatedProject());
		Matrices.Mat4d mtxProjToUser = RvTransformations.getInverse(mtxUserToProjMotor);
		// VSZ and plugin formats also receive the motor-to-real conversion here; only MSZ, or an
		// explicit request for motor axes, skips it.
		if (formatGroup != GroupFileFormat.MSZ && !m_cbExportInMotor.isSelected()) {
			// Except for MSZ, convert the result to real coordinates unless
			// the export in motor axes was requested.
			mtxProjToUser = RvMatrixTransformation.prod(new Matrices.Mat4d[] { RvTransformations.getMatMotor2Real(),
					mtxProjToUser });
		}

		// Only the plugin branches change this flag; the other branches record failures directly
		// in result.
		boolean bPluginOk = true;
		if (formatGroup == null) {
			bPluginOk = exportFormatPlugin(format, fileToSave, mtxProjToUser);
		} else {
			switch (formatGroup) {
			case VSZ: // fall through
			case MSZ:
				// exportMSZ returns a fresh ExportResult that replaces the incoming one together
				// with its notification.
				result = exportMSZ(m_elemToExport, msConfig, fileToSave, tempFolder, formatGroup, mtxProjToUser);
				break;
			case OBJ: // fall through
			case XML: // fall through
			case CSV: // fall through
			case RVM: // fall through
				if (!format.write(fileToSave, m_elemToExport, null, mtxProjToUser)) {
					result.getNotif().addError("Failed to export " + format.getName());
					result.setState(RvDEItemGroup.SharedStatus.ERROR);
				}
				break;
			case EDF_DIPDE:
				if (!exportDIPDE(fileToSave, m_elemToExport)) {
					result.getNotif().addError("Failed to export DIPDE");
					result.setState(RvDEItemGroup.SharedStatus.ERROR);
				}
				break;
			case DATAL:
				// The full-path checkbox, enabled only for DATAL by checkTransformable, is passed
				// through to the writer.
				RvUtilFormat.exportDATAL(fileToSave, m_elemToExport, mtxProjToUser, m_cbExportFullPath.isSelected());
				break;
			// Any other GroupFileFormat constant is exported through the generic plugin write
			// path.
			default:
				bPluginOk = exportFormatPlugin(formatGroup, fileToSave, mtxProjToUser);
			}
		}
		if (!bPluginOk) {
			result.getNotif().addError("Failed to export " + format.getName());
			result.setState(RvDEItemGroup.SharedStatus.ERROR);
		}
		return result;
	}

	/**
	 * Items are grouped by type once and written as TXT and then CSV, followed by Circe and macro
	 * output when their checkboxes are ticked. The first failing step returns false and skips the
	 * rest. pathParent is the path chosen in the file chooser.
	 */
	protected boolean exportDIPDE(File pathParent, RvDEElement elemToExport) {
		// items grouped by type
		Map<String, List<RvDEItem>> mapItems = RvUtilFormat.getMapItemsPerType(elemToExport);
		if (!RvUtilFormat.exportGroupTXT(pathParent.toPath(), mapItems)) {
			return false;
		}

		if (!RvUtilFormat.exportGroupCSV(pathParent.toPath(), mapItems)) {
			return false;
		}

		if (m_cbCirce.isSelected() && !RvUtilFormat.exportGroupCirce(pathParent.toPath(), mapItems)) {
			return false;
		}

		if (m_cbMacro.isSelected() && !RvUtilFormat.exportGroupMacro(pathParent, m_fileExe.toPath())) {
			return false;
		}
		return true;
	}

	/**
	 * Returning FILE_EMPTY instead of null lets callers call exists, getName and toPath without
	 * null checks.
	 */
	@NotNull
	private File getMacroExe(RvProject proj) {
		Path macroExportExe = getSystemConf().getMacroExportExe(proj);
		return macroExportExe == null ? RvUtilFile.FILE_EMPTY : macroExportExe.toFile();

	}

	/**
	 * Packages the element into an MSZ or VSZ archive through RvExportOperation, with progress
	 * shown in a modal progress dialog and reported to a new notification. Version choice:
	 * compatibility ticked gives v1.1, otherwise VSZ gives v1.2, and plain MSZ uses the current
	 * MSB file version.
	 */
	private ExportResult exportMSZ(RvDEElement elemToExport, MySurveyConfiguration msConfig, File fileToSave,
			File tempFolder, GroupFileFormat selectedCADFormatEnum, Matrices.Mat4d mtxExport) {
		// Returns null for a null element; the only caller passes m_elemToExport, which the
		// constructor guarantees is set.
		if (elemToExport == null) {
			return null;
		}
		IRvProject project = elemToExport.getRelatedProject();
		if (tempFolder != null) {
			Rvlog.logger.info("using TEMP folder: " + tempFolder.getAbsolutePath());
		}
		String msg;
		msg = "<html>" + "Export de '" + elemToExport.name() + "'<br>" + "dans le fichier :"
				+ "<p font size='2' face='verdana'>" + fileToSave.toString() + "</p>" + "</html>";

		if (m_progressdialog == null) {
			m_progressdialog = new RvProgressDialog(this, ModalityType.APPLICATION_MODAL, msg, true, true, "");
		}
		m_progressdialog.setLocationRelativeTo(this);

		m_progressdialog.setLabelMessage(msg);
		// Forwards each progress percentage and message from the export operation to the progress
		// dialog.
		BiConsumer<Float, String> progressHandler = (percent, message) -> {
			m_progressdialog.setProgress(percent);
			m_progressdialog.setAdditionalInfo(message);
		};

		// version selection
		boolean bCompatibility = m_cbMSZCompatibility.isSelected();
		boolean bExportAttachedFiles = m_cbExportAttachedFiles.isSelected();
		String internalfileFormat = "MSB";
		String versionId = RvSystemDef.get_Version_File_MSB();
		if (bCompatibility) {
			versionId = "v1.1";
		} else if (selectedCADFormatEnum == GroupFileFormat.VSZ) {
			versionId = "v1.2";
		}
		String internalFormat = null;
		String shareAsUser = msConfig.get_SHAREASUSER();
		Date currentDate = Calendar.getInstance().getTime();
		// Build date, release version and database version are joined with "::".
		String softVersion = MySurvey_versionInfo.getMySurveyVersionDate() + "::"
				+ MySurvey_versionInfo.getMySurveyVersion() + "::" + RvSystemDef.get_Version_Database();
		// bForVR marks the VSZ variant of the same archive export.
		boolean bForVR = selectedCADFormatEnum == GroupFileFormat.VSZ;
		RvExportOperation op = new RvExportOperation(elemToExport, msConfig, fileToSave, tempFolder, project,
				progressHandler, bExportAttachedFiles, internalfileFormat, versionId, internalFormat, shareAsUser,
				currentDate, softVersion, bForVR, mtxExport);

		// The notification is created before export so the operation can report into it; after
		// finish, any recorded error makes the result ERROR and otherwise FILEOK.
		op.notif = (IRvNotifProgress) RvAppState.getCurrent().getNotificationManager()
				.createAndAddNotification(RvTranslation.getString("Export MSZ"), 0);
		op.export();

		op.notif.setTitle(RvTranslation.getString("Export_Dialog.ttc.Exporter"));
		op.notif.addInfo(RvTranslation.getString("Export_Dialog.ttc.ExportTermine", op.destination.toString()));
		// finish + read state
		op.notif.finish();

		ExportResult res = new ExportResult();
		res.setNotif(op.notif);
		if (op.notif.hasErrors()) {
			res.setState(RvDEItemGroup.SharedStatus.ERROR);
		} else {
			res.setState(RvDEItemGroup.SharedStatus.FILEOK);
		}
		return res;
	}

	/**
	 * Composes, in the order listed, the destination system's common-to-inner matrix, the optional
	 * displacement from getOptionalTransform and the project's data-to-common matrix.
	 */
	private Matrices.Mat4d getDataToCS(IRvCoordinateSystem csDest) {
		IRvProject project = m_elemToExport.getRelatedProject();
		Matrices.Mat4d matDataToCommon = project != null ? project.getMatDataToCommon(false) : null;

		Matrices.Mat4d mtxOptionalCommonMotor = getOptionalTransform();
		return RvMatrixTransformation.prod(new Matrices.Mat4d[] { csDest.getCommonToInner(), mtxOptionalCommonMotor,
				matDataToCommon });
	}

	/**
	 * Each displacement field is read only if RvUtilParsing.isNumeric accepts it, otherwise 0. The
	 * vector becomes the translation of an identity matrix in real axes, which is then converted
	 * to motor axes.
	 */
	private Matrices.Mat4d getOptionalTransform() {

		// Translation for the optional transform (in Common)
		Vectors.Vector3d translationInCommonReal = new Vectors.Vector3d();
		translationInCommonReal.x = RvUtilParsing.isNumeric(m_tfDecalageX.getText())
				? Double.parseDouble(m_tfDecalageX.getText())
				: 0d;
		translationInCommonReal.y = RvUtilParsing.isNumeric(m_tfDecalageY.getText())
				? Double.parseDouble(m_tfDecalageY.getText())
				: 0d;
		translationInCommonReal.z = RvUtilParsing.isNumeric(m_tfDecalageZ.getText())
				? Double.parseDouble(m_tfDecalageZ.getText())
				: 0d;

		// Get the matrix for the optional transform (in Common)
		Matrices.Mat4d matrixToApplyInCommonReal = RvMatrixTransformation.getIdentity4d();
		matrixToApplyInCommonReal.setTranslation(translationInCommonReal);
		// to Motor
		return RvTransformations.realInOutToMotorInOut(matrixToApplyInCommonReal);
	}

	/**
	 * Writes through the format's own writer and collects its messages. NULL_FILE_FORMAT is only
	 * logged, and the method still returns true for it; a write that returns false yields false.
	 */
	private boolean exportFormatPlugin(IFileFormat selectedCADFormat, File fileToSave, Matrices.Mat4d mtxProjToUserMotor) {
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		RvMessageManager msgmgr = new RvMessageManager();
		boolean bWriteOk = true;
		if (selectedCADFormat == IFileFormat.NULL_FILE_FORMAT) {
			Rvlog.logger.error("The file format was NULL!");
		} else if (selectedCADFormat.write(fileToSave, m_elemToExport, msgmgr, mtxProjToUserMotor)) {
			Rvlog.logger.debug("The file format " + selectedCADFormat + " succeeded!");
		} else {
			Rvlog.logger.error("The file format " + selectedCADFormat + " failed!");
			bWriteOk = false;
		}

		// Messages filed under "SKIPPED_ITEM" are joined into one hovering notification whose
		// title carries their count.
		List<String> messages = msgmgr.getMessages("SKIPPED_ITEM");
		if (!RvUtil.isNullOrEmpty(messages)) {
			RvNotificationsManager notificationManager = appState.getNotificationManager();
			NotifMessage notif = new NotifMessage(notificationManager);
			notif.setText(String.join("\n", messages));
			notif.setTitle(String.format(Translation.getString("Dialog_Export.ttc.objectreport"), messages.size()));
			notificationManager.addNotification(notif);
			notificationManager.makeNotificationHover(notif);
		}
		return bWriteOk;
	}

	/**
	 * Ask the user for a location in the file system.
	 * 
	 * @param dirExport
	 *            preselected folder where dialog will start
	 * @param sFileName
	 *            preselected file name (optional). May be null / empty
	 * @param fmt
	 *            the file format (optional). If it needs a subfolder
	 *            ({@link IFileFormat#needsSubfolder()}) the user will be asked
	 *            for a folder. Otherwise, if null, no dialog is shown and null
	 *            is returned.
	 * @return the chosen file, or null if nothing was chosen
	 */
	protected @Nullable
	File promptForExportLocation(@NotNull Path dirExport, @Nullable String sFileName, @Nullable IFileFormat fmt) {

		// The folder case is tested before the null check, so a format that needs a subfolder
		// always gets a folder prompt with an empty extension. A null format returns null without
		// showing anything.
		boolean bFolder = fmt != null && fmt.needsSubfolder();
		IRvFileExt.RvFileExt chosenExtension;
		final FileChooser.ExtensionFilter filter;
		if (bFolder) {
			// a folder is requested: use an empty extension
			chosenExtension = IRvFileExt.RvFileExt.EMPTY;
			List<String> vExts = new ArrayList<>();
			vExts.add("");
			filter = IFileChooser.createFilterFX(new RvTranslation("MySurveySplashScreen.ttc.lblUserFolder"), vExts);
		} else if (fmt == null) {
			return null;
		} else {
			chosenExtension = fmt.getExtensionMain();
			filter = fmt.createFilterFX(false);
		}
		// The chooser offers the format's own filter plus the catch-all filter added by
		// FileFormatStyle, with the format filter preselected.
		List<FileChooser.ExtensionFilter> vFilters = new ArrayList<>();
		vFilters.add(filter);
		FileFormatStyle.addFilterAll(vFilters);
		IFileChooser.FileSelectionResult res = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.SAVE_ONE,
				dirExport.toFile(), sFileName, vFilters, filter, new RvTranslation("Export_Dialog.ttc.ChoixNomFichier"));
		if (!res.isValid()) {
			return null;
		}
		// The format's main extension is ensured on the chosen file; for folders the empty
		// extension is used.
		return chosenExtension.ensureAppend(res.getFile(), true);
	}

	/**
	 *
	 * @param project
	 * @return the last export path used for this project in the current
	 *         session, or the default export folder otherwise.
	 */
	public static Path getSuggestedExportFolder(IRvProject project) {
		// The default folder is computed once per project per session through computeIfAbsent.
		// Existence is checked on every call and only logged as a warning if the folder cannot be
		// created.
		RvConfiguration config = MySurveyConfiguration.getcurrent();
		Path path = s_lastUsedExportFolders.computeIfAbsent(project, (proj) -> createDefaultExportFolder(project, config));
		if (!RvUtilFile.ensureFolderExists(path, false)) {
			Rvlog.logger.warn("error trying to export to " + path + " : folder couldn't be created");
		}
		return path;
	}

	/**
	 * Uses the configured export folder for the project, creating it if needed. If creation fails
	 * it logs, shows a warning dialog and falls back to the project's computed user path.
	 */
	private static Path createDefaultExportFolder(IRvProject project, RvConfiguration config) {
		File defaultFolderfile = config.get_EXPORTFOLDER_PATH(project).toFile();
		if (!defaultFolderfile.exists() && !defaultFolderfile.mkdirs()) {
			String errorMessage = "Impossible de cr\u00e9er le dossier par d\u00e9faut pour les Exports : "
					+ defaultFolderfile.getAbsolutePath();
			Rvlog.logger.error(errorMessage);
			errorMessage = "Impossible de cr\u00e9er le dossier par d\u00e9faut pour les Exports : \n"
					+ defaultFolderfile.getAbsolutePath();
			JOptionPane.showMessageDialog(null, errorMessage, "Cr\u00e9ation de dossier", JOptionPane.WARNING_MESSAGE);
			return config.get_COMPUTED_USER_PATH(project, false);
		}
		return defaultFolderfile.toPath();
	}

	/**
	 * For folder exports the directory is emptied or created through ensureEmptyDirectory; on
	 * failure an error dialog explains that the export is cancelled and false is returned. File
	 * exports always return true.
	 */
	private boolean confirmExportLocationifExist(Component parent, File fileToSave, boolean isFolder) {
		boolean bSuccess = false;
		if (isFolder) {
			// ensure empty folder:
			// - empty existing folder if possible
			// - create folder if it does not exist
			bSuccess = RvUtilFile.ensureEmptyDirectory(fileToSave.toPath(), true, this);

			if (!bSuccess) {
				String str = Translation.getString("Export_Dialog.ttc.ErreurDossier") + "\n" + fileToSave + "\n"
						+ Translation.getString("Export_Dialog.ttc.OperationExportAnnulee");
				JOptionPane.showMessageDialog(parent, str,
						Translation.getString("Export_Dialog.ttc.OperationExportAnnulee"), JOptionPane.ERROR_MESSAGE);
			}
			return bSuccess;
		} else {
			return true;
		}
	}

	private void cancelDialog() {
		dispose();
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		return true;
	}

	// ----------------------
	// a renderer for combo boxes
	// ----------------------

	class IndentedRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			// Every entry is drawn bold with a 10 px left indent; formats that cannot be exported
			// switch to light-grey italic so they stay visible but read as unavailable.
			JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			lbl.setBorder(BorderFactory.createEmptyBorder(1, 10, 2, 2));
			Font fontBold = new Font("Tahoma", Font.BOLD, 11);
			lbl.setFont(fontBold);

			if (value instanceof IFileFormat) {
				IFileFormat fmt = (IFileFormat) value;
				if (!fmt.isExportAvailable()) {
					Font fontItalic = new Font("Tahoma", Font.ITALIC, 11);
					lbl.setFont(fontItalic);
					lbl.setForeground(Color.LIGHT_GRAY);
				}
			}
			return lbl;
		}
	}

	class ComboCellRenderer implements ListCellRenderer {

		/**
		 * The delegate supplies default selection colours and background, and the fields below
		 * override font, foreground, icon and text.
		 */
		protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			Font theFont = null;
			Color theForeground = null;
			Icon theIcon = null;
			String theText = null;

			JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);

			// An entry given as an Object array must hold a Font, Color, Icon and String in that
			// order; any other value is drawn with the list's font and colour and empty text.
			if (value instanceof Object[]) {
				Object[] values = (Object[]) value;
				theFont = (Font) values[0];
				theForeground = (Color) values[1];
				theIcon = (Icon) values[2];
				theText = (String) values[3];
			} else {
				theFont = list.getFont();
				theForeground = list.getForeground();
				theText = "";
			}

			// The foreground is replaced only for unselected rows, so the selection colours from
			// the delegate stay readable.
			if (!isSelected) {
				renderer.setForeground(theForeground);
			}

			if (theIcon != null) {
				renderer.setIcon(theIcon);
			}
			renderer.setText(theText);
			renderer.setFont(theFont);

			return renderer;
		}
	}

}
