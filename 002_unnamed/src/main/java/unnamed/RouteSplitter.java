package unnamed;

import demolition.RvClippingManager.ClippingState;
import app.filter.FilterRule;

import rv3D.NotNull;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Junction checks and arc fitting at the ends of a curve.
 */
public class RouteSplitter {

    /**
     * Validates a candidate split point: tolerance, turn angle, proximity and arm lengths.
     *
     * @param prevPos the previous vertex position
     * @param nextPos the next vertex position
     * @param prevDir direction of the line through prevPos
     * @param nextDir direction of the line through nextPos
     * @param minPattern minimum pattern run length
     * @param maxCategorySpeed maximum category speed limit
     * @param minTrendToPort minimum arm length on the prevPos side
     * @param minTrendToStarboard minimum arm length on the nextPos side
     * @param maxTrendDeviation maximum trend deviation
     *
     * @return true if the split point is acceptable
     */
    public static boolean isValidSplit(Point3d prevPos, Point3d nextPos,
                                       Vector3d prevDir, Vector3d nextDir,
                                       double minPattern, double maxCategorySpeed,
                                       double minTrendToPort, double minTrendToStarboard,
                                       double maxTrendDeviation,
                                       double checkTolerance,
                                       double maxDeviation) {
        // Tolerance check
        if (!RatioTolerance.isWithin(minPattern,
                               maxCategorySpeed,
                               checkTolerance)) {
            return false;
        }

        // Reject near-collinear trend points
        if (GeometryUtil.isCollinear(prevDir,
                nextDir,
                maxTrendDeviation,
                false)) {
            return false;
        }

        // Proximity check: junction within threshold distance of both lines
        Point3d junction = GeometryUtil.intersect(
            prevPos, prevDir, nextPos, nextDir, false);
        double proximityThreshold = maxDeviation * minPattern;
        double distToPrev = GeometryUtil.distanceToLine((tuples.Point3) junction, (tuples.Point3) prevPos, (Vector3) prevDir);
        double distToNext = GeometryUtil.distanceToLine((tuples.Point3) junction, (tuples.Point3) nextPos, (Vector3) nextDir);
        if (!(distToPrev < proximityThreshold && distToNext < proximityThreshold)) {
            return false;
        }

        // Trend arm constraints
        double portDist = GeometryUtil.dot(
            (Vector3) GeometryUtil.difference((tuples.Point3) prevPos, (tuples.Point3) junction), (Vector3) prevDir);
        if (portDist > 0 && portDist < minTrendToPort) {
            return false;
        }

        double starDist = GeometryUtil.dot(
            (Vector3) GeometryUtil.difference((tuples.Point3) nextPos, (tuples.Point3) junction), (Vector3) nextDir);
        if (starDist > 0 && starDist < minTrendToStarboard) {
            return false;
        }

        return true;
    }

    /**
     * Validates a junction point for use as a genuine vertex.
     *
     * @param prevPos the previous vertex position
     * @param nextPos the next vertex position
     * @param prevDir direction of the line through prevPos
     * @param nextDir direction of the line through nextPos
     * @param minPattern minimum pattern run length
     * @param maxCategorySpeed maximum category speed limit
     * @param maxTrendDeviation maximum trend angle deviation
     * @param maxDeviation maximum line deviation
     * @return true if the junction is a valid vertex
     */
    public static boolean isValidSegment(tuples.Point3 prevPos, tuples.Point3 nextPos,
                                  Vector3 prevDir, Vector3 nextDir,
                                  double minPattern, double maxCategorySpeed,
                                  double maxTrendDeviation,
                                  double checkTolerance,
                                  double maxDeviation) {
        // Tolerance check
        if (!RatioTolerance.isWithin(minPattern,
                               maxCategorySpeed,
                               checkTolerance)) {
            return false;
        }

        // Reject near-collinear trend points
        if (GeometryUtil.isCollinear(prevDir,
                nextDir,
                maxTrendDeviation,
                false)) {
            return false;
        }

        // Proximity check
        Point3d junction = GeometryUtil.intersect(
            prevPos, prevDir, nextPos, nextDir, false);
        double proximityThreshold = maxDeviation * minPattern;
        double distToPrev = GeometryUtil.distanceToLine(junction, prevPos, prevDir);
        double distToNext = GeometryUtil.distanceToLine(junction, nextPos, nextDir);
        if (!(distToPrev < proximityThreshold && distToNext < proximityThreshold)) {
            return false;
        }

        return true;
    }

    /**
     * Repeatedly fits arcs at the flagged ends of the curve until a pass
     * applies none.
     *
     * @return the number of arcs applied, or -1 if cancelled
     */
    public static int splitCurve(@NotNull DualElement scr,
                                          @NotNull LayerDocument curve,
                                          List<Constraint> constraints,
                                          boolean useWarp,
                                          int iteration,
                                          Map<TileNode, TileNode> markerMap,
                                          boolean useModel, boolean skipBranch1, boolean skipBranch2,
                                          @NotNull String diag) {
        Project2 cs = curve.getProject();
        Cache crs = curve.getParent() != null ?
            curve.getParent().getCache() : null;
        float minChordLength = curve.getResolution(false);

        // Collect the caller-provided constraints
        List<Constraint> allConstraints = new ArrayList<>();
        if (!CollectionUtil.isEmpty(constraints)) {
            allConstraints.addAll(constraints);
        }

        // Add original bookend segments as exclusion zones
        Point3d bwd1Pt1 = new Point3d(curve.getPoint(0, false));
        Point3d bwd1Pt2 = new Point3d(curve.getPoint(1, false));
        Point3d bwd2Pt1 = (curve.getPointCount() > 2) ?
            new Point3d(curve.getPoint(curve.getPointCount() - 2, false)) : null;
        Point3d bwd2Pt2 = (curve.getPointCount() > 2) ?
            new Point3d(curve.getPoint(curve.getPointCount() - 1, false)) : null;

        LineSegment bwd1Seg = new LineSegment(null, cs);
        double bwd1BufferDist = FeatureFlags.minDisplacement * curve.getResolution(false);
        bwd1Seg.setLine(bwd1Pt1, bwd1Pt2, bwd1BufferDist);
        bwd1Seg.rebuild();
        allConstraints.add(new FilterRule(bwd1Seg, ClippingState.EXCLUDE));

        if (bwd2Pt1 != null && bwd2Pt2 != null) {
            LineSegment bwd2Seg = new LineSegment(null, cs);
            bwd2Seg.setLine(bwd2Pt1, bwd2Pt2, bwd1BufferDist);
            bwd2Seg.rebuild();
            allConstraints.add(new FilterRule(bwd2Seg, ClippingState.EXCLUDE));
        }

        // Arcs applied so far at each end
        int[] arcCounts = new int[2];
        int totalParts = 0;
        Path indent = scr.file != null ?
            scr.file.resolve(STRINGS[18]) : null;
        int count = 0;
        long stamp = 0;

        boolean changed;
        do {
            if (scr.isBusy()) {
                return -1;
            }

            changed = false;
            for (int e = 0; e < 2; e++) {
                if (scr.isBusy()) {
                    return -1;
                }

                // Only the ends whose flag is set get an arc
                if ((e != 0 || skipBranch1) && (e != 1 || skipBranch2)) {
                    // Create arc fillet at this end
                    int ei = (e == 0) ? 0 : curve.getPointCount() - 1;
                    int ni = (e == 0) ? 1 : curve.getPointCount() - 2;
                    Point3d ep = new Point3d(curve.getPoint(ei, false));
                    Point3d np = new Point3d(curve.getPoint(ni, false));
                    GeometryUtil.difference(np, ep);
                    ElapsedTimer timer = new ElapsedTimer();
                    int ci = arcCounts[e] + 1;
                    final Path pp = (indent != null) ?
                        indent.resolve(STRINGS[13] + e).resolve(STRINGS[16] + ci) : null;
                    LineSegment arc = LayoutEngine.createArc(
                        ep, np, minChordLength, cs, crs, scr, allConstraints, useWarp,
                        iteration, markerMap, e, pp, diag);
                    long elapsed = timer.elapsed();
                    scr.history.log(STRINGS[17],
                        diag + STRINGS[5] + e + STRINGS[3] + Log.formatDuration(elapsed), true);
                    stamp += elapsed;
                    count++;

                    if (arc != null) {
                        // Debug: show arc point coordinates
                        scr.history.log(STRINGS[17],
                            diag + STRINGS[12] +
                            CollectionUtil.format(arc.getCoordinates(false), " ") +
                            STRINGS[11] + e + STRINGS[9] + ci + "", true);

                        if (!trySplitPart(scr, curve, arc, e,
                            allConstraints, useWarp, iteration, useModel, pp,
                            diag)) {
                            scr.history.log(STRINGS[17],
                                diag + STRINGS[14], true);
                        } else {
                            arcCounts[e]++;
                            totalParts++;
                            changed = true;
                        }
                    } else {
                        scr.history.log(STRINGS[17],
                            diag + STRINGS[15], true);
                    }
                }
            }
        } while (changed);

        scr.history.log(STRINGS[17],
            diag + STRINGS[0] + count + STRINGS[8] + Log.formatDuration(stamp),
            true);
        return totalParts;
    }

    /**
     * Replaces the given end of the curve using the arc and adds an
     * exclusion zone for the new end segment.
     */
    private static boolean trySplitPart(@NotNull DualElement scr,
                                        @NotNull LayerDocument curve,
                                        LineSegment arc,
                                        int arcEnd,
                                        List<Constraint> allHoles,
                                        boolean useWarp,
                                        int iteration, boolean useModel, Path pp,
                                        @NotNull String diag) {

        // Apply constraints to arcified seg now
        List result =
            LayerDocument.replaceEnd(curve.getVertices(false),
                arcEnd, new Point3d(arc.getPoint(0, false)), new Point3d(arc.getPoint(1, false)),
                curve.getResolution(false),
                scr != null ? scr.history : null, STRINGS[10], diag + "\t");

        if (result == null) {
            return false;
        }

        // Create a new seg for the part, from the last two points.
        LineSegment part = new LineSegment(null, curve.getProject());
        int lpi; // Last part Point Index
        // Part point index
        int ppi0 = arcEnd == 0 ? 1 : result.size() - 2;
        Point3f p0 = (Point3f) result.get(ppi0);
        Point3f p1 = (Point3f) result.get(lpi = arcEnd == 0 ? 0 : result.size() - 1);
        part.setLine(new Point3d(p0), new Point3d(p1), curve.getResolution(false));
        part.rebuild();

        ElapsedTimer timer = new ElapsedTimer();
        Path fpk = pp != null ? pp.resolve(STRINGS[2]) : null;
        boolean succeeded = LayoutEngine.trySplit(
            1, part, allHoles, scr.getChannel(),
            useWarp, iteration, false, fpk, scr, diag + "\t");

        if (!succeeded) {
            return false;
        }

        result.set(lpi, part.getPoint(1, false));
        if (scr.history != null) {
            scr.history.log(STRINGS[17],
                diag + STRINGS[1] + CollectionUtil.format((tuples.Point3) result.get(lpi), " "), true);
            scr.history.log(STRINGS[17],
                diag + STRINGS[7] + Log.formatDuration(timer.elapsed()), true);
        }

        timer = new ElapsedTimer();
        curve.setPoints(result, curve.getResolution(false));
        curve.rebuild();

        if (useModel) {
            curve.markChanged(ChangeType.STRUCTURE_MODIFIED, !useModel);
        }

        // Exclude the new end segment from later arcs
        int fei = (arcEnd == 0 ? 0 : (curve.getPointCount() - 1));
        int fni = (arcEnd == 0 ? 1 : (curve.getPointCount() - 2));
        Point3d fepPt = new Point3d(curve.getPoint(fei, false));
        Point3d fnxPt = new Point3d(curve.getPoint(fni, false));
        LineSegment finalSeg = new LineSegment(null, curve.getProject());
        double finalBuffer = FeatureFlags.minDisplacement * curve.getResolution(false);
        finalSeg.setLine(fepPt, fnxPt, finalBuffer);
        finalSeg.rebuild();
        allHoles.add(new FilterRule(finalSeg, ClippingState.EXCLUDE));

        ProgressMessage msg = new ProgressMessage(scr.host);
        msg.setMode(Phase.DETECT);
        msg.setStatus(Status.ONGOING);
        msg.setDocument(curve);
        msg.setId(curve.getId());
        msg.setIndex(curve.getPointCount() - 1);
        RenderScheduler.notifyListeners(new OwnerRef(msg));

        scr.history.log(STRINGS[17],
            diag + STRINGS[4] + (curve.getPointCount() - 1) + STRINGS[6] +
            Log.formatDuration(timer.elapsed()), true);

        return true;
    }

    private static final String[] STRINGS;
    
    static {
        String[] decodedArray = new String[19];
        int decodedCount = 0;
        String encoded = "";
        int blockLength = encoded.length();
        char blockIndex = 44;
        int encryptionKey = 11;
        int blockCounter = -1;
        while (true) {
            blockCounter++;
            String currentBlock = encoded.substring(blockCounter, blockCounter + blockIndex);
            final String decodedValue;
            decodedValue = new String(decodeString(currentBlock.toCharArray(), encryptionKey)).intern();
            decodedArray[decodedCount++] = decodedValue;
            blockCounter += blockIndex;
            if (blockCounter < blockLength) {
                blockIndex = encoded.charAt(blockCounter);
            } else if (encryptionKey == 11) {
                // Continue with the second block
                encoded = "";
                blockLength = encoded.length();
                blockIndex = '\t';
                encryptionKey = 74;
                blockCounter = -1;
            } else {
                break;
            }
        }
    
        // Assign the decoded array to the static field
            STRINGS = decodedArray;
    }

    private static char[] decodeString(char[] inputChars, int encryptionKey) {
        int i = 0;
        do {
            char currentChar = inputChars[i];
    
            // Determine the decryption key from a cycle of values
            char keyComponent;
            switch (i % 7) {
                case 0: keyComponent = 32; break;
                case 1: keyComponent = 42; break;
                case 2: keyComponent = 22; break;
                case 3: keyComponent = 43; break;
                case 4: keyComponent = 42; break;
                case 5: keyComponent = 39; break;
                default: keyComponent = 67;
            }
    
            // Apply the decryption logic to each character
            currentChar = (char) (currentChar ^ (encryptionKey ^ keyComponent));
            inputChars[i] = currentChar;
            i++;
        } while (i < inputChars.length);
        return inputChars;
    }
}
