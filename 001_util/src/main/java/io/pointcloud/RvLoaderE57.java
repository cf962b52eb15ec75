/*
 * Reads a point cloud from an E57 file into flat coordinate and color arrays and wraps them as
 * Java 3D point geometry. The load methods reach loadE57 and then loadPoints, which thins the file
 * to at most m_maxPoints and splits the kept points between a pickable buffer and a display-only
 * buffer. getShapeManager later builds shapes that reference those arrays, and getVertices and
 * getVerticesLight read them back as points, so all of them depend on a prior load. Every instance
 * shares one static appearance and point size.
 */
package io.pointcloud;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import debug.RvFileOpsWrapper;

import io.IRvDrawableLoader;
import io.RvLoader;
import io.files.E57Reader;
import io.project.IRvProject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

import tuples.Matrices;
import tuples.Points;

import util.logging.Rvlog;
import util.orga.RvBaseOBS;

import view.gen.RvDEItemShapeManager;

public class RvLoaderE57 extends RvLoader implements IRvDrawableLoader
{
	/**
	 * Upper bound on points in the pickable buffer; loadPoints raises the picking ratio until the
	 * kept count divided by it fits under this.
	 */
	private final static int MAX_PICK_POINTS = 2000000;
	/**
	 * Upper bound on points kept from the file; larger files are thinned by a fixed record stride.
	 */
	private final static int MAX_POINTS = 40000000;
	private int nbPickPoints;
	/**
	 * Shared by every loader instance, so a size set through setPointSize applies to all E57
	 * shapes at once.
	 */
	private static final ShaderAppearance s_app = new ShaderAppearance();
	private E57Reader m_reader;

	private float[] m_displayPointBuffer;
	private byte [] m_displayColorBuffer;

	private float[] m_pickPointBuffer;
	private byte [] m_pickColorBuffer;

	private int m_maxPoints;
	private int m_maxPickPoints;
	
	static
	{
		PointAttributes patt = new PointAttributes();
		// The size write capability lets setPointSize change the size after the appearance is live
		// in a scene.
		patt.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		s_app.setCapability(ShaderAppearance.ALLOW_POINT_ATTRIBUTES_READ);
		patt.setPointSize(3.5f);
		s_app.setPointAttributes(patt);
	}
	
	public static void setPointSize(final double val)
	{
		s_app.getPointAttributes().setPointSize((float)val);
	}
	
	
	public RvLoaderE57()
	{
		this(MAX_PICK_POINTS, MAX_POINTS);
	}
	
	/**
	 * Limits are per instance; the no-argument constructor uses 2,000,000 pick points and
	 * 40,000,000 total.
	 */
	public RvLoaderE57(final int max_pickPoints, final int max_totalpoints)
	{
		m_maxPickPoints = max_pickPoints;
		m_maxPoints = max_totalpoints;
	}
	
	@Override
	public Scene load(String fileName)
			throws FileNotFoundException, IncorrectFormatException, ParsingErrorException 
	{
		loadE57(RvFileOpsWrapper.GetFile(fileName));
		// Returns no Scene; results stay in this loader's buffers for getShapeManager and the
		// vertex getters.
		return null;
	}

	@Override
	public Scene load(URL url)
			throws FileNotFoundException, IncorrectFormatException, ParsingErrorException 
	{
		File file = RvFileOpsWrapper.GetFile(url.getFile());
		loadE57(file);
		return null;
	}

	@Override
	public Scene load(Reader reader)
			throws FileNotFoundException, IncorrectFormatException, ParsingErrorException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void loadAscii(File file)
			throws FileNotFoundException, IncorrectFormatException, ParsingErrorException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] loadBinary(File fileName)
			throws FileNotFoundException, IncorrectFormatException, ParsingErrorException 
	{
		File file = RvFileOpsWrapper.GetFile(fileName);
		loadE57(file);
		return null;
	}

	@Override
	public RvBaseOBS getRootNode()
	{
		throw new UnsupportedOperationException();
	}

	private void loadE57(final File file)
	{
		m_reader = E57Reader.initReader(file, true);
		loadPoints();
	}
	
	private void loadPoints()
	{
		assert m_reader != null;
		// Points are read only while the display buffer is unset, so a later load on the same
		// instance keeps the first point set.
		if(m_displayPointBuffer == null)
		{
			E57Reader.PointsPrototype pointsProto = m_reader.getDefaultPointsProto();
			
			long numPointsInFile = pointsProto.recordCount();
			// Example: 100,000,000 records with a 40,000,000 cap give stride ceil(2.5)=3 and
			// numPoints=(100,000,000+2)/3=33,333,334; a file within the cap keeps stride 1 and
			// every point.
			int pointStride = (int)Math.ceil(numPointsInFile / (float)m_maxPoints);
			long numPoints = Math.min(m_maxPoints, pointStride > 1 ? (numPointsInFile + pointStride - 1) / pointStride : numPointsInFile);
			
			// every pickingRatio-th point goes to the pickable buffer
			int pickingRatio = 1;
			// With 33,333,334 points and a 2,000,000 pick cap, the loop stops at 17, since
			// 33,333,334/16 still exceeds the cap.
			while((float)numPoints / pickingRatio > m_maxPickPoints)
			{
				pickingRatio++;
			}
			
			// Pick slots match the count of realPos values divisible by pickingRatio, rounded up
			// when numPoints is not an exact multiple of it.
			long numPickPoints = (numPoints + pickingRatio - 1) / pickingRatio;
			// Continuing the example: numPickPoints=1,960,785, and the remaining 31,372,549 go to
			// the display buffer.
			long numDisplayPoints = numPoints - numPickPoints; 
			
			int packStride = 1000;
			
			int realPos = 0;
			int posD = 0; 
			int posP = 0; 
			// Each buffer packs three entries per point, x,y,z floats or r,g,b bytes, starting at
			// index 3*pos.
			m_pickPointBuffer = new float[(int)(3 * numPickPoints)];
			m_pickColorBuffer = new byte[(int)(3 * numPickPoints)];
			m_displayPointBuffer = new float[(int)(3 * numDisplayPoints)];
			m_displayColorBuffer = new byte[(int)(3 * numDisplayPoints)];
			
			
			FloatBuffer pointsBuffD = FloatBuffer.wrap(m_displayPointBuffer);
			ByteBuffer  colorBuffD = ByteBuffer.wrap(m_displayColorBuffer);
			
			FloatBuffer pointsBuffP = FloatBuffer.wrap(m_pickPointBuffer);
			ByteBuffer  colorBuffP = ByteBuffer.wrap(m_pickColorBuffer); 

			try
			{
				int i = 0;
				
				// Records arrive in packs of up to packStride; i indexes inside the current pack.
				Iterator<E57Reader.Prototype.InstancePack> it = pointsProto.iterator(packStride);

				packLoop:
					while(it.hasNext())
					{
						E57Reader.Prototype.InstancePack pack = it.next();
						while(i < pack.fullness)
						{
							// Stops once numPoints points are stored, which also keeps writes
							// inside the preallocated buffers.
							if(realPos >= numPoints)
							{
								break packLoop;
							}
							
							float x = pack.getValueAt(i, pointsProto.indexCartesianX).floatValue();

							float y = pack.getValueAt(i, pointsProto.indexCartesianY).floatValue();
							
							float z = pack.getValueAt(i, pointsProto.indexCartesianZ).floatValue();

							boolean isPick = (realPos % pickingRatio) == 0;

							FloatBuffer pointsBuff = isPick ? pointsBuffP : pointsBuffD;
							ByteBuffer  colorBuff = isPick ? colorBuffP : colorBuffD;

							// Pick and display slots use separate running indices posP and posD,
							// so both buffers stay dense and keep file order.
							final int pos;
							
							if(isPick)
							{
								pos = posP;
								posP++;
							}
							else
							{
								pos = posD;
								posD++;
							}
							
							pointsBuff.put(3 * pos + 0, x);
							pointsBuff.put(3 * pos + 1, y);
							pointsBuff.put(3 * pos + 2, z);
							
							colorBuff.put(3 * pos + 0, pack.getValueAt(i, pointsProto.indexColorRed).byteValue());
							colorBuff.put(3 * pos + 1, pack.getValueAt(i, pointsProto.indexColorGreen).byteValue());
							colorBuff.put(3 * pos + 2, pack.getValueAt(i, pointsProto.indexColorBlue).byteValue());
							
							i+=pointStride;
							realPos++;
						}
						// Carries the stride across pack borders: with fullness 1000 and stride 3,
						// the last read index 999 becomes 1002, and 1002 % 1000 = 2 is read first
						// in the next pack.
						i %= pack.fullness;
					}
			}
			catch(Throwable t)
			{
				// A failure while reading is logged and not rethrown; the counts below are still
				// set, and slots not reached keep their zero values.
				String string = Rvlog.toString(t);
				Rvlog.logger.error( string );
			}
			
			// The inherited nbPoints and nbPickPoints size the geometry in getShapeManager and the
			// loops in the vertex getters.
			nbPoints = (int)numPoints;
			nbPickPoints = (int)numPickPoints;
			
			pointsProto.isGridded();
		}
	}

	@Override
	public RvDEItemShapeManager getShapeManager(RvDEItemShapeManager shpMan,
											    RvAppState appState,
											    RvAppState.FrameType type)
	{
		BranchGroup itemBranchGroup = shpMan.itemBranchGroup;
		// Old children are removed so repeated calls replace the item's geometry instead of adding
		// to it.
		itemBranchGroup.removeAllChildren();
		
		final RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		final IRvProject project = siteStructure.getProject();
		
		final TransformGroup tg = new TransformGroup();
		
		Rvlog.logger.error("Processing a suspicious matrix operation...");
		
		// The transform maps native coordinates to the data frame of the project found through the
		// selection manager's active site structure.
		Matrices.Mat4d mtxNatifToData = IRvProject.getMatNatifToData(project, true);
		Transform3D t1 = new Transform3D(mtxNatifToData);
		tg.setTransform(t1);
		
		// BY_REFERENCE makes each PointArray use the loader's arrays directly, so these buffers
		// back the shapes for as long as they are shown.
		int vertexFormat = PointArray.COORDINATES | PointArray.COLOR_3 | PointArray.BY_REFERENCE;
		
		// A display-only shape is added only when some points were not picked; it is non-pickable,
		// so picking tests only the smaller pick set.
		if(nbPoints > nbPickPoints)
		{
			PointArray geom 
			= new PointArray(nbPoints - nbPickPoints,
					vertexFormat,
					0,
					null,
					0,
					null);
			
			geom.setCoordRefFloat(m_displayPointBuffer);
			geom.setColorRefByte(m_displayColorBuffer);
			
			Shape3D shp = new Shape3D(geom, s_app);
			shp.setPickable(false);
			
			tg.addChild(shp);
		}
		
			PointArray geom 
			= new PointArray(nbPickPoints,
							 vertexFormat,
							 0,
							 null,
							 0,
							 null);
			
			geom.setCoordRefFloat(m_pickPointBuffer);
			geom.setColorRefByte(m_pickColorBuffer);
			
			Shape3D shp = new Shape3D(geom, s_app);
			shp.setPickable(true);
			tg.addChild(shp);
		
		itemBranchGroup.addChild(tg);
		// The bounding box is copied, so the shape manager does not share the reader's instance.
		shpMan.livedemolitionBB = m_reader.getBB().getCopy();

		return shpMan;
	}

	public ArrayList<Points.Point3d> getVerticesLight(Matrices.Mat4d transformationMatrix) 
	{
		// Returns only the pick points, each converted by realToMotor and then transformed unless
		// the matrix equals identity, which skips per-point work.
		ArrayList<Points.Point3d> ret = new ArrayList<Points.Point3d>(nbPickPoints);
		
		Matrices.Mat4d identity = new Matrices.Mat4d(); identity.setIdentity();
		boolean transform = !identity.equals(transformationMatrix);

		for(int i = 0; i < nbPickPoints; i++)
		{
			int pos = 3*i;
					
			Points.Point3d p = RvTransformations.realToMotor(m_pickPointBuffer[pos + 0], m_pickPointBuffer[pos + 1], m_pickPointBuffer[pos + 2]);
			
			if(transform)
			{
				transformationMatrix.transform(p);
			}
			ret.add(p);
		}
		return ret;
	}
	
	public ArrayList<Points.Point3d> getVertices(Matrices.Mat4d transformationMatrix)
	{
		// Pick points come first, then display points, so the list order is not file order.
		ArrayList<Points.Point3d> ret = getVerticesLight(transformationMatrix);
		ret.ensureCapacity(nbPoints);
		Matrices.Mat4d identity = new Matrices.Mat4d(); identity.setIdentity();
		boolean transform = !identity.equals(transformationMatrix);

		for(int i = 0; i < nbPoints - nbPickPoints; i++)
		{
			int pos = 3*i;
			
			Points.Point3d p = RvTransformations.realToMotor(m_displayPointBuffer[pos + 0], m_displayPointBuffer[pos + 1], m_displayPointBuffer[pos + 2]);
				
			if(transform)
			{
				transformationMatrix.transform(p);
			}
			ret.add(p);
		}
		return ret;
	}
}
