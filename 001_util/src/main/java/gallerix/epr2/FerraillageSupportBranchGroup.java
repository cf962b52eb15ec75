/*
 * Rebuilds a Java3D overlay of blue line segments for whichever reinforcement element is currently
 * selected, placed just off the plane of its nappe. update() clears every child, then picks the
 * axes and inclusive index ranges that apply to the selection: a bar axis, a whole nappe, or one
 * bar with its neighbours. It then walks the selected couche's histogram peaks and the nappe's
 * segment positions, and addSegment turns each index in range into a line drawn in its own child
 * group. nbPixelsPerUnit separately measures the on-screen scale of the view coordinate system.
 */
package gallerix.epr2;

import app.deitem.RvDEItemHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;

import rv3D.NotNull;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;

public class FerraillageSupportBranchGroup extends BranchGroup
{
    //--------------------------------------//
    static public final int rangeMinAllowed = 50;

    /**
     * Grid steps in descending order, from 1 down to 0.001, each a tenth or a half of the previous
     * one.
     */
    final static public double[] gridUnits = { 1, 0.5, 0.1, 0.05, 0.01, 0.005, 0.001 };
    //--------------------------------------//
    private boolean m_isDisplayable = true;
    public boolean isDisplayable() {return m_isDisplayable;}

    //--------------------------------------//
    private final RvCanvas3D m_canvas;

    //--------------------------------------//
    
    public FerraillageSupportBranchGroup(@NotNull RvCanvas3D canvas) 
    {        
	// These capabilities let children be removed and added while the group is live, which update()
	// and addSegment rely on; detach lets the whole overlay be taken out of the scene.
	setCapability(BranchGroup.ALLOW_DETACH);
	setCapability(BranchGroup.ALLOW_BOUNDS_READ); 
	setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
	setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
	setCapability(BranchGroup.ALLOW_CHILDREN_READ);
	setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

        m_canvas = canvas;
        m_isDisplayable = true;
    }
 
    //--------------------------------------//
    
    public void update()
    {
        // Each update rebuilds from scratch, so without this segments from earlier selections
        // would pile up.
        removeAllChildren(); //ON REFAIT LE TOUT

        FerraillageNappe ferNappe = FerraillageModule.getSelectedElemNappeWhenRelevant();

        Points.Point2i nappeFullRangeU =null, nappeFullRangeV =null;
        if (ferNappe != null)
        {
            int histoSizeU = ferNappe.getTopoGrid().nbCellsX();
            int histoSizeV = ferNappe.getTopoGrid().nbCellsY();
            // A full range covers every cell index inclusively: 10 cells in X give (0, 9).
            nappeFullRangeU = new Points.Point2i(0, histoSizeU-1);
            nappeFullRangeV = new Points.Point2i(0, histoSizeV-1);
            
        }

        FerraillageCouche couche = (ferNappe != null ? ferNappe.getSelectedCouche() : null);


        FerraillageElement ferElem = FerraillageModule.getSelectedElement();


        // Both maps are keyed by axis, so each axis holds at most one range; segment ranges feed
        // the detection drawing and peak ranges feed the local-match drawing.
        Map<RvCartesianSystem.AxisIndex, Points.Point2i> mapAxesAndSegmentRangeToConsider = new HashMap<>();
        Map<RvCartesianSystem.AxisIndex, Points.Point2i> mapAxesAndPicRangeToConsider = new HashMap<>();
        
        if (ferElem instanceof FerraillageAxisBarres)
        {
            FerraillageAxisBarres axisBarres = (FerraillageAxisBarres)ferElem;
            // A bar axis only involves its own axis, over the whole grid; its peak range is
            // recorded only when a couche is selected.
            mapAxesAndSegmentRangeToConsider.put(axisBarres.getAxisIndex(), axisBarres.getAxisIndex() == RvCartesianSystem.AxisIndex.U ? nappeFullRangeU : nappeFullRangeV );
            if (couche != null)
            {
                mapAxesAndPicRangeToConsider.put(axisBarres.getAxisIndex(), axisBarres.getAxisIndex() == RvCartesianSystem.AxisIndex.U ? nappeFullRangeU : nappeFullRangeV);
            }               
                
        }
        else if (ferElem instanceof FerraillageNappe)
        {
            FerraillageNappe nappe = (FerraillageNappe)ferElem;
            // A whole nappe involves both axes, each over its full grid range.
            mapAxesAndSegmentRangeToConsider.put(RvCartesianSystem.AxisIndex.U, nappeFullRangeU);
            mapAxesAndSegmentRangeToConsider.put(RvCartesianSystem.AxisIndex.V, nappeFullRangeV);
            if (couche != null)
            {
                mapAxesAndPicRangeToConsider.put(RvCartesianSystem.AxisIndex.U, nappeFullRangeU);
                mapAxesAndPicRangeToConsider.put(RvCartesianSystem.AxisIndex.V, nappeFullRangeV);
            }
                
        }
        else if (ferElem instanceof FerraillageBarre)
        {
            FerraillageBarre barre = (FerraillageBarre)ferElem;
            
            //FONTCION DE LA BARRE      
            if (ferNappe != null)
            {
                // A single bar limits drawing to its neighbourhood, on the axis of its parent,
                // rather than the full grid.
                Points.Point2i segmentRange = ferNappe.getSegmentsNeighborRange(barre);
                mapAxesAndSegmentRangeToConsider.put(barre.getParent().getAxisIndex(), segmentRange);
            }
            
            if (couche != null)
            {
                Points.Point2i picRange = couche.getHistoPicNeighborRange(barre);
                mapAxesAndPicRangeToConsider.put(barre.getParent().getAxisIndex(), picRange);
            }
        }
        
        // Local-match segments come from the couche and are drawn weak, while the detection pass
        // below draws strong lines.
        if (FerraillageModule.getPanelElement().isAsBuiltLocalMatchShown() && couche != null) {
            for(Map.Entry<RvCartesianSystem.AxisIndex, Points.Point2i> entry : mapAxesAndPicRangeToConsider.entrySet()) {
                final RvCartesianSystem.AxisIndex axisInd = entry.getKey();
                final Points.Point2i range = entry.getValue();
                Consumer<Integer> actionOnPicIndex = (Integer picInd) ->
                {
                    // Ranges are inclusive at both ends: range (3, 5) draws indices 3, 4 and 5 and
                    // skips every other one.
                    if (picInd < range.x || picInd > range.y) {return ;}
                    addSegment(couche.getSegmentCoordinates(axisInd, picInd), false);
                };
                couche.forAllHistoPic(axisInd, actionOnPicIndex);
            }
        }
        
        
        if (FerraillageModule.getPanelElement().isAsBuiltDetectionShown() && ferNappe != null)
        {
            for(Map.Entry<RvCartesianSystem.AxisIndex, Points.Point2i> entry : mapAxesAndSegmentRangeToConsider.entrySet()) {
                final RvCartesianSystem.AxisIndex axisInd = entry.getKey();
                final Points.Point2i range = entry.getValue();
                Consumer<Integer> actionOnPicIndex = (Integer picInd) ->
                {
                    if (picInd < range.x || picInd > range.y) {return ;}
                    // Segment positions are nappe grid indices, so the nappe gives the coordinates.
                    addSegment(ferNappe.getSegmentCoordinates(axisInd, picInd), true);
                };
                ferNappe.forAllSegmentPositions(axisInd,actionOnPicIndex);
            }
        }

    }
    //--------------------------------------//
    private void addSegment(@NotNull final Pair<Points.Point3d, Points.Point3d> segment, boolean bStrong)
    {
        // The nappe is looked up again here rather than passed in; with no selected nappe, nothing
        // is drawn.
        final FerraillageNappe ferNappe = FerraillageModule.getSelectedElemNappeWhenRelevant();
        if (ferNappe == null) {return;}

        final int i = FerraillageModule.getNappeIndex(ferNappe);
        final float offsetZ = 5f;
        // The sign depends on the nappe index: index 1 lifts the segment 5 units along the nappe's
        // Z axis, and any other index moves it 5 units the opposite way.
        final float offset = offsetZ * ( i == 1 ? 1 : -1);

        final RvCartesianSystem nappeCart = ferNappe.getCartesianSystem();
        final Vectors.Vector3d axisZ = nappeCart.axisZ_double();

        final List<Points.Point3d> vertices = new ArrayList<Points.Point3d>();
        // Both endpoints get the same offset, so the segment stays parallel to the original.
        vertices.add( RvUtilGeom.additionne((Point3)segment.getKey(), axisZ, offset)     );
        vertices.add( RvUtilGeom.additionne((Point3)segment.getValue(), axisZ, offset)); 

        // Builds a blue line shape from the two shifted endpoints, passing bStrong through; a null
        // shape adds nothing.
        final Shape3D shp = RvDEItemHelper.getShapeLinesAsLineArray(vertices, 0.0, 0.0, 0.0, Color.blue, "", false, false, 0.0f, false, m_canvas, bStrong,false,false,"");
        if (shp != null)
        {
            // Each segment gets its own detachable group, so it can be removed on its own from the
            // scene graph.
            final BranchGroup bg = new BranchGroup();
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            bg.addChild(shp);
            addChild(bg);
        }
    }

    /**
     * Projects the view system's origin and the point one unit along its X axis onto the screen,
     * and returns the pixel distance between them. It returns 0 when there is no view system.
     */
    public double nbPixelsPerUnit(@NotNull RvCanvas3D canvas, double unit)
    {
	RvCartesianSystem viewCartesian = FerraillagePanelContext.getViewCartesianSystem();
	if (viewCartesian == null) return 0.0;
	Points.Point2d P1pix = canvas.get3DTo2DPoint(viewCartesian.localToGlobal(0f, 0f, 0f));
	Points.Point2d P2pix = canvas.get3DTo2DPoint(viewCartesian.localToGlobal(unit, 0.0, 0.0));
	return RvUtilGeom.distance(P1pix, P2pix);
    }

    public RvConfigurationManager getPickedPoint(@NotNull RvCanvas3D canvas, int mousePosX, int mousePosY)
    {
        Rvlog.errors("FerraillageSupportBranchGroup getPickedPoint TODO");
	RvConfigurationManager mgr = new RvConfigurationManager();
	mgr.setConfigurationItem("FOUND POINT", Boolean.valueOf(false));
	return mgr;
    }

}
