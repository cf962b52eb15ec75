/*
 * Turns a pixel position on a 3D canvas into an RvPickingManager that describes what lies under
 * the cursor. getHoveredStructure first records which vertex, edge, face and overlay vertex of the
 * reference element are hovered. It then asks the panel for the nearest cloud point and gathers
 * item hits through getPickedStandardItems, which merges support-field picks with Java3D
 * PickCanvas hits. The item hits are sorted nearest first and each is run through
 * getPickedContributorCoordinates_EXTENDED, which applies magnetism. The loop keeps the first
 * acceptable contributor, non-contributor and station, and the contributor point is then weighed
 * against the cloud point by eye distance. The remaining helpers choose the hovered item, keep
 * only items from a list, and pick the nearest cloud point of a locator after moving the ray
 * direction into that locator's project.
 */
package util.picking;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import object.misc.RvPovItem;

import octree.IRvOctreeComponent;
import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickResult;

import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava3D;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.profiling.RvProfiler;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;
import view.gen.RvPanelStateManager;
import view.gen.RvScenegraphLight;

/**
 * Holds only static helpers and constants; the two profiler averagers are the only shared objects,
 * and each call builds its own result managers.
 */
public class RvUtilPicking {

    /**
     * Parameter to choose between two methods for picking on the pointcloud.
     */
    public static final boolean SETTING_USE_POINT_CLOUD_LEGACY_PICKING = true;

    /**
     * When true, getPickedStandardItems collects support-field picks before it runs the Java3D
     * PickCanvas pick; when false, only the PickCanvas hits are used.
     */
    private static boolean USE_MODEL3D_OCTREE_FOR_PICKING = true;

    /**
     * be very cautious when tuning distance limits for tool controllers like spheres or line-pick.
     */
    public static final double pickRayDistanceToPivotMax = 10000.0;
    public static final double pickRayDistanceToPivotMin = 0.1;

    public static final double pickRayNodeTinySizeLimit = 0.2;

    /**
     * Default margin, in scene distance units, allowed when a contributor point is compared to the
     * cloud point by distance from the eye; an item may replace it through
     * overridePickingOffsetThreshold. Example: with the cloud point at 5.0 and a contributor at
     * 5.08, 5.08 < 5.0 + 0.1, so the contributor is kept.
     */
    public static final double pickingOffsetThreshold = 0.1;

      /**
       * The space range to accept a point-of-cloud pick around the eye position.
       */
      public static final double pointCloudPickingDistanceToEyeThreshold = 0.005;
      /**
       * Planar space range threshold at one meter for picking a plane in the cloud.
       */
      public static double pointCloudPickingPlanarDistanceThresholdAtOneMeter = 0.02;


      public static final int pointCloudPickingGranularityFastSearch = 2;

      /**
       * Voxel size threshold for a point-of-cloud pick.
       */
      public static final double pointCloudPickingVoxelSizeThreshold = 0.05;

      /**
       * Shapes used for a point-of-cloud pick.
       */
      public static final int pointCloudPickingShapeCylinder=1;
      public static final int pointCloudPickingShapeCone=2;

      /**
       * Maximum number of ancestors searched from a point-of-cloud pick node.
       */
      public static final int pointCloudPickingNbAncestorsMax = 3;


      /**
       * The space range for accepting points within the planar pass around a given tested point, at one meter.
       */
      public static final double pointPickingInfluenceAt1meterDistance_RELEASE183 = 0.005;


      /**
       * Granularity of the fast search on the cloud.
       */
      public static final int pointCloudPickingGranularityFastSearch_RELEASE183 = 10;



      /**
       * Planar space range threshold at one meter for picking a plane in the cloud.
       */
      public static double pointCloudPickingPlanarDistanceThresholdAtOneMeter_RELEASE183 = 0.01;

    /**
     * get all picked nodes at image coords x,y, sorted, or null if picking failed.
     */
    public static PickResult[] getPickResults(int x, int y, PickCanvas pickCanvas) {
        // Read only for the debug timing message below.
        long timecode = System.currentTimeMillis();
        // The pick shape must be placed at the pixel before pickAllSorted, otherwise the pick
        // reuses the previous location.
        pickCanvas.setShapeLocation(x, y);
        PickResult[] results = null;
        try {
            // Returns the hits ordered from nearest to farthest; any exception is caught and
            // ignored, so a failed pick returns null, as the javadoc states.
            results = pickCanvas.pickAllSorted();
        } catch (Exception e) {
        }
        // Runs only in mouse-debug mode and only logs; it never changes the returned array.
        if(RvPanel.mousedebug){
            int nbResults = results!=null? results.length:0;
            if(nbResults>0) {
                Canvas3D canvas;
                String s;
                // Uses the canvas custom key as the log prefix; a plain Canvas3D gets an empty
                // prefix.
                if( (canvas=pickCanvas.getCanvas()) instanceof RvCanvas3D) {
                    RvCanvas3D canvas3D = (RvCanvas3D) canvas;
                    s = canvas3D.customKey();
                }else{
                    s="";
                }
                final String customKey = s;
                Rvlog.logger.debug(customKey + ": getPickResults : found " + nbResults +" results in "+String.valueOf(System.currentTimeMillis()-timecode)+" millisec");
                timecode = System.currentTimeMillis();

            }
        }
        return results;
    }


    /**
     * Each averager takes one timing sample per startAsync, opened in try-with-resources so the
     * sample closes when its block exits: this one times the cloud pick, the next one the Java3D
     * item pick.
     */
    private static final RvProfiler.Averager s_cloudTimes = RvProfiler.Averager.make("hovered structure : cloud", 1000, false);
    private static final RvProfiler.Averager s_itemTimes = RvProfiler.Averager.make("hovered structure : items", 1000, false);


    /**
     * Get the hovered structure (picked point, contributor, non-contributor, station) from several factors.
     * The point of the cloud is preferred when it is closer to the eye than the picked contributor point
     * (beyond a threshold), unless the contributor point was magnetized.
     *
     * @param bAllowScannedPointPicking if false, the point of the cloud is not compared to the contributor point
     * @param bAllowPickingOnReferenceItem if true, no picked item will be discarded.
     *      If false, the picks which concern the reference item will be handled as if item was not clicked.
     * @param bUseMagnetism if the found item is a Magnetizable item, enable the option to
     *      clamp the found point to the vertices when near enough
     * @param magnestismRangeInPixels the magnetism range in pixels
     * @param filterpointquality is applied when picking on the pointcloud
     */
    @NotNull
    @SneakyThrows
    public static RvPickingManager getHoveredStructure(final int pixelPosX, final int pixelPosY, RvCanvas3D canvas, @Nullable RvDEElement element, boolean bAllowScannedPointPicking, boolean bAllowPickingOnReferenceItem, boolean bUseMagnetism, double magnestismRangeInPixels, double pickTolerance, IRvPointQualityFilter filterpointquality, boolean bReallyNeedAPointOfTheCloudIfExists) {

        //find contributor picking point, contributor, and standalone picking point

        boolean bFilteredWithMask = false;
        // mask and bFilteredWithMask never change here, so the cloud pick always runs without mask
        // filtering.
        int mask = 0;
        long startTimeMillis = System.currentTimeMillis();



        // Built before the null check, so a null canvas still yields a non-null, empty manager, as
        // @NotNull promises.
        RvPickingManager outputPickingMgr = new RvPickingManager(canvas);
        if (canvas == null)
            return outputPickingMgr;

        @Nullable RvPanel panel = canvas.panel();
        final RvPanelStateManager panelStateMgr = panel != null ? panel.getStateManager() : null;
        // ignoreEPC is false when there is no panel or state manager; when true, the cloud
        // distance no longer decides whether contributors are kept or whether the cloud point wins
        // at the end.
        outputPickingMgr.ignoreEPC = panelStateMgr != null && panelStateMgr.pickManager.ignoreEPC;
        Points.Point3d eyeInCommonSystem = canvas.getCameraCoordinates(null);
        Vectors.Vector3d lookAtDirectionInCommonSystem = new Vectors.Vector3d();
        Points.Point3d cInCommonSystem = new Points.Point3d();
        Vectors.Vector3d upInCommonSystem = new Vectors.Vector3d();
        canvas.getLookAtParameters(lookAtDirectionInCommonSystem, cInCommonSystem, upInCommonSystem, null);
        // A separate vector holding the look-at direction, passed to the overlay vertex test.
        Vectors.Vector3d pointAtDirectionInCommonSystem = new Vectors.Vector3d(lookAtDirectionInCommonSystem);


        RvPov pointOfView = canvas.getPointOfView();

        // The element indices use pickTolerance as their pixel threshold and are stored on
        // pickedElementsConcernedItem, apart from the item arbitration that follows.
        if (element != null) {

            double distanceThresholdPixVertex = pickTolerance;
            int hoveredVertexInd = element.getHoveredVertexIndex(pixelPosX, pixelPosY, canvas, eyeInCommonSystem, distanceThresholdPixVertex);
            int hoveredSegmentInd = element.getHoveredEdgeIndex(pixelPosX, pixelPosY, canvas, eyeInCommonSystem, pickTolerance);
            int hoveredFaceInd = element.getHoveredFaceIndex(pixelPosX, pixelPosY, canvas, eyeInCommonSystem, pickTolerance);
            int hoveredOverlayVertexInd = element.getHoveredOverlayVertexIndex(pixelPosX, pixelPosY, pointOfView, canvas, eyeInCommonSystem, pointAtDirectionInCommonSystem, distanceThresholdPixVertex);
            outputPickingMgr.pickedElementsConcernedItem.setFaceIndex(hoveredFaceInd);
            outputPickingMgr.pickedElementsConcernedItem.setEdgeIndex(hoveredSegmentInd);
            outputPickingMgr.pickedElementsConcernedItem.setVertexIndex(hoveredVertexInd);
            outputPickingMgr.pickedElementsConcernedItem.setOverlayVertexIndex(hoveredOverlayVertexInd);
            outputPickingMgr.pickedElementsConcernedItem.setSrcCanvas(canvas);
            if(RvPanel.mousedebug) {
                if (outputPickingMgr.pickedElementsConcernedItem.isSomeElementPicked()) {
                    Rvlog.logger.error("(" + pixelPosX + ", " + pixelPosY + ") :picked elements on reference item: " + outputPickingMgr.pickedElementsConcernedItem.toString());
                } else {
                    Rvlog.logger.error("(" + pixelPosX + ", " + pixelPosY + ") : NOTHING UNDER THE MOUSE");
                }
            }
        }

        @Nullable
        RvPickPointInfo aRecordOfTheCloudInCommonSystem = null;

        //step 1: pick on the cloud

        if (panel != null) {
            long timemilli = System.currentTimeMillis();
            try (var s = s_cloudTimes.startAsync()) {
                aRecordOfTheCloudInCommonSystem = panel.getHoveredPointOfTheCloud(pixelPosX, pixelPosY, filterpointquality, bReallyNeedAPointOfTheCloudIfExists, bFilteredWithMask, mask, true);
            }
            // Logs an error when the cloud pick takes longer than 200 ms.
            if (System.currentTimeMillis() - timemilli > 200)
                Rvlog.logger.error(panel.customName() + " => getHoveredStructure : getHoveredPointOfTheCloud TOOK " + Rvlog.durationSinceMilli(timemilli));
        }

        // Stored right away; it is cleared later if a contributor wins the arbitration.
        outputPickingMgr.setPickedPointFromCloudInfo(aRecordOfTheCloudInCommonSystem);

        Points.Point3d aPointOfTheCloudInCommonSystem = aRecordOfTheCloudInCommonSystem != null ? aRecordOfTheCloudInCommonSystem.getPoint() : null;
        // Infinity means "no cloud point": a finite contributor distance is then always below it
        // plus the threshold.
        double distToBestPointInTheCloud = Double.POSITIVE_INFINITY;
        if (aPointOfTheCloudInCommonSystem != null) {
            distToBestPointInTheCloud = RvUtilGeom.distance(eyeInCommonSystem, aPointOfTheCloudInCommonSystem);
        }

        // Cloud segmentation hits and standard item hits are appended to the list returned by
        // getPickInfos, and the loop below reads them from it.
        List<RvPickPointInfo> pickInfosOfTypeItem = outputPickingMgr.getPickInfos();

        // a segmentation item picked in the cloud is also handled as a picked item
        if (aRecordOfTheCloudInCommonSystem != null && aRecordOfTheCloudInCommonSystem.getUserDataType() == RvPickPointInfo.UserDataType.OCTREE_CONTEXT && aRecordOfTheCloudInCommonSystem.userDataDetail instanceof RvSegmentationItem) {
            RvPickPointInfo newInfo = new RvPickPointInfo(aRecordOfTheCloudInCommonSystem);
            newInfo.setUserData(aRecordOfTheCloudInCommonSystem.userDataDetail, RvPickPointInfo.UserDataType.ITEM);
            newInfo.userDataDetail = aRecordOfTheCloudInCommonSystem.getUserData();
            pickInfosOfTypeItem.add(newInfo);
        }

        // Loop state: the "found" flags make sure only the first acceptable pick of each kind is
        // kept, which means the nearest one because the list is sorted before the loop.
        Points.Point3d aPointFromAPickingContributor = null;
        Object concernedContributor = null;
        boolean bWasMagnetized = false;
        boolean bFoundReliablePickingContributorYet = false;
        boolean bFoundPickingContributorYet = false;
        boolean bFoundItemNonPickingContributor = false;
        boolean bFoundStation = false;
        double threshold = pickingOffsetThreshold;
        double distPickingElement = Double.POSITIVE_INFINITY;

        // Accepts only RvDEItem components that are not segmentation items and that
        // checkIfShouldBeDisplayed approves for this panel; segmentation items are reached through
        // the cloud record above instead.
        Predicate<IRvOctreeComponent> pickablePredicate = new Predicate<>() {
            @Override
            public boolean test(IRvOctreeComponent comp) {
                if (comp instanceof RvDEItem) {
                    RvDEItem item = (RvDEItem) comp;
                    if (item instanceof RvSegmentationItem) {
                        return false;
                    } else {
                        return item.checkIfShouldBeDisplayed(panel);
                    }
                } else {
                    return false;
                }
            }
        };

        List<RvPickPointInfo> pickInfosStandardItem = getPickedStandardItems(pixelPosX, pixelPosY, canvas, pickablePredicate, pickTolerance);
        if (!RvUtil.isNullOrEmpty(pickInfosStandardItem)) {
            pickInfosOfTypeItem.addAll(pickInfosStandardItem);
        }

        // Nearest-first order matters, because the loop keeps the first acceptable contributor,
        // non-contributor and station.
        RvPickPointInfo.sortByDistance(pickInfosOfTypeItem, eyeInCommonSystem);
        //step 2 : get a picking point on a contributor

        long timemilli = System.currentTimeMillis();
        double closestPickedDistance = Double.POSITIVE_INFINITY;
        for (RvPickPointInfo pickPointInfo : pickInfosOfTypeItem) {
            IRvSpatialIndexingRecord pickedRecord = pickPointInfo.getRecord();
            // Picks without a spatial record are skipped, since the coordinate computation needs a
            // non-null record.
            if (pickedRecord == null)
                continue;
            Object pickedItem = pickPointInfo.getUserData();
            Object pickedDetail = pickPointInfo.userDataDetail;

            // Skips the reference element, or the reference of an RvRFItem element, unless picking
            // on the reference item is allowed.
            if (!bAllowPickingOnReferenceItem && isEquivalent(element, pickedItem)) {
                continue;
            }

            // In the shown code the helper always returns a manager; it has no point when the
            // object is neither an RvDEItem nor a contributor, or when it is the excluded
            // reference item.
            RvPickingManager resultMgrThisPick = getPickedContributorCoordinates_EXTENDED(pickedItem, pickedRecord, eyeInCommonSystem, element, bAllowPickingOnReferenceItem, bUseMagnetism, magnestismRangeInPixels, canvas);
            if (resultMgrThisPick != null) {
                resultMgrThisPick.pickedDetail = pickedDetail;
                resultMgrThisPick.rvCanvas = canvas;
            }

            // The first point found by any pick becomes the provisional picked point, even if that
            // pick is rejected as a contributor later.
            if (resultMgrThisPick.foundPoint() && !outputPickingMgr.foundPoint()) {
                outputPickingMgr.setPickedPoint(resultMgrThisPick.pickedPointInCommonSystem());
            }
            // A hit on the reference element whose detail differs from the element itself records
            // that detail on the concerned item.
            if (resultMgrThisPick.pickedObject != null && resultMgrThisPick.pickedObject == element) {
                if (resultMgrThisPick.pickedDetail != resultMgrThisPick.pickedObject) {
                    outputPickingMgr.pickedElementsConcernedItem.setDetail(resultMgrThisPick.pickedDetail);
                }
            }
            Object item = resultMgrThisPick.pickedObject;

            // Classifies the pick: a picking contributor with a point, an RvDEItem non-contributor
            // that is not a pov item, or a station (an RvPovItem, which the helper never marks as
            // a contributor).
            boolean bIsValidPickingContributor = resultMgrThisPick.isPickingContributor && resultMgrThisPick.foundPoint() && item != null;
            if (!bAllowPickingOnReferenceItem && bIsValidPickingContributor) {
                bIsValidPickingContributor = (item != element);
            }
            boolean bIsValidNonPickingContributor = !resultMgrThisPick.isPickingContributor && resultMgrThisPick.foundPoint() && item != null && item instanceof RvDEItem && !(item instanceof RvPovItem);
            RvPovItem pickedPovItem = item instanceof RvPovItem ? (RvPovItem) item : null;
            boolean bIsValidStation = !resultMgrThisPick.isPickingContributor && resultMgrThisPick.foundPoint() && pickedPovItem != null;


            // The threshold is recomputed for every pick, so the last value also serves the final
            // cloud comparison.
            threshold = (item instanceof RvDEItem) ? ((RvDEItem) item).overridePickingOffsetThreshold(pickingOffsetThreshold) : pickingOffsetThreshold;

            if (resultMgrThisPick.pickedPointInCommonSystem() != null) {
                distPickingElement = RvUtilGeom.distance(eyeInCommonSystem, resultMgrThisPick.pickedPointInCommonSystem());
            } else {
                distPickingElement = Double.POSITIVE_INFINITY;
            }

            // A pick is watchable when ignoreEPC is set, when it is within the threshold of the
            // cloud point distance, when the panel is a top view, when the panel is a POV frame
            // and the pick is a station, or when it was magnetized.
            boolean bPickedElemIsWatchableFromHere = outputPickingMgr.ignoreEPC || distPickingElement < distToBestPointInTheCloud + threshold || (panel != null && (panel.frameType() == RvAppState.FrameType.TOP_VIEW)) || (panel != null && (panel.frameType() == RvAppState.FrameType.POV)) && bIsValidStation || resultMgrThisPick.magnetizedPointInCommonSystem != null;

            if (!bPickedElemIsWatchableFromHere) {
                continue;
            }

            // Once a reliable contributor is kept, no later pick replaces it; an unreliable first
            // contributor can only be replaced by a later reliable one.
            if (!bFoundReliablePickingContributorYet) {

                if (bIsValidPickingContributor) {
                    // Later contributors must be closer than five times the first kept distance,
                    // with a floor of 1: a first hit at 2.0 allows up to 10.0, and a first hit at
                    // 0.4 allows up to 5.0.
                    boolean bThisPickIsNotTooFarComparedToTheFirstOne = !bFoundPickingContributorYet || (distPickingElement < 5.0 * Math.max(closestPickedDistance, 1.0));

                    if (bThisPickIsNotTooFarComparedToTheFirstOne && (resultMgrThisPick.pickedPointIsReliable || !bFoundPickingContributorYet)) {
                        aPointFromAPickingContributor = resultMgrThisPick.pickedPointInCommonSystem();
                        concernedContributor = resultMgrThisPick.pickedObject;
                        if (resultMgrThisPick.magnetizedPointInCommonSystem != null)
                            bWasMagnetized = true;
                        outputPickingMgr.setPickedPoint(aPointFromAPickingContributor);
                        outputPickingMgr.contributor = concernedContributor;
                        outputPickingMgr.isMagnetized = bWasMagnetized;
                        outputPickingMgr.magnetType = resultMgrThisPick.magnetType;
                        outputPickingMgr.pickedPointIsReliable = resultMgrThisPick.pickedPointIsReliable;

                        bFoundReliablePickingContributorYet = resultMgrThisPick.pickedPointIsReliable;
                        bFoundPickingContributorYet = true;
                        // Set only once, from the first accepted contributor, so the five-times
                        // limit never moves.
                        if (closestPickedDistance == Double.POSITIVE_INFINITY) {
                            closestPickedDistance = distPickingElement;
                        }

                        outputPickingMgr.setPickedPointFromContributor(pickPointInfo);
                    }
                }
            }

            // The first watchable non-contributor item and its point are kept; later ones are
            // ignored.
            if (!bFoundItemNonPickingContributor && bIsValidNonPickingContributor) {
                outputPickingMgr.nonContributor = resultMgrThisPick.pickedObject;
                outputPickingMgr.pickedNonContributorPointInCommonSystem = resultMgrThisPick.pickedPointInCommonSystem();
                bFoundItemNonPickingContributor = true;
            }

            // The first watchable station, with its point and detail, is kept in the same way.
            if (!bFoundStation && bIsValidStation) {
                outputPickingMgr.station = pickedPovItem;
                outputPickingMgr.pickedStationPointInCommonSystem = resultMgrThisPick.pickedPointInCommonSystem();
                outputPickingMgr.pickedDetailStation = resultMgrThisPick.pickedDetail;
                bFoundStation = true;
            }
        }
        // Logs an error when the loop takes longer than 100 ms.
        if (System.currentTimeMillis() - timemilli > 100)
            Rvlog.logger.error("getHoveredStructure : analysing pickresults TOOK " + Rvlog.durationSinceMilli(timemilli));

        // With no contributor point, the result is marked reliable, whether it later takes the
        // cloud point or has no point at all.
        if (aPointFromAPickingContributor == null) {
            outputPickingMgr.pickedPointIsReliable = true;
        }

        if (System.currentTimeMillis() - startTimeMillis > 1000)
            Rvlog.logger.error("getHoveredStructure : PICK RESULTS ANALYSIS TOOK " + Rvlog.durationSinceMilli(startTimeMillis));

        // Returns before the cloud arbitration; the cloud info stored earlier stays on the
        // manager.
        if (!bAllowScannedPointPicking) {
            return outputPickingMgr;
        }


        // A reference element that picks itself keeps its own point, and the cloud info is
        // dropped.
        if (aPointFromAPickingContributor != null && concernedContributor == element) {
            // we must prefer the internal picking point instead of the cloud point
            if (RvPanel.mousedebug) {
                Rvlog.logger.debug("L'item " + element.name() + " se pick lui meme");
            }
            outputPickingMgr.setPickedPointFromCloudInfo(null);
            return outputPickingMgr;
        }

        // With no cloud point, the contributor result stands unchanged.
        if (aPointOfTheCloudInCommonSystem == null) {
            return outputPickingMgr;
        }

        Points.Point3d pickedPointSelectedInCommonSystem = null;
        // Three cases: no contributor takes the cloud point; a magnetized contributor always beats
        // the cloud; otherwise the points are compared by distance.
        if (aPointFromAPickingContributor == null) {
            pickedPointSelectedInCommonSystem = aPointOfTheCloudInCommonSystem;
            outputPickingMgr.pickedPointIsReliable = true;
        } else if (bWasMagnetized) {
            pickedPointSelectedInCommonSystem = aPointFromAPickingContributor;
            outputPickingMgr.setPickedPointFromCloudInfo(null);
        } else {
            pickedPointSelectedInCommonSystem = aPointFromAPickingContributor;
            double dist = RvUtilGeom.distance(eyeInCommonSystem, aPointFromAPickingContributor);
            {

                // The cloud wins only if it is closer by more than the threshold, ignoreEPC is
                // off, a panel exists and it is not a top view. Example: contributor at 5.3, cloud
                // at 5.0, threshold 0.1 gives 5.0 < 5.2, so the cloud point is used and the
                // contributor cleared.
                if (!outputPickingMgr.ignoreEPC && distToBestPointInTheCloud < dist - threshold && panel != null && panel.frameType() != RvAppState.FrameType.TOP_VIEW) {
                    //we have a closer point in the scanned view
                    pickedPointSelectedInCommonSystem.set(aPointOfTheCloudInCommonSystem);
                    outputPickingMgr.contributor = null;
                    outputPickingMgr.pickedPointIsReliable = true;
                    outputPickingMgr.setPickedPointFromContributor(null);
                } else {
                    outputPickingMgr.setPickedPointFromCloudInfo(null);
                }

            }
        }

        // Writes the point chosen by the arbitration onto the manager.
        outputPickingMgr.setPickedPoint(pickedPointSelectedInCommonSystem);
        if (RvPanel.mousedebug) {
            Rvlog.logger.debug("getHoveredStructure : end");
        }

        return outputPickingMgr;

    }

    /**
     * True when both are equal (including both null), or when the element is an RvRFItem whose
     * reference equals the picked item; a null pick against a non-null element is false.
     */
    public static boolean isEquivalent(RvDEElement element, Object pickedItem) {
        if (Objects.equals(element, pickedItem)) {
            return true;
        }
        if (pickedItem == null)
            return false;
        if (element instanceof RvRFItem) {
            RvRFItem rfItem = (RvRFItem) element;
            return pickedItem.equals(rfItem.getReference());
        }
        return false;
    }

    /**
     * Fetches the item which shall potentially be selected by the mouse.
     * The ref to the pov station, if using the pov as reference, is considered more important than any item
     */
    public static RvDEItem getHoveredDEItem(RvPickingManager pickingMgr, RvCanvas3D canvas) {
        // The station wins when the canvas has no point of view, or when the point of view uses a
        // locator whose name differs from the station's locator. If the station belongs to the
        // locator in use, or the point of view has no used locator, the first hovered item is
        // returned instead.
        if (pickingMgr.station != null) {
            if (canvas.getPointOfView() == null)
                return pickingMgr.station;
            else if (canvas.getPointOfView().usedLocator() != null && !pickingMgr.station.locator().name().equals(canvas.getPointOfView().usedLocator().name()))
                return pickingMgr.station;
        }
        List<RvDEElement> hoveredElements = pickingMgr.getHoveredElements();
        List<RvDEItem> hoveredItems = getItemsOnly(hoveredElements);
        return (RvUtil.isNullOrEmpty(hoveredItems) || hoveredItems.size() <= 0) ? null : hoveredItems.get(0);
    }


    /**
     * Always returns a new list, never null, keeping only RvDEItem entries in their original
     * order; a null input gives an empty list.
     */
    public static List<RvDEItem> getItemsOnly(List<RvDEElement> elements) {
        List<RvDEItem> items = new ArrayList<>();
        if (elements != null) {
            for (RvDEElement elem : elements) {
                if (elem instanceof RvDEItem) {
                    items.add((RvDEItem) elem);
                }
            }
            return items;
        } else {
            return items;
        }
    }


    /**
     * Computes the picked point of a picked object, magnetized when magnetism applies.
     *
     * @param referenceItem is for allow picking on the referenceitem checking purpose
     */
    private static RvPickingManager getPickedContributorCoordinates_EXTENDED(Object pickedObject, @NotNull IRvSpatialIndexingRecord pickedRecord, Points.Point3d eye, RvDENode referenceItem, boolean bAllowPickingOnReferenceItem, boolean bUseMagnetism, double magnetismRangeInPixels, @NotNull RvCanvas3D canvas) {
        // Pov items are never contributors; other RvDEItems report it through
        // isPickingContributor, and any other object stays a non-contributor.
        boolean bIsPickingContributor = false;

        boolean bPickedItemExistsAndIsReferenceItem = pickedObject != null && pickedObject == referenceItem;

        if (pickedObject != null) {
            if (pickedObject instanceof RvPovItem) {
                bIsPickingContributor = false;
            } else if (pickedObject instanceof RvDEItem) {
                RvDEItem pickedItem = (RvDEItem) pickedObject;
                bIsPickingContributor = pickedItem.isPickingContributor();
            }
        }

        RvPickingManager outputResultMgr = new RvPickingManager(canvas);
        // Objects that are not RvDEItems return the empty manager, with no point and no picked
        // object.
        if (!bIsPickingContributor && !(pickedObject instanceof RvDEItem)) {
            return outputResultMgr;
        }

        if (!bAllowPickingOnReferenceItem && bPickedItemExistsAndIsReferenceItem) {
            return outputResultMgr; //no picked element
        }

        // The record's coordinates are the picked point, unless magnetism replaces them below.
        outputResultMgr.setPickedPoint(pickedRecord.getCoordsD());

        // Magnetism passes the target, pixel range and eye to the item through the manager; the
        // point is replaced only when the item reports success and sets a magnetized point.
        if (bIsPickingContributor && bUseMagnetism && pickedObject instanceof RvDEItem && pickedObject != referenceItem) {
            //specific case : magnetism
            outputResultMgr.targetInCommonSystem = outputResultMgr.pickedPointInCommonSystem();
            outputResultMgr.distanceThresholdPixels = magnetismRangeInPixels;
            outputResultMgr.eyeInCommonSystem = eye;
            boolean bHasBeenMagnetized = ((RvDEItem) pickedObject).magnetizePickedPoint(outputResultMgr);
            if (bHasBeenMagnetized && outputResultMgr.magnetizedPointInCommonSystem != null) {
                outputResultMgr.setPickedPoint(outputResultMgr.magnetizedPointInCommonSystem);
            }
        }
        outputResultMgr.pickedObject = pickedObject;
        outputResultMgr.isPickingContributor = bIsPickingContributor;
        // Every manager that reaches here is marked reliable, with or without magnetism.
        outputResultMgr.pickedPointIsReliable = true;
        return outputResultMgr;

    }


    /**
     * Compares by identity: true only when the first DENode user data found on the picked node is
     * this very reference instance; null inputs or a hit with no intersections give false.
     */
    public static boolean pickResultConcernsDENode(PickResult pickResult, RvDENode referenceItem) {
        if (pickResult == null || referenceItem == null) {
            return false;
        }
        if (pickResult.numIntersections() == 0)
            return false;
        RvDENode userData = RvUtilJava3D.getFirstUserDataFoundOfTypeDENode(pickResult.getObject());
        if (userData == referenceItem) {
            return true;
        }
        return false;
    }


    /**
     * Pick the nearest point of the cloud of a locator in the given direction.
     *
     * @return null if no locator or no point corresponds, the picked point otherwise
     */
    @Nullable
    public static Points.Point3d getLocatorPickedPointCloudCoordinates(RvLocator locator, Vectors.Vector3d clickedDirectionInLocatorSystem, IRvPointQualityFilter filterPointquality) {
        // A null locator yields null without querying any cloud.
        if (locator == null)
            return null;
        return locator.pickNearestPoint(filterPointquality, clickedDirectionInLocatorSystem, false);
    }

    /**
     * The ray direction is given in dirRefProject's frame, but the locator picks in its own
     * project frame, so it is moved into that frame first.
     */
    public static Points.Point3d getPickedPointCloudCoordinates(RvLocator fromThisLocator, Vectors.Vector3d dir, IRvProject dirRefProject, RvDepthBuffer.DepthBufferPointQuality pointQuality) {

        //we got picked coords relative to the dirRefProject, but the locators access internal methods in their own project axis
        IRvProject locatorProject = fromThisLocator.getRelatedProject();
        Vectors.Vector3d dirInLocatorSystem = dir;
        if (locatorProject != dirRefProject) {
            Matrices.Mat4d matrixFromMeToLocator = RvProjectManager.getCurrent().getTransitionMatrixFast(dirRefProject, locatorProject);
            // If no transition matrix exists, the direction is used unchanged; when it exists, the
            // matrix transforms a copy, so the caller's vector is left as it was.
            if (matrixFromMeToLocator != null) {
                dirInLocatorSystem = new Vectors.Vector3d(dir);
                matrixFromMeToLocator.transform(dirInLocatorSystem);

            }
        }

        Points.Point3d aPointFromTheCloudInLocatorSystem = null;
        aPointFromTheCloudInLocatorSystem = getLocatorPickedPointCloudCoordinates(fromThisLocator, dirInLocatorSystem, pointQuality);
        return aPointFromTheCloudInLocatorSystem;

    }



    /**
     * get potentially picked standard items.
     * @param pixelPosX x image coords
     * @param pixelPosY y image coords
     */
    @SneakyThrows
    private static List<RvPickPointInfo> getPickedStandardItems(final int pixelPosX, final int pixelPosY, @NotNull RvCanvas3D canvas, @Nullable Predicate<IRvOctreeComponent> pickablePredicate, double pickTolerance) {
        // Merges two sources into one list: support-field picks when octree picking is on, then
        // Java3D PickCanvas hits.
        List<RvPickPointInfo> pickInfosOfTypeItem = new ArrayList<>();
        RvPanel panelPossiblyNull = canvas.panel();


        if (USE_MODEL3D_OCTREE_FOR_PICKING) {

            // In MANUAL content mode, items may belong to different projects, so one set of pick
            // support fields and one closest-distance tracker are built per scenegraph project.
            if (panelPossiblyNull != null && panelPossiblyNull.contentMode() == RvAppState.PanelContentMode.MANUAL) {
                RvCanvas3DSupportFields supportFields = canvas.getSupportFields(null);
                Map<IRvProject, RvCanvas3DSupportFields> mapSupportFieldsPerProject = new HashMap<>();
                /*
                supportFields is bound to a unique common system as all Model3D treatment is done in common system.
                But we are picking on Rvitems which may be related to other projects,
                so support fields are built per project.
                */
                Map<IRvProject, RvMutable.Double> mapClosestDistancePerProject = new HashMap<>();
                canvas.getSceneGraphManager().forAllScenegraphs(scenegraph -> {
                    IRvProject proj = scenegraph.getProject();
                    mapSupportFieldsPerProject.put(proj, supportFields.getPickCanvas3DSupportFields(pixelPosX, pixelPosY, proj, pickTolerance));
                    mapClosestDistancePerProject.put(proj, new RvMutable.Double(Double.POSITIVE_INFINITY));
                });
                List<RvPickPointInfo> pickResultsInCommonSys = new ArrayList<>();
                // Items are skipped when invalid, without a project, or when their project has no
                // scenegraph fields. Each item's hits are moved into the common system with its
                // project's data-to-common matrix, and items of one project share that project's
                // closest-distance tracker.
                Consumer<RvDEItem.RvDEItemBranchGroup> actionOnDisplayedItem = bgItem -> {
                    RvDEItem item = bgItem.getItem();
                    if (item == null || !item.isValid())
                        return;
                    IRvProject project = item.getRelatedProject();
                    if (project == null)
                        return;
                    RvCanvas3DSupportFields pickCanvasSupportFields = mapSupportFieldsPerProject.get(project);
                    if (pickCanvasSupportFields == null)
                        return;
                    RvMutable.Double closestDistanceSoFar = mapClosestDistancePerProject.get(project);
                    if (closestDistanceSoFar == null)
                        return;
                    pickCanvasSupportFields.registerPickedSurfaceElement(item, pickablePredicate, project.getMatDataToCommon(false), true, 0, pickResultsInCommonSys, closestDistanceSoFar);
                };
                Consumer<RvScenegraphLight> action = scenegraph -> scenegraph.forAllCurrentlyDisplayedItems(actionOnDisplayedItem);
                canvas.getSceneGraphManager().forAllScenegraphs(action);
                if (!RvUtil.isNullOrEmpty(pickResultsInCommonSys)) {
                    pickInfosOfTypeItem.addAll(pickResultsInCommonSys);
                }
            } else {
                // In other content modes, a single set of support fields picks in the common
                // system, filtered by the same predicate.
                RvCanvas3DSupportFields supportFields = canvas.getSupportFields(null);
                List<RvPickPointInfo> pis = supportFields.getPickResults(pixelPosX, pixelPosY, panelPossiblyNull, pickablePredicate, pickTolerance, false);
                if (!RvUtil.isNullOrEmpty(pis)) {
                    pickInfosOfTypeItem.addAll(pis);
                }
            }

        }


        PickResult[] pickResults;
        try (var s_itemTimes_sample = s_itemTimes.startAsync()) {
            final PickCanvas pickCanvas = canvas.pickCanvas();
            // The tolerance is set on the canvas PickCanvas before picking and stays set on it
            // afterwards.
            pickCanvas.setTolerance((float) pickTolerance);
            pickResults = getPickResults(pixelPosX, pixelPosY, pickCanvas);
        }

        if (pickResults != null) {
            for (var pickResult : pickResults) {

                if (pickResult == null || pickResult.numIntersections() == 0)
                    continue;

                Node pickedNode = pickResult.getObject();
                RvDENode pickedItem = RvUtilJava3D.getFirstUserDataFoundOfTypeDENode(pickedNode);
                Object pickedDetail = RvUtilJava3D.getFirstUserDataFound(pickedNode);

                // point cloud octree geometry is not handled as an item
                if (pickedDetail != null && (!(pickedDetail instanceof String) || !pickedDetail.equals(RvPointCloudOctreeNode.geometryKey))) {
                    // Hits without an intersection point are dropped; a hit without a DENode is
                    // still kept, with only its detail set.
                    Points.Point3d pickedIntersection = canvas.getPickedIntersection(pickResult);
                    if (pickedIntersection != null) {
                        RvPickPointInfo info = new RvPickPointInfo(new IRvSpatialIndexingRecord.Coord3D(pickedIntersection));
                        if (pickedItem != null) {
                            info.setUserData(pickedItem, RvPickPointInfo.UserDataType.ITEM);
                        }
                        info.userDataDetail = pickedDetail;
                        pickInfosOfTypeItem.add(info);
                    }
                }
            }
        }

        return pickInfosOfTypeItem;
    }


}
