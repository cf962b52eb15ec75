package unnamed;

import java.nio.file.Path;

import app.site.RvTransformations;
import io.project.IRvProject;
import rv3D.Nullable;
import subscriptions.SubscriptionObject;
import tuples.Matrices.Mat4d;
import util.RvSystemDef;

/** Transforms of the import and export of groups. */
public class CsvExporter {

	/**
	 * The matrix from the user's coordinates to the project's data: scaled first, then through the export
	 * matrix an MSZ file gives in its header, then into the project.
	 * Profiles ({@link Element2}) carry no coordinate-system matrix of their own, so the user's
	 * coordinates are taken as common ones, whichever profile is given.
	 */
	public static Mat4d computeTransform(ImportCapabilities format, @Nullable Path filePath, Element2 profile,
			double scaleFactor, IRvProject project) {
		Mat4d toSourceProject = null;
		if (format == ExportFormat.MSZ && filePath != null) {
			SubscriptionObject header = SubscriptionObject.tryToCreateUnregistered(filePath, RvSystemDef.SystemGroup.ImportedFiles);
			toSourceProject = header != null ? header.getMatrixExport() : null;
		}
		Mat4d commonToProject = project != null ? project.getMatCommonToData(false) : null;
		return RvTransformations.getMatrixFromSourceSystemToDestProject(scaleFactor, toSourceProject, null, commonToProject);
	}
}
