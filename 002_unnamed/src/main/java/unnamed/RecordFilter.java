/*
 * Swing row filter that keeps a table row when its survey is the chosen record or has that record
 * as its getParent2 parent.
 */
package unnamed;

import javax.swing.RowFilter;

/** Keeps the rows of one survey and of the surveys under it. */
class RecordFilter extends RowFilter<RecordTableModel, Integer> {
	final RecordTableModel model;
	final InstallableApp record;

	RecordFilter(RecordTableModel model, InstallableApp record) {
		this.model = model;
		this.record = record;
	}

	@Override
	public boolean include(Entry<? extends RecordTableModel, ? extends Integer> entry) {
		int row = entry.getIdentifier();
		if (row < 0 || row >= model.getRecords().size()) return false;
		SurveyFile survey = model.getRecords().get(row);
		// The comparison is by identity and looks at one parent level only.
		return survey == record || survey.getParent2() == record;
	}
}
