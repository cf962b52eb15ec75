/*
 * Builds a Java 3D PointArray from a stream of CloudPoint values, and can later overwrite one of
 * its vertex attributes. The constructor streams each point into arrays for coordinates, RGB
 * color, alpha and, if asked, packed bits and an attribute; it then hands them to buildArray,
 * which copies them into a PointArray with four one-float vertex attributes. fillFrom rewrites
 * attribute 1 from a PointSource. The float and byte arrays come from, and go back to, static
 * pools shared by every instance, which configurePool tunes.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import tuples.Col3f;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PointArray;

public class PointCloud{
	
	
	private static final int BATCH_SIZE = 3000;
	
	private static final int START_OFFSET = 0;
	
	public Geometry geometry = null;
	public Col3f[] items;
	public Boolean hasCoordinates;
	public Integer index;
	public int pointCount;
	public SceneBox collector;
	
	public boolean hasGeometry() { 
		return this.geometry != null;
	}

	public boolean ready = true;
		
	/**
	 * count sizes the buffers, so it must be at least the number of streamed points; geometry
	 * stays null unless more than min points arrive.
	 */
	public PointCloud(Stream<CloudPoint> src, int count, float[] vertexAttrs, boolean offstage, boolean capabilities, int min, Function<CloudPoint, Integer> opacityMapperFn) {
		
		this.geometry = null;
		this.items = null;
		this.hasCoordinates = false;
		this.index = -1;
		this.pointCount = 0;
		this.collector = new SceneBox();

		// Counts the streamed points through peek, because count is only a capacity hint.
		AtomicInteger ai = new AtomicInteger(0);
	    float[] coords = acquireFloats(3 * count);
	    byte[] onColor = acquireBytes(3 * count);
	    float[] alphaArray = acquireFloats(count);
	    // These two arrays are sized exactly to count and are not pooled, unlike the three above,
	    // which may come back longer than requested.
	    float[] vertexAttrArray = offstage ? new float[count] : null;
	    float[] shapeArray = capabilities ? new float[count] : null;
	    FloatBuffer coordsBuffer = FloatBuffer.wrap(coords);
	    FloatBuffer vertexAttrBuffer = offstage ? FloatBuffer.wrap(vertexAttrArray) : null;
	    FloatBuffer shapeBuffer = capabilities ? FloatBuffer.wrap(shapeArray) : null;
	    ByteBuffer colorBuffer = ByteBuffer.wrap(onColor);
	    FloatBuffer alphaBuffer = FloatBuffer.wrap(alphaArray);
	    
	    // Each point appends 3 color bytes, 3 coordinates and 1 alpha, so point i lands at offsets
	    // 3i and i.
	    Consumer<CloudPoint> all = (sequence) -> {
	    	
	    	collector.grow(sequence);
		    
    		// The color is a packed RGB int: 0x336699 gives red 0x33, green 0x66 and blue 0x99.
    		final int render = opacityMapperFn == null ? sequence.getColor()
									:
									opacityMapperFn.apply(sequence);
    		colorBuffer.put((byte) ((render >> 16) & 0xFF)); // Red component
    		colorBuffer.put((byte) ((render >> 8) & 0xFF));  // Green component
    		colorBuffer.put((byte) ((render >> 0) & 0xFF));  // Blue component 

			
	    	coordsBuffer.put(sequence.getX());
	    	coordsBuffer.put(sequence.getY());
	    	coordsBuffer.put(sequence.getZ());
	    	
			alphaBuffer.put(sequence.getAlpha());
			
			if (offstage) {
				// Keeps the int's bit pattern unchanged in the float slot instead of converting
				// its numeric value.
				vertexAttrBuffer.put(Float.intBitsToFloat(sequence.getPackedBits()));
			}
			if (capabilities) {
				shapeBuffer.put(Float.intBitsToFloat((int) sequence.getAttribute(0)));
			}
	    };
	    // sequential keeps the relative puts in stream order, and the consumer's buffer writes are
	    // not safe to run concurrently.
	    src.sequential().peek(e -> ai.incrementAndGet()).forEach(all);
	    
	    int sourceCount = ai.get();
	    
	    // The comparison is strict, so exactly min points gives null geometry and leaves
	    // pointCount at 0.
	    if (sourceCount > min) {
	    	this.pointCount = sourceCount;
	    	  
	    	geometry = buildArray(coords, onColor, alphaArray, vertexAttrs, vertexAttrArray, shapeArray, sourceCount);
	    	  
	    	//LATE CLEANUP
	    	bytePool.offer(onColor);
	    	// buildArray made a copying, not BY_REFERENCE, PointArray, so these arrays can be
	    	// handed back for reuse.
	    	floatPool.offer(coords);
	    	  
	    }else {
	    	geometry = null;
	    }
		
	    index = -1;
	    hasCoordinates = vertexAttrs != null;
	}

	/**
	 * Only the first sourceCount vertices of each array are read, so oversized pooled arrays are
	 * fine.
	 */
	private PointArray buildArray(float[] coordinates, byte[] onColor, float[] alphaArray, float[] vertexAttrs, float[] vertexAttrArray, float[] shapeArray, int sourceCount) {
		  PointArray l;

		  final boolean showRebarByVertexAttrArray1 = alphaArray != null;
		  // Attribute 1 is filled only when vertexAttrs has exactly one value per point; otherwise
		  // that slot keeps its default contents.
		  final boolean showRebarByDirectionVector = vertexAttrs != null && vertexAttrs.length == sourceCount;
		  final boolean showGlyphAtLocation2 = vertexAttrArray != null;
		  final boolean showGlyphAtLocation3 = shapeArray != null;
				  
		  l = newPointArray(sourceCount, showRebarByVertexAttrArray1, vertexAttrs != null, false);
		  
		  l.setCoordinates (0, coordinates, 0, sourceCount);
		  l.setColors(0, onColor, 0, sourceCount);
		  
		  if(showRebarByVertexAttrArray1) {
		     l.setVertexAttrs(0, 0, alphaArray, 0, sourceCount);
		  }
		  
		  if(showRebarByDirectionVector) {
		 	  l.setVertexAttrs(1, 0, vertexAttrs, 0, sourceCount);
		  }
		 
		  if(showGlyphAtLocation2) {
		     l.setVertexAttrs(2, 0, vertexAttrArray, 0, sourceCount);
		  }
		  
		  if(showGlyphAtLocation3) {
		     l.setVertexAttrs(3, 0, shapeArray, 0, sourceCount);
		  }
		  
		  return l;
    }

	// always reserves four single-float vertex attributes, whichever of them get filled
	private static PointArray newPointArray(int sourceCount, boolean showRebarByVertexAttrArray1, boolean showRebarByDirectionVector, boolean byReference  ) {
		int numVertexAttributes = 4;
		  // byReference is false from buildArray, so the set calls copy data into the geometry.
		  int guessBuildSize = GeometryArray.COORDINATES | GeometryArray.COLOR_3; 
		  
		  if(byReference) {
		    guessBuildSize = guessBuildSize | GeometryArray.BY_REFERENCE;
		  }
		  int[] vertexAttrBuildSizesLength = new int[numVertexAttributes];
		  //this should be the number of vertex attributes, NOT THEIR length
		  for(int iii = 0; iii < numVertexAttributes; iii++) {
			  vertexAttrBuildSizesLength[iii] = 1;
		  }
		  PointArray l = new PointArray(sourceCount, guessBuildSize | GeometryArray.VERTEX_ATTRIBUTES, 0, null, numVertexAttributes, vertexAttrBuildSizesLength);
		  // Lets fillFrom write vertex attributes after the geometry is built.
		  l.setCapability(PointArray.ALLOW_VERTEX_ATTR_WRITE);
		return l;
	}


	
	/**
	 * Returns true only when the source count matches pointCount. On a mismatch, attribute 1 is
	 * zeroed instead: pointCount 100 and a source of 90 writes 100 zeros and returns false.
	 */
	public boolean fillFrom(PointSource lu) {
		if(pointCount <= 0) {
			Logger2.log.error(lookup[3]);
			return false;
		}
		int useCount = this.pointCount;
		float[] xx = null;
		if(lu.getCount() != pointCount) {
			xx = acquireFloats(Math.max(1, useCount));
			Arrays.fill(xx, 0, useCount, 0f);
		}else {
			xx = acquireFloats(useCount);
			// Copies into the pooled array because that array goes back to the pool at the end.
			float[] dbl = lu.getValues();
			for(int i = 0; i < useCount; i++) {
				xx[i] = dbl[i];
			}
		}
		if(this.geometry != null && this.geometry instanceof PointArray) {
		    
			PointArray l = (PointArray) this.geometry;
		    int buildSize = l.getVertexAttrCount();
			int[] vertexDataHeight = new int[buildSize];
			l.getVertexAttrSizes(vertexDataHeight);
		    // Writes only when the layout matches newPointArray's: four attributes with attribute
		    // 1 one float wide.
		    if(vertexDataHeight.length == 4) {
		    	if(vertexDataHeight[1] == 1) {
		    		try {
		    			l.setVertexAttrs(1, 0, xx, 0, useCount);
		    		}catch(Exception ex) {
		    			// The error is logged and not rethrown, so the return value still reports
		    			// only the count match.
		    			Logger2.log.error(lookup[2]);
		    		}
		    	}
		    }
		}
		if(xx != null) {
			floatPool.offer(xx);
		}
		return lu.getCount() == pointCount;
	}
	
	
	
	/**
	 * Slot numbers of the four vertex attributes; buildArray and fillFrom use the same numbers as
	 * literals.
	 */
	private static final int ATTR_ALPHA = 0;
	private static final int ATTR_FILTER = 1;
	private static final int ATTR_MARKER = 2;
	private static final int ATTR_SHAPE = 3;
	private static final int ATTR_COUNT = 4;
	/**
	 * Pool settings, changed only through configurePool.
	 */
	private static boolean reusePooledArrays = true;
	private static boolean requeueSmallArrays = true;
	private static int maxPoolAttempts = 20;
	
	static {
		// the names are stored obfuscated in two packed blocks; every chunk after the first of a block is prefixed by its length
		String[] decoded = new String[4];
		// Fills lookup and defaultName. fillFrom logs lookup[2] and lookup[3], getName falls back
		// to lookup[1], and getTypeName returns lookup[0].
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 20;
		int offset = -1;
		int key = 65;
		boolean secondBlock = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 59;
					break;
				case 1:
					mask = 111;
					break;
				case 2:
					mask = 78;
					break;
				case 3:
					mask = 22;
					break;
				case 4:
					mask = 14;
					break;
				case 5:
					mask = 36;
					break;
				default:
					mask = 18;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (secondBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 40;
			offset = -1;
			key = 9;
			secondBlock = true;
		}
		lookup = decoded;
		defaultName = PointCloud.lookup[1];
	}
	
	/**
	 * The pools are shared by all instances across threads, and reused arrays keep their old
	 * contents.
	 */
	static final Queue<float[]> floatPool = new ConcurrentLinkedQueue<>();
	static final Queue<byte[]> bytePool = new ConcurrentLinkedQueue<>();
	/**
	 * Polls up to maxPoolAttempts arrays and returns the first one long enough. Too-short arrays
	 * go back to the tail, so the same one may be polled again. Otherwise it allocates twice the
	 * highest power of two in length: 300 gives 512 and 256 gives 512. A length of 2^30 or more
	 * overflows the shift, so the allocation throws NegativeArraySizeException.
	 */
	static float[] acquireFloats(int length) {
		  float[] result = null;
		  
		  int iii = 0;
		
		  while(reusePooledArrays && iii < maxPoolAttempts) {
			  
			  result = floatPool.poll();
			  
			  if (result == null) {
		          break;
		      }
			  // Check if the repurposed buffer is large enough
			  if (result.length >= length) {
				  return result;
			  }
			  if(requeueSmallArrays) {
				  floatPool.offer(result);
			  }
			  
			  iii++;
		  }
		  
		  // Create with extra space for future use
		  return new float[Integer.highestOneBit(length) << 1];
	}
	
	/**
	 * Follows the same rules as acquireFloats, drawing from the byte pool.
	 */
	static byte[] acquireBytes(int length) {
		  byte[] result = null;

		  int iii = 0;
		
		  while(reusePooledArrays && iii < maxPoolAttempts) {
			  
			  result = bytePool.poll();
			  
			  if (result == null) {
		          break;
		      }
			  // Check if the repurposed buffer is large enough
			  if (result.length >= length) {
				  return result;
			  }
			  if(requeueSmallArrays) {
				  bytePool.offer(result);
			  }
			  
			  iii++;
		  }
		  
		  // Create with extra space for future use
		  return new byte[Integer.highestOneBit(length) << 1];
		}
	
	
	
	
	/**
	 * A maxPoolAttempts of 0 always allocates new arrays. Disabling reuse empties both pools, but
	 * the constructor and fillFrom still offer arrays back, so the pools fill again.
	 */
	public static void configurePool(boolean keepInSpecifiedPool, int specifyPlaceInLine, boolean Pool, boolean showDebugInfoAboutPooling) {
		reusePooledArrays = keepInSpecifiedPool;
		maxPoolAttempts = specifyPlaceInLine;
		requeueSmallArrays = Pool;
		if(keepInSpecifiedPool == false) {
			bytePool.clear();
			floatPool.clear();
		}
	}
	
		/**
		 * A null name makes getName return defaultName.
		 */
		private String name;

		
		
		
		private static final String[] lookup;
		private static final String defaultName;
		
		public String getName() {
			if(name == null) {
				return defaultName;
			}else {
				return name;
			}
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		
	
	public static String getTypeName() {
		return lookup[0];
	}

}
