package dockingframes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import main.MySurveyAppState;
import main.MySurvey_Core;
import properties.MySurveyPropertyComponent;
import system.MySurveyConfiguration;

@ExtendWith(app.appstate.AppStateReset.class)
class DF_PropertyViewTest {

	@Test
	void aSecondViewReplacesTheFirst() throws Exception {
		MySurveyAppState appState = new MySurveyAppState();
		MySurvey_Core core = new MySurvey_Core(MySurveyConfiguration.getcurrent());
		appState.setCore(core);
		DF_PropertyView[] view = new DF_PropertyView[1];
		MySurveyPropertyComponent other = new MySurveyPropertyComponent(appState);
		SwingUtilities.invokeAndWait(() -> {
			// the property dock as initializePropertyPanel makes it, then the view of another component
			view[0] = new DF_PropertyView(core, "propertyComponent");
			view[0].setView(appState.propertyComponent());
			view[0].setView(other);
		});
		assertEquals(1, view[0].getContentPane().getComponentCount());
		assertEquals(other, ((JScrollPane) view[0].getContentPane().getComponent(0)).getViewport().getView());
	}
}
