/*
 * Imports annotations from a CSV file whose cells are separated by a double bar, turning each row
 * into a 3D annotation of the given project. validate reads the table from the path held by the
 * single path property, then createAnnotationsFromCsv checks the header and, for each row, builds
 * an annotation, feeds every cell through feedAnnotation by its column caption, adds the
 * annotation to the active group and copies its attachment folder. Captions map to fields ignoring
 * case; unrecognised columns, and the Id column, become metadata. Errors on single cells or rows
 * are logged and the import carries on.
 */
package inout;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.ImporterCSV;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.util.TableCSV;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import object.obj3d.points.RvAnnotation3DItem;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.HyperPath;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;

/**
 * Imports annotations coming from Tablet.
 *
 */
public class ImportAnnotationsTablet extends ImporterCSV {

	private static final String FORMAT_DATE = "dd/MM/yyyy HH:mm:ss";
	/**
	 * Regex for the literal two-character separator ||, since each bar is escaped.
	 */
	private static final String CUSTOM_SEPARATOR = "\\|\\|";
	/**
	 * Regex for the literal text [n], which stands for a line break inside a cell.
	 */
	private static final String RETURN_LINE = "\\[n\\]";
	private RvProject m_project;
	/**
	 * The only property offered to the user: the CSV path, read and written through ImporterCSV
	 * and always editable.
	 */
	private IProperty[] m_properties = { IRvPropertyProvider.createSimpleReadWrite(TypeField.PATH,
			"CSV_PATH",
			ImporterCSV::getPathToCSV,
			ImporterCSV::setPathToCSV,
			p -> IProperty.EditableState.ENABLED)};

	/**
	 * Matches a caption, trimmed and ignoring case, to a field; an empty or unmatched caption
	 * gives UNKNOWN, which feedAnnotation stores as metadata.
	 */
	private static AnnotationField determineField(String txt) {
		if(RvUtil.isNullOrEmpty(txt)) {
			return AnnotationField.UNKNOWN;
		}
		
		for(AnnotationField field : AnnotationField.values()) {
			if(field.getValue().equalsIgnoreCase(txt.trim())) {
				return field;
			}
		}
		return AnnotationField.UNKNOWN;
	}
	
	public ImportAnnotationsTablet(RvProject project) {
		m_project = project;
	}

	@Override
	public @NotNull Stream<IProperty> getAllPropertiesStream() {
		return Stream.of(m_properties);
	}

	@Override
	protected boolean validate() {
		Path pathToCSV = getPathToCSV();
		TableCSV table = TableCSV.readItemsCSV(pathToCSV, CUSTOM_SEPARATOR, 0);

		// error evoked during csv parsing
		if (table == null) {
			Rvlog.errorf("[NOTES] Problem with csv parsing {0}", pathToCSV);
			return false;
		}

		// Once the table is parsed, the result is whatever createAnnotationsFromCsv returns, so
		// only a bad header fails the import.
		return createAnnotationsFromCsv(table);
	}

	/**
	 * Validate csv table and create annotations & attachment
	 * 
	 * @param table
	 * @return false if the header is invalid
	 */
	private boolean createAnnotationsFromCsv(@NotNull TableCSV table) {
		List<String> header = table.getHeaderCaptions();

		// verify header
		if (!isValidHeader(header)) {
			Rvlog.errorf("[NOTES] Parsed csv doesn't contain mandatory data (column) or they are not in expected order");
			return false;
		}

		// create annotations from table
		for (int line = 0; line < table.numRows(); line++) {
			RvAnnotation3DItem item = new RvAnnotation3DItem(RvAppState.getCurrent(), m_project);

			// Cells are paired with the header caption at the same column index, so the header
			// needs a caption for every column.
			for (int c = 0; c < table.numCols(); c++) {
				String propertyName = header.get(c);
				String propValueText = table.getValue(line, c);

				if (!feedAnnotation(item, propertyName, propValueText)) {
					Rvlog.errorf("[NOTES] Error when we try set following property {0} | value {1}", propertyName, propValueText);
				}
			}

			if (!item.introduceToDE(RvSelectionManager.getActiveGroup(), null)) {
				Rvlog.errorf("[NOTES] Error detected when we try introduce to DE a new annotation 3D !");
			}

			// Runs after the cells are fed because the folder name is the Id metadata stored by
			// the default branch of feedAnnotation.
			copyAttachedFilesFolder(item);
		}

		// Returns true even when rows could not be fed or introduced.
		return true;
	}

	/**
	 * Copy attached files folder just next to the csv and map to the current Annotation
	 * Copy at following location : <user path>\NOTES\Id (where Id is a folder containing all attachments)
	 * 
	 * @param item
	 */
	private void copyAttachedFilesFolder(@Nullable RvAnnotation3DItem item) {
		Path pathToCSV = getPathToCSV();
		// The Id column has no case of its own in feedAnnotation, so its value is read back here
		// from the metadata stored under the caption Id.
		String itemId = (String) item.getMetadata(AnnotationField.ID.getValue());

		if (RvUtil.isNullOrEmpty(itemId)) {
			return;
		}

		// source path
		Path csvFolder = pathToCSV.getParent();
		Path attachmentFolderPath = csvFolder.resolve(itemId);
		// Rejects ids that resolve outside the CSV folder or onto the folder itself, for example
		// ../x or a single dot.
		if (!isInsideFolder(csvFolder, attachmentFolderPath)) {
			Rvlog.errorf("[NOTES] Attached folder {0} is not located next to the csv file", itemId);
			return;
		}
		// A missing attachment folder is not an error; the annotation simply gets no hyperlink.
		if (!attachmentFolderPath.toFile().exists()) {
			return;
		}

		// copy into user path location
		Path userPath = RvConfiguration.getcurrent().get_COMPUTED_USER_PATH(RvProjectManager.getCurrent().getMainProject(), false);
		Path notesFolder = userPath.resolve("NOTES");
		Path destination = notesFolder.resolve(itemId);
		if (!isInsideFolder(notesFolder, destination)) {
			Rvlog.errorf("[NOTES] Attached folder {0} is not located into the notes folder", itemId);
			return;
		}

		Rvlog.logf("[NOTES] Copy existing note attached folder {0} at following destination {1}", itemId, destination.toString());
		if (!RvUtilFile.copyFolder(attachmentFolderPath.toFile(), destination.toFile())) {
			Rvlog.errorf("[NOTES] Copy attachement files failed!");
			return;
		}

		// map folder to the annotation
		HyperPath hp = new HyperPath(destination.toString(), Path.class, true);
		// The annotation is linked to the copy under the user path, not to the folder beside the
		// CSV.
		item.setHyperlink(hp, true);
	}

	/**
	 * Both paths are made absolute and normalised before comparing, so /a/b/../c counts as /a/c;
	 * the base itself is not counted as inside.
	 */
	private static boolean isInsideFolder(Path base, Path child) {
		Path baseAbs = base.toAbsolutePath().normalize();
		Path childAbs = child.toAbsolutePath().normalize();
		return childAbs.startsWith(baseAbs) && !childAbs.equals(baseAbs);
	}

	private boolean isValidHeader(List<String> headers) {
		if (RvUtil.isNullOrEmpty(headers)) {
			Rvlog.errorf("CSV file seems not contains correct datas");
			return false;
		}

		// check mandatory ID entry
		if (!headers.contains(AnnotationField.ID.getValue())) {
			Rvlog.errorf("[NOTES] mandatoy entry {0} not found into CSV header.", AnnotationField.ID.getValue());
			return false;
		}

		// warning if in missing data
		for (AnnotationField field : AnnotationField.values()) {
			if (field != AnnotationField.UNKNOWN
					&& headers.stream().noneMatch(h -> h.equalsIgnoreCase(field.getValue()))) {
				Rvlog.warnf("[NOTES] following header is missing into CSV table : {0} ", field.getValue());
			}
		}

		return true;
	}

	/**
	 * Defines property of the annotation.
	 * 
	 * @param item
	 * @param rawHeadName
	 * @param rawValueTxt : raw datas coming from csv cell
	 * @return false if error evoked
	 */
	private static boolean feedAnnotation(@NotNull RvAnnotation3DItem item, String rawHeadName, String rawValueTxt) {
		AnnotationField field = determineField(rawHeadName);

		// Only NAME and POSITION can report a failure; the other cases return true even when
		// nothing was set.
		switch (field) {
		case DATE:
			// rawValueTxt : dd/MM/yyyy HH:mm:ss
			defineCreationDate(item, rawValueTxt);
			break;
		case NAME:
			if (!RvUtil.isNullOrEmpty(rawValueTxt)) {
				return item.setName(rawValueTxt, false);
			}
			// An empty name counts as a failure and is logged by the caller.
			return false;
		case POSITION:
			// rawValueTxt : [X, Y, Z]
			return definePosition(item, rawValueTxt);
		case STATION_ID:
			if (!RvUtil.isNullOrEmpty(rawValueTxt)) {
				item.setSourceLocatorName(rawValueTxt, false);
			}
			break;
		case DIMENSIONS:
			// the dimensions column holds the comment text
			defineComment(item, rawValueTxt);
			break;
		case CATEGORY:
			item.setCategory(rawValueTxt, false, false);
			break;
		default:
			item.addMetadata(rawHeadName, rawValueTxt, false);
			break;
		}

		return true;
	}

	/**
	 * Defines comment of the Annotation.
	 * 
	 * @param item
	 * @param rawValueTxt
	 */
	private static void defineComment(RvAnnotation3DItem item, String rawValueTxt) {
		// line returns are encoded as the [n] pattern in the csv cell, so we restore them
		if (RvUtil.isNullOrEmpty(rawValueTxt)) {
			return;
		}
		
		item.setComments(rawValueTxt.replaceAll(RETURN_LINE, "\n"), false, false);
	}

	private static boolean definePosition(RvAnnotation3DItem item, String rawValueTxt) {
		// At least two characters are needed because the first and last, the brackets, are dropped
		// below.
		if (RvUtil.isNullOrEmpty(rawValueTxt) || rawValueTxt.length() == 1) {
			return false;
		}

		// For [1.5, 2, -3] this leaves 1.5, 2, -3, which splits into three parts; any other count
		// is rejected.
		rawValueTxt = rawValueTxt.substring(1, rawValueTxt.length() - 1);
		String[] strSplit = rawValueTxt.split(",");
		if (strSplit == null || strSplit.length != 3) {
			Rvlog.errorf("[NOTES] Error during parsing position for annotation!");
			return false;
		}
		
		try {
			Points.Point3d pt3D = new Points.Point3d();
			// X changes sign on import: 1.5 becomes -1.5, while y and z keep theirs.
			pt3D.x = Double.parseDouble(strSplit[0].trim()) * -1;
			pt3D.y = Double.parseDouble(strSplit[1].trim());
			pt3D.z = Double.parseDouble(strSplit[2].trim());
			return item.setCenter_raw(pt3D, false);
		}
		catch (Exception e) {
			Rvlog.errorf(e.getMessage());
			Rvlog.errorf("[NOTES] Error during parsing following position coordinates! {}", Arrays.toString(strSplit));
			return false;
		}
	}

	private static void defineCreationDate(RvAnnotation3DItem item, String rawValueTxt) {
		// An empty date cell falls back to the current date and time.
		Date date = RvUtilDate.getCurDateTime();
		if (!RvUtil.isNullOrEmpty(rawValueTxt)) {
			date = RvUtilDate.getFromString(rawValueTxt, FORMAT_DATE);
		}
		item.setDateCreation(date);
	}

	@Override
	protected void updateLog() {
	// no need
	}

	@Override
	public String contextDependentType() {
		return "ImportAnnotationsTablet";
	}

	@Override
	protected String getPreferenceKey() {
		return "ImportAnnotationsTablet";
	}

	@Override
	protected String getTitleTranslateID() {
		return "ImportAnnotationsTablet.windowTitle";
	}

	/**
	 * Header captions the import recognises; UNKNOWN, with an empty caption, stands for every
	 * other column.
	 */
	private enum AnnotationField {
		ID("Id"),
		DATE("Date"),
		NAME("LocalName"),
		POSITION("Coordinates"),
		STATION_ID("StationId"),
		DIMENSIONS("Dimensions"),
		CATEGORY("Category"),
		UNKNOWN("");

		private String value;

		private AnnotationField(String hearderTxt) {
			this.value = hearderTxt;
		}

		public String getValue() {
			return value;
		}
	};
}
