package unnamed;

/** A view holding the model it shows, e.g. the list of rows of a {@link SurveyTable}. */
class ModelWrapper {
	final Object wrapped;

	ModelWrapper(Object wrapped) {
		this.wrapped = wrapped;
	}
}
