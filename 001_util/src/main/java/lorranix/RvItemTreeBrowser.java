/*
 * Tree-table browser for items. Its static strings hold the shared column spec, table settings and
 * renderer settings that RvDemoTreeBrowser reuses to build its own columns. When the selection
 * changes, it follows the new lead path from the tree node through the user object to the
 * RvItemStructureNode, and passes the wrapped RvDEItem to the selection manager.
 */
package lorranix;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

import util.RvTranslation;
import util.browser.IRvStructure;
import util.browser.RvTreeBrowser;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * 
 * Item tree browser
 * 
 */
public class RvItemTreeBrowser extends RvTreeBrowser {

	/**
	 * First column: the item name read through the node's name method; the demolition browser
	 * appends its campaign columns after this entry.
	 */
	protected static String s_tableStructure0 = "header: Item, \t\tfield: name, \t" +
			"width: 150, \t" +
			"renderer: custom;";
	/**
	 * Each row's type is read through getType, the same field the title renderer uses to pick an
	 * icon.
	 */
	protected static String s_tableParameters = "rowHeight: 20, " +
			"sortable: true, " +
			"typeFieldName: getType";
	/**
	 * Maps each item type text to an icon key; several types share one icon, for example Box maps
	 * to Cube.
	 */
	protected static String s_browserTableTitleRenderer = "iconField: getType, \t" +
			"iconManager: Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#" +
			"Segment=Segment#" +
			"Vertical segment=Vertical segment#\n" +
			"Annotation 3D=Annotation 3D#" +
			"Point=Point#" +
			"TextArea=TextArea#" +
			"Photo=Photo#" +
			"Horizontal rectangle=Horizontal rectangle#" +
			"Polygon=Polygon#" +
			"Rectangle=Rectangle#\n" +
			"Vertical rectangle=Vertical rectangle#" +
			"Cylinder=Cylinder#" +
			"Point cloud=Point cloud#" +
			"Point cloud sphérique=Point cloud#" +
			"Sphere=Sphere#" +
			"Circular torus=Circular torus#\n" +
			"Ligne=Polyline#" +
			"Cube=Cube#" +
			"Cone=Cone#" +
			"Dish=Dish#" +
			"Portion sphere=Portion sphere#" +
			"Mesh=Mesh#" +
			"Pyramid=Pyramid#" +
			"Extruded polygon=Extruded polygon#" +
			"Rectangular torus=Rectangular torus#\n" +
			"Tremie=Cube#" +
			"Box=Cube#" +
			"ANIMATED OBJECT=ANIMATED OBJECT#" +
			"Repère fonctionnel=RFitem#" +
			"Piping=Piping#" +
			"Trihedron=Trihedron;";
	/**
	 * The state renderer turns a state value into an icon key; NONE maps to no icon.
	 */
	protected static String s_browserTableRenderers = "name: stateRenderer, \t\t\t" +
			"type: icon, " +
			"iconManager: AS_IS=ICON_DEMO_ASIS#" +
			"PLANNED=ICON_DEMO_PLANNED#" +
			"SIMULATED=ICON_DEMO_SIMULATED#" +
			"NONE=";

	protected static String[] s_filterConditions = {RvTranslation.getString("RvDemoTreeBrowser.0")};

	public RvItemTreeBrowser(IRvStructure struct,
			RvConfigurationManager browserTableMaps,
			RvConfigurationManager resourceManager, 
			String sBrowserType) {
		super(struct, browserTableMaps, resourceManager, sBrowserType);
	}

	/**
	 * <p>Selects the item of the new lead selection path.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		super.valueChanged(e);
		// When nothing is selected the lead path is null, so a null item is passed on.
		RvDEItem itemNew = getItem(e.getNewLeadSelectionPath());
		RvSelectionManager.getCurrent().selectElement(itemNew);
	}
	
	protected RvDEItem getItem(TreePath treePath) {
		if (treePath == null)
			return null;
		// Each cast assumes the node layout of the demolition tree; any other component type
		// throws, gets logged, and gives null.
		try {
			RvTreeTableNode node = (RvTreeTableNode) treePath
					.getLastPathComponent();
			RvTreeTableUserObject ob = (RvTreeTableUserObject) node
					.getUserObject();
			RvItemStructureNode data = (RvItemStructureNode) ob
					.getTreeTableComponent();
			// Gives null when the node wraps a region that is not an RvDEItem.
			return data.getItem();
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return null;
	}
}
