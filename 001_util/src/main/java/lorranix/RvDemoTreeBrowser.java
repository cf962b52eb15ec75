/*
 * Tree-table browser for demolition campaigns. When the class loads, it builds a column spec: the
 * shared item-name column, then MAX_COLUMNS state columns, where column i reads getState with i.
 * needsRepaint then shows one column per campaign in order, names each header after its campaign,
 * and marks the active one. An event whose OP is anything other than MODIFY rebuilds the tree
 * through synchronize instead.
 */
package lorranix;

import app.RvGenericEvent;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import java.util.List;

import javax.swing.table.TableColumn;

import org.jdesktop.swingx.table.TableColumnExt;

import util.RvTranslation;
import util.browser.IRvStructure;
import util.browser.RvTreeBrowser;
import util.components.treeTable.RvTreeTableHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * 
 * Demolition tree browser
 * 
 */
public class RvDemoTreeBrowser extends RvTreeBrowser {

	/**
	 * The number of campaign columns is fixed when the class loads; any campaign beyond the
	 * twentieth gets no column.
	 */
	private static final int MAX_COLUMNS = 20;

	/**
	 * Built once at class load from the generated structure and the shared settings in
	 * RvItemTreeBrowser.
	 */
	protected static RvConfigurationManager s_browserTableMaps = RvTreeTableHelper
			.createTableParams(generateTableStructure(),
					RvItemTreeBrowser.s_tableParameters, RvItemTreeBrowser.s_browserTableTitleRenderer,
					RvItemTreeBrowser.s_browserTableRenderers);

	public RvDemoTreeBrowser(IRvStructure struct,
			RvConfigurationManager resourceManager) {
		super(struct, s_browserTableMaps, resourceManager, RvDemoManager.getInstance().getBrowserType());
	}

	public static String getUniqueColumnID(int i) {
		// For example, i = 3 gives "Camp3".
		return "Camp" + i;
	}

	private static String generateTableStructure() {
		StringBuilder res = new StringBuilder(RvItemTreeBrowser.s_tableStructure0);
		for (int i = 0; i < MAX_COLUMNS; i++) {
			// For i = 0 this appends "header: Camp0, field: getState#0", which binds the column to
			// the node method getState("0").
			res.append("header: " + getUniqueColumnID(i)
					+ ", \tfield: getState#" + i + ",\twidth: 30,"
					+ "\trenderer: stateRenderer;");
		}

		return res.toString();
	}

	@Override
	public void needsRepaint(RvGenericEvent e) {

		// Repaints triggered by this browser's own action are ignored.
		if (isActionInitiator()) {
			return;
		}

		if (e != null) {
			RvVolListManager.CONTAINER_OP op = (RvVolListManager.CONTAINER_OP) e.getEventData("OP");

			// An operation other than MODIFY changes which nodes exist, so the tree is rebuilt;
			// MODIFY, or a missing OP, only refreshes the headers.
			if (op != null && op != RvVolListManager.CONTAINER_OP.MODIFY) {
				// Data structure is dirty.
				synchronize();
				return;
			}
		}

		List<RvDemoCampaign> camps = RvDemoManager.getInstance().getCampaigns();
		List<TableColumn> cols = getColumns(true);
		int totalCols = getModel().getColumnCount();

		// 0 is item's name
		for (int i = 1; i < totalCols; i++) {
			// Column 0 holds the name, so column i shows campaign i - 1.
			final int iCamp = i - 1;
			// With 3 campaigns, columns 1 to 3 are shown and columns 4 to 20 are hidden.
			boolean bVisible = i <= camps.size();
			// The cast assumes that every column is a TableColumnExt.
			TableColumnExt col = (TableColumnExt) cols.get(i);
			if (col == null) {
				Rvlog.logger.error("Missing column with header: "
						+ getModel().getColumnName(i));
				continue;
			}

			col.setVisible(bVisible);
			if (bVisible) {
				RvDemoCampaign camp = camps.get(iCamp);
				boolean bActive = camp == RvDemoManager.getInstance()
						.getActiveCampaign();
				// The active campaign's header gets a translated suffix after its name.
				String name = camps.get(iCamp).getName()
						+ (bActive ? RvTranslation
								.getString("RvDemoTreeBrowser.10") : "");
				col.setHeaderValue(name);
			}
		}

		repaint();
	}
}
