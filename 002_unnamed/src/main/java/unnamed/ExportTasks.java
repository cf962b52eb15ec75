package unnamed;

import java.awt.Window;
import java.nio.file.Path;

import subscriptions.ShareUtil;
import util.config.RvConfiguration;

/** Publishes a document's group as a share file, the way subscriptions.ShareUtil shares a group. */
final class ExportTasks {

	private ExportTasks() {
	}

	/**
	 * Writes the share file name (in folder) of the document's group, published as user, with the
	 * appropriation list, the comments and the extra archive metadata; a validation share when
	 * validation is set. The file item's records are kept by the caller. The outcome takes the state
	 * of the share (FILEOK once the file is written); the reporter receives the messages.
	 */
	static ExportResult runExport(Window parent, ProjectDocument document, AppPaths paths, String name, Path folder,
			String user, String appropriations, String comments, FileItem item, boolean validation, String metadata) {
		ExportResult result = new ExportResult();
		result.setReporter(new ProgressRow(HoverPopupHost.getInstance()));
		Cache group = document.getCache();
		if (group == null) {
			return result;
		}
		String state = ShareUtil.shareGroup(parent, group, RvConfiguration.getcurrent(), name, folder, user,
				appropriations, comments, null, validation, metadata).getState().name();
		for (ExportOutcome outcome : ExportOutcome.values()) {
			if (outcome.name().equals(state)) {
				result.setOutcome(outcome);
			}
		}
		return result;
	}

	/**
	 * Shares the document's group into the share folder under the configured share name (see
	 * ShareUtil#shareGroupBase, with the configuration and app state of the running application); nothing
	 * without a group.
	 */
	static void exportFile(Window parent, ProjectDocument document, AppDirectories config, AppContext context) {
		Cache group = document.getCache();
		if (group != null) {
			ShareUtil.shareGroupBase(parent, group, RvConfiguration.getcurrent(), app.appstate.RvAppState.getCurrent());
		}
	}
}
