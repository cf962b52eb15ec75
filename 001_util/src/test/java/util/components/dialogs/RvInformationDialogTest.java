package util.components.dialogs;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The shown information dialog closes with its OK and Annuler buttons. */
class RvInformationDialogTest {

	@Test
	void okAndCancelCloseTheShownDialog() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		for (String button : new String[] { "btn_OK", "btn_cancel" }) {
			RvInformationDialog[] dialog = new RvInformationDialog[1];
			SwingUtilities.invokeAndWait(() -> dialog[0] = new RvInformationDialog(null, "Information", true, true, null));
			Thread modal = new Thread(() -> dialog[0].setVisible(true));
			modal.start();
			for (int i = 0; i < 100 && !dialog[0].isShowing(); i++)
				Thread.sleep(100);
			assertTrue(dialog[0].isShowing());
			Field f = RvInformationDialog.class.getDeclaredField(button);
			f.setAccessible(true);
			JButton btn = (JButton) f.get(dialog[0]);
			SwingUtilities.invokeAndWait(btn::doClick);
			modal.join(2000);
			boolean closed = !dialog[0].isShowing();
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
			assertTrue(closed, button);
		}
	}
}
