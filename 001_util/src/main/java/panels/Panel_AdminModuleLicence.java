/*
 * Builds a licence information panel: a titled inner panel laid out with MigLayout holds read-only
 * LabeledTextField rows for the activation key, licence state, expiry date, licence number,
 * contact name and mail, plus two buttons. The constructor wires the key field so a dotted
 * placeholder is swapped in and out on focus, and a document listener enables the request button
 * only for a non-placeholder key that LicenseFormat recognises as the expected format. updatePanel
 * is meant to be called after construction: it stores the configuration that the "Modifier la
 * licence" dialog receives, hides the request button and fills the fields from the LicenseManager.
 */
package panels;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import license.LicenceInformation;
import license.LicenseManager;
import license.LicensingDialog;
import license.format.LicenseFormat;

import net.miginfocom.swing.MigLayout;

import system.MySurveyConfiguration;

public class Panel_AdminModuleLicence extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Five groups of five dots joined by dashes; both focus handlers and testKey compare against
	 * this exact string, so changing it changes all three behaviours.
	 */
	private String emptykeyText=".....-.....-.....-.....-.....";
	private String currentKey=emptykeyText; 
	
	private LabeledTextField tf_LicenceCode;
    private LabeledTextField tf_LicenceContactName;
    private LabeledTextField tf_LicenceContactMail;  
    private LabeledTextField tf_licenceState;
    private LabeledTextField tb_licenseLimitDate;
    private JButton btn_LicValidate;
    private LabeledTextField tf_LicenceID;

	private JButton btn_LicshowDialog;
    
    /**
     * Setting the text fires the key field's document listener, so the request button's enabled
     * state is re-evaluated.
     */
    public void setCurrentKey(String s) { currentKey=s; tf_LicenceCode.setText(currentKey); }

    /** The key field, the button its key check enables and the placeholder shown while the key is empty. */
    public LabeledTextField getLicenseField() { return tf_LicenceCode; }
    public JButton getOkButton() { return btn_LicValidate; }
    public String getPlaceholder() { return emptykeyText; }
  
    /* Fenetre parent pour le lancement de la boite de dialogue d'enregistrement de licence */
    Window m_parent = null;
	/**
	 * Stays null until updatePanel runs; the dialog button passes whatever value is stored at
	 * click time.
	 */
	MySurveyConfiguration mySurveyAdminConfig=null;
	
	
	
    // ---- COMPOSANTS GRAPHIQUES  -----------------------------------
    private LabeledTextField labeledTextField;
    public Panel_AdminModuleLicence(Window parent)
	    {
	    	m_parent=parent;

			setLayout(new MigLayout("", "[grow,fill]", "[185px]"));

		JPanel panel_ModuleAdminLicence = new JPanel();
		panel_ModuleAdminLicence.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Informations de Licence", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_ModuleAdminLicence.setLayout(new MigLayout("", "[121.00,grow][10px:n][grow]", "[grow][grow][::10px][][][][]"));
		this.add(panel_ModuleAdminLicence, "cell 0 0,alignx left,aligny top");

		
	            //  ----- Code d'activation ---------------------------
			int labelFieldWidth=130;
		    // Passing true for readOnly makes LabeledTextField disable its inner text field, so
		    // the key is shown but not typed into unless that flag changes.
		    tf_LicenceCode = new LabeledTextField("get", "Code d'activation","","Code d'activation",labelFieldWidth, new Font("Monospaced", Font.PLAIN, 11),
		    		true, true, LabeledTextField.FieldType.TEXT);
			tf_LicenceCode.getTextfield().setHorizontalAlignment(SwingConstants.CENTER);
	        panel_ModuleAdminLicence.add(tf_LicenceCode, "cell 0 0,grow");
 		   
		   // listener sur le gain et la perte de FOCUS pour le champ du code d'activation
		   tf_LicenceCode.addFocusListener(new FocusAdapter() {
			    @Override
			    public void focusGained(final FocusEvent evt) {
			        // Clears the placeholder on focus so that no dots remain in the text; real key
			        // text is left as is.
			        if (tf_LicenceCode.getText().equals(emptykeyText ))
			        	tf_LicenceCode.setText("");
			        // The select-all is deferred with invokeLater so it runs after the current
			        // focus event has been handled.
			        SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							tf_LicenceCode.getTextfield().selectAll();
						}
					});
			    }
			    @Override
			    public void focusLost(final FocusEvent evt) {
			        // Restoring the placeholder on an empty field also triggers testKey, which
			        // then disables the request button.
			        if (tf_LicenceCode.getText().equals("")) 
			        	tf_LicenceCode.setText(emptykeyText);
			    }
		    });
		   tf_LicenceCode.getTextfield().getDocument().addDocumentListener(new DocumentListener() {
			    @Override
			    public void changedUpdate(DocumentEvent e) { testKey();    }
			    @Override
			    public void removeUpdate(DocumentEvent e) { testKey(); }
			    @Override
			    public void insertUpdate(DocumentEvent e) {  testKey();  }
			    public void testKey() {
			      String licKey =tf_LicenceCode.getText();
			      // The button is created further down in this constructor, so the check does
			      // nothing until it exists.
			      if (btn_LicValidate!=null) {
				      // An empty text or the placeholder disables the button; any other text
				      // enables it only when the detected format matches, e.g. a partly typed key
				      // stays disabled until its format is recognised.
				      if (!licKey.equals("") && !licKey.equals(emptykeyText)) {
				    	  if (LicenseFormat.dertermineFormatKey(licKey) == LicenseFormat.LICENSE4J)
				    		  btn_LicValidate.setEnabled(true);
						 else btn_LicValidate.setEnabled(false);
				      } else btn_LicValidate.setEnabled(false);
				  
			      }
			    }
		  });
		   
		    JPanel panel_licenceButtons = new JPanel();
		    FlowLayout fl_panel_licenceButtons = (FlowLayout) panel_licenceButtons.getLayout();
		    fl_panel_licenceButtons.setAlignment(FlowLayout.LEFT);
		    fl_panel_licenceButtons.setVgap(2);
		    fl_panel_licenceButtons.setHgap(2);
		    panel_ModuleAdminLicence.add(panel_licenceButtons, "flowx,cell 2 0,grow");
		
			// No action listener is attached to this button here.
			btn_LicValidate = new JButton("Envoyer la demande de licence");
			panel_licenceButtons.add(btn_LicValidate);
		
			btn_LicshowDialog = new JButton("Modifier la licence");
			btn_LicshowDialog.addActionListener(event -> {
		        LicensingDialog licensingDialog=new LicensingDialog(m_parent, mySurveyAdminConfig);
		        licensingDialog.setVisible(true);
			});
			panel_licenceButtons.add(btn_LicshowDialog);


		tf_licenceState = new LabeledTextField("get", "Etat de licence","","Etat de licence",labelFieldWidth, new Font("Monospaced", Font.PLAIN, 11),
				true, true, LabeledTextField.FieldType.TEXT);
		tf_licenceState.getTextfield().setHorizontalAlignment(SwingConstants.CENTER);
		panel_ModuleAdminLicence.add(tf_licenceState, "cell 0 3,growx");

		tb_licenseLimitDate = new LabeledTextField("get", "Valide jusqu'à","","Valide jusqu'à",labelFieldWidth, new Font("Monospaced", Font.PLAIN, 11),
				true, true, LabeledTextField.FieldType.TEXT);
		tb_licenseLimitDate.getTextfield().setHorizontalAlignment(SwingConstants.CENTER);
		panel_ModuleAdminLicence.add(tb_licenseLimitDate, "cell 2 3,growx");

		tf_LicenceID = new LabeledTextField("get", "Numéro de licence","","Numéro de licence",labelFieldWidth, new Font("Monospaced", Font.PLAIN, 11),
				true, true, LabeledTextField.FieldType.TEXT);
		tf_LicenceID.getTextfield().setHorizontalAlignment(SwingConstants.CENTER);
		panel_ModuleAdminLicence.add(tf_LicenceID, "cell 0 4,grow");

		tf_LicenceContactName = new LabeledTextField("get", "Nom / Société","","Nom / Société",labelFieldWidth, new Font("Monospaced", Font.PLAIN, 11),
				true, true, LabeledTextField.FieldType.TEXT);
		tf_LicenceContactName.getTextfield().setHorizontalAlignment(SwingConstants.CENTER);
		panel_ModuleAdminLicence.add(tf_LicenceContactName, "cell 0 5,grow");

		tf_LicenceContactMail = new LabeledTextField("get", "Contact mail","","Contact mail",labelFieldWidth, new Font("Monospaced", Font.PLAIN, 11),
    		true, true, LabeledTextField.FieldType.TEXT);
		tf_LicenceContactMail.getTextfield().setHorizontalAlignment(SwingConstants.CENTER);
		panel_ModuleAdminLicence.add(tf_LicenceContactMail, "cell 2 5,growx");

    	}
	    
	  
    public void updatePanel(MySurveyConfiguration mySurveyConfig) {
    	 	
    	   this.mySurveyAdminConfig=mySurveyConfig;
    	   
    	   // Hidden on every update, whatever the key check last set its enabled state to.
    	   btn_LicValidate.setVisible(false);
	          
	       // calculer l'etat de la license et des infos de la licence
    	   LicenseManager licManager= mySurveyAdminConfig.getLicenseManager();
    	   // With no manager, every field keeps its previous text.
    	   if (licManager!=null) {
    		   
    		   // setInitialText records each value as the field's baseline, so LabeledTextField
    		   // shows it in the unmodified colour rather than the modified one.
    		   tf_licenceState.setInitialText(licManager.getLicenseActivationStatus());
			   tf_LicenceID.setInitialText(licManager.getLicenseID());
			   tf_LicenceCode.setInitialText(licManager.getLicenseKeyString());
			  
			   // Without an expiry date the date field keeps whatever text it had before.
			   if (licManager.getExpireDate()!=null) {
				   Date date = licManager.getExpireDate();
				   // The pattern gives the full weekday name, a two-digit day, the full month
				   // name, a four-digit year, then "à" and the 24-hour time, with names in the
				   // default locale.
				   String dateString = new SimpleDateFormat("EEEE dd MMMM yyyy à HH:mm").format(date);
				   tb_licenseLimitDate.setInitialText(dateString);
				   // Compared with the current time: a date already past selects red, otherwise
				   // blue.
				   if (licManager.getExpireDate().before(new Date())) {
					   tb_licenseLimitDate.setForeground(Color.red);
				   }
				   else tb_licenseLimitDate.setForeground(Color.BLUE);
			   }

			String name= licManager.getUserField(LicenceInformation.LicenseUserField.USER_NAME);
			// This plain name is overwritten two lines below.
			tf_LicenceContactName.setInitialText(name);
			tf_LicenceContactMail.setInitialText(licManager.getUserField(LicenceInformation.LicenseUserField.USER_MAIL));
			// Final contact text is the name followed by the company in parentheses, e.g. name "A"
			// and company "B" give "A (Société B )"; a null name or company appears as "null"
			// through string concatenation.
			tf_LicenceContactName.setInitialText(name+ " (Société "+ licManager.getUserField(LicenceInformation.LicenseUserField.USER_COMPANY)+" )");
    	   }
    }
		
			

}
