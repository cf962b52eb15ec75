package unnamed;

import java.nio.file.Path;

/**
 * The parameters of a detection run on an item's bounding image (as an item fills them in
 * {@code fillProperties}): the frames searched, the margins of the areas around and inside the outline,
 * the smoothing of the image and where its results are written.
 */
public class ExportSpec {

	/** Whether the planned orientation of the frame is trusted. */
	public boolean enabled;
	/** Where the results of the run go. */
	public Path outputPath;
	/** The name of the bounding image, without extension. */
	public String outputName;
	/** The folder of the bounding image. */
	public Path outputDir;
	/** Whether holes are kept out of the smoothing. */
	public boolean exportFlag;
	/** Whether the image is smoothed. */
	public boolean exportAllowed;
	/** The range of the smoothing, in pixels. */
	public int exportOptA;
	/** The share of a neighbourhood that makes a hole. */
	public double exportOptB;
	/** How far the range around holes grows, in pixels. */
	public int exportOptC;
	/** How the plane is searched in the depth histogram. */
	public int exportMode;

	private AxisFrame plannedFrame;
	private AxisFrame searchFrame;
	private String searchProject;
	private double outerRatioU = 1.0;
	private double outerRatioV = 1.0;
	private double innerRatioU = 1.0;
	private double innerRatioV = 1.0;

	/** The planned frame of the outline. */
	public void setExportOptions(AxisFrame frame) {
		this.plannedFrame = frame;
	}

	/** The frame searched, in the project named. */
	public void setExportOptions(AxisFrame frame, String project) {
		this.searchFrame = frame;
		this.searchProject = project;
	}

	/** The size of the area around the outline along U, as a ratio of the outline's. */
	public void setExportOptions(double ratio) {
		this.outerRatioU = ratio;
	}

	/** The size of the area around the outline along V, as a ratio of the outline's. */
	public void setStyleB(double ratio) {
		this.outerRatioV = ratio;
	}

	/** The size of the area inside the outline along U, as a ratio of the outline's. */
	public void setStyleC(double ratio) {
		this.innerRatioU = ratio;
	}

	/** The size of the area inside the outline along V, as a ratio of the outline's. */
	public void setStyleD(double ratio) {
		this.innerRatioV = ratio;
	}
}
