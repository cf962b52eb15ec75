/*
 * Holds one tag number, its dash-separated compounds, free-form metadata and related model items,
 * plus a bounding box, path and locator once the record is compiled. Records come from two
 * sources. readTagRecords builds them from the "tblTag" sheet of a spreadsheet and keeps every
 * non-key column as metadata. parseResultCSV builds them from a semicolon-separated results file,
 * passing each line through compileFromLineParts. getStatus and toRF depend on that compile step
 * having succeeded. Static name helpers decide whether an item, or one of its group ancestors,
 * matches a tag by name alone.
 */
package quantum;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.project.RvProject;

import io.RVIO;
import io.files.RvExportOperation;
import io.files.RvImportOperation;
import io.rv3d.RvIoBinaryRV3D;
import io.rvm.RvIoRVM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import notifications.ConsoleNotification;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import tag.object.RvRFItem;

import util.RvSystemDef;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvTagRecord {

	/**
	 * getStatus returns INCONNU until the record is compiled with a valid box; after that, the
	 * box's largest length picks one of the other three values.
	 */
	public static enum Status {
		INCONNU, PRECIS, LOCAL, ELARGI;
	}

	private static final String	CSV_SEPARATOR_WRITE					= " ; ";
	private static final String	CSV_SEPARATOR_READ					= ";";
	/**
	 * Size limits on the box's largest length: below 2 gives PRECIS, below 5 gives LOCAL, anything
	 * else gives ELARGI; for example, 3.5 gives LOCAL.
	 */
	private static final double	sizeThresholdPrecise				= 2;
	private static final double	sizeThresholdLocal					= 5;
	private final String		m_tagNumber;
	private RvMetadataSet		m_metadataSet;
	/**
	 * Tag number split on "-", so "P-101-A" becomes {"P","101","A"}; isItemRelatedToMe matches
	 * names against these parts.
	 */
	private String[]			m_tagCompounds;
	/**
	 * addItem keeps nulls and duplicates (by equals) out of this list, and every compile attempt
	 * clears it.
	 */
	private final List<RvDEItem>	m_relatedItems						= new ArrayList<>();
	private RvBoundingBox		m_boundingBox;
	private Path				m_tagPath;
	/**
	 * Set to true only at the end of a successful compileFromLineParts, after the box, locator and
	 * path have been filled.
	 */
	private boolean				m_compiled							= false;
	private String				m_bestVisibleLocator;

	// GETTERS
	public String getTagNumber() {
		return m_tagNumber;
	}

	public String[] getTagCompounds() {
		return m_tagCompounds;
	}

	public List<RvDEItem> getItems() {
		return m_relatedItems;
	}

	public RvBoundingBox getTagBoundingBox() {
		return m_boundingBox;
	}

	public Path getTagPath() {
		return m_tagPath;
	}

	public boolean isCompiled() {
		return m_compiled;
	}

	public String getBestVisibleLocator() {
		return m_bestVisibleLocator;
	}

	public RvTagRecord(final String name) {
		m_boundingBox = null;
		m_tagNumber = name;
		// The name must be non-null, because it is split right away.
		m_tagCompounds = m_tagNumber.split("-");
	}

	public void addItem(final RvDEItem item) {
		if (item != null && !this.m_relatedItems.contains(item))
			this.m_relatedItems.add(item);
	}

	/**
	 * The metadata set is created on the first add, so getMetadata returns null for every key
	 * until then.
	 */
	public void addMetadata(final String key, final Object val) {
		if (m_metadataSet == null) {
			m_metadataSet = new RvMetadataSet();
		}
		this.m_metadataSet.addMetadata(key, val);
	}

	public Object getMetadata(final String key) {
		if (this.m_metadataSet == null)
			return null;
		else
			return this.m_metadataSet.getMetadata(key);
	}

	/**
	 * Expects exactly 10 fields: tag name, status, locator, path, then two corner points as six
	 * numbers. State is reset first, so a rejected line leaves no box, no items and an uncompiled
	 * record.
	 */
	public boolean compileFromLineParts(final String[] lineValues) {
		m_boundingBox = null;
		m_compiled = false;
		m_relatedItems.clear();
		if (lineValues.length != 10)
			return false;
		final String tagName = lineValues[0];
		if (!tagName.equals(m_tagNumber))
			return false;
		// Text that cannot be parsed becomes NaN, so one bad coordinate rejects the whole line.
		final ToDoubleFunction<String> parser = (part) -> RvUtilParsing.string2Number(part, Double.NaN).doubleValue();
		// Skipping the four text fields leaves the six coordinates at indexes 0 to 5, taken as
		// x,y,z of each corner.
		final double[] doubles = Stream.of(lineValues).skip(4).mapToDouble(parser).toArray();
		if (DoubleStream.of(doubles).anyMatch(Double::isNaN))
			return false;
		m_boundingBox = new RvBoundingBox();
		m_boundingBox.add(doubles[0], doubles[1], doubles[2]);
		m_boundingBox.add(doubles[3], doubles[4], doubles[5]);
		final String precision = lineValues[1];
		// valueOf needs the exact constant name; any other text throws IllegalArgumentException,
		// which is not caught here or by parseResultCSV.
		final Status tagStatus = Status.valueOf(precision);
		m_bestVisibleLocator = lineValues[2];
		final String path = RvUtil.sanitize(lineValues[3], "-", "<>:\"|?*");
		m_tagPath = Paths.get(path);
		// This must be set before the check below, because getStatus returns INCONNU for an
		// uncompiled record.
		m_compiled = true;
		// A mismatch is only logged and the record stays compiled. For example, a stored PRECIS
		// with a largest length of 3 computes as LOCAL and is logged.
		if (tagStatus != getStatus())
			Rvlog.logger.debug(
								RvUtil.sprintf(
												"tag named %s has inconsistent status (read : %s, calculated : %s).",
												this.m_tagNumber, tagStatus,
												getStatus()));
		return true;
	}

	public Status getStatus() {
		if (RvBoundingBox.isValid(m_boundingBox) && m_compiled) {
			return m_boundingBox.lengthMax() < sizeThresholdPrecise ? Status.PRECIS
					: m_boundingBox.lengthMax() < sizeThresholdLocal ? Status.LOCAL : Status.ELARGI;
		} else
			return Status.INCONNU;
	}

	// HOMEMADE XLS, tagRecords are created even if some relations are not set up.
	public static List<RvTagRecord> readTagRecords(
													final String srcPathStr) {
		// Returns null if the file cannot be read, the sheet or the title cell is missing, or any
		// exception occurs. It returns an empty list when the title is found but no data rows
		// follow.
		final List<RvTagRecord> tagRecords = new ArrayList<>();
		try {
			final FileInputStream file = new FileInputStream(srcPathStr);
			final XSSFWorkbook workbook = new XSSFWorkbook(file);
			final String srcDataSheetName = "tblTag";
			final String fieldName_ID = "TagNumber";
			final List<String> fields = new ArrayList<>();
			fields.add("ID");
			fields.add(fieldName_ID);
			fields.add("FunctionalClassID");
			fields.add("ServiceDescription");
			fields.add("ValidationStatus");
			fields.add("Status");
			fields.add("CMMSRequired");
			XSSFSheet srcDataSheet = null;
			// The first sheet whose trimmed name equals "tblTag" is used.
			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				if (srcDataSheetName.equals(workbook.getSheetName(i).trim())) {
					srcDataSheet = workbook.getSheetAt(i);
					break;
				}
			}
			if (srcDataSheet == null)
				return null;
			int rowIndex_TITLE = -1;
			int colIndex_ID = -1;
			final int firstRow = srcDataSheet.getFirstRowNum();
			final int lastRow = srcDataSheet.getLastRowNum();
			final int MAXCOLUMNS_TITLE_SEARCH = 256;
			final int MAXROWS_TITLE_SEARCH = 20;
			String str = null;
			int iRow = firstRow;
			boolean bFoundColID = false;
			// Searches from the first row up to row index 20, across 256 columns, for a cell
			// reading "TagNumber". That cell's row becomes the title row and its column becomes
			// the key column.
			search_title_row: while (iRow <= MAXROWS_TITLE_SEARCH) {
				bFoundColID = false;
				for (int iCol = 0; iCol < MAXCOLUMNS_TITLE_SEARCH; iCol++) {
					final Cell cell = srcDataSheet.getRow(iRow).getCell(iCol, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					if (cell == null) {
						continue;
					}
					str = null;
					try {
						// Non-text cells throw here; the error is logged and the cell is treated
						// as not matching.
						str = cell.getStringCellValue();
					} catch (final Exception e) {
						Rvlog.logger.error("error in actionPerformed");
						Rvlog.logger.error(Rvlog.toString(e));
					}
					if (str != null && fieldName_ID.equals(str.trim())) {
						rowIndex_TITLE = iRow;
						colIndex_ID = iCol;
						bFoundColID = true;
						break;
					}
				}
				if (bFoundColID) {
					break search_title_row;
				}
				iRow++;
			}
			if (rowIndex_TITLE == -1 || colIndex_ID == -1) {
				return null;
			}
			// Maps each trimmed header to its column and back. If a header repeats, only its first
			// column is kept, so the later duplicate column is ignored for metadata.
			final Map<String, Integer> mapFieldColIndex = new HashMap<String, Integer>();
			final Map<Integer, String> mapColIndexField = new HashMap<Integer, String>();
			for (int iCol = 0; iCol < MAXCOLUMNS_TITLE_SEARCH; iCol++) {
				final Cell cell = srcDataSheet.getRow(rowIndex_TITLE).getCell(
						iCol, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				if (cell == null) {
					continue;
				}
				str = null;
				try {
					str = cell.getStringCellValue();
				} catch (final Exception e) {
					Rvlog.logger.error("error in actionPerformed");
					Rvlog.logger.error(Rvlog.toString(e));
				}
				if (str != null && !mapFieldColIndex.containsKey(str.trim())) {
					mapFieldColIndex.put(str.trim(), iCol);
					mapColIndexField.put(iCol, str.trim());
				}
			}
			Cell keyCell;
			String tagNumber;
			// Data rows run from just below the title row through the last row. Rows that are
			// absent or have an empty tag cell are skipped.
			for (int iRow_tagNumber = rowIndex_TITLE + 1; iRow_tagNumber <= lastRow; iRow_tagNumber++) {
				final Row dataRow = srcDataSheet.getRow(iRow_tagNumber);
				if (dataRow == null) {
					continue;
				}
				keyCell = dataRow.getCell(colIndex_ID, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				if (keyCell == null) {
					continue;
				}
				// A tag cell holding a non-text value throws, and the outer catch then makes the
				// whole method return null.
				tagNumber = keyCell.getStringCellValue();
				if (tagNumber == null || "".equals(tagNumber)) {
					continue;
				}
				// The record is added before its columns are read, so a row with only a tag number
				// still yields a record, with no metadata.
				final RvTagRecord record = new RvTagRecord(tagNumber);
				tagRecords.add(record);
				for (int iCol = 0; iCol < MAXCOLUMNS_TITLE_SEARCH; iCol++) {
					if (iCol == colIndex_ID)
						continue;
					final String key = mapColIndexField.get(iCol);
					if (key == null || "".equals(key))
						continue;
					final Cell cell = srcDataSheet.getRow(iRow_tagNumber).getCell(
							iCol, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					if (cell == null) {
						continue;
					}
					try {
						str = cell.getStringCellValue();
					} catch (final IllegalStateException e) {
						// Numeric and other non-text cells fall back to their displayed text.
						// Empty results are not stored.
						str = new DataFormatter().formatCellValue(cell);
					}
					if (str != null && !"".equals(str))
						record.addMetadata(key, str);
				}
			}
		} catch (final Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return null;
		}
		return tagRecords;
	}

	/**
	 * Loads every file in dirModels ending in ".rvm" or ".msz" (case-insensitive), depending on
	 * bSrcIsRVM, into one shared group structure. When both flags are set, each loaded RVM top
	 * group is also exported as MSB to a ".msz" file beside its source.
	 */
	private static RvGroupStructure loadGroupsAndItems(
														final String dirModels,
														final boolean bSrcIsRVM, final boolean bCreateMSZ,
														final String tmpFolderStr) {
		Rvlog.logger.debug("Reading Model files = ");
		final File dir = new File(dirModels);
		File[] files = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(final File dir, final String name) {
				return name.toLowerCase().endsWith(bSrcIsRVM ? ".rvm" : ".msz");
			}
		});
		Rvlog.logger.debug("... " + files.length + " files detected");

		// read groups and file Info
		final RvGroupStructure structure = new RvGroupStructure(false, null);
		RvImportOperation importer;
		RvDEItemGroup highestLevelGroup = null;
		for (final File file : files) {
			Rvlog.logger.debug("reading file " + file.getAbsolutePath());
			// Every loader receives the same structure, so groups from all files accumulate in the
			// returned object.
			importer = RVIO.loaderFor(file.toPath(), structure);

			if (bSrcIsRVM) {
				final RvIoRVM rvmIo = new RvIoRVM(importer);
				highestLevelGroup = rvmIo.loadGroup();
			} else {
				final RvIoBinaryRV3D binaryIo = new RvIoBinaryRV3D(null, new ConsoleNotification());
				highestLevelGroup = binaryIo.load(importer);
			}
			if (highestLevelGroup != null && bSrcIsRVM && bCreateMSZ) {

				structure.getRelatedProject();
				// For example, "model.rvm" becomes "model.msz" in the same folder.
				final File fileToSave = new File(file.getAbsolutePath().replace(".rvm", "") + ".msz");
				final File tempFolder = new File(tmpFolderStr);

				final String internalfileFormat = "MSB";
				final String versionId = RvSystemDef.get_Version_File_MSB();
				final String internalFormat = null;

				RvUtilDate.getDateTimeString(
						Calendar.getInstance().getTime(), "dd.MM.yyyy HH:mm:ss");

				final RvExportOperation op = new RvExportOperation();
				op.destination = fileToSave;
				op.versionId = versionId;
				op.m_internalFormat = internalFormat;
				op.internalFileFormat = internalfileFormat;
				op.isExportAttachedFiles = true;
				op.tmpFolder = tempFolder;

				op.elem = highestLevelGroup;
				op.export();

			}
		}

		Rvlog.logger.debug("done reading MODEL files.");
		return structure;
	}

	/**
	 * With bEquals the match is a case-insensitive equality; otherwise every tag compound must
	 * appear among the name's dash-parts. If the item itself does not match, its group and then
	 * its ancestors are tested. At least one group is always checked, and at most max(1,
	 * nbParentsMax) groups.
	 */
	public boolean isItemRelatedToMe(final RvDEItem item, final boolean bEquals, final int nbParentsMax) {
		boolean res = bEquals ? item.name().equalsIgnoreCase(this.m_tagNumber) : isNameRelatedToTag(item.name(),
																									m_tagCompounds);
		if (res)
			return true;
		int nbParents = 0;
		RvDEItemGroup g = item.getGroup();
		boolean bDone = false;
		while (true) {
			if (bDone)
				break;
			res = bEquals ? g.name().equalsIgnoreCase(this.m_tagNumber) : isNameRelatedToTag(g.name(), m_tagCompounds);
			if (res)
				return true;
			g = g.getParent();
			nbParents++;
			if (g == null || nbParents >= nbParentsMax)
				bDone = true;
		}
		return false;
	}

	/***
	 * stops at first determination of itemName as a tag, else null
	 *
	 * @param item
	 * @param nbParentsMax
	 * @return the tag (if found), else null
	 */
	public static String getRelatedTag(final RvDEItem item, final int nbParentsMax) {
		// Walks the same path as isItemRelatedToMe and returns the first name that passes
		// isPossibleTag. With nbParentsMax 2, that is the item, its group and the group's parent.
		String res = isPossibleTag(item.name()) ? item.name() : null;
		if (res != null)
			return res;
		int nbParents = 0;
		RvDEItemGroup g = item.getGroup();
		boolean bDone = false;
		while (true) {
			if (bDone)
				break;
			res = isPossibleTag(g.name()) ? g.name() : null;
			if (res != null)
				return res;
			g = g.getParent();
			nbParents++;
			if (g == null || nbParents >= nbParentsMax)
				bDone = true;
		}
		return null;
	}

	/***
	 * se basant sur le nommage, on ne peut que determiner si une chaine est possiblement un tag.
	 *
	 * @param aString
	 * @return true si la chaine est possiblement un tag
	 */
	private static boolean isPossibleTag(final String aString) {
		// A name qualifies when it has no space, splits on "-" into 3 or 4 non-empty parts, and at
		// least one part parses as an int. "AB-100-C" passes; "AB-CD-EF" and "AB--100" fail.
		// Because split drops trailing empty strings, "AB-100-C-" also passes.
		if (aString == null)
			return false;
		if (aString.contains(" "))
			return false;
		final String[] tmpSplit = aString.split("-");
		if (tmpSplit == null)
			return false;
		if (tmpSplit.length != 3 && tmpSplit.length != 4)
			return false;
		int i;
		int nbNumbers = 0;
		for (i = 0; i < tmpSplit.length; i++) {
			if (tmpSplit[i].isEmpty())
				return false;
			try {
				Integer.parseInt(tmpSplit[i]);
				nbNumbers++;
			} catch (final NumberFormatException e) {
				// not a number
			}
		}
		if (nbNumbers == 0)
			return false;

		return true;
	}

	/**
	 * takes into account permutations of compounds.
	 *
	 * @param name
	 * @param tagCompounds
	 * @return true if every compound of the tag is found in the name
	 */
	private static boolean isNameRelatedToTag(
												final String name,
												final String[] tagCompounds) {
		// Each compound must equal a distinct, not yet used part of the name, case-sensitively and
		// in any order; extra parts are allowed. Tag "P-101-A" matches "A-P-101-X" but not
		// "P-101". Tag "A-A" needs two separate "A" parts.
		final String[] tmpSplit = name.split("-");
		int i, j;
		boolean bFoundCompound;
		final boolean[] tmpFlags = new boolean[tmpSplit.length];
		for (i = 0; i < tagCompounds.length; i++) {
			bFoundCompound = false;
			for (j = 0; j < tmpSplit.length; j++) {
				if (!tmpFlags[j] && tmpSplit[j].equals(tagCompounds[i])) {
					bFoundCompound = true;
					tmpFlags[j] = true;
					break;
				}
			}
			if (!bFoundCompound)
				return false;
		}
		return true;
	}

	public static List<RvTagRecord> parseResultCSV(final Path toResults) {
		// The first line is skipped as a header. Lines are parsed in parallel, but toList keeps
		// file order.
		try (final Stream<String> lines = Files.lines(toResults).skip(1)) {
			// Lines that fail to parse appear as null entries rather than being dropped. A read
			// failure on opening returns an empty list.
			return lines.parallel()
						.map(RvTagRecord::parseCSVLine)
						.collect(Collectors.toList());
		} catch (final IOException e) {
			return new ArrayList<>();
		}
	}

	private static RvTagRecord parseCSVLine(final String line) {
		final String[] split = RvUtilParsing.splitAndTrim(line, CSV_SEPARATOR_READ, false);
		// The record is named from the trimmed first field, so compileFromLineParts' name check
		// passes for any line that has 10 fields.
		if (split.length < 1)
			return null;
		final String name = split[0].trim();
		final RvTagRecord tag = new RvTagRecord(name);
		if (!tag.compileFromLineParts(split))
			return null;
		return tag;
	}

	/**
	 *
	 * @param project
	 * @return null if tag not compiled
	 */
	public RvRFItem toRF(final RvProject project) {
		// Only compiled records yield an item. It is built from the current application state and
		// the given project.
		if (!isCompiled())
			return null;
		return new RvRFItem(RvAppState.getCurrent(), project);
	}

}
