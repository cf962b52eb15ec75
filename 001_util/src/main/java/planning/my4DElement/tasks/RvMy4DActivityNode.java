/*
 * Represents one schedule activity in a planning view: it links the activity to model volumes and
 * draws it in the planning panel. The same draw methods also hit-test the mouse. With bDraw true
 * they paint; with it false they only report whether the mouse point falls inside a shape. Hover
 * and click results go into a shared selection context, which later calls read back to choose
 * strokes and fills. compile must store the row's vertical position before any draw call, because
 * every shape is placed from it. The activity also writes itself as CSV when modified, builds
 * popup HTML and builds a tree-table node whose children are its related co-activities.
 */
package planning.my4DElement.tasks;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import planning.RvMy4D;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.IRvPopupProvider;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.coactivities.RvMy4DCoActivityStructure;
import planning.my4DElement.volumes.RvMy4DVolume;

import rv3D.Reflect;

import tuples.Points;

import util.components.RvPopupContent;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtilDate;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;

public class RvMy4DActivityNode extends My4DTask implements Comparable<RvMy4DActivityNode>, IRvPopupProvider, IRvTreeTableComponent {

	/**
	 * Owning business node, returned by getParent; set only by the two constructors that take it.
	 */
	private RvMy4DBusinessNode m_affaire;

	@Override
	public RvMy4DBusinessNode getParent() {
		return m_affaire;
	}

	@Override
	public String getName() {
		return m_name;
	}

	/**
	 * Picks an icon key from two flags: no linked volume gives the no-volume icon; otherwise the
	 * co-activity flag chooses between the two remaining keys.
	 */
	@Override
	@Reflect
	public String type() {
		if (getLinKStatus() == false) {
			// pas de lien avec la maquette
			return "ICON_HAS_NO_VOLUME";
		} else {
			if (m_bCoACtivity) {
				// lien avec la maquette et intersection temporelle avec le programme
				return "ICON_HAS_COACTIVITY";
			} else {
				// lien avec la maquette mais pas d'intersection temporelle avec le programme
				return "ICON_HAS_NO_COACTIVITY";
			}
		}
	}

	/**
	 * Path string kept for callers; it starts empty and changes only through setPath.
	 */
	private String m_path = "";
	private RvPopupContent m_popupContent;

	public String getPath() {
		return m_path;
	}

	public void setPath(String path) {
		m_path = path;
	}

	public RvPopupContent getPopupContent() {
		return m_popupContent;
	}

	/*
		un coactivity est une activité liée à un élément de maquette
		ayant une intersection dans le calendrier
	*/
	private boolean m_bCoACtivity = false;

	public void setCoActivity(boolean isCoActivity) {
		m_bCoACtivity = isCoActivity;
	}

	public boolean getCoActivity() {
		return m_bCoACtivity;
	}

	/**
	 * Recomputes the link flag from the current volume list on every call, so it cannot go stale
	 * after volumes are added or removed; an empty list means not linked.
	 */
	@Override
	public boolean getLinKStatus() {
		m_bLink = m_volumeList.size() > 0;
		return m_bLink;
	}

	/**
	 * Volumes linked to this activity; getVolumeList hands out this same list, so changes made by
	 * callers show here directly.
	 */
	private ArrayList<RvMy4DVolume> m_volumeList = new ArrayList<>();

	public ArrayList<RvMy4DVolume> getVolumeList() {
		return m_volumeList;
	}

	/**
	 * Links an existing volume without going through the planning and without firing an event; the
	 * false passed to addActivity is forwarded to the volume's back-link call. A volume already in
	 * the list is ignored.
	 */
	public void addVolume_DUM(RvMy4DVolume v) {
		if (!m_volumeList.contains(v)) {
			m_volumeList.add(v);
			v.addActivity(this, false);
		}
	}

	/**
	 * Returns the newly linked volume, or null when there is no planning or the item is already
	 * linked. Items are matched by reference (==), so an equal but distinct item counts as new.
	 */
	public RvMy4DVolume addVolume(RvDEItem item, boolean bFireEvent) {

		RvMy4DPlanning myPlanning = getMy4DPlanning();
		if (myPlanning == null)
			return null;

		RvMy4DVolume v;

		boolean bHasToAdd = true;
		// Scans for an already linked volume of the same item; finding one blocks the add.
		for (Iterator iterator = m_volumeList.iterator(); iterator.hasNext();) {
			v = (RvMy4DVolume) iterator.next();
			if (v.getItem() == item) {
				bHasToAdd = false;
				break;
			}
		}

		if (bHasToAdd == true) {
			// le volume n'existe pas encore dans la liste --> ajout ok
			v = myPlanning.getVolume(item);
			m_volumeList.add(v);

			// Records the reverse link on the volume so both sides stay in step.
			v.addActivity(this, true);

			if (bFireEvent == true) {
				// When asked, notifies the planning after both links exist so listeners see the
				// final state.
				myPlanning.acknowledgeActivityModified(this);

			}
			return v;
		} else {
			// le volume existe déjà --> ajout KO
			return null;
		}

	}

	/**
	 * Mirror of addVolume: finds the volume by item reference, unlinks both sides and optionally
	 * notifies the planning. Returns the removed volume, or null when there is no planning or no
	 * match.
	 */
	public RvMy4DVolume removeVolume(RvDEItem item, boolean bFireEvent) {

		RvMy4DPlanning myPlanning = getMy4DPlanning();
		if (myPlanning == null)
			return null;

		RvMy4DVolume vToRemove = null;

		for (RvMy4DVolume v : m_volumeList) {
			if (v.getItem() == item) {
				vToRemove = v;
				break;
			}
		}

		if (vToRemove != null) {
			// le volume existe dans la liste --> suppression ok
			m_volumeList.remove(vToRemove);
			vToRemove.removeActivity(this, true);

			if (bFireEvent == true && myPlanning != null) {
				myPlanning.acknowledgeActivityModified(this);
			}
			return vToRemove;
		} else {
			// le volume n'existe pas --> suppression KO
			return null;
		}

	}

	/**
	 * Removes the volume from this activity's list only; unlike removeVolume(item, ...), it does
	 * not call back into the volume and fires no event. Returns whether the volume was present.
	 */
	public boolean removeVolume(RvMy4DVolume v) {

		if (m_volumeList.contains(v)) {
			m_volumeList.remove(v);
			return true;
		} else {
			return false;
		}

	}

	RvMy4DActivityNode() {
	}

	/**
	 * Builds a bare activity with the given name; start and end are both set to the current time,
	 * so it spans zero length until dates are assigned.
	 */
	RvMy4DActivityNode(RvMy4DBusinessNode affaire, String name) {
		m_affaire = affaire;
		m_name = name;

		m_startDate = Calendar.getInstance();
		m_endDate = Calendar.getInstance();

	}

	RvMy4DActivityNode(RvMy4DBusinessNode affaire, String[] rawData, String task_Identifier, ArrayList<String> successor, String task_name, String duration, String type,
		Calendar currentStartDate, Calendar currentEndDate, Calendar earliestStartDate, Calendar earliestEndDate, Calendar latestStartDate,
		Calendar latestEndDate, String constraintType, String task_WBS) {
		// Hands all parsed schedule fields to the parent task; the duration is passed as a string
		// through concatenation.
		super(rawData, task_Identifier, successor, task_name, "" + duration, type, currentStartDate, currentEndDate, earliestStartDate, earliestEndDate, latestStartDate,
			latestEndDate, constraintType, task_WBS);

		m_affaire = affaire;
	}

	/**
	 * True when a linked volume wraps exactly this item object, compared by reference.
	 */
	@Override
	public boolean containsVolume(RvDEItem item) {
		for (Iterator iterator = m_volumeList.iterator(); iterator.hasNext();) {
			RvMy4DVolume v = (RvMy4DVolume) iterator.next();
			if (v.getItem() == item) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Stores the row's top Y so the draw methods can place it; it always accepts the height given
	 * and returns true.
	 */
	@Override
	public boolean compile(int startHeight) {
		m_posY = startHeight;
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mouseMousePoint, Graphics2D g2d, Calendar dateStart,
		RvPanelTaskPlanning.RvPlanningDisplayGranularity selectedTaskPlanningGranularity, RvMy4DPlanningSelectionContext selectionContext, int nSize) {
		// When the planning hides tasks that are not My4D data, this row neither draws nor
		// hit-tests.
		if (!m_my4DPlanning.getDislayAllTaskStatus()) {
			if (!m_bIsMy4Data) {
				return false;
			}
		}

		boolean bSomethingIsHovered = false;

		Paint hedgePaint = new Color(0, 0, 200);

		Stroke fillStroke = null;
		Stroke hedgeStroke = new BasicStroke(2);
		Composite fillComposite = null;
		Composite hedgeComposite = null;

		AffineTransform af = new AffineTransform();
		af.setToIdentity();

		RvMy4DPlanning.My4DPlanningSetting ps = getPlanningSetting();
		final int activityLineSize = ps.m_activityLineSize;
		final int nHeaderSize = ps.m_verticalHeader;

		Paint fillPaint = new Color(255, 255, 255);
		Color fillPaintError = new Color(0, 0, 0);
		// Name colour: orange for modified, red for errors, black otherwise; the modified check
		// wins over errors.
		if (m_bDirty) {
			fillPaintError = new Color(200, 100, 0);
		} else if (hasErrors()) {
			fillPaintError = new Color(255, 0, 0);
		} else {
			fillPaintError = new Color(0, 0, 0);
		}

		final int activityDisplayMarge = 30;

		// mise en évidence de la tâche sélectionnée
		if (selectionContext.m_selectedTask == this) {
			fillPaint = m_bIsMy4Data ? new Color(200, 200, 200) : new Color(200, 200, 200);
		}

		// The name cell starts 30 px from the left, leaving room for the icon, and ends at the
		// vertical header width.
		if (RvUtilJava2D.drawSelectRectangle(bDraw, mouseMousePoint, g2d, new Points.Point2d(activityDisplayMarge, m_posY), (nHeaderSize - activityDisplayMarge), activityLineSize,
			RvAppState.DrawingStyle.FILLED, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite)) {
			bSomethingIsHovered = true;
			selectionContext.m_hoveredActivityNode = this;

			// Only a left-button click selects; a hover alone just records the hovered node.
			if (selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED && selectionContext.m_mouseButton == MouseEvent.BUTTON1) {
				selectionContext.m_selectedTask = this;
			}
		}

		if (bDraw == true) {
			int nSizeIconeWidth = ps.m_iconeSize;
			int nSizeIconeHeight = nSizeIconeWidth;
			String imageID = null;
			// The icon key follows the same rules as type(), except that rows outside My4D data
			// get their own key.
			if (m_bIsMy4Data) {
				if (getLinKStatus() == false) {
					imageID = "IMG_HAS_NO_VOLUME";
				} else {
					if (m_bCoACtivity) {
						imageID = "IMG_HAS_COACTIVITY";
					} else {
						imageID = "IMG_HAS_NO_COACTIVITY";
					}
				}
			} else {
				imageID = "IMG_ISNT_MY4D_DATA";
			}

			BufferedImage bufVignette = imageID != null ? RvMy4D.getBufferedImage(imageID) : null;
			if (bufVignette != null) {
				// Centres the icon vertically in the row; for a 40 px row and a 16 px icon it is
				// drawn at m_posY + 20 - 8 = m_posY + 12.
				g2d.drawImage(bufVignette, 0, (int) (m_posY + 0.5 * activityLineSize - 0.5 * nSizeIconeWidth), nSizeIconeWidth, nSizeIconeHeight, null);
			}

			String text = m_name + "";
			Font f = new Font("Arial", Font.PLAIN, 14);
			float fWidthText = RvUtilJava2D.getHeightTextLayout(g2d, text, f);
			// The baseline is half the measured text height below the row centre, which roughly
			// centres the text vertically.
			RvUtilJava2D.drawTextLayout(g2d, text, new Points.Point2d(activityDisplayMarge, m_posY + 0.5 * activityLineSize + 0.5 * fWidthText), f, false, fillPaintError,
				fillPaintError, 2, 0.5f, af);

		}

		return bSomethingIsHovered;

	}

	/////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mouseMovePoint, Graphics2D g2d, Calendar dateStart,
		RvPanelTaskPlanning.RvPlanningDisplayGranularity displayGranularity, RvMy4DPlanningSelectionContext selectionContext, int nWidthSize) {
		if (!m_my4DPlanning.getDislayAllTaskStatus()) {
			if (!m_bIsMy4Data) {
				return false;
			}
		}
		boolean bSomethingIsElected = false;

		RvMy4DPlanning.My4DPlanningSetting ps = getPlanningSetting();
		final int nHeightHeader = ps.m_verticalHeader;

		// The time axis starts after the vertical header, so the usable width passed down is the
		// panel width minus that header.
		if (drawSelectActivity(bDraw, mouseMovePoint, g2d, selectionContext, dateStart, displayGranularity, (nWidthSize - nHeightHeader))) {
			bSomethingIsElected = true;
			selectionContext.m_hoveredActivityNode = this;

			if (selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED && selectionContext.m_mouseButton == MouseEvent.BUTTON1) {
				selectionContext.m_selectedTask = this;
			}
		}

		return bSomethingIsElected;
	}

	/**
	 * Draws or hit-tests the bar between the current start and end dates, the dashed-hatched
	 * margins from earliest start to start and from end to latest end, or a diamond when the
	 * duration is zero. It returns true when any of these shapes is hovered.
	 */
	public boolean drawSelectActivity(boolean bDraw, Points.Point2f mouseMovePoint, Graphics2D g2d, RvMy4DPlanningSelectionContext selectionContext, Calendar dateStart,
		RvPanelTaskPlanning.RvPlanningDisplayGranularity displayGranularity, int nWidthSize) {

		boolean bIsCurrentlyHovered = selectionContext.m_hoveredActivityNode == this;
		boolean bIsCurrentlySelected = selectionContext.m_selectedTask == this;

		// géométrie
		RvMy4DPlanning.My4DPlanningSetting ps = getPlanningSetting();
		final int nHeightActivity = ps.m_activityLineSize;
		final int nHeightHeader = ps.m_verticalHeader;

		// divers
		Paint hedgePaint = m_bDirty ? new Color(200, 100, 0) : new Color(0, 0, 200);
		Paint errorPaint = new Color(200, 0, 0);
		Stroke fillStroke = null;
		Stroke hedgeStroke = new BasicStroke(1);
		Stroke marginHedgeStroke = new BasicStroke(1);

		// Hovering thickens the outline more than selection; margin strokes are always twice the
		// bar stroke.
		if (bIsCurrentlyHovered) {
			hedgeStroke = new BasicStroke(4);
			marginHedgeStroke = new BasicStroke(8);
		} else if (bIsCurrentlySelected) {
			hedgeStroke = new BasicStroke(2);
			marginHedgeStroke = new BasicStroke(4);
		} else {
			hedgeStroke = new BasicStroke(1);
			marginHedgeStroke = new BasicStroke(2);
		}

		// Hovered or selected rows use a lighter fill (alpha 0.3) than others (alpha 0.5).
		Composite fillComposite = (bIsCurrentlyHovered || bIsCurrentlySelected) ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f)
			: AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

		Composite hedgeComposite = null;

		Paint fillPaint = new Color(0, 0, 255);
		Paint fillMarginPaint = new Color(0, 0, 100);

		if (m_bIsMy4Data) {
			fillPaint = (bIsCurrentlyHovered == true) ? new Color(0, 0, 255) : new Color(0, 0, 200);
			fillMarginPaint = (bIsCurrentlyHovered == true) ? new Color(0, 0, 100) : new Color(0, 0, 100);
		} else {
			fillPaint = (bIsCurrentlyHovered == true) ? new Color(120, 120, 120) : new Color(100, 100, 100);
			fillMarginPaint = (bIsCurrentlyHovered == true) ? new Color(60, 60, 60) : new Color(50, 50, 50);
		}

		// Errors override the fill and outline colours with red, whatever data source and hover
		// state apply.
		if (hasErrors()) {
			fillPaint = (bIsCurrentlyHovered == true) ? new Color(255, 0, 0) : new Color(255, 0, 0);
			hedgePaint = new Color(255, 0, 0);
		}

		final int nMargeWidthActivity = 10;
		// The bar height is the row height minus two 10 px margins, scaled by 1.5 when hovered or
		// selected; for a 40 px row that gives 20, or 30. nHeight then centres it: m_posY + 20 -
		// 10 = m_posY + 10.
		final int nTaskWidth = (!bIsCurrentlyHovered && !bIsCurrentlySelected) ? (nHeightActivity - 2 * nMargeWidthActivity) : (int) (1.5 * (nHeightActivity - 2 * nMargeWidthActivity));
		float fMiddlePositionT = m_posY + 0.5f * nHeightActivity;

		int nHeight = (int) (fMiddlePositionT - 0.5 * nTaskWidth);

		// valeurs transformées
		double xStart = 0;
		double xEnd = nWidthSize;
		// Each date is mapped to an X offset from dateStart at the current granularity; the header
		// width is added later, when shapes are placed.
		double x0 = RvPanelTaskPlanning.getXCoordForDate(m_startDate, dateStart, displayGranularity.m_displayGranularity, nWidthSize);
		double originalStartX = RvPanelTaskPlanning.getXCoordForDate(m_originalStartDate, dateStart, displayGranularity.m_displayGranularity, nWidthSize);
		double originalEndX = RvPanelTaskPlanning.getXCoordForDate(m_originalEndDate, dateStart, displayGranularity.m_displayGranularity, nWidthSize);
		double earliestStartX = RvPanelTaskPlanning.getXCoordForDate(m_earliestStartDate, dateStart, displayGranularity.m_displayGranularity, nWidthSize);
		double earliestEndX = RvPanelTaskPlanning.getXCoordForDate(m_earliestEndDate, dateStart, displayGranularity.m_displayGranularity, nWidthSize);
		double x2 = RvPanelTaskPlanning.getXCoordForDate(m_endDate, dateStart, displayGranularity.m_displayGranularity, nWidthSize);
		double lastestEndX = RvPanelTaskPlanning.getXCoordForDate(m_latestEndDate, dateStart, displayGranularity.m_displayGranularity, nWidthSize);
		double latestStartX = RvPanelTaskPlanning.getXCoordForDate(m_latestStartDate, dateStart, displayGranularity.m_displayGranularity, nWidthSize);

		// intersection avec la fenêtre affichée
		double earliestStartX2 = Math.max(earliestStartX, xStart);
		earliestStartX2 = earliestStartX2 - xStart;

		// Clips the earliest-to-latest span to the visible window [0, nWidthSize].
		double x3 = Math.min(lastestEndX, xEnd);
		x3 = x3 - xStart;

		// si pas d'intersection avec le calendrier
		boolean bIsHovered = false;

		// When the clipped span has negative length, the activity lies entirely outside the window
		// and nothing is drawn or hit.
		if (x3 - earliestStartX2 < 0)
			return bIsHovered;

		// calcul des dimensions et coordonnées
		double margeAvantPos = nHeightHeader + earliestStartX - xStart;
		double margeAvantWidth = x0 - earliestStartX;
		double margeApresPos = nHeightHeader + x2 - xStart;
		double margeApresWidth = lastestEndX - x2;

		float dash1[] = { 5.0f };
		float thickness = 1;

		Stroke dashed = new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);

		boolean bHasErrors = false;
		bHasErrors = hasErrors();
		if (!bHasErrors) {
			// regarder si les précédents n'ont pas d'erreurs
			for (My4DTask predeccesor : m_predecessor) {
				if (predeccesor.hasErrors()) {
					bHasErrors = true;
					break;
				}
			}
		}

		if (!bHasErrors) {
			// regarder si les suivants n'ont pas d'erreurs
			for (My4DTask successor : m_successors) {
				if (successor.hasErrors()) {
					bHasErrors = true;
					break;
				}
			}
		}

		// Wraps the static hatch image as a tiling paint for the margin rectangles.
		TexturePaint tp = new TexturePaint(texture, new Rectangle2D.Double(0, 0, texture.getWidth(), texture.getHeight()));

		// marge avant
		if (RvUtilJava2D.drawSelectRectangle2(bDraw, mouseMovePoint, g2d, new Points.Point2d(margeAvantPos, nHeight), (int) margeAvantWidth, nTaskWidth,
			RvAppState.DrawingStyle.FILLED_AND_HEDGE, fillMarginPaint, tp, fillStroke, hedgeStroke, fillComposite, hedgeComposite)) {
			bIsHovered = true;
		}

		// marge avant
		if (RvUtilJava2D.drawSelectRectangle(bDraw, mouseMovePoint, g2d, new Points.Point2d(margeAvantPos, nHeight), (int) margeAvantWidth, nTaskWidth,
			RvAppState.DrawingStyle.FILLED_AND_HEDGE, fillMarginPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite)) {
			bIsHovered = true;
		}

		// marge après
		if (RvUtilJava2D.drawSelectRectangle2(bDraw, mouseMovePoint, g2d, new Points.Point2d(margeApresPos, nHeight), (int) margeApresWidth, nTaskWidth,
			RvAppState.DrawingStyle.FILLED_AND_HEDGE, fillMarginPaint, tp, fillStroke, hedgeStroke, fillComposite, hedgeComposite)) {
			bIsHovered = true;
		}

		// marge après
		if (RvUtilJava2D.drawSelectRectangle(bDraw, mouseMovePoint, g2d, new Points.Point2d(margeApresPos, nHeight), (int) margeApresWidth, nTaskWidth,
			RvAppState.DrawingStyle.FILLED_AND_HEDGE, fillMarginPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite)) {
			bIsHovered = true;
		}

		// A zero duration marks a milestone, drawn as a diamond instead of a bar.
		if (m_duration == 0) {
			// jalon (durée nulle) : losange
			float size = 1.6f * nTaskWidth;
			Diamond diamond = new Diamond(size, size);
			AffineTransform at = AffineTransform.getTranslateInstance(nHeightHeader + x0 - xStart - 0.5 * size, (int) (m_posY - 0.5 * size + 1.5 * nMargeWidthActivity));
			Shape d = at.createTransformedShape(diamond);

			if (bDraw == true) {
				// Fill and outline are drawn with temporary composite and stroke, then the
				// originals are restored so later painting is unaffected.
				g2d.setColor((Color) fillPaint);
				Composite oldComposite = g2d.getComposite();
				Stroke oldStroke = g2d.getStroke();

				g2d.setComposite(fillComposite);
				g2d.fill(d);
				g2d.setComposite(oldComposite);
				g2d.setStroke(hedgeStroke);
				g2d.draw(d);
				g2d.setStroke(oldStroke);
			} else if (d.contains(mouseMovePoint.x, mouseMovePoint.y)) {
				bIsHovered = true;
			}

		} else {
			// barre de la tâche
			double startTaskX = nHeightHeader + x0 - xStart;
			double wittdhTaskX = x2 - x0;

			// The bar uses the thicker margin stroke for its outline, so the task body stands out
			// from its margins.
			if (RvUtilJava2D.drawSelectRectangle(bDraw, mouseMovePoint, g2d, new Points.Point2d(startTaskX, nHeight), (int) wittdhTaskX, nTaskWidth,
				RvAppState.DrawingStyle.FILLED_AND_HEDGE, fillPaint, hedgePaint, fillStroke, marginHedgeStroke, fillComposite, hedgeComposite)) {
				bIsHovered = true;
			}
		}

		return bIsHovered;
	}

	/**
	 * Shared hatch tile created once per class: a 16 by 16 blue square with one black diagonal.
	 */
	private static final BufferedImage texture;

	static {
		// texture hachurée des marges
		int size = 16;
		texture = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = texture.createGraphics();

		g2.setColor(Color.BLUE);
		g2.fillRect(0, 0, texture.getWidth(), texture.getHeight());

		g2.setColor(Color.BLACK);
		g2.drawLine(0, 0, texture.getWidth(), texture.getHeight());
	}

	/**
	 * Draws or hit-tests one co-activity interval on this activity's row, from dateStartCoActivity
	 * to dateEndCoActivity. It uses an orange fill that brightens and grows when the co-activity
	 * is among the hovered ones.
	 */
	public boolean drawSelectCoActivity(boolean bDraw, Points.Point2f mouseMovePoint, Graphics2D g2d, RvMy4DCoActivityElement coActivity,
		RvMy4DPlanningSelectionContext selectionContext, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity displayGranularity, int nWidthSize,
		Calendar dateStartCoActivity, Calendar dateEndCoActivity) {
		if (!m_my4DPlanning.getDislayAllTaskStatus()) {
			if (!m_bIsMy4Data) {
				return false;
			}
		}

		// The hovered set may be null, which counts as not hovered.
		boolean bIsCurrentlyHovered = (selectionContext.m_hoveredCoactivities != null) ? selectionContext.m_hoveredCoactivities.contains(coActivity) : false;

		// style
		Paint hedgePaint = new Color(0, 0, 0);

		Stroke fillStroke = null;
		Stroke hedgeStroke = bIsCurrentlyHovered ? new BasicStroke(3) : new BasicStroke(1);
		Composite fillComposite = null;
		Composite hedgeComposite = null;

		Paint fillPaint = bIsCurrentlyHovered ? new Color(250, 150, 0) : new Color(200, 100, 0);

		final int nMargeWidthActivity = 10;
		RvMy4DPlanning.My4DPlanningSetting ps = getPlanningSetting();
		final int nHeightActivity = ps.m_activityLineSize;
		final int nTaskWidth = bIsCurrentlyHovered ? (int) (1.5 * (nHeightActivity - 2 * nMargeWidthActivity)) : (nHeightActivity - 2 * nMargeWidthActivity);
		float fMiddlePositionT = m_posY + 0.5f * nHeightActivity;

		int nHeight = (int) (fMiddlePositionT - 0.5 * nTaskWidth);

		// valeurs transformées
		double xStart = 0;
		// Here the window width already excludes the vertical header, and the same reduced width
		// is passed to the date-to-X mapping.
		double xEnd = nWidthSize - getPlanningSetting().m_verticalHeader;

		double x0 = RvPanelTaskPlanning.getXCoordForDate(dateStartCoActivity, dateStart, displayGranularity.m_displayGranularity,
			nWidthSize - getPlanningSetting().m_verticalHeader);
		double x2 = RvPanelTaskPlanning.getXCoordForDate(dateEndCoActivity, dateStart, displayGranularity.m_displayGranularity,
			nWidthSize - getPlanningSetting().m_verticalHeader);

		// intersection avec la fenêtre affichée
		double earliestStartX2 = Math.max(x0, xStart);
		earliestStartX2 = earliestStartX2 - xStart;

		double x3 = Math.min(x2, xEnd);
		x3 = x3 - xStart;

		// si pas d'intersection avec le calendrier
		boolean bIsHovered = false;

		// A co-activity that ends before the window starts, or starts after it ends, is skipped.
		if (x3 - earliestStartX2 < 0)
			return bIsHovered;

		// calcul des dimensions et coordonnées
		double margeAvantPos = getPlanningSetting().m_verticalHeader + x0 - xStart;
		double margeAvantWidth = x2 - x0;

		if (RvUtilJava2D.drawSelectRectangle(bDraw, mouseMovePoint, g2d, new Points.Point2d(margeAvantPos, nHeight), (int) margeAvantWidth, nTaskWidth,
			RvAppState.DrawingStyle.FILLED_AND_HEDGE, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite)) {
			bIsHovered = true;
		}

		return bIsHovered;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int compareTo(RvMy4DActivityNode activity) {
		// ascending order
		return Long.compare(m_startDate.getTimeInMillis(), activity.m_startDate.getTimeInMillis());
	}

	/**
	 * Writes the activity's current raw line, but only when it is modified. Unmodified activities
	 * return false without writing, and a write failure is logged and also returns false.
	 */
	@Override
	public boolean csvFileWriter(DataOutputStream data_out) {

		// Only modified activities are written. A write failure is logged and reports false.
		if (m_bDirty == false)
			return false;

		String data;
		// ligne activité
		try {
			data = getCurrentRawData();
			// writeBytes writes one byte per character, keeping only the low eight bits of each
			// char.
			data_out.writeBytes(data);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}

		return true;
	}

	/**
	 * Path of a rhombus whose corners are the midpoints of the edges of a width by height box at
	 * the origin; callers place it with a transform.
	 */
	public class Diamond extends Path2D.Double {
		public Diamond(double width, double height) {
			moveTo(0, height / 2.0);
			lineTo(width / 2.0, 0);
			lineTo(width, height / 2.0);
			lineTo(width / 2.0, height);
			closePath();
		}
	}

	/**
	 * Builds HTML for the popup: name, date range in day.month.year hour:minute form, duration in
	 * days, then successors, predecessors and error messages when present.
	 */
	@Override
	public String getPopupDescription() {
		String str = "<H3><font color=\"black\">" + m_name + "</H3></font>";

		str += "<p>    Plage temporelle :</p>";
		str += "<p>      - du " + RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm") + " au "
			+ RvUtilDate.getDateTimeString(m_endDate.getTime(), "dd.MM.yyyy HH:mm") + "</p>";

		str += "<p>      - durée (jours) " + m_duration + "</p>";

		// Sections are added only for non-empty successor and predecessor lists, so an activity
		// without links shows only its dates.
		if (m_successors != null && m_successors.size() > 0) {
			str += "<p>    Successeurs :</p>";
			ArrayList<My4DTask> lst = getSucessors();
			for (My4DTask successor : lst) {
				str += "<p>      - " + successor.m_name + "</p>";
			}

		}

		if (m_predecessor != null && m_predecessor.size() > 0) {
			str += "<p>    Predecesseurs :</p>";
			ArrayList<My4DTask> lst = getPredecessor();
			for (My4DTask predecesseur : lst) {
				str += "<p>      - " + predecesseur.m_name + "</p>";
			}

		}

		if (hasErrors()) {
			str += "<p>    Erreur :</p>";
			str += getMessageManager().getAllMessagesAsString("      - ", true);
		}

		return str;
	}

	@Override
	public String getOriginSourceType() {
		return "Activity";
	}

	/**
	 * Builds a tree node for this activity, with one child per related co-activity from the
	 * planning's co-activity structure. With no planning or no structure the node has no children.
	 */
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();

		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);

		RvMy4DCoActivityStructure my4DCoActivityStructure = (getMy4DPlanning() != null) ? getMy4DPlanning().getCoActivityStructure() : null;
		if (my4DCoActivityStructure != null) {
			List<RvMy4DCoActivityElement> lst = my4DCoActivityStructure.getRelatedCoactivities(this);
			if (lst != null && lst.size() > 0) {
				for (RvMy4DCoActivityElement activity : lst) {
					// A child that fails to build is logged and skipped, so one bad co-activity
					// does not drop the rest.
					try {
						RvTreeTableUserObjectStructure sub = activity.toTreeTableUserObjectStructure(false);
						treeTableNode.addSubTree(sub);
					} catch (Exception e) {
						Rvlog.logger.error("error in toTreeTableUserObjectStructure");
						Rvlog.logger.error(Rvlog.toString(e));
					}
				}
			}
		}
		// Size calculation is optional; callers that build many nodes can request it later.
		if (bCalculateSize) {
			treeTableNode.calculateSize();
		}

		return treeTableNode;
	}

}
