package unnamed;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import tuples.Points.Point2i;

/**
 * A row of a schedule chart: a task with its dates (those of the {@link ItemData} it is), notes and
 * sub rows. The row is placed at a height of the chart and drawn there; a plain row draws nothing of
 * its own.
 */
public class TaskRow extends ItemData {

	/** Sizes of the chart's rows: chapter row height, item row height and chapter column width. */
	public static final RowLayout DEFAULT_LAYOUT = new RowLayout(40, 30, 400);

	protected String id;
	protected String name;
	protected ArrayList<String> annotations;
	protected String user;
	protected String nesting;
	protected String state;
	protected Calendar markDate;
	protected Calendar firstDate;
	protected Calendar lastEventDate;
	protected Calendar forcedFirst;
	protected String parentId;
	protected String linkId;

	/** The height of the chart the row's title line is drawn at. */
	protected int title;
	protected final List<TaskRow> children = new ArrayList<>();
	protected Visibility visibility = Visibility.SHOW;
	protected boolean alwaysVisible;
	private RowLayout rowLayout;

	public TaskRow() {
	}

	public TaskRow(String id, String name, ArrayList<String> annotations, String user, String nesting, String state,
			Calendar beginDate, Calendar endDate, Calendar markDate, Calendar firstDate, Calendar lastEventDate,
			Calendar forcedFirst, String parentId, String linkId) {
		this.id = id;
		this.name = name;
		this.annotations = annotations;
		this.user = user;
		this.nesting = nesting;
		this.state = state;
		setDates(beginDate, endDate);
		this.markDate = markDate;
		this.firstDate = firstDate;
		this.lastEventDate = lastEventDate;
		this.forcedFirst = forcedFirst;
		this.parentId = parentId;
		this.linkId = linkId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getParentId() {
		return parentId;
	}

	public ArrayList<String> getAnnotations() {
		return annotations;
	}

	public Calendar getBeginDate() {
		return getStart();
	}

	public Calendar getEndDate() {
		return getEnd();
	}

	/** The row's height in the chart: that of its title line. */
	@Override
	public int getPosition() {
		return title;
	}

	@Override
	public void setPosition(int position) {
		title = position;
	}

	public List<TaskRow> getChildren() {
		return children;
	}

	public void addChild(TaskRow child) {
		children.add(child);
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	public RowLayout getRowLayout() {
		return rowLayout != null ? rowLayout : DEFAULT_LAYOUT;
	}

	/** Places the row's title line at the height; true when placed. */
	public boolean placeAt(int y) {
		title = y;
		return true;
	}

	/** Draws the row (or, on a dry run, tests the point on it); true when the point hit it. */
	public boolean draw(boolean dryRun, Point2i point, Graphics2D g, Calendar firstWeek, TimeScale context,
			PaintState state, int x2) {
		return false;
	}

	/** Draws over the rows (or tests the point); true when the point hit it. */
	public boolean drawOverlay(boolean dryRun, Point2i point, Graphics2D g, Calendar firstWeek, TimeScale context,
			PaintState state, int x2) {
		return false;
	}

	/** Visits the row in a search for the item: true to go on (a plain row never holds it). */
	public boolean visit(ProjectItem item) {
		return true;
	}

	/**
	 * Collects the tasks of this row and the rows under it, and files every row under its name;
	 * hidden rows (and the rows under them) are left out when only the enabled ones are asked for.
	 */
	public void collect(List<ChartTask> result, TreeMap<String, TaskRow> labelMap, boolean collectOnlyEnabled) {
		if (collectOnlyEnabled && visibility == Visibility.HIDE && !alwaysVisible) {
			return;
		}
		if (this instanceof ChartTask) {
			result.add((ChartTask) this);
		}
		if (name != null) {
			labelMap.put(name, this);
		}
		for (TaskRow child : children) {
			child.collect(result, labelMap, collectOnlyEnabled);
		}
	}
}
