/*
 * One-stage sequential selector that lets the user click a point on the point cloud and stores it
 * as the detection seed point of the RvElementGCItem given at construction. Clicks feed
 * addSelectedItem, and hovering is ignored. The inner PointTool draws the picked points as an
 * overlay, reading them back from this selector's selection list. It is attached in start and
 * stopped in detach. compileResult converts the single pick from common to the element's project
 * data coordinates and writes it into the element, so the result is a side effect rather than a
 * return value.
 */
package util.sequential;

import app.appstate.ISelectable;
import app.appstate.RvAppState;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;
import java.util.function.Function;

import org.jogamp.java3d.BranchGroup;

import orys.object.RvElementGCItem;

import properties.AbstractTool;

import rv3D.NotNull;

import tuples.Points;

import util.RvTranslation;
import util.gen.RvUtil;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

import view.gen.RvPanel;

public class RvElementGCSeedPointSelector extends RvSequentialSelector {

	// Tool drawing the selected seed points as an overlay
	class PointTool extends AbstractTool {
		
		public PointTool(String cursorId) {
			setCursorId(cursorId);
		}
		@Override
		protected void clearInternalFields() {
		}

		@Override
		protected BranchGroup createBGImpl() {
			return super.createBGImpl();
		}

		@Override
		protected void updateBG(BranchGroup bg) {
		}

		/**
		 * Draws each selected pick as a circle of size 6 with green and red colours, then returns
		 * false.
		 */
		@Override
		public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) {
			for(int i = 0; i < getNumPoints(); ++ i)
			{
				final RvPickPointInfo pi = getPoint(i);
				final Points.Point3d Pcommun = pi.getPoint();
				RvUtilJava2D.drawCircleVertex(Pcommun, 6, panel.canvas(), graphics, Color.GREEN, Color.RED, true, true, RvDisplay3DManager.fillComposite);
			}
			
			return false;
		}

		/**
		 * Active in every frame type except TOP_VIEW.
		 */
		@Override
		public boolean isActive(RvPanel panel) {
			if(panel.frameType() != RvAppState.FrameType.TOP_VIEW)
				return true;
			return false;
		}
	}
	/**
	 * A single tool per selector, using cursor id "EDIT".
	 */
	private PointTool m_tool = new PointTool("EDIT");
	private final RvElementGCItem m_elemGC;

	/**
	 * User notification is turned off for this selector.
	 */
	public RvElementGCSeedPointSelector(@NotNull RvElementGCItem elemGC) {
		m_elemGC = elemGC;
		this.setNotifyUser(false);
	}

	@Override
	public List<RvSelectionStage> createStages() {
		return RvUtil.listOf(
				new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("RvElementGCStructureNode.ttc.defineSeedPoint"), null)
		);
	}

	@Override
	public RvTranslation getMenuCaption() { return new RvTranslation("RvElementGCStructureNode.ttc.defineSeedPoint"); }

	@Override
	public String getMenuIcon() {
		return "";
	}

	@Override
	public boolean canAddItem(Object obj) {
		if(!super.canAddItem(obj)) return false;
		return true;
	}

	@Override
	protected boolean addItem(ISelectable item) {
		boolean res = super.addItem(item);
		if(!res) {
			return false;
		}
		
		return true;
	}

	@Override protected boolean listenToPicking() {return true;}

	/**
	 * The tool is attached only after the base start has run, so the overlay begins with the
	 * sequence.
	 */
	@Override public void start(Object itemFirst, Function<Object, SequenceResult> callback) {
		super.start(itemFirst, callback);
		m_tool.attach();
	}

	/**
	 * Base detach runs first, then the overlay tool is stopped.
	 */
	@Override protected void detach() {
		super.detach();
		m_tool.stop();
	}

	@Override
	protected boolean onClickedPointCloud(RvPickPointInfo ptInfo) {

		// Any exception from addSelectedItem is logged and swallowed, and the click is still
		// reported as handled.
		try {
			addSelectedItem(ptInfo);
		}
		catch(Exception e1) {
			Rvlog.logger.error(Rvlog.toString(e1));
		}


		return true;
	}
	
	/**
	 * Hover events are not consumed; no preview is drawn.
	 */
	@Override
	protected boolean onHoveredPointCloud(RvPickPointInfo data) {
		return false;
	}

	@Override
	public Object compileResult() {
		// Anything other than exactly one picked point aborts with a log message. Both this path
		// and the success path return null.
		if(getNumPoints() != 1) {
			Rvlog.errors("Couldn't get any 3D point! (abort action)");
			return null;
		}
		final RvPickPointInfo pi = getPoint(0);
		// The pick is in common coordinates; common2Data maps it into the data coordinates of the
		// element's own project before it is stored.
		Points.Point3d seedPoint = IRvProject.common2Data(pi.getPoint(), m_elemGC.getRelatedProject());
		m_elemGC.setDetectionSeedPoint(seedPoint, true);
		
		return null;
	}
	
	/**
	 * Yields null when the item at i is not a RvPickPointInfo.
	 */
	public RvPickPointInfo getPoint(final int i) {
		ISelectable pt = m_vSelectedItems.get(i);
		return pt instanceof RvPickPointInfo ppi ? ppi : null;
	}

	public int getNumPoints() {
		return m_vSelectedItems.size();
	}

	/**
	 * Item selection cannot change while this selector is running.
	 */
	@Override public boolean allowsItemSelectionChangeWhenActive() {return false;}

}
