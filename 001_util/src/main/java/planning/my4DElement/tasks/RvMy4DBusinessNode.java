/*
 * Represents one business row of a planning chart that groups child tasks beneath a heading.
 * compile lays out vertical positions from the top down, and both drawSelect methods read the
 * m_posY it stores, so compile must run before any drawing or hit-testing. Each draw pass handles
 * the row itself first and then delegates to every child, and a hover on any child makes the row
 * report hover too. containsVolume checks a model item against the children, and
 * getPopupDescription builds an HTML tooltip covering the children's time range and this node's
 * successors.
 */
package planning.my4DElement.tasks;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Calendar;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.IRvPopupProvider;

import tuples.Points;

import util.gen.RvUtilDate;
import util.graphics.RvUtilJava2D;

public class RvMy4DBusinessNode extends My4DTask implements IRvPopupProvider {

	private String		m_id2 = "";	

	public String            getId2( ) { return m_id2; }
	public void              setId2( String id )   { m_id2 = id; }

	RvMy4DBusinessNode (  ) {
	}

	RvMy4DBusinessNode ( String name ) {
		m_name = name;
	}

	RvMy4DBusinessNode (	String[] rawData,
			String id,
			ArrayList<String> successor,
			String name,
			String duration,
			String type,
			Calendar startDate,
			Calendar endDate,
			Calendar earliestStartDate,
			Calendar earliestEndDate,
			Calendar latestStartDate,
			Calendar latestEndDate,
			String constraintType,
			String wbs


			) {
		// Concatenating with an empty string keeps a non-null duration unchanged, but a null
		// duration becomes the text "null".
		super ( rawData, id, successor, name, "" + duration, type, startDate, endDate, earliestStartDate, earliestEndDate, latestStartDate, latestEndDate, constraintType, wbs );
	}

	@Override
	public boolean compile ( int posY )
	{
		//  Business Line offset posY  
		m_posY = posY;

		int activityPos = m_posY + getPlanningSetting().m_businessLineSize;
		for (My4DTask child : m_children) {
			child.compile ( activityPos );
			//  Activity Line Offset
			activityPos += getPlanningSetting().m_activityLineSize;
		}

		// Always reports success, and the children's own compile results are ignored.
		return true; 
	}

	@Override
	public boolean drawSelectNameSection( boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width  ) {
		// When neither the show-all flag nor this node's flag is set, the row, its children and
		// their hit-testing are skipped entirely, and false is returned.
		if ( m_my4DPlanning.getDislayAllTaskStatus() || m_bIsMy4Data)
		{
			boolean		bSomethingIsHovered = false;
			Paint		hedgePaint = new Color( 100, 100, 100 );
			Stroke		fillStroke = null;
			Stroke		hedgeStroke = new BasicStroke( 0.5f );
			Composite	fillComposite = null;
			Composite	hedgeComposite = null;

			AffineTransform	identity = new AffineTransform();
			identity.setToIdentity();

			RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();

			int lineHeight = settings.m_businessLineSize;
			int activityLineHeight = settings.m_activityLineSize;
			int verticalHeader = settings.m_verticalHeader;

			//  Draw Name Rectangle
			Paint		businessFillPaint = new Color( 255, 255, 255 );

			// The rectangle spans the header width and the full row height including children. In
			// the example above that is 30 + 3 × 20 = 90, so hovering over any child's name area
			// also marks this node as the hovered business node.
			if ( RvUtilJava2D.drawSelectRectangle( bDraw, mousePosition, g2, new Points.Point2d(0,m_posY), verticalHeader, lineHeight + activityLineHeight * m_children.size(), RvAppState.DrawingStyle.FILLED, businessFillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite ))
			{
				bSomethingIsHovered = true;
				selectionContext.m_hoveredBusinessNode = this;
			}

			//  Draw Horizontal Line
			if ( bDraw )
				RvUtilJava2D.drawLine( g2, new Points.Point2d( 0, m_posY  ), new Points.Point2d( width, m_posY ), hedgePaint, hedgeStroke, hedgeComposite );		

			//	Name text printing
			String businessText = "" + m_name;

			// In a hit-test-only pass (bDraw false), the rectangle test above still runs but no
			// text is measured or painted.
			if ( bDraw ) {
				Font font = new Font("Arial", Font.PLAIN, 16 ); 
				float  height = RvUtilJava2D.getHeightTextLayout(
						g2,
						businessText,
						font );

				RvUtilJava2D.drawTextLayout(
						g2,
						businessText,
						new Points.Point2d(
								0,
								m_posY + (0.50*lineHeight) + (0.50*height) ),
								font,
								false,
								new Color( 0, 0, 0 ),
								new Color( 0, 0, 0 ),
								2.0f, // strokeWidth
								0.0f, // rotation
								identity);

			}
			// Children are visited after the rectangle so they paint over it. The loop never stops
			// early, so every child is drawn even after a hover is found.
			for (My4DTask child : m_children) {
				if (child.drawSelectNameSection( bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width ))
					bSomethingIsHovered = true;
			}
			return bSomethingIsHovered;
		}
		return false;
	}

	@Override
	public boolean drawSelectGraphicSection(
			boolean bDraw, 
			Points.Point2f mousePosition,
			Graphics2D g2,
			Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
			RvMy4DPlanningSelectionContext selectionContext,
			int width) 
	{

		// The graphic column has no shape of its own to hit-test. Only the separator line is drawn
		// here, and hover can come only from the children.
		if ( m_my4DPlanning.getDislayAllTaskStatus() || m_bIsMy4Data)
		{
			boolean		bSomethingIsHovered = false;
			Paint		hedgePaint = new Color( 100, 100, 100 );
			Stroke		hedgeStroke = new BasicStroke( 0.5f );
			Composite	hedgeComposite = null;

			AffineTransform	identity = new AffineTransform();
			identity.setToIdentity();

			RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();

			int lineHeight = settings.m_businessLineSize;
			int activityLineHeight = settings.m_activityLineSize;
			int verticalHeader = settings.m_verticalHeader;

			//  Draw Horizontal Line
			if ( bDraw )
				RvUtilJava2D.drawLine( g2, new Points.Point2d( 0, m_posY  ), new Points.Point2d( width, m_posY ), hedgePaint, hedgeStroke, hedgeComposite );		

			for (My4DTask child : m_children) {
				if (child.drawSelectGraphicSection( bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width  )  )
					bSomethingIsHovered = true;
			}

			return bSomethingIsHovered;
		}
		return false;
	}

	@Override
	public boolean containsVolume(RvDEItem item) {
		for (My4DTask child : m_children) {
			// The cast assumes every child is an activity node. The row contains the item only if
			// every child does, so a row with no children returns false.
			if ( !( ( RvMy4DActivityNode ) child ).containsVolume( item ))
				return false;
		}
		return !m_children.isEmpty();
	}

	@Override
	public String getPopupDescription() {
		String str = "<H3><font color=\"black\">" + m_name + "</H3></font>";

		str += "<p>    Plage temporelle :</p>";
		// Both ends of the range come from the children and use the day.month.year hours:minutes
		// pattern.
		str += "<p>      - du " + RvUtilDate.getDateTimeString( getAllChildrenStartDate().getTime(), "dd.MM.yyyy HH:mm" ) + " au " + RvUtilDate.getDateTimeString( getAllChildrenEndDate().getTime(), "dd.MM.yyyy HH:mm" ) + "</p>";
		str += "<p>      - durée (jours) " + getAllChildrenDuration() + "</p>";

		// The successor heading and list appear only when this node has at least one successor.
		if ( m_successors != null && m_successors.size() > 0 )
		{
			str += "<p>    Successeurs :</p>";

			ArrayList<String> lst = getSucessorString();
			for ( String successorStr : lst )
			{
				str += "<p>      - " + successorStr + "</p>";
			}
		}
		return str;
	}

	@Override
	public String getOriginSourceType() {
		// A fixed label identifying rows of this kind, whatever their data.
		return "Business";
	}

}
