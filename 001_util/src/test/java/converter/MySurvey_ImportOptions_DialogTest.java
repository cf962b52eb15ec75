package converter;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The import options dialog: Cancel leaves the options as they were. */
class MySurvey_ImportOptions_DialogTest {

	private static AbstractButton find(Container c, Predicate<AbstractButton> p) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton b && p.test(b))
				return b;
			if (child instanceof Container cc) {
				AbstractButton b = find(cc, p);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	void cancelledLocatorOnlyChoiceIsNotKept() throws Exception {
		JFrame frame = new JFrame();
		try {
			MySurvey_ImportOptions_Dialog[] dialog = new MySurvey_ImportOptions_Dialog[1];
			SwingUtilities.invokeAndWait(() -> {
				dialog[0] = new MySurvey_ImportOptions_Dialog(frame);
				Container pane = dialog[0].getContentPane();
				// the user ticks "only the locator", then cancels
				find(pane, b -> b.getText().startsWith("Générer uniquement le fichier locator")).doClick();
				find(pane, b -> "Cancel".equals(b.getActionCommand())).doClick();
			});
			ImportOptions options = dialog[0].getImportOptions();
			assertFalse(options.bgenerateOnlyLocator);
			assertTrue(options.bgetColorFields);
			dialog[0].dispose();
		} finally {
			frame.dispose();
		}
	}
}
