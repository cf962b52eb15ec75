/*
 * Mutable holder of a case number string and a favorite flag; the number starts empty and the flag
 * false until the constructor or setters assign them.
 */
package subscriptions;

public class CaseObject {
	private String m_caseNumber = "";
	private boolean m_isFavorte = false;

	public String getCaseNumber() {
		return m_caseNumber;
	}
	public boolean isFavorite() {
		return m_isFavorte;
	}
	public void setFavorite(boolean val) {
		this.m_isFavorte = val;
	}
	public void setCaseNumber(String val) {
		this.m_caseNumber = val;
	}
	public CaseObject(String caseNumber, boolean isFavorite)
	{
		this.m_caseNumber = caseNumber;
		this.m_isFavorte = isFavorite;
	}
}
