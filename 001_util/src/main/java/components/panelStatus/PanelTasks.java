/*
 * Provides a borderless panel that holds one inner panel with a right-aligned progress bar.
 * Callers reach the bar through getprogressBar to show task progress. The application state comes
 * from the constructor or from setappState.
 */
package components.panelStatus;

import javax.swing.JPanel;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import util.components.RvProgressBar;

public class PanelTasks extends JPanel  {
	private static final long	serialVersionUID	= 1L;


	private RvProgressBar m_progressBar = null;
	
	
	public void setappState(MySurveyAppState appstate){
		this.m_appState= appstate;
	}
	
		
	private MySurveyAppState m_appState;
	
	
	/**
	 * @return the progressBar
	 */
	public RvProgressBar getprogressBar() {
		return m_progressBar;
	}
	
	private JPanel panelTaskMain;
	
	/**
	 * Create the panel.
	 */
	public PanelTasks(MySurveyAppState appState) {
		setBorder(null);
		this.m_appState= appState;
		setLayout(new MigLayout("ins 0", "[grow]", "[26.00,top]"));
		panelTaskMain = new JPanel();
		// With MigLayout's hidemode 3, the inner panel takes no space at all when it is hidden.
		add(panelTaskMain, "hidemode 3,cell 0 0,growx,aligny top");
		panelTaskMain.setLayout(new MigLayout("ins 2", "[grow]", "[]"));
		
		
		
		/**
		 * Progress bar of Task
		 */
		m_progressBar = new RvProgressBar(false);
		panelTaskMain.add(m_progressBar, "cell 0 0,alignx right,aligny center");
	}

}
