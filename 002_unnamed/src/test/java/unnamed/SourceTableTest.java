package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import main.MySurveyAppState;
import subscriptions.SubscriptionsManager;
import system.MySurveyConfiguration;

/** SourceTable over the subscriptions manager's table: a refresh tells the table's model. */
@ExtendWith(app.appstate.AppStateReset.class)
class SourceTableTest {

	@Test
	void refreshOfTheManagersTableReachesItsModel() throws Exception {
		SubscriptionsManager man = new SubscriptionsManager(new MySurveyAppState(), MySurveyConfiguration.getcurrent());
		SourceTable table = new SourceTable(man);
		int[] events = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			table.table.getModel().addTableModelListener(e -> events[0]++);
			table.refreshModel();
		});
		assertEquals(1, events[0]);
	}
}
