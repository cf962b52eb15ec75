package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

import tags.checks.IRFIntegrityCheck;
import tags.checks.RFChecks;
import tags.checks.RFTestType;
import tags.io.RvRFio;

/** The import of survey files into records and the checks it ran: the importer of part 001 (tags.io.RvRFio). */
public class FileEntry extends RvRFio {

	public FileEntry(ApplicationState context, Project2 project) {
		super(AppState.current(), project);
	}

	/** Number of records created by the latest import. */
	public int getMessageCount() {
		return getImportedRFNumber();
	}

	/** The log file of the latest import. */
	public Path getPath() {
		return getlatestLogFile();
	}

	/** The checks of the latest import, or null before the first import. */
	public Catalog getCatalog() {
		return getSource();
	}

	/** The checks of the latest import, or null before the first import. */
	public Results getSource() {
		RFChecks checks = getLatestRFChecks();
		return checks != null ? new Results(checks) : null;
	}

	/** The log file of the latest import. */
	public Path getImportedItems() {
		return getlatestLogFile();
	}

	/** When the latest import was started. */
	public Date getImportedGroups() {
		return getlatestLaunchDate();
	}

	/** Number of records created by the latest import. */
	public int getImportTarget() {
		return getImportedRFNumber();
	}

	/** The checks run by an import: their items by category, and their log. */
	public static final class Results implements Catalog {

		private final RFChecks checks;

		Results(RFChecks checks) {
			this.checks = checks;
		}

		@Override
		public List<Item> getItems(Category category) {
			List<Item> items = new ArrayList<>();
			for (IRFIntegrityCheck check : checks.getAllIntegrityTestsForType(RFTestType.valueOf(category.name()))) {
				items.add(new CheckItem(check));
			}
			return items;
		}

		/** Writes the failed checks to the log file, headed by the launch date and the number of records made. */
		public void showResults(Path logFile, Date launchDate, int count) {
			checks.logAllErrors(logFile, launchDate, count);
		}
	}

	/** A check of the import seen as a dashboard item; it is skipped when it passed. */
	private static final class CheckItem implements Item {

		private final IRFIntegrityCheck check;

		CheckItem(IRFIntegrityCheck check) {
			this.check = check;
		}

		@Override
		public Category getCategory() {
			return Category.valueOf(check.getType().name());
		}

		@Override
		public boolean isSkipped() {
			return check.passTest();
		}

		@Override
		public String getGroupKey() {
			return check.getFileName();
		}

		@Override
		public int getLineNumber() {
			return check.getLineNumber();
		}

		@Override
		public Map<String, EventListener> getListeners() {
			return check.getActions();
		}
	}
}
