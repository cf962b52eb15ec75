package preferences;

/**
 * Point cloud display performance: points budget (millions), size enhancement (percent) and
 * degradation while moving.
 */
public interface I3DCloudPerfParams extends I3DPerfParams {

	int getPointsBudget();

	void setPointsBudget(int iMillions);

	int getSizeEnhance();

	void setSizeEnhance(int iSizeEnhance);

	boolean isDoDegrade();

	void setDoDegrade(boolean bDoDegrade);
}
