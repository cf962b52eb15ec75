package gpu.computing;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.junit.jupiter.api.Test;

import com.jogamp.opencl.CLMemory;

import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * identifyImpactedPixels, built from the sources and given the buffers of RvBenchmarkGPU.runContains,
 * on a made depth buffer instead of the file runContains reads.
 */
class RvBenchmarkGPUTest {

	@Test
	void identifyImpactedPixelsFlagsThePixelsASphereCovers() throws Exception {
		RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
		RvGPUManager gpu = RvGPUManager.getInstance();
		assertTrue(gpu.isReady());
		gpu.addDefine("NULL", "0");
		for (String file : new String[] { "GPU_Util.cl", "GPU_KERNEL_IdentifyImpactedPixels1.cl", "GPU_DistanceTo.cl", "GPU_Demolition.cl", "GPU_Collision.cl" })
			gpu.appendSourceCode(file);
		assertNotNull(gpu.compileCode("runContains"));
		RvKernel kernel = gpu.getKernel("identifyImpactedPixels");
		assertNotNull(kernel);

		// a station inside a sphere of radius 5 (every pixel 5 m away) and a volume, a sphere of
		// radius 1 centred 5 m away along +z
		final int W = 360, H = 180, n = W * H;
		int[] depth = new int[n];
		for (int i = 0; i < n; i++)
			depth[i] = 0xFF000000 | (5000 >> 8) << 8 | (5000 & 0xff);
		int globalWorkSize = gpu.correctGlobalSize(kernel, n);
		RvBuffer<FloatBuffer> rvbDest = gpu.createFloatBuffer(globalWorkSize, CLType.CL_FLOAT, 1, CLMemory.Mem.WRITE_ONLY);
		RvBuffer<IntBuffer> rvbSrcDepth = gpu.createIntBuffer(globalWorkSize, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
		RvBuffer<ByteBuffer> rvbVolParams = gpu.createByteBuffer(1 + 6, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
		RvBuffer<FloatBuffer> rvbMtx = gpu.createFloatBuffer(16, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
		RvBuffer<ByteBuffer> rvbPixelRecords = gpu.createStructBuffer(globalWorkSize, 4 * 4 + 12, CLMemory.Mem.READ_WRITE);
		rvbSrcDepth.getBuffer().put(depth).rewind();
		rvbVolParams.getBuffer().putInt(1).putInt(3408).putInt(4).putFloat(0).putFloat(0).putFloat(5).putFloat(1).rewind();
		rvbMtx.getBuffer().put(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }).rewind();
		kernel.rewind();
		kernel.putArg(rvbDest).putArg(rvbSrcDepth).putArg(rvbVolParams).putArg(rvbPixelRecords).putArg(rvbMtx).putArg(W).putArg(H);
		gpu.sendBuffer(rvbSrcDepth, false);
		gpu.sendBuffer(rvbMtx, false);
		gpu.sendBuffer(rvbVolParams, false);
		kernel.runKernel(0, globalWorkSize, 0);
		assertTrue(gpu.receiveBuffer(rvbDest, true));

		int flagged = 0;
		for (int i = 0; i < n; i++) {
			// the pixel's point, as RvDepthBufferPano.getDepthBufferLocalCoordinates places it
			double tx = 2 * Math.PI * (W - 1.0 - i % W) / W, ty = -Math.PI / 2 + Math.PI * (H - 1.0 - i / W) / H;
			double x = -5 * Math.cos(tx) * Math.cos(ty), y = 5 * Math.sin(ty), z = 5 * Math.sin(tx) * Math.cos(ty);
			double inside = 1 - Math.sqrt(x * x + y * y + (z - 5) * (z - 5));
			float flag = rvbDest.getBuffer().get(i);
			if (Math.abs(inside) > 1e-3)
				assertEquals(inside > 0 ? 5f : 0f, flag, 1e-3f, "pixel " + i);
			if (flag != 0) flagged++;
		}
		assertTrue(flagged > 100, "flagged " + flagged);
		for (RvBuffer<?> rvb : new RvBuffer<?>[] { rvbDest, rvbSrcDepth, rvbVolParams, rvbMtx, rvbPixelRecords })
			gpu.releaseBuffer(rvb);
	}
}
