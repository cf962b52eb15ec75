/*
 * Benchmark demo that classifies random 3D points as inside or outside a sphere twice: once in a
 * Java loop and once with the OpenCL kernel IsInSphere loaded from IsInSphere.cl. It prints the
 * timing and the first 1000 results of each run. Points are stored as four floats each, of which
 * the Java loop reads only the first three, so the data buffer holds four times as many floats as
 * there are points. Both runs write the same host output buffer, so the GPU read overwrites the
 * Java results before they are printed again.
 */
package gpu.computing;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLProgram;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;

import tuples.Points;
import tuples.Vectors;

public class SphericalPointsCloud {

    private Points.Point3f m_center;
    private float          m_r;

    public static void main(String[] args) throws IOException {
        CLContext    context = CLContext.create();
        System.out.println("created " + context);
        
        SphericalPointsCloud myTest = new SphericalPointsCloud(
            new Points.Point3f(0.0f,0.0f,0.0f), 25.0f);
        
        try {
            
            CLDevice device = context.getMaxFlopsDevice();
            
            for(CLDevice dev : context.getDevices()) {
                System.out.println("found " + dev);
            }
            System.out.println("");
            System.out.println("using " + device);
            
            CLCommandQueue queue   = device.createCommandQueue();
            
            // 10,000,000 = 64 × 156,250 and 40,000,000 = 64 × 625,000, so both counts already
            // divide by the local size of 64.
            int numPoints = 10000000;
            int numDataPoints = numPoints * 4;
            
            int localWorkSize = 64;
            
            int  globalWorkSizeDatas = RvGPUManager.roundUp(localWorkSize, numDataPoints);
            int  globalWorkSizePoints = RvGPUManager.roundUp(localWorkSize, numPoints);
            
            CLProgram program  = context.createProgram(SphericalPointsCloud.class.getResourceAsStream("IsInSphere.cl")).build();
            
            CLBuffer<FloatBuffer> pointsDataBuffer = context.createFloatBuffer(globalWorkSizeDatas, RvGPUManager.WRITE_ONLY);
            CLBuffer<IntBuffer> arePointsInside = context.createIntBuffer(globalWorkSizePoints, RvGPUManager.READ_ONLY);
            
            long time = System.nanoTime();
            // The fixed seed reproduces the same points on every run. Each coordinate lies in [0,
            // 50), so with the sphere at the origin and radius 25 only points in the corner near
            // the origin count as inside.
            fillBuffer(pointsDataBuffer.getBuffer(), 12345);
            time = System.nanoTime() - time;
            System.out.println("Filling buffer: " + time/1000000 + "ms");
            
            CLKernel kernel = program.createCLKernel("IsInSphere");

            FloatBuffer myDataBuffer = pointsDataBuffer.getBuffer();
            IntBuffer myOutputBuffer = arePointsInside.getBuffer();
            Points.Point3f sphereCenter = myTest.m_center;
            // Comparing squared length with r² avoids a square root per point.
            float r2 = myTest.m_r*myTest.m_r;
            
            Vectors.Vector3f myTestVector = new Vectors.Vector3f();
            
            // Java computing :       
            int j=0;
            time = System.nanoTime();
            // Advances four floats per point while j counts points, so the result for the floats
            // at i is stored at i / 4.
            for(int i=0; i<myDataBuffer.capacity(); i+=4) {
                float x = myDataBuffer.get(i+0);
                float y = myDataBuffer.get(i+1);
                float z = myDataBuffer.get(i+2);
                myTestVector.set(x,y,z);
                myTestVector.sub(sphereCenter);
                int theResult = 0;
                for (int k=0; k < 1; ++k) {
                    theResult = (myTestVector.lengthSquared() <= r2) ? 1 : 0;
                }
                myOutputBuffer.put(j, theResult);
                ++j;
            }
            time = System.nanoTime() - time;
            System.out.println("Java computing: " + time/1000000 + "ms");
            
            // print the first results
            for (int i=0; i<1000; ++i) {
                System.out.print(myOutputBuffer.get(i) + " ");
            }
            System.out.println();
            
            time = System.nanoTime();
            // The argument order must match the kernel's parameter order: the two buffers, the
            // centre's x, y and z, the radius (not its square), then the point count.
            kernel.putArgs(pointsDataBuffer, arePointsInside)
                    .putArg(myTest.m_center.x)
                    .putArg(myTest.m_center.y)
                    .putArg(myTest.m_center.z)           
                    .putArg(myTest.m_r)
                    .putArg(numPoints);
            time = System.nanoTime() - time;
            System.out.println("Putting args: " + time/1000000 + "ms");
            
            // The "GPU computing" time spans the blocking upload, the kernel and the blocking
            // read-back.
            time = System.nanoTime();
            long timeInt = System.nanoTime();
            queue.putWriteBuffer(pointsDataBuffer, true);
            timeInt = System.nanoTime() - timeInt;
            System.out.println("Write buffer: " + timeInt/1000000 + "ms");
            // On this in-order queue the blocking read waits for the kernel to finish, so the host
            // buffer holds the GPU results afterwards.
            queue.put1DRangeKernel(kernel, 0, globalWorkSizePoints, localWorkSize)
                   .putReadBuffer(arePointsInside, true);
            time = System.nanoTime() - time;
            System.out.println("GPU computing: " + time/1000000 + "ms");

//          Check results:     
            arePointsInside.getBuffer().rewind();
            for(int i=0; i<1000; ++i) {
                 System.out.print(arePointsInside.getBuffer().get(i) + " ");
            }
            System.out.println();

        }catch(Throwable t) {
            System.err.println(t);
        }finally{
            context.release(); // releases all resources
        }
        
    }
    
    public SphericalPointsCloud(Points.Point3f center, float r) {
        m_center = center;
        m_r      = r;
    }
    
    private static void fillBufferWithPoints(FloatBuffer buffer, Points.Point3f list) {

        while(buffer.remaining() != 0) {
            float value = 1.0f;
            buffer.put(value);
        }
        buffer.rewind();
    }

    /**
     * Fills from the current position to the limit with values in [0, 50), then rewinds so readers
     * start at index 0.
     */
    private static void fillBuffer(FloatBuffer buffer, int seed) {
        Random rnd = new Random(seed);
        while(buffer.remaining() != 0) {
            float value = rnd.nextFloat()*50;
            buffer.put(value);
        }
        buffer.rewind();
    }
    
}
