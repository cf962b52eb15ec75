/*
 * Sphere-detection settings for one job, holding only the circle search parameters built from the
 * radius-constraint flag and the rMin and rMax limits.
 */
package algo.detection;

public class RvAlgoDetectionHelperSphere extends RvAlgoDetectionHelper {
    public RvAlgoCircleSearchParameters     circleSearchParam;

	public RvAlgoDetectionHelperSphere(RvDetectionFactory.RvDetectionJob job, boolean bUseRadiusConstraint, double rMin, double rMax) {
		super(job);
        circleSearchParam = new RvAlgoCircleSearchParameters(bUseRadiusConstraint, rMin, rMax);
	}
}
