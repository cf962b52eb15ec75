package app.image;

import resource.RvDepthBuffer.DepthBufferPointQuality;

/** Source/quality stored with a point of a depth image (the constants of 001 RvDepthBuffer.DepthBufferPointQuality). */
public enum PointFilter {
	STANDARD, NOPOINT, SKIM, UNDEFINED, CLEANED, FOREIGN, PSEUDO;

	public DepthBufferPointQuality quality() {
		return DepthBufferPointQuality.valueOf(name());
	}
}
