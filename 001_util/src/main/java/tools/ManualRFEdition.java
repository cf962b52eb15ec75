/*
 * Lets the user capture a labelled screenshot of a snapshot or of the active panel view. A small
 * thumbnail is rendered in the background and wrapped in a ScreenshotManager dialog while the
 * label is asked for. A high-resolution render then runs on its own thread and drives the dialog's
 * progress bar. Meanwhile the dialog is shown with a target file under the user's documents
 * folder.
 */
package tools;

import inout.ScreenshotManager;

import java.awt.AWTException;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import main.MySurveyAppState;

import object.misc.RvSnapshotItem;

import pov.RvLocator;

import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.pov.RvPanelPointOfView;

public class ManualRFEdition {

	/**
	 * Swing's default documents directory, resolved once at class load; it is the root of every
	 * screenshot folder built below.
	 */
	private static final Path DOCS_DIR = new JFileChooser().getFileSystemView().getDefaultDirectory().toPath();

	private final RvLocator m_sourceLocator;
	private final RvSnapshotItem m_snapshot;
	/**
	 * Pushed for the duration of startUserInteractions; it reports each key event as consumed.
	 */
	private final IEventConsumer m_keyboardConsumer = new IEventConsumer.KeyboardOnly() {
		@Override
		public boolean consumeKeyEvent(KeyEvent e) {
			return true;
		}
	};

	/**
	 * Takes the locator from getBestVisibleLocator, with none of the checks the panel constructor
	 * makes.
	 */
	public ManualRFEdition(RvSnapshotItem snapshot) {
		m_snapshot = snapshot;
		m_sourceLocator = snapshot.getBestVisibleLocator(true, true, true);
	}

	/**
	 * Requires a shown panel with a non-null UHD locator; each failed check throws
	 * IllegalStateException before any snapshot is made, which startDefault catches and logs.
	 */
	public ManualRFEdition(RvPanelPointOfView fromPov) {
		if (!fromPov.isShown())
			throw new IllegalStateException("Can't screenshot a hidden panel");

		m_sourceLocator = fromPov.locator();
		if (m_sourceLocator == null)
			throw new IllegalStateException("Can't screenshot a panel without a view direction");

		if (!m_sourceLocator.isUHD())
			throw new IllegalStateException("Can't screenshot a panel with a standard locator");

		m_snapshot = fromPov.createSnapShotFromCurrentCameraSettings();
	}

	/**
	 * imageRatio is thumbnail width over height: 4/3 gives 200 by 150 pixels. Without requestLabel
	 * the snapshot's current name is the label.
	 */
	public void startUserInteractions(double imageRatio, boolean requestLabel) {
		MySurveyAppState appState = MySurveyAppState.getCurrent();

		try {
			JFrame applicationFrame = appState.getApplicationFrame();

			// start them together, and launch the RF tool when
			// the low res has finished and the high res has started
			appState.pushConsumer(m_keyboardConsumer);
			// Thumbnail and dialog are built on the common pool while the label prompt blocks this
			// thread; an AWTException is rethrown unchecked so the future fails.
			CompletableFuture<ScreenshotManager> screenManF = CompletableFuture
					.supplyAsync(() -> this.m_snapshot.createScreenShot(200, (int) (200. / imageRatio)))
					.thenApply(thumbnail -> {
						try {
							return new ScreenshotManager(applicationFrame, thumbnail, appState, 8);
						}
						catch (AWTException e) {
							throw new RuntimeException(e);
						}
					});

			// now upon reception, generate the high-res image

			CompletableFuture<Void> highResProcess = (screenManF).thenAccept(screenMan -> {
				Rvlog.logger.info("starting computation for a high res screenshot of locator " + m_sourceLocator.name());
				// The render runs on a separate thread, so this stage completes at once; the
				// progress bar is switched on before updateScreenShot and off after it, with
				// fractions reported through the callback.
				new Thread(() -> {

					screenMan.setProgress(true, 0.005); //turn on the progress bar

					BufferedImage liveImg = screenMan.getScreenshot();

					this.m_snapshot.updateScreenShot(liveImg, p -> screenMan.setProgress(true, p));

					screenMan.setProgress(false, 1.0); //turn off the progress bar

				}).start();

			})
					.exceptionally(e -> {
						// Failures of the thumbnail stage arrive wrapped, so the cause is
						// inspected rather than e itself.
						if (e.getCause() instanceof CancellationException)
							return null; // the label prompt was cancelled, not an error
						Rvlog.logger.error("error while taking screenshots");
						Rvlog.logger.error(Rvlog.toString(e));
						return null;
					});

			String labelText;
			if (requestLabel) {
				labelText = JOptionPane.showInputDialog(applicationFrame, "Type the Label");
				if (labelText == null) {
					// A cancel landing before the thumbnail is done skips the dialog and the high-res
					// render; once it is done, the dialog already built is released.
					screenManF.cancel(true);
					screenManF.thenAccept(ScreenshotManager::dispose);
					return;
				}
				// The typed label is also given to the snapshot as its name.
				m_snapshot.name(labelText, true);
			} else {
				labelText = m_snapshot.name();
			}
			// Each listed character (slashes, colon, pipe, quotes, brackets, question mark,
			// percent, comma and so on) becomes an underscore, so "a/b:c" turns into "a_b_c".
			labelText = labelText.replaceAll("[\\/|\\\\|\\*|\\:|\\||\"|'|\\<|\\>|\\{|\\}|\\?|\\%|,]", "_");

			// Waits at most ten seconds for the dialog; a timeout or failed stage goes to the
			// catch below and nothing is shown.
			ScreenshotManager screenMan = screenManF.get(10, TimeUnit.SECONDS);
			Path docsPath = DOCS_DIR;
			String prefix = m_sourceLocator.getEDFName("EDF.CNPE", "EDF.PLANCHER", "EDF.LOCAL");
			String folderName = "Screenshots_MySurvey_"
					+ new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			Path folder = docsPath.resolve(Paths.get(folderName));
			// Target is <documents>/Screenshots_MySurvey_<yyyy-MM-dd>/<prefix>_<locator
			// name>_<label>.jpg.
			String fileName = RvUtil.sprintf("%s_%s_%s.jpg", prefix, m_sourceLocator.name(), labelText);
			screenMan.setRFLabelMode(labelText, folder.resolve(fileName), highResProcess);
			screenMan.setVisible(true);

		}
		catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException | TimeoutException e) {
			Rvlog.logger.error("error in Manual RF tool");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		finally {
			// Runs on every exit, including the cancel return, so the pushed consumer is always
			// removed.
			appState.removeConsumer(m_keyboardConsumer);
		}

	}

	/**
	 * Uses the latest active panel with a 4/3 ratio and a label prompt; a panel failing the
	 * constructor checks is only logged.
	 */
	public static void startDefault() {
		try {
			RvPanelPointOfView pov = RvPanelPointOfView.getLatestActive();
			new ManualRFEdition(pov).startUserInteractions(4. / 3., true);
		}
		catch (IllegalStateException e) {
			Rvlog.logger.error("error trying to screenshot : ");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	public static void startWith(RvSnapshotItem item, boolean requestLabel) {
		new ManualRFEdition(item).startUserInteractions(4. / 3., requestLabel);
	}

}
