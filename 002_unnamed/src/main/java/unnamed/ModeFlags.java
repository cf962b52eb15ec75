package unnamed;

/** The run mode flags of the application, as kept by {@link SettingsDialog3}. */
public final class ModeFlags {
	private ModeFlags() {
	}

	public static int getMode() {
		return SettingsDialog3.getMode();
	}

	public static int getSystemFlag() {
		return SettingsDialog3.getSystemFlag();
	}

	/**
	 * Adds the outline of an element to the group: its measured points and, when asked, its planned ones, with
	 * the arrow of its frame, its vertices and outlines as asked (see RvElementGCItemHelper.addPolygonShapeToBranchGroup).
	 */
	public static boolean drawOutline(org.jogamp.java3d.BranchGroup group, java.util.List<tuples.Points.Point3f> measured,
			java.util.List<tuples.Points.Point3f> planned, AxisFrame arrowFrame, EmbeddedPanel panel, boolean drawPlanned,
			boolean drawArrow, boolean drawVertices, boolean drawOutlines, boolean pickable, String behaviorType,
			boolean allowSemiTransparency, boolean selected, boolean hovered, int compliance, java.awt.Color basisColor,
			int selectedVertex) {
		return orys.object.RvElementGCItemHelper.addPolygonShapeToBranchGroup(group, measured, planned, arrowFrame, panel,
				drawPlanned, drawArrow, drawVertices, drawOutlines, pickable, behaviorType, allowSemiTransparency, selected,
				hovered, compliance, basisColor, selectedVertex);
	}

	/** Adds the arrow of the frame, of the given length and direction, to the group (see RvElementGCItemHelper.addArrowShapeBG). */
	public static void drawLabels(org.jogamp.java3d.BranchGroup group, EmbeddedPanel panel, AxisFrame frame, double length,
			int direction, String drawingStyle, java.awt.Color basisColor, boolean selected, boolean hovered, String behaviorType) {
		orys.object.RvElementGCItemHelper.addArrowShapeBG(group, panel, frame, length, direction, drawingStyle, basisColor,
				selected, hovered, behaviorType);
	}
}
