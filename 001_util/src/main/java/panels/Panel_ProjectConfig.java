/*
 * Shows a project's three configuration sections as editable property tables stacked in one
 * scrolling column, each under a heading label. The constructor builds a table and label per model
 * from getPropertyList, and setProject later loads each section from disk and binds it to its
 * model. The labels read the model's current data at layout time, so headings follow whatever
 * section setProject binds.
 */
package panels;

import admin.DataHelper;
import admin.MySurveyAdminConfiguration;

import app.project.MySurveyProject;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import projectlist.MySurveyAdminProject;

import syvaNia.PropertyEntry;
import syvaNia.PropertyListModel;

public class Panel_ProjectConfig extends JScrollPane {

	private static final long serialVersionUID = 1L;
	private JTextField tf_newUserName;
	private boolean isChangeInitiator = false;
	private boolean SomeOptionshaveChanged = false;
	/**
	 * Overwritten on each loop pass in the constructor, so it ends up holding the table of the
	 * last model, the system one.
	 */
	private PropertyListModel.Table tableConfig;
	private PropertyListModel tablemodelProject = new PropertyListModel();
	private PropertyListModel tablemodelGraphical = new PropertyListModel();
	private PropertyListModel tablemodelSystem = new PropertyListModel();
	@SuppressWarnings("unused")
	private TableRowSorter<TableModel> sorterUsers;
	private PropertyEntry.Section m_config;


	public PropertyListModel[] getPropertyList() {
		// The array order fixes the on-screen order: project, then graphical, then system. Each
		// call builds a new array over the same model instances.
		PropertyListModel[] ret= {tablemodelProject,tablemodelGraphical,tablemodelSystem};
		return ret;
	}

	public Panel_ProjectConfig()
	{




		tablemodelProject.setNameEditable(true);
		tablemodelGraphical.setNameEditable(true);
		tablemodelSystem.setNameEditable(true);



		final JPanel panel_Users = new JPanel();
		panel_Users.setLayout(new MigLayout("flowy", "grow", "[grow]"));

		Dimension minHeight = new Dimension(Integer.MAX_VALUE,25);

		for(final PropertyListModel list : getPropertyList())
		{
			tableConfig = list.createTable();
			tableConfig.setEditable(true,true,true,true);
			JScrollPane scrollPane = new JScrollPane(tableConfig);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

			final JLabel label = new JLabel()
			{
				// Recomputing the text on every layout lets a section bound after construction
				// show its name without rebuilding the panel; while the model has no data the
				// heading stays blank.
				@Override
				public void doLayout() {
					if(list.data()!=null)
						this.setText("<html><body><center><H1>"+list.data().getName());
					else
						this.setText("");
					super.doLayout();

				}
			};
			label.setAlignmentX(Component.CENTER_ALIGNMENT);		
			panel_Users.add(label, "grow");		
			panel_Users.add(scrollPane, "grow");
		}


		setViewportView(new JScrollPane(panel_Users));		
	}

	public void setProject(MySurveyProject project,MySurveyAdminConfiguration adminConfig) {
		if(project!=null)
		{
			m_config = new PropertyEntry.Section(project.getProjectID(true));	

			// The administered project's own DATA folder, not the admin folder's.
			Path dataFolder = (project instanceof MySurveyAdminProject adminProject && adminProject.getRealProject() != null ? adminProject.getRealProject() : project).getPathData();
			Path adminFolder = DataHelper.getAdminFolderForProject(null,adminConfig, project).toPath();


			PropertyEntry.Section theSection;

			// Lookup order is the admin folder first, then the project's data folder. If neither
			// has the file, an empty section named after the file is used so the table still gets
			// a source. Example: with no admin project.conf but a data one present, the data copy
			// is loaded.
			File configFile = adminFolder.resolve("project.conf").toFile();
			if(!configFile.exists())
			{
				configFile = dataFolder.resolve("project.conf").toFile();
			}

			if(configFile.exists())	
				theSection = DataHelper.importFromFile(configFile);
			else
				theSection = new PropertyEntry.Section("project.conf");
			// m_config gathers all three sections under a section named by the project ID.
			m_config.add( theSection);

			tablemodelProject.setSourceSection(theSection);



			configFile = adminFolder.resolve("system.conf").toFile();
			if(!configFile.exists())	configFile = dataFolder.resolve("system.conf").toFile();
			if(configFile.exists())
				theSection = DataHelper.importFromFile(configFile);
			else
				theSection = new PropertyEntry.Section("system.conf");
			m_config.add( theSection);

			tablemodelSystem.setSourceSection(theSection);

			configFile = adminFolder.resolve("graphical.conf").toFile();
			if(!configFile.exists())	configFile = dataFolder.resolve("graphical.conf").toFile();
			if(configFile.exists())
				theSection = DataHelper.importFromFile(configFile);
			else
				theSection = new PropertyEntry.Section("graphical.conf");
			m_config.add( theSection);

			tablemodelGraphical.setSourceSection(theSection);

		}
		else
			m_config = new PropertyEntry.Section("EMPTY");

	}
}
