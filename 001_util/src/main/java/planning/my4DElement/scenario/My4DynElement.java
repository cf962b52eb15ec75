/*
 * Models one dated element of a 4D scenario: an id and name, start and end dates with separate
 * original copies, a duration, a parent/children tree, and predecessor/successor links. When the
 * element is selected, it draws the link arrows to its successors and predecessors on a planning
 * chart, placing dates on x with RvPanelTaskPlanning.getXCoordForDate and rows on y with m_posY.
 * exportBinary and exportBinaryVR write a version header and then call writeBinary or
 * writeBinaryVR. importBinary and importBinaryVR read the matching header and then call
 * readBinary, so the writers and the reader must keep the same field order. Getters can also be
 * reached by method name through RvMethodHandler, and several drawing and CSV hooks return false
 * here.
 */
package planning.my4DElement.scenario;

import app.appstate.RvAppState;

import event.RvContextMenuEvent;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import planning.RvMy4DPlanning;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.RvPanelTaskPlanning.RvPlanningDisplayGranularity;
import planning.helper.IRvMy4DInconsistency;
import planning.helper.IRvPopupProvider;
import planning.helper.IRvTopChrono;
import planning.helper.RvMy4DHelper;

import rv3D.Reflect;

import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point2f;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

/********************************************************************
 * Classe de base pour la gestion d'un element dynamique d'un scenario 4D
 */
public class My4DynElement implements IRvMy4DInconsistency, IRvMenuProvider, IRvPopupProvider, IRvTreeTableComponent
{
	private final static String DELIMITER=";";
	private final static String NEW_LINE_SEPARATOR="\n";

	//--------------------------------------------------------------------------------------------
	private final static int nbMinutesPerDay = 60 * 24; 	// 1440 minutes per day
	private final static int nbSecondsPerDay = 60 * 60 * 24; 	// 86400 seconds per day

	//info generales
	protected boolean m_bIsMy4Data=false;
	public boolean getIsMy4Data() {return m_bIsMy4Data;};
	public void setIsMy4Data(boolean value) {m_bIsMy4Data=value;};
	/**
	 * The dirty flag is written by writeBinary and restored by readBinary, so it survives a
	 * save/load round trip; only setDirty and readBinary assign it in this class.
	 */
	protected boolean m_bDirty=false;
	public boolean getDirty() {return m_bDirty;};
	public void setDirty(boolean value) {m_bDirty=value;};
	
	/**
	 * Stays "-1" until the four-argument constructor, setId or readBinary assigns it; it is
	 * written with writeUTF, so a null id makes writeBinary stop at that field and only log the
	 * exception.
	 */
	protected String m_id="-1"; 
	public String getId (){return (m_id);};
	public void setId (String id){m_id=id;};
	protected String m_name="";
	@Reflect public String getName (){return (m_name);};
	public void setName (String name){m_name=name;};

	//liaison de sequence
	protected List<String> 			m_successorString = new ArrayList<String>();
    /**
     * Holds successor references as strings, kept apart from the object list m_successors;
     * readBinary empties both lists.
     */
    public List<String> getSucessorString() {return (m_successorString);};
	/**
	 * The list passed in is stored itself, not copied, so later changes made by the caller show up
	 * in this element.
	 */
	public void setSucessorString(List<String> successor){m_successorString=successor;};
	
	/**
	 * Successor and predecessor lists are kept independently: addSuccessor on one element does not
	 * add the reverse predecessor link on the other, so callers must update both sides when
	 * linking two elements.
	 */
	protected List<My4DynElement> m_successors = new ArrayList<My4DynElement>();
	public List<My4DynElement> getSucessors() {return (m_successors);};
	public void setSucessors(List<My4DynElement> successor){m_successors=successor;};
	protected List<My4DynElement> 			m_predecessor= new ArrayList<My4DynElement>();
	public List<My4DynElement> getPredecessor() {return (m_predecessor);};
	public void setPredecessor(List<My4DynElement> predecessor){m_predecessor=predecessor;};

	/**
	 * Rejects duplicates through List.contains, which uses equals; this class does not override
	 * equals, so matching is by identity. Returns true only when the list actually grew, for
	 * example false on the second add of the same element.
	 */
	public boolean addPredecessor(My4DynElement elt) 
	{
		if (m_predecessor.contains(elt) == false)
		{
			m_predecessor.add(elt);
			return (true);
		}
		return (false);
	}
	/**
	 * Returns false when the element was not linked; because addPredecessor blocks duplicates, one
	 * remove normally clears the link.
	 */
	public boolean removePredecessor(My4DynElement elt) 
	{
		if (m_predecessor.contains(elt) )
		{
			m_predecessor.remove(elt);
			return (true);
		}
		return (false);
	}
	/**
	 * Same duplicate rule as addPredecessor, applied to the successor list.
	 */
	public boolean addSuccessor(My4DynElement elt) 
	{
		if (m_successors.contains(elt)== false)
		{
			m_successors.add(elt);
			return (true);
		}
		return (false);
	}
	/**
	 * Returns true only when a link was present and removed.
	 */
	public boolean removeSuccessor(My4DynElement elt) 
	{
		if (m_successors.contains(elt) )
		{
			m_successors.remove(elt);
			return (true);
		}
		return (false);
	}

	//donnees d'execution
	protected String 				m_durationString= "";
	/**
	 * Raw text form of the duration; getDurationMillisecond and getDurationSmartString never read
	 * it.
	 */
	public String getDurationString() {return (m_durationString);};
	public void setDurationString(String duration){m_durationString=duration;};
	/**
	 * Formats the computed millisecond duration, so the text follows the current dates rather than
	 * m_durationString.
	 */
	@Reflect public String getDurationSmartString() {return(RvMy4DHelper.getDurationSmartString(getDurationMillisecond()));};
	
	protected long m_duration = 0;
	/**
	 * Recomputes the duration from the two dates whenever both are non-null and caches it in
	 * m_duration, so a value passed to setDurationMillisecond is overwritten on the next call.
	 * Example: start 08:00 and end 10:30 on the same day give 9,000,000 ms. An end before the
	 * start gives a negative value.
	 */
	public long getDurationMillisecond() 
	{
		if (m_endDate != null && m_startDate != null)
			m_duration = m_endDate.getTimeInMillis() - m_startDate.getTimeInMillis();
		return (m_duration);
	};
	public void setDurationMillisecond(long duration){m_duration=duration;};
	protected long m_originalDuration = 0;
	/**
	 * Changed only through its setter and readBinary; the date setters never update it.
	 */
	public long getOriginalDuration() {return (m_originalDuration);};
	public void setOriginalDuration(long duration){m_originalDuration=duration;};
	protected String 				m_type= "";
	@Reflect public String getType() {return (m_type);};
	public void setType(String type){m_type=type;};
	/**
	 * Defaults to the moment of construction; setStartDate keeps the caller's Calendar object, so
	 * changing that object later moves this element too.
	 */
	protected Calendar m_startDate = Calendar.getInstance();
	@Reflect public Calendar getStartDate() {return (m_startDate);};
	public void setStartDate(Calendar cal){m_startDate=cal;};
	protected Calendar m_endDate = Calendar.getInstance();
	public Calendar getEndDate() {return (m_endDate);};
	public void setEndDate(Calendar cal){m_endDate=cal;};

	//donnees d'execution
	protected Calendar 		m_originalStartDate = Calendar.getInstance();
	public Calendar getOriginalStartDate(){return (m_originalStartDate);};
	/**
	 * Copies year to second into this element's own calendar instead of keeping the argument, and
	 * a null argument is ignored. The millisecond field keeps whatever the calendar held before,
	 * so copies match only to the second.
	 */
	public void setOriginalStartDate(Calendar cal){if(cal!=null)m_originalStartDate.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));};
	protected Calendar 		m_originalEndDate = Calendar.getInstance();
	public Calendar getOriginalEndDate(){return (m_originalEndDate);};
	/**
	 * Same field-by-field copy as setOriginalStartDate; fields are read in the source calendar's
	 * zone and set in this calendar's zone.
	 */
	public void setOriginalEndDate(Calendar cal){if(cal!=null)m_originalEndDate.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));};

	//hierarchie
	protected List<My4DynElement> m_children= new ArrayList<My4DynElement>();
	/**
	 * Returns the live list; there is no addChild here, and setParent does not add the element to
	 * its parent's children, so both sides must be maintained by the caller.
	 */
	public List<My4DynElement> getChildren() {return (m_children);};
	protected My4DynElement 	m_parent=null;
	public void setParent(My4DynElement parent) {m_parent=parent;};
	public My4DynElement getParent() {return (m_parent);};
	
	/**
	 * The anchor, its id (175) and its type (178) are never assigned after initialisation in this
	 * class.
	 */
	protected IRvTopChrono m_topChronoAnchor = null;
	public IRvTopChrono getTopChronoAnchor() {return (m_topChronoAnchor);};
	
	protected String m_topChronoAnchorId = "";
	public String getTopChronoAnchorId (){return (m_topChronoAnchorId);};
	
	protected int m_topChronoAnchorType = -1;
	public int getTopChronoAnchorType (){return (m_topChronoAnchorType);};
	protected int m_posY = 0;
	/**
	 * Top y of this element's row, read by drawSelectPredecessorsAndSuccessors for this element
	 * and for each linked element; compile in this class ignores its posY argument and leaves this
	 * at 0.
	 */
	public int getPosY () {return m_posY;};
	
	//donnees de positionnement initial dans la VR
	protected Mat4f m_initialPosition = RvMatrixTransformation.getIdentity4f(); //wrt planning stage
	/**
	 * Defaults to the identity matrix, meaning no offset relative to the planning stage.
	 */
	public Mat4f getInitialPosition () {return m_initialPosition;}; 
	protected Mat4f m_initialPositionIntrinsecOnStage = RvMatrixTransformation.getIdentity4f(); // Same than m_initialPosition but expressed in the planning stage frame (intrinsec coordinates from the planning stage)
	public Mat4f getInitialPositionIntrinsec () {return m_initialPositionIntrinsecOnStage;}; 
	/**
	 * Text form of the initial position, obtained from Mat4f.toString.
	 */
	@Reflect public String getInitialPositionString () {return m_initialPosition.toString();}; 

	//gestion des settings
	private RvMy4DPlanning.My4DPlanningSetting m_planningSettings;
	/**
	 * May be null if the constructor received null; drawing then falls back to zero line heights.
	 */
	public RvMy4DPlanning.My4DPlanningSetting getPlanningSetting() {return m_planningSettings;};

	//gestion des problemes
	protected RvMessageManager m_messageManager = new RvMessageManager();
	public RvMessageManager getMessageManager() {return m_messageManager;};
	/**
	 * True as soon as the message manager holds at least one category; the link drawing uses it to
	 * colour a linked element's arrow red.
	 */
	public boolean hasErrors()
	{
		if (m_messageManager.nbCategories() > 0)
		{
			return (true);
		}
		else
			return (false);
	}
	
	//gestion de l'acces aux propriete via getter
	public Object getAttribute(String methodNameWithPossibleStringArgument) 
	{
		// The method is looked up by name on this object at run time, so renaming a getter breaks
		// any lookup that still uses the old name.
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument,this);
	}
	/**
	 * Never returns null: a null attribute becomes an empty string, and anything else becomes its
	 * toString text.
	 */
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) 
	{
		Object obj = getAttribute (methodNameWithPossibleStringArgument);
		if (obj == null)
			return (new String(""));
		else
			return (obj.toString());
	}

	//--------------------------------------------------------------
	//constructeur standard
	//--------------------------------------------------------------
	public My4DynElement(My4DynElement parent, RvMy4DPlanning.My4DPlanningSetting planningSettings)
	{
		// Only stores the parent reference; this element is not added to the parent's children
		// list.
		m_parent = parent;
		m_planningSettings = planningSettings;
	}
		
	public My4DynElement(My4DynElement parent, RvMy4DPlanning.My4DPlanningSetting planningSettings, String id, String name)
	{
		// Delegates to the two-argument constructor, then replaces the default id "-1" and the
		// empty name.
		this (parent, planningSettings);
		m_id = id;
		m_name = name;
	}
	
	//--------------------------------------------------------------
	//methode de positionnement spatial via calcul de l'arbre dynamique 4D
	//--------------------------------------------------------------
	public boolean compile(int posY){return (false);} 
	
	//--------------------------------------------------------------
	//methode d'affichage des relations
	//--------------------------------------------------------------
	public boolean drawSelectPredecessorsAndSuccessors(boolean bDraw, Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
	{
		boolean bSomethingIsHovered = false;
		
		// Hover and selection are both tested by identity against the shared selection context.
		boolean bIsCurrentlyHovered = selectionContext.m_hoveredScenarioElementNode == this;
		
		//determine the current selection status
		boolean bIsCurrentlySelected = selectionContext.m_selectedMy4DynElt == this;

		// Fill and normal link colours are teal; links to elements with errors, or routed the
		// wrong way, use the red paints.
		Paint fillPaint = new Color(0,150,150);
		Paint hedgePaint = new Color(0,150,150);
	
		Paint successorhedgeWithNoErrorPaint = new Color(0,150,150);
		Paint predecessorhedgeWithNoErrorPaint = new Color(0,150,150);
		
		Paint successorhedgeWithErrorPaint = new Color(150,0,0);
		Paint predecessorhedgeWithErrorPaint = new Color(150,0,0);
		Stroke fillStroke=null;
		int hedgeStrokeSize=1;
		Stroke hedgeStroke = new BasicStroke(hedgeStrokeSize);
		// The link stroke is 2 px wide when this element is hovered and 1 px otherwise.
		if (bIsCurrentlyHovered)
			hedgeStrokeSize = 2;
		else
			if (bIsCurrentlySelected)
				hedgeStrokeSize = 1;
			else
				hedgeStrokeSize = 1;

		hedgeStroke = new BasicStroke(hedgeStrokeSize);
		// Arrowheads are filled with 30% opacity over whatever is already drawn.
		Composite fillComposite=AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.3f);
		Composite hedgeComposite=null;
		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();
		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		// Missing settings give zero heights, so all y anchors collapse toward m_posY.
		int lineHeight = settings!=null ? settings.m_businessLineSize: 0;
		int activityLineHeight = settings!=null ? settings.m_activityLineSize: 0;
		int verticalHeader = settings!=null ? settings.m_verticalHeader: 0;
		
		int taskDisplayMarge = 10;
		// The rectangle height is the line height minus a 10 px margin on each side, enlarged by
		// 1.5 when hovered. Example: a line height of 40 gives 20, or 30 when hovered.
		int rectangleHeight = (bIsCurrentlyHovered) ? (int)(1.5*(lineHeight - 2*taskDisplayMarge)): lineHeight - 2*taskDisplayMarge;

		//Here, the task is on the channel lines and we use other modes (hovered or selected or basic) according to the selection
		float centerY = m_posY+0.5f*lineHeight;
		// The anchor sits a quarter of the rectangle height above the row centre. Example: posY
		// 100, line height 40 and rectangle height 20 give centre 120 and anchor 115.
		int anchorY = (int) (centerY - 0.25*rectangleHeight);
		// Length in pixels of the horizontal stub leaving or entering each element before a link
		// turns vertically.
		int arrowLineWidth= 10;

		// These x values are relative to the chart area starting at dateStart, so verticalHeader
		// is added to every point to move past the header column.
		double xStartCurrent = RvPanelTaskPlanning.getXCoordForDate(m_startDate, dateStart, planningDisplayGranularity.m_displayGranularity, width);
		double xEndCurrent = RvPanelTaskPlanning.getXCoordForDate(m_endDate, dateStart, planningDisplayGranularity.m_displayGranularity, width);

		double arrowHeight = 5;
		double arrowWidth = 5;
		// Links are drawn only when drawing is requested and this exact element is selected;
		// otherwise the method draws nothing.
		if (bDraw && bIsCurrentlySelected)
		{
			//Dessin des successeurs
			for (My4DynElement successor:m_successors )
			{
				// A successor's arrow is red when that successor reports errors.
				if (successor.hasErrors())
					hedgePaint = successorhedgeWithErrorPaint;
				else
					hedgePaint = successorhedgeWithNoErrorPaint;
				// A successor link runs from this element's end to the successor's start, on the
				// successor's own row.
				double xStartSuccesor = RvPanelTaskPlanning.getXCoordForDate(successor.getStartDate(), dateStart,  planningDisplayGranularity.m_displayGranularity, width);
				float centerY2 = successor.getPosY()+0.5f*lineHeight;
				int anchorY2 = (int) (centerY2 - 0.25*rectangleHeight);

				// A positive distance means the successor starts to the right of where this
				// element ends.
				double dist = xStartSuccesor - xEndCurrent;
				if (dist > 0) 
				{
					//line can be drawn in either one direction (normal)
					if (arrowLineWidth*2 < dist)
					{
						// With more than 20 px of room, the route has three parts: a 10 px stub, a
						// vertical drop to the successor row, and an arrow into its start.
						// Example: end x 100 and successor start 150 give stub 100→110, a drop at
						// 110, then an arrow 110→150.
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader + xEndCurrent, anchorY), new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY), new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawArrowLine(g2, new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY2), new Point2d(verticalHeader +xStartSuccesor, anchorY2), arrowWidth, arrowHeight, false, true, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
					}
					else
					{
						// With 20 px or less of room, the route goes halfway down, steps back to
						// 10 px before the successor start, and finishes with a short arrow.
						// Example: end 100 and start 115 give a stub to 110, a mid-height step
						// 110→105, a drop, then an arrow 105→115.
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader + xEndCurrent, anchorY), new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY), new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader +xStartSuccesor-arrowLineWidth, anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xStartSuccesor-arrowLineWidth, anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader +xStartSuccesor-arrowLineWidth, anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawArrowLine(g2, new Point2d(verticalHeader +xStartSuccesor-arrowLineWidth, anchorY2), new Point2d(verticalHeader +xStartSuccesor, anchorY2), arrowWidth, arrowHeight, false, true, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
					}
				}
				else
				{
					//line must be drawn in the loop
					hedgePaint = successorhedgeWithErrorPaint;
					// A successor starting at or before this element's end is always drawn red,
					// whatever its error state, using the same five-part route that doubles back
					// at mid-height.
					RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader + xEndCurrent, anchorY), new Point2d(verticalHeader + xEndCurrent+arrowLineWidth, anchorY), hedgePaint, hedgeStroke, hedgeComposite);
					RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY), new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
					RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xEndCurrent+arrowLineWidth, anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader +xStartSuccesor-arrowLineWidth, anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
					RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xStartSuccesor-arrowLineWidth, anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader +xStartSuccesor-arrowLineWidth, anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
					RvUtilJava2D.drawArrowLine(g2, new Point2d(verticalHeader +xStartSuccesor-arrowLineWidth, anchorY2), new Point2d(verticalHeader +xStartSuccesor, anchorY2), arrowWidth, arrowHeight, false, true, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
				}
			}
			

			// Predecessor links are dashed with 5 px dashes at the current stroke width; the
			// stroke is also set on g2 itself, so the Graphics2D keeps it after this method
			// returns.
			float[] dash1 = { 5.0f };
			BasicStroke dashed = 
			        new BasicStroke(1.0f*hedgeStrokeSize, 
			            BasicStroke.CAP_ROUND, 
			            BasicStroke.JOIN_MITER, 
			            10.0f, dash1, 0.0f);
			 g2.setStroke(dashed);
			 hedgeStroke = dashed;
			 
			//Dessin des predecessors
			for (My4DynElement predecessor:m_predecessor )
			{
				// A predecessor's link is red when that predecessor reports errors.
				if (predecessor.hasErrors())
					hedgePaint = predecessorhedgeWithErrorPaint;
				else
					hedgePaint = predecessorhedgeWithNoErrorPaint;

				// A predecessor link runs from this element's start back to the predecessor's end.
				double xEndPredecessor = RvPanelTaskPlanning.getXCoordForDate(predecessor.getEndDate(), dateStart,  planningDisplayGranularity.m_displayGranularity, width);
				
				float centerY2 = predecessor.getPosY()+0.5f*lineHeight;
				int anchorY2 = (int) (centerY2 - 0.25*rectangleHeight);
				// A negative distance means the predecessor ends to the left of where this element
				// starts.
				double dist = xEndPredecessor - xStartCurrent;

				if (dist < 0) 
				{
					//line can be drawn in either one direction (normal)
					if (arrowLineWidth*2 < -dist)
					{
						// The arrow segment begins at this element's start, with its head flags
						// the reverse of successor links, then drops to the predecessor row and
						// runs left to its end.
						RvUtilJava2D.drawArrowLine(g2, new Point2d(verticalHeader + xStartCurrent, anchorY), new Point2d(verticalHeader+xStartCurrent-arrowLineWidth, anchorY), arrowWidth, arrowHeight, true, false, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY), new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY2), new Point2d(verticalHeader +xEndPredecessor, anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
					}
					else
					{
						// With 20 px or less of room, the route steps through the mid-height line
						// and comes back to the predecessor's end from 10 px to its right.
						RvUtilJava2D.drawArrowLine(g2, new Point2d(verticalHeader + xStartCurrent, anchorY), new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY), arrowWidth, arrowHeight, true, false, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY), new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader +xEndPredecessor+arrowLineWidth, anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xEndPredecessor+arrowLineWidth, anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader +xEndPredecessor+arrowLineWidth, anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xEndPredecessor+arrowLineWidth, anchorY2), new Point2d(verticalHeader +xEndPredecessor, anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
						RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xEndPredecessor+arrowLineWidth, anchorY2), new Point2d(verticalHeader +xEndPredecessor, anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
					}
				}
				else
				{
					//line must be drawn in the loop
					hedgePaint = predecessorhedgeWithErrorPaint;
					// A predecessor ending at or after this element's start is always drawn red,
					// using the mid-height detour route.
					RvUtilJava2D.drawArrowLine(g2, new Point2d(verticalHeader +xStartCurrent, anchorY), new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY), arrowWidth, arrowHeight, true, false, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
					RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY), new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
					RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xStartCurrent-arrowLineWidth, anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader +xEndPredecessor+arrowLineWidth, anchorY+(anchorY2-anchorY)/2), hedgePaint, hedgeStroke, hedgeComposite);
					RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xEndPredecessor+arrowLineWidth, anchorY+(anchorY2-anchorY)/2), new Point2d(verticalHeader +xEndPredecessor+arrowLineWidth, anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
					RvUtilJava2D.drawLine(g2, new Point2d(verticalHeader +xEndPredecessor+arrowLineWidth, anchorY2), new Point2d(verticalHeader +xEndPredecessor, anchorY2), hedgePaint, hedgeStroke, hedgeComposite);
				}
			}
		}
		return (bSomethingIsHovered);
	}
	//--------------------------------------------------------------
	//methode d'affichage graphique du nom de l'element
	//--------------------------------------------------------------
	public boolean drawSelectNameSection(boolean bDraw, Point2f mousePosition, Graphics2D g2D, Calendar dateStart, RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
	{
		// Draws nothing and reports no hover in this class.
		return (false);
	}

	//--------------------------------------------------------------
	//methode d'affichage du graphique pour l'element
	//--------------------------------------------------------------
	public boolean drawSelectGraphicSection(boolean bDraw, Point2f mousePosition, Graphics2D g2D, Calendar dateStart, RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
	{
		// Draws nothing and reports no hover in this class.
		return (false);
	}
	//--------------------------------------------------------------
	//ecriture binaire avec entete
	//--------------------------------------------------------------
	public void exportBinary(CountingDataOutputStream data_out, String mySurveyVersionId, String my4DVersionId, String format, boolean bCopyAttachedData, Path outputDirectory) 
	{
		//convert null to V1.0 and ensure trimming and lowering case
		mySurveyVersionId = (mySurveyVersionId!= null? mySurveyVersionId : "V1.0").trim().toLowerCase();
		// Both ids are normalised before use. Example: " V1.3 " becomes "v1.3", and null becomes
		// "v1.0".
		my4DVersionId = (my4DVersionId!= null? my4DVersionId : "V1.0").trim().toLowerCase();
		
		try 
		{
			// Only v1.2, v1.3 and v1.4 start the header with the 4D version id; for other
			// versions, the header starts with the survey id.
			if (       my4DVersionId.equals("v1.2") 
					|| my4DVersionId.equals("v1.3") 
					|| my4DVersionId.equals("v1.4")
				)
				data_out.writeUTF(my4DVersionId);
			
			// The survey id is always written, followed by an empty additional-info string, which
			// importBinary reads back into "ADDITIONAL INFO".
			data_out.writeUTF(mySurveyVersionId);
			data_out.writeUTF("");
			// The body is written with the normalised 4D version; the format argument is not
			// consulted.
			writeBinary(data_out, my4DVersionId, bCopyAttachedData, outputDirectory);
		} catch (Exception e) 
		{
			// Any failure is only logged at debug level; the method returns normally, and whatever
			// was written before the failure stays in the stream.
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	public void exportBinaryVR(CountingDataOutputStream data_out, String mySurveyVersionId, String my4DVersionId, String format, boolean bCopyAttachedData, Path outputDirectory) 
	{
		//convert null to V1.0 and ensure trimming and lowering case
		mySurveyVersionId = (mySurveyVersionId!= null? mySurveyVersionId : "V1.0").trim().toLowerCase();
		// Same normalisation as exportBinary: null becomes "v1.0", and case and surrounding spaces
		// are removed.
		my4DVersionId = (my4DVersionId!= null? my4DVersionId : "V1.0").trim().toLowerCase();
		
		try 
		{
			// The same version rule as exportBinary decides whether the 4D id comes first.
			if (       my4DVersionId.equals("v1.2") 
					|| my4DVersionId.equals("v1.3") 
					|| my4DVersionId.equals("v1.4")
				)
				data_out.writeUTF(my4DVersionId);

			// Unlike exportBinary, no additional-info string follows, so this output must be read
			// with importBinaryVR rather than importBinary.
			data_out.writeUTF(mySurveyVersionId);
			// writeBinaryVR writes the same byte layout as writeBinary.
			writeBinaryVR(data_out, my4DVersionId, bCopyAttachedData, outputDirectory);
		} catch (Exception e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	
	//--------------------------------------------------------------
	//lecture binaire avec entete
	//--------------------------------------------------------------
	public void importBinary(CountingDataInputStream dis, String format) 
	{
		String mySurveyFormatVersion;
		
		// Collects the header values under named keys so they can be read back after the try
		// block.
		RvConfigurationManager header = new RvConfigurationManager ();
		// reading of the header
		try {
			// The first string is always taken as the 4D version id.
			String my4DFormatVersion = dis.readUTF();
			
			header.setConfigurationItem("MY4D_VERSIONID", my4DFormatVersion);
			
			//reading mySurvey version based on the reading of version.
			if (		my4DFormatVersion.equals("v1.2") 
					||	my4DFormatVersion.equals("v1.3") 
					||	my4DFormatVersion.equals("v1.4")
			   )
				//existing read
				mySurveyFormatVersion = dis.readUTF(); //reading mySurvey
			else
				//i.e. version 1.1 (no mySurvey version id)
				mySurveyFormatVersion = "v1.1";

			// Versions other than v1.2 to v1.4 carry no survey id, so "v1.1" is recorded without
			// reading anything.
			header.setConfigurationItem("MYSURVEY_VERSIONID", mySurveyFormatVersion);
			// The additional-info string is read in every case, matching the empty string that
			// exportBinary always writes.
			header.setConfigurationItem("ADDITIONAL INFO", dis.readUTF()); //reading additional info
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		} 

		// If the header read failed, the items are fetched back here, and a null item becomes
		// "v1.0" in the normalisation below.
		String my4DVersionId = (String)header.getConfigurationItem("MY4D_VERSIONID");
		String mySurveyVersionId = (String)header.getConfigurationItem("MYSURVEY_VERSIONID");

		//convert null to V1.0 and ensure trimming and lowering case
		my4DVersionId = (my4DVersionId!= null? my4DVersionId : "V1.0").trim().toLowerCase();
		mySurveyVersionId = (mySurveyVersionId!= null? mySurveyVersionId : "V1.0").trim().toLowerCase();
		
		try {
			// The body is parsed with the normalised 4D version; a failure is logged and leaves
			// the fields as readBinary left them.
			readBinary(dis, my4DVersionId);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		} 
	}

	/**
	 * Reads the header written by exportBinaryVR, which has no additional info string, then the
	 * body through readBinary.
	 */
	public void importBinaryVR(CountingDataInputStream dis, String format) 
	{
		String my4DVersionId = null;
		try {
			// The comparison runs on the raw string before normalisation, so the id must already
			// be lowercase, as exportBinaryVR writes it.
			my4DVersionId = dis.readUTF();
			if (my4DVersionId.equals("v1.2") || my4DVersionId.equals("v1.3") || my4DVersionId.equals("v1.4"))
				dis.readUTF(); //reading mySurvey
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		//convert null to V1.0 and ensure trimming and lowering case
		my4DVersionId = (my4DVersionId!= null? my4DVersionId : "V1.0").trim().toLowerCase();
		try {
			readBinary(dis, my4DVersionId);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	//--------------------------------------------------------------
	//ecriture binaire
	//--------------------------------------------------------------
	public void writeBinary(DataOutputStream data_out, String versionId,boolean bCopyAttachedData, Path outputDirectory)
	{
		//convert null to V1.0 and ensure trimming and lowering case
		versionId = (versionId!= null? versionId : "V1.0").trim().toLowerCase();
		
		//C0: for all format
		try 
		{
			// Body layout: two booleans, id, name, duration, original duration, type, then four
			// dates. readBinary reads this exact order, so any change here must be mirrored there.
			// The normalised versionId does not alter the layout in this class.
			data_out.writeBoolean(m_bIsMy4Data);
			data_out.writeBoolean(m_bDirty);
			
			//C1 : common to 4DActivity and 4DRessource
			data_out.writeUTF(m_id);
			data_out.writeUTF(m_name);
			// Writes m_duration as stored; it is not recomputed from the dates here, so it holds
			// whatever getDurationMillisecond or the setter last put there.
			data_out.writeLong(m_duration);
			data_out.writeLong(m_originalDuration);
			data_out.writeUTF(m_type);
			// Dates are stored as epoch milliseconds only, so no time zone is saved; readBinary
			// puts the instant into its existing calendars, keeping their zones.
			data_out.writeLong(m_startDate.getTimeInMillis());
			data_out.writeLong(m_endDate.getTimeInMillis());
			data_out.writeLong(m_originalStartDate.getTimeInMillis());
			data_out.writeLong(m_originalEndDate.getTimeInMillis());
		} catch (Exception e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
	
	public void writeBinaryVR(DataOutputStream data_out, String versionId,boolean bCopyAttachedData, Path outputDirectory)
	{
		//convert null to V1.0 and ensure trimming and lowering case
		versionId = (versionId!= null? versionId : "V1.0").trim().toLowerCase();
		
		//C0: for all format
		try 
		{
			// Byte-for-byte the same field order as writeBinary, so readBinary can parse either
			// output.
			data_out.writeBoolean(m_bIsMy4Data);
			data_out.writeBoolean(m_bDirty);
			
			//C1 : common to 4DActivity and 4DRessource
			data_out.writeUTF(m_id);
			data_out.writeUTF(m_name);
			data_out.writeLong(m_duration);
			data_out.writeLong(m_originalDuration);
			data_out.writeUTF(m_type);
			data_out.writeLong(m_startDate.getTimeInMillis());
			data_out.writeLong(m_endDate.getTimeInMillis());
			data_out.writeLong(m_originalStartDate.getTimeInMillis());
			data_out.writeLong(m_originalEndDate.getTimeInMillis());

		} catch (Exception e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}		
	}

	//--------------------------------------------------------------
	//lecture binaire
	//--------------------------------------------------------------
	public void  readBinary(DataInputStream dis, String versionId) 
	{
		// A null stream returns before anything is cleared, leaving the element unchanged.
		if (dis == null)
			return;
		//reset des garbages
		m_successors.clear();
		// The binary body holds no links or children, so after reading, both link lists, the
		// successor strings and the children are empty until the caller rebuilds them.
		m_predecessor.clear();
		m_successorString.clear();
		m_children.clear();
		
		//convert null to V1.0 and ensure trimming and lowering case
		versionId = (versionId!= null? versionId : "V1.0").trim().toLowerCase();

		try
		{
			// Fields are read in the order writeBinary writes them.
			m_bIsMy4Data = dis.readBoolean();
			m_bDirty = dis.readBoolean();
			
			//C1 : common to All
			m_id = dis.readUTF();
			m_name = dis.readUTF();
			// The stored duration is restored, but the next getDurationMillisecond call replaces
			// it with the span between the restored dates.
			m_duration = dis.readLong();
			m_originalDuration = dis.readLong();
			m_type = dis.readUTF();

			// setTimeInMillis changes the existing Calendar objects, so a calendar shared through
			// setStartDate or setEndDate moves as well.
			long valLong = dis.readLong();
			m_startDate.setTimeInMillis(valLong);
			valLong = dis.readLong();
			m_endDate.setTimeInMillis(valLong);
			valLong = dis.readLong();
			m_originalStartDate.setTimeInMillis(valLong);
			valLong = dis.readLong();
			m_originalEndDate.setTimeInMillis(valLong);
		}
		catch (Exception e)
		{
			// On a truncated stream, fields read before the failure keep their new values, and the
			// remaining fields keep their old ones.
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
	
	public int compareTo(My4DynElement element)
	{
		// Orders elements by start instant; Long.compare avoids the overflow that subtracting two
		// millisecond values could cause. Example: a 09:00 start compared with a 10:00 start gives
		// a negative result.
		return (Long.compare(m_startDate.getTimeInMillis(), element.m_startDate.getTimeInMillis()));
	}
	public boolean csvFileWriter(DataOutputStream data_out)
	{
		// Writes nothing and returns false in this class.
		return (false);
	}	
	

	//------------------------------------------------------------------------------------------------------------------------------------
	//--FUNCTION FOR HEURISTIC --------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------------------

	@Reflect
	public String getStartDateString(String format)
	{
		if (m_startDate == null)
			return ("");
		// Formats the start instant with the caller's pattern; a null start date gives an empty
		// string.
		return (RvUtilDate.getDateTimeString(m_startDate.getTime(), format));
	}
	
	@Reflect
	public String getEndDateString(String format)
	{
		if (m_endDate == null)
			return ("");
		// Formats the end instant with the caller's pattern; a null end date gives an empty
		// string.
		return (RvUtilDate.getDateTimeString(m_endDate.getTime(), format));
	}

	/**
	 * Returns the earliest start among direct children only, not grandchildren, and returns the
	 * child's own Calendar object rather than a copy; with no children, it returns this element's
	 * start. Example: children starting on the 3rd, 1st and 2nd give the 1st. On ties, the first
	 * child in the list wins.
	 */
	public Calendar getAllChildrenStartDate()
	{
		if (m_children.size() == 0)
			return (m_startDate);
		
		Calendar minDate = null;
		for (My4DynElement child : m_children)
		{
			if (minDate == null)
				minDate = child.getStartDate();
			else
				if (child.getStartDate().getTime().before(minDate.getTime()))
					minDate = child.getStartDate();
		}
		return (minDate);
	}
	/**
	 * Returns the latest end among direct children, as the child's own Calendar object; with no
	 * children, it returns this element's end. On ties, the first child in the list wins.
	 */
	public Calendar getAllChildrenEndDate()
	{
		if (m_children.size() == 0)
			return (m_endDate);
		
		Calendar maxDate = null;
		for (My4DynElement child : m_children)
		{
			if (maxDate == null)
				maxDate = child.getEndDate();
			else
				if (child.getEndDate().getTime().after(maxDate.getTime()))
					maxDate = child.getEndDate();
		}
		return (maxDate);
	}
	/**
	 * Returns the earliest start among predecessors, as that predecessor's Calendar object, or
	 * this element's start when there are none.
	 */
	public Calendar getAllPredecessorStartDate()
	{
		if (m_predecessor.size() == 0)
			return (m_startDate);
		
		Calendar minDate = null;
		for (My4DynElement child : m_predecessor)
		{
			if (minDate == null)
				minDate = child.getStartDate();
			else
				if (child.getStartDate().getTime().before(minDate.getTime()))
					minDate = child.getStartDate();
		}
		return (minDate);
	}
	/**
	 * Returns the latest end among predecessors, as that predecessor's Calendar object, or this
	 * element's end when there are none.
	 */
	public Calendar getAllPredecessorEndDate()
	{
		if (m_predecessor.size() == 0)
			return (m_endDate);
		
		Calendar maxDate = null;
		for (My4DynElement child : m_predecessor)
		{
			if (maxDate == null)
				maxDate = child.getEndDate();
			else
				if (child.getEndDate().getTime().after(maxDate.getTime()))
					maxDate = child.getEndDate();
		}
		return (maxDate);
	}
	
	public double getAllChildrenDuration()
	{
		Calendar startDate = getAllChildrenStartDate();
		Calendar endDate = getAllChildrenEndDate();
		// Measures the span from the earliest child start to the latest child end in days; with no
		// children, this is this element's own span, and a null date on either side gives 0.
		return ((startDate !=null && endDate != null) ? RvUtilDate.daysBetween(startDate.getTime(), endDate.getTime()) : 0);
								
	}
	/**
	 * Always computes from the dates and ignores m_duration. Milliseconds are truncated to whole
	 * minutes before dividing by 1440. Example: 36 h is 2160 minutes, which gives 1.5 days; 90
	 * seconds counts as one minute, about 0.000694 days.
	 */
	public double getDuration()
	{
		long milsecs1= m_startDate.getTimeInMillis();
		long milsecs2= m_endDate.getTimeInMillis();
		long diff= milsecs2 - milsecs1;
		long dminutes = diff / (60 * 1000);          
		return (dminutes/(double)nbMinutesPerDay);
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------
	//--BACKGROUND CONTEXTUAL MENU ITEMS -----------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		// Returns null when there is no current application state or it has no contextual menu
		// manager.
		RvContextualMenuManager contextualMenuManager = RvAppState.getCurrent()!= null? RvAppState.getCurrent().contextualMenuManager() : null;
		if (contextualMenuManager != null)
		{
			// The menu items come from a method on the manager found by name; if no method matches
			// this event, null is returned instead of a list.
			RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_My4DynElement", contextualMenuManager);
			if (mh.getMethod(contextualMenuManager, e) != null)
			{
				return (List<IRvMenuItem>) mh.invokeMethodWithParameter(e);
			}
			else
				return (null);
		}
		return (null);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	//--POPUP PROVIDER ------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public String getOriginSourceType() {
		// The popup provider reports no origin type, origin name or description for this element.
		return null;
	}

	@Override
	public String getOriginSourceName() {
		return null;
	}

	@Override
	public String getPopupDescription() {
		return null;
	}

	@Override
	public boolean allowsDelete() {
		// Deletion is never offered through the popup for this element.
		return false;
	}
}
