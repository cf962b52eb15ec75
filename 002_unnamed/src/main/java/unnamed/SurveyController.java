package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a {@link SurveyTable} shows: the repository of settings, one column each, and the current view, whose model holds the rows. */
class SurveyController {

	/** The settings a survey is taken with, in column order. */
	static class Repository {
		private final List<Setting> settings;

		Repository(List<Setting> settings) {
			this.settings = new ArrayList<>(settings);
		}

		List<Setting> getAll() {
			return Collections.unmodifiableList(settings);
		}
	}

	private final Repository repository;
	private Object currentView;

	SurveyController(List<Setting> settings) {
		this.repository = new Repository(settings);
	}

	Repository getRepository() {
		return repository;
	}

	/** The view shown; a {@link ModelWrapper} of a row list for a survey. */
	Object getCurrentView() {
		return currentView;
	}

}
