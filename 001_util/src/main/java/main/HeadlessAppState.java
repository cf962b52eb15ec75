/*
 * Runs the application without a window, replacing dialogs, confirmations, the project picker and
 * the splash screen with text on the system console, or on standard input and output when no
 * console is attached. A caller first asks getFactoryIfArgsAskForIt whether the arguments request
 * headless mode and uses the returned supplier to build the state. Once appReady fires, startUI
 * launches two threads that share a bounded queue: one reads lines and enqueues them, the other
 * polls them and dispatches each through handleCommand. Both loop while m_live is true; stopUI
 * clears it and interrupts them.
 */
package main;

import app.appstate.RvAppState;
import app.project.MySurveyProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.GraphicsEnvironment;
import java.io.Console;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Supplier;

import javax.swing.Icon;

import license.MySurvey_versionInfo;

import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;

import tasks.IRvTaskProgressListener;
import tasks.RvTask;

import util.RvNonTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;

public class HeadlessAppState extends MySurveyAppState
{
	private static final boolean FORCE_HEADLESS = true;

	/**
	 * Checks each argument case-insensitively for "-headless" or "-h"; when none matches it
	 * returns null, so callers must test for null before calling get.
	 */
	public static Supplier<HeadlessAppState> getFactoryIfArgsAskForIt(String[] args)
	{
		for (String arg : args)
		{
			if ("-headless".equalsIgnoreCase(arg) || "-h".equalsIgnoreCase(arg))
			{
				// Set before the state is built: building it loads Java3D, which refuses a
				// headless environment unless its no-op renderer is chosen.
				System.setProperty("java.awt.headless", "true");
				System.setProperty("j3d.rend", "noop");
				return HeadlessAppState::new;
			}
		}

		return null;
	}

	@Override
	public void showMessageDialog(RvTranslation text, RvTranslation title, RvAppState.MessageTypes type,
			Icon icon)
	{
		if (title != null)
			println(title.toString());
		// The text goes through pause, so every message blocks until the user types a character or
		// input ends.
		pause(text.toString());
	}

	/**
	 * Returns true when a character was read from the console and false on end of input or a read
	 * error; without a console it hands the prompt to RvUtilCommandLine.waitForInput.
	 */
	private boolean pause(String text)
	{
		Console console = System.console();
		if (console != null)
		{
			println(text);
			try
			{
				int read = console.reader().read();
				if (read != -1)
					return true;
				return false;
			} catch (IOException e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}

		} else
		{
			return RvUtilCommandLine.waitForInput(System.in, text, System.out);
		}
	}

	/**
	 * Collects characters up to a newline and returns them trimmed, so a trailing carriage return
	 * or spaces are dropped; end of input raises EOFException, which readCommands uses as its
	 * signal to stop.
	 */
	private String ask(String text) throws IOException
	{
		println(text);
		Console console = System.console();
		if (console != null)
		{
			StringBuilder b = new StringBuilder();
			while (true)
			{
				int read;
				read = console.reader().read();
				if (read != -1)
				{
					char c = (char) read;
					if (c == '\n')
						return b.toString().trim();

					b.append(c);
				} else
					throw new EOFException("end of console input");
				Thread.yield();
			}

		} else
		{
			return RvUtilCommandLine.waitForInputString(System.in);
		}
	}

	/**
	 * Printing through the console when there is one keeps output on the same device that prompts
	 * are read from.
	 */
	private void println(String s)
	{
		if (System.console() != null)
			System.console().printf("%s%n", s);
		else
			System.out.println(s);
	}

	private void print(String s)
	{
		if (System.console() != null)
			System.console().printf("%s", s);
		else
			System.out.print(s);
	}

	@Override
	public boolean initGUIEnvironment()
	{
		// Touching the graphics environment after setting the property makes AWT start with
		// headless mode in effect; the returned values are not kept.
		System.setProperty("java.awt.headless", "true");
		GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsEnvironment.isHeadless();

		if (System.console() != null)
			println("[HEADLESS] connecting to standard console");
		else
			println("[HEADLESS] no standard console. falling back to standard I/O");

		return true;
	}

	@Override
	public boolean askForConfirm(RvTranslation message, RvTranslation title, RvAppState.MessageTypes type)
	{
		// try to convey some context the best we can
		if (title != null)
			println(title.toString());

		try
		{
			// Answers are trimmed and lowercased, so "Y", "Yes", "O" or "OUI" confirm; any other
			// text, an empty line, or an I/O error counts as a refusal.
			String result = ask(new RvTranslation("System.Message.Confirm", message).toString());
			switch (result.toLowerCase())
			{
			case "y":
			case "yes":
			case "o":
			case "oui":
				return true;
			}
		} catch (IOException e)
		{
			println(Rvlog.toString(e));
		}

		// as a fallback, consider it's a 'no'.
		return false;
	}

	@Override
	public boolean allowsGUI()
	{
		return false;
	}

	@Override
	protected IRvTaskProgressListener createSplash(MySurveyConfiguration mySurveyConfig,
			String applicationTitle, MySurveyProject project)
	{
		return new HeadlessSplashScreen();
	}

	/**
	 * Offers the last project path of the first host configuration. Typing "L" lists every
	 * configuration's path numbered from 1, and a number then picks one while other text is taken
	 * as a path. An empty answer falls back to the last path.
	 */
	@Override
	protected MySurveyProject askForProject(MySurveyConfiguration mySurveyConfig,
			MySurveyUser mySurveyUser, MySurveyProject projectSelected)
	{
		String project = "";
		try
		{
			List<UserHostconfig> hostconfigs = mySurveyUser.getHostconfigs();

			Path lastProjectPath = RvUtilFile.PATH_EMPTY;
			if (!RvUtil.isNullOrEmpty(hostconfigs))
				lastProjectPath = hostconfigs.get(0).getlastProjectPath();

			if (!RvUtil.isNullOrEmpty(lastProjectPath))
				project = ask(new RvTranslation("FirstLaunch_Dialog.ttc.askProjectHeadlessLatest",
						lastProjectPath).toString());
			else
				project = ask(
						new RvTranslation("FirstLaunch_Dialog.ttc.askProjectHeadless").toString());

			if ("L".equalsIgnoreCase(project))
			{
				int i = 1;
				for (UserHostconfig c : hostconfigs)
					println(i++ + " : " + c.getlastProjectPath());

				String n = ask(new RvTranslation("FirstLaunch_Dialog.ttc.askProjectHeadless")
						.toString());
				if (RvUtilFrom.isInteger(n))
				{
					// Turns the 1-based listing number into a list index with default 1, so "2"
					// selects index 1.
					int number = RvUtilParsing.string2Number(n, 1).intValue() - 1;
					if (number >= 0 && number < hostconfigs.size())
					{
						project = hostconfigs.get(number).getlastProjectPath().toString();
					}
				} else
				{
					project = n;
				}
			}

			if (RvUtil.isNullOrEmpty(project))
				project = lastProjectPath.toString();

			Path pPath = Paths.get(project);
			return MySurveyProject.readProjectAt(pPath, true);

		} catch (InvalidPathException e)
		{
			println("can't parse " + project + " as a file path");
			// An unparsable path prompts again from the beginning, recursing once per bad answer.
			return askForProject(mySurveyConfig, mySurveyUser, projectSelected);
		} catch (IOException e)
		{
			// Any read failure, including end of console input, yields no project.
			return null;
		}

	}

	@Override
	public boolean tryToShutDown()
	{

		return super.tryToShutDown();
	}

	/**
	 * Renders task progress as a 100-cell text bar redrawn on one line.
	 */
	private final class HeadlessSplashScreen implements IRvTaskProgressListener
	{
		static final int MAX = 100;

		@Override
		public void setStepText(String text)
		{
			println(text);
		}

		@Override
		public void setProgres0to1(double progress)
		{
			// Cells whose index is below progress times MAX are dark and the rest light: at 0.25,
			// cells 0 to 24 are dark and 25 to 99 light.
			StringBuilder sb = new StringBuilder(MAX + 1);

			for (int i = 0; i < MAX; i++)
			{
				if (i >= progress * MAX)
					sb.append('\u2591');
				else
					sb.append('\u2593');
			}
			// The carriage return moves the cursor back so the next call overwrites this bar.
			sb.append('\r');
			print(sb.toString());

		}

		@Override
		public void end()
		{
			// Draws a full bar, then a newline so later output starts below it.
			setProgres0to1(1);
			println("");
			println("DONE");
		}

	}

	@Override
	public void appReady(RvTask task)
	{
		super.appReady(task);
		println("The Headless App is ready and waiting for commands");
		// The command threads start only after the superclass has finished its ready handling.
		startUI();
	}

	@Override
	public void stopUI()
	{
		super.stopUI();
		// Clearing the flag ends both loops at their next check; each thread is also interrupted.
		m_live = false;

		for (Thread t : m_threads)
		{
			t.interrupt();
		}
	}

	/**
	 * Loop flag read by both worker threads; set in startUI before they start and cleared in
	 * stopUI.
	 */
	private boolean m_live;
	/**
	 * Created in startUI with room for 100 entries; add throws IllegalStateException when it is
	 * full.
	 */
	private BlockingQueue<String> m_commandBuffer;
	private Thread[] m_threads;

	private void processCommands()
	{

		// Polls without blocking and yields on each pass, so the loop keeps spinning while the
		// queue is empty.
		while (m_live)
		{
			String cmd = m_commandBuffer.poll();
			if (cmd != null)
				handleCommand(cmd.trim());
			Thread.yield();
		}
	}

	private void handleCommand(String cmd)
	{
		// Commands match case-insensitively, after the trim done by the caller.
		if ("version".equalsIgnoreCase(cmd))
		{
			println("the version of MySurvey is " + MySurvey_versionInfo.getMySurveyVersion());

		} else if ("project".equalsIgnoreCase(cmd))
		{
			IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
			println("the current project is " + mainProject.getName());
			println("  >> it is read from " + mainProject.getPath().toString());
			if (mainProject.isSiteMode())
				println("  >> that's a SITE MODE project !");
		} else if ("exit".equalsIgnoreCase(cmd))
		{
			// If shutdown is accepted it waits for a key; otherwise it shows a message and exits
			// with status 1.
			if (tryToShutDown())
			{
				pause("exiting mysurvey...");
			} else
			{

				showMessageBeforeClose(RvTranslation.EMPTY,
						new RvNonTranslation.LazyTempTranslation("exiting mysurvey..."),
						RvAppState.MessageTypes.ERROR, null);
				System.exit(1);
			}
		} else if ("help".equalsIgnoreCase(cmd))
		{
			println("version | help | project | exit");
		} else
		{
			println("unhandled command : " + cmd);
		}

	}

	private void readCommands()
	{
		while (m_live)
		{
			try
			{
				String cmd = ask("cmd ?");
				m_commandBuffer.add(cmd);
			} catch (EOFException e)
			{
				// No more input can come: stop reading commands.
				return;
			} catch (IOException e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}
			Thread.yield();
		}
	}

	private void startUI()
	{
		// Queue and threads are built here, so stopUI and both loops rely on startUI having run
		// first.
		m_commandBuffer = new ArrayBlockingQueue<>(100);

		m_threads = new Thread[2];
		m_threads[0] = new Thread(this::readCommands);
		m_threads[1] = new Thread(this::processCommands);

		m_threads[0].setName("Headless Command Reader");
		m_threads[1].setName("Headless Command Interpreter");

		// Set before the threads start; otherwise both loops would see false and return at once.
		m_live = true;
		for (Thread t : m_threads)
		{
			t.start();
		}

	}

}
