package unnamed;

import projectlist.ProjectListModel.ProjectTableColumns;

/**
 * A column of the survey list ({@link RecordTableModel}), in table order; the titles are those of the project
 * list's columns ({@link ProjectTableColumns}), whose values the same getters give.
 */
public enum Column {
	col_id {
		@Override
		public String getValue(InstallableApp record) {
			String id = record.getProjectID(true);
			return id != null ? id : "";
		}
	},
	col_name {
		@Override
		public String getValue(InstallableApp record) {
			return record.getDisplayName();
		}
	},
	/** "true" when the survey's folder exists. */
	col_ispathFound {
		@Override
		public String getValue(InstallableApp record) {
			return String.valueOf(record.isPresent());
		}
	},
	col_surveyDate {
		@Override
		public String getValue(InstallableApp record) {
			return record.getSurveyDate() != null ? record.getSurveyDate() : "";
		}
	},
	col_publishDate {
		@Override
		public String getValue(InstallableApp record) {
			return record.getProductionDate() != null ? record.getProductionDate().toString() : "";
		}
	},
	col_stations {
		@Override
		public String getValue(InstallableApp record) {
			return String.valueOf(record.getStations());
		}
	};

	final String title;

	Column() {
		title = ProjectTableColumns.valueOf(name()).getColumnName();
	}

	/** The text shown in the column for the survey. */
	public abstract String getValue(InstallableApp record);

	/** The column at the model index, null when out of range. */
	public static Column ofIndex(int index) {
		return index > -1 && index < values().length ? values()[index] : null;
	}

	public int getIndex() {
		return ordinal();
	}
}
