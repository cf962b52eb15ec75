package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tag.object.RvRFItem;
import tag.object.RvTagElement;
import pov.RvLocator;

/** A functional marker (RF) located on the scans: the marker item of part 001 (tag.object.RvRFItem). */
public class Report extends RvRFItem {

	/** The tags of the marker by locator name, as shapes; an entry without a tag keeps its name with no shape. */
	public Map<String, ProjectedShape> getEntries() {
		Map<String, ProjectedShape> entries = new LinkedHashMap<>();
		for (Map.Entry<String, RvTagElement> entry : getTagManager().entrySet()) {
			entries.put(entry.getKey(), entry.getValue() != null ? new ProjectedShape(entry.getValue()) : null);
		}
		return entries;
	}

	/** Zoom factor on the marker sphere. */
	public static double getSpinnerValue() {
		return getRatioAngleInflate();
	}

	/** Zoom factor on the marker tags. */
	public static double getSpinnerValue2() {
		return getRatioAngleInflateTagElem();
	}

	public static void setRatio(double ratio) {
		setRatioAngleInflate(ratio);
	}

	public static void setScale(double scale) {
		setRatioAngleInflateTagElem(scale);
	}

	/** The name of the scan the marker was located on. */
	public String getLabel() {
		return sourceLocatorName();
	}

	/** The high-definition images the marker is seen on. */
	public List<BaseItem> getItems() {
		List<BaseItem> items = new ArrayList<>();
		for (RvLocator locator : getAllSourceUHDLocator()) {
			items.add(locator instanceof BaseItem ? (BaseItem) locator : new BaseItem(locator));
		}
		return items;
	}

	/** The names of the scans the marker is seen on. */
	public List<String> getLabelNames() {
		return getAllSourceStandardLocatorNames();
	}

	/** The stations of the marker's site, where its scans are found. */
	public ConflictChecker getConflictChecker() {
		return getRelatedSiteStructure() instanceof ConflictChecker c ? c : SessionContext.getConflictChecker();
	}

	/** The workflow status of the marker. */
	public String getActiveLabel() {
		return getWorkflowStatus();
	}

	public void applyLabel(String status) {
		setWorkflowStatusAndFireEvent(status);
	}

	/** The comment of the marker, as typed in the browser. */
	public String getSearchText() {
		return comments();
	}

	public void applySearch(String text, boolean recalculateShape, boolean fireEvent) {
		setComments(text, recalculateShape, fireEvent);
	}

	/** Moves the marker to the next workflow status, from the status of the given index on. */
	public void setDisplayMode(int lowerIndex) {
		moveToNextWorkflowStatus(lowerIndex);
	}

	/** True when the marker lies in the recycle bin. */
	public boolean isPinned() {
		return isInRecycleBin();
	}
}
