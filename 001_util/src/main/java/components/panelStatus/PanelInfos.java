/*
 * Holds the status bar's information label in a row that takes no space when hidden, next to a
 * small button. The label text is set through setLabelText once the constructor has built it.
 */
package components.panelStatus;

import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JPanel;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import util.RvStatusLabel;
import util.components.RvIconHelper;
import util.components.RvProgressBar;

public class PanelInfos extends JPanel{
	private static final long serialVersionUID = 1L;
	
	private RvProgressBar m_progressBar = null;
	private MySurveyAppState m_appState;

	private JPanel panelInfo;
	private RvStatusLabel m_labelInformations;
	
    private static final String LABEL_FONT_NAME = "Tahoma";
    private static final int LABEL_FONT_SIZE = 11;
    
    //Getters and Setters
    public RvProgressBar getprogressBar() { return m_progressBar;}
	public RvStatusLabel getLabel() { return m_labelInformations; }
	public void setLabelText(String text) {m_labelInformations.setText(text);}
	public void setappState(MySurveyAppState appstate) { m_appState = appstate;}
	

	/**
	 * Create the panel.
	 */
	public PanelInfos(MySurveyAppState appState) {
		m_appState = appState;
		
		setLayout(new MigLayout("ins 0", "[grow]", "[25px:n,top]"));
		
		//Informations 
        panelInfo = new JPanel();
        // Hidemode 3 lets the row collapse fully when panelInfo is hidden.
        add(panelInfo, "hidemode 3,cell 0 0,growx,aligny top");
		// Two columns with 2-px insets: the label grows from 150 px, and the button sits on the
		// right.
		panelInfo.setLayout(new MigLayout("ins 2", "[150px:n,grow][right]", "[20px:n]"));
          
        m_labelInformations = new RvStatusLabel("");
        // The label's default font is Tahoma, plain, 11 pt.
        m_labelInformations.setDefaultFont(new Font(LABEL_FONT_NAME, Font.PLAIN, LABEL_FONT_SIZE));

        panelInfo.add(m_labelInformations, "cell 0 0,alignx left,growy");
        
        
        //Fermer le message 
        JButton btn_info = new JButton("");
        btn_info.setEnabled(false);
        btn_info.setVisible(false);
        btn_info.setSize(30, 50);
        btn_info.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","check_cancel.png",12));
        panelInfo.add(btn_info, "cell 1 0,growx");
        btn_info.addActionListener(event-> {});
	}
}
