package gpu.computing;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import com.jogamp.opencl.CLMemory;

/** Kernel sources built through RvGPUManager, and buffers bound to their arguments through RvKernel. */
@ExtendWith(ExpertOpenCL.class)
class RvGPUManagerTest {

	private static RvKernel compile(Path dir, String source, String kernelName) throws Exception {
		Path file = dir.resolve(kernelName + ".cl");
		Files.writeString(file, source);
		RvGPUManager gpu = RvGPUManager.getInstance();
		assertTrue(gpu.appendSourceCode(file));
		assertNotNull(gpu.compileCode(kernelName), "the source does not build");
		return gpu.getKernel(kernelName);
	}

	@Test
	void sourceWithABlockForAnUndefinedSymbolBuilds(@TempDir Path dir) throws Exception {
		RvKernel kernel = compile(dir, "#ifdef UNUSED_OPTION\n"
				+ "float unusedHelper(float x) { return x; }\n"
				+ "#endif\n"
				+ "__kernel void twice(__global int* values) { int i = get_global_id(0); values[i] = 2 * values[i]; }\n",
				"twice");
		assertNotNull(kernel);
	}

	@Test
	void writableBufferBindsToAConstArgumentButABufferOfAnotherTypeDoesNot(@TempDir Path dir) throws Exception {
		RvGPUManager gpu = RvGPUManager.getInstance();
		RvKernel kernel = compile(dir, "__kernel void copyInts(__global const int* src, __global int* dst) "
				+ "{ int i = get_global_id(0); dst[i] = src[i]; }\n", "copyInts");
		RvBuffer<?> ints = gpu.createIntBuffer(64, CLType.CL_INT, 1, CLMemory.Mem.READ_WRITE);
		RvBuffer<?> floats = gpu.createFloatBuffer(64, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
		try {
			kernel.rewind();
			kernel.putArg(ints);
			kernel.rewind();
			assertThrows(RvKernel.InvalidKernelArgException.class, () -> kernel.putArg(floats));
		} finally {
			gpu.releaseBuffer(ints);
			gpu.releaseBuffer(floats);
		}
	}
}
