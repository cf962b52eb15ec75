/*
 * Turns a stream of spatially indexed records into a by-copy Java3D PointArray for the point-cloud
 * shader, carrying coordinates, RGB colours and four one-float vertex attributes (intensity, clash
 * flag, packed normal, packed segmentation flag), and records the points' bounding box along the
 * way. The constructor fills staging arrays taken from static concurrent pools and builds the
 * geometry only when enough points arrived, then returns the coordinate and colour arrays to the
 * pools. updateVisualFlags later rewrites the clash-flag attribute in place from a Clashes result,
 * borrowing a pooled array the same way. setPoolParams tunes or disables pooling for every
 * instance.
 */
package util.pointcloud;

import clash.Clashes;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.PointArray;

import tuples.Col3f;

import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

/**
 * Geometry of a pointcloud. 
 */
public class RvPointCloudGeometry {

	enum PointStatus { SKIP, HR, LR };
	
	/** Java3D geometry for pointcloud */
	public Geometry geom = null;

	public Col3f[] srcColor = null;
	public Boolean flag = null;
	public Integer geomId = null;
	
	public boolean hasGeometry () {
		if (geom != null) return true;
		return false;
	}
	
	/** nb pts actually in Shape3D */
	public int nbPointsInShape = 0;
	
	public RvBoundingBox pointsBoundingBox = null;

	public boolean isMultiReso = true;
	
	private static final int CAPACITY_INCREMENT = 3000;

	private static final String geometryKey = "RvPointCloudGeometry";

	  private static final int POINTS_THRESHOLD = 0;
	  
	// pool of garbage collectable reusable arrays
	static final Queue<float[]> s_floatBufferPool = new ConcurrentLinkedQueue<float[]>();
	static final Queue<byte[]> s_byteBufferPool = new ConcurrentLinkedQueue<byte[]>();

	/**
	 * Polls at most POOL_TRIES arrays and returns the first whose length reaches minSize; a
	 * smaller one is offered back when FREE_SMALL_ITEMS_FROM_POOL is true and dropped otherwise.
	 * When none fits, the new length is twice the highest power of two not above minSize: 3000
	 * gives 2048 << 1 = 4096, and 4096 gives 8192. A minSize of 0 yields an empty array, and 2^30
	 * or more shifts into a negative length and throws. A returned array may be longer than asked
	 * and may hold stale data.
	 */
	static float[] obtainFloatBuffer(int minSize) {
		for(int i = 0; USE_POOL && i < POOL_TRIES; ++i) {
			float[] buffer = s_floatBufferPool.poll();
			if(buffer == null) // none available
				break; 
			
			if(buffer.length >= minSize) // found a suitable array, 
				return buffer;
			
			if(FREE_SMALL_ITEMS_FROM_POOL) // too small, put it back into the pool
				s_floatBufferPool.offer(buffer);			
		}
		return new float[Integer.highestOneBit(minSize) << 1]; // allocate power-of-two sized array		
	}

	/**
	 * Same polling and power-of-two sizing as obtainFloatBuffer, for byte arrays.
	 */
	static byte[] obtainByteBuffer(int minSize) {
		for(int i = 0; USE_POOL && i < POOL_TRIES; ++i) {
			byte[] buffer = s_byteBufferPool.poll();
			if(buffer == null) // none available
				break;
			
			if(buffer.length >= minSize) // found a suitable array
				return buffer;
			
			if(FREE_SMALL_ITEMS_FROM_POOL)  // too small, put it back into the pool
				s_byteBufferPool.offer(buffer);			
		}
		return new byte[Integer.highestOneBit(minSize) << 1];
	}


	private static boolean USE_POOL = true;
	private static boolean FREE_SMALL_ITEMS_FROM_POOL = true; 
	private static int POOL_TRIES = 20;
	public static void setPoolParams(boolean usePool, int poolTries, boolean releaseIfSmall, boolean keepPoolSorted) {
		USE_POOL = usePool; POOL_TRIES = poolTries; 
		FREE_SMALL_ITEMS_FROM_POOL = releaseIfSmall;
		// Turning pooling off also empties both pools, so the arrays held there can be collected.
		if (!usePool) {
			s_byteBufferPool.clear();
			s_floatBufferPool.clear();
		}
	}
	
	/**
	 * Vertex attribute indices shared by the constructor's fill and by updateVisualFlags;
	 * NUM_ATTRS counts them, giving 4.
	 */
	private final static int ATTR_INTENSITY = 0;
	private final static int ATTR_FLAG = 1;
	private final static int ATTR_NORMALS = 2;
	private final static int ATTR_SEGMENTATION = 3;
	private final static int NUM_ATTRS = 1 + ATTR_SEGMENTATION;
	
	/**
	 * size is the expected record count. The pooled coordinate, colour and intensity arrays may be
	 * larger, but the normal and segmentation arrays are exactly size long, so with those options
	 * on, more records than size makes a put throw BufferOverflowException. Only a count strictly
	 * above nbPointsMinForCreation builds geometry; otherwise geom stays null and nbPointsInShape
	 * stays 0.
	 */
	public RvPointCloudGeometry(final Stream<IRvSpatialIndexingRecord> points, final int size, final float[] vfFlagArray, boolean hasNormals, boolean hasSegmentationFlags, int nbPointsMinForCreation, Function<IRvSpatialIndexingRecord, Integer> srcColorAdjuster) {
	  	  this.geom = null;
	  	  this.srcColor = null;
	  	  this.flag = false;
	  	  this.geomId = -1;
	  	  this.nbPointsInShape = 0;
	  	  this.pointsBoundingBox = new RvBoundingBox();

		  	AtomicInteger counter = new AtomicInteger(0);

			// allocate aligned arrays
			float[] coord = obtainFloatBuffer(3 * size);
			byte[] color = obtainByteBuffer(3 * size);
			float[] vfIntensityArray = obtainFloatBuffer(size);					
			
			final float[] vfNormalArray = hasNormals ? new float[size] : null;
			final float[] vfSegFlagArray = hasSegmentationFlags ? new float[size] : null;
			final int ZERO = 0;

			FloatBuffer coordsBuff = FloatBuffer.wrap(coord);
			FloatBuffer normalsBuff = hasNormals ? FloatBuffer.wrap(vfNormalArray) : null;
			FloatBuffer segFlagsBuff = hasSegmentationFlags ? FloatBuffer.wrap(vfSegFlagArray) : null;
			ByteBuffer colorsBuff = ByteBuffer.wrap(color);
			FloatBuffer intensityBuff = FloatBuffer.wrap(vfIntensityArray);
			
			Consumer<IRvSpatialIndexingRecord> action = record -> {				
				pointsBoundingBox.add(record);
			
				// apply pixel color adjustment if necessary
				final int c = (srcColorAdjuster == null) ? record.getColor() : srcColorAdjuster.apply(record);
				// Colour bits 16–23, 8–15 and 0–7 go out in that order, and the top byte is
				// dropped: 0x112233 becomes the bytes 0x11, 0x22, 0x33.
				colorsBuff.put((byte) ((c >> 16) & 0xFF));
				colorsBuff.put((byte) ((c >> 8) & 0xFF));
				colorsBuff.put((byte) ((c >> 0) & 0xFF));
				
				coordsBuff.put(record.getX());
				coordsBuff.put(record.getY());
				coordsBuff.put(record.getZ());

				intensityBuff.put(record.getIntensity());
				
				if(hasNormals) {
					int normalPacked = record.getNormalPacked();
					// The packed normal is stored bit for bit as a float, so the original int can
					// be recovered exactly from the vertex attribute.
					float normalPackedAsFloatBytes = Float.intBitsToFloat(normalPacked);					
					normalsBuff.put(normalPackedAsFloatBytes);
				}
				if(hasSegmentationFlags) {
					// The flag is truncated to int before the same bit-for-bit reinterpretation as
					// the normals.
					int segPacked = (int) record.getFlag(ZERO);
					float segPackedAsFloatBytes = Float.intBitsToFloat(segPacked);					
					segFlagsBuff.put(segPackedAsFloatBytes);
				}
			};

			// sequential() keeps the puts in stream order on one thread, since the buffers'
			// positions are not thread-safe; peek counts each record as it passes.
			points.sequential().
				peek(r -> counter.incrementAndGet()).
				forEach(action);
			  
			int actualSize = counter.get();

		  	if(actualSize > nbPointsMinForCreation) {
			  	this.nbPointsInShape = actualSize;
		  	
			  	// adjust sizes (allocate geometry and the exact sizes)
		    	this.geom = createAndFillPointArray(coord, color, vfIntensityArray, vfFlagArray, vfNormalArray, vfSegFlagArray, actualSize);
		    	
		    	// return arrays to the pool for reuse
		    	s_byteBufferPool.offer(color);
		    	// The PointArray is built without BY_REFERENCE, so it holds its own copy of the
		    	// data and these arrays can go back to the pool.
		    	s_floatBufferPool.offer(coord);	    	
		  	}
		  	else
		  		this.geom = null;
		  	
			// flag only records that a clash-flag array was passed in; the attribute itself is
			// written only when that array's length equals the point count.
			this.geomId = -1;
			// fill flag from explicit clash flag
			this.flag = vfFlagArray != null;
	  }

	/**
	 * Copies the first num entries of each array, so staging arrays longer than num are fine.
	 * Clash flags are written only when their length is exactly num; otherwise that attribute
	 * stays unwritten until updateVisualFlags.
	 */
	private PointArray createAndFillPointArray(float[] coords, byte[] colors, float[] vIntensities, float[] fFlagArray, final float[] vfNormalArray, final float[] vfSegFlagArray, int num) {
		final PointArray pointArray = createConcretePointArray(num, (vIntensities != null) ? true : false, (fFlagArray != null), false);
		
		boolean bHasIntensity = vIntensities != null;
		boolean bHasFlags = (fFlagArray != null) && (fFlagArray.length == num);
		final boolean bHasNormals = vfNormalArray != null;
		final boolean bHasSegFlags = vfSegFlagArray != null;
		
		pointArray.setCoordinates(0, coords, 0, num);
		pointArray.setColors(0, colors, 0, num);
		
		if(bHasIntensity) {
			pointArray.setVertexAttrs(ATTR_INTENSITY, 0, vIntensities, 0, num);
		}
		
		if(bHasFlags) {
			pointArray.setVertexAttrs(ATTR_FLAG, 0, fFlagArray, 0, num);
		}
		
		if(bHasNormals) {
			pointArray.setVertexAttrs(ATTR_NORMALS, 0, vfNormalArray, 0, num);
		}
		
		if(bHasSegFlags) {
			pointArray.setVertexAttrs(ATTR_SEGMENTATION, 0, vfSegFlagArray, 0, num);
		}
		
		return pointArray;
	}

	private static PointArray createConcretePointArray(int nbPts, boolean bIntensityArray, boolean bFlagArray, boolean bByReference) {
		int flags = PointArray.COORDINATES | PointArray.COLOR_3;
		if(bByReference) flags |= PointArray.BY_REFERENCE;
		
		// All NUM_ATTRS attributes are reserved, one float each, whatever the booleans say, so
		// every geometry has the four-attribute layout that updateVisualFlags checks for.
		int[] vaSizes = new int[NUM_ATTRS];
		for(int i=0; i<vaSizes.length; i++) vaSizes[i] = 1; // one value per vertex attribute
		
		final PointArray aPointArray = new PointArray(nbPts, flags | PointArray.VERTEX_ATTRIBUTES, 0, null, NUM_ATTRS, vaSizes);

		// Lets updateVisualFlags replace the flag attribute after the geometry is live.
		aPointArray.setCapability(PointArray.ALLOW_VERTEX_ATTR_WRITE);
		return aPointArray;
	}


	// *****************************************************************************************************************

	public boolean updateVisualFlags(final Clashes clashes) {
		// When the clash count equals nbPointsInShape, the distances are copied and true is
		// returned. Any other count writes all-zero flags and returns false: 500 points with 480
		// clashes clears every flag. The write happens only on a PointArray with four attributes
		// whose flag attribute holds one float, and a failed write is logged, not thrown.
		if(nbPointsInShape <= 0) {
			Rvlog.logger.error("updateVisualFlags empty node?");
			return false;
		}
		
		int len = nbPointsInShape;		
		final float[] array;
		if(clashes.length() == nbPointsInShape) {
			array = obtainFloatBuffer(len);
			
			float[] distances01 = clashes.distances01();
			for(int i = 0; i < clashes.length(); ++i)
				array[i] = distances01[i];		
		}
		else {
			array = obtainFloatBuffer(Math.max(1, len));
			Arrays.fill(array, 0, len, 0f);
		}
		
		if(geom != null && geom instanceof PointArray) { // update clash flag
			PointArray aPointArray = (PointArray) geom;
			int size = aPointArray.getVertexAttrCount();			
			int[] sizes = new int[size];
			aPointArray.getVertexAttrSizes(sizes);
			
			if( size == 4 && sizes[ATTR_FLAG] == 1) {
				try {
					aPointArray.setVertexAttrs(ATTR_FLAG, 0, array, 0, len);
				} catch (Exception ex) {
					Rvlog.logger.error("updateVisualFlags setVertexAttrs failed.");
				}
			}
		}
		
		// setVertexAttrs copied the values into the geometry, so the array can go back to the
		// pool.
		if(array != null) // return array to the pool for reuse
			s_floatBufferPool.offer(array);		
		
		if(clashes.length() == nbPointsInShape)
			return true;

		return false;
	}

	private String m_geometryKey;

	public String getUserData() {
		// Falls back to the class-wide default key until setUserData stores one, and
		// setUserData(null) brings the fallback back.
		if (m_geometryKey == null) {
			return geometryKey;
		}
		else {
			return m_geometryKey;
		}
	}
	
	public void setUserData(String geometryKey) {
		m_geometryKey = geometryKey;		
	}

	public static String defaultGeometryKey() {
		return geometryKey;
	}
}
