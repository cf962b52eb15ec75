package main.launch;

import app.project.MySurveyProject;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box whose items are read as String[] rows, with the lowercase language code at index 2.
 */
public class lastOpenedProjectCombo  extends JComboBox<Object>{

	private static final long serialVersionUID = 1L;
	
  private List<MySurveyProject> ProjectsList = new ArrayList<MySurveyProject>();
  
  //la liste déroulante (combo box)
  private ComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
  
	public  lastOpenedProjectCombo(){
		
		super ();
		
		setModel(model);
		setRenderer(new LanguageItemRenderer()); 
		
		addItems(ProjectsList);
	}
	
	//add the projects to the combo box
	 public void addItems(List<MySurveyProject> projectsList)
	 {
	   for (MySurveyProject anItem : projectsList )
		  ((DefaultComboBoxModel)model).addElement(anItem);
	 }
		
	 /**
	  * Case-insensitive lookup against index 2; when nothing matches, it retries once with "en".
	  */
	 public void setSelectedLanguage(String language)
		{
			boolean languageexist = false;
			language = language.toLowerCase();
			 String[] languageItem;
			 int n = this.getItemCount();
			 int i;
			
				for (i=0; i<n; i++) {
					 
					languageItem = (String[]) this.getItemAt(i);
					
					//en minuscule language en minuscule languageItem[2]
					if (language.equals(languageItem[2])){
						this.setSelectedItem(languageItem);
						languageexist = true;
						// Setting i to n ends the loop after the first match.
						i = n; //on ne continue pas la recherche
					}
				}
				
				//si la langue demandée n'existe pas on charge en anglais
				if (languageexist == false && language!="en")
					setSelectedLanguage("en");

		}
		
	 public  String getSelectedLanguage(){
		 
		 String[] languageItem  = (String[]) this.getSelectedItem();
		 String currentselectedLanguage = languageItem[2];
		 return currentselectedLanguage;
	 
	 }
	 
	  /**
	   * Lists only files ending in .msuser, in any letter case.
	   */
	  public void initlastOpenedProjectList(String folder)
		{
		  //on vide la liste
		  ProjectsList.clear();
			File dir = new File(folder);
			
			//on récupère la liste des projets msuser de mysurvey
			File[] files = dir.listFiles(new FilenameFilter() {
			    @Override
			    public boolean accept(File dir, String name) {
			        return name.toLowerCase().endsWith(".msuser");
			    }
			});
			
			for (File file : files) {
				
			}
			
		}
	  
	}
