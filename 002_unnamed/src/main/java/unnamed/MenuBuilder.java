/*
 * Static helpers that choose, for a scene box, the best viewpoint item in each of two slots:
 * ordinary items go in slot 0, and UHD items and their originals go in slot 1. selectBestItems
 * orders candidates by distance and renders a depth grid from each position through
 * splatItemsToGrid. That method builds a view frame, gathers octree tiles with collectCandidates
 * and fills the grid with one of the two computeGridOnDevice overloads. It then counts the covered
 * pixels and keeps the highest count per slot. Other helpers find nearest items and assign items
 * to target points. assignItemsToTargets depends on distanceToItem, which reads the static
 * treatHiddenAsInfinite flag. Every log message, kernel name, source path and menu label comes
 * from the shared stringTable, which the static initializer fills.
 */
package unnamed;

import gpu.computing.RvGPUManager;
import gpu.computing.RvGPUManager.RVBuffException;
import gpu.computing.RvKernel;
import gpu.computing.CLType;
import gpu.computing.RvBuffer;

import tuples.Vectors.Vector3d;
import tuples.Points.Point3d;
import tuples.Vector3;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

import rv3D.NotNull;

import resource.ResourceManager;
import resource.IOwner;
import resource.RvDepthBuffer.DepthBufferPointQuality;

import com.jogamp.opencl.CLMemory;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jogamp.vecmath.Tuple3d;

import algo.primitives.RvFrustum;
import app.project.RvProject;
import io.project.IRvProject;
import octree.RvOctreeNode;
import pov.RvLocator;
import settings.RvAlgoSettings;
import util.RvMutable;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.picking.CanvasDimensions;
import util.picking.RvUtilPicking;

public class MenuBuilder {

    private static final int defaultMode = 0;
    private static final int maxIterations = 20;
    private static final int listCapacity = 2048;
    private static final double unitScale = 1.0;
    public static final double stepSize  = 0.1;
    public static final double minGap = 0.1;
    private static final double epsilon = 0.01;
    /**
     * Holds 45 degrees in radians, set in the static block. splatItemsToGrid uses it both as the
     * default half extent and as the spacing handed to GridSizer and computeGridOnDevice.
     */
    private static final double coneAngle;
    public static final double halfFactor = 0.5;
    public static final double maxRadius = 10.0;
    private static final int tileSize = 128;
    private static final int sampleStep = 10;
    /**
     * Two entries taken from stringTable in the static block.
     */
    public static final String[] pairNames;

    public static final int modeA = 0;
    public static final int modeB = 1;

    /**
     * Set to false in the static block.
     */
    public static boolean useFastPath;
    /**
     * Read by distanceToItem: when true, an item whose pick finds no hit counts as infinitely far
     * and so can never be assigned to a target.
     */
    public static boolean treatHiddenAsInfinite;

    /**
     * Lookup table of 48 strings built once in the static block; the whole class addresses it by
     * fixed index.
     */
    private static final String[] stringTable;

    static {
        // Sized for every entry the class reads; the highest index used is 47.
        String[] strings = new String[48];
        int count = 0;
        String chunk = "";
        int chunkLength = chunk.length();
        int partLength = 54;
        int pos = -1;
        int key = 17;
        boolean lastChunk = false;
        // Each chunk holds length-prefixed parts; the first part's length is given here.
        while (true) {
            // pos points at the length character, or at -1 before the first part, so stepping once
            // moves it to the first character of the part.
            pos++;
            String part = chunk.substring(pos, pos + partLength);
            strings[count++] = untie(part, key);
            // After skipping the part, pos sits on the next length character if the chunk has
            // more; its char value becomes the next part length.
            if ((pos += partLength) < chunkLength) {
                partLength = chunk.charAt(pos);
                continue;
            }
            // The second chunk is the last; the first pass falls through to switch chunks, key and
            // starting length.
            if (lastChunk) {
                break;
            }
            chunk = "";
            chunkLength = chunk.length();
            partLength = 22;
            pos = -1;
            key = 82;
            lastChunk = true;
        }
        // The named public strings below are copies of fixed table slots, so changing the table
        // layout changes them too.
        stringTable = strings;
        fieldTag = strings[12];
        outputSuffix = strings[25];
        unitName = strings[14];
        defaultLabel = strings[11];
        fileExtension = strings[15];
        useFastPath = false;
        // Hidden items are excluded by default; see distanceToItem.
        treatHiddenAsInfinite = true;
        coneAngle = GeometryUtil.toRadians(45.0F);
        pairNames = new String[2];
        pairNames[0] = strings[23];
        pairNames[1] = strings[5];
    }

    /**
     * Each character is XOR-ed with shift XOR a mask that cycles through seven values by position,
     * so position 8 uses the same mask as position 1. The result is interned, so equal table
     * entries share one instance.
     */
    private static String untie(String source, int shift) {
        char[] buf = source.toCharArray();
        int j = 0;
        do {
            int mask;
            switch (j % 7) {
                case 0: mask = 'x'; break;
                case 1: mask = 'b'; break;
                case 2: mask = '&'; break;
                case 3: mask = 'V'; break;
                case 4: mask = 'u'; break;
                case 5: mask = 'Q'; break;
                default: mask = 21; break;
            }
            buf[j] = (char) (buf[j] ^ (shift ^ mask));
            j++;
        } while (j < buf.length);
        return new String(buf).intern();
    }

    /**
     * These final fields are declared after the static block, but Java lets that block assign
     * them; each is set exactly once there.
     */
    public static final String unitName;
    public static final String outputSuffix;
    public static final String fileExtension;
    public static final String defaultLabel;
    public static final String fieldTag;

    /**
     * Common helper to find nearest item to a point, consulting a conflict checker.
     */
    public static BaseItem findNearestItem(Point3d targetPos, ProjectInfo2 config, ConflictChecker checker, boolean includePaired) {
        // A missing target, checker or octree root gives null rather than an exception.
        if (targetPos == null || checker == null || checker.getRoot() == null) return null;
        // The target is resolved into the checker's project first, so every distance is measured
        // in that one frame.
        Point3d eyePt = OpenProjects.resolveFor(targetPos, config, checker.getProject());
        // The best distance and item live in a holder and a one-element array because the lambda
        // can only capture effectively final locals.
        RvMutable.Double bestDist = new RvMutable.Double(Double.POSITIVE_INFINITY);
        BaseItem[] nearestArray = new BaseItem[1];
        nearestArray[0] = null;
        // The callback returns true for every node, so the walk is never cut short.
        checker.getRoot().forAllPOVNodesRecursive(node -> {
            RvLocator locator = node.locator();
            // Locators that are not BaseItem are wrapped in a new BaseItem; a null locator stays
            // null and is skipped.
            BaseItem item = locator == null || locator instanceof BaseItem ? (BaseItem) locator : new BaseItem(locator);
            Point3d itemPos = item != null ? item.getPosition() : null;
            // Items flagged UHD take part only when includePaired is set.
            if (itemPos != null && (includePaired || !item.isUHD())) {
                double dist = GeometryUtil.distance((tuples.Point3) itemPos, (tuples.Point3) eyePt);
                // Strict less-than keeps the first node visited on equal distances.
                if (dist < bestDist.get()) {
                    bestDist.set(dist);
                    nearestArray[0] = item;
                }
            }
            return true;
        });
        return nearestArray[0];
    }

    /**
     * Writes a height grid as an RGB image. Zero cells stay black, positive values are drawn in
     * green and negative values in red. One shared brightness scale is built from the magnitudes
     * of all non-zero cells.
     */
    public static void saveHeightmapImage(float[] matrix, int size, int height, Path target, ImageFormat fmt) {
        float fval;
        int pixel;
        float minPos = Float.POSITIVE_INFINITY;
        float maxPos = Float.NEGATIVE_INFINITY;
        float minNeg = Float.POSITIVE_INFINITY;
        float maxNeg = Float.NEGATIVE_INFINITY;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < height; y++) {
                // The grid is row-major with width size: cell (x, y) is at y * size + x.
                if ((fval = matrix[y * size + x]) != 0.0f) {
                    if (fval > 0.0f) {
                        if (fval < minPos) {
                            minPos = fval;
                        }
                        if (fval > maxPos) {
                            maxPos = fval;
                        }
                    } else {
                        // Negative values are negated here, so the following comparison and the
                        // range both work on magnitudes.
                        if ((fval = -fval) < minNeg) {
                            minNeg = fval;
                        }
                        if (fval > maxNeg) {
                            maxNeg = fval;
                        }
                    }
                }
            }
        }
        int br = 50;
        int range = 250;
        // Both signs share one range, so equal magnitudes get equal brightness in either colour.
        float maxv = Math.max(maxPos, maxNeg);
        float minv = Math.min(minPos, minNeg);
        float dynRange = maxv - minv;
        // brRange is -200, so the shade runs from 250 at the smallest magnitude down to 50 at the
        // largest. For example, with minv 1, maxv 5 and a value of 3, shade = 250 - 200 * 2 / 4 =
        // 150.
        float brRange = br - range;
        BufferedImage img = new BufferedImage(size, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < height; y++) {
                if ((fval = matrix[y * size + x]) == 0.0f) continue;
                int shade = (int)(range + brRange * (Math.abs(fval) - minv) / dynRange);
                // The shade goes into the green byte for positive cells and into the red byte for
                // negative ones.
                pixel = (fval > 0.0f ? shade << 8 : shade << 16);
                // Rows are flipped so that grid row 0 ends up at the bottom of the image.
                img.setRGB(x, height - 1 - y, pixel);
            }
        }
        ImageBytesReader.write(img, target, fmt);
    }

    /**
     * CPU path. It first splats sampled leaf points into a nearest-distance grid, then casts one
     * ray per pixel into rect. It returns only the ray hits that are not more than 0.1 behind the
     * splat at that pixel, so the splat grid serves only as an occlusion reference. When targets
     * is given, it receives the index of the nearest splatted point per pixel.
     */
    public static float[] computeGridOnDevice(AxisFrame frame, SceneBox rect, int size, double spacing,
                                              List<TileNode> leaves,
                                              Mat4f inv,
                                              int[] targets, BoundingCircle region, int selector) {
        if (!SceneBox.isValid(rect)) {
            return null;
        }
        int w = size;
        int h = size;
        int total = w * h;
        int xi = 0;
        int yi = 0;
        int xx = w;
        int yy = h;
        // The region is in pixel units and is clamped to the grid, giving the half-open window
        // [xi, xx) by [yi, yy). Both passes touch only that window.
        if (region != null) {
            xi = Math.min(Math.max((int)Math.round(region.getMin().x), 0), w);
            yi = Math.min(Math.max((int)Math.round(region.getMin().y), 0), h);
            xx = Math.min(Math.max((int)Math.round(region.getMax().x), 0), w);
            yy = Math.min(Math.max((int)Math.round(region.getMax().y), 0), h);
        }
        // scale is world units per pixel, used to place points and ray offsets. pixels converts
        // the point size at a given distance into a pixel radius.
        GridSizer sizer = new GridSizer(frame, size, size, spacing);
        double pixels = sizer.getScale();
        double scale = sizer.getSpacing();
        Vector3d up = frame.axisY_double();
        Vector3d back = frame.getBackward();
        Vector3d right = frame.axisX_double();
        Point3d origin = frame.getOrigin();
        boolean splatPoints = true;
        boolean traceRays = true;
        // apparent point size at unit distance
        float pointSize = 0.02F;
        float[] out = new float[total];
        if (!CollectionUtil.isEmpty(leaves) && splatPoints) {
            Logger2.log.debug(MenuBuilder.stringTable[20] + leaves.size());
            for (TileNode leaf : leaves) {
                // Each leaf's contents are mapped to CloudPoint objects through PointItem before
                // projection.
                List<CloudPoint> items = leaf.mapAll(PointItem::new);
                if (CollectionUtil.isEmpty(items)) continue;
                int fc = 0;
                for (CloudPoint it : items) {
                    // only every selector-th point is splatted
                    if (++fc % selector != 0) continue;
                    // Points are moved into the frame's space with inv before depth and projection
                    // are taken.
                    Point3d local = RvMatrixTransformation.getTransformed(it.getPosition(), inv);
                    double depth = frame.depth(local);
                    // Only points at least 0.01 in front of the eye are splatted; the frame looks
                    // along negative depth.
                    if (depth > -0.01) {
                        continue;
                    }
                    double lx = frame.projectX((tuples.Point3) local);
                    double ly = frame.projectY(local);
                    Point3d proj = GeometryUtil.transformPoint(lx, ly, depth, 0.0, 0.0, -1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0);
                    if (proj == null) {
                        continue;
                    }
                    // Pixel coordinates are centred on the grid, and y is negated so that up in
                    // the frame becomes a smaller row.
                    int px = (int) Math.round(0.5f * w + proj.x / scale);
                    int py = (int) Math.round(0.5f * h - proj.y / scale);
                    if (px < xi || px >= xx || py < yi || py >= yy) {
                        continue;
                    }
                    // The stored value is the straight-line distance from the eye in frame space,
                    // not the depth.
                    float dist = (float) Math.sqrt(lx * lx + ly * ly + depth * depth);
                    // The footprint shrinks with distance. For example, point size 0.02 at
                    // distance 2 with pixels 400 gives 4, halved to radius 2, a 5 by 5 block. A
                    // computed radius of 1 becomes 0 and is then raised back to 1, so the block is
                    // never smaller than 3 by 3.
                    int radius = (int) Math.max(pointSize / dist * pixels, 1.0);
                    int n = radius == 1 ? 0 : radius / 2;
                    radius = n;
                    if (radius < 1) {
                        radius = 1;
                    }
                    for (int dx = -radius; dx <= radius; ++dx) {
                        if (px + dx < xi || px + dx >= xx) {
                            continue;
                        }
                        for (int dy = -radius; dy <= radius; ++dy) {
                            if (py + dy < yi || py + dy >= yy) {
                                continue;
                            }
                            int idx = (py + dy) * w + (px + dx);
                            float stored = out[idx];
                            // Z-buffer rule: 0 marks an empty cell, otherwise the nearer point
                            // wins.
                            if (stored == 0.0f || dist < stored) {
                                out[idx] = dist;
                                if (targets != null) {
                                    // The index is written together with the winning distance, so
                                    // targets always names the point whose distance is stored.
                                    targets[idx] = it.getIndex();
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!traceRays) {
            return out;
        }
        // Ray hits go into a separate array so that the splat grid stays intact for the comparison
        // below.
        float[] traced = new float[total];
        for (int px = xi; px < xx; ++px) {
            for (int py = yi; py < yy; ++py) {
                int idx = py * w + px;
                // Offsets of the pixel centre in world units; oy is negated to match the row flip
                // of the splat pass.
                double ox = (-0.5f * w + px + 0.5f) * scale;
                double oy = -(-0.5f * h + py + 0.5f) * scale;
                // Pinhole ray: the forward axis (negated backward) plus the pixel offsets along
                // right and up, then normalized, places the image plane at unit distance.
                Vector3d dir = new Vector3d(-back.x, -back.y, -back.z);
                dir.x += ox * right.x + oy * up.x;
                dir.y += ox * right.y + oy * up.y;
                dir.z += ox * right.z + oy * up.z;
                dir.normalize();
                IRvSpatialIndexingRecord item = rect.getRayCastedSurfaceElement_raw(origin, dir);
                if (item == null) continue;
                float dist = (float) GeometryUtil.distance((tuples.Point3) origin, (tuples.Point3) item.getCoordsD());
                float stored = out[idx];
                // A hit is kept when no point was splatted here or when it lies less than 0.1
                // beyond the splat; otherwise the cell stays 0.
                if (stored == 0.0f || dist < stored + 0.1) {
                    traced[idx] = dist;
                }
            }
        }
        return traced;
    }

    /**
     * OpenCL path. Each leaf's points go through a depth kernel, and the host merges the returned
     * indices and depths into a nearest-depth grid. A second kernel, given the frame and the
     * corners of rect, fills the output buffer. Output cells more than 0.1 beyond the merged depth
     * are then cleared. Buffer or kernel failures are logged and return null.
     */
    public static float[] computeGridOnDevice(AxisFrame frame, SceneBox rect, int size, double spacing,
                                              List<TileNode> leaves, Mat4f inv) {
        if (!SceneBox.isValid(rect)) {
            return null;
        }
        int w = size;
        int h = size;
        int total = w * h;
        Vector3d up = frame.axisY_double();
        Point3d origin = frame.getOrigin();
        // Kernels receive a forward vector, so the frame's backward axis is negated here.
        Vector3d forward = new Vector3d(frame.getBackward());
        forward.negate();
        RvGPUManager comp = RvGPUManager.getInstance();
        RvBuffer<FloatBuffer> outBuffer;
        try {
            // One float per grid cell, read and written by the second kernel.
            outBuffer = comp.createFloatBuffer(total, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
        } catch (RVBuffException e) {
            Logger2.log.error(MenuBuilder.stringTable[29]);
            Logger2.log.error(Logger2.stackTraceOf(e));
            return null;
        }
        comp.sendBuffer(outBuffer);
        // The define and the three source files are registered before compileCode, which is the
        // point at which they can affect the build; the kernels fetched later by name are
        // requested after it.
        comp.addDefine(MenuBuilder.stringTable[7], "");
        comp.appendSourceCode(Paths.get(MenuBuilder.stringTable[10], MenuBuilder.stringTable[19], MenuBuilder.stringTable[30], MenuBuilder.stringTable[45]).toAbsolutePath());
        comp.appendSourceCode(Paths.get(MenuBuilder.stringTable[21], MenuBuilder.stringTable[27], MenuBuilder.stringTable[40], MenuBuilder.stringTable[41]).toAbsolutePath());
        comp.appendSourceCode(Paths.get(MenuBuilder.stringTable[21], MenuBuilder.stringTable[27], MenuBuilder.stringTable[40], MenuBuilder.stringTable[6]).toAbsolutePath());
        comp.compileCode(MenuBuilder.stringTable[37]);
        float[] out = new float[total];
        if (!CollectionUtil.isEmpty(leaves)) {
            RvBuffer<FloatBuffer> invBuffer = null;
            boolean copied = false;
            try {
                // A read-only 33-float buffer into which serializeMatrix writes inv after a
                // rewind.
                invBuffer = comp.createFloatBuffer(33, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
                FloatBuffer buf = invBuffer.getBuffer();
                buf.rewind();
                RvGPUManager.serializeMatrix(buf, inv);
                // copied is set only after serialization succeeds. If it fails, every leaf is
                // skipped, but invBuffer is still released below.
                copied = true;
            } catch (Exception e) {
                Logger2.log.error(MenuBuilder.stringTable[26]);
                Logger2.log.error(Logger2.stackTraceOf(e));
            }
            if (copied) {
                for (TileNode leaf : leaves) {
                    // A leaf whose point buffer cannot be built or sent is logged and skipped; the
                    // other leaves still run.
                    RvBuffer<FloatBuffer> pointBuffer = TilePointBuffer.create(comp, leaf);
                    if (pointBuffer == null) {
                        Logger2.log.error(MenuBuilder.stringTable[0]);
                        continue;
                    }
                    if (!comp.sendBuffer(pointBuffer, true)) {
                        Logger2.log.error(MenuBuilder.stringTable[1]);
                        continue;
                    }
                    // The value from getLevel sizes the per-leaf index and depth buffers and is
                    // passed to the kernel as the count.
                    int count = leaf.getLevel();
                    RvKernel depthKernel = comp.getKernel(MenuBuilder.stringTable[9]);
                    int pos = 0;
                    try {
                        RvBuffer<IntBuffer> indexBuffer = comp.createIntBuffer(count, CLType.CL_INT, 1, new CLMemory.Mem[]{CLMemory.Mem.READ_WRITE});
                        comp.sendBuffer(indexBuffer);
                        RvBuffer<FloatBuffer> depthBuffer = comp.createFloatBuffer(count, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
                        comp.sendBuffer(depthBuffer);
                        depthKernel.rewind();
                        // Arguments are set by a running position, so this order of 18 values must
                        // match the kernel's parameter list exactly.
                        depthKernel.setArg(pos++, pointBuffer);
                        depthKernel.setArg(pos++, count);
                        depthKernel.setArg(pos++, invBuffer);
                        depthKernel.setArg(pos++, indexBuffer);
                        depthKernel.setArg(pos++, depthBuffer);
                        depthKernel.setArg(pos++, w);
                        depthKernel.setArg(pos++, h);
                        depthKernel.setArg(pos++, (float) spacing);
                        depthKernel.setArg(pos++, 0.01F);
                        depthKernel.setArg(pos++, (float) origin.x);
                        depthKernel.setArg(pos++, (float) origin.y);
                        depthKernel.setArg(pos++, (float) origin.z);
                        depthKernel.setArg(pos++, (float) forward.x);
                        depthKernel.setArg(pos++, (float) forward.y);
                        depthKernel.setArg(pos++, (float) forward.z);
                        depthKernel.setArg(pos++, (float) up.x);
                        depthKernel.setArg(pos++, (float) up.y);
                        depthKernel.setArg(pos++, (float) up.z);
                        // The global size is adjusted by the manager, and the work-group size is
                        // capped by the kernel's limit.
                        int pixels2 = comp.correctGlobalSize(depthKernel, total);
                        depthKernel.runKernel(0, total, Math.min(depthKernel.getMaxWorkGroupSize(), pixels2));
                        comp.receiveBuffer(indexBuffer, true);
                        comp.receiveBuffer(depthBuffer, true);
                        IntBuffer nioIndex = indexBuffer.getBuffer();
                        FloatBuffer nioDepth = depthBuffer.getBuffer();
                        // Index 0 is treated as no pixel, so grid cell 0 never receives a depth
                        // from this merge.
                        for (int j = 0; j < count; ++j) {
                            int index = nioIndex.get(j);
                            if (index != 0) {
                                float depth = nioDepth.get(j);
                                // Same rule as the CPU splat: an empty cell or a nearer depth wins
                                // across all leaves.
                                if (out[index] == 0.0f || depth < out[index]) {
                                    out[index] = depth;
                                }
                            }
                        }
                        comp.releaseBuffer(indexBuffer);
                        comp.releaseBuffer(depthBuffer);
                    } catch (Exception e) {
                        Logger2.log.error(MenuBuilder.stringTable[43] + e.getMessage() + "\n" + Logger2.stackTraceOf(e));
                    }
                    // The point buffer is released whether or not the kernel step threw.
                    comp.releaseBuffer(pointBuffer);
                }
            }
            comp.releaseBuffer(invBuffer);
        }
        // The second kernel gets 19 arguments: output buffer, grid size, spacing, origin, forward,
        // up and the two box corners, in this order.
        RvKernel fuseKernel = comp.getKernel(MenuBuilder.stringTable[44]);
        boolean validAux = false;
        int pos = 0;
        try {
            fuseKernel.rewind();
            fuseKernel.setArg(pos++, outBuffer);
            fuseKernel.setArg(pos++, w);
            fuseKernel.setArg(pos++, h);
            fuseKernel.setArg(pos++, (float) spacing);
            fuseKernel.setArg(pos++, (float) origin.x);
            fuseKernel.setArg(pos++, (float) origin.y);
            fuseKernel.setArg(pos++, (float) origin.z);
            fuseKernel.setArg(pos++, (float) forward.x);
            fuseKernel.setArg(pos++, (float) forward.y);
            fuseKernel.setArg(pos++, (float) forward.z);
            fuseKernel.setArg(pos++, (float) up.x);
            fuseKernel.setArg(pos++, (float) up.y);
            fuseKernel.setArg(pos++, (float) up.z);
            fuseKernel.setArg(pos++, (float) rect.getMin().x);
            fuseKernel.setArg(pos++, (float) rect.getMin().y);
            fuseKernel.setArg(pos++, (float) rect.getMin().z);
            fuseKernel.setArg(pos++, (float) rect.getMax().x);
            fuseKernel.setArg(pos++, (float) rect.getMax().y);
            fuseKernel.setArg(pos++, (float) rect.getMax().z);
            validAux = true;
        } catch (Exception e) {
            Logger2.log.error(MenuBuilder.stringTable[16] + e.getMessage() + "\n" + Logger2.stackTraceOf(e));
        }
        // If any argument failed, the output buffer and the manager are released and null is
        // returned.
        if (!validAux) {
            comp.releaseBuffer(outBuffer);
            comp.release();
            return null;
        }
        int pixels2 = comp.correctGlobalSize(fuseKernel, total);
        int groups = Math.min(fuseKernel.getMaxWorkGroupSize(), pixels2);
        boolean valid = false;
        try {
            fuseKernel.runKernel(0, total, groups);
            // The result is used only when both the run and the read-back succeeded.
            comp.receiveBuffer(outBuffer, true);
            valid = true;
        } catch (Exception e) {
            Logger2.log.error(MenuBuilder.stringTable[42] + e.getMessage() + "\n" + Logger2.stackTraceOf(e));
        }
        if (!valid) {
            comp.releaseBuffer(outBuffer);
            comp.release();
            return null;
        }
        FloatBuffer nio = outBuffer.getBuffer();
        float[] mat = new float[total];
        nio.get(mat);
        // drop traced hits lying clearly behind a splatted point
        for (int j = 0; j < total; ++j) {
            float splat = out[j];
            float traced = mat[j];
            if (traced == 0.0f) continue;
            // For example, with a merged depth of 5.0, a value of 5.05 is kept and a value of 5.2
            // is cleared.
            if (splat == 0.0f || !(traced > splat + 0.1)) continue;
            mat[j] = 0.0f;
        }
        comp.releaseBuffer(outBuffer);
        comp.release();
        return mat;
    }

    /**
     * Convenience overload that takes the bounds and matrix from the event.
     */
    public static float[] splatItemsToGrid(Point3d P, ConfigEvent event, double worldSize, int mapSize,
                                           PointCache cache, boolean fast, int[] componentList, boolean inclSphere, int minNodeVoxel) {
        return MenuBuilder.splatItemsToGrid(P, event.getBounds(), event.getMatrix(), worldSize,
                mapSize, cache, fast, componentList, inclSphere, minNodeVoxel);
    }

    /**
     * Renders the box as seen from P. The eye is moved into box space and a frame is aimed at the
     * box centre. The box's projected size sets the pixel footprint, and candidate tiles are
     * gathered within a budget. The grid is drawn on the GPU when fast is set, otherwise on the
     * CPU. Returns null when the box is invalid, too far away, has no direction from the eye, or
     * (with inclSphere) covers fewer pixels than minVox.
     */
    public static float[] splatItemsToGrid(Point3d P, SceneBox bounds, Mat4f mat, double radius,
                                           int outputSize, PointCache cache, boolean fast, int[] compList, boolean inclSphere, int minVox) {
        if (!SceneBox.isValid(bounds)) {
            return null;
        }
        SceneBox obb = new SceneBox();
        obb.set(bounds);
        Mat4f invMat = null;
        double scl = 1.0;
        // Without a matrix, invMat stays null and the scale stays 1.
        if (mat != null) {
            invMat = new Mat4f(mat);
            invMat.invert();
            scl = mat.getScale();
        }
        Point3d ref = RvMatrixTransformation.getTransformed(P, invMat);
        // The eye-to-box distance is scaled back to world size. For example, a scale of 2 and a
        // box-space distance of 6 give 12, which exceeds a radius of 10, so nothing is rendered.
        double roughRad = scl * obb.distanceTo_raw(ref);
        if (roughRad > radius) {
            return null;
        }
        Vector3d fwd = GeometryUtil.direction(ref, obb.getCenter());
        if (fwd == null) {
            return null;
        }
        // dir2 is the world-space view direction for the tile query; dirInv, in box space, orients
        // the frame, whose backward axis points away from the box.
        Vector3d dir2 = RvMatrixTransformation.getTransformed(fwd, mat);
        dir2.normalize();
        Vector3d dirInv = new Vector3d(fwd);
        dirInv.negate();
        AxisFrame frame = new AxisFrame();
        frame.setOrigin((Tuple3d) ref);
        // When the view is nearly parallel to the world up vector, the cross product is close to
        // zero, so the frame falls back to orienting from the direction alone.
        Vector3d world_up = GeometryUtil.cross(GeometryUtil.upVector(), dirInv);
        if (world_up.length() > RvAlgoSettings.geometryEpsilon) {
            world_up.normalize();
            Vector3d side = GeometryUtil.cross(dirInv, world_up);
            frame.setAxis(world_up, side, false, false);
        } else {
            frame.setDirection((Vector3) dirInv, false);
        }
        Vector3d upDir = RvMatrixTransformation.getTransformed(frame.axisY_double(), mat);
        // Tiles farther than this from P are dropped below.
        double maxDist = roughRad + scl * (scl * obb.getRadius());
        // Projection of object corners into the frame
        Point3f[] corners = obb.getCorners();
        BoundingCircle planRect = new BoundingCircle();
        for (Point3f p : corners) {
            double px = frame.projectX((tuples.Point3) p);
            double py = frame.projectY(p);
            double depth = frame.depth(p);
            if (depth > -0.01) {
                // a corner at or behind the eye gives no usable extent
                planRect = null;
                break;
            }
            Point3d pw = GeometryUtil.transformPoint(px, py, depth, 0.0, 0.0, -1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0);
            planRect.extend(pw.x, pw.y);
        }
        // Defaults used when the box extent cannot be measured: the full grid and the cone angle
        // as half extents.
        double halfW = coneAngle;
        double halfH = coneAngle;
        int minSpanX = outputSize;
        int minSpanY = outputSize;
        // The check is false both when a corner set planRect to null and when it was never
        // extended.
        if (BoundingCircle.isSet(planRect)) {
            GridSizer sizer = new GridSizer(frame, outputSize, outputSize, coneAngle);
            double span = sizer.getSpan();
            double width = planRect.getWidth();
            double height = planRect.getHeight();
            // Extents are clamped to the sizer's span before conversion, so the pixel spans never
            // exceed what the grid covers.
            double clampedWidth = Math.min(width, span);
            minSpanX = sizer.pixelsFor(clampedWidth);
            double clampedHeight = Math.min(height, span);
            minSpanY = sizer.pixelsFor(clampedHeight);
            halfW = sizer.worldFor(clampedWidth);
            halfH = sizer.worldFor(clampedHeight);
        }
        // Coverage gate. In selectBestItems, minVox is the best surface found so far for the slot,
        // so with a best of 500, a 20 by 20 footprint (400) is rejected without rendering. The
        // starting value of Integer.MIN_VALUE lets the first item through.
        if (inclSphere && minSpanX * minSpanY < minVox) {
            return null;
        }
        if (minSpanX != outputSize || minSpanY != outputSize) {
            Logger2.log.debug(MenuBuilder.stringTable[13] + minSpanX);
        }
        List<FilterResult> nodes = collectCandidates(cache, P, dir2, upDir, halfW, halfH, minSpanX);
        List<TileNode> relevantNodes = new ArrayList<TileNode>();
        if (!CollectionUtil.isEmpty(nodes)) {
            // Tiles are taken in query order against a budget of two million summed getLevel
            // values; the first tile that would exceed it ends the loop.
            long budget = 2000000L;
            long required = 0L;
            for (FilterResult candidate : nodes) {
                long voxels = candidate.getNode().getLevel();
                if (required + voxels > budget) break;
                TileNode leaf = candidate.getNode();
                SceneBox tileBounds = leaf.getBounds(true);
                if (SceneBox.isValid(tileBounds)) {
                    // A tile is kept when its near side, centre distance minus scaled radius, is
                    // within maxDist of P.
                    double tileRad = scl * GeometryUtil.scaleFactor * 0.5 * tileBounds.getDiameter();
                    if (GeometryUtil.distance((tuples.Point3) P, (tuples.Point3) tileBounds.getCenter()) - tileRad < maxDist) {
                        required += voxels;
                        relevantNodes.add(leaf);
                    }
                }
            }
        }
        // Pixel window centred in the grid and sized by the spans. For example, an output size of
        // 128 and a span of 64 give x from 32 to 96. Only the CPU path uses it.
        BoundingCircle potential = new BoundingCircle();
        potential.extend(0.5 * outputSize - 0.5 * minSpanX, 0.5 * outputSize - 0.5 * minSpanY);
        potential.extend(0.5 * outputSize + 0.5 * minSpanX, 0.5 * outputSize + 0.5 * minSpanY);
        // The GPU overload takes neither compList nor the window. The CPU path splats every tenth
        // point and fills compList.
        return fast ? MenuBuilder.computeGridOnDevice(frame, obb, outputSize, coneAngle, relevantNodes, invMat) : MenuBuilder.computeGridOnDevice(frame, obb, outputSize, coneAngle, relevantNodes, invMat, compList, potential, 10);
    }

    /**
     * Gathers octree tiles for a view frustum from eye with the given half extents, up to
     * listCapacity entries, walking tree levels 0 to 20. Returns null without a cache. If the walk
     * throws, the exception is logged and the tiles gathered so far are returned.
     */
    public static List<FilterResult> collectCandidates(PointCache cache, Point3d eye, Vector3d forward, Vector3d up, double halfW, double halfH, int mapSize) {
        if (cache == null) {
            return null;
        }
        // The frustum uses half of each given extent, a near plane at 0 and no far limit.
        FrustumShape view = new FrustumShape(eye, forward, up, 0.5 * halfW, 0.5 * halfH, 0.0, Double.POSITIVE_INFINITY);
        // Pixel size at one metre, used both in the cache query and as the minimum eye distance
        // for a tile.
        double scale = RvFrustum.computePixelDimensionAt1meterDistance(halfW, mapSize);
        util.gen.IntRange levelRange = new util.gen.IntRange(0, 20);
        ThresholdFilter tools = cache.query(new DualBoundBehavior(view, cache.getInfo(), scale, RenderTools.defaultGrowth(), null, BoundsMode.PROJECT_BB_BERNARD));
        ArrayList<FilterResult> tiles = new ArrayList<FilterResult>(listCapacity);
        double minDistanceFactor = 1.0;
        Predicate<RvOctreeNode> predicate = container -> {
            // Nodes with weight above 1 are accepted by the predicate but not added to the list.
            if (((TileNode) container).getWeight() > 1.0) return true;
            DepthBounds bounds = EyeThresholdFilter.findResult(eye, (TileNode) container);
            // A tile needs depth bounds from the eye at least one pixel-size away and must pass
            // the query filter to be collected.
            if (bounds == null || bounds.getDistance() < minDistanceFactor * scale) return false;
            FilterResult candidate = tools.filter((TileNode) container);
            if (candidate == null) return false;
            // Each collected result is attached to the cache and appended with the list capped at
            // listCapacity.
            candidate.attach(cache);
            Viewer3D.appendBounded(tiles, candidate, listCapacity);
            return true;
        };
        try {
            cache.getRoot().walkDescendants(null, predicate, levelRange, false);
        } catch (Exception e) {
            Logger2.log.error(MenuBuilder.stringTable[46]);
            Logger2.log.error(Logger2.stackTraceOf(e));
        }
        return tiles;
    }
    
    /**
     * Sorts candidates nearest-first to the box centre, then renders a 128 by 128 grid from each
     * unprocessed item and counts covered cells. The highest count per slot wins; slot 1 only ever
     * holds UHD items, and their originals compete in slot 0. Returns the two winners, either of
     * which may be null. When dir is set, images of each grid and its index map are written there.
     */
    public static BaseItem[] selectBestItems(List<BaseItem> candidates, SceneBox b, Mat4f s, ProjectInfo2 projectInfo, Path dir, String label, @NotNull Reporter reporter) {
        if (CollectionUtil.isEmpty(candidates) || !SceneBox.isValid(b)) {
            return null;
        }
        // The project of the first candidate is used to resolve every position.
        RvProject project = candidates.get(0).getProject();
        MapFile mapFile = projectInfo.getMapFile();
        // Tiles can be gathered only when the project has a map file; otherwise the cache passed
        // on is null.
        PointCache cache = mapFile != null ? new PointCache(mapFile, MenuBuilder.stringTable[39]) : null;
        int size = 16384;
        // Best surface per slot, also passed on as minVox so that later items must at least match
        // the current best footprint.
        int[] mstore = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
        BaseItem[] markers = new BaseItem[2];
        double scl = 1.0;
        if (s != null) {
            new Mat4f(s).invert();
            scl = s.getScale();
        }
        // For a box under 0.5 in world size, the rendering is skipped and the items are matched by
        // distance to the box centre instead.
        if (scl * b.getDiameter() < 0.5) {
            return MenuBuilder.assignItemsToTargets(candidates, OpenProjects.resolveFor(RvMatrixTransformation.getTransformed(b.center(), s), projectInfo, project));
        }
        ArrayList<BaseItem> items = new ArrayList<BaseItem>();
        ArrayList<Double> dists = new ArrayList<Double>();
        Point3d mp = RvMatrixTransformation.getTransformed(b.center(), s);
        // sort items by distance to the bounds centre, nearest first
        for (BaseItem it1 : candidates) {
            double dist = GeometryUtil.distance((tuples.Point3) OpenProjects.resolveFor(it1.getPosition(), project, projectInfo), (tuples.Point3) mp);
            if (dists.isEmpty()) {
                dists.add(dist);
                items.add(it1);
                continue;
            }
            int current = -1;
            for (int k = 0; k < dists.size(); ++k) {
                // Insertion point is the first stored distance that is larger, so ties go after
                // earlier items. For example, [1, 3] plus 2 gives [1, 2, 3].
                if (dist < dists.get(k)) {
                    current = k;
                    break;
                }
            }
            if (current != -1) {
                dists.add(current, dist);
                items.add(current, it1);
                continue;
            }
            dists.add(dist);
            items.add(it1);
        }
        int num = items.size();
        boolean[] itemFilter = new boolean[num];
        for (int xx = 0; xx < num; ++xx) {
            reporter.setMessage(String.format(MenuBuilder.stringTable[24], Integer.valueOf(xx + 1), Integer.valueOf(num), projectInfo.getDisplayName()));
            reporter.setProgress(Float.valueOf(100.0f * (xx + 1.0f) / num));
            BaseItem it = items.get(xx);
            // Items already credited through a UHD pair are not rendered again.
            if (itemFilter[xx]) continue;
            Point3d ps = OpenProjects.resolveFor(it.getPosition(), project, projectInfo);
            int[] mapStore = new int[16384];
            // The arguments are a radius of 10, a 128-cell grid, the CPU path, the index map and
            // the slot's current best as the footprint gate.
            float[] arr = MenuBuilder.splatItemsToGrid(ps, b, s, 10.0, 128, cache, false, mapStore, true, mstore[it.isUHD() ? 1 : 0]);
            if (arr == null) continue;
            int surface = 0;
            // size is 16384, which is 128 times 128, so every cell of the grid is counted.
            for (int iy = 0; iy < size; ++iy) {
                if (arr[iy] == 0.0f) continue;
                ++surface;
            }
            Logger2.info(MenuBuilder.stringTable[38] + it.getLabel() + MenuBuilder.stringTable[17] + xx + MenuBuilder.stringTable[2] + num + MenuBuilder.stringTable[3] + surface + MenuBuilder.stringTable[4]);
            // A UHD item credits its surface to its original in slot 0 and to itself in slot 1; an
            // ordinary item credits only slot 0.
            BaseItem[] others = new BaseItem[]{it.isUHD() ? it.getOriginal() : it, it.isUHD() ? it : null};
            for (int index = 0; index < others.length; ++index) {
                BaseItem other = others[index];
                if (other == null) continue;
                // Strict greater-than keeps the earlier, nearer item on equal surfaces.
                if (surface > mstore[index]) {
                    mstore[index] = surface;
                    markers[index] = other;
                }
                for (int k = 0; k < num; ++k) {
                    if (items.get(k) != other) continue;
                    // Marks the credited item as processed so that its own pass is skipped later.
                    itemFilter[k] = true;
                    break;
                }
            }
            if (dir != null) {
                ImageFormat frm = ImageFormat.JPG;
                String suffix = String.valueOf(frm);
                // The file name is built from the label, the item id and the surface count, with
                // the format name as the extension.
                MenuBuilder.saveHeightmapImage(arr, 128, 128, dir.resolve(label + MenuBuilder.stringTable[22] + it.getId() + "" + surface + MenuBuilder.stringTable[35] + suffix), frm);
                if (mapStore != null) {
                    util.images.RvUtilImage.saveImageBuffer(mapStore, 1, 128, 128, dir, label + MenuBuilder.stringTable[33] + it.getId(), false);
                }
            }
        }
        String lbl0 = markers[0] == null ? "" : markers[0].getLabel();
        String lbl1 = markers[1] == null ? "" : markers[1].getLabel();
        Logger2.info(MenuBuilder.stringTable[8] + lbl0 + MenuBuilder.stringTable[31] + lbl1);
        return markers;
    }

    /**
     * Single-target form: no task, and a progress weight of 100 divided by the item count. Returns
     * the pair for that target, or null.
     */
    public static BaseItem[] assignItemsToTargets(List<BaseItem> items, Point3d pos) {
        if (CollectionUtil.isEmpty(items)) {
            return null;
        }
        ArrayList<Point3d> points = new ArrayList<>();
        points.add(pos);
        List<BaseItem[]> ar = MenuBuilder.assignItemsToTargets(items, points, null, 100.0f / items.size());
        return !CollectionUtil.isEmpty(ar) ? ar.get(0) : null;
    }

    /**
     * For each target point, picks the nearest item per slot, 0 for ordinary and 1 for UHD, using
     * distanceToItem. The returned list lines up with tl, and a slot with no finite distance stays
     * null. Progress advances by weight per item from the reporter's starting value.
     */
    public static List<BaseItem[]> assignItemsToTargets(List<BaseItem> items, List<Point3d> tl,
                                                        @NotNull Task task, float weight) {
        if (CollectionUtil.isEmpty(items) || CollectionUtil.isEmpty(tl)) {
            return null;
        }
        RvProject project = items.get(0).getProject();
        int ntiles = tl.size();
        int nitems = items.size();
        float min = task != null ? task.getReporter().getValue() : 0.0f;
        // best item pair and its distances for each target
        List<BaseItem[]> proc = new ArrayList<>();
        List<double[]> ms = new ArrayList<>();
        for (int k = 0; k < ntiles; ++k) {
            proc.add(new BaseItem[2]);
            ms.add(new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY});
        }
        int review = 0;
        for (BaseItem it1 : items) {
            ++review;
            if (task != null) {
                task.getReporter().setMessage(String.format(MenuBuilder.stringTable[18], review, nitems));
            }
            // Cheap pre-check: an item whose centre is not nearer to any target than the current
            // best for its slot skips the costlier picking distance.
            boolean skip = true;
            int slot = it1.isUHD() ? 1 : 0;
            for (int l = 0; l < ntiles; ++l) {
                Point3d tj = tl.get(l);
                double td = ms.get(l)[slot];
                if (!(GeometryUtil.distance((tuples.Point3) it1.getCenter(), (tuples.Point3) tj) < td)) continue;
                skip = false;
                break;
            }
            if (skip) continue;
            // Items without a patched pick database are logged and take no part.
            if (it1.getPatchedPickDB(CanvasDimensions.Z, true) != null) {
                for (int l = 0; l < ntiles; ++l) {
                    Point3d tj = tl.get(l);
                    BaseItem[] pr = proc.get(l);
                    double[] fm = ms.get(l);
                    double dst = MenuBuilder.distanceToItem(tj, project, it1);
                    // Infinite distances never win, and strict less-than keeps the earlier item on
                    // ties.
                    if (dst != Double.POSITIVE_INFINITY && dst < fm[slot]) {
                        fm[slot] = dst;
                        pr[slot] = it1;
                    }
                }
            } else {
                Logger2.log.error(MenuBuilder.stringTable[28] + it1.getLabel());
            }
            if (task != null) {
                task.getReporter().accept(Float.valueOf(min + weight * review), null);
            }
        }
        return proc;
    }

    /**
     * Returns the distance from the item's base point to the point (x), the distance
     * from the base point to the item's own hit in that direction (y), and whether
     * the item has a direction at all (z: 1 or 0).
     */
    public static Point3d computeItemOffset(Point3d tree, IRvProject projectInfo, @NotNull BaseItem it) {
        Point3d beacon = it.getCenter();
        RvProject project = it.getProject();
        // The target is resolved into the item's project before the vector from the item's centre
        // to it is built.
        Vector3d v = GeometryUtil.direction((tuples.Point3) beacon, (tuples.Point3) OpenProjects.resolveFor(tree, projectInfo, project));
        double pointDist = v.length();
        // Without a depth buffer, no hit can be picked, so y is infinite and z is 0.
        if (!it.hasDepthBuffer()) {
            return new Point3d(pointDist, Double.POSITIVE_INFINITY, 0.0);
        }
        v.normalize();
        // Picks along the normalized direction; a null pick becomes an infinite hit distance.
        Point3d hit = RvUtilPicking.getPickedPointCloudCoordinates(it, v, project, DepthBufferPointQuality.STANDARD);
        double dist = hit != null ? GeometryUtil.distance((tuples.Point3) beacon, (tuples.Point3) hit) : Double.POSITIVE_INFINITY;
        return new Point3d(pointDist, dist, 1.0);
    }

    /**
     * Distance priority semantics:
     * - If the item has no direction (z==0) use point distance (x).
     * - If there is no hit distance (y infinite): infinity when treatHiddenAsInfinite is set, else x.
     * - Otherwise return x only if x < y + 0.1 else infinity.
     */
    public static double distanceToItem(Point3d tp, IRvProject projectInfo, @NotNull BaseItem it) {
        Point3d offsets = MenuBuilder.computeItemOffset(tp, projectInfo, it);
        if (offsets.z == 0.0) {
            return offsets.x;
        }
        if (offsets.y == Double.POSITIVE_INFINITY) {
            if (MenuBuilder.treatHiddenAsInfinite) {
                return Double.POSITIVE_INFINITY;
            }
            return offsets.x;
        }
        double pointDist = offsets.x;
        // For example, x = 4.0 with y = 3.95 returns 4.0 because 4.0 < 4.05, while y = 3.5 returns
        // infinity because the target lies beyond the item's own hit.
        return pointDist < offsets.y + 0.1 ? pointDist : Double.POSITIVE_INFINITY;
    }

    public static Task createOutputTask(@NotNull ConfigEvent event, boolean views, boolean fast) {
        // Wraps the event and both flags in a RefreshTask.
        return new RefreshTask(event, views, fast);
    }

    public static Task createDefaultTask(@NotNull ConfigEvent event, CellPanel scanPanel) {
        // Builds a CancelTask for the event with a null first argument; scanPanel is not passed
        // on.
        return new CancelTask(null, event);
    }

    /**
     * Appends an action that calls event.refresh when chosen; it adds to the list without checking
     * it and always returns true.
     */
    public static boolean addDumpAction(ConfigEvent event, boolean termMark, List<MenuItem> menu) {
        LocalizedMessage message = new LocalizedMessage(MenuBuilder.stringTable[47]);
        Runnable runnable = event::refresh;
        menu.add(new ActionItem(message, termMark, MenuBuilder.stringTable[34], runnable));
        return true;
    }

    public static boolean addRunAction(boolean termMark, List<MenuItem> menu, Runnable r) {
        // Nothing is added to an empty menu, and false is returned so the caller can tell.
        if (CollectionUtil.isEmpty(menu)) {
            return false;
        }
        LocalizedMessage message = new LocalizedMessage(MenuBuilder.stringTable[32]);
        menu.add(new ActionItem(message, termMark, MenuBuilder.stringTable[36], r));
        return true;
    }
}
