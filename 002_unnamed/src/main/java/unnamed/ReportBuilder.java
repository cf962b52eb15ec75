package unnamed;

import com.license4j.HardwareID;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Date;

import license.LicenceRequest;

import util.config.RvConfiguration;

/**
 * A project licence request (001 {@link LicenceRequest}), read from a ".lre" file or built for a
 * survey file from the tool's licence and host.
 */
public class ReportBuilder extends LicenceRequest {

	public ReportBuilder(File file) {
		super(file);
	}

	/**
	 * Built with the current tool values, as the 001 constructor does: the origin licence of the
	 * configuration, this host and the project's ID, read through the request's own text format.
	 */
	public ReportBuilder(Component parent, UserDocumentsDirectories config, String version, InstallableApp project) {
		super(parent, null, version);
		setOriginAdminVersion(version);
		LicenseManager2 lic = config.getLicenseManager();
		RvConfiguration host = RvConfiguration.getcurrent();
		String content = "DATE:: " + cryptDateFormat.format(new Date()) + "\r\n"
				+ "HOST:: " + host.get_HOSTUSER_NAME() + "@" + host.get_HOSTCOMPUTER_DNSDOMAIN() + "\\" + host.get_HOSTCOMPUTER_NAME() + "\r\n"
				+ "HOSTHID:: " + HardwareID.getHardwareIDFromHostName() + "\r\n"
				+ "ADMINLIC:: " + lic.getLicenseId() + "\r\n"
				+ "LICUSER:: " + lic.getProperty(PropertyKey2.USER_NAME) + " - " + lic.getProperty(PropertyKey2.USER_COMPANY) + "\r\n"
				+ "LICMAIL:: " + lic.getProperty(PropertyKey2.USER_MAIL) + "\r\n"
				+ "PROJECTID:: " + project.getProjectID(true) + "\r\n";
		parseContent(new BufferedReader(new StringReader(content)));
	}
}
