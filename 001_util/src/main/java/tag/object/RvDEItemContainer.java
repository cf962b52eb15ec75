/*
 * Wraps a single reference item inside a container item that has its own transformation matrix, so
 * the reference's geometry can be placed and queried in the container's frame. Point, distance,
 * box and ray queries are mapped with m_matInnerSourceToInnerContainer and then handed to the
 * reference. calculateInnerFields derives the container's bounding boxes and manipulator size from
 * the reference. The container counts as valid only while it holds a reference that is itself
 * valid. State is saved either as text lines, with the reference's description nested between
 * GEOMDESCRIPTION markers, or as binary data read back in the same order it was written.
 */
package tag.object;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvScenegraphHelper;

import lorranix.RegionContainer;

public abstract class RvDEItemContainer extends RvDEItem
{
	/**
	 * The wrapped item. While it is null, the container is invalid and every geometric query
	 * returns its empty result.
	 */
	@Nullable
	protected RvDEItem m_itemReference;
	
	/**
	 * Cached double copies of the two transition matrices. They hold whatever the last call to
	 * recalculateTransitionMatrices stored and are null when there was no reference at that time.
	 */
	protected Matrices.Mat4d m_matInnerSourceToInnerContainer;
	protected Matrices.Mat4d m_matInnerContainerToInnerSource;
	
	/**
	 * Computed by calculateInnerFields and returned as is by getManipulatorSize; it stays 0 until
	 * a valid inner box has been computed.
	 */
	protected float m_manipulatorSize;
	
	/**
	 * Text markers around the nested reference description. getMyInnerDescription writes the same
	 * literal strings, so both must stay equal for a saved description to parse back.
	 */
	public static final String GEOM_DESCRIPTION_END = "GEOMDESCRIPTION_END";
	public static final String GEOM_DESCRIPTION = "GEOMDESCRIPTION";
	
	/**
	 * Hook used by getLocalGeometrySatelliteBranchGroup; a subclass returning false keeps the
	 * transform group but leaves out the reference's shape.
	 */
	protected boolean isDisplayedRefItem() { return true; }
	
	/**
	 * Computed fresh on each call as the product of the container's inverse matrix and the
	 * reference's matrix. Returns null without a reference; getSourceItemInfo relies on this
	 * method, not on the cached field.
	 */
	private Matrices.Mat4f calcInnerSourceToInnerContainer()
	{
		if ( m_itemReference == null )
			return null;

		return	RvMatrixTransformation.prod(getTransformationMatrixInverseByRef(), m_itemReference.getTransformationMatrixByRef());
	}
	
	/**
	 * Mirror of the method above: the product of the reference's inverse matrix and the
	 * container's matrix, or null without a reference.
	 */
	private Matrices.Mat4f calcInnerContainerToInnerSource()
	{
		if ( m_itemReference == null )
			return null;

		return	RvMatrixTransformation.prod(m_itemReference.getTransformationMatrixInverseByRef(), getTransformationMatrixByRef());
	}
	/**
	 * Must be rerun after the container's matrix or the reference changes. Otherwise contains_raw,
	 * distanceToSigned_raw, intersects_raw, getRayCastedSurfaceElement_raw and
	 * calcMtxContainerToSource keep using the old matrices.
	 */
	protected void recalculateTransitionMatrices()
	{
		Matrices.Mat4f mat;
		
		mat = calcInnerSourceToInnerContainer();
		m_matInnerSourceToInnerContainer		= mat != null ? new Matrices.Mat4d(mat) : null;
		
		mat = calcInnerContainerToInnerSource();
		m_matInnerContainerToInnerSource		= mat != null ? new Matrices.Mat4d(mat) : null;
	}



	
	
	
	protected RvDEItemContainer() { }

	protected RvDEItemContainer(@Deprecated @Nullable RvAppState appState, @Deprecated @Nullable RvProject project)
	{
		super(appState, project);
		
		// New containers start in group 0 and at 0.20 transparency, without triggering the events
		// that the false flag suppresses.
		setItemGroupId_insideCurrentProject(0, false);
		setTransparency(0.20f, false);


	}

		

	@Override
	public void fireEventItemDeleted()
	{
		// Deletion is forwarded to the wrapped item as well, so listeners of the reference are
		// told it is gone too.
		super.fireEventItemDeleted();
		
		if ( m_itemReference != null )
			m_itemReference.fireEventItemDeleted();
	}
	
	

	/**
	 * Besides storing the item, gives it 0.2 transparency and copies its matrix into the
	 * container's own matrix. The container therefore starts exactly over its reference, and any
	 * matrix set before this call is lost.
	 */
	protected final void setReference( @Nullable RvDEItem itemRefClone )
	{
		m_itemReference = itemRefClone;
		if ( m_itemReference != null )
			m_itemReference.setTransparency(0.2f, false);
		
		setTransformationMatrix_DUM(m_itemReference == null ?
				null :
				new Matrices.Mat4f(m_itemReference.getTransformationMatrixByRef()));
		
	}
	
	

	
	
	
	
	
	
	
	/**
	 * Returns null when the region holds no item. Otherwise it pairs the item with its
	 * source-to-container matrix, which is null for items that are not containers or that have no
	 * reference.
	 */
	public static Pair<RvDEItem, Matrices.Mat4f> getSourceItemInfo(@NotNull RegionContainer cont )
	{
		 RvDEItem item = cont.getItem();
		 if ( item == null )
			return null;
		
		 Matrices.Mat4f matVolumeOffset = null;
		
		 if ( item instanceof RvDEItemContainer itemCont )
			matVolumeOffset = itemCont.calcInnerSourceToInnerContainer();
	
		return new Pair<>(item, matVolumeOffset);
	}
	
	

	
	
	@Override
	public	boolean allowsVertexInsertionOrDeletion()
	{ return false; }
	
	@Override
	public   Points.Point3f getCenter()
	{
		// A container without a valid reference has no meaningful center, so null is returned
		// instead of the base result.
		if ( ! isValid() )
			return null;
		return super.getCenter();
	}
	


	
	@Override
	public boolean isValid()
	{
		if ( m_itemReference == null || ! m_itemReference.isValid())
			return false;

		return true;
	}

	
	


	@Override
	public void calculateInnerFields()
	{
		// The matrix is set again from its own value, so that anything derived from it during that
		// call is refreshed before the boxes are built.
		setTransformationMatrix_DUM(getTransformationMatrix());
		
		
		Matrices.Mat4f matInnerToData = getTransformationMatrix();
		// When the container is invalid, the method returns early and m_innerBB, m_BB and
		// m_manipulatorSize keep their previous values.
		if( ! isValid() )
			return;

		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
	
			
		if ( m_itemReference != null )
		{
			// The reference's shape is marked obsolete and its fields are recomputed first, so its
			// local box is current before it is copied into m_innerBB.
			m_itemReference.makeShapeObsolete();
			m_itemReference.calculateInnerFields();

			m_innerBB.add(m_itemReference.getLocalBoundingBox());
			// m_BB is the inner box mapped through the container matrix into data coordinates.
			m_BB = m_innerBB.getTransformedBoundingBox(matInnerToData == null ? null : new Matrices.Mat4d(matInnerToData));
		}
		else
		{
			Points.Point3f pt = new Points.Point3f(0,0,0);
			m_innerBB.add(pt);
			matInnerToData.transform(pt);
			m_BB.add(pt);		
		}
		
		// Example: inner lengths X=4, Y=2, Z=3 and scale 1 give max(2,3)=3 and min(4,3)=3, so the
		// size is 1.1*3 = 3.3.
		if (RvBoundingBox.isValid(m_innerBB))
			m_manipulatorSize = 1.1f * getTransformationScale() * (float) Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		

		
		
		
		updateModelOctreeLink();
	}
	
	
	
	
	

	@Override
	public void doneCreating_DUM()
	{
		calculateInnerFields();
		setFullyCreated(true);
	}
	

	
	@Override
	public float getShapeScaleAdaptor()
	{ return m_itemReference != null ? m_itemReference.getShapeScaleAdaptor() : 1; }
	

	

	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas)
	{
		if ( canvas == null || m_itemReference == null )
			return null;

		
		// The transform group maps the reference's shape space into the container's shape space.
		// It is built as the product of the inverse of the container's shape-to-data matrix and
		// the reference's shape-to-data matrix.
		Matrices.Mat4f matFromRefShapeToData = m_itemReference.getCopyMatrixFromShapeToData();
		Matrices.Mat4f matFromDataToShape		= RvMatrixTransformation.invert(getCopyMatrixFromShapeToData());
		Matrices.Mat4f res	= RvMatrixTransformation.prod(matFromDataToShape, matFromRefShapeToData);
		
		BranchGroup satelliteBG = new BranchGroup();
		
		TransformGroup tg = RvScenegraphHelper.createTG(res, false);
		// Tags the transform group with this container rather than with the reference.
		tg.setUserData(this);
		
		satelliteBG.addChild(tg);

		if ( isDisplayedRefItem() )
		{
			Shape3D shp		= getShapeReferenceItem(m_itemReference, canvas);
			if ( shp != null )
				tg.addChild(shp);
		}

		return satelliteBG;
	}
	
	
	
	
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw )
	{
		boolean bIsEditable				= isCurrentlyEditable(canvas.panel(), false, true);
		RvEditContextManager editContextManager	= RvEditContextManager.getCurrent();
		boolean bMouseIsDragged			= editContextManager.mouseIsDragged;
		
		// Axes are drawn only for a selected item, in the default action, with a computed inner
		// box. The base overlay is drawn afterwards in every case.
		if ( isSelected() && editContextManager.actionType == RvEditMode.ActionType.DEFAULT && RvBoundingBox.isValid(m_innerBB) )
		{
			Matrices.Mat4d	mtx					= getInnerToCommonMatrix();
			
			// Each axis segment runs through the inner origin and spans half the box length on
			// each side; a lengthX of 10 gives a segment from (-5,0,0) to (5,0,0). The points are
			// then mapped by the inner-to-common matrix.
			Points.Point3d plusX			= new Points.Point3d(0.5*m_innerBB.lengthX(), 0, 0 );
			Points.Point3d minusX			= new Points.Point3d(-0.5*m_innerBB.lengthX(), 0, 0 );
					Points.Point3d plusY	= new Points.Point3d( 0,	0.5*m_innerBB.lengthY(),					0 );
					Points.Point3d minusY	= new Points.Point3d( 0,	-0.5*m_innerBB.lengthY(),					0 );
							Points.Point3d plusZ	= new Points.Point3d( 0,	0,						0.5*m_innerBB.lengthZ() );
							Points.Point3d minusZ	= new Points.Point3d( 0,	0,						-0.5*m_innerBB.lengthZ() );
			
			float[] dashPattern = {5f};
			// Dashes and gaps are both 5 units long, and the line is thicker when the item can be
			// edited (1.5 instead of 0.5).
			Stroke hedgeStroke = new BasicStroke(bIsEditable ? 1.5f : 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5f, dashPattern, 0f);
			Composite hedgeComposite = null;
			
			// While the mouse is being dragged, none of the three colored axes (red X, green Y,
			// blue Z) is drawn.
			if ( ! bMouseIsDragged )
			{
				Points.Point3d start	= RvMatrixTransformation.getTransformedPoint(mtx, minusX);
				Points.Point3d end			= RvMatrixTransformation.getTransformedPoint(mtx, plusX);
				RvUtilJava2D.drawSegment(
						start.x, start.y, start.z,
						end.x, end.y, end.z,
						false, false, 0d, true, true, Color.RED, Color.RED, null, hedgeStroke, null, hedgeComposite,
						canvas, draw );
			}
			
				if ( ! bMouseIsDragged )
				{
					Points.Point3d start	= RvMatrixTransformation.getTransformedPoint(mtx, minusY);
					Points.Point3d end		= RvMatrixTransformation.getTransformedPoint(mtx, plusY);
					RvUtilJava2D.drawSegment(
							start.x, start.y, start.z,
							end.x, end.y, end.z,
							false, false, 0d, true, true, Color.GREEN, Color.GREEN, null, hedgeStroke, null, hedgeComposite,
							canvas, draw );
				}
				
				if ( ! bMouseIsDragged )
				{
					Points.Point3d start	= RvMatrixTransformation.getTransformedPoint(mtx, minusZ);
					Points.Point3d end		= RvMatrixTransformation.getTransformedPoint(mtx, plusZ);
					RvUtilJava2D.drawSegment(
							start.x, start.y, start.z,
							end.x, end.y, end.z,
							false, false, 0d, true, true, Color.BLUE, Color.BLUE, null, hedgeStroke, null, hedgeComposite,
							canvas, draw );
				}				
		}
	
		super.drawOverlay(canvas, draw);
	}
	
	
	
	



	@Override
	public void instantiateInnerFieldsWithThisDescription(   List<String> lines, RvSiteStructure siteStructure )
	{
		// Starts from identity, so matrix lines missing from the description leave identity
		// components.
		Matrices.Mat4f mtx						= RvMatrixTransformation.getIdentity4f();

		m_itemReference											= null;

		List<String> geomDescription = new ArrayList<>();
		boolean bInsideGeomDescription = false;	

		for ( String line : lines )
		{
			// Keys come before the first "::". Marker lines hold only the key, so they match the
			// whole line.
			String[] parts	= line.split("::");
			String key	= parts[0];

			switch ( key )
			{
			// Matrix lines outside a geometry block build the container matrix. Inside a block
			// they belong to the reference and are kept for it.
			case "AXIS X",
					"AXIS Y",
					"AXIS Z",
					"TRANSLATION":
						if ( ! bInsideGeomDescription )
							RvMatrixTransformation.feedMatrix(parts, mtx);
						else
							geomDescription.add(line);
						continue;
		
				case GEOM_DESCRIPTION:
					bInsideGeomDescription = true;
					continue;
					
				case GEOM_DESCRIPTION_END:
					bInsideGeomDescription = false;
					// Assigned directly instead of through setReference, so the reference's
					// transparency is untouched and the container matrix parsed here is not
					// overwritten. The marker lines themselves never enter geomDescription.
					m_itemReference = RvDEItemLegacyManager.createSingleItemInstanceFromString(geomDescription, m_project) ;
					continue;

			}

			if ( bInsideGeomDescription )
				geomDescription.add(line);
		}

		
		setTransformationMatrix_DUM(mtx);


	
		calculateInnerFields();
		setFullyCreated(true);
	}
	
	

	

	
	
	
	@Override
	public List<String> getMyInnerDescription( )
	{
		// The output is the container matrix lines, then, only when a reference exists, its class
		// id and specific data wrapped in the block markers.
		List<String> lines	= RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());



		if ( m_itemReference != null )
		{
			lines.add("GEOMDESCRIPTION");
			lines.add("CLASSID:: " + m_itemReference.classId());
			lines.add("SPECIFIC DATA");
			List<String> geomDescription = m_itemReference.getMyInnerDescription();
			if ( geomDescription != null )
				lines.addAll(geomDescription);
			lines.add("END SPECIFIC DATA");
			lines.add("GEOMDESCRIPTION_END");
		}
		
		return lines;
	}
	
	

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		try
		{
			// Binary layout: container matrix, overridden transparency, a flag for whether a
			// reference follows, then the reference's own binary. readBinarySpecificData reads the
			// fields in this order.
			final DataOutputStream dataOut = params.getDataOut();			
			RvMatrixTransformation.writeBinary(getTransformationMatrix(),  dataOut, params.getVersionId(),  params.getFormat());
			
			dataOut.writeFloat(overridenTransparency());
			
			dataOut.writeBoolean(m_itemReference != null);
			if ( m_itemReference != null )
				m_itemReference.writeBinary(params);
		}
		catch ( Exception e )
		{
			// Write errors are only logged; the caller gets no signal, and the stream may hold a
			// partial record.
			Rvlog.logger.error("Error while writing RvChildItem: " + Rvlog.toString(e));
		}
		
	}
	
	
	
	

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		Matrices.Mat4f mtx		= null;

		try
		{
			mtx = RvMatrixTransformation.readBinary(dis, false);
			if ( mtx != null )
				setTransformationMatrix_DUM(mtx);
			
			// The transparency is read even when no reference follows, matching the write order.
			setOverriddenTransparency(dis.readFloat(), false);
			
			m_itemReference	= null;
			boolean bHasContainedGeometry = dis.readBoolean();
			if ( bHasContainedGeometry )
			{
				// setReference also overwrites the container matrix that was just read with the
				// reference's own matrix, so the read matrix is set again afterwards.
				setReference(RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format,
																			null));
				if ( mtx != null )
					setTransformationMatrix_DUM(mtx);
				// The reference takes the container's basis color.
				m_itemReference.setOverrideColor(getBasisColor(), false, false);
			}
			
			

			// Bounding boxes and the created flag are set only after a complete read; any
			// exception skips them and returns false.
			calculateInnerFields();
			
			setFullyCreated(true);
			return true;
		}
		catch ( Exception e )
		{
			Rvlog.logger.error("Error occured while reading binary of ItemContainer : " + e.toString());
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		
	}
	
	
	

	/**
	 * Both are no-ops: containers have no ghost mode or vertex insertion, matching
	 * allowsVertexInsertionOrDeletion.
	 */
	@Override
	public void resumeGhostMode() {}
	
	
	@Override
	public void setInsertVertexMode(boolean val) {}
	
	

	
	
	

	
	
	
	
	
	

	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() { return true; }



	
	
	@Override
	public boolean contains_raw( double x, double y, double z )
	{ 
		if ( m_itemReference == null )
			return false;
		
		// The point is mapped with w=1, so translation applies, and then tested against the
		// reference.
		double srcX	= RvMatrixTransformation.getTransformedX( x, y, z, 1, m_matInnerSourceToInnerContainer);
		double srcY	= RvMatrixTransformation.getTransformedY( x, y, z, 1, m_matInnerSourceToInnerContainer );
		double srcZ	= RvMatrixTransformation.getTransformedZ( x, y, z, 1, m_matInnerSourceToInnerContainer );
		
		return m_itemReference.contains_raw(srcX, srcY, srcZ);
	}
	
	
	


	
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{

		if ( m_itemReference == null )
			return Double.POSITIVE_INFINITY;
		
		double srcX	= RvMatrixTransformation.getTransformedX( x, y, z, 1.0, m_matInnerSourceToInnerContainer);
		double srcY	= RvMatrixTransformation.getTransformedY( x, y, z, 1.0, m_matInnerSourceToInnerContainer );
		double srcZ	= RvMatrixTransformation.getTransformedZ( x, y, z, 1.0, m_matInnerSourceToInnerContainer );
		
		return m_itemReference.distanceToSigned_raw(srcX, srcY, srcZ);
	}
	

	

	@Override
	public boolean intersects_raw(RvBoundingBox BB)
	{
		if ( m_itemReference == null || ! RvBoundingBox.isValid(BB) )
			return false;
		
		// The query box is mapped into the reference's frame as a box, and then tested against the
		// reference.
		RvBoundingBox BBinSource	= BB.getTransformedBoundingBox(m_matInnerSourceToInnerContainer);

		return m_itemReference.intersects_raw(BBinSource);
	}
	

	
	

	
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Points.Point3d eye, Vectors.Vector3d dir )
	{

		if ( m_itemReference == null )
			return null;
		
		
		
		// The eye and direction are copied, so the caller's objects are not changed by the
		// transform. When the cached matrix is null, they are passed on unchanged.
		Points.Point3d eyeInRef	= new Points.Point3d(eye);
		Vectors.Vector3d dirInRef		= new Vectors.Vector3d(dir);
		
		if ( m_matInnerSourceToInnerContainer != null )
		{
			m_matInnerSourceToInnerContainer.transform(eyeInRef);
			m_matInnerSourceToInnerContainer.transform(dirInRef);
		}
		
		return m_itemReference.getRayCastedSurfaceElement_raw(eyeInRef, dirInRef);
	}
	



	


	
	@Nullable
	@NoDiscard
	public Matrices.Mat4d calcMtxContainerToSource()
	{
		// Wraps the container-to-source matrix between the reference's matrix and its inverse,
		// expressing the transition in the reference's outer frame. Returns null without a
		// reference.
		if ( m_itemReference == null )
			return null;
		
		return	RvMatrixTransformation.prod(	m_itemReference.getTransformationMatrix(),
						m_matInnerContainerToInnerSource,
						m_itemReference.getTransformationMatrixInverse());
	}

	@Override
	public boolean hasCartesianSystemForEdition()
	{ return isValid(); }

	
	
	@Override
	public float getManipulatorSize()
	{ return m_manipulatorSize; }
}
