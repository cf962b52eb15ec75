package view.sitelevel;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.AppStateReset;
import app.appstate.RvAppState;

@ExtendWith(AppStateReset.class)
class RvSiteNodeContainerTest {

	@Test
	void directFileIsShownWhenNoPageWasLoadedBefore(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		AppStateReset.startOnNewProject(dir);
		Path html = dir.resolve("campaign.html");
		Files.writeString(html, "<html><body>Campaign one</body></html>");
		boolean[] shown = new boolean[1];
		RvSiteNodeContainer[] container = new RvSiteNodeContainer[1];
		SwingUtilities.invokeAndWait(() -> {
			container[0] = RvAppState.getCurrent().createSiteNodeContainer(null);
			shown[0] = container[0].applyFileAttachment(html);
		});
		assertTrue(shown[0]);
		assertTrue(container[0].paneHTML().getDocument().getText(0, container[0].paneHTML().getDocument().getLength()).contains("Campaign one"));
	}
}
