/*
 * Standalone window for the license helper: main records the start timestamp, sets the look and
 * feel, initializes paths on the current configuration and loads system.conf, then builds and
 * shows the frame. The constructor reads the static configuration field, so main must assign it
 * first; otherwise the panel receives null. Layout is a growing panel above a button row whose
 * Close button ends the whole process. Any startup exception is printed and main returns without
 * showing a window.
 */
package admin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import panels.Panel_LicenceHelper;

import preferences.LookAndFeel;

import system.MySurveyConfiguration;

import util.logging.Rvlog;

public class ProjectLicenceHelper extends JFrame
{
	private static final long serialVersionUID = 1L;

	/**
	 * Static so the constructor can hand it to the panel; set only in main.
	 */
	private static MySurveyConfiguration licenceGeneratorModuleConfig = null;
	
	private final JPanel contentPanel = new JPanel();

	private Component _parentWindow = null;

	/**
	 * @wbp.parser.entryPoint
	 */
	public static void main(final String[] theArgs)
	{
		try
		{
			System.out.println("Starting MySurvey Generation licence module..");
			
			Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp();
			
			LookAndFeel.setLookAndFeel(LookAndFeel.LAF.GRAPHITE);

		 String ApplicationTitle = "MySurvey Project Licence Helper"; 
				
			//----------------------------------------------
			// Intialize structure and load configuration.
			//----------------------------------------------
			
			licenceGeneratorModuleConfig = MySurveyConfiguration.getcurrent();
			licenceGeneratorModuleConfig.initialize_ApplicationPaths(ProjectLicenceHelper.class);		
			
			
			//Load system configuration file
			licenceGeneratorModuleConfig.loadSystemConfigFile(licenceGeneratorModuleConfig.get_APPLICATION_DATAPATH(), "system.conf");
			// Created after the configuration is loaded so the panel gets the filled
			// configuration.
			ProjectLicenceHelper dialog = new ProjectLicenceHelper(null);
			// Closing the window only disposes it, unlike the Close button, which exits the JVM.
			dialog.setDefaultCloseOperation(ProjectLicenceHelper.DISPOSE_ON_CLOSE);
			dialog.setTitle(ApplicationTitle);
			
			URL  mySurveyAdminIconPath =  Definitions.getmySurveyAdminLicenceIconPath();
			dialog.setIconImage(Toolkit.getDefaultToolkit().getImage(mySurveyAdminIconPath));
			dialog.setVisible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Create the dialog.
	 */
	public ProjectLicenceHelper(Component parentWindow)
	{
		_parentWindow = parentWindow;
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// One cell that grows both ways so the helper panel fills the window.
		contentPanel.setLayout(new MigLayout("", "[grow]", "[grow]"));
		{
			Panel_LicenceHelper panel_QuadricaOnly = new Panel_LicenceHelper(licenceGeneratorModuleConfig);
			contentPanel.add(panel_QuadricaOnly, "cell 0 0,grow");
		}

		{
			JPanel buttonPane = new JPanel();
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			// First column grows and pushes the button right; second column is at least 90px wide,
			// row at least 40px high.
			buttonPane.setLayout(new MigLayout("", "[59px,grow][90px:n]", "[40px:n,grow]"));
			{
				JButton okButton = new JButton("Close");
				okButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Ends the whole process, not just this window.
						System.exit(0);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton, "cell 1 0,grow");
				// Default button, so pressing Enter also exits.
				getRootPane().setDefaultButton(okButton);
			}
		}
		
		pack();
		// With a null parent the window is centered on the screen.
		setLocationRelativeTo(_parentWindow);
	}

}
