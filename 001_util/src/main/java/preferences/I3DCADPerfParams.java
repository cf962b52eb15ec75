package preferences;

/**
 * CAD display performance: triangles budget (millions), minimum size displayed (pixels) and
 * distance under which items are always displayed.
 */
public interface I3DCADPerfParams extends I3DPerfParams {

	int getTriangleBudget();

	void setTriangleBudget(int triangleBudget);

	int getMinSizeDisplay();

	void setMinSizeDisplay(int minSizeDisplay);

	int getDistanceForceDisplay();

	void setDistanceForceDisplay(int distanceForceDisplay);
}
