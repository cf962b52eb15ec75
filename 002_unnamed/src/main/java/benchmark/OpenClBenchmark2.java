/*
 * Times a point-in-sphere selection over ten million random points, first with a plain Java loop
 * on the host and then with an OpenCL kernel on one device of the context. main fills a float
 * buffer with four floats per point, writes a 1 or 0 per point into an int buffer on the CPU and
 * prints the first 1000 flags. It then writes the coordinates to the device, runs the kernel into
 * that same int buffer and prints the first 1000 flags again. Console labels come from STR, which
 * the static block fills through unpack before main runs.
 */
package benchmark;

import static gpu.computing.RvGPUManager.READ_ONLY;
import static gpu.computing.RvGPUManager.WRITE_ONLY;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLProgram;

import gpu.computing.RvGPUManager;

import tuples.Vectors.Vector3f;
import tuples.Points.Point3f;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;

public class OpenClBenchmark2
{
	private Point3f sphere_center;
	private float sphere_radius;
	
	public OpenClBenchmark2(Point3f center, float radius) 
	{
		sphere_center = center;
		sphere_radius = radius;
	}
	
	public static void main(String[] args) throws IOException
	{
		CLContext ctx = CLContext.create();
		System.out.println(STR[8] + ctx);
		OpenClBenchmark2 bench = new OpenClBenchmark2(new Point3f(0.0f, 0.0f, 0.0f), 25.0f);
		        
        try 
        {
            CLDevice device = ctx.getMaxFlopsDevice();
            
            for (CLDevice d : ctx.getDevices())
            {
                System.out.println(STR[2] + d);
            }
            
            System.out.println();
            System.out.println(STR[0] + device);
            
            // the command queue allows for the device to start receiving commands.
            CLCommandQueue queue = device.createCommandQueue();
            
            int elementCount = 10000000;                                              // Length of float array to process
            int localWorkSize = 64;                                                   // Local work size dimensions
            // Each point takes four floats (X Y Z P), so 10,000,000 × 4 = 40,000,000 floats, which
            // is already 625,000 × 64, so rounding to a multiple of 64 adds no padding here.
            int globalWorkSize = RvGPUManager.roundUp(localWorkSize, elementCount * 4);  // rounded up to the nearest multiple of the localWorkSize
            
            // One flag per point and one work-item per flag; 10,000,000 is 156,250 × 64, so the
            // kernel range equals elementCount here, and elementCount is still passed to the
            // kernel on its own.
            int sphereCount = RvGPUManager.roundUp(localWorkSize, elementCount);
            
            CLProgram kernel = ctx.createProgram(OpenClBenchmark2.class.getResourceAsStream(STR[6])).build();
            
            CLBuffer<FloatBuffer> coords = ctx.createFloatBuffer(globalWorkSize, READ_ONLY);
            CLBuffer<IntBuffer> selects = ctx.createIntBuffer(sphereCount, WRITE_ONLY);
            
            // a fill buffer will distribute different elements of the coordinates.
            long wtime = System.nanoTime();
            // The fixed seed gives every run the same coordinates, so timings and flags can be
            // compared between runs.
            fillRandom(coords.getBuffer(), 12345);
            wtime = (System.nanoTime() - wtime);
            System.out.println(STR[9] + (wtime/1000000) + STR[4]);
            
            CLKernel select = kernel.createCLKernel(STR[10]);
            
            FloatBuffer coordsBuff = coords.getBuffer();
            IntBuffer selectsBuff = selects.getBuffer();
            // using only 1 sphere at this time.
            Point3f c = bench.sphere_center;
            // Squared radius, 25 × 25 = 625, so the test can compare lengthSquared without a
            // square root.
            float r = bench.sphere_radius * bench.sphere_radius;
            Vector3f axs = new Vector3f();
            boolean selected;
            //  Основное время
            wtime = System.nanoTime();
            int pi=0;
            // Steps four floats per point and ignores the fourth; with coordinates in [0, 50) and
            // the sphere at the origin, only points in one octant pass, about (4/3·π·25³/8)/50³ ≈
            // 6.5% of them.
            for (int q=0; q < coordsBuff.capacity(); q+=4)
            {
            	axs.set(coordsBuff.get(q+0), coordsBuff.get(q+1), coordsBuff.get(q+2));
            	axs.sub(c);
            	for (int s=0; s<1; ++s)
            	{
            		selected = (axs.lengthSquared() <= r);
            		
            		// Absolute put leaves the buffer position alone, and pi ends at elementCount,
            		// matching the capacity of selects.
            		selectsBuff.put(pi, (selected) ? (1) : (0));
                    ++pi;
            		
            	} // for each sph
            } // for each particle
            wtime = (System.nanoTime() - wtime);
            System.out.println(STR[11] + (wtime/1000000) + STR[7]);
            
            // Shows the first 1000 CPU flags before the device result overwrites them in the same
            // buffer.
            for (int i = 0; i < 1000; i++) {
                System.out.print(selectsBuff.get(i) + " ");
            }
            System.out.println();
            
            // pass the buffers, the sphere and the element count to the kernel.
            wtime = System.nanoTime();
            // Argument order must match the kernel's parameter list; the kernel gets the plain
            // radius, not the squared value used by the CPU loop.
            select.putArgs(coords, selects).putArg(bench.sphere_center.x).putArg(bench.sphere_center.y)
                    .putArg(bench.sphere_center.z).putArg(bench.sphere_radius).putArg(elementCount);
            wtime = (System.nanoTime() - wtime);
            System.out.println(STR[1] + (wtime/1000000) + STR[7]);
            
            // ktime spans the write, the kernel run and the read together, so it includes the
            // transfer also timed by wtime.
            long ktime = System.nanoTime();
            // blocking write of the coordinates to the device.
            wtime = System.nanoTime();
            queue.putWriteBuffer(coords, true);
            wtime = (System.nanoTime() - wtime);
            System.out.println(STR[3] + (wtime/1000000) + STR[7]);
            // run the kernel, then read the selection back with a blocking read.
            queue.put1DRangeKernel(select, 0, sphereCount, localWorkSize).putReadBuffer(selects, true);
            ktime = (System.nanoTime() - ktime);
            System.out.println(STR[5] + (ktime/1000000) + STR[7]);
            
            // display results.
            selects.getBuffer().rewind();

            for (int i = 0; i < 1000; i++) {
                System.out.print(selects.getBuffer().get(i) + " ");
            }
            System.out.println();
            
        } catch (Throwable t) {
            System.err.println(t);
        } finally {
            // cleanup all resources associated with this context.
            ctx.release();
        }
	}
	
	private static void fillOnes(FloatBuffer buffer, Point3f p)
	{
		for(;;) 
		{
            if(buffer.remaining() == 0)
            {
                break;
            }
            buffer.put(1.0f);// X Y Z P
        }
        buffer.rewind();
	}
	
    /**
     * The fillValue argument seeds Random; each remaining float becomes 50 × nextFloat(), so it
     * lies in [0, 50), and the rewind puts the position back at 0 for the device write.
     */
    private static void fillRandom(FloatBuffer buffer, int fillValue) 
    {
        Random rnd = new Random(fillValue);
        for(;;) 
        {
            if(buffer.remaining() == 0)
            {
                break;
            }
            buffer.put(50.f*rnd.nextFloat());// X Y Z P
        }
        buffer.rewind();
    }

    private static final String STR[]; 
    static 
    {
        String[] e = new String[12];
        // The first call returns how many entries it stored, and the second continues from that
        // index, so both groups share one array.
        int count = unpack("", 6, 63, e, 0);
        unpack("", 10, 45, e, count);
        STR = e;
    }

    // Splits the packed text into parts (the first of the given length, each next one
    // prefixed by a length char), decodes each by XOR and stores it from index count on.
    private static int unpack(String packed, int firstLength, int key, String[] out, int count)
    {
        int length = packed.length();
        int pos = 0;
        int partLength = firstLength;
        while (true)
        {
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
            }
            out[count++] = new String(chars).intern();
            pos += partLength;
            if (pos >= length)
            {
                return count;
            }
            // The next part's length is stored as the char value itself, then skipped before the
            // part is read.
            partLength = packed.charAt(pos);
            pos++;
        }
    }

    private static int mask(int index)
    {
        switch (index % 7)
        {
            case 0:
                return 60;
            case 1:
                return 61;
            case 2:
                return 4;
            case 3:
                return 16;
            case 4:
                return 85;
            case 5:
                return 51;
            default:
                return 46;
        }
    }

}
