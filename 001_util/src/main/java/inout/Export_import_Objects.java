/*
 * Lets the user export a site node's points of view to a chosen file, and builds the matrix that
 * carries imported coordinates from a user system into a project. The translation overload opens a
 * notification, runs the notification overload, then finishes the notification with its result.
 * That overload gathers the format's chooser filters, a suggested name and folder, asks for a save
 * target, hands the export to the node and shows the outcome. The matrix method collects up to
 * three optional matrices and passes them, with a scale factor, to one composing call.
 */
package inout;

import app.project.RvProject;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import io.files.GroupFileFormat;
import io.files.IGroupFileFormat;
import io.gen.RvIOHelper;
import io.project.IRvProject;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.SubscriptionObject;

import tuples.Matrices;

import util.IFileChooser;
import util.RvSystemDef;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;

/**
 * Manage export and import of project Elements
 *
 */
public class Export_import_Objects {

	/*******************************************************************************************************/
	/********************************** Export ******************************************************/
	/*******************************************************************************************************/

	public static boolean exportPovsRecursively(@NotNull final GroupFileFormat format, @NotNull final RvSiteStructureNode nodeLevel,
			@NotNull final RvTranslation tr) {
		IRvNotification notif = RvNotificationsManager.createNotif("", tr.toString(), null);
		boolean bSuccess = exportPovsRecursively(format, nodeLevel, notif);
		// The notification is finished with the same flag that is returned, so a cancelled chooser
		// also finishes it as failed.
		notif.finish(bSuccess);
		return bSuccess;
	}

	public static boolean exportPovsRecursively(@NotNull final GroupFileFormat format, @NotNull final RvSiteStructureNode nodeLevel,
			@NotNull final IRvNotification notif) {
		List<FileChooser.ExtensionFilter> vList = new ArrayList<>();
		List<String> vExt = new ArrayList<>();
		format.addFilterToListFX(false, vList, vExt);

		RvProject project = nodeLevel.getRelatedProject();
		File folderStart = null;

		// Suggested file name for the file chooser
		String sFileName = RvIOHelper.getSuggestedExportFileName(project, nodeLevel.name(), true);

		// Without a related project the chooser opens with no start folder.
		if (project != null) {
			Path path = Dialog_Export.getSuggestedExportFolder(project);
			folderStart = path.toFile();
		}

		IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.SAVE_ONE, folderStart, sFileName, vList);
		// A cancelled or invalid choice returns false before any export and before the result
		// popup.
		if (!result.isValid()) { return false; }

		Path pathOut = result.getFile().toPath();

		boolean bSuccess = nodeLevel.exportPovsRecursively(format, pathOut, notif);

		// Once a file was chosen, the result popup appears for both success and failure.
		Dialog_Export.popupExportResult(pathOut, bSuccess, null, null);
		return bSuccess;
	}

	/***************************************** STATIC ****************************************************************/

	/**
	 * Computes the matrix from the user coordinate system to the project.
	 * 
	 * @param format
	 * @param filePath
	 * @param csUserToCommon
	 * @param scaleFactorSrc
	 * @param proj
	 */
	public static Matrices.Mat4d getMatrixFromUserToProject(final IGroupFileFormat format, @Nullable final Path filePath,
			final IRvCoordinateSystem csUserToCommon, final double scaleFactorSrc, final IRvProject proj) {

		Matrices.Mat4d mtxToSrcProj = null;
		// Only MSZ files with a non-empty path supply a source-project matrix, read from the file
		// header; any other format, or a header that cannot be read, leaves it null.
		if (format == GroupFileFormat.MSZ && !RvUtil.isNullOrEmpty(filePath)) {
			SubscriptionObject mszHeaderInfos = SubscriptionObject.tryToCreateUnregistered(filePath, RvSystemDef.SystemGroup.ImportedFiles);

			mtxToSrcProj = mszHeaderInfos != null ? mszHeaderInfos.getMatrixExport() : null;
		}

		final Matrices.Mat4d mtxUserToCommon = csUserToCommon != null ? csUserToCommon.getInnerToCommon() : null;
		final Matrices.Mat4d mtxCommonToProj = proj != null ? proj.getMatCommonToData(false) : null;
		// Any of the three matrices may be null when its source is missing; the composing call
		// receives them as they are, with the scale factor.
		final Matrices.Mat4d mtxUserToProjMotor = RvTransformations.getMatrixFromSourceSystemToDestProject(scaleFactorSrc, mtxToSrcProj, mtxUserToCommon, mtxCommonToProj);

		return mtxUserToProjMotor;
	}
}
