/*
 * Detects equipment used more than once on the same station within one file. Each check records
 * its equipment in a per-station map when it is created, so checks must be created in line order,
 * with one RFDuplicationStatus per file.
 */
package tags.checks;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;

public class RFDuplicationStatus {
	private String m_fileName;
	/**
	 * Maps each station name to its equipment names, and each equipment name to the line that used
	 * it last.
	 */
	private Map<String, Map<String, Integer>> m_listOfEquipmentByStations;

	/**
	 * @param fileName
	 */
	public RFDuplicationStatus(String fileName) {
		this.m_fileName = fileName;
		this.m_listOfEquipmentByStations = new HashMap<>();
	}

	public IRFIntegrityCheck createCheck(int lineNumber, String stationName, String equipment, String extra_equipment) {
		return new Check(lineNumber, stationName, equipment, extra_equipment);
	}

	/**
	 * Error on a line: the equipment is already used on the same station
	 */
	private class Check implements IRFIntegrityCheck {
		private RFTestType m_type = RFTestType.EQUIPMENTCHECK_DUPLICATED;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		Integer m_alreadyExistingEquipment = null;

		/**
		 * Add a check to verify that the equipment isn't duplicated for the station
		 * @param lineNumber
		 * @param stationName
		 * @param equipment
		 * @param extra_equipment
		 */
		public Check(int lineNumber, String stationName, String equipment, String extra_equipment) {
			this.m_lineNumber = lineNumber;
			Map<String, Integer> listOfEquipment = m_listOfEquipmentByStations.computeIfAbsent(stationName, name -> new HashMap<>());
            if (Strings.isNotEmpty(equipment)) {
            	m_alreadyExistingEquipment = listOfEquipment.put(equipment, lineNumber);
    		} else if (Strings.isNotEmpty(extra_equipment)) {
    			m_alreadyExistingEquipment = listOfEquipment.put(extra_equipment, lineNumber);
		    }
		}

		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			if (m_alreadyExistingEquipment == null) {
				return true;
			}
			return false;
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_fileName;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
	}
}
