/*
 * Builds the one-row status bar that holds the information, coordinate and task panels plus the
 * notification button. The constructor creates each child with the state it receives, and
 * setappState later replaces that state here and in all three children.
 */
package components.panelStatus;

import components.notification.MySurveyNotificationsManager;

import javax.swing.JPanel;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

public class MainStatusPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	
	private MySurveyAppState m_appState;
	
	private PanelInfos panelInfos;
	private PanelCoordinates panelCoordinates;
	private PanelTasks panelTasks;

	
	//Getters
	public PanelInfos get_InformationPanel() { return panelInfos;}
	public PanelCoordinates get_CoordinatePanel() {return panelCoordinates;}
	public PanelTasks get_TasksPanel() { return panelTasks;}
	
	//Setters
	public void setappState(MySurveyAppState appstate) {
		 m_appState = appstate;
		 get_InformationPanel().setappState(m_appState);
		 get_CoordinatePanel().setappState(m_appState);
		 get_TasksPanel().setappState(m_appState);
	}
	

	
	
	/**
	 * Create the panel.
	 */
	public MainStatusPanel(MySurveyAppState appState) {
		m_appState = appState;
		
		// No outer insets. There are five columns: the info column grows, coordinates take their
		// preferred width, tasks grow right-aligned, the notification column grows, and a last
		// column of at least 10 px stays empty as a right margin.
		setLayout(new MigLayout("ins 0", "[grow][][grow,right][grow][10px:n]", "[26.00,grow,center]"));
		
		// panel affichant les messages d'informations
		panelInfos =  new PanelInfos(m_appState);
		add(panelInfos, "cell 0 0,grow"); 

		// Panel des Coordonnées
		panelCoordinates = new PanelCoordinates(m_appState);
		add(panelCoordinates, "cell 1 0,growx,aligny center"); 


		// Panel sur l'avancement de la tache courante
		panelTasks = new PanelTasks(m_appState);
		panelTasks.setBorder(null);
		add(panelTasks, "cell 2 0,growx,aligny center");
				
		
		
		//init the Warning and the Notifications system
		MySurveyNotificationsManager notificationsSystem = MySurveyNotificationsManager.get();
		// The shared notification manager is given this panel first, then checks warnings against
		// the state, and only then is its button fetched and placed in column 3.
		notificationsSystem.initialize(this);
		notificationsSystem.checkForWarnings(m_appState);
		
		add(notificationsSystem.getNotifButton(), "cell 3 0,alignx right, aligny center");

	}


}
