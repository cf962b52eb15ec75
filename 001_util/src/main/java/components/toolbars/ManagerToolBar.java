/*
 * Builds the project-management toolbar, whose buttons save, publish and reload a project, import
 * and export CSV data, and start two external tools. The constructor stores the non-null project
 * and then calls create, which adds the buttons in a fixed order. Feature flags, the app state or
 * a missing site-structure root can skip some of them. Every listener works on m_project. The
 * export and external-tool buttons capture values computed while the toolbar is built, so those
 * values change only when reCreate rebuilds the toolbar.
 */
package components.toolbars;

import app.RvInterface;
import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;

import converter.MySurveyImportParameters;

import inout.Export_import_Objects;

import io.files.GroupFileFormat;

import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JToolBar;

import main.MySurvey_Core;

import rv3D.NotNull;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.gen.RvUtil;
import util.orga.Feature;

public class ManagerToolBar extends MsToolBar
{
	private static final long	serialVersionUID	= 1L;

	private JButton				m_btnSave;
	private JButton				m_btnPublish;
	private JButton				m_btnReloadSS;
	private JButton				m_btnReloadPC;
	private JButton				m_btnImportCSV;
	private JButton				m_btnExportCSV;
	private JButton				m_btnConvTool;
	private JButton				m_btnCreatePC;

	// Default project must be not null.
	@NotNull
	private RvProject			m_project;

	public ManagerToolBar(MySurvey_Core core, int orientation, RvProject project)
	{
		super(core, orientation);
		m_project = Objects.requireNonNull(project);
		// create runs last so that m_project is already set when the export button looks up the
		// site structure and when the listeners capture it.
		create();
	}

	@Override
	public final boolean create()
	{
		addButtonSave();
		addButtonPublish();
		addButtonReloadSS();
		addButtonReloadPC();
		addButtonImportCSV();
		addButtonExportPovCSV();
		addButtonConversionTool();
		addButtonCreationPC();
		return true;
	}

	private void addButtonSave()
	{
		// Save button
		List<String> iconStates = ButtonFeatures.createIconStates("managerSave-64.png");
		m_btnSave = ButtonFeatures.createButton(
			RvTranslation.EMPTY,
			iconStates,
			getPathIcons(),
			null,
			null,
			new RvTranslation("System.Edit_Button.ttc.MANAGER_SAVE"),
			getCurrentIconSize());

		m_btnSave.addActionListener(e ->
		{
			RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerSaveSiteStructure");
			// The project manager is looked up at click time, so the save goes to whichever
			// manager is current then, with this toolbar's project and the translated text.
			RvProjectManager.getCurrent().saveSiteTask(m_project, tText);
		});
		this.add(m_btnSave);
	}

	private void addButtonPublish()
	{
		// Publish button
		List<String> iconStates = ButtonFeatures.createIconStates("managerImportFolder-64.png");
		m_btnPublish = ButtonFeatures.createButton(
			RvTranslation.EMPTY,
			iconStates,
			getPathIcons(),
			null,
			null,
			new RvTranslation("System.Edit_Button.ttc.MANAGER_PUBLISH"),
			getCurrentIconSize());

		m_btnPublish.addActionListener(e ->
		{
			RvProjectManager.getCurrent().publishTask(m_project);
		});
		this.add(m_btnPublish);
	}

	private void addButtonReloadSS()
	{
		// Only built when the MSCREATOR feature is available; otherwise nothing is added and
		// m_btnReloadSS stays unset.
		if(!util.orga.Feature.MSCREATOR.isAvailable())
			return;

		//Reload site structure file
		List<String> iconStates = ButtonFeatures.createIconStates("icons/toolbar/refresh_structure.png");
		m_btnReloadSS = ButtonFeatures.createButton(
			RvTranslation.EMPTY,
			iconStates,
			"",
			null,
			null,
			new RvTranslation("ContextualMenuManager.ttc.reloadSiteStructure"),
			getCurrentIconSize());

		m_btnReloadSS.addActionListener(e ->
		{
			RvSiteStructureNode.reloadSiteStructureFile(m_project);
		});
		this.add(m_btnReloadSS);
	}

	private void addButtonReloadPC()
	{
		RvAppState as = RvAppState.getCurrent();
		// Shown in editor mode or when MSCREATOR is available; if there is no app state at build
		// time, no button is added.
		if(as != null && (as.getEditorMode() || util.orga.Feature.MSCREATOR.isAvailable()))
		{
			//Reload octree
			List<String> iconStates = ButtonFeatures.createIconStates("icons/toolbar/refresh_pointcloud.png");
			m_btnReloadSS = ButtonFeatures.createButton(
				RvTranslation.EMPTY,
				iconStates,
				"",
				null,
				null,
				new RvTranslation("ContextualMenuManager.ttc.reloadOctree"),
				getCurrentIconSize());

			m_btnReloadSS.addActionListener(e ->
			{
				m_project.reloadPointCloud();
			});
			this.add(m_btnReloadSS);
		}
	}

	private void addButtonImportCSV()
	{
		this.add(new JToolBar.Separator());
		// Import CSV button
		List<String> iconStates = ButtonFeatures.createIconStates("managerImportCSV-64.png");
		m_btnImportCSV = ButtonFeatures.createButton(
			RvTranslation.EMPTY,
			iconStates,
			getPathIcons(),
			null,
			null,
			new RvTranslation("System.Edit_Button.ttc.MANAGER_IMPORT_CSV"),
			getCurrentIconSize());

		m_btnImportCSV.addActionListener(e ->
		{
			// The CSV importer is fetched or created on each click and then shown through the app
			// state.
			RvInterface importer = m_project.getOrCreateCSVImporter();
			getAppState().showInterface(importer);
		});
		this.add(m_btnImportCSV);
	}

	private void addButtonExportPovCSV()
	{
		// Looked up once at build time. With no operational root no export button is added, and
		// the listener keeps this node until the toolbar is rebuilt.
		RvSiteStructureNode nodeProj = m_project.getSiteStructure().operationalRoot();
		if(nodeProj == null)
			return;

		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.handlerExportCSV");
		List<String> iconStates = ButtonFeatures.createIconStates("icons/toolbar/managerExportCSV");
		m_btnExportCSV = ButtonFeatures.createButton(
				RvTranslation.EMPTY,
				iconStates,
				getPathIcons(),
				null,
				null,
				tr,
				getCurrentIconSize());

		m_btnExportCSV.addActionListener(e -> exportPovsRecursively(nodeProj, tr));
		this.add(m_btnExportCSV);
	}

	private void addButtonCreationPC()
	{
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.launch.SiocGenerator");
		List<String> iconStates = ButtonFeatures.createIconStates("icons/import_cloud");
		m_btnCreatePC = ButtonFeatures.createButton(
			RvTranslation.EMPTY,
			iconStates,
			"",
			null,
			null,
			tr,
			getCurrentIconSize());

		// Both folders are resolved once at build time under the project data directory. They are
		// passed to the generator as the input-folder and output-folder arguments, each after its
		// parameter key.
		String structurePath = m_project != null ? m_project.getProjectDataDir(false).resolve("STRUCTURE").toAbsolutePath().toString() : "";
		String siocPath = m_project != null ? m_project.getProjectDataDir(false).resolve("SIOC").toAbsolutePath().toString() : "";

		m_btnCreatePC.addActionListener(e -> RvUtil.launchExternalApp(
				"MySurvey_SIOCGenerator.exe",
				MySurveyImportParameters.FOLDER_INPUT_PATH.defaultKey(),
				structurePath,
				MySurveyImportParameters.FOLDER_OUTPUT_PATH.defaultKey(),
				siocPath));

		// Disabled in the development environment and whenever MSCREATOR_SCAN is unavailable; it
		// is still added, so it shows greyed out.
		m_btnCreatePC.setEnabled(!RvDebug.isDevelopmentEnvironment() && Feature.MSCREATOR_SCAN.isAvailable());
		this.add(m_btnCreatePC);
	}

	private void addButtonConversionTool()
	{
		this.add(new JToolBar.Separator());
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.launch.MSImport");
		List<String> iconStates = ButtonFeatures.createIconStates("icons/mySurvey_import");
		m_btnConvTool = ButtonFeatures.createButton(
			RvTranslation.EMPTY,
			iconStates,
			"",
			null,
			null,
			tr,
			getCurrentIconSize());

		// Fixed at build time and passed to the import tool after the output-folder key.
		String projectPath = m_project != null ? m_project.getProjectDataDir(true).toAbsolutePath().toString() : "";
		m_btnConvTool.addActionListener(e -> RvUtil.launchExternalApp("MySurvey_Import.exe", MySurveyImportParameters.FOLDER_OUTPUT_PATH.defaultKey(), projectPath));
		m_btnConvTool.setEnabled(!RvDebug.isDevelopmentEnvironment() && Feature.MSCREATOR_SCAN.isAvailable());

		this.add(m_btnConvTool);
	}

	/**
	 * Static, so callers can export without a toolbar instance; it delegates to the shared
	 * exporter with the CSV group format, the start node and the translated text.
	 */
	public static void exportPovsRecursively(RvSiteStructureNode nodeProj, RvTranslation tr)
	{
		Export_import_Objects.exportPovsRecursively(GroupFileFormat.CSV, nodeProj, tr);
	}
}
