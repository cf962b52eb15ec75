package inout;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.deitem.RvDEItem.ItemProperty;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import io.project.IRvProject;
import io.util.TableCSV;

import java.awt.Component;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericBoxItem.BoxProperty;

import properties.IProperty;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.RvUtilParsing;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.orga.RvMessageManager;

/**
 * Import of a listing of boxes: a CSV table with the columns of the box export (name, center in
 * the current coordinate system, axes, length, width and height), one box a row, created in the
 * default group of the active project.
 */
public class ImportListingBox
{
	private ImportListingBox() {}

	/** Asks for the CSV listing, imports its boxes into the active project and shows the report */
	public static void askUserToSelect(Component parent, RvAppState appState)
	{
		RvProject project = RvSelectionManager.getActiveProject();
		if (project == null)
			return;
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return;
		RvMessageManager msg = new RvMessageManager();
		importBoxes(chooser.getSelectedFile().toPath(), project, appState, msg);
		appState.showProcessResult(new RvTranslation("MySurvey_Core.ttc.importListBox"),
				new RvTranslation("MySurvey_Core.ttc.importResult"), msg.getAllMessagesAsString());
	}

	/**
	 * Creates a box for each row that has a center and three lengths; the other rows are reported.
	 * Missing axes are those of the project.
	 * @return the number of boxes created
	 */
	public static int importBoxes(Path csv, RvProject project, RvAppState appState, RvMessageManager msg)
	{
		TableCSV table = TableCSV.readItemsCSV(csv);
		IRvCoordinateSystem cs = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		RvDEItemGroup group = project.getDE().getDefaultGroup();
		int count = 0;
		for (int r = 0; r < table.numRows(); r++)
		{
			double[] v = { value(table, r, ItemProperty.CENTER_X, Double.NaN), value(table, r, ItemProperty.CENTER_Y, Double.NaN),
					value(table, r, ItemProperty.CENTER_Z, Double.NaN), value(table, r, BoxProperty.LENGTH_U, Double.NaN),
					value(table, r, BoxProperty.LENGTH_V, Double.NaN), value(table, r, BoxProperty.LENGTH_W, Double.NaN) };
			if (java.util.Arrays.stream(v).anyMatch(Double::isNaN))
			{
				msg.logMessage("ERROR", csv.getFileName() + " : row " + (r + 1));
				continue;
			}
			Points.Point3d center = IRvProject.fromSystemRealToProjectData(v[0], v[1], v[2], cs, project);
			Vectors.Vector3d axisX = axis(table, r, ItemProperty.MATRIX00, ItemProperty.MATRIX10, ItemProperty.MATRIX20, 0);
			Vectors.Vector3d axisY = axis(table, r, ItemProperty.MATRIX01, ItemProperty.MATRIX11, ItemProperty.MATRIX21, 1);
			Vectors.Vector3d axisZ = axis(table, r, ItemProperty.MATRIX02, ItemProperty.MATRIX12, ItemProperty.MATRIX22, 2);

			RvGenericBoxItem box = new RvGenericBoxItem(appState, project);
			box.setTransformationMatrix_DUM(RvMatrixTransformation.getTransformationMatrix(center, axisX, axisY, axisZ));
			box.set_DUM(v[3], v[4], v[5], false);
			String name = table.getValue(r, RvDEBase.BaseProperty.NAME);
			if (name != null && !name.isBlank())
				box.name(name.trim(), false);
			box.doneCreating_DUM();
			box.introduceToDE(group, null);
			count++;
		}
		msg.logMessage("INFO", count + " boxes : " + csv);
		return count;
	}

	/** @return the axis of the row, the one of index i of the identity when the row has none */
	private static Vectors.Vector3d axis(TableCSV table, int r, IProperty x, IProperty y, IProperty z, int i)
	{
		return new Vectors.Vector3d(value(table, r, x, i == 0 ? 1 : 0), value(table, r, y, i == 1 ? 1 : 0), value(table, r, z, i == 2 ? 1 : 0));
	}

	private static double value(TableCSV table, int r, IProperty prop, double fail)
	{
		return RvUtilParsing.string2Number(table.getValue(r, prop), fail).doubleValue();
	}
}
