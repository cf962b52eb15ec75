/*
 * Shows a modal list of cases, one per sub-folder of the configured share folder plus a leading
 * translated "no case" row, each flagged as favorite when it appears in
 * SubscriptionsManager.s_subscriptionParams.favoriteCases. The rows are loaded once when the
 * dialog is built and handed to a FavoriteCasesModelData that backs the table. OK writes the
 * favorite rows back to favoriteCases, runs the registered listeners and closes the dialog. Cancel
 * only closes it.
 */
package subscriptions;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;
import util.config.RvConfiguration;

public class FavoriteCaseDialog extends JDialog
{
 
	private static final long	serialVersionUID	= 1L;
	
	private final JPanel		contentPanel		= new JPanel();
	
	private JTable				m_favoriteCaseTable;
	
	/**
	 * Replaced in the constructor by the result of getCases, so the empty list here is never
	 * shown.
	 */
	private List<CaseObject>	m_listCases			= new ArrayList<>();
	
	private FavoriteCasesModelData		m_favoriteCaseTableModel;		
	
    /**
     * Run in registration order on OK, after favoriteCases has been replaced and before dispose.
     */
    private List < Runnable > m_listeners = new ArrayList < > ();
	
	
	public FavoriteCaseDialog ()
	{
		// A null owner gives an ownerless dialog. Because it is modal, showing it blocks the
		// caller until OK or Cancel disposes it.
		super(( Frame ) null, RvTranslation.getString("Dialog_SubscriptionsManager.ttc.ListCasesTitle"), /* modal= */ true);
		
		m_listCases = getCases ();
		
		m_favoriteCaseTableModel = new FavoriteCasesModelData ( m_listCases );
		
		setBounds ( 100, 100, 542, 300 );
		getContentPane ().setLayout ( new BorderLayout () );
		contentPanel.setBorder ( new EmptyBorder ( 5, 5, 5, 5 ) );
		getContentPane ().add ( contentPanel, BorderLayout.CENTER );
		// Column 0 grows with the width. Row 1 is left empty as a gap, and row 2 grows so the
		// table takes the spare height.
		contentPanel.setLayout ( new MigLayout ( "", "[grow]", "[][][grow]" ) );
		
		JLabel lblNewLabel = new JLabel (RvTranslation.getString("Dialog_SubscriptionsManager.ttc.ListCasesLabel"));
		lblNewLabel.setFont ( new Font ( "Tahoma", Font.BOLD, 11 ) );
		contentPanel.add ( lblNewLabel, "cell 0 0,alignx center" );
		
		m_favoriteCaseTable = new JTable(  m_favoriteCaseTableModel  );
	
		contentPanel.add ( m_favoriteCaseTable, "cell 0 2,grow" );
		
		JPanel buttonPane = new JPanel ();
		getContentPane ().add ( buttonPane, BorderLayout.SOUTH );
		buttonPane.setLayout ( new MigLayout ( "", "[47px,grow][65px,grow]", "[23px]" ) );
		
		JButton okButton = new JButton (RvTranslation.getString("DialogOptions.ok"));
		
		okButton.setActionCommand ( "OK" );
		buttonPane.add ( okButton, "cell 0 0,alignx right,aligny top" );
		getRootPane ().setDefaultButton ( okButton );
		
		
		okButton.addActionListener (  e -> 
		{
		
			// These are the same CaseObject instances built by getCases, carrying whatever
			// favorite flags the model holds when OK is clicked.
			var data = m_favoriteCaseTableModel.getCaseObjects ();
			
			// the translated "no case" row is stored under a fixed marker
			var favoriteCase = data.stream ()
				                   .filter ( co -> co.isFavorite () )
					               .map ( co ->
					               {
					            	   if (  RvTranslation.getString("Dialog_SubscriptionsManager.ttc.noCase").equals( co.getCaseNumber())  )
					            	   {
					            		   return FavoriteCasesModelData.NOTCASENUMBER;
					            	   }
					            	   else
					            	   {					   
					            		   return co.getCaseNumber ();
					            	   }
					               } )
					               	.toList ();
				                

		
			// The whole list is replaced, in table row order. For rows noCase (favorite), A1 (not)
			// and B2 (favorite), it becomes [NOTCASENUMBER, "B2"].
			SubscriptionsManager.s_subscriptionParams.favoriteCases = favoriteCase;
		
			
			for (Runnable actionListener : m_listeners)
			{
				actionListener.run ();
			}
		
			dispose ();
		} );
	
		JButton cancelButton = new JButton (RvTranslation.getString("DialogOptions.cancel"));
		cancelButton.setActionCommand ( "Cancel" );
		// Cancel leaves favoriteCases unchanged and runs no listener.
		cancelButton.addActionListener (  e -> { dispose (); } );
		buttonPane.add ( cancelButton, "cell 1 0,alignx left,aligny top" );
		
	}
	
	
	/**
	 * Listeners must be added before the dialog is shown, since a modal show blocks until OK has
	 * already run them.
	 */
	public void addConfirmClickedListener ( Runnable listener )
	{		
		m_listeners.add ( listener );
	}
	
	
	/**
	 * Returns an empty list, without even the "no case" row, when the share folder path is null or
	 * does not name an existing directory.
	 */
	private List<CaseObject>  getCases()
	{
		List<CaseObject> cases = new ArrayList<>();
		
		var path = RvConfiguration.getcurrent ().get_SHAREFOLDER_PATH ();
		
		if (path != null)
		{
			
			var file = path.toFile ();
			
			if ( file != null && (file.exists () && (file.isDirectory ())) )
			{
				
					cases.add ( new CaseObject (  RvTranslation.getString("Dialog_SubscriptionsManager.ttc.noCase"), 
							                      SubscriptionsManager.s_subscriptionParams.favoriteCases.contains(FavoriteCasesModelData.NOTCASENUMBER) ));
				
					// each sub-folder of the share folder is a case
					File[] subDirectories  =  file.listFiles(File::isDirectory);
				
					
					// listFiles returns null if the folder cannot be read; no case rows are
					// added then.
					if ( subDirectories != null )
					for ( int i = 0 ; i < subDirectories.length ; i++ )
					{
						// The folder name is the case number, matched against the stored favorites
						// by exact string equality.
						String sCaseNumber = subDirectories[i].getName ();

						cases.add ( new CaseObject (subDirectories[i].getName (), 
												    SubscriptionsManager.s_subscriptionParams.favoriteCases.contains(sCaseNumber)) );
						
					}          
				
					return cases;
				
			}
			
		}
		
		return cases;
		
	}

}
