/*
 * Supports project launch checks: a path validity test, an enum of project update reasons with a
 * static current reason, and a helper that opens the user's mail client with an update request to
 * the project producer. The reason's ordinal becomes the code in that request. The mail helper
 * percent-encodes subject and body into a mailto URI handed to the desktop browse action. Each
 * instance holds the system configuration, used for the requester name, and an empty configuration
 * manager for update entries.
 */
package main.launch;

import app.project.MySurveyProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import license.MySurvey_versionInfo;

import system.MySurveyConfiguration;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class ProjectLaunchControl
{

	/**************************************************************************
	 *
	 * date from which the SiteStructure public access configuration is
	 * required in a MySurvey project
	 *
	 **************************************************************************/
	public static final String DateSinceProjectAccessConfigurationisRequired = "26/12/2014";

	/**
	 * ***********************************************************************
	 *
	 * this Enum manages the error / upgrade codes
	 *
	 * Projects can be too old to be correctly managed by mySurvey
	 *
	 * this enum permits to manage :
	 * 	the projects errors index in log file for use error submission
	 *
	 ************************************************************************/

	public enum ProjectUpdateReasonEnum
	{
		/**
		 * Constant order matters: getIndex returns the ordinal, which is written as the Code line
		 * of the update request mail, so inserting or reordering constants changes codes.
		 * Arguments are the lookup name, a readable reason, the warn and block flags, and an
		 * initially null date string.
		 */
		UNDEFINED("nothing", "undefined", false, false, null), ADDROJECTPATH("AddProjectPath",
				"managing data path updates", false, false,
				null), ADDROJECTID("AddProjectID", "Add computed project ID", true, false, null), GENERATING_LIGHTDEPTHBUFFER(
						"lightDepthBuffer", "generating light depth buffers", true, false,
						null), CONVERTING_TOMYSFORMAT("ConvertedToMysFormat", "Converting the locators to MYS format",
								false, false,
										null), CONVERTING_TOMYGFORMAT("ConvertedToMygFormat",
												"Converting the locators to MYG format", false, false,
												null), CRYPTING_SITESTRUCTURE("CryptingSiteStructure",
														"Converting the siteStructure XML file to a crypted version",
														true, true, null), SECUREDLAUNCHFILE("SecuredLaunchFile",
																"managing the secured launch with optional linked contraints",
																true, true, null);

		private String reason = "";
		private String name = "";
		private boolean warnIfNotPresent = false;
		private boolean blockIfNotPresent = false;
		/**
		 * Changed through setDateString; enum constants are shared singletons, so a change is seen
		 * by every user of that constant.
		 */
		private String datestring = null;

		ProjectUpdateReasonEnum(String nameParam, String reasonParam, boolean warnifNotpresentParam,
				boolean blockifNotpresentParam, String datestringParam)
		{
			name = nameParam;
			reason = reasonParam;
			warnIfNotPresent = warnifNotpresentParam;
			blockIfNotPresent = blockifNotpresentParam;
			datestring = datestringParam;
		}

		public int getIndex()
		{
			return this.ordinal();
		}

		public String getName()
		{
			return name;
		}

		@Override
		public String toString()
		{
			return name;
		}

		public String getReason()
		{
			return reason;
		}

		public String getDateString()
		{
			return datestring;
		}

		public void setDateString(String d)
		{
			datestring = d;
		}

		public boolean warnIfNotPresent()
		{
			return warnIfNotPresent;
		}

		public boolean blockIfNotPresent()
		{
			return blockIfNotPresent;
		}

		/**
		 * Matches the lookup name case-insensitively, not the constant name: "addprojectid"
		 * returns ADDROJECTID, while "ADDROJECTID" returns null. Null or unknown text also returns
		 * null.
		 */
		public static ProjectUpdateReasonEnum fromName(String text)
		{
			if (text != null)
			{
				for (ProjectUpdateReasonEnum reason : ProjectUpdateReasonEnum.values())
				{
					if (text.equalsIgnoreCase(reason.name))
					{
						return reason;
					}
				}
			}
			return null;
		}
	}

	private MySurveyConfiguration m_systemconfig = null;

	private static String dialogmsg = "";
	private static String dialogtitle = "";

	// ProjectUpdateReason will contain the last reason why the project has been converted
	// it has been set to Default value undefined

	private static ProjectUpdateReasonEnum ProjectUpdateReason = ProjectUpdateReasonEnum.UNDEFINED;

	public static ProjectUpdateReasonEnum get_ProjectUpdateReason()
	{
		return ProjectUpdateReason;
	}

	public RvConfigurationManager ProjectUpdatesList;

	public ProjectLaunchControl(MySurveyConfiguration systemconfig)
	{
		m_systemconfig = systemconfig;
		ProjectUpdatesList = new RvConfigurationManager();
	}

	/**
	 * Null fails; site-mode projects pass without a file check, and other projects need an
	 * existing site structure file.
	 */
	public static boolean is_ProjectPathValid(IRvProject project)
	{
		if (project == null)
		{
			return false;
		} else
		{
			if (!project.isSiteMode() && (RvSiteStructure.getExistingSiteStructureFile(project, false) == null) )
			{
				return false;
			} else
			{
				return true;
			}
		}
	}

	/**
	 * Builds a French update request addressed to the main project's producer mail, listing
	 * project identity, generator versions, requester and reason code. Exceptions inside the try
	 * are logged and give false.
	 */
	private boolean sendmailRequest()
	{

		MySurveyProject project = RvProjectManager.getCurrent().getMainProject(MySurveyProject.class);
		String mailSupportForProject = project.getProducerMail();
		String mailsubject = "Demande de mise à jour de projet mySurvey";
		try
		{

			String mailcontent = "";
			mailcontent = "Bonjour " + project.getProducer() + ",\n";
			mailcontent += "\n";
			mailcontent += "Le projet ci dessous nécessite une mise à jour afin d'être ouvert avec mySurvey "
					+ MySurvey_versionInfo.getMySurveyVersion() + " du "
					+ MySurvey_versionInfo.getMySurveyVersionDate() + "\n";
			mailcontent += "\n";
			mailcontent += "-----------------------------------------------------\n";
			mailcontent += "Project name : " + project.getName() + "\n";
			mailcontent += "Project ID   : " + project.getProjectID(true) + "\n";
			mailcontent += "Site owner   : " + project.getProjectOwner() + "\n";
			mailcontent += "Customer     : " + project.getCustomer() + "\n";
			mailcontent += "Survey date  : " + project.getSurveyDate() + "\n";
			mailcontent += "Stations     : " + project.getStations() + "\n";
			mailcontent += "Generated by " + project.getProducer() + " on " + project.getProductionDate() + "\n";
			mailcontent += "Generated with " + project.getGENERATOR_VERSION() + " for "
					+ project.getGENERATOR_MYSURVEYVersion() + "\n";
			mailcontent += "Requested by " + m_systemconfig.get_USER_NAME() + "\n";
			// The ordinal of the current update reason, 0 for UNDEFINED.
			mailcontent += "Code " + ProjectUpdateReason.getIndex() + "\n";
			mailcontent += "-----------------------------------------------------\n";
			mailcontent += "\n";
			mailcontent += "Votre Message : \n";
			mailcontent += "\n";
			mailto(mailSupportForProject, mailsubject, mailcontent);
			return true;
		} catch (Exception e)
		{
			Rvlog.logger.error("Error in sending update request email : " + e.getMessage());

		}
		return false;
	}

	/**
	* A method to open the default email client of the user.
	*
	* @param recipient - the recipient of the email
	* @param subject - the subject line of the email
	* @param body - the email body
	* @throws URISyntaxException
	* @throws IOException
	* @return true if it was able to open the client, false otherwise
	*/
	public static boolean mailto(String recipient, String subject, String body) throws IOException, URISyntaxException
	{

		// Only subject and body are percent-encoded; the recipient is inserted as given.
		String uriStr = String.format("mailto:%s?subject=%s&body=%s", recipient, ProjectLaunchControl.urlEncode(subject),
				ProjectLaunchControl.urlEncode(body));

		// The mailto URI is opened through the BROWSE action; without desktop support or that
		// action nothing opens and false is returned.
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if ((desktop != null) && desktop.isSupported(Desktop.Action.BROWSE))
		{
			Desktop.getDesktop().browse(new URI(uriStr));
			return true;
		} else
		{
			return false;
		}
	}

	/**
	* Helper to encode URL
	*
	* @param str - the string to encode
	*/
	private static final String urlEncode(String str)
	{
		try
		{
			// URLEncoder uses form encoding and turns spaces into '+', which a mailto body would
			// show literally, so they become %20: "Code 3" gives "Code%203". UTF-8 is a required
			// charset on every JVM, so the checked exception is only rewrapped.
			return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

}
