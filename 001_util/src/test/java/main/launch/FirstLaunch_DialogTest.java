package main.launch;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.MySurveyProject;
import app.project.RvProject;
import main.launch.MySurvey_ProjectLaunchFile.OutputFormat;
import preferences.Translation;
import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;
import util.resource.Rv_Resourceloader;

/** First launch with a given project: the dialog is built and opens the project once a user name is typed. */
class FirstLaunch_DialogTest {

	@Test
	void givenProjectOpensOnceAUserIsTyped(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		assumeTrue(Rv_Resourceloader.getResource("icons/logo16x16.png") != null, "needs the shipped dialog icons");
		Translation.init();
		MySurveyProject project = RvProject.createBarebones("projB", dir, MySurveyProject.class);
		project.saveLaunchFile(dir, OutputFormat.MYP);
		Files.writeString(Files.createDirectories(dir.resolve("DATA")).resolve("Site_Structure.xml"), "<SiteStructure></SiteStructure>");
		MySurveyConfiguration config = MySurveyConfiguration.getcurrent();
		config.set_HOSTUSER_SETTINGSPATH(dir.resolve("home").toString());
		config.set_USER_BASEPATH(dir.resolve("home").toString());
		MySurveyUser user = new MySurveyUser("os", "");
		// as the start does for a project opened for the first time
		user.addHostConfig(UserHostconfig.create(project, config));

		FirstLaunch_Dialog[] dialog = new FirstLaunch_Dialog[1];
		Thread modal = new Thread(() -> dialog[0] = new FirstLaunch_Dialog(config, user, project));
		modal.start();
		Window shown = null;
		for (int i = 0; i < 100 && shown == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof FirstLaunch_Dialog && w.isShowing())
					shown = w;
		assertNotNull(shown);
		JTextField login = field(shown, "m_tfUserLogin");
		JButton ok = field(shown, "okButton");
		SwingUtilities.invokeAndWait(() -> {
			login.setText("TESTER2");
			for (var l : login.getKeyListeners())
				l.keyReleased(new KeyEvent(login, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_2, '2'));
		});
		boolean enabled = ok.isEnabled();
		SwingUtilities.invokeAndWait(() -> { if (ok.isEnabled()) ok.doClick(); else SwingUtilities.getWindowAncestor(ok).dispose(); });
		modal.join(10000);
		assertTrue(enabled);
		assertTrue(dialog[0].m_Returnstate);
		assertEquals(dir, dialog[0].getSelectedProject().getPath());
		assertEquals("TESTER2", dialog[0].userLogin());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
