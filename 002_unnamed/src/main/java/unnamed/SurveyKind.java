package unnamed;

/** The kinds of survey a project can hold. */
public enum SurveyKind {
	MY_SURVEY;
}
