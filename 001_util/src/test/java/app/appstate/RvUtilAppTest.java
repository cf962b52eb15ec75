package app.appstate;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import license.LicenseManager;
import license.LicensingDialog;
import license.ProductLicense;
import main.MySurveyAppState;
import system.MySurveyConfiguration;
import trajectories.TrajectoryBrowser;

@ExtendWith(AppStateReset.class)
class RvUtilAppTest {

	/** The start's full-screen switch after an error dialog (a bad graphical setting) keeps the program. */
	@Test
	void fullScreenAfterAnErrorDialogKeepsTheProgram() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		new MySurveyAppState();
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		conf.setLicenseManager(new LicenseManager(conf, ProductLicense.Product.MYSURVEYAPPLICATION));
		JFrame frame = new JFrame();
		// the hidden windows the main frame owns: the licence dialog and the trajectory browser
		new LicensingDialog(frame, conf);
		new TrajectoryBrowser(frame);
		frame.addNotify(); // an error dialog owned by the hidden frame gives it its native window
		RvUtilApp.setFullScreen(frame, true); // finalizeGUI on a touch screen
		assertTrue(frame.isUndecorated() && frame.isVisible());
		frame.dispose();
	}
}
