package unnamed;

import app.appstate.RvAppState;
import orys.io.RvIoElementGC;
import rv3D.Nullable;
import tasks.RvTask;
import util.orga.RvMessageManager;

/**
 * Imports a file of elements into a group of the catalog, through the element reader of 001
 * (orys.io.RvIoElementGC); its messages go to the report.
 */
public class ArchiveImporter {

	private final HelpInfo report;

	/**
	 * @param platform the workspace importing; the items follow the app state of the group (else the current one)
	 * @param report receives the messages of the import
	 */
	public ArchiveImporter(ApplicationState platform, HelpInfo report) {
		this.report = report;
	}

	/**
	 * Reads the elements of the file into the group; an element already there is skipped or replaced as the
	 * user answers.
	 * @return false if the file can't be read or the user cancelled
	 */
	public boolean importArchive(String path, Cache group, @Nullable RvTask task) {
		RvMessageManager messages = new RvMessageManager();
		RvAppState state = group.appState() != null ? group.appState() : RvAppState.getCurrent();
		boolean done = new RvIoElementGC(state, messages).load(path, group.getGroupStructureNode(), task);
		if (report != null) {
			report.add("", messages.getAllMessagesAsString());
		}
		return done;
	}
}
