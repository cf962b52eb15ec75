package unnamed;

/**
 * The fields of the survey an image was taken in (read from its survey file), all shown as text.
 */
public enum SurveyKey implements Setting<Object> {
	SURVEY_NAME, EDF_PALIER, EDF_CNPE, EDF_TRANCHE, EDF_BATIMENT, EDF_PLANCHER, EDF_LOCAL, EDF_INDEX, EDF_NIVEAU,
	EDF_DED, EDF_DATESCAN, SCANNER_MODEL;

	public ColumnKind getKind() {
		return ColumnKind.STRING;
	}
}
