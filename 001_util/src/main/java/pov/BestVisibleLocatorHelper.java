/*
 * Chooses, for an object or a point, the locator (camera position) from which it is best seen, and
 * builds the small depth frames that score that visibility. For a box, calculateBestVisibleLocator
 * sorts the locators by distance. For each one, calculateVisibilityFrame aims a 45° camera from
 * the locator at the box, picks octree nodes through getScoredNodes and renders a 128x128 frame on
 * the CPU or GPU. In that frame, point-cloud depths hide box pixels that lie behind them, and the
 * locator with the most surviving pixels wins. For points, the locators' stored depth buffers are
 * probed instead (getDistanceWhenVisible). Standard and UHD results are kept apart in two-slot
 * arrays indexed 0 and 1.
 */
package pov;

import algo.primitives.RvFrustum;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import com.jogamp.opencl.CLMemory;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;
import gpu.computing.RvGPUManager.RVBuffException;
import gpu.computing.RvKernel;

import io.project.IRvProject;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import notifications.IRvNotifProgress;

import octree.IRvNodeScorer;
import octree.OctreeTask;
import octree.OctreeTask.ScoredNode;
import octree.RvEyeBasedNodeScorer;
import octree.RvFrustumBasedNodeScorer;
import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvTanBasedNodeScorer;

import resource.IOwner;
import resource.ResourceManager;
import resource.RvDepthBuffer;
import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvOctreeNodeCLBuffers;
import resource.RvOctreeNodeCLResource;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvMutable;
import util.RvTranslation;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.picking.RvUtilPicking;

public class BestVisibleLocatorHelper
{
	/**
	 * Key strings for stored best-visible-locator results; bestVisibleLocatorKeys lists the
	 * standard and UHD keys in the same order as the index constants below.
	 */
	public static final String KEY_STATUS = "BEST VISIBLE LOCATOR STATUS" ;
	public static final String KEY_STANDARD = "BEST VISIBLE LOCATOR" ;
	public static final String KEY_UHD = "BEST VISIBLE LOCATOR UHD" ;
	public static final String STATUS_FAILED = "FAILED" ;
	public static final String STATUS_CUSTOM_DEFINED = "CUSTOM" ;

	/**
	 * Tolerance in distance units: an object surface may lie up to this far behind the nearest
	 * cloud point on the same ray and still count as visible, so surfaces that touch the cloud are
	 * not hidden by their own scan points.
	 */
	public static final double MAX_POINT_LIKE_DISTANCE_BEHIND_CLOUD = 0.1 ;
	public static final double aLittleBitAfterThePoint = MAX_POINT_LIKE_DISTANCE_BEHIND_CLOUD ;

	/**
	 * Boxes whose longest edge, once scaled to data units, is under 0.5 skip frame rendering and
	 * are handled as a single point through the locators' depth buffers.
	 */
	public static final double minBoundingBoxSizeForVisibility = 0.5 ;
	/**
	 * Eyes farther than 10.0 from the box surface get no frame at all (calculateVisibilityFrame
	 * returns null for them).
	 */
	public static final double bestVisibleLocatorDistanceThreshold = 10.0 ;

	/**
	 * Side of the square visibility frame, so each frame holds 128 * 128 = 16384 pixels;
	 * granularity keeps one point in every 10 on the CPU path.
	 */
	private static final int bestVisibleLocatorFrameSize = 128 ;
	private static final int granularity = 10 ;
	public static final String [] bestVisibleLocatorKeys = new String [] { BestVisibleLocatorHelper.KEY_STANDARD, BestVisibleLocatorHelper.KEY_UHD } ;
	/**
	 * Slot indices into every two-element locator, score and distance array in this class: 0 for
	 * standard locators, 1 for UHD ones.
	 */
	public static final int bestVisibleLocatorIndexStandard = 0 ;
	public static final int bestVisibleLocatorIndexHUD = 1 ;


	public static boolean SETTING_SAVE_ALGO_RESULTS = false ;
	/**
	 * Read by getDistanceWhenVisible: when the depth buffer has no cloud point along the ray, true
	 * makes the target count as hidden and false counts it as visible.
	 */
	public static boolean NOPOINT_INDEPTH_MEANS_OBJECT_IS_HIDDEN = true ;

	/**
	 * Octree walk limits: depths 0 to 20 are visited, and at most 2048 scored nodes are kept, best
	 * first.
	 */
	private static final int minDepth = 0, limitDepth = 20, maxDisplayNodes = 2048 ;
	private static final double voxelSizeThreshold = 1.0 ; 						// relative to pixels
	/**
	 * Points and box corners whose camera-local z is above -0.01 count as behind or at the eye and
	 * are not projected, because the camera looks down its local -Z axis.
	 */
	private static final double thresholdZ = 0.01 ;
	/**
	 * Full field of view of every visibility frame, 45° in radians; VisibilitySupportFields turns
	 * it into an image-plane width of 2 * tan(22.5°) ≈ 0.828 at unit distance.
	 */
	private static final double fov = RvUtilGeom.deg2rad(45.0F) ;

	/**
	 * Returns the locator whose position is nearest, by squared distance, to the given point after
	 * it has been converted into the site structure's project system. UHD locators are skipped
	 * unless bAllowUHDs is set. Returns null for a null point, structure or root, or when no POV
	 * node has a positioned locator.
	 */
	public static RvLocator calculateClosestLocator(Point3d fromHereInDataSystem, IRvProject fromThisProject, RvSiteStructure siteStructure, boolean bAllowUHDs)
	{
		if ((fromHereInDataSystem == null) ||
			(siteStructure == null) ||
			(siteStructure.getRoot() == null) )
		{
			return null ;
		}

		final Point3d fromHereInStructureDataSys = RvProjectManager.getPoint(
				fromHereInDataSystem,
				fromThisProject,
				siteStructure.getProject() ) ;
		// The lambda can only change effectively final holders, so the running minimum and the
		// winner live in a mutable double and a one-slot array.
		final RvMutable.Double d2Min = new RvMutable.Double(Double.POSITIVE_INFINITY) ;
		final RvLocator [] bestVisibleLocatorPtr = new RvLocator [] { null } ;
		siteStructure.getRoot().forAllPOVNodesRecursive(povNode ->
		{
			RvLocator locator = povNode.locator() ;
			Point3d C = (locator != null) ? locator.position() : null ;
			if ( (C != null) && 
				 (bAllowUHDs || !locator.isUHD()) )
			{
				final double d2 = RvUtilGeom.distanceCarree(C, fromHereInStructureDataSys) ;
				if (d2 < d2Min.get())
				{
					d2Min.set(d2) ;
					bestVisibleLocatorPtr[0] = locator ;
				}
			}
			// Returning true lets the recursive walk go on through every POV node.
			return true ;
		}) ;
		return bestVisibleLocatorPtr[0] ;
	}

	/**
	 * Writes a depth frame as an RGB image for inspection. The first pass finds the smallest and
	 * largest absolute depth, and the second maps each nonzero pixel linearly from 250 (nearest)
	 * down to 50 (farthest). Positive depths are drawn green and negative ones red, and zero
	 * pixels stay black.
	 */
	static public void saveVisibilityFrame(
		final float [] buffer,
		final int W, final int H,
		Path filePath,
		ImageFileExt format) 
	{
		float dMinOutside = Float.POSITIVE_INFINITY ;
		float dMaxOutside = Float.NEGATIVE_INFINITY ;
		float dMinInside = Float.POSITIVE_INFINITY ;
		float dMaxInside = Float.NEGATIVE_INFINITY ;
		for(int iCol = 0 ; iCol < W ; ++iCol)
		{
			for(int iRow = 0 ; iRow < H ; ++iRow)
			{
				final int index = iRow * W + iCol ;
				float d = buffer[index] ;
				// Zero means an empty pixel and must stay out of the range, or it would drag dMin
				// to 0.
				if (d != 0.0F)
				{
					if (d > 0.0F)
					{
						if (d < dMinOutside)
						{
							dMinOutside = d ;
						}
						if (d > dMaxOutside)
						{
							dMaxOutside = d ;
						}
					}
					else 
					{
						d = -d ;
						if (d < dMinInside)
						{
							dMinInside = d ;
						}
						if (d > dMaxInside)
						{
							dMaxInside = d ;
						}
					}
				}
			}
		}

		final int dMaxByte = 50 ;
		final int dMinByte = 250 ;
		final float dMax = Math.max(dMaxOutside, dMaxInside) ;
		final float dMin = Math.min(dMinOutside, dMinInside);
		// Worked mapping: with depths spanning 2 to 6, a pixel at depth 4 gets 250 + (-200) * (4 -
		// 2) / 4 = 150.
		final float dRange = dMax - dMin;
		final float dByte = dMaxByte - dMinByte;
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for(int iCol = 0 ; iCol < W ; ++iCol)
		{
			for(int iRow = 0 ; iRow < H ; ++iRow)
			{
				final int index = iRow * W + iCol ;
				float d = buffer[index] ;
				if (d != 0.0F)
				{
					int intensity = (int) (dMinByte + dByte * (Math.abs(d) - dMin) / dRange);
					int col = (d > 0.0F) ?  intensity << 8 : intensity << 16 ; // GREEN : RED
					// Rows are stored top-down from the projection (row 0 at +y), so the image row
					// is flipped before it is written.
					image.setRGB(iCol, H - 1 - iRow, col);
				}
			}
		}
		RvUtilImage.saveImage(image, filePath, format);
	}

	/**
	 * Converts between the camera's unit image plane (distance 1 from the eye) and pixels for a
	 * square frame of the given fov. For 45° and 128 pixels, the plane is about 0.828 wide and
	 * phys2pix is about 154.5.
	 */
	static class VisibilitySupportFields
	{
		private int m_frameSizeX ;
		private int m_frameSizeY ;
		private RvCartesianSystem m_cart ;
		private double m_fov ;
		private double m_phys2pix ;
		private double m_Wphys ;
		
		public double getPhys2pix() { return m_phys2pix ; }
		public double getPix2phys() { return 1.0 / m_phys2pix ; }
		public double getSizePhys() { return m_Wphys ; }
		public int getSizeXPix() { return m_frameSizeX ; }
		public int getSizeYPix() { return m_frameSizeY ; }
		/**
		 * Rounds a width on the unit plane to pixels: 0.4 gives round(154.5 * 0.4) = 62.
		 */
		public int getSizePix(double sizePhys) 
		{
			return (int)Math.round(m_phys2pix * sizePhys) ;
		}
		/**
		 * Full angle that covers sizePhys on the unit plane: 0.4 gives 2 * atan(0.2) ≈ 0.395 rad
		 * (about 22.6°). It does not depend on the stored fov.
		 */
		public double getRelatedFov(double sizePhys) 
		{
			return 2.0 * Math.atan(sizePhys / 2.0) ;
		}

		public VisibilitySupportFields(
			RvCartesianSystem cartesian,
			int frameSizeX, int frameSizeY, 
			double fov
		)
		{
			m_cart = cartesian ;
			m_frameSizeX = frameSizeX ;
			m_frameSizeY = frameSizeY ;
			setFov(fov);
		}

		/**
		 * m_Wphys and m_phys2pix are both derived from m_fov and m_frameSizeX, so the fov must be
		 * set only after the frame size, as the constructor does.
		 */
		public void setFov(double fov)
		{
			m_fov = fov ;
			final double tanfov = Math.tan(0.5  * m_fov);
			m_Wphys = 2.0 * tanfov ;
			m_phys2pix = m_frameSizeX / m_Wphys;
		}
	}
	
	/**
	 * Renders the CPU visibility frame of box bb, seen from the origin of cart and looking down
	 * its -Z axis, into a frameSize-square array. Pass 1 splats sampled points from retainedNodes,
	 * transformed by matDataToLocal, into a point-cloud depth map and optionally their colours
	 * into pointCloudBuffer. Pass 2 ray-casts the box through each pixel centre. The result holds
	 * box depths only, and zero marks pixels with no box or where the box is hidden behind the
	 * cloud. Work is limited to inThisRectangle, clamped to the frame.
	 */
	public static float [] calculateVisibilityFrameUsingCPU(
		RvCartesianSystem cart,
		final RvBoundingBox bb,
		final int frameSize,
		double fov,
		final List<RvPointCloudOctreeNode> retainedNodes,
		final Mat4f matDataToLocal,
		final int [] pointCloudBuffer,
		final RvBoundingBox2D inThisRectangle,
		final int granularity
	)
	{
		if (!RvBoundingBox.isValid(bb))
		{
			return null ;
		}
		final int W = frameSize ;
		final int H = frameSize ;
		final int size = W * H ;

		int minW = 0 ;
		int minH = 0 ;
		int maxW = W ;
		int maxH = H ;
		if (inThisRectangle != null)
		{
			// Rectangle bounds are rounded and clamped to [0, frameSize]; max is exclusive, so a
			// rectangle from 33 to 95 processes columns 33 through 94.
			minW = (int) Math.round(inThisRectangle.min().x) ;
			minW = Math.min( Math.max(minW, 0), W) ;
			minH = (int) Math.round(inThisRectangle.min().y) ;
			minH = Math.min( Math.max(minH, 0), H) ;
			maxW = (int) Math.round(inThisRectangle.max().x) ;
			maxW = Math.min( Math.max(maxW, 0), W) ;
			maxH = (int) Math.round(inThisRectangle.max().y) ;
			maxH = Math.min( Math.max(maxH, 0), H) ;
		}

		VisibilitySupportFields vsf = new VisibilitySupportFields(cart, frameSize, frameSize, fov) ;
		final double phys2pix = vsf.getPhys2pix() ;
		final double pix2phys = vsf.getPix2phys() ;
		Vector3d up = cart.axisY_double() ;
		Vector3d w = cart.axisZ_double() ;
		Vector3d v = up ;
		Vector3d u = cart.axisX_double() ;
		Point3d eye = cart.getOrigin() ;

		final boolean bProcessPC = true ;
		final boolean bProcessObject = true ;
		

		final float pointSizePhys = 0.02F ;
		//
		// storing point cloud into zBuffer
		Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper = 
			(pointCloudBuffer != null) ? IRvSpatialIndexingRecord.ColoredCoord3D::new : IRvSpatialIndexingRecord.Coord3D::new ;

		final float [] zPointCloud = new float [size] ;
		if (!RvUtil.isNullOrEmpty(retainedNodes) && bProcessPC)
		{
			Rvlog.logger.debug("calculateVisibilityFrameUsingCPU : retainedNodes = " + retainedNodes.size() ) ;
			for (RvPointCloudOctreeNode node : retainedNodes)
			{
				final List<IRvSpatialIndexingRecord> points = node.getPoints(mapper) ;
				if (RvUtil.isNullOrEmpty(points))
				{
					continue ;
				}

				int ctr = 0 ;
				for (IRvSpatialIndexingRecord rec : points)
				{
					++ctr ;
					// ctr is incremented first, so the 10th, 20th and later points are kept; a
					// node with fewer than granularity points contributes nothing.
					if ( (ctr % granularity) != 0)
					{
						continue ;
					}
					Point3d coord = rec.getCoordsD() ;				// coords in data system
					Point3d coordLocal = RvMatrixTransformation.getTransformed(coord, matDataToLocal) ;
					double zCart = cart.getLocalZ(coordLocal) ;
					
					if (zCart > -thresholdZ)
					{
						continue ;
					}
					final double xCart = cart.getLocalX(coordLocal) ;
					final double yCart = cart.getLocalY(coordLocal) ;
					Point3d projCart = RvUtilGeom.projectionSurPlan(
						xCart, yCart, zCart, 
						0.0, 0.0, -1.0, 
						0.0, 0.0, 1.0, 
						0.0, 0.0, 0.0) ;
					if (projCart == null)
					{
						continue ;
					}
					
					// The projected x on the unit plane is scaled to pixels around the frame
					// centre, and y is flipped because rows grow downward; for 128 pixels, x = 0.1
					// lands in column round(64 + 15.45) = 79.
					int iCol = (int) Math.round(0.5F * W + projCart.x / pix2phys) ;
					int iRow = (int) Math.round(0.5F * H - projCart.y / pix2phys) ;
					
					if ( (iCol < minW) || (iCol >= maxW) ||
						 (iRow < minH) || (iRow >= maxH) )
					{
						continue ;
					}

					// d is the Euclidean distance from the eye in local units, and this is the
					// value stored as depth.
					float d = (float) Math.sqrt(xCart * xCart + yCart * yCart + zCart * zCart) ;
					// A 0.02-wide point shrinks with distance: at d = 1 it covers 3 pixels, giving
					// a 3x3 stencil; at d = 0.5 it covers 6 pixels, giving half-size 3 and a 7x7
					// stencil.
					final float pointSizeProj = pointSizePhys / d ;							// just an approximation 
					final int pointInfluencePix = (int) Math.max(pointSizeProj * phys2pix, 1.0) ;
					int stencilHalfSize = ((pointInfluencePix == 1) ? 0 : (pointInfluencePix / 2)) ;

					// Far points (under 1 pixel, half-size 0) are still widened to a 3x3 stencil,
					// so the smallest splat is always 3x3.
					if (stencilHalfSize < 1)
					{
						stencilHalfSize = 1 ;
					}

					for (int c = -stencilHalfSize ; c <= stencilHalfSize ; ++c)
					{
						int col = iCol + c ;
						if ( (col < minW) || (col >= maxW) )
						{
							continue ;
						}
						for (int r = -stencilHalfSize ; r <= stencilHalfSize ; ++r)
						{
							int row = iRow + r ;
							if ( (row < minH) || (row >= maxH) )
							{
								continue ;
							}

							final int idx = row * W + col ;
							float currD = zPointCloud[idx] ;
							// Nearest point wins per pixel; the colour buffer is written only
							// together with a winning depth, so colour and depth stay in step.
							if ( (currD == 0.0F) || // 0.0 means nothing stored yet
								 (d < currD) )
							{
								zPointCloud[idx] = d ;
								if (pointCloudBuffer != null)
								{
									pointCloudBuffer[idx] = rec.getColor() ;
								}
							}
						}
					}
				}
			}
		}

		// bProcessObject is a constant true, so in practice the box pass always runs.
		if (!bProcessObject)
		{
			return zPointCloud ;
		}
		//
		// then storing AABB into zBuffer
		final float [] zData = new float [size] ;
		for (int iCol = minW ; iCol < maxW ; ++iCol)
		{
			for (int iRow = minH ; iRow < maxH ; ++iRow)
			{
				final int index = iRow * W + iCol ;
				// Direction through the pixel centre (+0.5) on the unit plane, using the same
				// centre and row flip as the point splatting, so both maps line up pixel for
				// pixel.
				double uOnUnitPlane =  (-0.5F * W + iCol + 0.5F) * pix2phys ;
				double vOnUnitPlane = -(-0.5F * H + iRow + 0.5F) * pix2phys ;
				Vector3d towards = new Vector3d(-w.x, -w.y, -w.z) ;
				towards.x += uOnUnitPlane * u.x + vOnUnitPlane * v.x ;
				towards.y += uOnUnitPlane * u.y + vOnUnitPlane * v.y ;
				towards.z += uOnUnitPlane * u.z + vOnUnitPlane * v.z ;
				towards.normalize() ;		// just in case for safety

				IRvSpatialIndexingRecord surfel = bb.getRayCastedSurfaceElement_raw(eye, towards) ;
				if (surfel != null)
				{
					final float d = (float)RvUtilGeom.distance(eye, surfel.getCoordsD()) ;
					float zPC = zPointCloud[index] ;

					// A box hit is kept where no cloud point landed, or where it is no more than
					// 0.1 behind the nearest cloud point; otherwise the pixel stays zero, meaning
					// hidden.
					if ( (zPC == 0.0F) ||
						 (d < zPC + MAX_POINT_LIKE_DISTANCE_BEHIND_CLOUD) )
					{
						zData[index] = d ;
					}
				}
			}
		}

		return zData ;
	}

	/**
	 * GPU version of the frame for the same camera and box. It compiles the visibility kernels,
	 * projects each retained node's points with indirectZBufferPoints and merges their nearest
	 * depths on the host. It then renders the box with calculateZBufferAABB and clears box pixels
	 * that lie behind the cloud. Unlike the CPU path, it processes the whole frame, takes no
	 * colour buffer and uses every point. It returns null when the frame buffer, the box kernel
	 * arguments or the box kernel run fail.
	 */
	public static float [] calculateVisibilityFrameUsingGPU(
		RvCartesianSystem cart,
		final RvBoundingBox bb,
		final int frameSize,
		double fov,
		final List<RvPointCloudOctreeNode> retainedNodes,
		final Mat4f matDataToLocal
	)
	{
		if (!RvBoundingBox.isValid(bb))
		{
			return null ;
		}
		final int W = frameSize ;
		final int H = frameSize ;
		final int size = W * H ;

		Vector3d up = cart.axisY_double() ;
		Point3d eye = cart.getOrigin() ;
		// The kernels receive a viewing direction, so the camera's +Z axis is negated to point
		// from the eye toward the box.
		Vector3d dir = new Vector3d(cart.axisZ_double()) ;
		dir.negate() ;

		boolean bSuccess = false ;
		RvGPUManager hGPUManager = RvGPUManager.getInstance() ;
		RvBuffer< FloatBuffer > zBuffer ;
		try
		{
			zBuffer = hGPUManager.createFloatBuffer(size, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE) ;
		}
		catch (RVBuffException e)
		{
			Rvlog.logger.error("error in calculateVisibilityFrameUsingGPU");
			Rvlog.logger.error(Rvlog.toString(e));
			return null ;
		}
		// The OpenCL sources are appended and compiled on every call; the kernel names used below
		// must match the ones defined in these .cl files.
		hGPUManager.sendBuffer(zBuffer) ;
		hGPUManager.addDefine("NULL", "0") ;
		hGPUManager.appendSourceCode(Paths.get("res", "gpu", "demolition", "GPU_Util.cl").toAbsolutePath()); 
		hGPUManager.appendSourceCode(Paths.get("res", "gpu", "demolition", "GPU_Util_BoundingBox.cl").toAbsolutePath()); 
		hGPUManager.appendSourceCode(Paths.get("res", "gpu", "demolition", "GPU_Visibility.cl").toAbsolutePath()); 
		
		hGPUManager.compileCode("GPU_Visibility") ;

		//
		// storing point cloud into zBuffer
		final float [] zPointCloud = new float [size] ;
		if (!RvUtil.isNullOrEmpty(retainedNodes))
		{
			RvBuffer< FloatBuffer > rvbMatDataToLocal = null ;
			try
			{
				// The data-to-local matrix is serialized into a read-only float buffer of 33
				// floats shared by every node's kernel run; if sending it fails, the point pass is
				// skipped but the box is still rendered.
				rvbMatDataToLocal = hGPUManager.createFloatBuffer(33, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
				FloatBuffer buffMtx = rvbMatDataToLocal.getBuffer() ;
				buffMtx.rewind() ;
				RvGPUManager.serializeMatrix(buffMtx, matDataToLocal) ;
				bSuccess = hGPUManager.sendBuffer(rvbMatDataToLocal) ;
			}
			catch (Exception e)
			{
				Rvlog.logger.error("error in calculateVisibilityFrameUsingGPU");
				Rvlog.logger.error(Rvlog.toString(e));
			}

			if (bSuccess)
			{
				for (RvPointCloudOctreeNode node : retainedNodes)
				{
					RvOctreeNodeCLResource res = ResourceManager.OPENCL.getOctreeNode(node) ;
					RvOctreeNodeCLBuffers nodeBuffers = res.tryToLoadNow() ;
					if (nodeBuffers == null)
					{
						Rvlog.logger.error("Resource manager couldn't get OpenCL buffers for node.") ; 
						continue ;
					}
					// A temporary owner keeps the node's OpenCL buffers loaded while they are
					// used; after the kernel the node's own touch owner is added before the
					// temporary one is released, so the resource is never left without an owner in
					// between.
					IOwner< Object > owner = IOwner.garbageLinked(1) ;
					res.addOwner(owner) ;
					nodeBuffers.copyFromNodeIfNeeded(node) ;

					RvBuffer< FloatBuffer > rvbPoints = nodeBuffers.getRvbPoints() ; 
					if (!hGPUManager.sendBuffer(rvbPoints, true)) 
					{
						Rvlog.logger.error("sendBuffer() failed.") ; 
						continue ;
					}
	
					int nbPoints = node.getNbEigenPoints() ;
					RvKernel knl = hGPUManager.getKernel("indirectZBufferPoints") ;
					int iArg = 0 ;
						
					try 
					{
						RvBuffer< IntBuffer > zIndices = hGPUManager.createIntBuffer(nbPoints, CLType.CL_INT, 1, CLMemory.Mem.READ_WRITE) ;
						hGPUManager.sendBuffer(zIndices) ;
						RvBuffer< FloatBuffer > zValues = hGPUManager.createFloatBuffer(nbPoints, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE) ;
						hGPUManager.sendBuffer(zValues) ;
	
						// Argument order must match the kernel's parameter list exactly, because
						// setArg is positional from index 0 after rewind.
						knl.rewind();
						knl.setArg(iArg++, rvbPoints );
						knl.setArg(iArg++, nbPoints );
						knl.setArg(iArg++, rvbMatDataToLocal );
						knl.setArg(iArg++, zIndices );
						knl.setArg(iArg++, zValues );
						knl.setArg(iArg++, W);
						knl.setArg(iArg++, H);
						knl.setArg(iArg++, (float)fov);
						knl.setArg(iArg++, (float)thresholdZ);
						knl.setArg(iArg++, (float)eye.x);
						knl.setArg(iArg++, (float)eye.y);
						knl.setArg(iArg++, (float)eye.z);
						knl.setArg(iArg++, (float)dir.x);
						knl.setArg(iArg++, (float)dir.y);
						knl.setArg(iArg++, (float)dir.z);
						knl.setArg(iArg++, (float)up.x);
						knl.setArg(iArg++, (float)up.y);
						knl.setArg(iArg++, (float)up.z);
							
						int globalWorkSize = hGPUManager.correctGlobalSize(knl, nbPoints) ;
						int iGroupSize = Math.min(knl.getPreferredWorkGroupSizeMultiple(), globalWorkSize );
						knl.runKernel(0, globalWorkSize, iGroupSize) ;
						hGPUManager.receiveBuffer(zIndices, true) ;
						hGPUManager.receiveBuffer(zValues, true) ;
						
						IntBuffer fbIndices = zIndices.getBuffer() ;
						FloatBuffer fbValues = zValues.getBuffer() ;
						for (int i=0; i<nbPoints; i++)
						{
							// The kernel writes a flat pixel index per point, and index 0 is
							// treated as 'no pixel' and skipped; the nearest depth per pixel is
							// then kept as in the CPU splatting.
							final int index = fbIndices.get(i) ;
							if (index == 0)
							{
								continue ;
							}
							float d = fbValues.get(i) ;
							if ( (zPointCloud[index] == 0.0F) ||
								 (d < zPointCloud[index]) )
							{
								zPointCloud[index] = d ;
							}
						}
						hGPUManager.releaseBuffer(zIndices) ;
						hGPUManager.releaseBuffer(zValues) ;
					} 
					catch (Exception ex) 
					{
						Rvlog.logger.error("OpenCL test failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
					}
					res.addOwner(node.touchOwner()) ;
					res.freeFrom(owner) ;
				}
			}
			rvbMatDataToLocal = hGPUManager.releaseBuffer(rvbMatDataToLocal) ;
		}
		//
		// then storing AABB into zBuffer
		
		RvKernel knl = hGPUManager.getKernel("calculateZBufferAABB") ;
		boolean bSuccessSetArgs = false ;

		int iArg = 0 ;
		try 
		{
			knl.rewind() ;
			knl.setArg(iArg++, zBuffer );
			knl.setArg(iArg++, W);
			knl.setArg(iArg++, H);
			knl.setArg(iArg++, (float)fov);
			knl.setArg(iArg++, (float)eye.x);
			knl.setArg(iArg++, (float)eye.y);
			knl.setArg(iArg++, (float)eye.z);
			knl.setArg(iArg++, (float)dir.x);
			knl.setArg(iArg++, (float)dir.y);
			knl.setArg(iArg++, (float)dir.z);
			knl.setArg(iArg++, (float)up.x);
			knl.setArg(iArg++, (float)up.y);
			knl.setArg(iArg++, (float)up.z);
			knl.setArg(iArg++, (float)bb.min().x);
			knl.setArg(iArg++, (float)bb.min().y);
			knl.setArg(iArg++, (float)bb.min().z);
			knl.setArg(iArg++, (float)bb.max().x);
			knl.setArg(iArg++, (float)bb.max().y);
			knl.setArg(iArg++, (float)bb.max().z);
			bSuccessSetArgs = true ;
		}
		catch (Exception ex) 
		{
			Rvlog.logger.error("Set args failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
		}

		if (!bSuccessSetArgs)
		{
			zBuffer = hGPUManager.releaseBuffer(zBuffer) ;
			hGPUManager.release() ;
			return null ;
		}

		// Global size is padded to the kernel's work-group constraints, and the group size never
		// exceeds it.
		int globalWorkSize = hGPUManager.correctGlobalSize(knl, size) ;
		int iGroupSize = Math.min(knl.getPreferredWorkGroupSizeMultiple(), globalWorkSize );
		
		boolean bSuccessRun = false ;
		try 
		{
			knl.runKernel(0, size, iGroupSize) ;
			hGPUManager.receiveBuffer(zBuffer, true) ;
			bSuccessRun = true ;
		} 
		catch (Exception ex) 
		{
			Rvlog.logger.error("OpenCL test failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
		}

		if (!bSuccessRun)
		{
			zBuffer = hGPUManager.releaseBuffer(zBuffer) ;
			hGPUManager.release() ;
			return null ;
		}

		FloatBuffer fbuff = zBuffer.getBuffer() ;
		final float [] zData = new float [size];
		fbuff.get(zData);
		
		// fusion of point cloud buffer and object zBuffer : object pixels behind the cloud are hidden
		for (int i = 0 ; i < size ; ++i)
		{
			float dCloud = zPointCloud[i];
			float dItem = zData[i];
			// Same occlusion rule as the CPU path: a box pixel more than 0.1 behind a cloud point
			// on the same pixel is cleared to zero.
			if (dItem != 0.0F)
			{
				if ( (dCloud != 0.0F) && 
					 (dItem > dCloud + MAX_POINT_LIKE_DISTANCE_BEHIND_CLOUD) ) 
				{
					zData[i] = 0.0F ;
				}
			}
		}

		zBuffer = hGPUManager.releaseBuffer(zBuffer) ;
		hGPUManager.release();

		return zData ;
	}

	/**
	 * Convenience overload taking the element's inner bounding box and its transformation matrix
	 * (inner to data) from the element itself.
	 */
	static public float [] calculateVisibilityFrame(Point3d eyeInDataSys, RvDEElement item, double distanceThreshold, int frameSize, 
		RvOctreeContext octreeContext,
		boolean bUseGPU, int [] pointCloudBuffer,
		boolean bStopIfUnderNbPointsThreshold, int nbPointsThreshold )
	{
		return calculateVisibilityFrame(
			eyeInDataSys, 
			item.getInnerBoundingBoxForBestVisibleLocator(), 
			item.getTransformationMatrixByRef(),
			distanceThreshold,
			frameSize,
			octreeContext,
			bUseGPU,
			pointCloudBuffer,
			bStopIfUnderNbPointsThreshold, nbPointsThreshold ) ;
	}
	/**
	 * Main visibility frame builder. It moves the eye into the box's inner system and rejects eyes
	 * beyond distanceThreshold. It then builds a camera looking at the box centre and measures how
	 * much of the frame the projected box spans. Octree nodes are scored with a frustum narrowed
	 * to that span, and a point budget keeps the nearest relevant ones. The frame is delegated to
	 * the CPU or GPU renderer. Returns null for an invalid box, a far eye, an eye at the box
	 * centre, or a sub-frame smaller than nbPointsThreshold when pruning is requested.
	 */
	static public float [] calculateVisibilityFrame(
		Point3d eyeInDataSys,
		RvBoundingBox bbInner,
		Mat4f matInnerToData,
		double distanceThreshold,
		int frameSize,
		RvOctreeContext octreeContext,
		boolean bUseGPU,
		int [] pointCloudBuffer,
		boolean bStopIfUnderNbPointsThreshold, int nbPointsThreshold
	)
	{
		if (!RvBoundingBox.isValid(bbInner))
		{
			return null ;
		}

		// A separate box copy is handed to the renderers.
		RvBoundingBox bbInnerSafe = new RvBoundingBox() ;
		bbInnerSafe.add(bbInner) ;

		Mat4f matDataToInner = null ;
		double scaleInnerToData = 1.0 ;
		if (matInnerToData != null)
		{
			matDataToInner = new Mat4f(matInnerToData) ;
			matDataToInner.invert() ;
			scaleInnerToData = matInnerToData.getScale() ;
		}

		final Point3d eyeInner = RvMatrixTransformation.getTransformed(eyeInDataSys, matDataToInner) ;

		// Distance is measured in inner units and scaled into data units, so the threshold is
		// compared in data units.
		double distanceToBB = scaleInnerToData * bbInnerSafe.distanceTo_raw(eyeInner) ;
		if (distanceToBB > distanceThreshold)
		{
			return null ;
		}

		final Vector3d dirInner = RvUtilGeom.vecteurUnitaire(eyeInner, bbInnerSafe.center() ) ;
		// A null direction from vecteurUnitaire, for instance with the eye at the box centre,
		// gives no usable camera.
		if (dirInner == null)
		{
			return null ;
		}

		final Vector3d dirInDataSys = RvMatrixTransformation.getTransformed(dirInner, matInnerToData) ;
		dirInDataSys.normalize() ;

		final Vector3d versNous = new Vector3d(dirInner) ;
		versNous.negate() ;

		// looking at BB in inner system
		RvCartesianSystem lookingAtBBinInner = new RvCartesianSystem() ;
		lookingAtBBinInner.setOrigin(eyeInner);
		final Vector3d preferredUp = RvUtilGeom.axisY() ;
		// Camera basis: X = up × (towards eye), then Y = (towards eye) × X, so the box lies along
		// the camera's -Z axis, the direction in which the renderers treat points as visible.
		Vector3d preferredAxisX = RvUtilGeom.produitVectoriel(preferredUp, versNous) ;
		if (preferredAxisX.length() > RvAlgoSettings.geometryEpsilon)
		{
			preferredAxisX.normalize() ;
			Vector3d axisY = RvUtilGeom.produitVectoriel(versNous, preferredAxisX) ;
			lookingAtBBinInner.setAxis(preferredAxisX, axisY, false, false);
		}
		else // eye is over or under the bb
		{
			 lookingAtBBinInner.setVerticalAxis(versNous, false) ;
		}
		final Vector3d upInDataSys = RvMatrixTransformation.getTransformed(lookingAtBBinInner.axisY_double(), matInnerToData) ;

		double boundingSphereRadiusInDataSys = scaleInnerToData * bbInnerSafe.getBoundingRadius() ;
		double beyondThisDistanceThereIsNoObject = distanceToBB + scaleInnerToData * boundingSphereRadiusInDataSys ;

		// All 8 box corners are projected; if any corner is behind or at the eye, the projected
		// extent is meaningless and bbProj is dropped, so the full frame and fov are used.
		final Point3f [] cornersInner = bbInnerSafe.getCorners() ;
		RvBoundingBox2D bbProj = new RvBoundingBox2D() ;
		for (Point3f corner : cornersInner)
		{
			double xCart = lookingAtBBinInner.getLocalX(corner) ;
			double yCart = lookingAtBBinInner.getLocalY(corner) ;
			double zCart = lookingAtBBinInner.getLocalZ(corner) ;

			if (zCart > -thresholdZ)
			{
				bbProj = null ;
				break ;
			}

			Point3d projCart = RvUtilGeom.projectionSurPlan(
				xCart, yCart, zCart, 
				0.0, 0.0, -1.0, 
				0.0, 0.0, 1.0, 
				0.0, 0.0, 0.0) ;
			bbProj.add(projCart.x, projCart.y) ;
		}

		// calculating fovs for the frame
		double restrainedFovX = fov ;
		double restrainedFovY = fov ;

		// restraining the sub-frame on which calculation will take place
		int restrainedW = frameSize ;
		int restrainedH = frameSize ;

		if (RvBoundingBox2D.isValid(bbProj))
		{
			VisibilitySupportFields vsf = new VisibilitySupportFields(lookingAtBBinInner, frameSize, frameSize, fov) ;
			final double sizePhys = vsf.getSizePhys() ;
			final double WbbPhys = bbProj.lengthX() ;
			final double HbbPhys = bbProj.lengthY() ;

			// The box's projected size is capped at the frame width. Example: a box 0.4 by 0.2 on
			// the unit plane gives 62 by 31 pixels and fovs of about 22.6° by 11.4°.
			double restrainedSizeWPhys = Math.min(WbbPhys, sizePhys) ;
			restrainedW = vsf.getSizePix(restrainedSizeWPhys);
			double restrainedSizeHPhys = Math.min(HbbPhys, sizePhys) ;
			restrainedH = vsf.getSizePix(restrainedSizeHPhys);

			// This returns twice the atan of half the unit-plane size, the full angle that covers
			// the restricted width.
			restrainedFovX = vsf.getRelatedFov(restrainedSizeWPhys) ;
			restrainedFovY = vsf.getRelatedFov(restrainedSizeHPhys) ;
		}

		if (bStopIfUnderNbPointsThreshold)
		{
			// The sub-frame area bounds the box pixels the CPU renderer can count, so a caller
			// passing its best score so far can skip frames that cannot beat it; with 62 by 31 =
			// 1922 pixels, a best of 2000 skips the frame.
			if (restrainedW * restrainedH < nbPointsThreshold)
			{
				return null ;
			}
		}

		if ( (restrainedW != frameSize) || 
			 (restrainedH != frameSize) )
		{
			Rvlog.logger.debug("Restraining calculation to a sub-frame of size " + restrainedW ) ;
		}

		List<ScoredNode> listSortedScores = getScoredNodes(octreeContext, eyeInDataSys, dirInDataSys, upInDataSys, restrainedFovX, restrainedFovY, restrainedW) ;

		List<RvPointCloudOctreeNode > retainedNodes = new ArrayList<>() ;
		if (!RvUtil.isNullOrEmpty(listSortedScores))
		{
			// Nodes are taken in score order until the next one would push the total past
			// 2,000,000 points, and the loop stops there even if smaller nodes follow.
			long maxDisplayPoints = 2000000 ;
			long nbPoints = 0 ;
			for (ScoredNode currScn : listSortedScores)
			{
				final long nbPointsThisNode = currScn.getNode().getNbEigenPoints() ;
				
				if (nbPoints + nbPointsThisNode > maxDisplayPoints)
				{
					break ;
				}

				final RvPointCloudOctreeNode node = currScn.getNode() ;
				final RvBoundingBox nodeBB = node.getBoundingBox(true) ;
				if (RvBoundingBox.isValid(nodeBB))
				{
					// The node's bounding-sphere radius is sqrt(3)/2 times its longest edge; the
					// node is kept only if the near side of that sphere is closer than the
					// farthest point the object can reach.
					double nodeBoundingSphereRadiusInDataSys = scaleInnerToData * (RvUtilGeom.SQRT3 * 0.5 * nodeBB.lengthMax()) ;
					if (RvUtilGeom.distance(eyeInDataSys, nodeBB.center() ) - nodeBoundingSphereRadiusInDataSys < beyondThisDistanceThereIsNoObject)
					{
						nbPoints += nbPointsThisNode ;
						retainedNodes.add(node) ;
					}
				}
			}
		}
		

		// Centred sub-frame in pixels: for 62 by 31 in a 128 frame, the corners are (33, 48.5) and
		// (95, 79.5). Only the CPU renderer uses it.
		RvBoundingBox2D inThisRectangle = new RvBoundingBox2D() ;
		inThisRectangle.add(0.5 * frameSize - 0.5 * restrainedW, 0.5 * frameSize - 0.5 * restrainedH) ;
		inThisRectangle.add(0.5 * frameSize + 0.5 * restrainedW, 0.5 * frameSize + 0.5 * restrainedH) ;

		return bUseGPU ? 	
			calculateVisibilityFrameUsingGPU(
				lookingAtBBinInner,
				bbInnerSafe,
				frameSize,
				fov,
				retainedNodes,
				matDataToInner ) : 
			calculateVisibilityFrameUsingCPU(
				lookingAtBBinInner,
				bbInnerSafe,
				frameSize,
				fov,
				retainedNodes,
				matDataToInner,
				pointCloudBuffer,
				inThisRectangle,
				granularity) ;
	}
	
	/**
	 * Scores the octree nodes seen by a frustum with the given full fovs, 0 near distance and
	 * infinite far distance. Nodes are walked from the context's start node within depths 0 to 20.
	 * It returns at most 2048 scored nodes in score order, an empty list if none qualify, and null
	 * without a context. An exception during the walk is logged, and whatever was collected up to
	 * then is returned.
	 */
	static public List<ScoredNode> getScoredNodes(RvOctreeContext octreeContext, Point3d eyeInDataSys, Vector3d dirInDataSys, Vector3d upInDataSys, double fovX, double fovY, int W)
	{
		if (octreeContext == null)
		{
			return null ;
		}
		RvFrustum frustumInDataSys = new RvFrustum(
			eyeInDataSys, 
			dirInDataSys, 
			upInDataSys, 
			0.5 * fovX, 
			0.5 * fovY, 
			0.0, 
			Double.POSITIVE_INFINITY) ;
			
		// Size of one pixel at 1 m for this fov and width; a node is pruned when its largest
		// voxel, projected at 1 m, is smaller than voxelSizeThreshold times this value.
		final double pixDim1m = RvFrustum.computePixelDimensionAt1meterDistance(fovX, W) ;
			
		IntRange iDepthRange = new IntRange(minDepth, limitDepth) ;
		IRvNodeScorer nodeScorer = new RvFrustumBasedNodeScorer(frustumInDataSys, octreeContext.getProject(), pixDim1m, iDepthRange, IRvNodeScorer.ScoringMethod.PROJECT_BB_BERNARD, null);
		IRvNodeScorer frustumScorer = octreeContext.relativize(nodeScorer) ;
		List<ScoredNode> listSortedScores = new ArrayList<>(maxDisplayNodes) ;

		final double factor = voxelSizeThreshold ; 
		Predicate< RvOctreeNode > predicate = node ->
		{
			// nodes above unit granularity are walked through without being scored
			if (node.getNodeGranularity() > 1.0)
			{
				return true ;
			}
			RvTanBasedNodeScorer.NodeInfo projectedCellnfo = RvEyeBasedNodeScorer.computeProjectedCellnfo(eyeInDataSys, (RvPointCloudOctreeNode) node) ;
			double cellDimMaxAt1meter = projectedCellnfo.getBiggerPossibleVoxelProjectedSizeAt1m() ;
			if (cellDimMaxAt1meter < factor * pixDim1m)
			{
				return false ;
			}
			
			// A null score is treated like a rejection: the node is not added and the predicate
			// returns false.
			ScoredNode scn = frustumScorer.score(node) ;
			if (scn == null)
			{
				return false ;
			}
			scn.setContext(octreeContext) ;
			
			OctreeTask.addSorted(
				listSortedScores,
				scn, 
				maxDisplayNodes) ;
			return true ;
		} ;

		try
		{
			octreeContext.getStartNode().walkDescendants(
				null, 
				predicate,
				iDepthRange,
				false);
		}
		catch (Exception e)
		{
			Rvlog.logger.error("error in doNodeScoring");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return listSortedScores ;
	}
	
	/**
	 * Finds the best standard and UHD locators for a box from locators that all belong to one
	 * project. Tiny boxes are handed to the point-based search at the box centre. Other locators
	 * are visited nearest first, and each gets a 128x128 frame (CPU path) whose count of nonzero
	 * pixels is its score. Returns a two-slot array (standard, UHD) whose entries may be null, or
	 * null for empty input or an invalid box. When algoResultDirectory is set, each frame and its
	 * colour buffer are also saved as images.
	 */
	static public RvLocator [] calculateBestVisibleLocator(List< RvLocator > locatorsSameProject, final RvBoundingBox bbInner, final Mat4f matInnerToData, IRvProject project, Path algoResultDirectory, String algoResultName, @NotNull IRvNotifProgress notif)
	{
		if (RvUtil.isNullOrEmpty(locatorsSameProject) || 
			!RvBoundingBox.isValid(bbInner) )
		{
			return null ;
		}

		IRvProject locProject = locatorsSameProject.get(0).getRelatedProject();
		RvPointCloudOctree octree1 = project.getMainCampaignOctree() ;
		// Without a main campaign octree the context is null, getScoredNodes returns null, and
		// frames are built from the box alone.
		RvOctreeContext octreeContext = (octree1 != null) ? new RvOctreeContext(octree1, "Main Contexte Plain") : null ;

		final int size = bestVisibleLocatorFrameSize * bestVisibleLocatorFrameSize ;
		// Best scores start at Integer.MIN_VALUE, so the first locator that yields any frame, even
		// with 0 visible pixels, becomes the best, and the first pruning threshold never rejects a
		// frame.
		final int [] nbPixelsMax = new int [] { Integer.MIN_VALUE, Integer.MIN_VALUE } ;
		final RvLocator [] bestVisibleLocators = new RvLocator [] { null, null } ;

		Mat4f matDataToInner = null ;
		double scaleInnerToData = 1.0 ;
		if (matInnerToData != null)
		{
			matDataToInner = new Mat4f(matInnerToData) ;
			matDataToInner.invert() ;
			scaleInnerToData = matInnerToData.getScale() ;
		}

		if (scaleInnerToData * bbInner.lengthMax() < minBoundingBoxSizeForVisibility)
		{
			// The centre goes through the inner-to-data matrix and then from the given project
			// into the locators' project system, as the point-based search expects.
			Point3d P = RvMatrixTransformation.getTransformed(bbInner.center(), matInnerToData) ;
			Point3d PinLocSystem = RvProjectManager.getPoint(P, project, locProject) ;
			return calculateBestVisibleLocator(locatorsSameProject, PinLocSystem) ;
		}

		//
		// Sorting locators per distance
		List< RvLocator > locatorsSortedPerDistance = new ArrayList<>(); 
		List< Double > distances = new ArrayList<>() ;
		Point3d C = RvMatrixTransformation.getTransformed(bbInner.center(), matInnerToData) ;

		for (RvLocator locator : locatorsSameProject)
		{
			Point3d eyeInData = RvProjectManager.getPoint(locator.position(), locProject, project); 
			double d = RvUtilGeom.distance(eyeInData, C) ;
			if (distances.isEmpty())
			{
				distances.add(d) ;
				locatorsSortedPerDistance.add(locator) ;
				continue ;
			}
			else
			{
				// Insertion sort: each locator goes before the first strictly farther one, so
				// equal distances keep their input order.
				int ind = -1 ;
				for (int i = 0 ; i < distances.size() ; ++i)
				{
					double sortedD = distances.get(i) ;
					if (d < sortedD)
					{
						ind = i ;
						break ;
					}
				}
				if (ind != -1)
				{
					distances.add(ind, d) ;
					locatorsSortedPerDistance.add(ind, locator) ;
				}
				else
				{
					distances.add(d) ;
					locatorsSortedPerDistance.add(locator) ;
				}
			}
		}

		final int nbLocators = locatorsSortedPerDistance.size() ;

		boolean [] flags = new boolean [nbLocators] ;
		for (int ctr = 0 ; ctr < nbLocators ; ++ctr)
		{
			notif.setText(String.format("Locator %d/%d of Project %s", (ctr + 1) , nbLocators, project.getDisplayName() ) ) ;
			float progress = 100.0F * ( ctr + 1.0F) / nbLocators  ;
			notif.setPercent(progress);

			RvLocator locator = locatorsSortedPerDistance.get(ctr) ;

			// A locator already flagged was scored through its coupled twin, so its frame is not
			// rebuilt.
			if (flags[ctr])
			{
				continue ;
			}

			Point3d eyeInData = RvProjectManager.getPoint(locator.position(), locProject, project); 
			final int[] pointCloudBuffer = new int [size] ;
			// The best score so far for this locator's kind is passed as the pixel threshold, so
			// frames whose sub-frame cannot beat it come back null and are skipped.
			final int maxScoreSoFar = nbPixelsMax[locator.isUHD() ? bestVisibleLocatorIndexHUD : bestVisibleLocatorIndexStandard] ;
			float [] zBuffer = calculateVisibilityFrame(eyeInData, bbInner, matInnerToData, bestVisibleLocatorDistanceThreshold, bestVisibleLocatorFrameSize, octreeContext, false, pointCloudBuffer, true, maxScoreSoFar) ;
			if (zBuffer == null)
			{
				continue ;
			}

			int nbPixels = 0 ;
			for (int i = 0 ; i < size ; ++i)
			{
				if (zBuffer[i] != 0.0F)
				{
					++nbPixels ;
				}
			}

			Rvlog.debugf("BEST VISIBLE LOCATOR : processed locator " + locator.name() + " (" + ctr + " / " + nbLocators + ") => found " + nbPixels + " visible pixels");

			// A UHD locator's score counts for its standard version in slot 0 and for itself in
			// slot 1; a standard locator fills slot 0 only. Both locators are flagged, so neither
			// is processed again.
			RvLocator [] coupledLocators = new RvLocator [] { locator.isUHD() ? locator.getStandardVersion() : locator, locator.isUHD() ? locator : null } ;
			
			for (int j = 0 ; j < coupledLocators.length ; ++j)
			{
				RvLocator loc = coupledLocators[j] ;
				if (loc == null)
				{
					continue ;
				}
	
				if (nbPixels > nbPixelsMax[j])
				{
					nbPixelsMax[j] = nbPixels ;
					bestVisibleLocators[j] = loc ;
				}
	
				// Flags use reference identity against the sorted list, so a standard version that
				// is not in the list is simply not flagged.
				for (int k = 0 ; k < nbLocators ; ++k)
				{
					if ( locatorsSortedPerDistance.get(k) == loc)
					{
						flags[k] = true ;
						break ;
					}
				}
			}

			if (algoResultDirectory != null)
			{
				final ImageFileExt format = ImageFileExt.JPG ;
				Path filePath = algoResultDirectory.resolve(algoResultName + "_locator_" +  locator.id() + "(" + nbPixels + " pix)" + format) ;
				saveVisibilityFrame(zBuffer, bestVisibleLocatorFrameSize, bestVisibleLocatorFrameSize, filePath, format);
				if (pointCloudBuffer != null)
				{
					RvUtilImage.saveImageBuffer(pointCloudBuffer, BufferedImage.TYPE_INT_RGB, bestVisibleLocatorFrameSize, bestVisibleLocatorFrameSize, algoResultDirectory, (algoResultName + "_points_" +  locator.id()), false) ;
				}
			}
		}

		Rvlog.debugf("BEST VISIBLE LOCATOR = std : " + (bestVisibleLocators[bestVisibleLocatorIndexStandard] == null ? "?" : bestVisibleLocators[bestVisibleLocatorIndexStandard].name()) + ", uhd : " + (bestVisibleLocators[bestVisibleLocatorIndexHUD] == null ? "?" : bestVisibleLocators[bestVisibleLocatorIndexHUD].name())) ;
		return bestVisibleLocators ;
	}
	
	/**
	 * Point-based search for a single point; the returned two-slot array is that point's result
	 * from the list version.
	 */
	static public  RvLocator [] calculateBestVisibleLocator(List< RvLocator > locators, Point3d point)
	{
		if (RvUtil.isNullOrEmpty(locators))
		{
			return null ;
		}
		List<Point3d> forThesePoints = new ArrayList<>() ;
		forThesePoints.add(point);
		// No task is given, so the progress step has no effect here.
		List<RvLocator []> bestLocatorsLst = calculateBestVisibleLocator(locators, forThesePoints, null, 100.0F / locators.size() ) ;
		return !RvUtil.isNullOrEmpty(bestLocatorsLst) ? bestLocatorsLst.get(0) : null ;
	}
	
	/**
	 * For each point, finds the nearest standard and the nearest UHD locator from which its depth
	 * buffer shows the point unoccluded. A locator's depth buffer is loaded only if it is closer,
	 * centre to point, than the current best of its kind for at least one point. Returns one
	 * two-slot array per point in input order; slots stay null where no locator sees the point.
	 */
	static public List< RvLocator [] > calculateBestVisibleLocator(List< RvLocator > locators, List<Point3d> forThesePoints, RvTask task, float stepPercentLoc)
	{
		if (RvUtil.isNullOrEmpty(locators) || 
			RvUtil.isNullOrEmpty(forThesePoints) )
		{
			return null ;
		}

		IRvProject locProject = locators.get(0).getRelatedProject();
		final int nbPoints = forThesePoints.size() ;
		final int nbLocators = locators.size() ;
		// task may be null when called for a single point
		final float percentAtStart = (task != null) ? task.getNotif().getPercent() : 0.0F ;
		
		List< RvLocator [] > bestVisibleLocatorsList = new ArrayList<>() ;
		List< double [] > closestDistancesList = new ArrayList<>() ;
		for (int i = 0 ; i < nbPoints ; ++i)
		{
			RvLocator [] bestVisibleLocators = new RvLocator [] { null, null } ;
			bestVisibleLocatorsList.add(bestVisibleLocators) ;

			double [] closestDistances = new double [] { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY } ;
			closestDistancesList.add(closestDistances) ;
		}

		int ctr = 0 ;
		for (RvLocator locator : locators)
		{
			++ctr ;
			if (task != null)
			{
				task.getNotif().setText(String.format("Processing %d/%d locator(s)...", ctr, nbLocators)) ;
			}

			boolean bSkip = true ;
			final int ind = locator.isUHD() ? bestVisibleLocatorIndexHUD : bestVisibleLocatorIndexStandard ;
			for (int iPoint = 0 ; iPoint < nbPoints ; ++iPoint)
			{
				Point3d aPoint = forThesePoints.get(iPoint) ;
				final double closestDistanceSoFar = closestDistancesList.get(iPoint)[ind] ;

				// This pre-check compares the locator's centre and the point directly, without
				// converting between project systems.
				double d = RvUtilGeom.distance(locator.getCenter(), aPoint) ;
				if (d < closestDistanceSoFar)
				{
					bSkip = false ;
					break ;
				}
			}

			if (bSkip)
			{
				continue ;
			}

			// Depth-buffer loading can fail; such locators are logged and contribute nothing.
			RvDepthBuffer pdbZ = locator.getPatchedPickDB(CanvasDimensions.Z, true) ;
			if (pdbZ != null)
			{
				for (int iPoint = 0 ; iPoint < nbPoints ; ++iPoint)
				{
					Point3d aPoint = forThesePoints.get(iPoint) ;
					RvLocator [] bestVisibleLocators = bestVisibleLocatorsList.get(iPoint) ;
					double [] closestDistances = closestDistancesList.get(iPoint) ;

					final double d = getDistanceWhenVisible(aPoint, locProject, locator) ;

					// Infinity is the hidden marker from getDistanceWhenVisible, so those points
					// keep their current best.
					if (d == Double.POSITIVE_INFINITY)
					{
						continue ;
					}

					if (d < closestDistances[ind])
					{
						closestDistances[ind] = d ;
						bestVisibleLocators[ind] = locator ;
					}
				}
			}
			else
			{
				Rvlog.logger.error("Unable to load Depth Buffer for locator " + locator.name()) ;
			}

			if (task != null)
			{
				// Progress advances by stepPercentLoc for each locator, counted from the task's
				// percent at entry, including skipped ones (which skip this update).
				task.getNotif().accept(percentAtStart + stepPercentLoc * ctr, null);
			}
		}

		return bestVisibleLocatorsList ;
	}

	/**
	 * Packs three values into a point: x is the eye-to-target distance and y is the distance to
	 * the cloud point hit along the same ray (infinite if none). z is 1 when the locator's depth
	 * buffer was used and 0 when it has none. All distances are in the locator's project system.
	 */
	static public Point3d getOcclusionDistanceWhenVisible(final Point3d aPoint, final IRvProject relatedProject, @NotNull RvLocator fromThisLocator)
	{
		final Point3d eyeInLocSys = fromThisLocator.getCenter() ;
		final RvProject locProject = fromThisLocator.getProject() ;
		Point3d pointAtInLocSys = RvProjectManager.getPoint(aPoint, relatedProject, locProject) ;
		Vector3d dirInLocSys = RvUtilGeom.vecteur(eyeInLocSys, pointAtInLocSys) ;

		double distToPoint = dirInLocSys.length() ;
		if (!fromThisLocator.hasDepthBuffer())
		{
			// Without a depth buffer no occlusion test is possible, so y is infinite and z = 0
			// tells the caller to ignore it.
			return new Point3d(distToPoint, Double.POSITIVE_INFINITY, 0.0) ;
		}

		dirInLocSys.normalize() ;
		
		final Point3d aPointFromTheCloudInLocatorSystem = RvUtilPicking.getPickedPointCloudCoordinates(
			fromThisLocator, 
			dirInLocSys, 
			locProject,  
			DepthBufferPointQuality.STANDARD);	

		double distToPC = (aPointFromTheCloudInLocatorSystem != null) ? 
			RvUtilGeom.distance(eyeInLocSys, aPointFromTheCloudInLocatorSystem) :
			Double.POSITIVE_INFINITY ;
		return new Point3d(distToPoint, distToPC, 1.0) ;
	}

	/**
	 * Turns the occlusion triple into a distance if the point is visible and infinity if it is
	 * hidden. Example: target at 5.0 with cloud hit at 4.95 is visible (5.0 < 5.05 + 0) and
	 * returns 5.0; with the cloud at 4.8 the target is more than 0.1 behind, so infinity is
	 * returned.
	 */
	static public double getDistanceWhenVisible(final Point3d aPoint, final IRvProject relatedProject, @NotNull RvLocator fromThisLocator)
	{
		Point3d occlusionInfo = getOcclusionDistanceWhenVisible(aPoint, relatedProject, fromThisLocator) ;
		
		if (occlusionInfo.z == 0.0)
		{
			// No depth buffer: the point is counted visible at its plain distance.
			return occlusionInfo.x ;
		}
		// at this point z is equal to 1.0

		if (occlusionInfo.y == Double.POSITIVE_INFINITY)
		{
			if (NOPOINT_INDEPTH_MEANS_OBJECT_IS_HIDDEN)
			{
				return Double.POSITIVE_INFINITY ;
			}
			else
			{
				return occlusionInfo.x ;
			}
		}
		
		double distToPoint = occlusionInfo.x ;
		double distToPC = occlusionInfo.y ;
 
		return (distToPoint < distToPC + aLittleBitAfterThePoint) ?
			distToPoint :
			Double.POSITIVE_INFINITY ;
	}


	
	/**
	 * Background task that runs the element's best-visible-locator calculation and passes itself
	 * along, so the element can report progress through this task.
	 */
	public static RvTask createBestVisibleLocatorTask(@NotNull RvDEElement elem, boolean bForceCalculation, boolean bCalculateLegacy)
	{
		return new RvTask()
		{
			@Override
			public Integer doInBackground()
			{
				super.doInBackground() ;
				elem.calculateBestVisibleLocators(bForceCalculation, bCalculateLegacy, this) ;
				return null ;
			}
		} ;
	}

	/**
	 * Background task that clears the element's stored best-visible locators, reporting to the
	 * application's main progress bar.
	 */
	public static RvTask createClearBestVisibleLocatorTask(@NotNull RvDEElement elem, RvProgressBar progressBar)
	{
		return new RvTask(null)
		{
			@Override
			public Integer doInBackground()
			{
				super.doInBackground() ;
				elem.clearBestVisibleLocators(true, RvAppState.getCurrent().mainProgressBar(), 1.0) ;
				return null ;
			}
		} ;
	}
	/**
	 * Adds a 'locate on layout' menu item that calls the element's locateOnKeyPlan; it always adds
	 * the item and returns true.
	 */
	public static boolean addLocateOnLayout(RvDEElement el, boolean bDefault, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.localizeOnLayout") ;
		Runnable r = el::locateOnKeyPlan ;
		RvMenuItem menuItem = new RvMenuItem(tr, bDefault, "icons/contextmenu/locate_keyplan.png", r) ;
		contextualMenuItems.add(menuItem) ;
		return true ;
	}
	public static boolean addLocateOnLayout(boolean bDefault, List<IRvMenuItem> contextualMenuItems, Runnable r)
	{
		// This overload adds nothing and returns false for a null or empty menu list, so the list
		// must already hold at least one item.
		if (RvUtil.isNullOrEmpty(contextualMenuItems))
		{
			return false ;
		}
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.localizeOnLayout") ;
		RvMenuItem menuItem = new RvMenuItem(tr, bDefault, "icons/contextmenu/locate_keyplan.png", r) ;
		contextualMenuItems.add(menuItem) ;
		return true ;
	}
}
