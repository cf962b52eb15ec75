/*
 * Defines three fixed cloud performance presets, each holding a translation key, a points budget,
 * a size enhancement and a degrade flag. The getters return these values, and the setters ignore
 * their input, so a preset never changes.
 */
package preferences;

import util.RvTranslation;

/**
 * Presets for cloud perf requirements.
 */
public enum CloudPerfPresets implements I3DCloudPerfParams {
	/**
	 * CloudPerfParams.reduceToPreset returns the first constant here whose budget, size and
	 * degrade values all match, so a custom 10, 0, false reduces to MEDIUM.
	 */
	POWERFUL("DisplayParameters_Dialog.ttc.CloudPreset.powerful", 30, -50, true),
	MEDIUM("DisplayParameters_Dialog.ttc.CloudPreset.medium", 10, 0, false),
	SMALL("DisplayParameters_Dialog.ttc.CloudPreset.small", 4, 50, false);

	private String m_text;
	private int m_budget;
	private int m_sizeEnhance;
	private boolean m_doDegrade;

	CloudPerfPresets(String text, int pointsBudget, int sizeEnhanced, boolean doDegrade) {
		m_text = text;
		m_budget = pointsBudget;
		m_sizeEnhance = sizeEnhanced;
		m_doDegrade = doDegrade;
	}

	/*
	 * (non-Javadoc)
	 * @see preferences.I3DCloudPerfParams#getText()
	 */
	@Override
	public String getText() {
		return m_text;
	}

	/*
	 * (non-Javadoc)
	 * @see preferences.I3DCloudPerfParams#isDoDegrade()
	 */
	@Override
	public boolean isDoDegrade() {
		return m_doDegrade;
	}

	/*
	 * (non-Javadoc)
	 * @see preferences.I3DCloudPerfParams#getPointsBudget()
	 */
	@Override
	public int getPointsBudget() {
		return m_budget;
	}

	/*
	 * (non-Javadoc)
	 * @see preferences.I3DCloudPerfParams#getSizeEnhance()
	 */
	@Override
	public int getSizeEnhance() {
		return m_sizeEnhance;
	}

	/**
	 * Setter calls made through the interface leave a preset as it is.
	 */
	@Override
	public void setText(String text) {
	}

	@Override
	public void setPointsBudget(int iMillions) {
	}

	@Override
	public void setSizeEnhance(int sizeEnhanced) {
	}

	@Override
	public void setDoDegrade(boolean doDegrade) {
	}

	@Override
	public String toString() {
		// Shows the translated label rather than the constant name.
		return RvTranslation.getString(m_text);
	}
}
