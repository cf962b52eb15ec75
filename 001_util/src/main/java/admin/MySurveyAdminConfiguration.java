/*
 * Adds a documents folder for this tool on top of the base configuration: the platform's default
 * user directory from Swing's FileSystemView, with SoftwareName appended as a subfolder.
 */
package admin;

import java.nio.file.Path;

import javax.swing.filechooser.FileSystemView;

import system.MySurveyConfiguration;

public class MySurveyAdminConfiguration extends MySurveyConfiguration
{

	String SoftwareName = "MYSURVEYADMIN";
	
	
	public String get_USER_DOCUMENTSPATH_AsString()
	{
		Path path=get_USER_DOCUMENTSPATH();
		return path.toString();
	}
	
	public Path get_USER_DOCUMENTSPATH()
	{	
		FileSystemView filesysview = FileSystemView.getFileSystemView();
		Path defaultDirectory= filesysview.getDefaultDirectory().toPath();
		return 	defaultDirectory.resolve(SoftwareName);
	}
}
