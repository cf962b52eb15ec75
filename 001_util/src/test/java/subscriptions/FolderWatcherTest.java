package subscriptions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import util.gen.RvUtil;

/** Watched files: a change to any watched file of a folder is reported, not only to the first one watched there. */
@ExtendWith(app.appstate.AppStateReset.class)
class FolderWatcherTest {

	@Test
	void aChangeToTheSecondWatchedFileOfAFolderIsReported(@TempDir Path dir) throws Exception {
		Path first = Files.writeString(dir.resolve("a.msz"), "a");
		Path second = Files.writeString(dir.resolve("b.msz"), "b");
		List<File> changed = new CopyOnWriteArrayList<>();
		FolderWatcher watcher = new FolderWatcher(new MySurveyAppState()) {
			@Override
			protected String getNameThread() {
				return "FolderWatcherTest";
			}

			@Override
			protected RvUtil.Result handleFile(File file, WatchEvent.Kind<Path> kind) {
				changed.add(file);
				return RvUtil.Result.SUCCESS;
			}
		};
		try {
			assertTrue(watcher.startWatching(first.toFile()) == RvUtil.Result.SUCCESS);
			assertTrue(watcher.startWatching(second.toFile()) == RvUtil.Result.SUCCESS);
			Files.writeString(second, "b changed");
			for (int i = 0; i < 100 && !changed.contains(second.toFile()); i++)
				Thread.sleep(100);
			assertTrue(changed.contains(second.toFile()));
		} finally {
			watcher.m_exeService.shutdownNow();
		}
	}
}
