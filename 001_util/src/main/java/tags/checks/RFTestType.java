package tags.checks;

import util.RvTranslation;

/**
	 * Set of possible tests for precondition of creation of RF
	 *
	 */
	public enum RFTestType {

		FILECHECK_HEADER,

		LINECHECK_COORDINATES,

		LINECHECK_STATE_MISSING,

		LINECHECK_STATE_DONE_WITHOUT_EQUIPMENT,

		LINECHECK_STATE_DELETE_WITH_EQUIPMENT,

		LINECHECK_STATE_DONE_WITH_TWO_EQUIPMENT,

		LINECHECK_STATION_NAME,

		LOCATORCHECK_NOT_FOUND,

		EQUIPMENTCHECK_DUPLICATED,

		RF_ALREADY_EXISTS_IN_DE;

		/**
		 * @return the translated text of the current type
		 */
		public String getTranslatedName() {
			// The translation key is "RFTestType." followed by the constant name, so renaming a
			// constant needs a matching key.
			return RvTranslation.getString("RFTestType."+this.name());
		}
	}
