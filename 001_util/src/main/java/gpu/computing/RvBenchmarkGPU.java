/*
 * Runs timed OpenCL micro-benchmarks through one shared GPU manager, then prints a table of
 * per-iteration times, per-case means and each mean as a percentage of the first case's mean. In
 * main, an action string selects the column labels, the case names, an iteration count and the
 * runner method. Each runner compiles a program on first use if the manager holds none, fetches a
 * kernel by name, allocates and fills device buffers and binds arguments. It then times the
 * launches up to a queue finish, reads results back and frees its buffers. Runners return elapsed
 * milliseconds, or zero or a negative code on failure, and all of them read the static manager
 * that main sets first.
 */
package gpu.computing;

import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.function.Function;

import util.RvUtilFile;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvBenchmarkGPU
{
    /**
     * Set once in main and read by every runner; because the manager keeps its compiled program,
     * the runners compile only when getProgram returns null.
     */
    private static RvGPUManager s_hGPUManager = null;
    
    public static void main(String[] args)
    {
        // Logging starts before the manager is fetched so that a missing device can still be
        // reported.
        Rvlog.initialize("./log/");
        // ======================================================================================
        s_hGPUManager = RvGPUManager.getInstance();
        // Without a ready device no kernels or buffers can be created, so the run stops before any
        // case is tried.
        if (s_hGPUManager.isReady() == false)
        {
            Rvlog.logger.error("ERROR: Can't run benchmark because no valid OpenCL device was found.");
            return;
        }
        // ======================================================================================
        String action = "runContains";
        // These empty defaults stay in place only when no switch branch matches the action, which
        // leaves zero cases to run.
        String[] sAbbr = new String[] {};
        String[] sCases = new String[] {};
        // The fallback runner logs an error and returns 0, which the loop below treats as a
        // failure.
        Function<String, Long> func = RvBenchmarkGPU::runVoid;
        int maxIter = 1;
        
        // Each branch sets labels and cases of equal length, because main indexes both arrays with
        // the same case index.
        switch(action)
        {
        // Most labels are ten characters wide, matching the ten-character "%5dms   " and
        // "----------" columns printed below.
        case "BenchCond":
            maxIter = 10;
            sAbbr = new String[] { "NoCond----", "Cond------", "CrazyCond-" };
            sCases = new String[] { "benchNoCondition", "benchCondition", "benchCondCrazy" };
            func = RvBenchmarkGPU::runCondition;
            break;
        // runBenchReduce and runBenchTree ignore their argument, so these case strings only count
        // and order the columns.
        case "BenchReduce":
            maxIter = 1;
            sAbbr = new String[] { "Normal---", "Reduce---" };
            sCases = new String[] { "Normal", "Reduce" };
            func = RvBenchmarkGPU::runBenchReduce;
            break;
        case "BenchTree":
            maxIter = 5;
            sAbbr = new String[] { "Normal---" };
            sCases = new String[] { "Unused" };
            func = RvBenchmarkGPU::runBenchTree;
            break;
        // Unlike the branches above, these case strings are kernel names that runContains passes
        // to getKernel, and one of them also switches its argument layout.
        case "runContains":
            maxIter = 1;
            sAbbr = new String[] 
            {
                "360-------",
                "180-------"
            };
            sCases = new String[]
            {
                "identifyImpactedPixels",
                "selectPixelsIntersectingVolList2"
            };
            func = RvBenchmarkGPU::runContains;
            break;
        }
        
        // ========== RUN BENCHMARK ===========================================================    
        int numCases = sCases.length;
        // One row per case and one column per iteration; an iteration skipped after a failure
        // keeps its zero and still counts in the mean.
        long[][] timers = new long[numCases][maxIter];
        float[] vMeans = new float[numCases];
        // Cases run from last to first, while the printing below goes from first to last.
        for(int c=numCases-1;c>=0;c--)
        {
            for(int i=0;i<maxIter;i++)
            {
                timers[c][i] = func.apply(sCases[c]);
                // A result of zero or less ends this case's remaining iterations, but the other
                // cases still run.
                if (timers[c][i] <= 0) { break; } // abort on fatal error
            }
        }
        System.out.println("");
        for(int c=0;c<numCases;c++) { System.out.print(sAbbr[c]); }
        
        System.out.println("");
        for(int i=0;i<maxIter;i++)
        {
            // Each printed row is one iteration across all cases; e.g. 42 prints as "   42ms   ".
            for(int c=0;c<numCases;c++) { System.out.printf("%5dms   ", timers[c][i]); }
            System.out.println("");
        }
        for(int c=0;c<numCases;c++) { System.out.print("----------"); }
        System.out.println("");
        for(int c=0;c<numCases;c++)
        {
            // The mean covers every slot, including zeros and negative error codes left by failed
            // runs.
            vMeans[c] = mean(timers[c]);
            System.out.printf("%5.1fms   ", vMeans[c]);
        }
        System.out.println("");
        for(int c=0;c<numCases;c++)
        {
            // With means 40.0 and 30.0 this prints 100.0% and 75.0%; a zero first mean yields NaN
            // or Infinity, since float division does not throw.
            System.out.printf("%5.1f%%    ", 100.0f * vMeans[c] / vMeans[0]);
        }
        System.out.println("");
        // The manager is released only once, after every case has run.
        s_hGPUManager.release();
        System.out.println("======DONE=======");      
    }
    
    /**
     * Sums the values in float and divides by the count; {10, 20, 30} gives 20.0, and an empty
     * array gives 0/0, which is NaN.
     */
    public static float mean(long[] values)
    {
        float sum = 0;
        for(int i=0;i<values.length;i++)
        {
            sum += values[i];
        }
        return sum / (float) values.length;
    }
    
    /**
     * Returns 0, so main records one zero entry for each case and stops that case's iterations.
     */
    public static long runVoid(String strInput)
    {
        Rvlog.logger.error("ERROR: No function specified!");
        return 0;
    }
    // -------------------------------------------------------------------------------------------------------

    public static long runCondition(String strKernel)
    {
        // 7000 × 2000 gives 14,000,000 work items, one per grid cell.
        final int W = 7000; final int H = 2000;
        
        CLProgram program = s_hGPUManager.getProgram();
        // srcBuff is sized by this corrected value, and the fill loop below indexes it up to W*H −
        // 1.
        int globalWorkSize = s_hGPUManager.correctGlobalSize(s_hGPUManager.getMaxWorkGroupSize(), (W*H));
        
        // ========== LOAD/COMPILE CODE =======================================================
        if (program == null)
        {
            // The VAR define goes in only on the first compile, because later calls find an
            // existing program and skip this block.
            s_hGPUManager.appendSourceCode("GPU_BenchCond.cl");     
            s_hGPUManager.addDefine("VAR", "2"); // <-- VARIATION HERE!
            program = s_hGPUManager.compileCode("BenchCond");
            // Error codes: −2 means compilation failed, −3 a missing kernel, −1 a buffer or
            // argument error, and −4 a size mismatch.
            if (program == null) { s_hGPUManager.release(); return -0x02; }
        }

        RvKernel kernel = s_hGPUManager.getKernel(strKernel);
        if (kernel == null) { s_hGPUManager.release(); return -0x03; }
        
         // ========== LOAD CONTROL BUFFERS INTO CPU MEMORY ========================================
        int[] srcBuff = new int[globalWorkSize];
        // Fills cells in row-major order at i + j*W; e.g. i = 5, j = 1 sets index 7005. Entries
        // beyond W*H stay 0.
        for(int j=0;j<H;j++)
        {
            for(int i=0; i<W; i++ ) 
            { 
                srcBuff[i+j*W]=1; 
            }
        }
        
        // ========== ALLOCATE and FILL GPU MEMORY ========================================================
        RvBuffer<IntBuffer> srcCLBuff = null; RvBuffer<IntBuffer> destCLBuff = null;
        try
        {
            // The source buffer is read-write on the device and the destination write-only, one
            // int per work item.
            srcCLBuff = s_hGPUManager.createIntBuffer(globalWorkSize, CLType.CL_INT, 1, CLMemory.Mem.READ_WRITE);
            destCLBuff = s_hGPUManager.createIntBuffer(globalWorkSize, CLType.CL_INT, 1, CLMemory.Mem.WRITE_ONLY);
            srcCLBuff.write(srcBuff);
    
            // ========== SEND KERNEL PARAMETERS =================================================================
            kernel.rewind();
            // Width, height, source and destination are bound in this order, which must match the
            // kernel's parameter list.
            kernel.putArg(W).putArg(H).putArg(srcCLBuff).putArg(destCLBuff);
        }
        catch(Exception ex)
        {
            Rvlog.logger.error("runCondition failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            s_hGPUManager.releaseBuffer(srcCLBuff);
            s_hGPUManager.releaseBuffer(destCLBuff);
            return -0x1;
        }
        // The input is sent once, before the timer starts, so the transfer is not part of the
        // measured time.
        s_hGPUManager.sendBuffer(srcCLBuff, true);
        
        int localWorkSize = s_hGPUManager.getMaxWorkGroupSize();
        // The launches below need the global size to be a whole multiple of the work-group size,
        // so the run aborts here otherwise.
        if (globalWorkSize % localWorkSize != 0) { Rvlog.logger.error("ERROR: The global size isn't evenly divisible by the local size!"); s_hGPUManager.release(); return -0x04; }
  
        // ======================================================================================
        long timeCalc = System.currentTimeMillis();
        
        // loop 20x
        try 
        {
            // The result is the total for all 20 launches, measured from before the first launch
            // to after the queue finishes, not a per-launch time.
            for(int i=0;i<20;i++)
            {
                kernel.runKernel(0, globalWorkSize, 0);
            }
        } 
        catch(Exception ex)
        {
            Rvlog.logger.error("put1DRangeKernel failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -1;
        }

        // ======================================================================================
        s_hGPUManager.finish(); long timeGPU = System.currentTimeMillis() - timeCalc;
        
        // The result is read back after the timed section, so the read does not count in timeGPU.
        s_hGPUManager.receiveBuffer(destCLBuff, true);
        System.out.println("calc : GPU computing done in " + timeGPU + " ms");
        
        int[] destBuff = new int[(W*H)];
       
        // Frees the buffers held by the manager, including both buffers created in this method.
        s_hGPUManager.releaseBuffers();
        return timeGPU;
    }
    
     /**
      * Tests pixels of a depth image against two volumes with the named kernel, then writes a
      * colour-coded mask of the float results as an image.
      */
     public static long runContains(String strKernel)
     {
        // ================ CL PROGRAM COMPILE ========================================================
        CLProgram program = s_hGPUManager.getProgram();
        
        if (program == null)
        {
            // A NULL define is set and five sources are appended before one compile, which happens
            // only when no program exists yet.
            s_hGPUManager.addDefine("NULL", "0");
            s_hGPUManager.appendSourceCode("GPU_Util.cl");
            s_hGPUManager.appendSourceCode("GPU_KERNEL_IdentifyImpactedPixels1.cl");
            s_hGPUManager.appendSourceCode("GPU_DistanceTo.cl");
            s_hGPUManager.appendSourceCode("GPU_Demolition.cl");
            s_hGPUManager.appendSourceCode("GPU_Collision.cl");
            program = s_hGPUManager.compileCode("runContains");
            if (program == null) { s_hGPUManager.release(); return -0x02; }
        }

        // ================ GET KERNEL ================================================================
        RvKernel kernel = s_hGPUManager.getKernel(strKernel);
        if (kernel == null) { s_hGPUManager.release(); return -0x03; }
        
        // ================ CONTAINS CALC =============================================================
        String depthBufferKey = "D:\\DATA\\_TMP\\SAS_001\\IMG\\I_" + "1" + " DEPTH" + ".png";
        // The depth image is read from a fixed local file.
        BufferedImage srcDepthBufferImage = RvUtilImage.load(depthBufferKey);

        // CONVERT INT ARGB
        srcDepthBufferImage = RvUtilImage.convertToARGB(srcDepthBufferImage);
        final int depthW = srcDepthBufferImage.getWidth();
        final int depthH  = srcDepthBufferImage.getHeight();
        // This is the global size for the chosen kernel; it may exceed depthW*depthH, and the
        // readback loop only visits the first depthW*depthH items.
        int globalWorkSize = s_hGPUManager.correctGlobalSize(kernel, (depthW*depthH));
        
        final int numVols = 2;
        // 1 + 2 × 6 = 13 four-byte slots: the volume count, then per volume two ints and four
        // floats.
        final int len = 1 + (numVols * 6);
        // Diagonal entries 0, 5, 10 and 15 make this a 4×4 identity matrix.
        float[] srcMatrix = new float[16];
        srcMatrix[15]=1;
        srcMatrix[10]=1;
        srcMatrix[5]=1;
        srcMatrix[0]=1;
        
        RvBuffer<FloatBuffer> rvbDest;
        RvBuffer<IntBuffer> rvbSrcDepth;
        RvBuffer<ByteBuffer> rvbVolParams;
        RvBuffer<FloatBuffer> rvbMtx;
        RvBuffer<ByteBuffer> rvbPixelRecords;
        RvBuffer<FloatBuffer> rvbMatrices;
        // This flag chooses both the kernel argument order and whether the volume parameters are
        // rewritten.
        final boolean volList2 = strKernel.equals("selectPixelsIntersectingVolList2");
        // 4 × 4 + 12 = 28 bytes per pixel record, one record per work item.
        final int stPixelRecord = 4 * 4 + 12;
   
        try
        {
            rvbDest = s_hGPUManager.createFloatBuffer(globalWorkSize, CLType.CL_FLOAT, 1, CLMemory.Mem.WRITE_ONLY);
            rvbSrcDepth = s_hGPUManager.createIntBuffer(globalWorkSize, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
            // 13 elements of 4 bytes each give 52 bytes, enough for the count and both volume
            // entries.
            rvbVolParams = s_hGPUManager.createByteBuffer(len, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);                  // len(1+numVols*6) * 4Byte
            rvbMtx = s_hGPUManager.createFloatBuffer(srcMatrix.length, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);           // 16 * 4Byte
            // The matrix buffer holds 2 × 33 = 66 floats, filled only when volList2 is true;
            // otherwise it is still sent but not bound.
            rvbPixelRecords = s_hGPUManager.createStructBuffer(globalWorkSize, stPixelRecord,CLMemory.Mem.READ_WRITE);
            // selectPixelsIntersectingVolList2's matrices: per volume octree-to-item, item-to-octree (4x4 each) and scale
            rvbMatrices = s_hGPUManager.createFloatBuffer(numVols * 33, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
            // WRITE DEPTH BUFFER
            DataBufferInt dataBuffInt = (DataBufferInt)srcDepthBufferImage.getRaster().getDataBuffer();
            // Copies depthW*depthH ARGB ints into the start of the device depth buffer.
            rvbSrcDepth.write(dataBuffInt.getData());
        }
        catch(Exception ex)
        {
            Rvlog.logger.error("runContains failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            // On any allocation or write error, every buffer the manager holds is freed before
            // returning.
            s_hGPUManager.releaseBuffers();
            return -0x4;
        }

        // WRITE params
        try
        {
            ByteBuffer buff = rvbVolParams.getBuffer();
            buff.rewind();
            // Layout per volume: an int, a shape int, then three floats that the rewrite below
            // reads as a centre and a fourth float that it keeps.
            buff.putInt(numVols);
            // cube 0
            buff.putInt(3408);
            buff.putInt(4); // shape
            buff.putFloat(2f);
            buff.putFloat(0);
            buff.putFloat(0);
            buff.putFloat(1.5f);
            // cube 1
            buff.putInt(3408);
            buff.putInt(4); // shape
            buff.putFloat(0);
            buff.putFloat(0);
            buff.putFloat(0.5f);
            buff.putFloat(0.4999f);
            // Rewinding lets the rewrite below read the volume entries from the start.
            buff.rewind();
            if (volList2)
            {
                // selectPixelsIntersectingVolList2 reads the same spheres in the demolition layout: per volume class,
                // flag (demolished), inner length and radius, the centre in the matrices
                ByteBuffer vols = ByteBuffer.allocate(buff.capacity()).order(buff.order());
                float[] mtxs = new float[numVols * 33];
                vols.putInt(buff.getInt());
                for (int v = 0; v < numVols; v++)
                {
                    // Keeps each volume's first int and then writes 1 and 1; the shape int is read
                    // next only to skip it.
                    vols.putInt(buff.getInt()).putInt(1).putInt(1);
                    buff.getInt();
                    float[] centre = { buff.getFloat(), buff.getFloat(), buff.getFloat() };
                    // Each volume now takes four slots, so 1 + 2 × 4 = 9 slots (36 bytes) are
                    // filled and the last 16 bytes stay zero.
                    vols.putFloat(buff.getFloat());
                    for (int m = 0; m < 2; m++)
                    {
                        // Each volume uses 33 floats: two 4×4 matrices at offsets 0 and 16, then
                        // one scalar at 32. For v = 1, m = 1 the offset is 33 + 16 = 49.
                        final int o = v * 33 + m * 16;
                        mtxs[o] = mtxs[o + 5] = mtxs[o + 10] = mtxs[o + 15] = 1;
                        // Sets the translation column at offsets 3, 7 and 11; for the first
                        // volume's centre (2, 0, 0) the first matrix gets −2 and the second gets
                        // +2.
                        for (int k = 0; k < 3; k++) { mtxs[o + 4 * k + 3] = (m == 0) ? -centre[k] : centre[k]; }
                    }
                    mtxs[v * 33 + 32] = 1;
                }
                buff.rewind();
                // Copies the whole capacity, so the old trailing slots are replaced by zeros.
                buff.put(vols.array());
                buff.rewind();
                rvbMatrices.write(mtxs);
            }
        }
        catch(Exception ex)
        {
            Rvlog.logger.error("dosVols failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -0x01;
        }

        // ======================================================================================
        try
        {
            rvbMtx.write(srcMatrix);
            kernel.rewind();
            // The two kernels take the same buffers in different orders, and the VolList2 kernel
            // also takes the matrices; each order must match its kernel's parameters.
            if (volList2) { kernel.putArg(rvbDest).putArg(rvbPixelRecords).putArg(rvbSrcDepth).putArg(rvbVolParams).putArg(rvbMtx).putArg(rvbMatrices).putArg(depthW).putArg(depthH); }
            else { kernel.putArg(rvbDest).putArg(rvbSrcDepth).putArg(rvbVolParams).putArg(rvbPixelRecords).putArg(rvbMtx).putArg(depthW).putArg(depthH); }
        }
        catch(Exception ex)
        {
            Rvlog.logger.error("putArg failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -0x1;
        }
        
        // ======================================================================================
        s_hGPUManager.sendBuffer(rvbSrcDepth, false);
        s_hGPUManager.sendBuffer(rvbMtx, false);
        s_hGPUManager.sendBuffer(rvbVolParams, false);
        s_hGPUManager.sendBuffer(rvbMatrices, false);
        
        // This value only picks the output file suffix, 1 or 2, so the two cases write separate
        // mask images.
        final int twice = (strKernel.equals("selectPixelsIntersectingVolList2")) ? 2 : 1;
           
        // ======================================================================================
        long timeCalc = System.currentTimeMillis();
        try 
        {
            // A single launch is timed here, unlike the 20 launches in runCondition.
            kernel.runKernel(0, globalWorkSize, 0);
        } 
        catch(Exception ex)
        {
            Rvlog.logger.error("put1DRangeKernel failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -1;
        }
        // The queue is finished before this point, as in runCondition.
        s_hGPUManager.finish(); long timeGPU = System.currentTimeMillis() - timeCalc;
        System.out.println("calc : GPU computing done in " + timeGPU + " ms");

        // ======================================================================================
        s_hGPUManager.receiveBuffer(rvbDest, true);
        BufferedImage depthMask = new BufferedImage(depthW, depthH, BufferedImage.TYPE_INT_ARGB);
        FloatBuffer buffFloat = rvbDest.getBuffer();
        // Pixel i maps to row i / depthW and column i % depthW; e.g. with depthW = 640, i = 1300
        // gives row 2, column 20.
        for(int i =0; i < (depthW*depthH); i++)
        {
            final float val = buffFloat.get(i);
            final int row = i / depthW; final int col = (i % depthW);
            
            // Branch order matters: −0.0 also equals 0, the infinities are tested before the sign
            // tests, and NaN fails every comparison, so it is tested after them.
            if (val == 0)
            {
                depthMask.setRGB(col, row, Color.BLACK.getRGB());
            }
            else if (val == Float.POSITIVE_INFINITY)
            {
                depthMask.setRGB(col, row, Color.CYAN.getRGB());
            }
            else if (val == Float.NEGATIVE_INFINITY)
            {
                depthMask.setRGB(col, row, Color.RED.getRGB());
            }
            else if (val > 0)
            {
                depthMask.setRGB(col, row, Color.GREEN.getRGB());
            }
            else if (val < 0)
            {
                depthMask.setRGB(col, row, Color.YELLOW.getRGB());
            }
            else if (Float.isNaN(val))
            {
                depthMask.setRGB(col, row, Color.GRAY.getRGB());
            }
            else
            {
                depthMask.setRGB(col, row, Color.WHITE.getRGB());
            }
        }
 
        // ======================================================================================
        s_hGPUManager.releaseBuffer(rvbDest);
        s_hGPUManager.releaseBuffer(rvbSrcDepth);
        s_hGPUManager.releaseBuffer(rvbVolParams);
        s_hGPUManager.releaseBuffer(rvbMtx);
        s_hGPUManager.releaseBuffer(rvbPixelRecords);
        s_hGPUManager.releaseBuffer(rvbMatrices);
        
        // ========== DEBUG IMAGES ====================================================================
        Path dir = RvUtilFile.getPath("D:\\DATA\\_TMP");
        // Saves the mask as a PNG in a fixed local directory.
        RvUtilImage.saveImage(depthMask, dir.resolve("DEMO_DEPTH_MASK" + twice + ImageFileExt.PNG.getDotExt()), ImageFileExt.PNG);
       
        // ======================================================================================
        return timeGPU;
    }
    
    
    /**
     * Runs four rounds of three launches on a 16,777,216-element buffer and returns the total wall
     * time, including allocation, host fills, transfers and readbacks.
     */
    public static long runBenchTree(String strKernel)
    {
        int iGlobalSize = 256 * 256 * 256;
        
        RvKernel knlAdd = s_hGPUManager.getKernel("scalarAdd");
        RvKernel knlMult = s_hGPUManager.getKernel("benchMult");
        // The "add" kernel is fetched but its result is not kept.
        s_hGPUManager.getKernel("add");

        // The size is corrected for the scalarAdd kernel, and both allocation and every launch use
        // the corrected size.
        iGlobalSize = s_hGPUManager.correctGlobalSize(knlAdd, iGlobalSize);
        
        CLProgram program = s_hGPUManager.getProgram();
        // ========== LOAD/COMPILE CODE =======================================================
        if (program == null)
        {
            // Earlier sources are cleared before the header directory, source file and UTIL define
            // are added for this compile.
            s_hGPUManager.releaseCode();
            s_hGPUManager.includeHeaderDir("D:\\repos\\MySurveySuite\\RV3D\\src\\gpu\\computing");  
            s_hGPUManager.appendSourceCode("GPU_Bench.cl");
            s_hGPUManager.addDefine("UTIL", "1");
            program = s_hGPUManager.compileCode("runBenchTree");
            if (program == null) { Rvlog.logger.error("ERROR: CL compilation failed."); return -1; }
        }
        // The timer starts before allocation, so everything up to the release of the buffers
        // counts in the result.
        long timeStart = System.currentTimeMillis();
        
        RvBuffer<IntBuffer> srcCLBuff;
        RvBuffer<IntBuffer> tempCLBuff;
        try
        {
            // Both buffers are read-write, because kernels write into them in place.
            srcCLBuff = s_hGPUManager.createIntBuffer(iGlobalSize, CLType.CL_INT, 1, CLMemory.Mem.READ_WRITE);
            tempCLBuff = s_hGPUManager.createIntBuffer(iGlobalSize, CLType.CL_INT, 1, CLMemory.Mem.READ_WRITE);
        }
        catch(Exception ex)
        {
            Rvlog.logger.error("runBenchTree allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            s_hGPUManager.releaseBuffers();
            return -4;
        }
        for(int i=0;i<4;i++)
        {
            System.out.printf("%d, ",i);
            IntBuffer srcBuff = srcCLBuff.getBuffer();
            srcBuff.rewind();
            // Absolute puts leave the buffer position unchanged while all iGlobalSize entries are
            // reset to 0 on the host.
            for(int j=0;j<iGlobalSize;j++)
            {
                srcBuff.put(j, 0);
            }
       
            try
            {
                knlAdd.rewind();
                // Arguments are set by index: scalar 1 for scalarAdd and scalar 2 for benchMult,
                // both on the same source buffer.
                knlAdd.setArg(0, 1);
                knlAdd.setArg(1, srcCLBuff); // arr
                knlMult.rewind();
                knlMult.setArg(0, 2);
                knlMult.setArg(1, srcCLBuff); // arr
            }
            catch(Exception ex)
            {
                Rvlog.logger.error("Set args failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
                return -3;
            }
            // The zeroed host data is sent before the launches in each round.
            s_hGPUManager.sendBuffer(srcCLBuff, false);
                   
            int localWorkSize = s_hGPUManager.getMaxWorkGroupSize();
            // The size check runs in each round, and −4 is returned after the manager is released.
            if (iGlobalSize % localWorkSize != 0) { Rvlog.logger.error("ERROR: The global size isn't evenly divisible by the local size!"); s_hGPUManager.release(); return -0x04; }
        
            try
            {
                // scalarAdd and then benchMult run on the source buffer, after which scalarAdd is
                // rebound to the temporary buffer and runs again.
                knlAdd.runKernel(0, iGlobalSize, 0);
                knlMult.runKernel(0, iGlobalSize, 0);
                
                knlAdd.rewind();
                knlAdd.setArg(0, 1);
                knlAdd.setArg(1, tempCLBuff);
                knlAdd.runKernel(0, iGlobalSize, 0);
                // Only the source buffer is read back in each round; the temporary buffer is never
                // read.
                s_hGPUManager.receiveBuffer(srcCLBuff, true);

            }
            catch(Exception ex) 
            {
                Rvlog.logger.error("OpenCL test failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
                return -3;
            }
        }

        // Both buffers are freed individually, then any others the manager still holds.
        s_hGPUManager.releaseBuffer(tempCLBuff);
        s_hGPUManager.releaseBuffer(srcCLBuff);
        s_hGPUManager.releaseBuffers();
        long timeGPU = System.currentTimeMillis() - timeStart;
        return timeGPU;
    }
    
    /**
     * Adds a scalar to a 2048-element buffer, reduces it to per-group partial sums and adds those
     * up on the host.
     */
    public static long runBenchReduce(String strKernel)
    {
        int iGlobalSize = 2048;
        RvKernel knlScalarAdd = s_hGPUManager.getKernel("scalarAdd");
        RvKernel knlRedSum = s_hGPUManager.getKernel("reduceSum");
    
        iGlobalSize = s_hGPUManager.correctGlobalSize(knlScalarAdd, iGlobalSize);
        // The group size is a quarter of the device maximum; e.g. a maximum of 256 gives 64, and
        // 2048 / 64 = 32 groups.
        int iGroupSize = s_hGPUManager.getMaxWorkGroupSize() / 4;
        int iNumGroups = iGlobalSize / iGroupSize;

        CLCommandQueue queue = s_hGPUManager.getCommandQueue();
        CLProgram program = s_hGPUManager.getProgram();
        
        if (program == null) // ONLY RUN AFTER ALL KERNELS LOADED!!!
        {
            s_hGPUManager.releaseCode();
            s_hGPUManager.includeHeaderDir("D:\\repos\\MySurveySuite\\RV3D\\src\\gpu\\computing");
            s_hGPUManager.appendSourceCode("GPU_Bench.cl");
            s_hGPUManager.addDefine("UTIL", "1");
            program = s_hGPUManager.compileCode("runBenchReduce");
            if (program == null) { Rvlog.logger.error("ERROR: CL compilation failed."); return -2; }
        }
        
        RvBuffer<IntBuffer> srcCLBuff;
        RvBuffer<IntBuffer> partialSums;
        try
        {
            srcCLBuff = s_hGPUManager.createIntBuffer(iGlobalSize, CLType.CL_INT, 1, CLMemory.Mem.READ_WRITE);
            // One partial sum per work group, so this buffer holds iNumGroups ints.
            partialSums = s_hGPUManager.createIntBuffer(iNumGroups, CLType.CL_INT, 1, CLMemory.Mem.WRITE_ONLY);
        }
        catch(Exception ex)
        {
            Rvlog.logger.error("runBenchReduce allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            s_hGPUManager.releaseBuffers();
            return -4;
        }
        
        try
        {
            knlScalarAdd.rewind();
            // scalarAdd gets the scalar 1 and the input buffer, in that order.
            knlScalarAdd.putArg(1).putArg(srcCLBuff); // input
            
            knlRedSum.rewind();
            // The third reduceSum argument is a null argument of size iGroupSize rather than a
            // buffer.
            knlRedSum.putArg(srcCLBuff).putArg(partialSums).putNullArg(iGroupSize);
        }
        catch(Exception ex)
        {
            Rvlog.logger.error("Set args failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -3;
        }
        long timeStart = System.currentTimeMillis();
        try
        {
            // Unlike runCondition, the upload is inside the timed section, and both launches use
            // iGroupSize as the local size.
            s_hGPUManager.sendBuffer(srcCLBuff, true);
            knlScalarAdd.runKernel(0, iGlobalSize, iGroupSize);
            knlRedSum.runKernel(0, iGlobalSize, iGroupSize);
        }
        catch(Exception ex)
        {
            Rvlog.logger.error("Running kernel failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return -4;
        }
        // Waiting on the queue makes the elapsed time cover all queued work.
        queue.finish();
        long timeGPU = System.currentTimeMillis() - timeStart;
        
        s_hGPUManager.receiveBuffer(partialSums, true);
        int iSum = 0;
        IntBuffer partial = partialSums.getBuffer();
        partial.rewind();
        // Each partial sum is printed and added on the host, so the final total is the sum over
        // all groups.
        for(int j=0;j<iNumGroups;j++) {int iVal = partial.get(j); System.out.printf("%d, ",iVal); iSum = iSum + iVal;}
        System.out.printf("Sum: %d, ",iSum);
        
        // The manager frees both buffers here after the partial sums have been read.
        s_hGPUManager.releaseBuffers();
        System.out.println("GPU computing done in " + timeGPU + " ms");
        return timeGPU;
    }
        
    /**
     * Splits a float's IEEE 754 bits into four bytes, most significant first; e.g. 1.0f has bits
     * 0x3F800000 and gives {0x3F, 0x80, 0x00, 0x00}.
     */
    public static byte[] getStreamFloat( float myFloat )
    {
        //first convert the Float to its raw intBits according to IEEE 754 standard
        int floatBits = Float.floatToIntBits(myFloat) ;
        byte[] floatBytes = new byte[4];
        
        // big-endian byte order
        floatBytes[0] = (byte)(floatBits >> 24) ;
        // The byte cast keeps only the low 8 bits of each shifted value, so the sign bits that >>
        // carries in are dropped.
        floatBytes[1] = (byte)(floatBits >> 16) ;
        floatBytes[2] = (byte)(floatBits >> 8) ;
        floatBytes[3] = (byte)(floatBits) ;

        return floatBytes;
    }
 
}
