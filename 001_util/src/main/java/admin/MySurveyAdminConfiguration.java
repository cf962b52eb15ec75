/*
 * Finds the admin tool's user documents folder: a stored configuration value when it differs from
 * the key's default, otherwise a SoftwareName folder under the platform's default directory.
 */
package admin;

import java.nio.file.Path;
import java.nio.file.Paths;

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
		// The folder stored by set_USER_DOCUMENTSPATH or read from admin.conf, else the default below.
		String stored = getSystemConfigurationItem(Key.USER_DOCUMENTSPATH.name()).toString();
		// A stored value equal to the default string falls through to the computed folder.
		if (!stored.equals(Key.USER_DOCUMENTSPATH.getDefaultValue()))
			return Paths.get(stored);
		FileSystemView filesysview = FileSystemView.getFileSystemView();
		Path defaultDirectory= filesysview.getDefaultDirectory().toPath();
		return 	defaultDirectory.resolve(SoftwareName);
	}
}
