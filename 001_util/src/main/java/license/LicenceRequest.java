/*
 * Builds, stores and reloads a licence request as a plain text block of TAG:: value lines. A
 * request is either assembled from the running tool (licence manager, host configuration, project
 * ID, hardware ID and current time) or rebuilt from a saved .lre file through parseContent.
 * getMailContent is the single serializer: copyToClipboard, sendMail and saveLicenceRequest all
 * emit its text, and parseContent reads the same tags back. The requested terms (day count and
 * limit date, DNS, hardware serial, code flag) are set through setters or copyRequestParameters
 * before serializing.
 */
package license;

import app.project.MySurveyProject;

import com.license4j.HardwareID;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import system.MySurveyConfiguration;

import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;

public class LicenceRequest {
	/**
	 * licDateFormat renders only the limit date on LICDATE lines, while cryptDateFormat stamps the
	 * request time on DATE lines and, with colons and the space removed, forms part of the
	 * automated file name.
	 */
	public static final SimpleDateFormat licDateFormat= new SimpleDateFormat("dd-MM-yyyy");
	public static final SimpleDateFormat cryptDateFormat= new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	private String originAdminVersion ="";
	private String originlicenceID ="";
	private String originlicenceUserFullName ="";
	private String originlicenceContactMail ="";
	private String originlicenceCompany ="";
	private String hostComputerName ="";
	private String hostUserName ="";
	private String hostDomain ="";

	private String projectID= "";
	private String HardwareIDString="";
	private String requestDateStr = "";
	
	/**
	 * A licDays of zero or less leaves the LICDATE value empty, so licLimitDate is formatted only
	 * when a positive day count is set.
	 */
	private int licDays = 0;
	private Date licLimitDate=null;
	private String licDNS = "";
	private String licHDSerial = "";
	private boolean lichasCode = false;

	/**
	 * Held only for its getter and setter; no other method here reads or writes it.
	 */
	private String secureString = "";

	private String mailObject = "<** MySurvey-Project licence request **>";
	private String mailadressForRequest = "licenses@vendor.example";


	private Component parentWindow = null;
	private MySurveyConfiguration mySurveyConfig = null;
	private File licRequestFile = null;

	/**
	 * Load from an existing file.
	 */
	public LicenceRequest(File lre ){
		super();
		// The file is remembered before loading so that parse errors can report its path; parent
		// window and configuration stay null for requests built this way.
		this.licRequestFile = lre;
		loadFromLicenceRequest(lre );

	}

	/**
	 * Build with form default values for filling. 
	 */
	public LicenceRequest(Component parentFrame, MySurveyConfiguration config, String originAdminVersion){

	}

	/**
	 * Build with current tool default values. 
	 */
	public LicenceRequest(Component parentFrame, MySurveyConfiguration config, String originAdminVersion, MySurveyProject project){
		super();
		parentWindow = parentFrame;
		this.mySurveyConfig=config;
		this.originAdminVersion = originAdminVersion;

		// Identity fields come from the installed licence and host fields from the configuration;
		// requestDateStr is stamped to the second, so two requests built in the same second on one
		// computer get the same automated file name.
		LicenseManager lic = config.getLicenseManager();

		originlicenceID = lic.getLicenseID();
		originlicenceUserFullName = lic.getUserField(LicenceInformation.LicenseUserField.USER_NAME);
		originlicenceContactMail = lic.getUserField(LicenceInformation.LicenseUserField.USER_MAIL);
		originlicenceCompany = lic.getUserField(LicenceInformation.LicenseUserField.USER_COMPANY);

		hostComputerName = config.get_HOSTCOMPUTER_NAME();
		hostUserName = config.get_HOSTUSER_NAME();
		hostDomain =  config.get_HOSTCOMPUTER_DNSDOMAIN();
		// A null project throws NullPointerException here.
		projectID =  project.getProjectID(true);
		HardwareIDString = HardwareID.getHardwareIDFromHostName();
		requestDateStr=cryptDateFormat.format(new Date());
		
		mailadressForRequest = "licenses@vendor.example";

		mailObject = "<** MySurvey-Project licence request **>";
	}

	/**
	 * Each field is written as TAG:: value with CRLF endings, and parseContent matches exactly
	 * these tags, so renaming one here breaks reloading. The heading line and the dashed footer
	 * contain no :: and are ignored when read back.
	 */
	public String getMailContent(){
		String content="";
		content+="\r\n";
		content=mailObject+"\r\n";
		String limiDateStr = "";
		// Example: licDays 30 writes the limit date as dd-MM-yyyy followed by a space and (30),
		// the shape parseContent splits on the space and the parentheses.
		if (licDays >0){
			limiDateStr =licDateFormat.format(licLimitDate)+ " ("+licDays+")";
		}
		

		content+="ADMINVER:: "+getOriginAdminVersion()+"\r\n";
		content+="DATE:: "+requestDateStr+"\r\n";
		// Written as user@domain\computer; parseContent splits first on @ and then on the
		// backslash to restore the three fields.
		content+="HOST:: "+hostUserName+"@"+hostDomain+"\\"+hostComputerName+"\r\n";
		content+="HOSTHID:: "+HardwareIDString+"\r\n";
		content+="ADMINLIC:: "+originlicenceID+"\r\n";
		content+="LICUSER:: "+originlicenceUserFullName+" - "+originlicenceCompany+"\r\n";
		content+="LICMAIL:: "+originlicenceContactMail+"\r\n";
		content+="PROJECTID:: "+projectID+"\r\n";
		content+="LICDATE:: "+limiDateStr+"\r\n";
		content+="LICDNS:: "+licDNS+"\r\n";
		content+="LICHWID:: "+ licHDSerial+"\r\n";
		content+="LICCODE:: "+ lichasCode+"\r\n";
		content+="-----------------------------------------------------------\r\n";
		return content;
	}

	public void copyToClipboard() {
		String content=getMailContent();
		StringSelection stringSelection = new StringSelection(content);
		Clipboard clpbrd = Toolkit.getDefaultToolkit ().getSystemClipboard ();
		// The null owner means this object is not notified when another application replaces the
		// clipboard content.
		clpbrd.setContents (stringSelection, null);
	}

	public void sendMail() throws IOException, URISyntaxException{
		String content=getMailContent();
		// Uses the fixed request address and mailObject as subject, so the subject also appears as
		// the first line of the body.
		sendMail(mailadressForRequest, mailObject, content);
	}

	public void sendMail(String recipient, String subject, String body) throws IOException, URISyntaxException {
		String uriStr = String.format("mailto:%s?subject=%s&body=%s", 
				recipient,urlEncode(subject), urlEncode(body));
		// Desktop.browse hands the mailto URI to the platform's default mail handler and throws
		// UnsupportedOperationException where desktop browsing is not supported.
		java.awt.Desktop.getDesktop().browse(new URI(uriStr));
	}

	private static final String urlEncode(String str) {
		try {
			// URLEncoder does form encoding, turning spaces into +; replacing + with %20 keeps
			// spaces in the mailto subject and body, and a literal + was already encoded as %2B so
			// it is unaffected.
			return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
	}

	public boolean saveLicenceRequestWithAutomatedName(Path basePath){
		boolean out=false;
		// When RvUtil.isNullOrEmpty rejects the base path, nothing is written and false is
		// returned.
		if (!RvUtil.isNullOrEmpty(basePath)){
			// Example: a request time in dd-MM-yyyy HH:mm:ss form on computer PC1 becomes
			// PC1_dd-MM-yyyy_HHmmss.lre.
			String rdate = requestDateStr.replace(":", "");
			rdate= rdate.replace(" ", "_");
			String licRequestFileName= hostComputerName+"_"+rdate+".lre";
			return saveLicenceRequest( basePath.resolve(licRequestFileName).toFile());
		}
		return out;		
	}
	
	public boolean saveLicenceRequest(File licFile) {
		boolean out=false;
		try (FileWriter outFile = new FileWriter(licFile);
				PrintWriter outFileprinter = new PrintWriter(outFile); ) {
			String content=getMailContent();
			// println adds one more line break after the content's own CRLF lines; the resulting
			// blank line has no tag and is ignored on reload.
			outFileprinter.println(content);			
			outFileprinter.close();
			// The target is recorded only after a successful write.
			licRequestFile = licFile;
			out=true;
		} catch (IOException e) {
			// Failures are reported to the user through a warning dialog over parentWindow and to
			// the log, and the method returns false instead of throwing.
			JOptionPane.showMessageDialog(parentWindow, 
					"Impossible de sauvegarder la requête de licence dans :\n"+licFile, 
					"Erreur de sauvegarde", JOptionPane.WARNING_MESSAGE);
			Rvlog.logger.error("Error in saveLicenceRequest : "+Rvlog.toString(e));
		}
		return out;
	}

	public void loadFromLicenceRequest(File licRequestFile) {
		String line = null;
		String tag ="";
		// A missing file is only logged; the parsed fields keep their defaults, so the request
		// then serializes with empty values.
		if (licRequestFile.exists()) {
			try (FileReader fileReader = new FileReader(licRequestFile)) {
					BufferedReader bufferedReader = new BufferedReader(fileReader);
					// parseContent closes the reader itself; try-with-resources then closes the
					// underlying FileReader again.
					parseContent(bufferedReader);
			} catch (Exception ex) {
				// Logging falls back to standard error when the logger has not been initialised.
				if (Rvlog.logger!=null){
					Rvlog.logger.error("Error on licence requestFile (Tag="+tag+") : " + licRequestFile.getAbsolutePath());
					Rvlog.logger.error(Rvlog.toString(ex));
				}else{
					System.err.println("Error on licence requestFile (Tag= "+tag+") : " + licRequestFile.getAbsolutePath());
				}
			}
		} else {
			if (Rvlog.logger!=null){
				Rvlog.logger.error("Configuration file does not exist : " + licRequestFile.getAbsolutePath());
			}else{
				System.err.println("Configuration file does not exist : " + licRequestFile.getAbsolutePath());
			}

		}
	}

	public void parseContent(BufferedReader bufferedReader) {
		String line = null;
		String tag ="";
		String[] tmpSplit;
		String dataStr;
		try {
			if (bufferedReader == null) {
				if (Rvlog.logger!=null){
					Rvlog.logger.error("Configuration file does not exist : " + licRequestFile.getAbsolutePath());
				}else{
					System.err.println("Configuration file does not exist : " + licRequestFile.getAbsolutePath());
				}
				return;
			}
			while ((line = bufferedReader.readLine()) != null) {
				// Example: HOST:: user@domain\PC1 splits into the tag HOST and the value
				// user@domain\PC1 after trimming. The tag is not trimmed, so it must start at the
				// beginning of the line to match.
				tmpSplit = line.split("::");
				if (tmpSplit.length >0) {
					tag =tmpSplit[0];
					// A tag followed by nothing after :: sets its field to an empty string, since
					// split drops the trailing empty piece.
					if(tmpSplit.length==1) {
						dataStr = "";
					}else {
						dataStr =tmpSplit[1].trim();
					}
					// Unknown tags, including the heading, footer and blank lines, fall through
					// without effect, and a later line with the same tag overwrites an earlier
					// one.
					switch (tag) {
					case "ADMINVER":
						// The admin version is not read back from the request
						break;
					case "DATE":
						this.requestDateStr=dataStr;
						break;
					case "HOST":
						String[] tmpSplit2=dataStr.split("@");
						if(tmpSplit2.length>0) {
							hostUserName= tmpSplit2[0].trim();
						}
						if(tmpSplit2.length>1) {
							// The regex matches a single backslash, the separator written between
							// domain and computer name.
							String[] tmpSplit3=tmpSplit2[1].split("\\\\");
							if(tmpSplit3.length>0) {
								hostDomain= tmpSplit3[0].trim();
							}
							if(tmpSplit3.length>1) {
								hostComputerName= tmpSplit3[1].trim();
							}
						}						
						break;
					case "HOSTHID":
						this.HardwareIDString=dataStr;
						break;
					case "ADMINLIC":
						this.originlicenceID=dataStr;
						break;
					case "LICUSER":
						// Splits the name - company pair on the hyphen and trims both parts.
						tmpSplit2=dataStr.split("-");
						if(tmpSplit2.length>0) {
							originlicenceUserFullName= tmpSplit2[0].trim();
						}
						if(tmpSplit2.length>1) {
							originlicenceCompany= tmpSplit2[1].trim();
						}
						break;
					case "LICMAIL":
						this.originlicenceContactMail=dataStr;
						break;
					case "PROJECTID":
						this.projectID=dataStr;
						break;
					case "LICDATE":
						String dStr="";
						tmpSplit2=dataStr.split(" ");
						if(tmpSplit2.length>0) {
							dStr= tmpSplit2[0].trim();
						} 
						if(tmpSplit2.length>1) {
							
							// Example: dd-MM-yyyy (30) gives the date text and (30), and the
							// digits between the parentheses set licDays to 30. A non-numeric
							// count throws to the outer catch, which stops reading the remaining
							// lines.
							int idx1 = tmpSplit2[1].indexOf("(");
							int idx2 = tmpSplit2[1].indexOf(")");
							
							licDays= Integer.valueOf(tmpSplit2[1].substring(idx1+1, idx2).trim());
						}
						// An empty or unparsable date is logged and leaves licLimitDate unchanged,
						// while reading continues with the next line.
						try {
							licLimitDate =licDateFormat.parse(dStr);	
						} catch (Exception e) {
							Rvlog.logger.error("error while retrieving licence limit date ");
						}
						break;
					case "LICDNS":
						this.licDNS=dataStr;
						break;
					case "LICHWID":
						this.licHDSerial=dataStr;
						break;
					case "LICCODE":
						// Any value other than true, in any letter case, clears the flag.
						this.lichasCode=dataStr.toLowerCase().equals("true")?true:false;
						break;
					}
				}
			}
			// The reader is closed here only on normal completion.
			bufferedReader.close();         
			bufferedReader=null;
		} catch (Exception ex) {
			// Any read or parse error ends the loop; fields read before the failing line keep
			// their new values.
			Rvlog.logger.error("Error on licence requestFile (Tag="+tag+") : " + (licRequestFile == null ? "" : licRequestFile.getAbsolutePath()));
			Rvlog.logger.error(ex.getStackTrace());
		}

	}

	public int getLicDays() {
		return licDays;
	}

	public void setLicDays(int licDays) {
		this.licDays = licDays;
	}

	public Date getLicLimitDate() {
		return licLimitDate;
	}

	public void setLicLimitDate(Date licLimitDate) {
		this.licLimitDate = licLimitDate;
	}

	public String getLicDNS() {
		return licDNS;
	}

	public void setLicDNS(String licDNS) {
		this.licDNS = licDNS;
	}

	public String getLicHDSerial() {
		return licHDSerial;
	}

	public void setLicHDSerial(String licHDSerial) {
		this.licHDSerial = licHDSerial;
	}

	public boolean isLichasCode() {
		return lichasCode;
	}

	public void setLichasCode(boolean lichasCode) {
		this.lichasCode = lichasCode;
	}

	public File getLicRequestFile() {
		return licRequestFile;
	}

	public void setLicRequestFile(File licRequestFile) {
		this.licRequestFile = licRequestFile;
	}

	public String getSecureString() {
		return secureString;
	}

	public void setSecureString(String secureString) {
		this.secureString = secureString;
	}

	public String getProjectID() {
		return projectID;
	}

	public String getOriginlicenceID() {
		return originlicenceID;
	}

	public String getRequestDateStr() {
		return requestDateStr;
	}

	public String getHostComputerName() {
		return hostComputerName;
	}

	public String getHostUserName() {
		return hostUserName;
	}

	public String getHostDomain() {
		return hostDomain;
	}

	public String getOriginAdminVersion() {
		return originAdminVersion;
	}

	public void setOriginAdminVersion(String originAdminVersion) {
		this.originAdminVersion = originAdminVersion;
	}

	/**
	 * Copies only the requested terms, not identity or host fields. The limit date is not taken
	 * from the source but derived again from its day count through RvUtilDate.getCalendarDelay, so
	 * it can differ from the source's licLimitDate.
	 */
	public void copyRequestParameters(LicenceRequest licRequest) {
		licDNS = licRequest.getLicDNS();
		licDays= licRequest.getLicDays();
		licHDSerial = licRequest.getLicHDSerial();
		lichasCode = licRequest.isLichasCode();
		licLimitDate = RvUtilDate.getCalendarDelay(licRequest.getLicDays());
	}

}
