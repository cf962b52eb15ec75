package unnamed;

import java.io.File;
import java.nio.file.Path;

import subscriptions.FolderWatcher;
import subscriptions.ValidationWorkflowManager;
import util.gen.RvUtil;

/**
 * Moves the watch of the shared folder: watches the new folder, then stops watching the old one. Kept by the 001
 * collaborative system (a {@link FolderWatcher}).
 */
public class StorageMigrator {
	private final subscriptions.CollaborativeSystemManager watcher;

	public StorageMigrator(subscriptions.CollaborativeSystemManager watcher) {
		this.watcher = watcher;
	}

	/** Starts watching the folder. */
	public MigrationResult migrate(File folder) {
		return watcher.startWatching(folder) == RvUtil.Result.SUCCESS ? MigrationResult.SUCCESS : MigrationResult.FAIL;
	}

	/** Stops watching the former folder. */
	public boolean finishMigration(Path folder) {
		return watcher.stopWatching(folder);
	}

	/** The validation workflow of the shared items. */
	public ValidationWorkflowManager getSource() {
		return watcher.getValidationWorflowManager();
	}
}
