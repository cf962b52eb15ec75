/*
 * Collects the outcome of one pick on a 3D canvas so editors can read it after the pickers have
 * run: the picked world point, the pick infos, the picked objects and any magnetized point. Each
 * magnetize method first checks its inputs and the current target. It then hands the points to
 * RvCanvas3DHelper, together with this manager, the canvas, the eye position and the pixel
 * threshold. reset clears nearly all state, and set copies another manager's state over this one
 * after a reset; the copy is shallow. The static overlay drawer marks a magnetized point with
 * rings whose size and colour follow the magnet type.
 */
package util.picking;

import app.de.RvDEElement;
import app.deitem.RvDEItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import object.misc.RvPovItem;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.gen.RvUtil;
import util.graphics.RvUtilJava2D;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/** Holds the picking results handed over by the pickers to the editors, and handles the magnetization
 *  of the picked point onto points, segments, infinite lines and polylines
 *  (through RvCanvas3DHelper.magnetizePoint(...) and RvCanvas3DHelper.magnetizePointOnInfiniteLine(...)).
 */
public class RvPickingManager
{
   /**
    * True exactly when the picked point is non-null; isContributingPoint builds on this check.
    */
   public boolean foundPoint()
   {
      if ( pickedPointInCommonSystem != null )
         return true;
      else
         return false;
   }

   /**
    * drawOverlayMagnetizedPoint switches on these values; any other string falls to its grey
    * default ring.
    */
   public static final String MAGNET_TYPE_POINT = "POINT" ;
   public static final String MAGNET_TYPE_EDGE  = "EDGE" ;
   public static final String MAGNET_TYPE_LINE  = "LINE" ;

   /**
    * Ring sizes passed to RvUtilJava2D.drawCircleVertex. A POINT marker draws both, the 12 ring
    * first and then the 9 ring over it; the other types draw only the 9 ring.
    */
   private static final int CIRCLE_SIZE_1 = 9 ;
   private static final int CIRCLE_SIZE_2 = 12 ;
   private static final Color COLOR_MAGNET_TYPE_UNKNOWN = Color.GRAY ;
   /**
    * The edge colour (0,180,0) is a darker green than Color.green, so the inner ring of a POINT
    * marker stands apart from its outer ring.
    */
   private static final Color COLOR_MAGNET_TYPE_EDGE    = new Color(  0, 180, 0 ) ;
   private static final Color COLOR_MAGNET_TYPE_POINT   = Color.green ;
   private static final Color COLOR_MAGNET_TYPE_LINE    = Color.yellow ;

   // in common (ie absolute / world)
   public Points.Point3d targetInCommonSystem            = null ;

   /**
    * Pick tolerance in pixels, passed unchanged to every RvCanvas3DHelper magnetize call; it is
    * 0.0 after construction and after reset.
    */
   public double  distanceThresholdPixels         = 0.0  ;
   /**
    * Set by the constructor and passed to the helper. reset clears it, so after a reset it stays
    * null until set copies one from another manager.
    */
   public RvCanvas3D rvCanvas                      = null ;

   // in common too
   public Points.Point3d eyeInCommonSystem               = null ;

   public boolean isMagnetized                    = false  ;
   public boolean isPickingContributor            = false ;

   /**
    * Holds one of the MAGNET_TYPE_* strings or null; drawOverlayMagnetizedPoint chooses its marker
    * from such a value.
    */
   public String magnetType                       = null ;

   // in common too
   public Points.Point3d magnetizedPointInCommonSystem   = null ;

   // in common too
   private Points.Point3d pickedPointInCommonSystem       = null ;

   /**
    * Stores a new Point3d built from p rather than p itself, so the stored point and the caller's
    * object are separate; null clears the picked point.
    */
   public void setPickedPoint(Points.Point3d p)
   {
      pickedPointInCommonSystem = p != null ? new Points.Point3d(p) : null ;
   }

   /**
    * Returns the stored point itself, not a copy.
    */
   public Points.Point3d pickedPointInCommonSystem()
   {
      return pickedPointInCommonSystem ;
   }

   public Object pickedObject                     = null ;

   /**
    * Final and never null: reset clears it in place, set refills it, and getPickInfos hands out
    * this same list.
    */
   @NotNull
   private final List<RvPickPointInfo> pickInfos         = new ArrayList<RvPickPointInfo>() ;

   /**
    * Cloud pick info. getPickedPointInfo uses it only when no contributor info is set, and
    * isContributingPoint also reads it.
    */
   @Nullable
   private RvPickPointInfo pickedPointFromCloudInfo         = null ;

   @Nullable
   public void setPickedPointFromCloudInfo(RvPickPointInfo pi)
   {
      pickedPointFromCloudInfo = pi ;
   }

   /**
    * Contributor pick info; when non-null it wins over the cloud info in getPickedPointInfo, but
    * isContributingPoint does not look at it.
    */
   private RvPickPointInfo pickedPointFromContributor         = null ;

   public void setPickedPointFromContributor(RvPickPointInfo pi)
   {
      pickedPointFromContributor = pi ;
   }

   // the contributor's pick info takes precedence over the cloud's one
   @Nullable
   public RvPickPointInfo getPickedPointInfo()
   {
      return pickedPointFromContributor != null ? pickedPointFromContributor : pickedPointFromCloudInfo ;
   }

   public Object pickedDetail = null ;
   public Object pickedDetailStation = null ;

   /**
    * Delegates to the concerned-item holder and gives null only when that public holder field has
    * been set to null.
    */
   public Object getPickedDetailConcernedItem() { return pickedElementsConcernedItem != null ? pickedElementsConcernedItem.getDetail() : null ; }

   // picked results objects
   @Deprecated
   public Object contributor                      = null ;
   @Deprecated
   public Object nonContributor                   = null ;

   @Deprecated
   public RvPovItem station            = null ;

   /**
    * Public and reassignable. set makes it the same object as the source manager's, so a later
    * reset on either manager empties the shared holder.
    */
   public RvPickingItemElements pickedElementsConcernedItem = new RvPickingItemElements() ;

   public Points.Point3d pickedStationPointInCommonSystem        = null ;
   public Points.Point3d pickedNonContributorPointInCommonSystem = null ;

   /**
    * Copied by set, which resets first and then takes the source's value.
    */
   public boolean ignoreEPC = false ;

   public boolean pickedPointIsReliable = false ;

   /**
    * Only the canvas is taken here; every other field keeps its declared default until a picker
    * fills it.
    */
   public RvPickingManager(RvCanvas3D canvas)
   {
      super() ;
      rvCanvas = canvas ;
   }

   /**
    * Returns the manager to its freshly built state, with two differences: ignoreEPC keeps its
    * value, and rvCanvas becomes null instead of the constructor's canvas. The pick info list and
    * the concerned-item holder are emptied in place rather than replaced.
    */
   public void reset()
   {
      // ignoreEPC is left as it is here.
      targetInCommonSystem = null ;
      distanceThresholdPixels = 0.0 ;
      rvCanvas                = null ;
      eyeInCommonSystem = null ;
      isMagnetized            = false  ;
      isPickingContributor    = false ;
      magnetType = null ;
      magnetizedPointInCommonSystem = null ;
      pickedPointInCommonSystem = null ;
      pickInfos.clear() ;
      pickedPointFromCloudInfo = null ;
      pickedPointFromContributor = null ;
      pickedObject = null ;
      pickedDetail = null ;
      pickedDetailStation = null ;
      contributor = null ;
      nonContributor = null ;
      station = null ;
      pickedStationPointInCommonSystem = null ;
      pickedNonContributorPointInCommonSystem = null ;
      pickedElementsConcernedItem.reset() ;
      pickedPointIsReliable = false ;

   }

   /**
    * Copies the source field by field after a reset, so a null source leaves this manager reset.
    * Points, infos and objects are shared references, not copies; the pick info list stays this
    * manager's own container, refilled with the source's elements.
    */
   public void set(RvPickingManager pickRes)
   {
      reset() ;

      if ( pickRes == null )
         return ;

      targetInCommonSystem            = pickRes.targetInCommonSystem ;
      distanceThresholdPixels         = pickRes.distanceThresholdPixels ;
      rvCanvas                        = pickRes.rvCanvas ;
      eyeInCommonSystem               = pickRes.eyeInCommonSystem ;
      isMagnetized                    = pickRes.isMagnetized ;
      isPickingContributor            = pickRes.isPickingContributor ;
      magnetType                      = pickRes.magnetType ;
      magnetizedPointInCommonSystem   = pickRes.magnetizedPointInCommonSystem ;
      pickedPointInCommonSystem       = pickRes.pickedPointInCommonSystem ;
      pickedObject                    = pickRes.pickedObject ;
      pickInfos.clear() ;
      pickInfos.addAll(pickRes.pickInfos) ;
      pickedPointFromCloudInfo        = pickRes.pickedPointFromCloudInfo ;
      pickedPointFromContributor      = pickRes.pickedPointFromContributor ;
      pickedDetail                    = pickRes.pickedDetail ;
      pickedDetailStation             = pickRes.pickedDetailStation ;
      contributor                     = pickRes.contributor ;
      nonContributor                  = pickRes.nonContributor ;
      station                         = pickRes.station ;
      pickedElementsConcernedItem     = pickRes.pickedElementsConcernedItem ;
      pickedStationPointInCommonSystem = pickRes.pickedStationPointInCommonSystem ;
      pickedNonContributorPointInCommonSystem = pickRes.pickedNonContributorPointInCommonSystem ;
      ignoreEPC = pickRes.ignoreEPC ;
      pickedPointIsReliable = pickRes.pickedPointIsReliable ;
   }

   /**
    * Builds a multi-line summary. It starts with a header, then adds one line for each non-null
    * item among the picked point, contributor, non-contributor and station, then each pick info's
    * own text. Objects that are not RvDEItem show as "?".
    */
   @Override
   public String toString()
   {
      String str = "Picking results :" ;
      if ( pickedPointInCommonSystem != null )
         str += "\n - point found (motor) : " + pickedPointInCommonSystem + " (reliable: " + pickedPointIsReliable + ")" ;
      if ( contributor != null )
         str += "\n - picking contributor : " + (contributor instanceof RvDEItem ? ((RvDEItem) contributor).getName(): "?") ;
      if ( nonContributor != null )
         str += "\n - non contributor : " + (nonContributor instanceof RvDEItem ? ((RvDEItem) nonContributor).getName(): "?") ;
      if ( station != null )
         str += "\n - station : " + (station.locator() != null ? station.locator().name() : "unknown") ;
      if ( ! RvUtil.isNullOrEmpty(pickInfos) )
      {
         for ( RvPickPointInfo pi: pickInfos )
         {
            str += "\n" + pi.toString() ;
         }
      }

      return str ;
   }

   /**
    * False only when the picked point, contributor, non-contributor and station are all null; pick
    * infos and the magnetized point are not considered.
    */
   public boolean pickedSomething()
   {
      if ( pickedPointInCommonSystem == null &&
           contributor == null && nonContributor == null &&
           station == null )
      {
            return false ;
      }

      return true;

   }

   /**
    * Returns false without calling the helper when the polyline is null or empty or no target is
    * set; otherwise it returns the helper's result, with bCloseLine passed through unchanged.
    */
   public boolean magnetizeOnLine(List<Points.Point3d> polylineInCommonSys, boolean bCloseLine)
   {
      if ( RvUtil.isNullOrEmpty(polylineInCommonSys) )
         return false ;

      if ( targetInCommonSystem == null )
         return false ;

      // Unlike the other magnetize methods, this one hands the target point itself to the helper.
      return RvCanvas3DHelper.magnetizePoint(targetInCommonSystem,
                                             polylineInCommonSys, null,
                                             bCloseLine,
                                             rvCanvas, eyeInCommonSystem, distanceThresholdPixels,
                                             this) ;
   }

   /**
    * Returns false when the given point or the target is null. Otherwise it calls the helper with
    * the picked point, the given point, the canvas and the pixel threshold, and returns its
    * result.
    */
   public boolean magnetizeOnPoint(Points.Point3d pointInCommonSystem)
   {
      if ( pointInCommonSystem == null )
         return false ;

      if ( targetInCommonSystem == null )
         return false ;

      return RvCanvas3DHelper.magnetizePoint(pickedPointInCommonSystem, // TODO : consistent ??
                                             pointInCommonSystem,
                                             rvCanvas,
                                             distanceThresholdPixels,
                                             this
                                            ) ;
   }

   /**
    * Same guards as magnetizeOnPoint; the two end points then go to the helper along with the eye
    * position, with the flag argument fixed to true.
    */
   public boolean magnetizeOnSegment(final Points.Point3d P1InCommonSys, final Points.Point3d P2InCommonSys)
   {
      if ( P1InCommonSys == null || P2InCommonSys == null )
         return false ;

      if ( targetInCommonSystem == null )
         return false ;

      return RvCanvas3DHelper.magnetizePoint(pickedPointInCommonSystem, // TODO : consistent ??
                                             P1InCommonSys, P2InCommonSys,
                                             null,
                                             true,
                                             rvCanvas, eyeInCommonSystem, distanceThresholdPixels,
                                             this) ;
   }

   /**
    * Same guards and arguments as magnetizeOnSegment, but handed to
    * RvCanvas3DHelper.magnetizePointOnInfiniteLine instead.
    */
   public boolean magnetizeOnInfiniteLine(final Points.Point3d P1InCommonSys, final Points.Point3d P2InCommonSys)
   {
      if ( P1InCommonSys == null || P2InCommonSys == null )
         return false ;

      if ( targetInCommonSystem == null )
         return false ;

      return RvCanvas3DHelper.magnetizePointOnInfiniteLine(pickedPointInCommonSystem, // TODO : consistent ??
                                                           P1InCommonSys, P2InCommonSys,
                                                           null,
                                                           true,
                                                           rvCanvas, eyeInCommonSystem, distanceThresholdPixels,
                                                           this) ;
   }

   /**
    * Static, so it needs no manager: callers pass the point and type directly. It draws nothing
    * without a point or a canvas, and otherwise passes the world coordinates to drawCircleVertex
    * together with the canvas.
    */
   public static
   void drawOverlayMagnetizedPoint(Points.Point3d PInCommonSystem, String magnetType, RvCanvas3D canvas, Graphics2D draw)
   {
      // nothing to draw when no magnetized point was found
      if ( PInCommonSystem == null )
         return ;

      if ( canvas == null )
         return ;

      double x = PInCommonSystem.x, y = PInCommonSystem.y, z = PInCommonSystem.z ;

      // EDGE gives a 9 ring in dark green; POINT gives a 12 ring in green under a 9 ring in dark
      // green; LINE gives a 9 ring in yellow; any other type gives a 9 ring in grey.
      switch ( magnetType )
      {
         case RvPickingManager.MAGNET_TYPE_EDGE:
            RvUtilJava2D.drawCircleVertex(x, y, z, CIRCLE_SIZE_1, canvas, draw, COLOR_MAGNET_TYPE_EDGE, null, true, false, null) ;
            break ;

         case RvPickingManager.MAGNET_TYPE_POINT:
            RvUtilJava2D.drawCircleVertex(x, y, z, CIRCLE_SIZE_2, canvas, draw, COLOR_MAGNET_TYPE_POINT, null, true, false, null) ;
            RvUtilJava2D.drawCircleVertex(x, y, z, CIRCLE_SIZE_1, canvas, draw, COLOR_MAGNET_TYPE_EDGE, null, true, false, null) ;
            break ;

         case RvPickingManager.MAGNET_TYPE_LINE:
            RvUtilJava2D.drawCircleVertex(x, y, z, CIRCLE_SIZE_1, canvas, draw, COLOR_MAGNET_TYPE_LINE, null, true, false, null) ;
            break ;

         default:
            RvUtilJava2D.drawCircleVertex(x, y, z, CIRCLE_SIZE_1, canvas, draw, COLOR_MAGNET_TYPE_UNKNOWN, null, true, false, null) ;
            break ;

      }
   }

   /**
    * True only when a point was found and there is either a contributor object or cloud pick info;
    * a contributor pick info alone does not count.
    */
   public boolean isContributingPoint()
   {
      if ( !foundPoint() )
         return false ;

      if ( contributor == null && pickedPointFromCloudInfo == null )
         return false ;

      return true ;
   }

   /** get all picked RvPickPointInfo instances, if any
    *
    * @return the list of the selected {@link RvPickPointInfo} instances,
    * otherwise an empty list
    */
   public List<RvPickPointInfo> getPickInfos()
   {
      // The internal list itself is returned, so callers that add or remove entries change this
      // manager's state.
      return pickInfos ;
   }

   /** get all live {@link RvDEElement} instances selected
    *
    * @return the list of the selected {@link RvDEElement} instances, otherwise an empty list
    */
   @NotNull
   public List<RvDEElement> getHoveredElements()
   {
      // Builds a fresh list on each call, from only those pick infos whose user data is an
      // RvDEElement.
      List<RvDEElement> elements = new ArrayList<>() ;
   
      for (RvPickPointInfo pick: pickInfos)
      {
         Object userData;
         if ((userData = pick.getUserData()) instanceof RvDEElement)
         {
            RvDEElement element = (RvDEElement) userData ;
            // Drops duplicates by equals and keeps first-seen order; contains is a linear scan, so
            // the cost grows quadratically with the number of elements.
            if (!elements.contains(element))
               elements.add(element) ;
         }
      }
      
      return elements ;
   }

   /** get the pickedItem panel (if any)
    *
    * @return the picked panel if a panel is selected, otherwise a NULL value
    */
   public RvPanel getPanel()
   {
      // only the first pick info is looked at
      List<RvPickPointInfo> picInfos = getPickInfos() ;
      if (!picInfos.isEmpty())
      {
         // Reads userDataDetail, not the user data used by getHoveredElements; only
         // RvPanelPointOfView or RvPanel3D instances are returned, and anything else gives null.
         Object o = picInfos.get(0).userDataDetail;
         if (o instanceof RvPanelPointOfView || o instanceof RvPanel3D)
            return (RvPanel) o ;
      }
      return null ;
   }

} // RvPickingManager
