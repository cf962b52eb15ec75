/*
 * Builds a bar of action buttons split into two sub-panels: one for display mode and one for edit
 * mode. The public ButtonModel fields carry fixed action commands and are what callers attach
 * listeners to. setVisibleButtons creates fresh JButtons bound to those models and places them
 * according to the kind of parent component. Because the models stay the same, listeners survive a
 * rebuild. Callers set the mode with setEditMode, then call choosePanelToDisplay to swap which
 * sub-panel is visible.
 */
package panels;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;
import util.resource.Rv_Resourceloader;

/* 
  un panneau de boutons avec 2 niveaux :
     - un premier jeu de boutons (tronc commun)
     - un second jeu de boutons pour une action particuliere
  	
  	La visibilite des panels est controlee par :
  		setEditMode(...) puis choosePanelToDisplay()
  */


public class Panel_ActionButtons extends JPanel
{
	
    private static final long serialVersionUID = 1L;

    /**
     * Created once in the constructor and shared with the buttons built by setVisibleButtons. Each
     * model has its own action command, so a single listener can tell the buttons apart.
     */
    public final ButtonModel m_EditMode;
    public final ButtonModel m_Cancel;
    public final ButtonModel m_Save;
    public final ButtonModel m_SaveTemplate;
    public final ButtonModel m_Quit;
    public final ButtonModel m_CopyMode;
    public final ButtonModel m_ApplyOnProject;
    public final ButtonModel m_ApplyTemplate;

    // ces deux panels sont invisibles selon le mode (edition ou display)
    public final JPanel panel_EditButtons;
    public final JPanel panel_ApplyButtons;

    /**
     * Starts false and changes nothing on screen until choosePanelToDisplay reads it.
     */
    private boolean isEditMode;	// si le mode edition est true, on affiche les boutons applyMode, sinon affiche les boutons editMode
    
	public boolean isEditMode() { return isEditMode; }
	public void setEditMode(boolean isEditMode) { this.isEditMode = isEditMode; }


	public Panel_ActionButtons(Component parentComponent)
    {
        
        // A centred flow with 5-pixel gaps, so whichever sub-panel is visible sits in the middle
        // of the bar.
        setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        // panneau des 2 boutons du bas : edition ou apply mode
        panel_EditButtons = new JPanel();
		panel_EditButtons.setBorder(null);
		// hidemode 3 makes hidden components take no space. The four columns hold, from left to
		// right, the edit button, the copy button, the apply-on-project button and the quit
		// button, which is aligned right. The single row is held at 40 pixels and its buttons fill
		// that height.
		panel_EditButtons.setLayout(new MigLayout("ins 0, hidemode 3", "[grow][grow][][grow,right]", "[40:40,fill]"));
        this.add(panel_EditButtons);

        panel_ApplyButtons = new JPanel();
        panel_ApplyButtons.setBorder(null);
        // Two growing columns for the cancel and save buttons; a sub-project parent also adds the
        // template buttons in cells 2 and 3.
        panel_ApplyButtons.setLayout(new MigLayout("ins 0, hidemode 3", "[grow][grow]", "[40:40,fill]"));
        this.add(panel_ApplyButtons);
        
        
        m_EditMode = new DefaultButtonModel();
        m_EditMode.setActionCommand("Edit");
        
        m_CopyMode = new DefaultButtonModel();
        m_CopyMode.setActionCommand("Copy");
        
        m_ApplyOnProject = new DefaultButtonModel();
        m_ApplyOnProject.setActionCommand("Applyonproject");
        
        m_Quit = new DefaultButtonModel();
        m_Quit.setActionCommand("Quit");
        
        m_Cancel = new DefaultButtonModel();
        m_Cancel.setActionCommand("Cancel");
        
        m_Save = new DefaultButtonModel();
        m_Save.setActionCommand("Save");
        
        m_SaveTemplate = new DefaultButtonModel();
        m_SaveTemplate.setActionCommand("SaveTemplate");
        
        m_ApplyTemplate = new DefaultButtonModel();
        m_ApplyTemplate.setActionCommand("ApplyTemplate");
                
        // Must run after every model is assigned, because each new button takes one of them;
        // called earlier, the final model fields would still be null.
        setVisibleButtons(parentComponent);

    }
    
    /**
     * After this call exactly one sub-panel is visible: the apply panel in edit mode, the edit
     * panel otherwise. Before the first call both stay visible, as new panels are.
     */
    public void choosePanelToDisplay() {
    	
    	if (panel_ApplyButtons!=null)
    		panel_ApplyButtons.setVisible(isEditMode);
		if (panel_EditButtons!=null)
			panel_EditButtons.setVisible(!isEditMode);
    }

    
    /*
     * fonction qui permet d'afficher les boutons selon le mode du panneau (admin or copy)
     */
    public void setVisibleButtons (Component parent) {
    
    	 // --------------------------------------------
        JButton btn_EditMode = new JButton("Editer le projet");
     	// The button takes over a shared model, so its enabled and pressed state and its action
     	// command come from the model, which outlives the button.
     	btn_EditMode.setModel(m_EditMode);
     	btn_EditMode.setBorder(BorderFactory.createCompoundBorder(btn_EditMode.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
     	btn_EditMode.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/edit.png")));
     	btn_EditMode.setIconTextGap(7);
	        
	        // --------------------------------------------
     	JButton btn_CopyMode = new JButton("Créer un sous-projet");
    	btn_CopyMode.setModel(m_CopyMode);
    	btn_CopyMode.setToolTipText(RvTranslation.getString("Panel_Project.ttc.create_sub"));
		btn_CopyMode.setBorder(BorderFactory.createCompoundBorder(btn_CopyMode.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		btn_CopyMode.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/copy.png")));
		btn_CopyMode.setIconTextGap(7);
	        
	        // --------------------------------------------
        JButton btn_ApplyOnProject = new JButton(RvTranslation.getString("Panel_Project.ttc.apply_on_root"));
    	btn_ApplyOnProject.setModel(m_ApplyOnProject);
    	btn_ApplyOnProject.setToolTipText("Applique la configuration sur le dossier racine du projet");
    	btn_ApplyOnProject.setBorder(BorderFactory.createCompoundBorder(btn_ApplyOnProject.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
    	btn_ApplyOnProject.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/msexport24.png")));
    	btn_ApplyOnProject.setIconTextGap(7);
 		
     	// ============================================
 		
     	JButton btn_Quit = new JButton("Quitter");
     	btn_Quit.setModel(m_Quit);
     	btn_Quit.setBorder(BorderFactory.createCompoundBorder(btn_Quit.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
     	btn_Quit.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/deleted.png")));
     	btn_Quit.setIconTextGap(7);
 		
     	JButton btn_Cancel = new JButton("Annuler");
     	btn_Cancel.setModel(m_Cancel);
     	btn_Cancel.setIconTextGap(7);
 		btn_Cancel.setBorder(BorderFactory.createCompoundBorder(btn_Cancel.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
 		btn_Cancel.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/check_cancel_small.png")));
 		
     	
 		// --------------------------------------------
 		JButton btn_Save = new JButton("Sauvegarder la configuration");
     	btn_Save.setModel(m_Save);
     	btn_Save.setToolTipText("Enregistre les modifications dans le dossier d'administration");
     	btn_Save.setIconTextGap(7);
     	btn_Save.setBorder(BorderFactory.createCompoundBorder(btn_Save.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
     	btn_Save.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/save16.png")));
 		
 		// --------------------------------------------
 		JButton btn_SaveTemplate = new JButton("Sauvegarder en modèle");
     	btn_SaveTemplate.setModel(m_SaveTemplate);
     	btn_SaveTemplate.setToolTipText("Enregistrer la configuration actuelle en modèle réutilisable");
     	btn_SaveTemplate.setIconTextGap(7);
     	btn_SaveTemplate.setBorder(BorderFactory.createCompoundBorder(btn_SaveTemplate.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
     	btn_SaveTemplate.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/paste16.png")));
	        
     	// ---------------------------------------------
     	JButton btn_ApplyTemplate = new JButton("Appliquer un modèle");
     	btn_ApplyTemplate.setModel(m_ApplyTemplate);
     	btn_ApplyTemplate.setToolTipText("Appliquer un modèle au projet actuel");
     	btn_ApplyTemplate.setIconTextGap(7);
     	btn_ApplyTemplate.setBorder(BorderFactory.createCompoundBorder(btn_ApplyTemplate.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
     	btn_ApplyTemplate.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/applypaste16.png")));
 		
     	// Clearing both panels first lets this method be called again without stacking duplicate
     	// buttons, while listeners on the unchanged models keep working.
     	panel_EditButtons.removeAll();
     	panel_ApplyButtons.removeAll();
 		// There are three layouts. An admin-module parent only renames the edit and save buttons,
 		// leaving copy, apply-on-project and both template buttons unplaced. A sub-project parent
 		// gets the apply button relabelled at cell 2, plus the two template buttons in the apply
 		// panel. Any other parent, including null, gets copy at cell 1 and apply-on-project at
 		// cell 2.
 		if (parent instanceof Panel_AdminModuleMain) {
 			btn_EditMode.setText("Modifier les options");
 			btn_Save.setText("Enregistrer les modifications");
 		}
 		else if (parent instanceof Panel_Project parentProj && parentProj.currentProjectIsSub()) {
 			btn_ApplyOnProject.setText(RvTranslation.getString("Panel_Project.ttc.start_copy"));
 			panel_EditButtons.add(btn_ApplyOnProject, "cell 2 0");
 			panel_ApplyButtons.add(btn_SaveTemplate, "flowx,cell 2 0,grow");
 			panel_ApplyButtons.add(btn_ApplyTemplate, "flowx,cell 3 0,grow");
 		}
 		else {
 			panel_EditButtons.add(btn_CopyMode, "flowx,cell 1 0,grow");
 			panel_EditButtons.add(btn_ApplyOnProject, "cell 2 0");
 		}
 		// Added in every case: edit in the first column and quit in the last. Cancel and save
 		// likewise always take the first two cells of the apply panel.
 		panel_EditButtons.add(btn_EditMode, "cell 0 0,grow");
 		panel_EditButtons.add(btn_Quit, "cell 3 0,alignx right,growy");

 		// panel 2 : bouton du bas
 	    panel_ApplyButtons.add(btn_Cancel, "cell 0 0,grow");
 	    panel_ApplyButtons.add(btn_Save, "flowx,cell 1 0,grow");
 	}
}
