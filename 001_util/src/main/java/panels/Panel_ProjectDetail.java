/*
 * Shows one survey project's properties as labelled text fields and lets the user edit them, open
 * its source folder or start the configured program on it. updateFields stores the software
 * configuration and the project, then fills each LabeledTextField through the project's getter
 * selected by that field's getMethodName. updateProjectFromFields writes field text back through
 * the matching setters. The launch button and cancelAllmodifications both read the configuration
 * and project stored by the last updateFields call that had a non-null project, so that call must
 * come first. Both load and save empty modifiedComponentList, which isSomethingModified reports
 * on.
 */
package panels;

import app.project.MySurveyProject;

import components.pathPanel.SystemFolderPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import projectlist.MySurveyAdminProject;

import system.MySurveyConfiguration;

import util.HyperPath;
import util.RvTranslation;
import util.Rv_DefaultColors;
import util.resource.Rv_Resourceloader;

/**
 * Property fields are added directly to this panel, so that the loops over getComponents in the
 * load, save and enable methods can find them.
 */
public class Panel_ProjectDetail extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	//
	// Variables
	//
	
	private MySurveyAdminProject currentproject = null;

	/**
	 * Holds names of modified components. isSomethingModified reports true whenever it is
	 * non-empty, and each load or save empties it.
	 */
	public List<String> modifiedComponentList = new ArrayList<String>();
	
	// propriétés de la base de donnée du projet
	public LabeledTextField lf_ProjectID;
	/**
	 * Both ID fields use the small font, unlike the other property fields.
	 */
	public LabeledTextField field_parentProjectID;

	JButton btn_OpenCurrentProjectFolder;

	public JLabel lb_currentLocationState;
	
	/**
	 * Stays null until updateFields is called with a non-null project; the launch button reads it
	 * at click time.
	 */
	private MySurveyConfiguration mySurveyLastUsedSoftwareConfig;
	public SystemFolderPanel sourceFolder;

	/**
	 * Read once when the panel is constructed and passed to the SystemFolderPanel; it is not
	 * refreshed if the panel is later moved to another parent.
	 */
	private Container parentContainer = this.getParent();
	public JButton btn_launchMySurvey;

	/** The software configuration given to updateFields: it names the program the launch button starts. */
	public MySurveyConfiguration getSoftwareConfig() { return mySurveyLastUsedSoftwareConfig; }

	//
	// Methods
	//

    public Panel_ProjectDetail()
    {
    	// Label width for fields in the left column (column 0); labelWidthRight is for fields
    	// starting in column 1.
    	int labelWidth = 105;
    	int labelWidthRight = 90;
        final Font fieldFont = new Font("Arial", Font.BOLD, 14);
        final Font fieldSmallFont = new Font("Arial", Font.BOLD, 10);
        
		// Four columns, the last fixed at 45px. Component constraints read "cell column row [spanX
		// spanY]", so "cell 0 1 2 1" means column 0, row 1, two columns wide.
		setLayout(new MigLayout("ins 0",
									"[100px:n,grow][100px:n,grow][60px:n][45.00px:45px:45px,grow]",
									"[10px:n][][][15px:n][][][][][10px:n][][][][][][grow][][][][]"));
		
        lf_ProjectID = new LabeledTextField("ProjectID","ID de projet","","",labelWidth, fieldSmallFont, true, true,LabeledTextField.FieldType.TEXT);
        add(lf_ProjectID, "cell 0 1 2 1,grow");
		
        field_parentProjectID = new LabeledTextField("ParentProjectID","Projet racine","","Projet d'origine (racine)",labelWidth, fieldSmallFont, true, false,LabeledTextField.FieldType.TEXT);
        add(field_parentProjectID, "cell 0 2 2 1,grow");

        btn_launchMySurvey = new JButton("MySurvey");
        btn_launchMySurvey.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Path and file name are joined without a separator, so the application path must
				// already end with one, e.g. "/opt/tool/" + "run" gives "/opt/tool/run".
				String EXEfileName = mySurveyLastUsedSoftwareConfig.get_APPLICATION_PATH() + mySurveyLastUsedSoftwareConfig.get_APPLICATIONFILENAME();
		        File testExeFile = new File(EXEfileName);
		        // If the executable is not found, the click does nothing and shows no message.
		        if(testExeFile.exists()) {
		            // lance MySurvey sur le dossier source du projet
		            final String folderPath = sourceFolder.get_selectedPath().toString();

					// Starting the process on its own thread keeps the event thread free; the
					// process is never waited on and its output is not read.
					Thread thread = new Thread(new Runnable() {
			            @Override
			            public void run() {
                            try {
                                // The program receives two arguments: the word "project" and the
                                // source folder path.
                                ProcessBuilder process = new ProcessBuilder(EXEfileName, "project", folderPath);

                                
                                process.start();
                            } catch (IOException e) {
                                // A start failure is only printed to the error stream, never shown
                                // to the user.
                                e.printStackTrace();
                            }
			            }
			        });
			        
			        thread.start();
				}
			}
		});
        btn_launchMySurvey.setIconTextGap(10);
        btn_launchMySurvey.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/logo16.png")));
        // Spans columns 2 and 3 over rows 1 and 2, beside the two ID fields.
        add(btn_launchMySurvey, "cell 2 1 2 2,grow");
        
        // Kept as locals: later code reaches these fields only by scanning the panel's components.
        LabeledTextField tf_ProjectName = new LabeledTextField("Name","Nom du projet","","nom du projet",labelWidth, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(tf_ProjectName, "flowx,cell 0 4,growx");
        
        LabeledTextField tf_ProjectSiteOwner = new LabeledTextField("Siteowner","Exploitant","","Exploitant",labelWidthRight, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(tf_ProjectSiteOwner, "cell 1 4 3 1,grow");
        
        LabeledTextField tf_description = new LabeledTextField("Description","Description","","Description",labelWidth, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        // The description spans rows 5 to 7 in column 0, matching the height of the site, zone and
        // level fields on the right.
        add(tf_description, "cell 0 5 1 3,grow");
        
        LabeledTextField tf_Site = new LabeledTextField("Sitename","Nom du site","","nom du site",labelWidthRight, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(tf_Site, "cell 1 5 3 1,grow");
        
        LabeledTextField tf_Zone = new LabeledTextField("SiteAreaName","Zone/bâtiment","","Zone/bâtiment",labelWidthRight, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(tf_Zone, "cell 1 6 3 1,grow");
        
        LabeledTextField tf_palier = new LabeledTextField("SitePalier","Palier","","Palier",labelWidthRight, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(tf_palier, "cell 1 7 3 1,grow");
        
        LabeledTextField tf_projectOwner = new LabeledTextField("ProjectOwner","Prestataire","","Prestataire",labelWidth, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(tf_projectOwner, "cell 0 9,grow");
        
        LabeledTextField tf_prestataire = new LabeledTextField("SurveyorName","Géomètre","","Géomètre",labelWidth, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(tf_prestataire, "cell 0 10,grow");
        
        LabeledTextField field_stations = new LabeledTextField("Stations","Stations Scans","","Nombre de stations Scan",labelWidthRight, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(field_stations, "cell 1 10 3 1,grow");
        
        LabeledTextField field_SurveyDate = new LabeledTextField("SurveyDate","Date de relevés","","Date de relevés",labelWidth, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(field_SurveyDate, "cell 0 11,grow");
        
        LabeledTextField field_photos = new LabeledTextField("PhotosUHD","Stations photos","","Nombre de panoramiques Photo",labelWidthRight, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(field_photos, "cell 1 11 3 1,grow");
        
        LabeledTextField field_producer = new LabeledTextField("Producer","Créateur mySurvey","","Créateur mySurvey",labelWidth, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(field_producer, "cell 0 12,grow");
        
        LabeledTextField field_productionDate = new LabeledTextField("ProductionDate","Créé le","","Date de production",labelWidthRight, fieldFont, false, false,LabeledTextField.FieldType.TEXT);
        add(field_productionDate, "cell 1 12 3 1,grow");
        
        // Same font values as fieldFont, built as a new instance.
        LabeledTextField tf_modifiedOrigin = new LabeledTextField("ModifiedOrigin","Modifié par","","Dernière modification par",labelWidth, new Font("Arial", Font.BOLD, 14), false, false,LabeledTextField.FieldType.TEXT);

        add(tf_modifiedOrigin, "cell 0 13,grow");
        
        LabeledTextField tf_modifiedDate = new LabeledTextField("ModifiedDate","Modifié le","","Modifié le",labelWidthRight, new Font("Arial", Font.BOLD, 14), false, false,LabeledTextField.FieldType.TEXT);
        
        add(tf_modifiedDate, "cell 1 13 3 1,grow");
        
        lb_currentLocationState = new JLabel("Type de dossier source");
        lb_currentLocationState.setFont(new Font("Tahoma", Font.PLAIN, 12));
        add(lb_currentLocationState, "cell 0 15 4 1");
        
        // Shows and selects the project's source folder; its system folders and selected path are
        // set in propagateProjectonFields.
        sourceFolder = new SystemFolderPanel(parentContainer, null, null, "Dossier source", "", "Dossier d'origine du projet", false, true, false);
        add(sourceFolder, "cell 0 16 3 1,grow");
        
        // Small wrapper panel in column 3 of row 16 holding the open-folder button beside the
        // folder selector.
        JPanel panel = new JPanel();
        add(panel, "cell 3 16,grow");
        panel.setLayout(new MigLayout("", "[30px:n:30px,grow]", "[grow]"));
        
        btn_OpenCurrentProjectFolder = new JButton("");
        panel.add(btn_OpenCurrentProjectFolder, "cell 0 0,grow");
        btn_OpenCurrentProjectFolder.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/arrowblueright16.png")));
        btn_OpenCurrentProjectFolder.setSize(40, 120);
        btn_OpenCurrentProjectFolder.setMargin(new Insets(1,1,1,1));
        btn_OpenCurrentProjectFolder.setToolTipText("Ouvrir le dossier dans l'explorateur");
        

		// Opens whatever path the folder panel holds when clicked, not the path loaded with the
		// project.
		btn_OpenCurrentProjectFolder.addActionListener(event -> HyperPath.open(sourceFolder.get_selectedPath()));
        
        // Empty panel filling column 3 of row 18.
        JPanel panel_1 = new JPanel();
        add(panel_1, "cell 3 18,grow");
        panel_1.setLayout(new MigLayout("", "[grow]", "[grow]"));
    }

	/**
	 * True while modifiedComponentList holds at least one entry.
	 */
	public boolean isSomethingModified() {
		if(this.modifiedComponentList.isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Reloads the stored project into the fields with no original project. If no project has been
	 * loaded yet, updateFields returns at once and nothing changes.
	 */
	public void cancelAllmodifications() {
		updateFields(this.mySurveyLastUsedSoftwareConfig,this.currentproject,null);
	}

    /**
     * A null project leaves the panel unchanged, including the stored configuration.
     */
    public void updateFields(MySurveyConfiguration mySurveyLastUsedSoftwareConfig, MySurveyAdminProject project, MySurveyProject originalProject)
    {
    	if(project == null) {
    		return;
    	}
    	
    	// On récupère les champs et on envoie les informations dans les champs
    	this.propagateProjectonFields(this,mySurveyLastUsedSoftwareConfig,project,originalProject);
    	
        // Revalidates and refreshes the panel so the new values and any size changes show at once.
        this.validate();
        this.updateUI();
    }
    
    /**
     * Propage le projet et les paramètres spécifiques du logiciel configuré dans les champs d'interface
     * @param aContainer
     * @param mySurveyLastUsedSoftwareConfig
     * @param project
     * @param originalProject
     */
    private void propagateProjectonFields(Container aContainer, MySurveyConfiguration mySurveyLastUsedSoftwareConfig, MySurveyAdminProject project, MySurveyProject originalProject) {

    	// The configuration is stored here so the launch button and cancelAllmodifications can use
    	// it later.
    	this.mySurveyLastUsedSoftwareConfig = mySurveyLastUsedSoftwareConfig;
    	
        // on configure les dossiers système du SystemFolderPanel
        this.sourceFolder.set_systemFolders(mySurveyLastUsedSoftwareConfig.get_APPLICATION_PATH(), project.getPath());
        
    	this.currentproject = project;
    	
        // Only direct children are scanned; a LabeledTextField placed inside a nested panel would
        // not be filled.
        for (final Component comp : aContainer.getComponents()) {
            if (comp instanceof LabeledTextField) {

                final LabeledTextField field = (LabeledTextField) comp;
                final String methodName = field.getMethodName();
                final String projectValue = project.invokeGetter(methodName);
                // The project's value becomes the field's initial text, the baseline that later
                // edits are measured against.
                field.setInitialText(projectValue);

                // Origin values are set only when an original project is supplied, as
                // cancelAllmodifications does not do.
                if(originalProject!=null) {
	            	final String originalValue = originalProject.invokeGetter(methodName);
	            	field.setOriginProjectValue(originalValue);
	            }
            }
        }

        /*
         * Mise à jour du dossier de projet
         */
        sourceFolder.set_selectedPath(project.getPath());
        // Cleared after loading so freshly loaded values count as unmodified.
        this.modifiedComponentList.clear();
    }

    /**
     * Changes the given project in place and returns that same instance. Each field's text goes to
     * the setter chosen by its method name, and the source folder becomes the project path.
     */
    public MySurveyAdminProject updateProjectFromFields(final MySurveyAdminProject project) {
        for (final Component comp : this.getComponents()) {
            if (comp instanceof LabeledTextField) {
                final LabeledTextField field = (LabeledTextField) comp;

                final String fieldName = field.getMethodName();

                final String value = field.getText();
                project.invokeSetter(fieldName, value);
                // The saved text becomes the new initial text, so the field no longer differs from
                // its baseline.
                field.setInitialText(value);
            }
        }
        
        project.setPath(sourceFolder.get_selectedPath());
        // Cleared after saving, so isSomethingModified returns false until a new entry is added.
        this.modifiedComponentList.clear();
        
        return project;
    }
    
    /**
     * Enables or disables the inner text field of each directly added LabeledTextField. Fields
     * reporting isReadOnly keep their current state.
     */
    public void propagateEnabled(boolean state)
    {
    	for (final Component comp : this.getComponents()) {
            if (comp instanceof JComponent && comp instanceof LabeledTextField) {
            	if(((LabeledTextField)comp).isReadOnly() == false) {
            		((LabeledTextField)comp).getTextfield().setEnabled(state);
            	}
            }
        }
    }

    /**
     * Met à jour le titre du dossier source et l'état affiché selon que le
     * dossier de projet est valide ou non.
     */
    void updateActions(boolean bReady)
    {
    	// true: folder panel gets the parent-folder title and the status label turns dark green;
    	// false: both switch to the not-valid texts with a red label.
    	if(bReady) {
    		sourceFolder.set_title(RvTranslation.getString("Panel_Project.ttc.parent_folder"));
    		this.lb_currentLocationState.setText(RvTranslation.getString("Panel_Project.ttc.project_folder_ok"));
    		this.lb_currentLocationState.setForeground(Rv_DefaultColors.GreenDark);
    	}
    	else
    	{
    		sourceFolder.set_title(RvTranslation.getString("Panel_Project.ttc.project_folder_ko_title"));
    		this.lb_currentLocationState.setText(RvTranslation.getString("Panel_Project.ttc.project_folder_ko"));
    		this.lb_currentLocationState.setForeground(Rv_DefaultColors.Red);
    	}
    }

}
