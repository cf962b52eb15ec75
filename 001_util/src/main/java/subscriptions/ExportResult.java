/*
 * Carries the outcome of an export: the shared status, an output file or byte array, its file
 * extension, a progress notification, a version id and an internal format string. Each instance
 * starts with status NONE, empty strings and a console notification; the file, bytes and extension
 * stay null until their setters are called.
 */
package subscriptions;

import app.deitem.RvDEItemGroup;

import java.io.File;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;

import rv3D.NotNull;
import rv3D.Nullable;

import util.images.IRvFileExt;

public class ExportResult {
	
	protected @NotNull RvDEItemGroup.SharedStatus m_eState;
	protected @Nullable File m_file; 
	protected @NotNull IRvNotifProgress m_notif; 
	private byte[] m_bytes;
	protected @NotNull IRvFileExt m_ext;

	@NotNull private String m_versionID;
	@NotNull private String m_internalFormat;
	
	public ExportResult() {
		m_versionID = "";
		m_internalFormat = "";
		
		m_eState = RvDEItemGroup.SharedStatus.NONE;

		// Default progress notification, used until setNotif replaces it.
		m_notif = new ConsoleNotification(true);
	}
	

	public File getFile() {
		return m_file;
	}

	public void setFile(File file) {
		this.m_file = file;
	}

	public RvDEItemGroup.SharedStatus getState() {
		return m_eState;
	}

	public void setState(RvDEItemGroup.SharedStatus eState) {
		this.m_eState = eState;
	}

	public IRvNotifProgress getNotif() {
		return m_notif;
	}

	public void setNotif(@NotNull IRvNotifProgress notif) {
		this.m_notif = notif;
	}

	public void setBytes(byte[] bytes) {
		this.m_bytes = bytes;
	}
	public byte[] getBytes() { return m_bytes; }

	public void setFileExt(IRvFileExt ext) { m_ext = ext; }
	public IRvFileExt getExt() { return m_ext; }
	
	public void setVersionID(String versionID) { 
		m_versionID = versionID; 
	}
	public String getVersionID() { return m_versionID; }
	
	public void setInternalFormat(String internalFormat) {
		m_internalFormat = internalFormat;
	}
	public String getInternalFormat() { return m_internalFormat; }

}
