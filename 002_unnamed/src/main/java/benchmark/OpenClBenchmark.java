/*
 * Benchmarks OpenCL kernels through one shared RvGPUManager and prints a timing table. main picks
 * a benchmark by matching a fixed name, which sets the column headers, the kernel names, the
 * iteration count and the run method held in a Function. Each run method builds the program only
 * when the context has none yet, looks up the kernel, creates and fills buffers, binds arguments,
 * times the launches and frees its buffers. A run method returns elapsed milliseconds on success
 * and a value of zero or below on failure (-1 for exceptions, -2 for compile failure, -3 for a
 * missing kernel or argument error, -4 for a size check or buffer setup failure). main then prints
 * raw times, averages and percentages relative to the first kernel.
 */
package benchmark;

import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.function.Function;

import unnamed.FileUtil;
import unnamed.ImageBytesReader;
import unnamed.Log;
import unnamed.ImageFormat;

public class OpenClBenchmark {
    /**
     * Shared GPU context set once in main and used by every run method; some failure paths call
     * release on it, which affects every later run in the same process.
     */
    private static RvGPUManager context;

    public static void main (String [] args) {
        Log.init(strings[56]);

        context = RvGPUManager.getInstance();
        if (!context.isReady()) {
            Log.logger.error(strings[29]);
            return;
        }

        // The selector comes from a fixed entry, so the branch taken is fixed for a given build;
        // if it matches no branch, the arrays stay empty and nothing is run.
        String benchmarkType = strings[37];

        String [] headers = new String[0];
        String [] benchmarkKernels = new String[0];
        int iterations = 1;

        // Default action: unsupported returns 0, which the loop below treats as a failure.
        Function<String, Long> action = OpenClBenchmark::unsupported;

        if (benchmarkType.equals(strings[28])) {
            headers = new String[]{
                    strings[21],
                    strings[49],
                    strings[72]
            };
            benchmarkKernels = new String[] {strings[67], strings[30], strings[54]};

            iterations = 10;
            action = OpenClBenchmark::runIntWrite;
        } else if (benchmarkType.equals(strings[70])) {
            headers = new String[]{
                    strings[24],
                    strings[18]
            };

            benchmarkKernels = new String[] {strings[17], strings[2]};

            iterations = 1;
            action = OpenClBenchmark::runScan;
        } else if (benchmarkType.equals(strings[19])) {
            headers = new String[]{
                    strings[61]
            };

            benchmarkKernels = new String[] {strings[31]};

            iterations = 5;
            action = OpenClBenchmark::runReduction;
        } else if (benchmarkType.equals(strings[34])) {
            headers = new String[]{
                    strings[46],
                    strings[62],
            };

            benchmarkKernels = new String[] {strings[13], strings[78]};

            iterations = 1;
            action = OpenClBenchmark::renderImage;
        }

        // One row per kernel and one column per iteration; cells that are never run keep their
        // default of 0 and still count in the average.
        long[][] benchResults = new long[benchmarkKernels.length][iterations];
        float[] relativeResult = new float[benchmarkKernels.length];

        // Kernels run from last to first; the first kernel to run compiles the program, and later
        // runs reuse it because each run method compiles only when context.getProgram() is null.
        for (int k = benchmarkKernels.length - 1; k >= 0; k--) {
            for (int i = 0; i < iterations; i++) {
                // A result of zero or below stops only this kernel's iterations; the outer loop
                // goes on with the next kernel.
                if ((benchResults[k][i] = action.apply(benchmarkKernels[k])) <= 0) {
                    break;
                }
            }
        }

        System.out.println("");

        for (String header : headers) {
            System.out.print(header);
        }

        System.out.println("");

        for (int i = 0; i < iterations; i++) {
            for (int k = 0; k < benchmarkKernels.length; k++) {
                System.out.printf(strings[44], benchResults[k][i]);
            }
            System.out.println("");
        }

        for (int k = 0; k < benchmarkKernels.length; k++) {
            System.out.print(strings[59]);
        }

        System.out.println("");

        // Averages are kept as floats so they can serve as the base for the percentage row.
        for (int k = 0; k < benchmarkKernels.length; k++) {
            relativeResult[k] = average(benchResults[k]);
            System.out.printf(strings[35], relativeResult[k]);
        }

        System.out.println("");

        for (int i = 0; i < benchmarkKernels.length; i++) {
            // Percent of the first kernel's average, e.g. averages 200 and 150 print as 100.0 and
            // 75.0; a first average of 0 yields infinite or NaN values.
            System.out.printf(strings[1],  (100.0f * relativeResult[i]) / relativeResult[0]);
        }

        System.out.println("");

        context.release();
        System.out.println(strings[73]);
    }

    /**
     * Sums in float and divides by the count; an empty array gives 0/0, which is NaN.
     */
    public static float average(long[] values) {
        float result = 0.0f;

        for (int i = 0; i < values.length; i++) {
            result += (float) values[i];
        }

        return result / values.length;
    }

    public static long unsupported(String tc) {
        Log.logger.error(strings[47]);
        return 0;
    }

    public static long runIntWrite(String kernelName) {
        // The grid is 7000 by 2000, so 14,000,000 ints are timed per run.
        final int S0 = 7000;
        final int S1 = 2000;

        final int atom_width = 32;

        long result = -1;

        CLProgram wideBenchProgram = context.getProgram();

        int tc_size = S0 * S1;
        // The global size is adjusted for the given width of 32; the fill loop below assumes the
        // result is at least S0 * S1, and any extra elements stay 0.
        int tc_count = context.correctGlobalSize(atom_width, tc_size);

        // The define and source are added only before the first compile; once a program exists,
        // later calls skip straight to the kernel lookup.
        if (wideBenchProgram == null) {
            context.appendSourceCode(strings[36]);
            context.addDefine(strings[71], "");
            wideBenchProgram = context.compileCode(strings[75]);

            if (wideBenchProgram == null) {
                context.release();
                return -2;
            }

        }

        RvKernel intWriteKernel = context.getKernel(kernelName);

        if (intWriteKernel == null) {
            context.release();
            return -3;
        }

        int [] in_data = new int [tc_count];

        for (int j = 0; j < S1; j++) {
            for (int i = 0; i < S0; i++) {
                in_data[i + j * S0] = 1;
            }
        }

        RvBuffer<IntBuffer> in_buf = null;
        RvBuffer<IntBuffer> out_buf = null;

        try {
            // Both buffers use tc_count elements, so the input and output share one index space
            // with the launch size.
            in_buf = context.createIntBuffer(tc_count, CLType.CL_INT, 1, new CLMemory.Mem[]{CLMemory.Mem.READ_WRITE});
            out_buf = context.createIntBuffer(tc_count, CLType.CL_INT, 1, new CLMemory.Mem[]{CLMemory.Mem.WRITE_ONLY});

            in_buf.write(in_data);

            intWriteKernel.rewind();

            // putArg binds positionally after rewind, so this order must match the kernel's
            // parameter list: width, height, input, output.
            intWriteKernel.putArg(S0)
                    .putArg(S1)
                    .putArg(in_buf)
                    .putArg(out_buf);

        } catch(Exception ex) {
            Log.logger.error(strings[51] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            context.releaseBuffer(in_buf);
            context.releaseBuffer(out_buf);
            return -1;
        }

        try {
            context.sendBuffer(in_buf, true);

            // The launch size must be a whole number of maximum work groups; otherwise the run is
            // abandoned and the whole context is released.
            if (tc_count % context.getMaxWorkGroupSize() != 0) {
                Log.logger.error(strings[23]);
                context.release();
                return -4;
            }

        } catch (Exception ex) {
            throw ex;
        }

        long start_time = System.currentTimeMillis();

        try {
            // Twenty launches are queued back to back, and all of them count toward one timing.
            for (int i = 0; i < 20; i++) {
                intWriteKernel.runKernel(0, tc_count, 0);

            }
        } catch (Exception ex) {
            Log.logger.error(strings[7] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            return -1;
        }

        // finish waits for the queued launches, so the measured time includes their execution and
        // not just the time taken to enqueue them.
        context.finish();
        result = System.currentTimeMillis() - start_time;

        context.receiveBuffer(out_buf, true);

        System.out.println(strings[69] + result + strings[27]);

        int[] result_int = new int[S0 * S1];

        // Frees every buffer the context holds, so the next iteration creates new ones.
        context.releaseBuffers();

        return result;
    }

    public static long renderImage(String kernelName) {
        long result = -1;

        CLProgram wideBenchProgram = context.getProgram();

        if (wideBenchProgram == null) {
            context.addDefine(strings[50], "");
            context.appendSourceCode(strings[32]);
            context.appendSourceCode(strings[3]);

            context.appendSourceCode(strings[77]);
            context.appendSourceCode(strings[40]);

            context.appendSourceCode(strings[12]);

            wideBenchProgram = context.compileCode(strings[34]);

            if (wideBenchProgram == null) {
                context.release();
                return -2;
            }
        }

        RvKernel clKernel = context.getKernel(kernelName);

        if (clKernel == null) {
            context.release();
            return -3;
        }

        BufferedImage bufferedImage = ImageBytesReader.toBufferedImage(ImageBytesReader.readImageBytes(strings[11]));

        int pixel_count = bufferedImage.getWidth() * bufferedImage.getHeight();

        // The launch size is derived from the kernel and the pixel count; buffers sized by
        // batch_size can be larger than the image.
        int batch_size = context.correctGlobalSize(clKernel, pixel_count);

        final int N = 2;

        // With N = 2 this is 1 + 12 = 13 elements of 4 bytes, i.e. 52 bytes, which matches what
        // the writes below put in: one int count (4 bytes) plus two samplers of 2 ints and 4
        // floats (24 bytes each).
        int nVertexSamplers = 1 + N * 6;

        int lightSize = 28;
        // A 4x4 identity matrix: indices 0, 5, 10 and 15 are the diagonal of a row-major 4x4
        // array.
        float [] mvustate = new float[4*4];
        mvustate[0] = 1.0f;
        mvustate[5] = 1.0f;
        mvustate[10] = 1.0f;
        mvustate[15] = 1.0f;

        RvBuffer<FloatBuffer> output_buf;
        RvBuffer<IntBuffer> texture_buf;
        RvBuffer<ByteBuffer> samplers_buf;
        RvBuffer<FloatBuffer> mvustate_buf;
        RvBuffer<ByteBuffer> lights_buf;

        try {
            output_buf     = context.createFloatBuffer(batch_size, CLType.CL_FLOAT, 1, CLMemory.Mem.WRITE_ONLY);
            texture_buf = context.createIntBuffer(batch_size, CLType.CL_UCHAR, 4, new CLMemory.Mem[]{CLMemory.Mem.READ_ONLY});
            samplers_buf = context.createByteBuffer(nVertexSamplers, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
            mvustate_buf = context.createFloatBuffer(mvustate.length, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
            // One 28-byte struct per work item.
            lights_buf = context.createStructBuffer(batch_size, lightSize, new CLMemory.Mem[]{CLMemory.Mem.READ_WRITE});

            // The cast requires an int-backed raster; any other raster type throws, which is
            // caught here and makes the method return -4 after freeing all buffers.
            texture_buf.write(((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData());
        } catch(Exception ex) {
            Log.logger.error(strings[42] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            context.releaseBuffers();
            return -4;
        }

        try {
            ByteBuffer buffer = samplers_buf.getBuffer();

            // Rewinding before and after the writes leaves the position at 0, so the whole sampler
            // block is read from the start.
            buffer.rewind();

            // The sampler count is written first, followed by the two sampler records.
            buffer.putInt(N);

            buffer.putInt(13 * 256 + 80);
            buffer.putInt(1 << 2);
            buffer.putFloat(2.f);
            buffer.putFloat(0.f);
            buffer.putFloat(0.f);

            buffer.putFloat(1.5f);

            buffer.putInt(13 * 256 + 80);
            buffer.putInt(1 << 2);
            buffer.putFloat(0.f);
            buffer.putFloat(0.f);
            buffer.putFloat(0.5f);
            buffer.putFloat(0.4999f);
            buffer.rewind();
        } catch(Exception ex) {
            Log.logger.error(strings[38] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            return -1;
        }
        try {
            mvustate_buf.write(mvustate);

            clKernel.rewind();

            // Argument order must match the kernel signature: output, texture, samplers, lights,
            // matrix, then the image width and height.
            clKernel  .putArg(output_buf)
                    .putArg(texture_buf)
                    .putArg(samplers_buf)
                    .putArg(lights_buf)
                    .putArg(mvustate_buf)
                    .putArg(bufferedImage.getWidth())
                    .putArg(bufferedImage.getHeight());
        } catch(Exception ex) {
            Log.logger.error(strings[60] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            return -1;
        }

        try {
            context.sendBuffer(texture_buf, false);
            context.sendBuffer(mvustate_buf, false);
            context.sendBuffer(samplers_buf, false);
        } catch (Exception ex) {
            throw ex;
        }

        // The pass number only affects the name of the output file, so each pass writes its own
        // PNG.
        int pass = 1;

        if (kernelName.equals(strings[25])) {
            pass = 2;
        }

        // Only the launch call is timed; the output read-back comes after the clock stops.
        long start_time = System.currentTimeMillis();

        try {
            clKernel.runKernel(0, batch_size, 0);
        } catch(Exception ex) {
            Log.logger.error(strings[64] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            return -1;
        }
        result = System.currentTimeMillis() - start_time;

        System.out.println(strings[68] + result + strings[27]);

        context.receiveBuffer(output_buf, true);

        BufferedImage result_img = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_ARGB);

        FloatBuffer result_float = output_buf.getBuffer();

        // Pixel i maps to row i / width and column i % width; e.g. with width 640, i = 1300 is row
        // 2, column 20.
        for (int i = 0; i < bufferedImage.getWidth() * bufferedImage.getHeight(); i++) {
            float val = result_float.get(i);

            int row = i / bufferedImage.getWidth();
            int column = i % bufferedImage.getWidth();

            // The order of tests matters: 0 (including -0.0) is checked before the infinities and
            // signs, and NaN fails every comparison, so it only reaches the isNaN test.
            if (val == 0) {
                result_img.setRGB(column, row, Color.BLACK.getRGB());
            } else if (val == Float.POSITIVE_INFINITY) {
                result_img.setRGB(column, row, Color.CYAN.getRGB());
            } else if (val == Float.NEGATIVE_INFINITY) {
                result_img.setRGB(column, row, Color.RED.getRGB());
            } else if (val > 0.f) {
                result_img.setRGB(column, row, Color.GREEN.getRGB());
            } else if (val < 0.f) {
                result_img.setRGB(column, row, Color.YELLOW.getRGB());
            } else if (Float.isNaN(val)) {
                result_img.setRGB(column, row, Color.GRAY.getRGB());
            } else {
                result_img.setRGB(column, row, Color.WHITE.getRGB());
            }
        }

        // Buffers are freed one by one here rather than with releaseBuffers.
        context.releaseBuffer(output_buf);
        context.releaseBuffer(texture_buf);
        context.releaseBuffer(samplers_buf);
        context.releaseBuffer(mvustate_buf);
        context.releaseBuffer(lights_buf);

        Path p = FileUtil.getPath(strings[15], new String[0]);

        // The output file name is built from a fixed prefix, the pass number and the PNG
        // extension, inside the resolved directory.
        ImageBytesReader.writeImage(result_img, p.resolve(strings[63] + pass + ImageFormat.PNG.getExtension()), ImageFormat.PNG);

        return result;
    }

    public static long runReduction (String tc) {
        final int STEP_SIZE = 1024 * 1024;

        // 16 * 1,048,576 = 16,777,216 ints per buffer before any size adjustment.
        int dataSize = 16 * STEP_SIZE;

        if (context.getProgram() == null) {
            // The earlier source is cleared before this program's header directory, source and
            // define are added, so nothing from another benchmark ends up in the build.
            context.releaseCode();
            context.includeHeaderDir(strings[14]);
            context.appendSourceCode(strings[33]);
            context.addDefine(strings[5], "");
            CLProgram reductionProgram = context.compileCode(strings[48]);

            if (reductionProgram == null) {
                Log.logger.error(strings[58]);
                return -1;
            }

        }

        RvKernel sumCounterKernel = context.getKernel(strings[9]);
        RvKernel sumStridedKernel = context.getKernel(strings[8]);
        // A third kernel is looked up, but its result is not used.
        context.getKernel(strings[41]);

        int workSize = context.correctGlobalSize(sumCounterKernel, dataSize);

        // The clock starts before buffer creation, so the total covers allocation, the host-side
        // zeroing and all four rounds.
        long startTime = System.currentTimeMillis();

        RvBuffer<IntBuffer> dataBufA = null;
        RvBuffer<IntBuffer> dataBufB = null;

        try {
            dataBufA = context.createIntBuffer(workSize, CLType.CL_INT, 1, new CLMemory.Mem[]{CLMemory.Mem.READ_WRITE});
            dataBufB = context.createIntBuffer(workSize, CLType.CL_INT, 1, new CLMemory.Mem[]{CLMemory.Mem.READ_WRITE});
        } catch(Exception ex) {
            Log.logger.error(strings[20] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            context.releaseBuffers();
            return -4;
        }

        // Four identical rounds; each one zeroes A on the host and sends it again, so every round
        // starts from the same state.
        for (int i = 0; i < 4; i++) {
            System.out.printf(strings[45], i);

            IntBuffer intBuffer = dataBufA.getBuffer();
            intBuffer.rewind();
            for (int j = 0; j < workSize; j++) {
                intBuffer.put(j, 0x00000000);
            }

            try {
                sumCounterKernel.rewind();

                // setArg binds by index after rewind: slot 0 gets a scalar and slot 1 gets the
                // buffer.
                sumCounterKernel.setArg(0, 1);
                sumCounterKernel.setArg(1, dataBufA);

                sumStridedKernel.rewind();

                sumStridedKernel.setArg(0, 2);
                sumStridedKernel.setArg(1, dataBufA);

            } catch(Exception ex) {
                Log.logger.error(strings[6] + ex.getMessage() + "\n" + Log.stackTrace(ex));
                return -3;
            }

            try {
                context.sendBuffer(dataBufA, false);

                if (workSize % context.getMaxWorkGroupSize() != 0) {
                    Log.logger.error(strings[22]);
                    context.release();
                    return -4;
                }

            } catch (Exception ex) {
                throw ex;
            }

            try {
                // The counter kernel runs first, then the strided kernel on the same buffer A, and
                // then the counter kernel again after its buffer argument is rebound to B.
                sumCounterKernel.runKernel(0, workSize, 0);

                sumStridedKernel.runKernel(0, workSize, 0);

                sumCounterKernel.rewind();

                sumCounterKernel.setArg(0, 1);
                sumCounterKernel.setArg(1, dataBufB);
                sumCounterKernel.runKernel(0, workSize, 0);

                // Only A is read back; B is never sent or read.
                context.receiveBuffer(dataBufA, true);

            } catch(Exception ex) {
                Log.logger.error(strings[10] + ex.getMessage() + "\n" + Log.stackTrace(ex));
                return -3;
            }
        }

        context.releaseBuffer(dataBufB);
        context.releaseBuffer(dataBufA);

        context.releaseBuffers();

        long result_time = System.currentTimeMillis() - startTime;

        return result_time;
    }

    public static long runScan(String kernelName) {
        final int dataSize = 2048;
        final int factor = 4;
        long result = -1;

        CLCommandQueue clCommandQueue = context.getCommandQueue();

        int sum = 0;

        if (context.getProgram() == null) {
            context.releaseCode();
            context.includeHeaderDir(strings[16]);
            context.appendSourceCode(strings[43]);
            context.addDefine(strings[4], "");
            CLProgram scanProgram = context.compileCode(strings[0]);

            if (scanProgram == null) {
                Log.logger.error(strings[52]);
                return -2;
            }

        }

        RvKernel scanKernelA = context.getKernel(strings[26]);
        RvKernel scanKernelB = context.getKernel(strings[74]);

        // Example: with a maximum work-group size of 256, localItems = 64 and, if workSize stays
        // 2048, groups = 32, giving one output int per group.
        int workSize = context.correctGlobalSize(scanKernelA, dataSize);
        int  localSize = context.getMaxWorkGroupSize();
        int localItems = localSize / factor;
        int groups = workSize / localItems;

        RvBuffer<IntBuffer> dataBuf = null;
        RvBuffer<IntBuffer> outputBuf = null;

        try {
            dataBuf = context.createIntBuffer(workSize, CLType.CL_INT, 1, new CLMemory.Mem[]{CLMemory.Mem.READ_WRITE});
            outputBuf = context.createIntBuffer(groups, CLType.CL_INT, 1, new CLMemory.Mem[]{CLMemory.Mem.WRITE_ONLY});
        } catch(Exception ex) {
            Log.logger.error(strings[76] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            context.releaseBuffers();
            return -4;
        }

        try {
            scanKernelA.rewind();

            scanKernelA.putArg(1).putArg(dataBuf);

            scanKernelB.rewind();
            // The third argument carries no data, only the size localItems, which is the form
            // OpenCL uses to reserve local memory per work group.
            scanKernelB.putArg(dataBuf).putArg(outputBuf).putNullArg(localItems);

        } catch(Exception ex) {
            Log.logger.error(strings[55] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            return -3;
        }

        long startTime = System.currentTimeMillis();

        try {
            // The blocking send happens after the clock starts, so the upload time is included in
            // the result.
            context.sendBuffer(dataBuf, true);
            // Both kernels are launched with localItems as the local size, so workSize must divide
            // evenly by it.
            scanKernelA.runKernel(0, workSize, localItems);
            scanKernelB.runKernel(0, workSize, localItems);
        } catch(Exception ex) {
            Log.logger.error(strings[57] + ex.getMessage() + "\n" + Log.stackTrace(ex));
            return -4;
        }

        // Waiting on the queue makes the timing include both kernels' execution.
        clCommandQueue.finish();

        result = System.currentTimeMillis() - startTime;

        context.receiveBuffer(outputBuf, true);

        IntBuffer intBuffer = outputBuf.getBuffer();
        intBuffer.rewind();

        // Prints each group's value and adds them up, so the group results can be checked against
        // their total.
        for (int i = 0; i < groups; i++) {
            int value = intBuffer.get(i);
            System.out.printf(strings[65], value);
            sum += value;
        }

        System.out.printf(strings[66], sum);

        context.releaseBuffers();

        System.out.println(strings[53] + result + strings[39]);

        return result;
    }

    /**
     * Splits the float's IEEE 754 bits into four bytes, most significant first; e.g. 1.0f has bits
     * 0x3F800000 and gives {0x3F, 0x80, 0x00, 0x00}.
     */
    public static byte[] toBytes(float f) {
        int in = Float.floatToIntBits(f);
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (in >> 24);
        bytes[1] = (byte) (in >> 16);
        bytes[2] = (byte) (in >> 8);
        bytes[3] = (byte) in;
        return bytes;
    }

    private static final String[] strings;

    // strings are stored encoded and decoded once when the class loads
    static {
        // Seven mask values, applied in a cycle by character position within each chunk.
        final int[] mask = {125, 83, 33, 8, 67, 15, 59};
        String[] decoded = new String[79];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 14;
        int position = -1;
        int key = 44;
        boolean secondPass = false;

        while (true) {
            position++;
            // Each chunk starts one past the current position, which skips the length character
            // that sits before it.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                // Each character is XORed with the current key combined with the mask entry for
                // its position.
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();

            position += chunkLength;
            if (position < dataLength) {
                // The character right after a chunk gives the length of the next chunk.
                chunkLength = data.charAt(position);
                continue;
            }
            // The loop ends after the second data block; the first block's end leads to the reset
            // below.
            if (secondPass) {
                break;
            }
            data = "";
            dataLength = "".length();
            // The second block uses its own key and initial chunk length, and its entries go after
            // those of the first block in the same array.
            chunkLength = 17;
            position = -1;
            key = 54;
            secondPass = true;
        }
        strings = decoded;
    }
}
