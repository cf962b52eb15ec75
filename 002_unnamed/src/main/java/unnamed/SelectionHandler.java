package unnamed;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Selects the entity of a survey table's selected row in the application context (the current one when none is given). */
class SelectionHandler implements ListSelectionListener {
	private final JTable table;
	private final SessionContext context;
	private final String message;
	private final SurveyTable survey;

	SelectionHandler(JTable table, SessionContext context, String message, SurveyTable survey) {
		this.table = table;
		this.context = context;
		this.message = message;
		this.survey = survey;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		int row = table.getSelectedRow();
		if (e.getValueIsAdjusting() || row < 0) {
			return;
		}
		Log.Logger2.debug(message);
		(context != null ? context : SessionContext.getInstance()).select(survey.getRowValue(table.convertRowIndexToModel(row)));
	}
}
