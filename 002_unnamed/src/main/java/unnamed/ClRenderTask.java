/*
 * Renders a project view on an OpenCL device and returns an ARGB image and a byte image inside a
 * RenderResult that carries an error code. render makes a blank image and calls prepare, which
 * compiles the program, fetches the kernel and allocates device buffers sized from the image.
 * render then runs a kernel over the label buffer, delegates the main pass to renderPass and
 * post-processing to processImages, and finally releases the buffers. The kernel and buffer fields
 * come from AbstractClRenderer and are shared between these steps, so prepare must run before any
 * launch and releaseBuffers must run afterwards; render is synchronized so that two calls cannot
 * interleave on that state.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import resource.RvDepthBuffer.ImageSize;

import gpu.computing.RvGPUManager.RVBuffException;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;
import gpu.computing.CLType;
import notifications.IRvNotifProgress;
import octree.RvEyeBasedNodeScorer;
import util.gen.RvUtil;
import pov.panoramic.ErrorCodes;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import tuples.Matrices.Mat4f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Objects;

import lombok.SneakyThrows;

public class ClRenderTask extends AbstractClRenderer {

    /**
     * textual id for rendering mode
     */
    public static final String label;

    /**
     * format for the output rendering
     */
    public static final ImageFormat format;

    /**
     * rendering mode identifier
     */
    @NotNull
    private Project2 output;

    /**
     * Creates new instance of some render mode
     */
    public ClRenderTask(@Nullable Mat4d viewTransform, @NotNull Project2 project) {
        // A null project throws NullPointerException with a message taken from the string table;
        // the stored project is what getRenderTarget returns.
        this.output = Objects.requireNonNull(project, strings[15]);
        // A null transform is accepted here because render and prepare set the transform again on
        // every call.
        setViewTransform(viewTransform);
    }

    @Override
    public boolean isReady() {
        // Always reports ready, so callers are never blocked before render.
        return true;
    }

    /**
     * Returns new image configured for this render mode
     *
     * @param size wanted size of the image
     * @return the image
     */
    @NotNull
    public RenderResult createBlankImage(ImageSize size) {
        // Null size falls back to ImageSize.defaultDim, so callers may pass null.
        size = size == null ? ImageSize.defaultDim : size;
        BufferedImage imageARGB = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // The byte image is derived from the ARGB image; the third result slot stays null and the
        // code starts as SUCCESS.
        BufferedImage imageBytes = ImageBytesReader.convert(imageARGB, true, imageARGB.getType());
        return new RenderResult(imageARGB, imageBytes, null, ErrorCodes.SUCCESS);
    }

    @NotNull
    @SneakyThrows
    public synchronized RenderResult render(Mat4d viewTransform, ImageSize size, @NotNull IRvNotifProgress progress) {
        long st = System.currentTimeMillis();
        // A null transform becomes the identity, which puts the eye read from m03, m13 and m23 at
        // the origin.
        if (viewTransform == null) {
            viewTransform = new Mat4d();
            viewTransform.setIdentity();
        }
        RenderResult decode = createBlankImage(size);
        RenderResult decode2;
        progress.accept(0f, LocalizedMessage.format(strings[3]));
        // prepare returns the same images with a new code, and the size and pixel count below are
        // read from that result.
        decode = prepare(viewTransform, decode);
        Dimension dims = decode.getSize();
        // One work item per pixel, for example 640x480 gives 307200.
        int count = dims.width * dims.height;
        int groupLimit = getContext().correctGlobalSize(kernel, count);
        if (!decode.isSuccess())
            return RenderResult.empty(decode.code());
        try {
            // Single-float read/write buffer; if it comes back null, the render is aborted below
            // with the buffers released.
            maskBuffer = getContext().createFloatBuffer(1, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
            final String funcName = strings[1];
            RvKernel func = getContext().getKernel(funcName);
            func.rewind();
            // rewind restarts argument indexing so the label buffer and pixel count land in the
            // first two kernel arguments.
            func.putArg(labelBuffer).putArg(count);
            func.runKernel(0, groupLimit, 0);
            if (maskBuffer == null) {
                releaseBuffers();
                return RenderResult.empty(ErrorCodes.ABORT);
            }
            //render
            Point3d eye = new Point3d(viewTransform.m03, viewTransform.m13, viewTransform.m23);
            // The eye is the translation column of the view transform, and the scorer is built
            // from that eye and the current view scale.
            RvEyeBasedNodeScorer filter = new RvEyeBasedNodeScorer(eye, null, getViewScale());
            progress.accept(10f, LocalizedMessage.format(strings[4]));
            Point2d nearFar = filter.getFOV();
            double atan = Math.atan(getViewScale());
            // The field of view is divided by atan(viewScale) in each axis and the two results are
            // multiplied; for example, viewScale 1 gives atan ≈ 0.785, and x=1.57, y=0.785 give 2
            // × 1 = 2, which is truncated to long for renderPass.
            double aspect = nearFar.x / atan * nearFar.y / atan;
            RenderInput str = new RenderInput(filter, getMasks(false), -1);
            // The sub-progress maps 0..100 onto 10..80 through 10 + val*0.7, so 50 reports 45;
            // null values pass through unchanged.
            decode2 = renderPass(
                    str,
                    progress.createSub(
                            (val, msg) -> progress.accept(val == null ? null : 10f+val*0.7f, msg)
                    ), (long) aspect, decode);
        } catch (Exception ex) {
            // Any exception in the kernel or pass is logged with its stack trace and turned into
            // OCL_KERNEL_ERROR, so the method still reaches releaseBuffers.
            Log.Logger2.error(strings[22] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            decode2 = RenderResult.empty(ErrorCodes.OCL_KERNEL_ERROR);
        }
        progress.accept(80f, LocalizedMessage.format(strings[9]));
        // Post-processing runs only after a successful pass, and its return code replaces the
        // result code.
        if (decode2.isSuccess())
            decode2 = decode2.withCode(processImages(decode2.depth(), decode2.irgb(), progress));
        // Buffers are released on both the success path and the failure path once the pass has
        // been attempted.
        releaseBuffers();
        if (decode2.isSuccess()) {
            // Elapsed milliseconds are converted to seconds, for example 2500 ms gives 2.5.
            float timeSpent = (System.currentTimeMillis() - st) / 1000f;
            Log.Logger2.debug(String.format(strings[14], timeSpent));
            progress.accept(100f, LocalizedMessage.format(strings[18]));
        } else {
            // A failed render still returns its result, whose code tells the caller why it failed.
            progress.addError(strings[5]);
        }
        return decode2;
    }

    @Override
    @NotNull
    @SneakyThrows
    protected RenderResult prepare(@Nullable Mat4d viewTransform, @NotNull RenderResult previousDecode) {
        setViewTransform(viewTransform);
        // Releasing the program makes the next compileProgram build from scratch.
        if (RvGPUManager.isRecompileForced())
            getContext().releaseProgram();
        Log.Logger2.error(strings[17] + RvUtil.readableByteSize(getContext().getAllocatedBytes()));
        CLProgram prog = getContext().compileProgram(strings[20]);
        // Compile failure keeps the images and only changes the code.
        if (prog == null) {
            Log.Logger2.error(strings[6]);
            return previousDecode.withCode(ErrorCodes.COMPILE_FAILED);
        }
        String str = strings[7];
        // The kernel field is shared with render, which sizes its global work from it.
        kernel = getContext().getKernel(str);
        if (kernel == null) {
            Log.Logger2.error(strings[12]);
            return previousDecode.withCode(ErrorCodes.COMPILE_FAILED);
        }
        // The scene matrix buffer and the draw parameters for the active camera projection must
        // upload before device buffers are made.
        if (!getScene().createMatrixBuffer())
            return previousDecode.withCode(ErrorCodes.CREATE_BUFFERS);
        if (!getScene().uploadOCLDrawParams(getScene().getActiveCampProjType()))
            return previousDecode.withCode(ErrorCodes.CREATE_BUFFERS);
        BufferedImage depth = previousDecode.depth();
        // The depth image is needed because its size drives the view scale and the pixel count.
        if (depth == null) {
            Log.Logger2.error(strings[19]);
            return previousDecode.withCode(ErrorCodes.UNPREPARED);
        }
        updateViewScale(depth.getWidth());
        int count = depth.getWidth() * depth.getHeight();
        if (count <= 0) {
            Log.Logger2.error(strings[16]);
            return previousDecode.withCode(ErrorCodes.UNPREPARED);
        }
        // Per-buffer element cap: a quarter of the device's maximum allocation, limited to
        // 2.6786182E08; for example, a 512 MiB maximum gives 134217728.
        int maxPlacement = (int) Math.min(getContext().getDevice().getMaxMemAllocSize() / 4f, 2.6786182E08F);
        // Twenty elements per input row, passed as the struct size of inputBuffer.
        int rowLimit = 4 * 5;
        int chunk = maxPlacement / rowLimit;
        // Continuing the example, 134217728 / 20 = 6710886; with groupSize 64 that gives 104857
        // groups before correctGlobalSize rounds them.
        int groupLimit = getContext().correctGlobalSize(kernel, chunk / groupSize);
        int placement = groupLimit * groupSize; // whole number of work groups
        try {
            inputBuffer = getContext().createStructBuffer(placement, rowLimit, CLMemory.Mem.READ_ONLY);
            // One 28-sized struct per pixel, read and written by the kernel that render launches.
            labelBuffer = getContext().createStructBuffer(count, 28, CLMemory.Mem.READ_WRITE);
            String buffs = RvUtil.readableByteSize(getContext().getAllocatedBytes());
            String msg = strings[11] + buffs;
            Log.Logger2.debug(msg);
        } catch (Exception ex) {
            // All size inputs are logged so that a failed allocation can be traced back to the
            // device limits.
            Log.Logger2.error(strings[8] + ex.getMessage() + strings[21] + count + strings[23] + maxPlacement + strings[10] + placement + strings[24] + groupLimit);
            Log.Logger2.error(Log.stackTrace(ex));
            return previousDecode.withCode(ErrorCodes.CREATE_BUFFERS);
        }
        try {
            // Both matrix buffers are created empty, since no initial matrix is given.
            distanceBuffer = getContext().createMatrixBuffer((Mat4f) null);
            auxBuffer      = getContext().createMatrixBuffer((Mat4f) null);
        } catch (RVBuffException ex) {
            Log.Logger2.error(strings[2] + ex.getMessage() + strings[13]);
            Log.Logger2.error(Log.stackTrace(ex));
            return previousDecode.withCode(ErrorCodes.CREATE_BUFFERS);
        }
        // Abort is checked only after all allocation steps have finished.
        if (getScene().isAborting())
            return previousDecode.withCode(ErrorCodes.ABORT);
        return previousDecode.withCode(ErrorCodes.SUCCESS);
    }

    @Override
    @NotNull
    public Project2 getRenderTarget() {
        // The project passed to the constructor.
        return output;
    }

    @Override
    protected int getDefaultLayer() {
        // Always layer 0.
        return 0;
    }

    private static final String[] strings;
    // decodes the packed string table
    static {
        // Twenty-five slots are filled in order by inc from two packed strings, the first with key
        // 0x79 and the second with key 0x68.
        String[] strings1 = new String[25];
        int inc = 0;
        String s = "";
        int l = s.length();
        int key = 0x79;
        char ca = 0x7; // length of the first chunk
        int i = -1;
        while (true) {
            i++;
            // Each chunk is ca characters long; the character that follows a chunk gives the
            // length of the next one.
            String b = s.substring(i, i + ca);
            char[] arr0 = b.toCharArray();
            for (int j = 0, m = arr0.length; j < m; j++) {
                // Each character is XORed with the key combined with a mask that repeats every
                // seven positions.
                arr0[j] ^= key ^ ((j % 7) == 0 ? 0x31 : (j % 7) == 1 ? 0x33 : (j % 7) == 2 ? 0x35 : (j % 7) == 3 ? 0x3a : (j % 7) == 4 ? 0x5 : (j % 7) == 5 ? 0x7d : 0x74);
            }
            String s0 = new String(arr0).intern();
            strings1[inc++] = s0;
            // While the packed string still has characters, the loop reads the next length and
            // continues with the next chunk.
            if ((i += ca) < l) {
                ca = s.charAt(i);
                continue;
            }
            // Key 0x68 marks the second string, so the loop ends after it.
            if (key == 0x68)
                break;
            // second packed string
            s = "";
            l = s.length();
            ca = 0xd;
            i = -1;
            key = 0x68;
        }
        // format and label can only be set after the table exists, and label is its first entry.
        strings = strings1;
        format = ImageFormat.PNG;
        label = strings[0];
    }
}
