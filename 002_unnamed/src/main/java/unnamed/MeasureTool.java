/*
 * Fits a sphere to 3D points and adds it to the current project document. In the default mode the
 * user picks four positions, and a position that repeats an earlier pick is rejected. When the
 * static enabled flag is set, only two picks are declared, and points hovered after the first pick
 * are fitted instead. activate creates the collection list and starts the notifier, and cleanup
 * stops the notifier and drops the list, so onHover and enabled-mode compute depend on activate
 * having run. computeResult fits, validates and optionally refines the sphere while showing a
 * cancelable progress panel.
 */
package unnamed;

import demolition.RvClippingManager.ClippingState;
import app.filter.FilterRule;
import app.filter.SelectionFilter;
import app.project.RvProjectManager;
import tuples.Points.Point3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JToolBar;

/**
 * Fits a sphere to the selected items. While enabled, the items collected
 * by hovering in the tool mode are used instead.
 */
public class MeasureTool extends AsyncToolAction {
	/**
	 * Shared by all instances and read by createItems, onHover and compute. The static initializer
	 * sets it to false.
	 */
	static boolean enabled;
	/**
	 * Hovered points gathered while enabled. The list is created in activate, set to null in
	 * cleanup, and passed to the fitter as the same list.
	 */
	List<CloudPoint> collected;
	private Notifier helper;

	/**
	 * Determines whether to do the refine step.
	 */
	private boolean refine = true;

	public MeasureTool() {
		helper = new Notifier(this, strings[4]);
		setShowHints(false);
	}

	public MeasureTool(int index, List<ButtonFactory> list) {
		super(index, list);
		helper = new Notifier(this, strings[4]);
		setShowHints(false);
	}
	public MeasureTool(List<MenuItem> list, int index) {
		this(list, index, true);
	}

	/**
	 * Only this constructor can turn refinement off; the other constructors keep the default of
	 * true. It also gives the notifier a different string from the other constructors.
	 */
	public MeasureTool(List<MenuItem> list, int index, boolean refine) {
		super(list, index);
		helper = new Notifier(this, strings[10]);
		this.refine = refine;
		setShowHints(false);
	}

	public MeasureTool(JToolBar bar, int index) {
		super(bar, index);
		helper = new Notifier(this, strings[4]);
		setShowHints(false);
	}

	@Override
	public List<ClassListConfig> createItems() {
		if (enabled)
			return CollectionUtil.listOf(new ClassListConfig(PickResult.class, new LocalizedMessage(strings[12]), null), new ClassListConfig(PickResult.class, new LocalizedMessage(strings[6]), null));
		return CollectionUtil.listOf(new ClassListConfig(PickResult.class, new LocalizedMessage(strings[9]), null), new ClassListConfig(PickResult.class, new LocalizedMessage(strings[11]), null), new ClassListConfig(PickResult.class, new LocalizedMessage(strings[6]), null), new ClassListConfig(PickResult.class, new LocalizedMessage(strings[15]), null));
	}

	@Override
	public LocalizedMessage getTitle() {
		return new LocalizedMessage(strings[5]);
	}

	@Override
	public String getDescription() {
		return strings[7];
	}

	@Override
	public boolean isAcceptable(Object o) {
		if (!super.isAcceptable(o))
			return false;
		Point3d w = ((PickResult) o).getPosition();

		// Compares against the items picked before the current step. For example, reusing step 0's
		// position at step 2 is logged and rejected.
		for (int k = 0; k < index; ++k) {
			if (getItem(k).getPosition().equals(w)) {
				Log.Logger2.error(strings[0]);
				return false;
			}
		}

		return true;
	}

	@Override
	protected boolean tracksMouse() {
		return true;
	}

	@Override
	public void activate(Object d, Function<Object, ToolStatus> mode) {
		super.activate(d, mode);
		helper.start();
		collected = new ArrayList<>();
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		helper.stop();
		collected = null;
	}

	@Override
	protected boolean onClick(PickResult e) {
		try {
			// Any exception from selection is logged rather than thrown, and the click always
			// counts as handled.
			selectItem((Tagged) e);
		} catch (Exception ex) {
			Log.Logger2.error(Log.stackTrace(ex));
		}

		return true;
	}

	@Override
	protected boolean addToHistory(Tagged item) {
		if (!super.addToHistory(item))
			return false;

		return true;
	}

	/**
	 * Collects the hovered item while enabled.
	 */
	@Override
	protected boolean onHover(PickResult e) {
		if (!enabled)
			return false;

		// Nothing is collected until at least one item is in history, so hovering before the first
		// pick is ignored.
		if (getCount() > 0) {
			CloudPoint entry = e.toItem();
			collected.add(entry);
			if (e.marker != null) {
				e.marker.refresh();
			}
		}
		return true;
	}

	@Override
	public Object compute() {
		List<CloudPoint> items = new ArrayList<>();

		if (enabled) {
			// In enabled mode only the hovered points are fitted, and the picked positions are not
			// added.
			items = collected;
		} else {
			Log.Logger2.debug(strings[13]);

			for (int k = 0; k < getCount(); ++k) {
				Point3d p = getItem(k).getPosition();
				items.add(new PointItem(p));
			}
		}

		return computeResult(items);
	}

	/**
	 * Fits a sphere to the items and, when refining, fits it again to the
	 * items lying in a shell around the first sphere.
	 */
	private SphereItem computeResult(List<CloudPoint> items) {
		// The panel is null when there is no current application state. The static CellPanel calls
		// receive it either way, and only cancelability is set on it directly.
		CellPanel cellPanel = ApplicationState.current() != null ? ApplicationState.current().getCellPanel() : null;
		CellPanel.show(cellPanel, LocalizedMessage.format(strings[14]), 0.0);
		if (cellPanel != null) {
			cellPanel.setCancelable(true);
		}

		SphereModel fitter = new SphereModel();

		// Each early exit reports failure and closes the panel before returning null, so a new
		// exit must do both.
		if (!fitter.fit(items)) {
			ResultFilter.reportFailure(null);
			CellPanel.close(cellPanel);
			return null;
		}

		if (CellPanel.isCancelled(cellPanel)) {
			ResultFilter.reportFailure(null);
			CellPanel.close(cellPanel);
			return null;
		}

		// X Y Z Radius
		final double[] bounds = fitter.getParameters();
		Point3d pt0 = new Point3d(bounds[0], bounds[1], bounds[2]);
		double radius = bounds[3];

		if (radius > FeatureFlags.maxRadius) {
			ResultFilter.reportFailure(null);
			CellPanel.close(cellPanel);
			return null;
		}

		ProjectDocument doc = SessionContext.currentDocument();

		if (doc == null) {
			ResultFilter.reportFailure(null);
			CellPanel.close(cellPanel);
			return null;
		}

		Project2 src = doc.getProject();
		AbstractStore abstractSource = src != null && src.getLevel() != null ? src.getLevel().getStore() : null;
		// The fitted center is stored in project-relative form, while refit later still receives
		// the raw pt0.
		Point3d relLatLon = ProjectInfo2.toRelative(pt0, src);

		RvProjectManager.getAllLoadedSpatialIndexingHelpers();

		SphereItem sphere = new SphereItem(null, src);
		sphere.setCenter(relLatLon, src, false);
		sphere.setRadius(radius, false);
		sphere.setName(strings[2], false);
		sphere.setHighlighted(true, false);
		sphere.update();

		// Scores the first sphere against the project's store and keeps the text form of the score
		// as a property. A null score leaves the property unset and lets a refined sphere win
		// below.
		AbstractModel fit = sphere.fit(abstractSource, null, false, 0);

		if (fit != null) {
			sphere.setProperty(strings[8], (Object) fit.toString(), false);
		}

		// Builds a shell around the same center. With radius 2.0 the outer sphere has radius 2.2
		// and the inner one 1.8, so the query keeps points inside the 2.2 sphere and outside the
		// 1.8 one.
		if (refine) {
			SphereItem searchRegionUpper = new SphereItem(null, src);
			searchRegionUpper.setCenter(relLatLon, src, false);
			searchRegionUpper.setRadius(radius * 1.1, false);
			searchRegionUpper.update();

			SphereItem searchRegionPeri = new SphereItem(null, src);
			searchRegionPeri.setCenter(relLatLon, src, false);
			searchRegionPeri.setRadius(radius * 0.9, false);
			searchRegionPeri.update();

			List<Constraint> zoneRules = new ArrayList<>();
			zoneRules.add(new FilterRule(searchRegionUpper));

			List<Constraint> extraRules = new ArrayList<>();
			extraRules.add(new FilterRule(searchRegionPeri, ClippingState.EXCLUDE));

			// Collect the items inside the outer sphere but outside the inner one.
			List<CloudPoint> fullPointList = abstractSource
					.queryList(new QueryBuilder().setSource(src).setItems(zoneRules).setExtraItems(extraRules)
							.setFilter(SelectionFilter.conditionalPredicate(false, 0)).setDepth(1).setTarget(null, 0)
							.setMapper((Function<CloudPoint, CloudPoint>) PointItem::new).setMapping((Map) null), 2);

			List<CloudPoint> points = new ArrayList<>();

			// Points that the inner sphere contains are dropped here as well as by the query's
			// exclude rule.
			for (CloudPoint item : fullPointList) {
				if (!searchRegionPeri.contains(item.getLocation(), src)) {
					points.add(item);
				}
			}

			if (CellPanel.isCancelled(cellPanel)) {
				ResultFilter.reportFailure(null);
				CellPanel.close(cellPanel);
				return null;
			}

			// Refit starts from the first center and radius and uses only the shell points. A null
			// model keeps the first sphere.
			Model fitModel = SphereModel.refit(pt0, radius, points, null);

			SphereItem refined_sphere = null;
			if (fitModel != null) {
				final double fitCoords[] = fitModel.getParameters();
				Point3d fitCenter = new Point3d(fitCoords[0], fitCoords[1], fitCoords[2]);
				double fitRadius = fitCoords[3];

				refined_sphere = new SphereItem(null, src);
				refined_sphere.setCenter(fitCenter, src, false);
				refined_sphere.setRadius(fitRadius, false);
				refined_sphere.setName(sphere.getName(), false);
				refined_sphere.setHighlighted(true, false);
				refined_sphere.update();
				Log.Logger2.debug(strings[3]);
				AbstractModel person = refined_sphere.fit(abstractSource, null, false, 0);
				if (person != null) {
					refined_sphere.setProperty(strings[1], (Object) person.toString(), false);
				}

				// Use the refined sphere when the first fit failed or the refined
				// fit has the lower error
				if (fit == null || (person != null && person.getError() < fit.getError()))
					sphere = refined_sphere;
			}
		}

		// The chosen sphere is added to the document, and success reports its diameter; for
		// example, radius 1.5 is reported as 3.0.
		doc.addItem(sphere);

		ResultFilter.reportSuccess(null, 2.0F * sphere.getRadius(false));
		CellPanel.close(cellPanel);
		return sphere;
	}

	/**
	 * Returns null for history entries that are not PickResults.
	 */
	public PickResult getItem(int k) {
		Tagged o = history.get(k);
		return o instanceof PickResult ? (PickResult) o : null;
	}

	public int getCount() {
		return history.size();
	}

	private static final String[] strings;
	static {
		// Decodes sixteen strings with the same chunked scheme. Each char is XORed with key ^
		// key2, where key2 cycles through seven values by position. Chunk lengths after the first
		// are read from the data, and a second part brings its own first length and key.
		String[] values = new String[16];
		int index = 0;
		String data = "";
		int length = data.length();
		int chunkLength = 'A';
		int key = 103;
		boolean secondPart = false;
		int i = -1;
		while (true) {
			i++;
			char[] dataChars = data.substring(i, i + chunkLength).toCharArray();
			int rem = 0;
			do {
				char ciphered = dataChars[rem];
				int key2;
				switch (rem % 7) {
					case 0: key2 = 11;
						break;
					case 1: key2 = 2;
						break;
					case 2: key2 = 71;
						break;
					case 3: key2 = 10;
						break;
					case 4: key2 = 65;
						break;
					case 5: key2 = 96;
						break;
					default: key2 = 74;
						break;
				}
				char value = (char) (ciphered ^ (key ^ key2));
				dataChars[rem] = value;
				rem++;
			} while (rem < dataChars.length);
			values[index++] = new String(dataChars).intern();
			i = i + chunkLength;
			if (i < length) {
				chunkLength = data.charAt(i);
				continue;
			}
			if (secondPart) {
				break;
			}
			// Continue with the second encoded part
			data = "";
			length = data.length();
			chunkLength = '\u001a';
			key = 115;
			secondPart = true;
			i = -1;
		}
		strings = values;
		// The enabled mode starts off, so the four-pick mode is the default.
		enabled = false;
	}
}
