/*
 * Collects integrity checks for imported functional-tag CSV data and writes the failed ones to a
 * log file that is appended to on each run. Callers create check objects and register them here.
 * Each nested class either computes its result when it is created or keeps the row values it
 * tests. The checks are kept in one list per RFTestType, in registration order.
 * passTestsAndReturnOnFailure and the log writer each call passTest again rather than reading a
 * cached result. The log groups failures by test type in enum order, then by consecutive runs of
 * the same file name, and lists line numbers for each run.
 */
package tags.checks;

import app.deitem.RvDEItemGroup;
import app.site.RvSiteStructure;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.logging.log4j.util.Strings;
import org.jogamp.vecmath.Tuple2i;

import pov.RvLocator;

import tags.RFPanel_CheckRepresentation;
import tags.io.RvRFio;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * The only instance state is the registry of checks; the nested check classes are static and can
 * be used without an RFChecks instance.
 */
public class RFChecks {
	/**
	 * Colonne possible dans un fichier CSV de repere fonctionnel
	 * (avec indication si la colonne est obligatoire).
	 */
	public enum CSVcolumns {
		/**
		 * Declaration order is the expected header order: the header check compares each column's
		 * position with ordinal(), so the 13 mandatory columns must stay first and in this order;
		 * path, trust and desc are optional.
		 */
		filename, index, x1, y1, x2, y2, x3, y3, x4, y4, status, equipment, extra_equipment, path(false), trust(
				false), desc(false);

		private boolean mandatoryColumn;

		/**
		 * @return the mandatoryColumn
		 */
		public boolean isMandatory() {
			return mandatoryColumn;
		}

		/**
		 * Constants declared without an argument go through this constructor and are mandatory.
		 */
		private CSVcolumns() {
			this(true);
		}

		private CSVcolumns(boolean isMandatory) {
			this.mandatoryColumn = isMandatory;
		}
	}

	/**
	 * One list per test type, kept in registration order; the constructor creates every list up
	 * front, so get never returns null here.
	 */
	private Map<RFTestType, List<IRFIntegrityCheck>> m_listOfChecks;

	public static final String NOMBRE_D_ERREURS_DETECTEES = "Nombre d'erreur(s) détectée(s) : ";
	public static final String LIGNES_EN_ERREUR = "Ligne(s) en erreur : ";
	public static final String FICHIER_CONCERNE = "Dans le fichier : ";
	public static final String NOMBRE_DE_REPERES_FONCTIONNELS_IMPORTES = "Nombre de repères fonctionnels importés :";

	/**
	 * Default constructor
	 */

	public RFChecks() {
		// Each RFTestType constant gets its own empty LinkedList, so a constant added to the enum
		// is covered without changing this class.
		m_listOfChecks = new EnumMap<>(RFTestType.class);
		for (RFTestType type : RFTestType.values()) {
			m_listOfChecks.put(type, new LinkedList<IRFIntegrityCheck>());
		}
	}

	/**
	 * @param theTest
	 * @return the registered test
	 */
	public IRFIntegrityCheck registerAnIntegrityCheck(IRFIntegrityCheck theTest) {
		// Adds the check to the list for its own getType(); registering the same instance twice
		// makes it appear, and be counted, twice in the log.
		m_listOfChecks.get(theTest.getType()).add(theTest);
		return theTest;
	}

	/**
	 * @param type
	 * @return all integrity tests for given type
	 */
	public List<IRFIntegrityCheck> getAllIntegrityTestsForType(RFTestType type) {
		// Returns the stored list itself, so anything the caller adds or removes changes what
		// logAllErrors reports.
		return m_listOfChecks.get(type);
	}

	/**
	 * @param testToPass
	 * @return true if all check test are true (in otherwise return false when one
	 *         check is false).
	 */
	static public boolean passTestsAndReturnOnFailure(List<IRFIntegrityCheck> testToPass) {
		// Stops at the first failing check, so passTest is not run on the checks after it; an
		// empty list yields true.
		for (IRFIntegrityCheck check : testToPass) {
			if (!check.passTest()) {
				return false;
			}
		}
		return true;
	}

	/**
	 *
	 * @param logpath
	 * @param launchDate
	 * @param numberOfImports
	 */
	@SneakyThrows
	public void logAllErrors(Path logpath, Date launchDate, int numberOfImports) {
		RvUtilFile.ensurePathToFileExists(logpath);
		// First we ensure that file exists or try to create it before start it
		try {
			// If createNewFile returns false or throws, the error is logged and the method returns
			// without writing anything.
			if (!logpath.toFile().exists() && !logpath.toFile().createNewFile()) {
				throw new IOException("Impossible to access to the file: " + logpath);
			}
		} catch (IOException e) {
			Rvlog.logger.error("Error while creating the logFile in RFChecks: " + e.toString());
			Rvlog.logger.error(Rvlog.toString(e));
			return;
		}

		// Append mode: each run adds a block that starts with a dashed separator, then the launch
		// date and the number of imported tags.
		try (PrintWriter pw = new PrintWriter(new FileOutputStream(logpath.toFile(), true))) {
			pw.println("--------------");
			pw.println(launchDate.toString());
			pw.println(NOMBRE_DE_REPERES_FONCTIONNELS_IMPORTES + "\t" + numberOfImports);
			pw.println();

			// passTest is evaluated again for every registered check at this point.
			agglomerateAndWriteErrors(pw);
		} catch (FileNotFoundException e) {
			Rvlog.logger.error("Error while opening to write in: " + logpath);
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (IOException e) {
			Rvlog.logger.error("Error while writing in" + logpath);
			Rvlog.logger.error(Rvlog.toString(e));
		}

	}

	/**
	 * For each test type in RFTestType declaration order, reruns the registered checks, skips
	 * types with no failures, and writes the translated type name, then one tab-joined line: the
	 * failure count, then each run of consecutive failures from one file with its line numbers.
	 */
	private void agglomerateAndWriteErrors(PrintWriter pw) throws IOException {
		for (RFTestType type : RFTestType.values()) {
			List<IRFIntegrityCheck> allIntegrityTestsForType = getAllIntegrityTestsForType(type);
			List<IRFIntegrityCheck> listOfChecksFailedByType = new ArrayList<IRFIntegrityCheck>();
			StringBuilder sb;

			int numberOfFailed = 0;
			// Failures are collected in registration order, and that order decides how they are
			// grouped by file below.
			for (IRFIntegrityCheck check : allIntegrityTestsForType) {
				if (!check.passTest()) {
					numberOfFailed++;
					listOfChecksFailedByType.add(check);
				}
			}

			// We don't print type of checks without error
			if (numberOfFailed == 0) {
				continue;
			}
			pw.println("-> " + type.getTranslatedName());
			pw.println();
			sb = new StringBuilder();
			List<Integer> listOfLines = new ArrayList<Integer>();

			sb.append("\t" + RFPanel_CheckRepresentation.getNumberOfOccurencesString(numberOfFailed));

			// Empty until the first failure has been read, so the first iteration never writes out
			// a group.
			String currentFileName = "";

			// Example: failures (a.csv,3), (a.csv,5), (b.csv,2), (a.csv,8) produce the groups
			// a.csv [3,5], b.csv [2] and a.csv [8]; only adjacent failures with the same file name
			// are merged.
			for (IRFIntegrityCheck check : listOfChecksFailedByType) {
				if (!Strings.isEmpty(currentFileName)) {
					// A change of file name closes the previous group: its file name and lines are
					// appended, then the line list is cleared for the new file.
					if (!currentFileName.equals(check.getFileName())) {
						if (Strings.isNotEmpty(currentFileName)) {
							sb.append("\t" + RFPanel_CheckRepresentation.getFileOfOccurence(currentFileName));
							sb.append("\t" + RFPanel_CheckRepresentation.getErrorsLinesString(listOfLines));
						}
						// We refresh the list of line
						listOfLines.clear();
					}
				}
				listOfLines.add(check.getLineNumber());
				currentFileName = check.getFileName();
			}
			// The last group is never written inside the loop, so it is written here;
			// numberOfFailed is above zero, so the group holds at least one line.
			sb.append("\t" + RFPanel_CheckRepresentation.getFileOfOccurence(currentFileName));
			sb.append("\t" + RFPanel_CheckRepresentation.getErrorsLinesString(listOfLines));

			pw.println(sb.toString());
			pw.println();
		}

	}

	/**
	 * Error on a line: a coordinate is unset (Integer.MIN_VALUE)
	 */
	public static class RFLineCheckCoordinatesInconsistancy implements IRFIntegrityCheck {
		private RFTestType m_type = RFTestType.LINECHECK_COORDINATES;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		/**
		 * Four corner points, each an x and y pair; the constructor replaces this default array
		 * with the caller's.
		 */
		private Tuple2i[] m_tagCoordinates = new Tuple2i[4];

		/**
		 * @param fileName
		 * @param lineNumber
		 * @param coordinates
		 */
		public RFLineCheckCoordinatesInconsistancy(String fileName, int lineNumber, Tuple2i[] coordinates) {
			this.m_lineNumber = lineNumber;
			this.m_tagCoordinates = coordinates;
			this.m_filename = fileName;
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {

			// Scans the points in order and fails at the first point with a coordinate equal to
			// Integer.MIN_VALUE. m_columnIndex counts from x1 as 0: point i gives 2i for x and
			// 2i+1 for y, so an unset y3 gives 5. If both x and y of a point are unset, the y
			// index is kept.
			for (int i = 0; i < m_tagCoordinates.length; i++) {
				if (m_tagCoordinates[i].x == Integer.MIN_VALUE) {
					m_columnIndex = (i * 2);
				}
				if (m_tagCoordinates[i].y == Integer.MIN_VALUE) {
					m_columnIndex = ((i * 2) + 1);
				}

				if (m_columnIndex != -1) {
					return false;
				}
			}

			return true;
		}

		@Override
		public Map<String, EventListener> getActions() {
			// Returns a new empty map on each call: these checks offer no actions.
			return new HashMap<String, EventListener>();
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}

		@Override
		public String getFileName() {
			return m_filename;
		}
	}

	/**
	 * When the state column is empty, return an error
	 */
	public static class RFLineCheckStateMissingInconsistancy implements IRFIntegrityCheck {
		private RFTestType m_type = RFTestType.LINECHECK_STATE_MISSING;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_state = "";

		/**
		 * Add a check to verify if a state exists
		 * @param lineNumber
		 */
		public RFLineCheckStateMissingInconsistancy(String filename, int lineNumber, String state) {
			this.m_filename = filename;
			this.m_lineNumber = lineNumber;
			// A null or empty state leaves m_state as the empty string, so passTest never sees
			// null.
			if (Strings.isNotEmpty(state)) {
				this.m_state = state;
			}
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			// isNotBlank also fails a state made only of whitespace.
			return Strings.isNotBlank(m_state);
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}

	/**
	 * Error on a line: the state is empty
	 */
	public static class RFTest implements IRFIntegrityCheck {
		/**
		 * Reports under LINECHECK_STATE_MISSING, so its failures appear in the same log section as
		 * RFLineCheckStateMissingInconsistancy.
		 */
		private RFTestType m_type = RFTestType.LINECHECK_STATE_MISSING;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_state = "";

		/**
		 * Add a check to verify if a state exists
		 * @param lineNumber
		 */
		public RFTest(String filename, int lineNumber, String state) {
			this.m_filename = filename;
			this.m_lineNumber = lineNumber;
			if (Strings.isNotEmpty(state)) {
				this.m_state = state;
			}
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			return Strings.isNotBlank(m_state);
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}


	/**
	 * Error on a line: the state is empty
	 */
	public static class RFMyCheck implements IRFIntegrityCheck {
		/**
		 * Also reports under LINECHECK_STATE_MISSING and applies the same blank-state rule.
		 */
		private RFTestType m_type = RFTestType.LINECHECK_STATE_MISSING;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_state = "";

		/**
		 * Add a check to verify if a state exists
		 * @param lineNumber
		 */
		public RFMyCheck(String filename, int lineNumber, String state) {
			this.m_filename = filename;
			this.m_lineNumber = lineNumber;
			if (Strings.isNotEmpty(state)) {
				this.m_state = state;
			}
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			return Strings.isNotBlank(m_state);
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}

	/**
	 * Error when a column name in header is "bad"
	 */
	public static class RFLineCheckHeaderInconsistancy implements IRFIntegrityCheck {
		private RFTestType m_type = RFTestType.FILECHECK_HEADER;
		private String m_filename;
		private int m_lineNumber;
		private String[] m_columns = null;

		/**
		 * Add a check to verify the header columns
		 * @param lineNumber
		 */
		public RFLineCheckHeaderInconsistancy(String filename, int lineNumber, String[] columns) {
			this.m_filename = filename;
			this.m_lineNumber = lineNumber;
			this.m_columns = columns;
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			// The whole-header checks run first, so the per-position loop below only sees headers
			// of a possible size that contain every mandatory name.
			if (!testHeaderContent()) {// to suppress "manual" errors or files "out of CSV format either"
				Rvlog.logger.error("first test to check header for CSV RF file has failed!");
				return false; // ends...
			}
			// we check that each element header is the good one
			for (int iField = 0; iField < m_columns.length; iField++) {
				try {
					// valueOf is case-sensitive and throws IllegalArgumentException for any name
					// that is not exactly a constant name; the catch below turns that into a
					// failure.
					CSVcolumns expectedCol = CSVcolumns.valueOf(m_columns[iField]);
					if (expectedCol == null) { // could by replaced by a "isContain" of the enum elements names
						return false;
					}
					// Mandatory columns must sit at their ordinal index, while optional ones are
					// accepted at any index. Example:
					// filename,index,x1,…,extra_equipment,desc,path passes, but swapping x1 and y1
					// fails.
					if ((expectedCol.ordinal() != iField) && expectedCol.isMandatory()) {
						return false;
					}
				} catch (Exception e) {
					Rvlog.logger.error("unexpected column name in CSV RF file: {}", m_columns[iField]);
					return false;
				}
			}

			return true;
		}

		/**
		 * Rejects a header that is null or empty, has more than the 16 known columns, has fewer
		 * than the 13 mandatory columns, or lacks any mandatory name.
		 */
		private boolean testHeaderContent() {
			CSVcolumns[] values = CSVcolumns.values();
			if (RvUtil.isNullOrEmpty(m_columns) || (m_columns.length > values.length)) {
				Rvlog.logger.error("header is null/empty or too big to be a valid CSV RF file!");
				return false;
			}
			Set<String> mandatoryEnum = new HashSet<>();
			for (CSVcolumns c : values) {
				if (c.isMandatory()) {
					mandatoryEnum.add(c.name());
				}
			}
			if (m_columns.length < mandatoryEnum.size()) {
				Rvlog.logger.error("header seems not contains enough elements ({}) to be a valid CSV RF file {}!",
						m_columns.length, mandatoryEnum.size());
				return false;
			}

			// This set comparison ignores order; column positions are checked afterwards in
			// passTest.
			Set<String> testedKeys = new HashSet<>(Arrays.asList(m_columns));
			return testedKeys.containsAll(mandatoryEnum);
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}

	/**
	 * When the state column is completed with "delete" but the columns equipment or extra equipment are completed,
	 * return an error
	 */
	public static class RFLineCheckStateDeleteWithEquipmentInconsistancy implements IRFIntegrityCheck {
		private RFTestType m_type = RFTestType.LINECHECK_STATE_DELETE_WITH_EQUIPMENT;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_state = "";
		private String m_equipment = "";
		private String m_extraEquipment = "";

		/**
		 * Add a check to verify the consistency between state and equipments
		 * @param lineNumber
		 */
		public RFLineCheckStateDeleteWithEquipmentInconsistancy(String fileName, int lineNumber, String state, String equipment, String extra_equipment) {
			this.m_filename = fileName;
			this.m_lineNumber = lineNumber;
			// Null or empty inputs stay as empty strings, so equals and isNotEmpty in passTest
			// never receive null.
			if (Strings.isNotEmpty(state)) {
				this.m_state = state;
			}
            if (Strings.isNotEmpty(equipment)) {
            	this.m_equipment = equipment;
    		}
            if (Strings.isNotEmpty(extra_equipment)) {
            	this.m_extraEquipment = extra_equipment;
		    }
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			boolean hasEquipment = false;
			// The comparison is exact and case-sensitive: only the state "delete" can fail, and it
			// fails when either equipment column is non-empty. Any other state, including an empty
			// one, passes.
			if (m_state.equals("delete")) {
				hasEquipment = (Strings.isNotEmpty(m_equipment) || Strings.isNotEmpty(m_extraEquipment));
			}

			if (!Strings.isEmpty(m_state) && hasEquipment) {
				return false;
			}
			return true;
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}

	/**
	 * When the state column is completed with "done" but the columns equipment and extra equipment are empty,
	 * return an error
	 */
	public static class RFLineCheckStateDoneWithEquipmentInconsistancy implements IRFIntegrityCheck {
		private RFTestType m_type = RFTestType.LINECHECK_STATE_DONE_WITHOUT_EQUIPMENT;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_state = "";
		private String m_equipment = "";
		private String m_extraEquipment = "";

		/**
		 * Add a check to verify the consistency between state and equipments
		 * @param lineNumber
		 */
		public RFLineCheckStateDoneWithEquipmentInconsistancy(String fileName, int lineNumber, String state, String equipment, String extra_equipment) {
			this.m_filename = fileName;
			this.m_lineNumber = lineNumber;
			if (Strings.isNotEmpty(state)) {
				this.m_state = state;
			}
            if (Strings.isNotEmpty(equipment)) {
            	this.m_equipment = equipment;
    		}
            if (Strings.isNotEmpty(extra_equipment)) {
            	this.m_extraEquipment = extra_equipment;
		    }
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			boolean hasNoEquipment = false;
			// Fails only for the exact state "done" when both equipment and extra equipment are
			// empty.
			if (m_state.equals("done")) {
				hasNoEquipment = (Strings.isEmpty(m_equipment) && Strings.isEmpty(m_extraEquipment));
			}

			if (!Strings.isEmpty(m_state) && hasNoEquipment) {
				return false;
			}
			return true;
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}

	/**
	 * When the state column is completed with "done" but the columns equipment and extra equipment are completed,
	 * return an error
	 */
	public static class RFLineCheckStateDoneWithTwoEquipmentsInconsistancy implements IRFIntegrityCheck {
		private RFTestType m_type = RFTestType.LINECHECK_STATE_DONE_WITH_TWO_EQUIPMENT;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_state = "";
		private String m_equipment = "";
		private String m_extraEquipment = "";

		/**
		 * Add a check to verify the consistency between state and equipments
		 * @param lineNumber
		 */
		public RFLineCheckStateDoneWithTwoEquipmentsInconsistancy(String fileName, int lineNumber, String state, String equipment, String extra_equipment) {
			this.m_filename = fileName;
			this.m_lineNumber = lineNumber;
			if (Strings.isNotEmpty(state)) {
				this.m_state = state;
			}
            if (Strings.isNotEmpty(equipment)) {
            	this.m_equipment = equipment;
    		}
            if (Strings.isNotEmpty(extra_equipment)) {
            	this.m_extraEquipment = extra_equipment;
		    }
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			boolean hasTwoEquipment = false;
			if (m_state.equals("done")) {
				// Fails for "done" when both columns are filled. Together with the previous check,
				// a "done" row passes both only when exactly one of equipment and extra equipment
				// is filled.
				hasTwoEquipment = (Strings.isNotEmpty(m_equipment) && Strings.isNotEmpty(m_extraEquipment));
			}

			if (!Strings.isEmpty(m_state) && hasTwoEquipment) {
				return false;
			}
			return true;
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}

	/**
	 * Error on a line: the station name is empty
	 */
	public static class RFLineCheckStationNameInconsistancy implements IRFIntegrityCheck {
		private RFTestType m_type = RFTestType.LINECHECK_STATION_NAME;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_name = "";

		/**
		 * Add a check to verify if a station name exists
		 * @param lineNumber
		 */
		public RFLineCheckStationNameInconsistancy(String fileName, int lineNumber, String name) {
			this.m_filename = fileName;
			this.m_lineNumber = lineNumber;
			// A null or empty name stays empty, so passTest fails it; isNotBlank also fails a name
			// made only of whitespace.
			if (Strings.isNotEmpty(name)) {
				this.m_name = name;
			}
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			return Strings.isNotBlank(m_name);
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}

	/**
	 * Error on a station: locator not found
	 */
	public static class RFLocatorCheckNotFound implements IRFIntegrityCheck {
		private RFTestType m_type = RFTestType.LOCATORCHECK_NOT_FOUND;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_name = "";
		private boolean m_exists;
		private boolean m_checkForOrphanUHD = true;

		/**
		 * Runs the four-argument constructor first, including its locator lookup, and then stores
		 * the flag.
		 */
		public RFLocatorCheckNotFound(String fileName, int lineNumber, String stationName, RvSiteStructure siteStructure, boolean checkForOrphanUHD) {
			this(fileName, lineNumber, stationName, siteStructure);
			this.m_checkForOrphanUHD = checkForOrphanUHD;
		}
		/**
		 * Add a check to verify if the locator with a name exists
		 * @param lineNumber
		 */
		public RFLocatorCheckNotFound(String fileName, int lineNumber, String stationName, RvSiteStructure siteStructure) {
			this.m_filename = fileName;
			this.m_lineNumber = lineNumber;

			RvLocator locUHD = null;
			// The locator is looked up once, against the site structure given here; a null or
			// empty station name skips the lookup, and the check then fails.
			if (Strings.isNotEmpty(stationName)) {
				this.m_name = stationName;
				locUHD = RvRFio.tryToFindALocator(stationName, siteStructure);
			}
			// passTest returns this stored result, so changes to the site structure after
			// construction do not affect it.
			m_exists = (locUHD != null);
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			return m_exists;
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}

	/**
	 * Error: RF already exists in DE
	 */
	public static class RFAlreadyExistsInDE implements IRFIntegrityCheck {
		private RFTestType m_type = RFTestType.RF_ALREADY_EXISTS_IN_DE;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_name = "";
		private boolean m_exists;

		public RFAlreadyExistsInDE(String fileName, int lineNumber, String stationName, String tagElementName, RvDEItemGroup tagElementsGroup) {
			this.m_filename =  fileName;
			this.m_lineNumber = lineNumber;

			// A one-element array lets the lambda set a flag, because captured local variables
			// must be effectively final.
			final boolean[] bFoundFlag = new boolean[] {false};
			tagElementsGroup.forAllItemsRecursive((item) -> {
				// Once a match is found, later items are ignored, but the recursive walk still
				// visits them.
				if (bFoundFlag[0]) {
					return;
				}
				if (item.getName().equals(tagElementName)) {
					bFoundFlag[0] = true;
				}
			});
			this.m_exists = bFoundFlag[0];
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			// The result is inverted: the check passes only when no item of the group, at any
			// depth, has exactly the tag element name.
			return !m_exists;
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}
}
