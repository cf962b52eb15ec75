package orys.object;

import app.appstate.RvAppState;
import app.deitem.RvDEItemHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import orys.orga.RvDUS;
import tuples.Points;
import util.gen.RvUtil;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;

public class RvHoleItem extends RvElementGCItem
{
    // Pour le builder 3D
    private RvGenericCylinderItem   m_theoricCylinder = null;
    private RvGenericBoxItem            m_theoricBox = null;
    /**
     * Calculated contours may be set to null, and every drawing path checks for that before use.
     */
    private List<Points.Point3f>           m_calculatedVerticesFront = new ArrayList<>();
    private List<Points.Point3f>           m_calculatedVerticesBack = new ArrayList<>();
    private List<Points.Point3f>           m_calculatedCircleFront = new ArrayList<>();
    private List<Points.Point3f>           m_calculatedCircleBack = new ArrayList<>();
    
    /**
     * Builds the 3D shapes of a cylindrical hole into bg: the theoretical cylinder, the front and
     * back circles as outlines and filled caps, the side quads between them and the vertex points.
     * Returns whether anything was added.
     */
    public boolean		addShapeToBranchGroup_VIEW3D_Fourreau(BranchGroup bg,
                                        RvCanvas3D canvas,
                                        boolean              bDrawTheoric,
                                        boolean              bDrawVertices,
                                        boolean              bDrawOutlines,
                                        boolean              bDrawSides,
                                        boolean              bForceAsNotSelectedOrHovered,
                                        boolean              bForceAsStandardBehavior,
                                        boolean              bAllowSemiTransparency,
                                        int                  nbCurrentlyDisplayedTriangles )
    {
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null)
            drawingType = canvas.panel().frameType();

        String      paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant() == 1) paramDrawStyle = "CALCULATED COMPLIANT";

        boolean     isSelected = (bForceAsNotSelectedOrHovered ? false : belongsToCurrentSelection());
        boolean     isHovered = (bForceAsNotSelectedOrHovered ? false : isHoveredOrBelongsToHoveredAssembly());

        // canvas.panel() is dereferenced here without the null guard used above, so canvas must be
        // non-null unless bForceAsStandardBehavior is set.
        String      behaviorType = (bForceAsStandardBehavior ? "" : getBehaviorType(canvas.panel()));

        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) status = RvAppState.ElementStatus.SELECTED;
        else if (isHovered) status = RvAppState.ElementStatus.HOVERED;


        // Becomes true as soon as any child is added to bg, and is returned so the caller knows
        // whether anything was drawn.
        boolean         bSomethingWasDone = false;
        if (bDrawTheoric && m_theoricCylinder != null)
            {
        RvDEItemShapeManager	mgrShapeBG = m_theoricCylinder.createAndFillShapeManager(canvas, this);
        BranchGroup         cylShp = mgrShapeBG.itemBranchGroup;
        if (cylShp != null)
            {
            cylShp.setUserData( this  );		// Assure qu'on pourra remonter jusqu'à l'objet
            bg.addChild( cylShp );
            bSomethingWasDone = true;
            }
            }

        // Measured geometry is drawn only when real data is available. The theoretical shape above
        // does not depend on it.
        if (m_realDataAvailable)
            {
            // The color always comes from the UNSELECTED status. Selection and hover reach the
            // helpers through isSelected, isHovered and the appearance status, not through this
            // color.
            final Color col = RvDisplay3DManager.getColor( RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, false, paramDrawStyle, null, canvas) );
                    
            if (m_calculatedCircleFront != null)
                {
                if (bDrawOutlines)
                    {
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleFront, col, paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
                    bSomethingWasDone = true;
                    }
                
                // Outlines are drawn for any non-null list, but a filled cap needs at least 3
                // points to form a polygon.
                if (m_calculatedCircleFront.size() >= 3)
                    {
                    Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, col, canvas, bAllowSemiTransparency);
                    GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedCircleFront, 0.0,0.0,0.0, false);
                    Shape3D             shp = new Shape3D();
                    shp.setCapability(12);
                    // User data on every shape lets a pick on the cap lead back to this item.
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild( shp );
                    bSomethingWasDone = true;
                    }
                }
            if (m_calculatedCircleBack != null)
                {
                if (bDrawOutlines)
                    {
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleBack, col, paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
                    bSomethingWasDone = true;
                    }

                if (m_calculatedCircleBack.size() >= 3)
                    {
                    Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, col, canvas, bAllowSemiTransparency);
                    // The back cap passes true as the last triangulation flag and the front cap
                    // passes false. Keep that pairing if either cap changes.
                    GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedCircleBack, 0.0,0.0,0.0, true);
                    Shape3D             shp = new Shape3D();
                    shp.setCapability(12);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild( shp );
                    bSomethingWasDone = true;
                    }
                }
            
            // Side faces are built only when both caps are drawable. Each side is the quad
            // front[i], front[i+1], back[i+1], back[i], and the last index wraps to 0. With 4
            // points and i=3 the quad is front 3, front 0, back 0, back 3. Both back indices use
            // the front size, so the back circle must hold at least as many points as the front
            // one, or get() throws.
            if (bDrawSides && m_calculatedCircleFront != null && m_calculatedCircleFront.size() >= 3 && m_calculatedCircleBack != null && m_calculatedCircleBack.size() >= 3)
                {
                for (int i=0; i<m_calculatedCircleFront.size(); i++)
                    {
                    ArrayList<Points.Point3f>  lstSide = new ArrayList<>();
                    lstSide.add(m_calculatedCircleFront.get(i));
                    lstSide.add(m_calculatedCircleFront.get((i+1)%m_calculatedCircleFront.size()));
                    lstSide.add(m_calculatedCircleBack.get((i+1)%m_calculatedCircleFront.size()));
                    lstSide.add(m_calculatedCircleBack.get(i));
                    
                    Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, "SURFACE", behaviorType, false, null, Color.WHITE, canvas, bAllowSemiTransparency);
                    GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(lstSide);
                    Shape3D             shp = new Shape3D();
                    shp.setCapability(12);
                    // Every side quad carries this item as user data so that picking a side finds
                    // the owner.
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild( shp );
                    }
                bSomethingWasDone = true;
                }

            
            if (m_calculatedVerticesFront != null && bDrawVertices)
                {
                RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesFront,col, selectedVertexIndex(), "", isPickable(), true, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
                }
            if (m_calculatedVerticesBack != null && bDrawVertices)
                {
                RvDEItemHelper.createVerticesAsPoints(bg, m_calculatedVerticesBack,col, selectedVertexIndex(), "", isPickable(), true, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
                }
            }
        return bSomethingWasDone;
    }
    
    /**
     * Builds the 3D shapes of a box-shaped hole into bg: the theoretical box, the front and back
     * vertex contours as outlines and filled faces, and the side quads between them. Returns
     * whether anything was added.
     */
    public boolean		addShapeToBranchGroup_VIEW3D_Tremie(BranchGroup bg,
                                        RvCanvas3D canvas,
                                        boolean              bDrawTheoric,
                                        boolean              bDrawVertices,
                                        boolean              bDrawOutlines,
                                        boolean              bDrawSides,
                                        boolean              bForceAsNotSelectedOrHovered,
                                        boolean              bForceAsStandardBehavior,
                                        boolean              bAllowSemiTransparency,
                                        int                  nbCurrentlyDisplayedTriangles )
    {
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null)
            drawingType = canvas.panel().frameType();

        String      paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant() == 1) paramDrawStyle = "CALCULATED COMPLIANT";

        boolean     isSelected = (bForceAsNotSelectedOrHovered ? false : belongsToCurrentSelection());
        boolean     isHovered = (bForceAsNotSelectedOrHovered ? false : isHoveredOrBelongsToHoveredAssembly());

        // canvas must be non-null here unless bForceAsStandardBehavior is set, because
        // canvas.panel() is called without a guard.
        String      behaviorType = (bForceAsStandardBehavior ? "" : getBehaviorType(canvas.panel()));

        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) status = RvAppState.ElementStatus.SELECTED;
        else if (isHovered) status = RvAppState.ElementStatus.HOVERED;
        
        
        // Returned to the caller: true once any child has been added to bg.
        boolean         bSomethingWasDone = false;
        if (bDrawTheoric && m_theoricBox != null)
            {
        RvDEItemShapeManager	mgrShapeBG = m_theoricBox.createAndFillShapeManager(canvas, this);
        BranchGroup         boxShp = mgrShapeBG.itemBranchGroup;
        if (boxShp != null)
            {
            boxShp.setUserData( this  );		// Assure qu'on pourra remonter jusqu'à l'objet
            bg.addChild( boxShp );
            bSomethingWasDone = true;
            }
            }

        if (m_realDataAvailable)
            {
            // The color always comes from the UNSELECTED status. Selection and hover are passed
            // separately to the helpers and the appearance.
            final Color col = RvDisplay3DManager.getColor( RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, false, paramDrawStyle, null, canvas) );
                    
            if (bDrawOutlines && m_calculatedVerticesFront != null)
                {
                RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesFront, col, paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
                }

            // A filled face needs at least 3 vertices. The outline above is drawn even with fewer.
            if (m_calculatedVerticesFront != null && m_calculatedVerticesFront.size() >= 3)
                {
                Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, col, canvas, bAllowSemiTransparency);
                GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedVerticesFront, 0.0,0.0,0.0, false);
                Shape3D             shp = new Shape3D();
                shp.setCapability(12);
                shp.setUserData(this);
                shp.setPickable(isPickable());
                shp.setAppearance(app1);
                shp.setGeometry(ga);
                bg.addChild( shp );
                bSomethingWasDone = true;
                }

            
            if (bDrawOutlines && m_calculatedVerticesBack != null)
                {
                RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesBack, col, paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
                }
            if (m_calculatedVerticesBack != null && m_calculatedVerticesBack.size() >= 3)
                {
                Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, col, canvas, bAllowSemiTransparency);
                // The back face passes true as the last triangulation flag and the front face
                // passes false. Keep that pairing when editing either face.
                GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedVerticesBack, 0.0,0.0,0.0, true);
                Shape3D             shp = new Shape3D();
                shp.setCapability(12);
                shp.setUserData(this);
                shp.setPickable(isPickable());
                shp.setAppearance(app1);
                shp.setGeometry(ga);
                bg.addChild( shp );
                bSomethingWasDone = true;
                }

            
            if (bDrawSides && m_calculatedVerticesFront != null && m_calculatedVerticesFront.size() >= 3 && m_calculatedVerticesBack != null && m_calculatedVerticesBack.size() >= 3)
                {
                // Each side quad is front[i], front[i+1], back[i+1], back[i], with each index
                // wrapping on its own list's size. With 4 vertices and i=3 that is front 3, front
                // 0, back 0, back 3. The loop runs over the front size, so the back list must not
                // be shorter than the front one.
                for (int i=0; i<m_calculatedVerticesFront.size(); i++)
                    {
                    ArrayList<Points.Point3f>  lstSide = new ArrayList<>();
                    lstSide.add(m_calculatedVerticesFront.get(i));
                    lstSide.add(m_calculatedVerticesFront.get((i+1)%m_calculatedVerticesFront.size()));
                    lstSide.add(m_calculatedVerticesBack.get((i+1)%m_calculatedVerticesBack.size()));
                    lstSide.add(m_calculatedVerticesBack.get(i));
                    
                    Appearance          app1 = RvCanvas3D.getAppearanceInstance(status, "SURFACE", behaviorType, false, null, Color.WHITE, canvas, bAllowSemiTransparency);
                    GeometryArray       ga = RvGeometryManager.getTriangulatedPolygon(lstSide);
                    Shape3D             shp = new Shape3D();
                    shp.setCapability(12);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild( shp );
                    }

                bSomethingWasDone = true;
                }
            }
        return bSomethingWasDone;
        }

    /**
     * Draws one side of a box-shaped hole for the control panel. With displayMode 2 both sides are
     * drawn and the whole item decides compliance. Any other mode draws the iSide face only and
     * checks compliance for that side.
     */
    private void addShapeManager_controlPanel_Tremie(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode)
        {
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null)
            drawingType = canvas.panel().frameType();

        String      paramDrawStyle = "CALCULATED NOT COMPLIANT";
        // Mode 2 judges compliance on the whole item. Every other mode judges it on iSide alone.
        switch (displayMode)
            {
            case 2 : if (isAllCompliant()==1) paramDrawStyle = "CALCULATED COMPLIANT"; break;
            default : if (isAllCompliant(iSide)==1) paramDrawStyle = "CALCULATED COMPLIANT"; break;
            }

        boolean     isSelected = belongsToCurrentSelection();
        boolean     isHovered = isHoveredOrBelongsToHoveredAssembly();
        
        boolean     bDisplayBothSides = false;
        int         selectedVertexIndex = -1;

        // Mode 2 : both sides are displayed, no vertex selection
        switch (displayMode)
            {
            case 2 : bDisplayBothSides = true; selectedVertexIndex = -1; break;
            default : selectedVertexIndex = selectedVertexIndex(); break;
            }
        
        
        List<Points.Point3f>    calculatedVerticesSide = null;
        int              sign = 1;
        List<Points.Point3f>    calculatedVerticesOpposite = null;
        int              signOpposite = -1;
        // iSide 1 selects the front vertices with sign -1. Any other value selects the back with
        // sign +1. The opposite face always takes the other list and the negated sign.
        switch (iSide)
            {
            case 1 : calculatedVerticesSide = m_calculatedVerticesFront; sign = -1; calculatedVerticesOpposite = m_calculatedVerticesBack; signOpposite = -sign; break;
            default: calculatedVerticesSide = m_calculatedVerticesBack; sign = 1; calculatedVerticesOpposite = m_calculatedVerticesFront; signOpposite = -sign; break;
            }
        
        
        // canvas must be non-null here, because this call is not guarded like the frame type
        // lookup above.
        String              behaviorType = getBehaviorType(canvas.panel());
        if (RvDUS.displayTheoric)
            {
            if (displayMode == 2)
                {
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                // When selected or hovered, the selected contour style is used and the flag asks
                // the helper to draw it only in that state.
                if (isSelected || isHovered) {drawStyle = "THEORIC CONTOUR+SELECTED"; bOnlyIfSelectedOrHovered=true;}

                ArrayList<Points.Point3f>  theoricVertices = new ArrayList<>();
                // A new Point3f is created for every corner because localToGlobal writes into P
                // and each list keeps the instance it was given.
                Points.Point3f     P = new Points.Point3f();
                // The rectangle lies in the plane N = -sign*LengthN/2 and spans half the length on
                // U and on V. With LengthU=2, LengthV=1, LengthN=0.4 and sign=-1, the corners are
                // (-1,-0.5,0.2), (1,-0.5,0.2), (1,0.5,0.2) and (-1,0.5,0.2) in local coordinates,
                // then mapped to global.
                m_theoricCartesian.localToGlobal( sign*0.5*m_theoricLengthU    ,        -0.5*m_theoricLengthV   ,       -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -sign*0.5*m_theoricLengthU    ,       -0.5*m_theoricLengthV   ,        -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -sign*0.5*m_theoricLengthU    ,       0.5*m_theoricLengthV   ,       -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( sign*0.5*m_theoricLengthU    ,        0.5*m_theoricLengthV   ,      -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, getBasisColor(), drawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);

                List<Points.Point3f>  theoricVerticesOpposite = new ArrayList<>();
                P = new Points.Point3f();
                // The opposite face uses signOpposite, which is always -sign, so N moves to the
                // other half-thickness and U is mirrored.
                m_theoricCartesian.localToGlobal( signOpposite*0.5*m_theoricLengthU    ,        -0.5*m_theoricLengthV   ,       -signOpposite*m_theoricLengthN/2.0 , P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -signOpposite*0.5*m_theoricLengthU    ,       -0.5*m_theoricLengthV   ,        -signOpposite*m_theoricLengthN/2.0 , P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -signOpposite*0.5*m_theoricLengthU    ,       0.5*m_theoricLengthV   ,       -signOpposite*m_theoricLengthN/2.0 , P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( signOpposite*0.5*m_theoricLengthU    ,        0.5*m_theoricLengthV   ,      -signOpposite*m_theoricLengthN/2.0 , P);
                theoricVerticesOpposite.add(P);
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVerticesOpposite, getBasisColor(), drawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);

                // Joins corner i of one theoretical face to corner i of the other, for each of the
                // 4 corners.
                for (int i=0;i<4; i++)
                    {
                    List<Points.Point3f>  segment = new ArrayList<>();
                    segment.add(theoricVertices.get(i));
                    segment.add(theoricVerticesOpposite.get(i));
                    RvDEItemHelper.createLinesAsLineArray(bg, segment, getBasisColor(), drawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);
                    }
                }
            else
                {
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                if (isSelected || isHovered) {drawStyle = "THEORIC CONTOUR+SELECTED"; bOnlyIfSelectedOrHovered=true;}

                ArrayList<Points.Point3f>  theoricVertices = new ArrayList<>();
                Points.Point3f     P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( sign*0.5*m_theoricLengthU    ,        -0.5*m_theoricLengthV   ,       -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -sign*0.5*m_theoricLengthU    ,       -0.5*m_theoricLengthV   ,        -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( -sign*0.5*m_theoricLengthU    ,       0.5*m_theoricLengthV   ,       -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal( sign*0.5*m_theoricLengthU    ,        0.5*m_theoricLengthV   ,      -sign*m_theoricLengthN/2.0 , P);
                theoricVertices.add(P);
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, getBasisColor(), drawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);


                if (bDisplayBothSides)
                    {
                    List<Points.Point3f>  theoricVerticesOpposite = new ArrayList<>();
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal( signOpposite*0.5*m_theoricLengthU    ,        -0.5*m_theoricLengthV   ,       -signOpposite*m_theoricLengthN/2.0 , P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal( -signOpposite*0.5*m_theoricLengthU    ,       -0.5*m_theoricLengthV   ,        -signOpposite*m_theoricLengthN/2.0 , P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal( -signOpposite*0.5*m_theoricLengthU    ,       0.5*m_theoricLengthV   ,       -signOpposite*m_theoricLengthN/2.0 , P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal( signOpposite*0.5*m_theoricLengthU    ,        0.5*m_theoricLengthV   ,      -signOpposite*m_theoricLengthN/2.0 , P);
                    theoricVerticesOpposite.add(P);
                    RvDEItemHelper.createLinesAsLineArray(bg, theoricVerticesOpposite, getBasisColor(), drawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);

                    }
                }
            }
        // The calculated face is drawn as an outline plus a pickable surface. A null or empty list
        // draws nothing.
        if (!RvUtil.isNullOrEmpty(calculatedVerticesSide))
            {
            RvDEItemHelper.createLinesAsLineArray(bg, calculatedVerticesSide, getBasisColor(), paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
            RvDEItemHelper.createSurface(bg, calculatedVerticesSide, getBasisColor(), "SURFACE", isPickable(), false, canvas, isSelected, isHovered, false, behaviorType);
            }
        // The opposite calculated face is added only in mode 2, where both sides are shown.
        if (displayMode == 2 && !RvUtil.isNullOrEmpty(calculatedVerticesOpposite))
            {
            RvDEItemHelper.createLinesAsLineArray(bg, calculatedVerticesOpposite, getBasisColor(), paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, false, behaviorType);
            RvDEItemHelper.createSurface(bg, calculatedVerticesOpposite, getBasisColor(), "SURFACE", isPickable(), false, canvas, isSelected, isHovered, false, behaviorType);
            }
        }
}
