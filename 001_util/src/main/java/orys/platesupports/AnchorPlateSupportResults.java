/*
 * Links anchor plates to the mesh items that rest on them and writes the measured values of each
 * link into an Excel template. compile must run first: it fills a map from each plate to its
 * supports, and that map starts empty and is read by every export. exportIntoTemplate opens the
 * template, finds the SUPPORTS sheet, its header row and the "Support Id" column, then writes each
 * support into the row holding its ID or appends it below the data, and saves the result to a
 * second file. doExportResults handles the dialogs around it: choosing the template, naming the
 * timestamped output and reporting the outcome. Across calls the instance keeps the last folder
 * used per project, and all instances share one cache of centred cell styles per workbook.
 */
package orys.platesupports;

import algo.primitives.IRvPolygonCalculator;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import io.project.IRvProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import object.obj3d.volumes.RvMeshItem;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import orys.object.RvPlatineAncrageItem;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

public class AnchorPlateSupportResults {

	/**
	 * Filled only by compile, which clears it first. A plate with no support keeps an empty set
	 * rather than being removed, so the key set is every plate found in the plates tree.
	 */
	private final Map<RvPlatineAncrageItem, Set<AnchorPlateSupport>> m_mapSupports;

	/**
	 * Visits each linkage once and skips null or empty sets. The order across plates follows the
	 * HashMap and is not defined.
	 */
	public void forAllSupportLinkage(@NotNull Consumer<AnchorPlateSupport> whatToDo) {
		for (var entry : m_mapSupports.entrySet()) {
			Set<AnchorPlateSupport> plateSupports = entry.getValue();
			if (RvUtil.isNullOrEmpty(plateSupports))
				continue;
			for (AnchorPlateSupport support : plateSupports) {
				whatToDo.accept(support);
			}
		}
	}

	public AnchorPlateSupportResults() {
		m_mapSupports = new HashMap<RvPlatineAncrageItem, Set<AnchorPlateSupport>>();
	}

	/**
	 * Works in two passes. Every plate is registered before any support is tested, so each mesh is
	 * compared with all plates. A mesh may link to several plates, and a plate to several meshes.
	 */
	public void compile(@NotNull RvDEItemGroup platesRootGroup, @NotNull RvDEItemGroup supportsRootGroup) {
		final double margin = 0.1;
		final double tolerance = 0.005;

		// Without this, a second run would keep links to items that have since been removed or
		// moved.
		m_mapSupports.clear();

		// 1 - COLLECT & REGISTER PLATES
		Consumer<RvDEItem> actionOnPlate = (item) -> {
			if (item instanceof RvPlatineAncrageItem plate) {
				// A plate reached twice in the tree has its set replaced by a new empty one. That
				// is harmless, because no support has been linked yet in this pass.
				m_mapSupports.put(plate, new HashSet<AnchorPlateSupport>());
			}
		};
		platesRootGroup.forAllItemsRecursive(actionOnPlate);

		// 2 - FIND LINKAGES PLATE/SUPPORT 
		Consumer<RvDEItem> actionOnSupport = (item) -> {
			if (item instanceof RvMeshItem meshSupport) {

				RvBoundingBox meshBB = meshSupport.getBoundingBox();
				// A mesh with an invalid box can never be linked to any plate.
				if (!RvBoundingBox.isValid(meshBB))
					return;
				// The box overlap is only a cheap prefilter. The real test is vertex containment
				// below, so a plate is skipped here only when it lies outside the box returned by
				// getEnhanced(margin).
				RvBoundingBox meshBBinflated = meshBB.getEnhanced(margin);

				for (var entry : m_mapSupports.entrySet()) { // foreach PLATE
					RvPlatineAncrageItem plate = entry.getKey();
					Set<AnchorPlateSupport> plateSupports = entry.getValue();
					if (!meshBBinflated.intersects_raw(plate.getBoundingBox()))
						continue;

					// Plates without a theoretical polygon, and meshes without a primitive, cannot
					// be tested and are skipped for this pair.
					IRvPolygonCalculator polyTheoParam = plate.getTheoricPolygonCalculator();
					if (polyTheoParam == null)
						continue;

					RvPrimIndexedMesh prim = meshSupport.getPrimitive();
					if (prim == null)
						continue;
					List<Integer> pointIndicesAttachedToPlate = new ArrayList<Integer>();
					// TEST ALL POINTS CONTAINMENT IN POLYGON
					Points.Point3d[] tabVerticesLocal = prim.tabVerticesLocal;
					// Vertices are stored in local coordinates. Each one is moved into data
					// coordinates with the primitive's matrix before it is tested against the
					// plate polygon.
					Matrices.Mat4d matToData = prim.getTransformMatrix();
					for (int pointIndex = 0; pointIndex < tabVerticesLocal.length; pointIndex++) {
						Points.Point3d coordInData = RvMatrixTransformation.getTransformed(tabVerticesLocal[pointIndex], matToData);
						// Only vertex indices are kept. AnchorPlateSupport works from these
						// indices into the mesh, not from copies of the coordinates.
						if (polyTheoParam.contains(coordInData.x, coordInData.y, coordInData.z, tolerance))
							pointIndicesAttachedToPlate.add(pointIndex);
					}
					// Overlapping boxes alone do not create a link. At least one vertex must lie
					// within tolerance of the polygon.
					if (RvUtil.isNullOrEmpty(pointIndicesAttachedToPlate))
						continue;

					AnchorPlateSupport plateSupport = new AnchorPlateSupport();
					plateSupport.setSupportItem(meshSupport);
					plateSupport.setPlate(plate);
					plateSupport.setPointIndicesAttachedToPlate(pointIndicesAttachedToPlate);
					// A linkage whose own compile fails is dropped, so every stored support has
					// compiled successfully.
					if (!plateSupport.compile())
						continue;
					plateSupports.add(plateSupport);
				}
			}
		};
		supportsRootGroup.forAllItemsRecursive(actionOnSupport);

		// DEBUG
		List<RvPlatineAncrageItem> orphanPlates = new ArrayList<RvPlatineAncrageItem>();
		Rvlog.logger.debug("SUPPORT LINKAGE FOUND");
		for (var entry : m_mapSupports.entrySet()) {
			RvPlatineAncrageItem plate = entry.getKey();
			Set<AnchorPlateSupport> plateSupports = entry.getValue();
			if (RvUtil.isNullOrEmpty(plateSupports)) {
				orphanPlates.add(plate);
				continue;
			}
			String supportsStr = "";
			for (AnchorPlateSupport support : plateSupports) {
				if (!RvUtil.isNullOrEmpty(supportsStr))
					supportsStr += ", ";
				supportsStr += support.getSupportItem().getGroup().name();
			}
			Rvlog.logger.debug("Plate " + plate.getUniqueReference() + " : supports found = " + supportsStr);
		}
		if (!RvUtil.isNullOrEmpty(orphanPlates))
			Rvlog.debugs("PLATES WITH NO SUPPORT FOUND : " + orphanPlates.size());
	}

	// helper class to keep track of EXCEL file TABLE DEF
	public static class TableParams {
		private int m_rowIndex_TITLE = -1; // row of the column titles
		private int m_colIndex_ID = -1; // column of the ID field
		private int m_lastRow = -1; // last row of the sheet
		/**
		 * Either the start of the trailing run of rows with an empty ID, or -1. writeInDataSheet
		 * moves it down by one for each row it appends.
		 */
		private int m_firstEmptyRow; // first empty row with nothing below

		private String m_fieldName_ID = ""; // title of the ID column

		private final Map<String, Integer> m_mapFieldColIndex; // column title -> column index
		private final Map<String, Integer> m_mapNameIndex; // support ID -> row index

		private XSSFSheet m_srcDataSheet;

		public int getRowIndexTitle() {
			return m_rowIndex_TITLE;
		}

		public int getColIndexID() {
			return m_colIndex_ID;
		}

		public int getLastRow() {
			return m_lastRow;
		}

		public int getFirstEmptyRowWithNothingBelow() {
			return m_firstEmptyRow;
		}

		public void setFirstEmptyRowWithNothingBelow(int iRow) {
			m_firstEmptyRow = iRow;
		}

		public String getFieldNameID() {
			return m_fieldName_ID;
		}

		public Map<String, Integer> getMapFieldColIndex() {
			return m_mapFieldColIndex;
		}

		public Map<String, Integer> getMapNameIndex() {
			return m_mapNameIndex;
		}

		public XSSFSheet getSrcDataSheet() {
			return m_srcDataSheet;
		}

		public TableParams() {
			m_mapNameIndex = new HashMap<String, Integer>();
			m_mapFieldColIndex = new HashMap<String, Integer>();
		}

		/**
		 * fieldName_ID may be null when no header cell matched, because getTableParameters passes
		 * its initial null through.
		 */
		public TableParams(XSSFSheet srcDataSheet, int rowIndex_TITLE, int colIndex_ID, int lastRow, String fieldName_ID) {
			this();
			this.m_srcDataSheet = srcDataSheet;
			m_rowIndex_TITLE = rowIndex_TITLE;
			m_colIndex_ID = colIndex_ID;
			m_lastRow = lastRow;
			m_fieldName_ID = fieldName_ID;
		}

		/**
		 * The key is trimmed and made Excel-safe the same way as in getSupportRowIndex, so that
		 * lookups match. When an ID appears twice, the later row overwrites the earlier one, so
		 * the last occurrence wins.
		 */
		public void registerSupport(@NotNull String supportId, int iRow) {
			m_mapNameIndex.put(AnchorPlateSupport.getStringSafeForExcel(supportId.trim(), AnchorPlateSupport.SafeStringForExcelMode.REMOVE_BAD_FIRST_CHAR), iRow);
		}

		/**
		 * Titles are trimmed, and the first column with a given title wins. A null title, which
		 * comes from a non-text header cell, is ignored.
		 */
		public void registerField(String field, int iCol) {
			if (field == null)
				return;
			if (m_mapFieldColIndex.containsKey(field.trim()))
				return;
			m_mapFieldColIndex.put(field.trim(), iCol);
		}

		public int nbRegisteredSupports() {
			return m_mapNameIndex.size();
		}

		/**
		 * Returns -1 for an ID that is not in the sheet. writeInDataSheet then finds no row there
		 * and appends the support instead.
		 */
		public int getSupportRowIndex(@NotNull String supportId) {
			final String safeSupportId = AnchorPlateSupport.getStringSafeForExcel(supportId.trim(), AnchorPlateSupport.SafeStringForExcelMode.REMOVE_BAD_FIRST_CHAR);
			if (!m_mapNameIndex.containsKey(safeSupportId))
				return -1;
			return m_mapNameIndex.get(safeSupportId);
		}
	}

	private static final String logPrefix = "[SUPPORT vs PLATE EXPORT]";

	/**
	 * Returns null on success and an error message otherwise. The template is only read: changes
	 * go to destPathStr. The header search covers 256 columns and rows up to index 20.
	 */
	public String exportIntoTemplate(String srcPathStr, String destPathStr) {
		final String sheetName_Supports = "SUPPORTS";
		final int MAXCOLUMNS_TITLE_SEARCH = 256;
		final int MAXROWS_TITLE_SEARCH = 20;

		try {
			Rvlog.logger.info(logPrefix + " Start export results into file : {}", srcPathStr);
			FileInputStream file = new FileInputStream(srcPathStr);
			XSSFWorkbook workbook = new XSSFWorkbook(file);

			// Only this one header title is accepted as the ID column.
			List<String> possibleIDfieldNames = new ArrayList<String>();
			possibleIDfieldNames.add("Support Id");

			// Maps each column title to the field name that is passed to writeCellXLS. A column is
			// filled only if its trimmed header text equals one of these keys exactly.
			Map<String, String> mapFieldsSupports = new HashMap<String, String>();
			mapFieldsSupports.put("Support Id", "getSupportId");
			mapFieldsSupports.put("Plate Id", "getPlateId");
			mapFieldsSupports.put("Deviation A", "getMilli_DeviationA");
			mapFieldsSupports.put("Deviation B", "getMilli_DeviationB");
			mapFieldsSupports.put("Deviation C", "getMilli_DeviationC");
			mapFieldsSupports.put("Deviation D", "getMilli_DeviationD");

			mapFieldsSupports.put("Cutlength theo", "getMilli_TheoricCutlength");
			mapFieldsSupports.put("Cutlength A", "getMilli_AsBuiltCutlengthA");
			mapFieldsSupports.put("Cutlength B", "getMilli_AsBuiltCutlengthB");
			mapFieldsSupports.put("Cutlength C", "getMilli_AsBuiltCutlengthC");
			mapFieldsSupports.put("Cutlength D", "getMilli_AsBuiltCutlengthD");
			mapFieldsSupports.put("U A theo", "getMilli_TheoricUA");
			mapFieldsSupports.put("V A theo", "getMilli_TheoricVA");
			mapFieldsSupports.put("U B theo", "getMilli_TheoricUB");
			mapFieldsSupports.put("V B theo", "getMilli_TheoricVB");
			mapFieldsSupports.put("U C theo", "getMilli_TheoricUC");
			mapFieldsSupports.put("V C theo", "getMilli_TheoricVC");
			mapFieldsSupports.put("U D theo", "getMilli_TheoricUD");
			mapFieldsSupports.put("V D theo", "getMilli_TheoricVD");
			mapFieldsSupports.put("U A", "getMilli_AsBuiltUA");
			mapFieldsSupports.put("V A", "getMilli_AsBuiltVA");
			mapFieldsSupports.put("U B", "getMilli_AsBuiltUB");
			mapFieldsSupports.put("V B", "getMilli_AsBuiltVB");
			mapFieldsSupports.put("U C", "getMilli_AsBuiltUC");
			mapFieldsSupports.put("V C", "getMilli_AsBuiltVC");
			mapFieldsSupports.put("U D", "getMilli_AsBuiltUD");
			mapFieldsSupports.put("V D", "getMilli_AsBuiltVD");
			mapFieldsSupports.put("DU A", "getMilli_DeltaUA");
			mapFieldsSupports.put("DV A", "getMilli_DeltaVA");
			mapFieldsSupports.put("DU B", "getMilli_DeltaUB");
			mapFieldsSupports.put("DV B", "getMilli_DeltaVB");
			mapFieldsSupports.put("DU C", "getMilli_DeltaUC");
			mapFieldsSupports.put("DV C", "getMilli_DeltaVC");
			mapFieldsSupports.put("DU D", "getMilli_DeltaUD");
			mapFieldsSupports.put("DV D", "getMilli_DeltaVD");

			// Every flag is true, so all mapped fields are written. Setting an entry to false
			// would leave that column untouched.
			Map<String, Boolean> mapFlagFields_supports = new HashMap<String, Boolean>();
			for (var entry : mapFieldsSupports.entrySet())
				mapFlagFields_supports.put(entry.getKey(), true);

			Rvlog.logger.info(logPrefix + " reading Excel file and search sheet");
			// If the sheet is missing, getSheet returns null and getTableParameters returns an
			// empty TableParams. The export then ends with the "header cell" message, with the
			// field name shown as "".
			XSSFSheet srcDataSheet = getSheet(workbook, sheetName_Supports);
			boolean bSomethingWasDone = false;

			// SUPPORTS MODIF
			TableParams tableParams = getTableParameters(srcDataSheet, possibleIDfieldNames, MAXCOLUMNS_TITLE_SEARCH, MAXROWS_TITLE_SEARCH, logPrefix);
			if (tableParams.getSrcDataSheet() != null) {
				Rvlog.logger.info(logPrefix + " Read Excel file and search for header row and ID field");
				Map<String, Integer> mapFieldColIndex = tableParams.getMapFieldColIndex();
				if (tableParams.getColIndexID() != -1 && tableParams.getRowIndexTitle() != -1) {
					// __ UPDATE EXISTING ROWS __
					Consumer<AnchorPlateSupport> action = (plateSupport) -> {
						int iRow = tableParams.getSupportRowIndex(plateSupport.getSupportId());
						writeInDataSheet(plateSupport, iRow, tableParams, mapFieldsSupports, mapFlagFields_supports, false);
					};
					forAllSupportLinkage(action);

					// Set even when no linkage exists. In that case the output file is an
					// unchanged copy of the template.
					bSomethingWasDone = true;
				} else {
					Rvlog.logger.error(logPrefix + " Couldn't find title line");
				}
			}
			file.close();

			// The workbook is saved only to the destination path. Returning null is what
			// doExportResults reads as success.
			if (bSomethingWasDone) {
				File destFile = new File(destPathStr);
				FileOutputStream outFile = new FileOutputStream(destFile);
				workbook.write(outFile);
				outFile.close();
				return null;
			} else {
				if (tableParams.getColIndexID() == -1) {
					String msg = logPrefix + " Unable to find the header cell containing [ " + tableParams.getFieldNameID() + " ] in the Excel file !";
					Rvlog.logger.error(msg);
					return msg;
				} else if (tableParams.getRowIndexTitle() == -1) {
					String msg = logPrefix + " Unable to find the header row in the Excel file !";
					Rvlog.logger.error(msg);
					return msg;
				}

				return logPrefix + " " + RvTranslation.getString("RvElementGCFrame.ttc.exportError");
			}
		} catch (Throwable e2) {
			Rvlog.logger.fatal(logPrefix + " " + Rvlog.toString(e2));
			return RvTranslation.getString("RvElementGCFrame.ttc.exportError");
		}
	}

	/**
	 * Writes into the existing row at iRow. If that row is missing and bIgnoreUnregisteredSupports
	 * is false, it appends instead. Example: the title is row 0, IDs fill rows 1 to 10, so lastRow
	 * is 10 and the first empty row is -1. The first unknown support goes to row 11 and the next
	 * to row 12. If rows 8 to 10 had empty IDs, appends would go to rows 8, 9, 10, then 11.
	 */
	public void writeInDataSheet(@NotNull AnchorPlateSupport plateSupport, int iRow, @NotNull TableParams tableParams, @NotNull Map<String, String> mapFieldsSupports,
			@NotNull Map<String, Boolean> mapFlagFields_supports, boolean bIgnoreUnregisteredSupports) {

		Map<String, Integer> mapFieldColIndex = tableParams.getMapFieldColIndex();
		XSSFSheet srcDataSheet = tableParams.getSrcDataSheet();

		int iRowToConsider = iRow;
		XSSFRow row = srcDataSheet.getRow(iRowToConsider);
		if (row == null) {
			if (bIgnoreUnregisteredSupports) {
				return;
			}
			int firstEmptyRow = tableParams.getFirstEmptyRowWithNothingBelow();
			if (firstEmptyRow == -1)
				firstEmptyRow = tableParams.getLastRow() + 1;
			iRowToConsider = firstEmptyRow;
			row = srcDataSheet.getRow(iRowToConsider);
			if (row == null)
				row = srcDataSheet.createRow(iRowToConsider);
			tableParams.setFirstEmptyRowWithNothingBelow(firstEmptyRow + 1);
		}

		for (var entry : mapFieldsSupports.entrySet()) {
			String fieldKey = entry.getKey();
			String fieldType = entry.getValue();
			// A field is skipped when its column is absent from the sheet, or when its flag is
			// missing or false.
			if (!mapFieldColIndex.containsKey(fieldKey))
				continue;
			if (!mapFlagFields_supports.containsKey(fieldKey) || !mapFlagFields_supports.get(fieldKey))
				continue;
			int colIndex = mapFieldColIndex.get(fieldKey);

			final String fieldName = entry.getValue();
			try {
				// CREATE_NULL_AS_BLANK creates the cell when it is missing, so the template does
				// not need to have cells at these positions.
				Cell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				setCellStyleVersusCompliance(srcDataSheet.getWorkbook(), cell, plateSupport, fieldName);

				plateSupport.writeCellXLS(cell, fieldName);
			} catch (Exception e) {
				Rvlog.logger.error(logPrefix + " Error while writing support " + plateSupport.getSupportId() + " (row " + iRow + ")");
			}
		}
	}

	/**
	 * Compares the wanted name with each sheet name after trimming, case-sensitively. Returns the
	 * first match, or null when there is none.
	 */
	public static XSSFSheet getSheet(@NotNull XSSFWorkbook workbook, @NotNull String shname) {
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			if (shname.equals((workbook.getSheetName(i)).trim()))
				return workbook.getSheetAt(i);
		}
		return null;
	}

	/**
	 * Works in three steps: find the ID header, map every column title in that row, then index the
	 * data rows by support ID. Any step that fails leaves the later fields at their defaults.
	 */
	private static TableParams getTableParameters(XSSFSheet srcDataSheet, @NotNull List<String> possibleIDfieldNames, int maxColumnsTitleSearch,
			int maxRowsTitleSearch, @NotNull String logPrefix) {
		if (srcDataSheet == null || RvUtil.isNullOrEmpty(possibleIDfieldNames))
			return new TableParams();

		String str;

		// 1°) SEARCH FOR the ID header and ROW INDEX OF COL NAMES
		int rowIndex_TITLE = -1;
		int colIndex_ID = -1;
		String fieldName_ID = null;
		int firstRow = srcDataSheet.getFirstRowNum();
		int lastRow = srcDataSheet.getLastRowNum();

		// The bound is an absolute row index, so rows from firstRow to maxRowsTitleSearch
		// inclusive are searched. If the first row is beyond that index, no row is searched.
		for (int iRow = firstRow; iRow <= maxRowsTitleSearch; iRow++) { // Iterate over rows.
			boolean bFoundColID = false;
			if (srcDataSheet.getRow(iRow) == null)
				continue;
			Cell cell;
			for (int iCol = 0; iCol < maxColumnsTitleSearch; iCol++) { // Iterate over columns.
				cell = srcDataSheet.getRow(iRow).getCell(iCol, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				if (cell == null)
					continue;

				str = null;
				try {
					// In POI, a non-text cell such as a number makes getStringCellValue throw.
					// That is logged and the cell is skipped, so a numeric cell can never be taken
					// as the ID header.
					str = cell.getStringCellValue();
				} catch (Exception e1) {
					Rvlog.logger.error(logPrefix + " error while reading Excel file");
					Rvlog.logger.error(logPrefix + " " + Rvlog.toString(e1));
				}
				if (str == null)
					continue;

				for (String fldNameID : possibleIDfieldNames) {
					if (fldNameID.equals(str.trim())) {
						rowIndex_TITLE = iRow;
						colIndex_ID = iCol;
						bFoundColID = true;
						fieldName_ID = fldNameID;
						break;
					}
					if (bFoundColID)
						break;
				}
			}
			if (bFoundColID)
				break;
		}
		TableParams param = new TableParams(srcDataSheet, rowIndex_TITLE, colIndex_ID, lastRow, fieldName_ID);

		if (param.getColIndexID() == -1 || param.getRowIndexTitle() == -1)
			return param;

		// 2°) LOOP ON COL TITLES, STORE COL INDEX OF FIELD NAMES
		for (int iCol = 0; iCol < maxColumnsTitleSearch; iCol++) {
			XSSFRow row = srcDataSheet.getRow(param.getRowIndexTitle());
			if (row == null)
				continue;
			Cell cell = row.getCell(iCol, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			if (cell == null)
				continue;

			str = null;
			try {
				str = cell.getStringCellValue();
			} catch (Exception e1) {
				Rvlog.logger.error(logPrefix + " error in actionPerformed");
				Rvlog.logger.error(logPrefix + " " + Rvlog.toString(e1));
			}
			param.registerField(str, iCol);
		}

		// 3°) LOOP ON ROWS : get support IDs and row indices
		int iRow;
		int firstEmptyRow = -1;
		iRow = param.getRowIndexTitle() + 1;
		// Tracks the start of the current run of empty ID cells, and a non-empty ID resets it.
		// Example: IDs in rows 1 to 5, row 6 empty, row 7 an ID, rows 8 and 9 empty gives 8. Rows
		// that do not exist are skipped and do not start a run. A numeric ID throws, leaves str
		// null and so counts as empty.
		while (iRow <= lastRow) {
			XSSFRow row = srcDataSheet.getRow(iRow);
			if (row == null) {
				iRow++;
				continue;
			}
			Cell cell = row.getCell(param.getColIndexID(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			if (cell == null) {
				iRow++;
				continue;
			}
			str = null;
			try {
				str = cell.getStringCellValue();
			} catch (Exception e1) {
				Rvlog.logger.error(logPrefix + " error in actionPerformed");
				Rvlog.logger.error(logPrefix + " " + Rvlog.toString(e1));
			}
			if (str == null || "".equals(str)) {
				if (firstEmptyRow == -1)
					firstEmptyRow = iRow;
				iRow++;
				continue;
			}
			param.registerSupport(str.trim(), iRow);
			firstEmptyRow = -1;
			iRow++;
		}
		param.setFirstEmptyRowWithNothingBelow(firstEmptyRow);

		// An empty table is only logged. The parameters are still used, so every support gets
		// appended.
		if (param.nbRegisteredSupports() == 0)
			Rvlog.logger.error(logPrefix + " file seems to be empty...");
		return param;
	}

	/**
	 * Maps each workbook to a table from source style index to centred clone index. Weak keys let
	 * an entry go once its workbook is no longer referenced. Because this cache is static and
	 * shared, the method that uses it is synchronized.
	 */
	private static final Map<XSSFWorkbook, Map<Short, Short>> centeredStyles = new WeakHashMap<XSSFWorkbook, Map<Short, Short>>();

	/**
	 * The centred style is cloned once per source style and workbook, so centring this cell never
	 * changes a style shared with other cells of the template.
	 */
	private static synchronized void setCellStyleVersusCompliance(XSSFWorkbook workbook, Cell cell, @NotNull AnchorPlateSupport elem, String fieldDACName) {

		Map<Short, Short> styles = centeredStyles.computeIfAbsent(workbook, wb -> new HashMap<Short, Short>());
		final Short idx = styles.get(cell.getCellStyle().getIndex());
		if (idx != null) {
			cell.setCellStyle(workbook.getCellStyleAt(idx.shortValue()));
			return;
		}
		CellStyle existingStyle = workbook.createCellStyle();
		existingStyle.cloneStyleFrom(cell.getCellStyle());

		existingStyle.setAlignment(HorizontalAlignment.CENTER);
		existingStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		// This must come before setCellStyle, because after that call the cell reports the clone's
		// index instead of the source style's.
		styles.put(cell.getCellStyle().getIndex(), existingStyle.getIndex());

		cell.setCellStyle(existingStyle);
		cell.setCellStyle(existingStyle);
	}

	/**
	 * Kept in memory for each instance and project. Each entry is set after a file is chosen, even
	 * if the export then fails.
	 */
	private Map<IRvProject, Path> m_lastUsedExportFolders = new HashMap<IRvProject, Path>();

	/**
	 * The default folder is computed once per project. On each call the folder is recreated if it
	 * has since been deleted, and a failure to create it is only logged.
	 */
	private Path getSuggestedExportFolder(IRvProject project) {
		RvConfiguration config = RvConfiguration.getcurrent();
		Path path = m_lastUsedExportFolders.computeIfAbsent(project, proj -> createDefaultExportFolder(project, config));
		// file a creer si necessaire
		File lastUsedFolderfile = path.toFile();
		if (!lastUsedFolderfile.exists()) {
			if (!lastUsedFolderfile.mkdirs()) {
				Rvlog.logger.warn("error trying to export to " + path + " : folder couldn't be created");
			}
		}
		return path;
	}

	/**
	 * If the configured export folder cannot be created, shows a warning dialog and falls back to
	 * the computed user path.
	 */
	private Path createDefaultExportFolder(IRvProject project, RvConfiguration config) {
		File defaultFolderfile = config.get_EXPORTFOLDER_PATH(project).toFile();
		if (!defaultFolderfile.exists()) {
			if (!defaultFolderfile.mkdirs()) {
				String message = "Impossible de créer le dossier par défaut pour les Exports : " + defaultFolderfile.getAbsolutePath();
				Rvlog.logger.error(message);
				message = "Impossible de créer le dossier par défaut pour les Exports : \n" + defaultFolderfile.getAbsolutePath();
				JOptionPane.showMessageDialog(RvAppState.getCurrent().getApplicationFrame(), message, "Création de dossier", JOptionPane.WARNING_MESSAGE);
				return config.get_COMPUTED_USER_PATH(project, false);
			}
		}
		return defaultFolderfile.toPath();
	}

	
	/**
	 * The user picks an existing template file. The output goes next to it, named from the
	 * template's base name plus "_" plus a yyyyMMdd-HHmm stamp plus the same extension, for
	 * example plan.xlsx becomes plan_<stamp>.xlsx. Two exports within the same minute target the
	 * same name.
	 */
	public void doExportResults() {

		RvProject activeProject = RvSelectionManager.getActiveProject();
		JFrame parentFrame = RvAppState.getCurrent().getApplicationFrame();

		// Chercher le dernier répertoire utilisé
		File fileToSave = null;
		Path suggestedExportFolder = getSuggestedExportFolder(activeProject);
		String suggestedFileName = activeProject.getName();
		fileToSave = suggestedExportFolder.resolve(suggestedFileName).toFile();

		RvFileChooser fileChooser = new RvFileChooser(suggestedExportFolder.toFile());
		fileChooser.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.specifyFile"));
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		String errMsg = "";
		fileChooser.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.selectExistingFile"));
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

		int result = fileChooser.showSaveDialog(parentFrame);
		if (result != JFileChooser.APPROVE_OPTION)
			return;

		fileToSave = fileChooser.getSelectedFile();
		m_lastUsedExportFolders.put(activeProject, fileToSave.toPath().getParent());

		String srcPathStr = fileToSave.getAbsolutePath();
		Date dt = new Date();
		String fdt = new SimpleDateFormat("yyyyMMdd-HHmm").format(dt);

		// insérer date dans nom du fichier de sortie
		String extension = FilenameUtils.getExtension(srcPathStr);
		String baseName = FilenameUtils.removeExtension(srcPathStr);
		String destPathStr = baseName + "_" + fdt + "." + extension;

		// Checked before the template is read, so a locked output file costs no work.
		if (!RvUtilFile.isAvailableForWriting(destPathStr)) {
			errMsg = "Unable to write in file " + destPathStr
					+ ".\nIt seems this file is already open or locked...\nPlease unlock/close this file and try again";
			JOptionPane.showMessageDialog(parentFrame, errMsg);
			return;
		}

		errMsg = exportIntoTemplate(srcPathStr, destPathStr);
		// A null message means success and shows no dialog.
		if (errMsg != null)
			JOptionPane.showMessageDialog(parentFrame, errMsg);

		if (fileToSave != null && RvUtil.isNullOrEmpty(errMsg)) {
			Rvlog.logger.info(logPrefix + " Succesfully exported file '" + fileToSave);
			Path exportedLocation = fileToSave.toPath().getParent();
			String msg = RvTranslation.getString("RvElementGCFrame.ttc.exportEnded") + exportedLocation + "\n"
					+ RvTranslation.getString("RvElementGCFrame.ttc.openFolder");
			int openFolder = JOptionPane.showConfirmDialog(parentFrame, msg, "OK", JOptionPane.YES_NO_OPTION);
			// In Swing, OK_OPTION and YES_OPTION are both 0, so answering Yes opens the folder.
			if (openFolder == JOptionPane.OK_OPTION)
				HyperPath.open(exportedLocation);
		} else {
			Rvlog.logger.fatal(logPrefix + " An error occurred when exporting the file '");
		}
	}


}
