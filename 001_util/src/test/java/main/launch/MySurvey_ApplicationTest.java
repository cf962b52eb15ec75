package main.launch;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.RvApplication.ExitCode;
import app.project.MySurveyProject;
import app.project.RvProject;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.dock.DefaultDockable;
import bibliothek.gui.dock.SplitDockStation;
import main.launch.MySurvey_ProjectLaunchFile.OutputFormat;

/** The start's early commands end the process; its set-up lets the docked 3D canvases show. */
class MySurvey_ApplicationTest {

	@Test
	void versionPrintsAndEnds(@TempDir Path home) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File out = home.resolve("out.txt").toFile();
		String classPath = System.getProperty("java.class.path");
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) // a launcher's own class path
			for (URL url : loader.getURLs())
				classPath += File.pathSeparator + Path.of(url.toURI());
		Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", classPath, MySurvey_Application.class.getName(), "-v")
				.redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = start.waitFor(60, TimeUnit.SECONDS);
		start.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, start.exitValue());
		assertTrue(java.nio.file.Files.readString(out.toPath()).contains("MySurvey version: "));
	}

	@Test
	void theFirstInstanceTakesCallsFromThisMachineOnly() throws Exception {
		InetAddress lan = NetworkInterface.networkInterfaces().filter(n -> !n.isVirtual())
				.flatMap(NetworkInterface::inetAddresses).filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress())
				.findFirst().orElse(null);
		assumeTrue(lan != null, "needs a network address");
		MySurveyRemoteImplementation remote = new MySurveyRemoteImplementation();
		assertFalse(remote.connect()); // no instance before: this one waits for the later launches
		try {
			assertThrows(ConnectException.class, () -> new Socket(lan, MySurveyRemoteImplementation.PORT).close());
		} finally {
			remote.unlink();
			UnicastRemoteObject.unexportObject(remote, true);
		}
	}

	@Test
	void headlessArgumentKeepsAwtHeadlessWithADisplay(@TempDir Path home) throws Exception {
		String log = startState(home, "-headless");
		assertTrue(log.contains("AWT headless: true, HeadlessAppState"), log);
	}

	@Test
	void editorIgnoresTheHeadlessArgument(@TempDir Path home) throws Exception {
		String log = startState(home, "-editor", "-headless");
		assertTrue(log.contains("AWT headless: false, EditorAppState"), log);
	}

	private static String startState(Path home, String... args) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File out = home.resolve("out.txt").toFile();
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), HeadlessState.class.getName()));
		command.addAll(List.of(args));
		Process start = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = start.waitFor(60, TimeUnit.SECONDS);
		start.destroyForcibly();
		String log = java.nio.file.Files.readString(out.toPath());
		assertTrue(ended, log);
		return log;
	}

	/** The start's state built with the given arguments where a display exists; AWT's headless mode is fixed once per JVM. */
	static class HeadlessState {
		public static void main(String[] args) {
			Object state = new MySurvey_Application().createAppState(args);
			System.out.println("AWT headless: " + GraphicsEnvironment.isHeadless() + ", " + state.getClass().getSimpleName());
			System.exit(0);
		}
	}

	@Test
	void aHeavyweightCanvasDockedInTheMainWindowShows() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		new MySurvey_Application();
		// as the 3D view's canvas in its dock on the main window's split station
		JFrame frame = new JFrame();
		Canvas canvas = new Canvas() {
			@Override
			public void paint(Graphics g) {
				g.setColor(Color.RED);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		Point[] centre = new Point[1];
		SwingUtilities.invokeAndWait(() -> {
			DockFrontend frontend = new DockFrontend(frame);
			SplitDockStation split = new SplitDockStation();
			frontend.addRoot("split", split);
			frame.add(split);
			DefaultDockable view = new DefaultDockable("3D");
			view.add(canvas);
			split.drop(view);
			frame.setBounds(0, 0, 400, 400);
			frame.setVisible(true);
		});
		Thread.sleep(2000);
		SwingUtilities.invokeAndWait(() -> {
			centre[0] = canvas.getLocationOnScreen();
			centre[0].translate(canvas.getWidth() / 2, canvas.getHeight() / 2);
		});
		Color seen = new Robot().getPixelColor(centre[0].x, centre[0].y);
		SwingUtilities.invokeAndWait(frame::dispose);
		assertEquals(Color.RED, seen);
	}

	@Test
	void headlessStartWithoutDisplayIsRefusedByTheLicenceStep(@TempDir Path dir) throws Exception {
		Path home = dir.resolve("home");
		Path project = java.nio.file.Files.createDirectories(dir.resolve("P"));
		RvProject.createBarebones("P", project, MySurveyProject.class).saveLaunchFile(project, OutputFormat.MYP);
		ProcessBuilder child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), MySurvey_Application.class.getName(),
				"-headless", "-project", project.toString());
		child.environment().remove("DISPLAY");
		File out = dir.resolve("out.txt").toFile();
		Process start = child.redirectErrorStream(true).redirectOutput(out).start();
		start.getOutputStream().close(); // nobody at the console
		boolean ended = start.waitFor(60, TimeUnit.SECONDS);
		start.destroyForcibly();
		String log = java.nio.file.Files.readString(out.toPath());
		assertTrue(ended, log);
		assertTrue(log.contains("Licensing failed"), log); // the licence check gave its own answer
		assertEquals(ExitCode.LICENCE_REJECTED.ordinal(), start.exitValue(), log);
		assertArrayEquals(new String[0], home.resolve("MySurvey").toFile().list((d, name) -> name.endsWith(".lock")), log);
	}
}
