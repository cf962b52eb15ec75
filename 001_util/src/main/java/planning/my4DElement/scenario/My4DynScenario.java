/*
 * Models one planning scenario: a row in the 4D planning view whose children are scenario
 * elements, each tying an animated item to a time span and start placement. Adding or removing
 * children recomputes the scenario's date range from the children, and updateScenario also
 * snapshots that range as the "original" one. The planning panel lays out rows with compile and
 * then draws and hit-tests them through the drawSelect methods, which write hover and selection
 * into a shared selection context. For playback, init resets objects to their start placement and
 * update drives each child by play time, while writeBinary and readBinary keep one field order
 * that both sides must follow. Static helpers scan several scenarios to find elements that share
 * an item or a kinematic and report overlapping moves.
 */
package planning.my4DElement.scenario;

import algo.IRvElement4D;
import algo.IRvState;
import algo.IRvUpdatable;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import event.RvContextMenuEvent;

import io.CountingDataOutputStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import planning.RvMy4D;
import planning.RvMy4DPlanning;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.IRvTopChrono;
import planning.helper.RvTopChrono;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.tasks.My4DTask;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;

import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import java.awt.event.MouseEvent;

/**
 * A scenario row that owns its children through the inherited m_children list and treats every
 * child as a My4DynScenarioElement; many methods cast each child without checking, so only such
 * elements may be added.
 */
public class My4DynScenario extends My4DynElement implements IRvUpdatable,IRvTreeTableComponent
{

    /**
     * Kind of scenario; the constant name is what writeBinary stores for version "v1.4" and what
     * readBinary turns back into a constant with valueOf.
     */
    public static enum ScenarioType
    {
        Scenario_Objet,
        Sequenceur_Camera
    }

    /**
     * Time offset given at construction; it is only stored and shown through getTopChrono, and no
     * date computation in this class reads it.
     */
    private long m_startDeltaTime = 0;

    public long getStartDeltaTime()
    {
        return m_startDeltaTime;
    }

    public void setStartDeltaTime(long startTime)
    {
        m_startDeltaTime = startTime;
    }

    @Reflect
    public String getTopChrono()
    {
        // Plain decimal text of the offset, for example 1500 gives "1500".
        return "" + m_startDeltaTime;
    }


    public void setInitialPosition(Matrices.Mat4f initialPosition)
    {
        m_initialPosition = initialPosition;
    }

    /**
     * Active flag; stateChanged ignores player events while it is false, and type() and the name
     * section show the coactivity icon from it.
     */
    private boolean m_bActif = false;

    public boolean getActifStatut()
    {
        return m_bActif;
    }

    public void setActifStatut(boolean actif)
    {
        m_bActif = actif;
    }

    public void setTopChronoAnchor(IRvTopChrono topChronoAnchor)
    {
        // The anchor type recorded here is 0 for a My4DTask and 1 for anything else, a null anchor
        // included.
        m_topChronoAnchor = topChronoAnchor;
        if(m_topChronoAnchor instanceof My4DTask)
            m_topChronoAnchorType = 0;
        else m_topChronoAnchorType = 1;
        
        // Assigning an anchor refreshes every child and re-snapshots the original dates, so the
        // order matters: children added after this call are not in that snapshot.
        updateScenario();
    }

    public void updateScenario()
    {
        // Each child recomputes itself first, so the range computed next reflects the new anchor.
        if (getChildren() != null)
        {
            for (My4DynElement elt : getChildren())
            {
                My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
                
                scenarioElt.updateScenarioElement();
                
            }
        }
        updateScenarioTime();
        
        // The snapshot copies the Calendar references and the duration just computed, after the
        // range refresh; calling it earlier would store the old range.
        m_originalStartDate = m_startDate;
        m_originalEndDate = m_endDate;
        m_originalDuration = m_duration;
    }

    public void updateScenarioTime()
    {
        // The scenario span runs from the earliest child start to the latest child end, as given
        // by the inherited helpers.
        m_startDate = getAllChildrenStartDate();
        m_endDate = getAllChildrenEndDate();
        // The return value is discarded; the call only has to run after both dates are set.
        getDurationMillisecond();
    }

    public void resetTopChronoAnchor()
    {
        // Without an anchor the scenario and all its children collapse to the current time, and
        // the originals are reset to match.
        m_topChronoAnchor = null;

        m_startDate = Calendar.getInstance();
        m_endDate = Calendar.getInstance();
        getDurationMillisecond();

        m_originalStartDate = m_startDate;
        m_originalEndDate = m_endDate;
        m_originalDuration = m_duration;

        if (getChildren() != null)
        {
            for (My4DynElement elt : getChildren())
            {
                My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;

                // Start and end each get their own Calendar.getInstance, so each child ends up
                // with a span of about zero length starting now.
                scenarioElt.setStartDate(Calendar.getInstance());
                scenarioElt.setEndDate(Calendar.getInstance());
                scenarioElt.getDurationMillisecond();

                scenarioElt.setOriginalStartDate(scenarioElt.getStartDate());
                scenarioElt.setOriginalEndDate(scenarioElt.getEndDate());
                scenarioElt.setOriginalDuration(scenarioElt.getDurationMillisecond());
            }
        }
    }

    @Override
    @Reflect
    public Object getAttributeString(String methodNameWithPossibleStringArgument)
    {
        // A null attribute becomes an empty string rather than "null", so table cells stay blank.
        Object obj = getAttribute(methodNameWithPossibleStringArgument);
        if (obj == null)
        {
            return new String("");
        }
        return obj.toString();
    }

    @Reflect
    public String type()
    {
        // Active is tested before the missing anchor, so an active scenario without an anchor
        // reports the coactivity key, not the volume key.
        if (m_bActif)
        {
            return "ICON_HAS_NO_COACTIVITY";
        }

        if (m_topChronoAnchor == null)
        {
            return "ICON_HAS_NO_VOLUME";
        }

        return "";
    }

    /**
     * Defaults to an object scenario; only readBinary with version "v1.4" or setScenarioType
     * changes it.
     */
    private ScenarioType m_scenarioType = ScenarioType.Scenario_Objet;

    public void setScenarioType (ScenarioType scenarioType)
    {
        m_scenarioType = scenarioType;
    }

    public ScenarioType getScenarioType ()
    {
        return m_scenarioType;
    }

    @Reflect
    public String getTopChronoAnchorName()
    {
        // An empty string stands in for a missing anchor so the table never shows "null".
        return (m_topChronoAnchor != null) ? m_topChronoAnchor.getName() : "";
    }

    @Reflect
    public String getTransformableItemName()
    {
        return "";
    }

    @Reflect
    public String getKinematicName()
    {
        return "";
    }


    public My4DynScenario(RvMy4DPlanning.My4DPlanningSetting planningSettings)
    {
        super(null, planningSettings);
        // The single-argument form has no id or name and sets the inherited initial position to
        // identity instead of taking one.
        m_initialPosition.setIdentity();
    }

    public My4DynScenario(RvMy4DPlanning.My4DPlanningSetting planningSettings, String id, String name, long startTime, Matrices.Mat4f initialPosition)
    {
        // An empty name is replaced by "scenario" plus the id, for example id "3" gives
        // "scenario3"; a null name throws at equals.
        super(null, planningSettings, id, ((name.equals("") ? "scenario" + id : name)));
        m_startDeltaTime = startTime;
        m_initialPosition = initialPosition;

        // Every scenario built this way starts with a fresh top chrono anchored at the current
        // time, so it is anchored from the start and set up with anchor type 1.
        RvTopChrono topChronoAnchor = new RvTopChrono();
        topChronoAnchor.setStartDate(Calendar.getInstance());

        setTopChronoAnchor(topChronoAnchor);
    }

    public void addScenarioElement(My4DynScenarioElement scenarionElement)
    {
        // A child already present is ignored, so adding the same element twice leaves one copy and
        // triggers no refresh.
        if (!m_children.contains(scenarionElement))
        {
            m_children.add(scenarionElement);
            // The new child refreshes before the scenario range is recomputed, so its own dates
            // are current when they are taken into the range.
            scenarionElement.updateScenarioElement();
            updateScenarioTime();
            
        }
    }

    /**
     * As long as at least one element is new, the elements that are not already children are
     * added. After that, every child is refreshed.
     */
    public void addScenarioElements(List<My4DynScenarioElement> scenarionElementList)
    {
        // The whole batch is skipped only when every element is already a child; one new element
        // is enough to refresh all children.
        if (!m_children.containsAll(scenarionElementList))
        {
            for (My4DynScenarioElement newElt : scenarionElementList)
            {
                if (!m_children.contains(newElt))
                    m_children.add(newElt);
            }
            
            if (getChildren() != null)
            {
                for(My4DynElement elt : getChildren())
                {
                    My4DynScenarioElement scenarioElt = (My4DynScenarioElement)elt;
                    scenarioElt.updateScenarioElement();
                }
            }
            updateScenarioTime();
        }
    }

    public void removeScenarioElement(My4DynScenarioElement scenarionElement)
    {
        // Removing an unknown element does nothing; otherwise the range shrinks to the remaining
        // children and ids are renumbered.
        if (m_children.contains(scenarionElement))
        {
            m_children.remove(scenarionElement);
            updateScenarioTime();
            
            updateScenarioEltId();
        }
    }
    
    /**
     * Rewrites each child id as its list position, so after removing the middle of three children
     * the two that remain are "0" and "1".
     */
    private void updateScenarioEltId()
    {
        int index = 0;
        for(My4DynElement child : m_children)
        {
            My4DynScenarioElement scenarioElt = (My4DynScenarioElement)child;
            
            scenarioElt.setId("" + index);
            
            index ++;
        }
    }

    public boolean removeScenarioElement(IRvElement4D animatedObject)
    {
        // Matching is by reference; every element that animates the item is kept but detached from
        // it, and the range is not recomputed.
        boolean bScenarioEltDeleted = false;
        
        for(My4DynElement elt : m_children)
        {
            My4DynScenarioElement scenarioElt = (My4DynScenarioElement)elt;
            
            if (scenarioElt.getTransformableItem() == animatedObject)
            {
                scenarioElt.setTransformableItem(null);
                
                bScenarioEltDeleted = true;
            }
        }
        
        return bScenarioEltDeleted;
    }

    public void removeScenarioElements(ArrayList<My4DynScenarioElement> scenarionElementList)
    {
        // All or nothing: if even one given element is not a child, nothing is removed and the
        // range stays as it is.
        if (m_children.containsAll(scenarionElementList))
        {
            m_children.removeAll(scenarionElementList);
            updateScenarioTime();
        }
    }

    public My4DynScenarioElement getScenarioElementById(String id)
    {
        // Returns the first child whose id equals the given text, or null; ids are list positions
        // once a removal has renumbered them.
        for (My4DynElement scenarioElement : m_children)
        {
            if (scenarioElement.getId().equals(id))
            {
                return (My4DynScenarioElement) scenarioElement;
            }
        }

        return null;
    }

    public My4DynScenarioElement getScenarioElement(int i)
    {
        // Indexes past the end give null instead of throwing, and so does a scenario with no child
        // list.
        if ((m_children == null) || (i >= m_children.size()))
        {
            return null;
        }

        return (My4DynScenarioElement) m_children.get(i);
    }

    @Override
    public boolean compile(int y)
    {
        // Without planning settings no row size is known, so layout is skipped and false tells the
        // caller.
        if (getPlanningSetting() == null)
            return false;
        m_posY = y;

        int yScenarioElement = m_posY + getPlanningSetting().m_businessLineSize;

        for (My4DynElement child : m_children)
        {
            child.compile(yScenarioElement);
            yScenarioElement += getPlanningSetting().m_activityLineSize;
        }

        return true;
    }

    @Override
    public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart,
            RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
    {
        // When bDraw is false the method only hit-tests, using the same geometry, so drawing and
        // picking always agree.
        if (getPlanningSetting() == null)
            return false;

        boolean bSomethingIsHovered = false;
        Color hedgeColor = new Color(100, 100, 100);

        Paint hedgePaint = hedgeColor;
        Paint fillPaint = null;

        Stroke hedgeStroke = new BasicStroke(0.5f);
        Stroke fillStroke = null;

        Composite fillComposite = null;
        Composite hedgeComposite = null;

        AffineTransform t = new AffineTransform();
        t.setToIdentity();

        RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
        int businessLineHeight = settings.m_businessLineSize;
        int activityLineHeight = settings.m_activityLineSize;
        // The vertical header size is used as the width of the name column.
        int taskNamePaneHeight = settings.m_verticalHeader;

        fillPaint = new Color(255, 255, 255);
        // The selected scenario gets a grey background instead of white.
        if (selectionContext.m_selectedMy4DynElt == this)
        {
            fillPaint = (m_bIsMy4Data) ? new Color(200, 200, 200) : new Color(200, 200, 200);
        }

        // The box spans the business line plus one activity line per child; with 30, 20 and three
        // children it is 90 pixels tall.
        if (RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2, new Points.Point2d(0, m_posY), taskNamePaneHeight, businessLineHeight
                + activityLineHeight * m_children.size(), RvAppState.DrawingStyle.FILLED, fillPaint, hedgePaint, fillStroke, hedgeStroke,
                fillComposite, hedgeComposite))
        {
	        bSomethingIsHovered = true;
	        selectionContext.m_hoveredScenarioNode = this;
	        // A hover only becomes a selection on a left button click; other mouse actions just
	        // mark the node as hovered.
	        if ((selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED) && (selectionContext.m_mouseButton == MouseEvent.BUTTON1))
	            selectionContext.m_selectedMy4DynElt = this;

        }

        if (bDraw)
        {
            RvUtilJava2D.drawLine(g2, new Points.Point2d(0, m_posY), new Points.Point2d(width, m_posY), hedgePaint, hedgeStroke, hedgeComposite);
        }

        String businessText = m_name + "";
        
        if (bDraw)
        {
            float height = 0;
            int displayOffset = 0;
            int widthIcone = settings.m_iconeSize;
            int heightIcone = widthIcone;
            String key = "";
            // An icon is drawn for a missing anchor first, else for an active scenario, and either
            // one shifts the name 30 pixels right to leave room.
            if (getTopChronoAnchor() == null)
            {
                key = "IMG_HAS_NO_VOLUME";

                BufferedImage bufVignette = (key != null) ? RvMy4D.getBufferedImage(key) : null;
                if (bufVignette != null)
                {
                    g2.drawImage(bufVignette,
                            0,
                            (int) (m_posY + 0.5 * businessLineHeight - 0.5 * widthIcone),
                            widthIcone,
                            heightIcone, null);
                }

                displayOffset = 30;
            }
            else if(m_bActif)
            {
                key = "IMG_HAS_NO_COACTIVITY";
                BufferedImage bufVignette = (key != null) ? RvMy4D.getBufferedImage(key) : null;
                if (bufVignette != null)
                {
                    g2.drawImage(bufVignette,
                            0,
                            (int) (m_posY + 0.5 * businessLineHeight - 0.5 * widthIcone),
                            widthIcone,
                            heightIcone, null);
                }

                displayOffset = 30;
            }
            Font ft = new Font("Arial", Font.PLAIN, 16);
            // The text height is added to the row middle so the name is centred vertically on the
            // business line.
            height = RvUtilJava2D.getHeightTextLayout(g2, businessText, ft);
            {
                RvUtilJava2D.drawTextLayout(g2, businessText,
                        new Points.Point2d(displayOffset, m_posY + 0.5 * businessLineHeight + 0.5 * height), ft, false, new Color(0, 0, 0),
                        new Color(0, 0, 0), 2.0f, 0.0f, t);
            }
        }

        // Children draw and hit-test their own rows; the result is true if the scenario or any
        // child is under the mouse.
        for (My4DynElement child : m_children)
        {
            if (child.drawSelectNameSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width))
                bSomethingIsHovered = true;
        }

        return bSomethingIsHovered;
    }

    @Override
    public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart,
            RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
    {
        if (getPlanningSetting() == null)
            return false;

        // A scenario without an anchor has no dates to place on the timeline, so neither it nor
        // its children are drawn here.
        if (getTopChronoAnchor() == null)
            return false;

        boolean bSomethingIsHovered = false;
        Color hedgeColor = new Color(100, 100, 100);

        Paint hedgePaint = hedgeColor;

        Stroke hedgeStroke = new BasicStroke(0.5f);

        Composite hedgeComposite = null;

        RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
        int taskNamePaneHeight = settings.m_verticalHeader;

        if (bDraw)
        {
            RvUtilJava2D.drawLine(g2, new Points.Point2d(0, m_posY), new Points.Point2d(width, m_posY), hedgePaint, hedgeStroke, hedgeComposite);
        }

        // The activity bar gets the width left after the name column, and its x coordinates are
        // offset by that column again when drawn.
        if (drawSelectActivity(bDraw, mousePosition, g2, selectionContext, dateStart, planningDisplayGranularity, width
                - taskNamePaneHeight))
        {
            bSomethingIsHovered = true;
	        selectionContext.m_hoveredScenarioNode = this;
	        if ((selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED) && (selectionContext.m_mouseButton == MouseEvent.BUTTON1))
	        {
	            selectionContext.m_selectedMy4DynElt = this;
	        }
        }

        for (My4DynElement child : m_children)
        {
            if (child.drawSelectGraphicSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width))
                bSomethingIsHovered = true;
        }

        return bSomethingIsHovered;
    }

    public boolean drawSelectActivity(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D,
            RvMy4DynScenarioPlanningSelectionContext selectionContext, Calendar dateStart,
            RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, int width)
    {
        if (getPlanningSetting() == null)
            return false;

        // The hovered and selected states come from the shared context filled by the previous
        // pass, not from the current mouse position.
        boolean bIsCurrentlyHovered = (selectionContext.m_hoveredScenarioNode == this) ? true : false;
        boolean bIsCurrentlySelected = (selectionContext.m_selectedMy4DynElt == this) ? true : false;

        RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
        int activityLineHeight = settings.m_activityLineSize;
        int taskNamePaneHeight = settings.m_verticalHeader;

        // A dirty scenario outlines in orange instead of black.
        Color myColor = (m_bDirty) ? new Color(200, 100, 0) : new Color(0, 0, 0);
        Paint hedgePaint = myColor;

        myColor = new Color(0, 0, 0);
        Stroke hedgeStroke = null;
        Stroke marginHedgeStroke = null;
        Stroke fillStroke = null;
        hedgeStroke = new BasicStroke(1f);
        marginHedgeStroke = new BasicStroke(1f);
        // Hover takes precedence over selection, giving strokes of 4 hovered, 2 selected and 1
        // otherwise.
        if (bIsCurrentlyHovered)
        {
            hedgeStroke = new BasicStroke(4f);
            marginHedgeStroke = new BasicStroke(8f);
        }
        else if (bIsCurrentlySelected)
        {
            hedgeStroke = new BasicStroke(2f);
            marginHedgeStroke = new BasicStroke(4f);
        }
        else
        {
            hedgeStroke = new BasicStroke(1f);
            marginHedgeStroke = new BasicStroke(2f);
        }

        Composite fillComposite = null;
        if (bIsCurrentlyHovered || bIsCurrentlySelected)
            fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
        else
            fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

        Composite hedgeComposite = null;

        Paint activityFillPaint = new Color(0, 0, 255);
        Paint marginActivityFillPaint = new Color(0, 0, 100);
        if (m_bIsMy4Data)
        {
            activityFillPaint = (bIsCurrentlyHovered) ? new Color(0, 0, 255) : new Color(0, 0, 200);
            marginActivityFillPaint = (bIsCurrentlyHovered) ? new Color(0, 0, 100) : new Color(0, 0, 100);
        }
        else
        {
            activityFillPaint = (bIsCurrentlyHovered) ? new Color(120, 120, 120) : new Color(100, 100, 100);
            marginActivityFillPaint = (bIsCurrentlyHovered) ? new Color(60, 60, 60) : new Color(50, 50, 50);
        }


        // Errors or a missing anchor paint the bar red, overriding the dirty colour chosen above.
        if(hasErrors()|| getTopChronoAnchor() == null)
        {
            activityFillPaint = (bIsCurrentlyHovered) ? new Color(255,0,0) : new Color(255,0,0);
            hedgePaint = new Color(255,0,0);
        }

        int activityDisplayMarge = 13;
        // The bar keeps a 13 pixel margin above and below; with an activity line of 40 it is 40 -
        // 26 = 14 tall, and 1.5 × 14 = 21 when hovered or selected.
        int rectangleHeight = (bIsCurrentlyHovered || bIsCurrentlySelected) ? (int)(1.5*(activityLineHeight - 2 * activityDisplayMarge)) : activityLineHeight - 2 * activityDisplayMarge;
        float centerY = m_posY + 0.5f * activityLineHeight;
        // The top of the bar is set so the bar is centred on the row; the arrow line is drawn at
        // this top edge.
        int anchorY = (int) (centerY - 0.5*rectangleHeight);
        
        double xVisibilityMin = 0;
        double xVisibilityMax = width;

        double xTaskMin = 0;
        double xTaskMax = 0;
        if (getTopChronoAnchor() != null)
        {
	        // The bar spans the anchor's start and end dates, converted with the panel's
	        // granularity relative to the first visible date.
	        xTaskMin = RvPanelTaskPlanning.getXCoordForDate(getTopChronoAnchor().getStartDate(),
				        dateStart,
				        planningDisplayGranularity.m_displayGranularity,
				        width);
			xTaskMax = RvPanelTaskPlanning.getXCoordForDate(getTopChronoAnchor().getEndDate(),
				        dateStart,
				        planningDisplayGranularity.m_displayGranularity,
				        width);
        }

        // The span is clipped to the visible range 0..width; if the anchor ends before the view or
        // starts after it, the clipped span is negative and nothing is drawn.
        double xMin = Math.max(xTaskMin, xVisibilityMin);
        double xMax = Math.min(xTaskMax, xVisibilityMax);

        boolean bIsHovered = false;
        if ((xMax - xMin) < 0)
        {
            return bIsHovered;
        }

        // Arrow heads are only drawn where the task bound is visible
        boolean bDrawArrowLeft = false;
        if (xMin == xTaskMin)
        {
            bDrawArrowLeft = true;
        }

        boolean bDrawArrowRight = false;
        if (xMax == xTaskMax)
        {
            bDrawArrowRight = true;
        }


        double arrowHeight = 5.0;
        double arrowWidth = 5.0;
        
        
		double trameIndex = -1.0;
		
		if(bDraw)
		{
			RvUtilJava2D.drawArrowLine(g2D,
				            new Points.Point2d(taskNamePaneHeight + xMin, anchorY),
				            new Points.Point2d(taskNamePaneHeight + xMax, anchorY),
				            arrowWidth,
				            arrowHeight,
				            bDrawArrowLeft,
							bDrawArrowRight,
				            hedgePaint,
				            hedgePaint,
				            fillStroke,
				            hedgeStroke,
				            fillComposite,
				            hedgeComposite,
				            trameIndex);
		}
		

        return bIsHovered;
    }

    @Override
    public String getPopupDescription()
    {
        // Builds an HTML tooltip with the name, the children's date range and duration, any
        // successors and the linked anchor.
        String str = "<H3><font color=\"black\">" + m_name + "</H3></font>";
        str += "<p>    Plage temporelle :</p>";
        // Both dates are formatted only when the start exists, since the end is read inside the
        // same check.
        if (getAllChildrenStartDate() != null)
        {
            str += "<p>      - du " + RvUtilDate.getDateTimeString(getAllChildrenStartDate().getTime(), "dd.MM.yyyy HH:mm") + " au "
                    + RvUtilDate.getDateTimeString(getAllChildrenEndDate().getTime(), "dd.MM.yyyy HH:mm") + "</p>";
        }
        str += "<p>      - durée (jours) " + getAllChildrenDuration() + "</p>";

        if (m_successors != null && m_successors.size() > 0)
        {
            str += "<p>    Successeurs :</p>";
            List<String> lst = getSucessorString();
            for (String s : lst)
            {
                str += "<p>      - " + s + "</p>";
            }
        }


        if (m_topChronoAnchor != null)
        {
            str += "<p>    tâche ou TopChrono Ancrage lié(e) :</p>";
            str += "<p>- " + m_topChronoAnchor.getName() + "</p>";
        }

        return str;
    }

    /**
     * Moves the element's item either back to its reference placement (identity) or to the
     * element's start placement; the key is matched ignoring case and any other key, or a missing
     * item, leaves the item untouched.
     */
    private static void placeObjectAtDesiredPosition(@NotNull My4DynScenarioElement elt, @NotNull String placementKey)
    {
        IRvElement4D transformableItem = elt.getTransformableItem();

        if (transformableItem == null)
            return;
        Matrices.Mat4d matFromRefToPlacement = null;
        switch (placementKey.toLowerCase())
        {
        case "reference":
            matFromRefToPlacement = RvMatrixTransformation.createIdentityMatrix();
            break;
        case "start":
            matFromRefToPlacement = elt.getMatFromRefToStartPos_4d();
            break;
        default:
            return;
        }
        if (transformableItem instanceof RvDEItemGroup)
        {
            RvDEItemGroup elem = (RvDEItemGroup)transformableItem;
            // A live move in progress is aborted first, so the placement computed below starts
            // from a settled position.
            if (elem.isMovingLive())
            {
                {
                    elem.abortMoveLive();
                }
            }

            // The item's current offset from its reference is inverted and combined with the
            // reference-to-placement matrix, giving the step from where the item is now to the
            // placement.
            Matrices.Mat4d matFromRefToCurrent = elem.getMatDeltaFromReference();
            Matrices.Mat4d matFromCurrentToRef = RvMatrixTransformation.invert(matFromRefToCurrent);
            Matrices.Mat4d matFromCurrentToPlacement = RvMatrixTransformation.prod(new Matrices.Mat4d[]
            { matFromRefToPlacement, matFromCurrentToRef });
            RvManipulator.applyMatrixFromCurrentPosition(elem, matFromCurrentToPlacement, true);
        }
        else
        {
            // Other items apply the reference-to-placement matrix relative to the reference saved
            // on the element.
            RvConfigurationManager refProps = elt.getInitialReference();
            transformableItem.applyRelativeTransform(matFromRefToPlacement, refProps, false, true, true);
        }
    }

    public void resetObjectToReferencePosition()
    {
        // Each child is sent back to its reference position, which undoes any movement applied by
        // playback.
        for (My4DynElement child : m_children)
        {
            ((My4DynScenarioElement) child).placeObjectAtDesiredPosition("reference");
        }
    }

    public void placeObjectAtStartPosition()
    {
        // Each child is moved to the start of its move; init and the STOP event both rely on this.
        for (My4DynElement child : m_children)
        {
            ((My4DynScenarioElement) child).placeObjectAtDesiredPosition("start");
        }
    }
 
    @Override
    public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
    {
        // The parent's fields come first; readBinary reads in the same order, so any field added
        // here must be added there at the same place.
        super.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
        (versionId != null ? versionId : "V1.0").trim().toLowerCase();
        try
        {

            // Only the original duration is written, not the current one, so edits made after the
            // last updateScenario are not saved.
            data_out.writeLong(m_originalDuration);

            int topChronoAnchorType = 0;
            // A missing anchor is written as type 0 with an empty id. Any other anchor that is not a
            // My4DTask is written as type 1 and cast to RvTopChrono.
            if (m_topChronoAnchor == null || m_topChronoAnchor instanceof My4DTask)
            {
            	topChronoAnchorType = 0;
            	data_out.writeInt(topChronoAnchorType);
            	
                data_out.writeUTF((m_topChronoAnchor != null) ? m_topChronoAnchor.getId() : "");
            }
            else
            {
            	topChronoAnchorType = 1;
            	data_out.writeInt(topChronoAnchorType);
            	
            	RvTopChrono topChronoAnchor = (RvTopChrono) m_topChronoAnchor;
            	topChronoAnchor.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
            }


            // Only the top three rows of the 4×4 matrix are stored, twelve floats; readBinary sets
            // the fourth row back to 0, 0, 0, 1.
            data_out.writeFloat(m_initialPosition.m00);
            data_out.writeFloat(m_initialPosition.m01);
            data_out.writeFloat(m_initialPosition.m02);
            data_out.writeFloat(m_initialPosition.m03);
            
            data_out.writeFloat(m_initialPosition.m10);
            data_out.writeFloat(m_initialPosition.m11);
            data_out.writeFloat(m_initialPosition.m12);
            data_out.writeFloat(m_initialPosition.m13);
            
            data_out.writeFloat(m_initialPosition.m20);
            data_out.writeFloat(m_initialPosition.m21);
            data_out.writeFloat(m_initialPosition.m22);
            data_out.writeFloat(m_initialPosition.m23);

            // The scenario type is only in the stream for version "v1.4"; reader and writer must
            // be given the same version text or the field offsets shift.
            if (versionId.equals("v1.4"))
            {
                data_out.writeUTF(m_scenarioType.toString());
            }

            // The child count precedes the children so the reader knows how many elements to
            // build.
            data_out.writeInt(m_children != null ? m_children.size() : 0);
            if (m_children != null)
            {
                for (My4DynElement child : m_children)
                {
                    child.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
                }
            }
        }

        catch (Exception e)
        {
            Rvlog.logger.error("error in writeBinary");
            Rvlog.logger.error(Rvlog.toString(e));
        }

    }

    @Deprecated
    public void writeBinaryVR_NOT_WORKING_ON_GROUP(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,
            List<IRvElement4D> animatedObjectExportVR, Path outputDirectory)
    {
        // Camera sequencer scenarios write nothing in this export, not even the parent fields.
        if (m_scenarioType == ScenarioType.Sequenceur_Camera)
            return;
        super.writeBinaryVR(data_out, versionId, bCopyAttachedData, outputDirectory);
        (versionId != null ? versionId : "V1.0").trim().toLowerCase();
        try
        {
            // Same twelve-float layout as writeBinary, but without the duration, anchor or type
            // fields.
            data_out.writeFloat(m_initialPosition.m00);
            data_out.writeFloat(m_initialPosition.m01);
            data_out.writeFloat(m_initialPosition.m02);
            data_out.writeFloat(m_initialPosition.m03);
            
            data_out.writeFloat(m_initialPosition.m10);
            data_out.writeFloat(m_initialPosition.m11);
            data_out.writeFloat(m_initialPosition.m12);
            data_out.writeFloat(m_initialPosition.m13);
            
            data_out.writeFloat(m_initialPosition.m20);
            data_out.writeFloat(m_initialPosition.m21);
            data_out.writeFloat(m_initialPosition.m22);
            data_out.writeFloat(m_initialPosition.m23);


            data_out.writeInt(m_children != null ? m_children.size() : 0);

            if (m_children != null)
            {
                for (My4DynElement child : m_children)
                {
                    My4DynScenarioElement elt = (My4DynScenarioElement) child;

                        elt.writeBinaryVR_NOT_WORKING_ON_GROUP(data_out, versionId, bCopyAttachedData, animatedObjectExportVR, outputDirectory);
                }
            }
        }

        catch (Exception e)
        {

        }
    }

    @Override
    public void readBinary(DataInputStream dis, String versionId)
    {
        // The parent reads first; a null stream ends here after the parent has handled it.
        super.readBinary(dis, versionId);
        if (dis == null)
            return;

        try
        {

            m_originalDuration = dis.readLong();

            // Type 0 only keeps the anchor id, which is not resolved to an object here; type 1
            // rebuilds a top chrono from the stream.
            m_topChronoAnchorType = dis.readInt();
            if (m_topChronoAnchorType == 0)
            {
                m_topChronoAnchorId = dis.readUTF();
            }
            else if (m_topChronoAnchorType == 1)
            {
                RvTopChrono topChronoAnchor = new RvTopChrono();
                topChronoAnchor.readBinary(dis, versionId);

                // setTopChronoAnchor runs updateScenario at once, before the children further down
                // the stream have been read.
                setTopChronoAnchor(topChronoAnchor);
            }

            m_initialPosition.m00 = dis.readFloat();
            m_initialPosition.m01 = dis.readFloat();
            m_initialPosition.m02 = dis.readFloat();
            m_initialPosition.m03 = dis.readFloat();
            m_initialPosition.m10 = dis.readFloat();
            m_initialPosition.m11 = dis.readFloat();
            m_initialPosition.m12 = dis.readFloat();
            m_initialPosition.m13 = dis.readFloat();
            m_initialPosition.m20 = dis.readFloat();
            m_initialPosition.m21 = dis.readFloat();
            m_initialPosition.m22 = dis.readFloat();
            m_initialPosition.m23 = dis.readFloat();
            
            m_initialPosition.m30 = 0.0f;
            m_initialPosition.m31 = 0.0f;
            m_initialPosition.m32 = 0.0f;
            m_initialPosition.m33 = 1.0f;

            if (versionId.equals("v1.4"))
            {
                String scenarioTypeS = dis.readUTF();
                // valueOf needs the exact constant name; any other text throws, and the catch
                // below logs it and leaves the remaining fields and children unread.
                m_scenarioType = ScenarioType.valueOf(scenarioTypeS);

            }

            // Each child is built with this scenario as parent and read in turn, so the children
            // are added in the order they were written.
            int nbChildren = dis.readInt();

            for (int i = 0; i < nbChildren; i++)
            {
                My4DynScenarioElement scenarioElt = new My4DynScenarioElement(this);
                scenarioElt.readBinary(dis, versionId);

                m_children.add(scenarioElt);
            }
        }
        catch (Exception e)
        {
            Rvlog.logger.error("error in readBinary");
            Rvlog.logger.error(Rvlog.toString(e));
        }

    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
    {
        // The menu comes from a method named getContextualMenuItems_My4DynScenario, looked up on
        // the application's menu manager by name and called with the event.
        RvContextualMenuManager contextualMenuManager = (RvAppState.getCurrent() != null) ? RvAppState.getCurrent()
                .contextualMenuManager() : null;
        if (contextualMenuManager != null)
        {
            RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_My4DynScenario", contextualMenuManager);
            if (mh.getMethod(contextualMenuManager, e) != null)
            {
                return (List<IRvMenuItem>) mh.invokeMethodWithParameter( e);
            }
        }

        // Null is returned when there is no app state, no menu manager, or no matching method.
        return null;
    }

    @Override
    public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec)
    {
        // Plain playback: no recording stream and no matrix compilation.
        return updateAndRecord_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(startgamePlayDateMilliSec,currentgamePlayDateMilliSec, 
                									  null, false);
    }

    @Deprecated
    public boolean updateAndRecord_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(long startgamePlayDateMilliSec,
            long currentgamePlayDateMilliSec, DataOutputStream data_out, boolean bCompileMatrices)
    {


        // Past the scenario end date, nothing moves and a false marker is written, so a reader of
        // the record can see where it stops.
        if (currentgamePlayDateMilliSec > getEndDate().getTimeInMillis())
        {
            if (data_out != null)
            	try
            	{
            		data_out.writeBoolean(false);
            	}
					catch (IOException e)
					{
		        		Rvlog.logger.error("error in updateAndRecord");
		        		Rvlog.logger.error(Rvlog.toString(e));
					}

            return false;
        }

        // Kinematic hooks of every child are updated before any child moves, so all children see
        // hook state for the same play time.
        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement) child;
            elt.updateKinematicHooks_NOT_WORKING_ON_GROUP(startgamePlayDateMilliSec, currentgamePlayDateMilliSec);
        }


        if (data_out != null)
        	try
        	{
                // Each record starts with a true marker and the elapsed time since the start, for
                // example 120 for start 1000 and current 1120.
                data_out.writeBoolean(true);
                data_out.writeLong(currentgamePlayDateMilliSec - startgamePlayDateMilliSec);
        	}
				catch (IOException e)
				{
		    		Rvlog.logger.error("error in updateAndRecord");
		    		Rvlog.logger.error(Rvlog.toString(e));
				}


        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement) child;
            elt.updateAndRecord_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(startgamePlayDateMilliSec, currentgamePlayDateMilliSec,
                    data_out, bCompileMatrices);
        }

        return true;
    }


    @Deprecated
    public boolean recordScenario_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(CountingDataOutputStream data_out, boolean bCompileMatrices)
    {
    	if(bCompileMatrices)
    	{
    		// With compilation on, children drop previously compiled matrices before the run and
    		// are marked compiled after it.
    		beforeMatrixCompilation();
    	}
    	
    	// Objects are put at their start placement before sampling, so the record starts from a
    	// known state.
    	init();
    	
        boolean bSuccess = false;

        try
        {
            Calendar startDate = getStartDate();
            Calendar endDate = getEndDate();
            long startDate_millis = startDate.getTimeInMillis();
            long endDate_millis = endDate.getTimeInMillis();
            long duration_millis = (endDate_millis - startDate_millis);


            long chrono_ms = 0;
            
            // Count the records sampled every 10 ms over the scenario duration
            int nbRecords = 0;
            boolean bDone = false;

            // The count includes both ends, with the last sample clamped to the end: a 25 ms span
            // gives four records at 0, 10, 20 and 25, a 20 ms span gives three, and a zero span
            // gives one.
            while(!bDone)
            {
            	nbRecords++;
            	if(chrono_ms >= duration_millis)
            	{
            		bDone = true;
            		bSuccess = true;
            	}
            	else
            	{
            		chrono_ms = chrono_ms + 10L;
            		if (chrono_ms >= duration_millis)
            		{
            			chrono_ms = duration_millis;
            		}
            	}
            }

            // Header of the record: start time in milliseconds, then the number of samples that
            // follow.
            if(data_out!=null)
            {
	            data_out.writeLong(startDate_millis);
	            data_out.writeInt(nbRecords);
            }

            for (int iRecord = 0; iRecord < nbRecords; iRecord++)
            {
	            // Recomputes the same times as the counting loop, so the header count matches what
	            // is written.
	            chrono_ms = iRecord * 10L;
	            if (chrono_ms >= duration_millis)
	            {
	                chrono_ms = duration_millis;
	            }
                updateAndRecord_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(startDate_millis, startDate_millis + chrono_ms, data_out, bCompileMatrices);
            }
            
            if(bCompileMatrices)
            {
            	afterMatrixCompilation();
            }

		    // Objects are reset to their start placement after recording so the scene is left as
		    // it was before.
		    init();
		    bSuccess = true;
        }
        catch (Exception e)
        {
    		Rvlog.logger.error("Error while recording scenario : " + Rvlog.toString(e));
    		bSuccess = false;
        }

        return bSuccess;
    }
    
    private void beforeMatrixCompilation()
    {
        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement)child;
            elt.resetCompiledMatrices();
        }
    }

    private void afterMatrixCompilation()
    {
        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement)child;
            elt.setCompiled();
        }
    }


    @Override
    public boolean init()
    {
		Rvlog.logger.error("init");
		// Objects go to their start placement first; then the hook state saved during playback is
		// cleared on each child.
		placeObjectAtStartPosition();

        for (My4DynElement child : m_children)
        {
            My4DynScenarioElement elt = (My4DynScenarioElement)child;
            elt.setParentKinematicHook(null);
            elt.setCurrentParentHook(null);
            elt.setSaveChildMatrixBeforeHooking(null);
            elt.setSaveParentMatrixBeforeHooking(null);
            elt.setSaveChildMatrixAfterHooking(null);
        }
           // Returns false in every case.
           return false;
    }

    @Override
    public String getOriginSourceType()
    {
        return "Scenario";
    }

    @Override
    public void onMediaPlayerClosed(IRvUpdatable scenario)
    {
        
    }

    @Override
    public void stateChanged(IRvState oldState, IRvState newState)
    {
        // Inactive scenarios ignore player events.
        if (!getActifStatut()) return;
        if( newState == IRvState.MediaPlayerAction.PLAY)
        {
            for (My4DynElement child : m_children)
            {
                My4DynScenarioElement elt = (My4DynScenarioElement) child;
                IRvElement4D transformableItem = elt.getTransformableItem();
                if (transformableItem == null) continue;
                // Only items that are RvDEElement can be moved live; other items and items already
                // moving are skipped.
                if (!(transformableItem instanceof RvDEElement)) continue;
                
                RvDEElement elem = (RvDEElement)transformableItem;
                if (elem.isMovingLive()) continue;
                
                // The parameters returned by startMoveLive are handed to the shared manipulator
                // manager.
                RvManipulatorManager.getInstance().setManipParams(elem.startMoveLive());

            }
            return;
        }
        else if( newState == IRvState.MediaPlayerAction.STOP)
        {
            // STOP sends objects back to their start placement; other states do nothing here.
            placeObjectAtStartPosition();
        }
    }
    
    public List<RvMy4DMoveConflictElement> detectMoveConflictForOneScenario(@NotNull List<My4DynScenario> actifScenarios)
    {
    	List<RvMy4DMoveConflictElement> moveConflictList = new ArrayList<>();
    	
    	List<My4DynElement> elts = getChildren();
    	// A scenario without children returns null rather than an empty list.
    	if(RvUtil.isNullOrEmpty(elts)) return null;
    	
    	for(My4DynElement elt : elts)
    	{
    		My4DynScenarioElement myScenarioElt = (My4DynScenarioElement)elt;
    		
    		IRvElement4D item = myScenarioElt.getTransformableItem();
    		
    		// Elements with no item cannot conflict and are skipped.
    		if(item == null) continue;

    		// Gathers every element that moves the same item, compared by reference: this one,
    		// those in the other given scenarios, then the others in this scenario, each added at
    		// most once.
    		List<My4DynScenarioElement> scenarioEltListContainedThisItem = new ArrayList<>();
    		scenarioEltListContainedThisItem.add(myScenarioElt);

    		for(int i = 0; i < actifScenarios.size(); i++)
    		{
    			My4DynScenario actifScenario = actifScenarios.get(i);

    			// This scenario is skipped here because its own other elements are gathered in the
    			// loop after this one.
    			if(actifScenario == this) continue;

    			List<My4DynElement> actifScenarioEls = actifScenario.getChildren();
    			if( RvUtil.isNullOrEmpty(actifScenarioEls)) continue;

    			for(int j = 0 ; j < actifScenarioEls.size(); j++)
    			{
    			    My4DynScenarioElement scenarioElt2 = (My4DynScenarioElement)actifScenarioEls.get(j);
    				if((scenarioElt2.getTransformableItem() == item) && (!scenarioEltListContainedThisItem.contains(scenarioElt2)))
    				{
    					scenarioEltListContainedThisItem.add(scenarioElt2);
    				}
    			}
    		}
    		for(My4DynElement elt2 : elts)
    		{
                My4DynScenarioElement scenarioElt2 = (My4DynScenarioElement)elt2;
    			if(scenarioElt2 == myScenarioElt) continue;
    			if((scenarioElt2.getTransformableItem() == item) &&(!scenarioEltListContainedThisItem.contains(scenarioElt2)))
    			{
    				scenarioEltListContainedThisItem.add(scenarioElt2);
    			}
    		}
    		
    		if(scenarioEltListContainedThisItem != null)
    		{
                // The group is sorted by the elements' natural order before overlaps are checked,
                // since temporalOverlapForScenarioElt takes the sorted list.
                Collections.sort(scenarioEltListContainedThisItem);
        		
        		moveConflictList.addAll(RvMy4DMoveConflictElement.temporalOverlapForScenarioElt(scenarioEltListContainedThisItem));
    		}
	    }
        
	    return moveConflictList;
    }


	/**
	 * Returns the elements whose kinematic is the given one, compared by reference; with
	 * bObtainEntireList false it stops at the first match, giving at most one element, and an
	 * empty list means no scenario uses it.
	 */
	public static List<My4DynScenarioElement> isKinematicUsedInAScenarioElt(My4DynKinematic kinematic,
	                                                                                     @NotNull List<My4DynScenario> scenarioList,
	                                                                                     boolean bObtainEntireList)
	{
		List<My4DynScenarioElement> scenarioEltListContainingKinematic = new ArrayList<>();
		for(My4DynScenario scenario : scenarioList)
		{
			for(My4DynElement elt : scenario.getChildren())
			{
			    My4DynScenarioElement scenarioElt = (My4DynScenarioElement)elt;

			    if(scenarioElt.getKinematic() == kinematic)
				{
					scenarioEltListContainingKinematic.add(scenarioElt);
					if(!bObtainEntireList)
					{
						return scenarioEltListContainingKinematic;
					}
				}
			}
		}

		return scenarioEltListContainingKinematic;
	}

	public static List<RvMy4DMoveConflictElement> detectMoveTransformableItemConflict(
	        @NotNull List<My4DynScenario> scenarioList,
	        @NotNull List<IRvElement4D> animatedObjects)
	{
		// Conflict flags are cleared on every element of every scenario first, so flags from an
		// earlier run do not remain.
		List<RvMy4DMoveConflictElement> moveConfictList = new ArrayList<>();

		for(int i = 0; i < scenarioList.size(); i++)
		{
			My4DynScenario scenario = scenarioList.get(i);
			for(int j = 0; j < scenario.getChildren().size(); j++)
			{
			    My4DynScenarioElement elt = (My4DynScenarioElement)scenario.getChildren().get(j);

				elt.setMoveConflictFlag(false);
			}
		}

		for(IRvElement4D item : animatedObjects)
		{
			List<My4DynScenarioElement> scenarioEltListContainedThisItem = new ArrayList<>();

			for(int i = 0; i < scenarioList.size(); i++)
			{
			    My4DynScenario scenario = scenarioList.get(i);

			    // Scenarios without an anchor are left out of the check, though their flags were
			    // still cleared above.
			    if(scenario.getTopChronoAnchor() != null)
			    {
					for(int j = 0; j < scenario.getChildren().size(); j++)
					{
					    My4DynScenarioElement elt = (My4DynScenarioElement)scenario.getChildren().get(j);
						// Elements are grouped per item by reference; an item no element uses
						// gives an empty group.
						if(elt.getTransformableItem() == item)
						{
							scenarioEltListContainedThisItem.add(elt);
						}
					}
				}
			}

			if(scenarioEltListContainedThisItem != null)
			{
				// Each item's group is sorted before overlaps are checked, and the conflicts of
				// all items are gathered in one list.
				Collections.sort(scenarioEltListContainedThisItem);

				moveConfictList.addAll(RvMy4DMoveConflictElement.temporalOverlapForScenarioElt(scenarioEltListContainedThisItem));
			}
		}
		return moveConfictList;
	}


}
