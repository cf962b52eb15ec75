package unnamed;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;
import gpu.computing.RvGPUManager.RVBuffException;

import com.jogamp.opencl.CLMemory;

import java.nio.FloatBuffer;
import java.util.Iterator;

/**
 * The points of a tile in a device buffer, four floats a point: x, y, z and the colour's int bits
 * (the layout of 001 resource.RvOctreeNodeCLBuffers).
 */
final class TilePointBuffer {

	private TilePointBuffer() {
	}

	/** A buffer of the tile's first getLevel() points (zeros past its last one); null if none could be made. */
	static RvBuffer<FloatBuffer> create(RvGPUManager comp, TileNode leaf) {
		int count = leaf.getLevel();
		if (count <= 0) {
			return null;
		}
		RvBuffer<FloatBuffer> points;
		try {
			points = comp.createFloatBuffer(count, CLType.CL_FLOAT, 4, CLMemory.Mem.READ_ONLY);
		} catch (RVBuffException e) {
			Logger2.log.error(Logger2.stackTraceOf(e));
			return null;
		}
		FloatBuffer buff = points.getBuffer();
		Iterator<CloudPoint> items = leaf.iterateNodes();
		for (int i = 0; i < count && items.hasNext(); i++) {
			CloudPoint p = items.next();
			buff.put((float) p.getPosX()).put((float) p.getPosY()).put((float) p.getPosZ()).put(Float.intBitsToFloat(p.getColor()));
		}
		buff.rewind();
		return points;
	}
}
