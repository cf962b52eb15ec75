package preferences;

import util.RvTranslation;

/**
 * Contains all global parameters for cloud visibility and behaviour.
 */
public final class CloudPerfParams implements I3DCloudPerfParams {
	private String m_text;
	private int m_iBudget;
	private int m_iSizeEnhance;
	private boolean m_bDoDegrade;

	public CloudPerfParams() {
		// Defaults match the SMALL preset's budget but not its size enhancement, so a default
		// instance does not reduce to any preset.
		this(4, 0, true);
	}

	/**
	 * Instanciate with a pre-determined text and values.
	 *
	 * @param iBudget
	 *            points budget in millions
	 * @param iSizeEnhance
	 *            size enhancement in percent
	 * @param bDoDegrade
	 *            true if degradation may occur, false if 3DCloud is maintained
	 *            during movement.
	 */
	public CloudPerfParams(int iBudget, int iSizeEnhance, boolean bDoDegrade) {
		// The text is a translation key, not display text; toString looks it up.
		setText("DisplayParameters_Dialog.ttc.CloudPreset.custom");
		setPointsBudget(iBudget);
		setSizeEnhance(iSizeEnhance);
		setDoDegrade(bDoDegrade);
	}

	/**
	 * Instanciate with another params.
	 *
	 * @param paramsPerf
	 *            other cloud performance parameters
	 */
	public CloudPerfParams(I3DCloudPerfParams paramsPerf) {
		// Copying a preset keeps its translation key, so the copy displays under the preset's name
		// until the text is reset.
		setText(paramsPerf.getText());
		setPointsBudget(paramsPerf.getPointsBudget());
		setSizeEnhance(paramsPerf.getSizeEnhance());
		setDoDegrade(paramsPerf.isDoDegrade());
	}

	/*
	 * (non-Javadoc)
	 * @see preferences.I3DCloudPerfParams#getText()
	 */
	@Override
	public String getText() {
		return m_text;
	}

	@Override
	public void setText(String text) {
		m_text = text;
	}

	@Override
	public int getPointsBudget() {
		return m_iBudget;
	}

	@Override
	public void setPointsBudget(int iBudget) {
		m_iBudget = iBudget;
	}

	@Override
	public int getSizeEnhance() {
		return m_iSizeEnhance;
	}

	@Override
	public void setSizeEnhance(int iSizeEnhance) {
		m_iSizeEnhance = iSizeEnhance;
	}

	@Override
	public boolean isDoDegrade() {
		return m_bDoDegrade;
	}

	@Override
	public void setDoDegrade(boolean bDoDegrade) {
		m_bDoDegrade = bDoDegrade;
	}

	@Override
	public String toString() {
		return RvTranslation.getString(m_text);
	}

	@Override
	public I3DCloudPerfParams reduceToPreset() {
		// Returns the first preset whose three values all match; the text is ignored, so a custom
		// entry equal in values collapses onto the preset.
		for (I3DCloudPerfParams preset : CloudPerfPresets.values()) {
			boolean sameBudget = preset.getPointsBudget() == getPointsBudget();
			boolean sameSize = preset.getSizeEnhance() == getSizeEnhance();
			boolean sameDeg = preset.isDoDegrade() == isDoDegrade();
			if (sameBudget && sameSize && sameDeg)
				return preset;
		}

		// No preset matched, so this instance stays the custom entry.
		return this;
	}
}
