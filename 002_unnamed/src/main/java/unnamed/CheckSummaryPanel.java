package unnamed;

import java.util.List;

import tags.RFPanel_CheckRepresentation;
import tags.checks.RFTestType;

/** Summary of the failed checks of one category in the import dashboard: the panel of part 001 (tags.RFPanel_CheckRepresentation). */
public class CheckSummaryPanel extends RFPanel_CheckRepresentation {

	public CheckSummaryPanel(Category type) {
		super(type != null ? RFTestType.valueOf(type.name()) : null);
	}

	public static String formatCount(int count) {
		return getNumberOfOccurencesString(count);
	}

	public static String formatGroupKey(String fileName) {
		return getFileOfOccurence(fileName);
	}

	public static String formatLines(List<Integer> lines) {
		return getErrorsLinesString(lines);
	}

	public void setContent(String text) {
		setMainText(text);
	}
}
