/*
 * Builds context-menu entries for point-cloud filtering, all acting on the shared SelectionFilter
 * from PointCache. addMapActions gathers one nested submenu for the project's map: a
 * union/intersection toggle, a planar clipping action at the hovered point when one is hit, an
 * optional segmentation action for Selection views, and a clear action, with EmptyEntry separators
 * between groups. addItemActions adds isolate and exclude toggles for one selectable project item,
 * plus an invert entry when the item already has a FilterRule. Labels, command keys and messages
 * come from the STRINGS table, which the static initializer fills when the class loads.
 */
package unnamed;

import rv3D.NotNull;

import demolition.RvClippingManager.ClippingState;
import app.filter.FilterRule;
import app.filter.SelectionFilter;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import object.obj3d.regions.RvHalfSpace;
import octree.RvOctreeContext;
import util.picking.RvPickPointInfo;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FilterMenuBuilder {
	/**
	 * Indexed table of the labels, command keys and messages used by the menu entries below.
	 */
	private static final String[] STRINGS;

	static {
		// decode the packed string table in two batches
		String[] decoded = new String[23];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '#';
		int offset = -1;
		int seed = 60;
		boolean lastBatch = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 110;
					break;
				case 1:
					key = 24;
					break;
				case 2:
					key = 5;
					break;
				case 3:
					key = 91;
					break;
				case 4:
					key = 122;
					break;
				case 5:
					key = 89;
					break;
				default:
					key = 19;
					break;
				}
				// Each character is XORed with seed ^ key, where key cycles through seven values
				// by its position in the chunk.
				chars[index] = (char) (chars[index] ^ (seed ^ key));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// The character after a chunk gives the next chunk's length; when the first batch runs
			// out, the loop switches once to the second batch with its own seed.
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (lastBatch)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u001d';
			offset = -1;
			seed = 57;
			lastBatch = true;
		}
		STRINGS = decoded;
	}

	public static void addMapActions(@NotNull Project2 project,
			BaseViewPanel view, Point p, List<MenuItem> menu, JFrame parent) {
		// Nothing is added when there is no active view, no map file, or the map bounds are
		// invalid.
		if (project.getActiveView() == null)
			return;

		MapFile mapFile = project.getMapFile();
		if (mapFile == null)
			return;

		SceneBox mapBounds = mapFile.getBounds(true);
		if (!SceneBox.isValid(mapBounds))
			return;

		List<MenuItem> actions = new ArrayList<MenuItem>();
		addCloudActions(actions);

		// Falls back to the view's current mouse position when no point is passed in.
		p = (p != null) ? p : view.getMousePosition();

		// Picks the cloud point under the screen position at standard depth quality; the clipping
		// entry is offered only when a point is hit.
		RvPickPointInfo pNode = view.getHoveredPointOfTheCloud(p.x, p.y, DepthBufferPointQuality.STANDARD, true, false, 0,
				true);
		Point3d p3d = pNode != null ? pNode.getPoint() : null;
		if (p3d != null) {
			// Converts the picked point to project-local coordinates, which planar clipping
			// receives together with the map bounds and the fixed depth 0.2.
			final Point3d fp3d = ProjectInfo2.pointToLocal(p3d, project);
			final double fDepth = 0.2;

			actions.add(new ActionItem(new LocalizedMessage(STRINGS[15]),
					STRINGS[7], () -> {
						var renderer = RvOctreeContext.runPlanarClipping(project, mapBounds, fp3d, fDepth);
						// The information dialog appears only when a parent frame exists and
						// clipping gave no renderer, or gave one that is not valid.
						if (parent != null && (renderer == null || !renderer.isValid()))
							JOptionPane.showMessageDialog(parent, 
									STRINGS[4],
									STRINGS[11], JOptionPane.INFORMATION_MESSAGE);
					}));
		}

		actions.add(new EmptyEntry());

		if (view instanceof Selection)
			addSelectionActions((Selection) view, actions,
					FilterMatcher.current().config());

		actions.add(new EmptyEntry());
		addClearAction(actions);

		if (CollectionUtil.isEmpty(actions))
			return;

		// All collected actions are nested under one parent entry, which is followed by a
		// separator in the outer menu.
		ButtonAction select = EntryFactory.create(new LocalizedMessage(STRINGS[12]),
				STRINGS[7]);
		select.setChildren(actions);

		menu.add(select);
		menu.add(new EmptyEntry());
	}

	/**
	 * Returns false and adds nothing when the item is not selectable, filtering is not active, the
	 * item's constraint is not a FilterRule, or no action was built; otherwise appends the entries
	 * and returns true.
	 */
	public static boolean addItemActions(@NotNull ProjectItem item, List<MenuItem> menu) {
		if (!item.isSelectable())
			return false;

		if (!FilterMatcher.current().isActive(true))
			return false;

		SelectionFilter filter = PointCache.getSelectionFilter();

		var constraint = filter.findConstraint(item);
		var rule = constraint instanceof FilterRule ? (FilterRule) constraint : null;

		if (rule == null && constraint != null)
			return false;

		List<MenuItem> actions = new ArrayList<MenuItem>();

		addIsolateAction(item, actions, filter, rule);
		addExcludeAction(item, actions, filter, rule);
		// Inverting is offered only when the item already has a rule.
		if (rule != null)
			addInvertAction(actions, filter);

		if (actions.isEmpty())
			return false;

		var actionsIterator = actions.iterator();

		while (actionsIterator.hasNext()) {
			// Every built entry is made visible before it is added to the menu.
			actionsIterator.next().setVisible(true);
		}

		EntryFactory.addEntries(menu, actions);

		return true;
	}

	private static void addIsolateAction(ProjectItem item, List<MenuItem> actions, SelectionFilter filter, FilterRule rule) {
		// A clipping item already in EXCLUDE mode gets no isolate entry; addExcludeAction skips
		// ISOLATE items in the same way.
		if (item instanceof ClippingItem && ((ClippingItem) item).getItemMode() == ClippingState.EXCLUDE)
			return;

		var mode = rule == null ? ClippingState.NONE : rule.getActiveFilterMode();
		// A toggle: if the rule is already in ISOLATE the action resets to NONE, otherwise it
		// isolates; label and key follow the same current mode. For example, a rule in ISOLATE
		// gives STRINGS[9], STRINGS[14] and new mode NONE.
		var newMode = mode == ClippingState.ISOLATE ? ClippingState.NONE : ClippingState.ISOLATE;

		MessageLookup.lookupOrDefault(STRINGS[20]);

		actions.add(new ActionItem(new LocalizedMessage(mode == ClippingState.ISOLATE ?
				STRINGS[9] : STRINGS[6]),
				mode == ClippingState.ISOLATE ? STRINGS[14] : STRINGS[17],
				() -> PointCache.applyItemMode(item, newMode)));
	}

	private static void addExcludeAction(ProjectItem item, List<MenuItem> actions, SelectionFilter filter, FilterRule rule) {
		if (item instanceof ClippingItem && ((ClippingItem) item).getItemMode() == ClippingState.ISOLATE)
			return;

		var mode = rule == null ? ClippingState.NONE : rule.getActiveFilterMode();
		// Same toggle as isolate: EXCLUDE switches back to NONE, and any other mode, or no rule,
		// switches to EXCLUDE.
		var newMode = mode == ClippingState.EXCLUDE ? ClippingState.NONE : ClippingState.EXCLUDE;

		actions.add(new ActionItem(new LocalizedMessage(mode == ClippingState.EXCLUDE ?
				STRINGS[3] : STRINGS[1]),
				mode == ClippingState.EXCLUDE ? STRINGS[22] : STRINGS[5],
				() -> PointCache.applyItemMode(item, newMode)));
	}

	private static void addCloudActions(List<MenuItem> actions) {
		var filter = PointCache.getSelectionFilter();
		// true sets UNION, and false or null sets INTERSECTION; the getter reports true only while
		// the mode is UNION.
		Consumer<Boolean> modeSetter = t -> filter
				.setMode(Boolean.TRUE.equals(t) ? RegionOperation.UNION : RegionOperation.INTERSECTION);
		Supplier<Boolean> modeGetter = () -> filter.getMode() == RegionOperation.UNION;

		// The label and tooltip join localized text with the string forms of the two
		// RegionOperation values.
		var actionName = new PlainMessage(LocalizedMessage.format(STRINGS[21], new Object[0])
				+ RegionOperation.UNION + MessageLookup.lookupOrDefault(STRINGS[19])
				+ RegionOperation.INTERSECTION);
		var toolTipName = new PlainMessage(LocalizedMessage.format(STRINGS[16], new Object[0])
				+ RegionOperation.INTERSECTION + MessageLookup.lookupOrDefault(STRINGS[8])
				+ RegionOperation.UNION);

		var menuItem = ToggleMenuItem.create(actionName, toolTipName, modeSetter,
				modeGetter);

		actions.add(menuItem.withSortOrder(SortOrder.NONE));
	}

	private static void addSelectionActions(Selection selectionView, List<MenuItem> actions,
			ProjectInfo2 config) {
		actions.add(createCloudSegmentationAction(selectionView, config));
	}

	private static void addClearAction(List<MenuItem> actions) {
		actions.add(new ActionItem(new LocalizedMessage(STRINGS[0]), false,
				STRINGS[13], () -> PointCache.getSelectionFilter().clearSelection()));
	}

	private static ActionItem createCloudSegmentationAction(Selection selectionView, ProjectInfo2 config) {
		// Returns null when the CloudSegmentation feature is off.
		if (!Feature2.CloudSegmentation.isEnabled())
			return null;

		var filter = PointCache.getSelectionFilter();

		return new ActionItem(new LocalizedMessage(STRINGS[18]), STRINGS[7],
				() -> {
					try {
						Vector3d left = new Vector3d();
						Point3d right = new Point3d();

						// The camera fills the vector left and the point right; the point is moved
						// 10.0 along the vector, the vector is reversed, and the half-space at
						// that point facing back becomes a new filter rule.
						selectionView.getCamera().computeFrame(left, right, null, config);
						right = GeometryUtil.offsetPoint(right, left, 10.0);

						left.negate();
						ShapeRegion ray = new ShapeRegion(new RvHalfSpace(right, left));

						filter.addRule(new FilterRule(ray, config));
					} catch (Exception e) {
						// On any failure the stack trace and a message are logged, and no rule is
						// added.
						Log.Logger2.error(Log.stackTrace(e));
						Log.Logger2.error(STRINGS[2]);
					}
				});
	}

	private static void addInvertAction(List<MenuItem> actions, SelectionFilter rule) {
		final RegionOperation mode = rule.getMode();
		// INTERSECTION flips to UNION and any other mode flips to INTERSECTION; the label shows
		// the current mode, then the mode it switches to.
		final RegionOperation newMode = mode == RegionOperation.INTERSECTION ? RegionOperation.UNION
				: RegionOperation.INTERSECTION;

		actions.add(new ActionItem(new LocalizedMessage(
				mode + MessageLookup.lookupOrDefault(STRINGS[10]) + newMode), "", //$NON-NLS-1$
				() -> rule.setMode(newMode)));
	}
}
