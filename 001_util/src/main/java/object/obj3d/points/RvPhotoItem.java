/*
 * Represents a point-like photo annotation in a 3D scene. It is drawn as a textured square, keeps
 * a list of photo file paths, and saves its position and paths in a text description and in binary
 * form. createAndFillShapeManager builds the square and stores it under "SQUARE SHAPE" in the
 * shape manager's additional data. updateAppearance later reads it from there to switch the icon
 * appearance when selection or hover state changes. Both readers set m_srcLocatorName before
 * reading coordinates, and legacy photo paths become attachments when no ATTACHED_FILE metadata
 * exists.
 */
package object.obj3d.points;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.dataformat.Displayable;
import io.files.Attachment;
import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;

import util.HyperPath;
import util.RvTranslation;
import util.appearance.RvBasicAppearanceManager;
import util.components.BubbleEntry;
import util.components.RvPopupContent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper;
import view.ortho.RvPanelOrtho;

public class RvPhotoItem extends RvPointBaseItem {

	/**
	 * Type identifier returned by classId().
	 */
	public static final int classId = 3203;

	/**
	 * Photo paths read from "PHOTO_PATH" text lines or from binary data, and written back by both
	 * writers. Each read replaces the list instead of clearing it. loadAttachments turns these
	 * paths into attachments.
	 */
	private List<Path> m_legacyPhotosPathList = new ArrayList<>();

	public RvPhotoItem() {
	}

	
	/**
	 * setProject repeats the same three settings, so an item built with the no-argument
	 * constructor and given a project later ends in the same state.
	 */
	public RvPhotoItem( RvAppState appState, RvProject project ) {

		super( appState, project );

		this.setItemGroupId_insideCurrentProject( 0, false );
		this.setPointLike( true );
		this.setPickingContributor( false,false );		
	}

	@Override
	public void setProject( RvAppState appState, RvProject project )
	{		
		super.setProject(appState,project);
		this.setItemGroupId_insideCurrentProject( 0, false );
		this.setPointLike( true );
		this.setPickingContributor( false,false );
	}

	@Override
    public double radiusWhenPointLike( ) {
        // The configuration item must hold a Double, because unboxing it to the double return
        // value needs a non-null value.
        return (Double) appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE"); 
    }

	/**
	 * Always returns true, and returns early without changes when the manager, its additional data
	 * or the stored "SQUARE SHAPE" is missing. Selection takes priority over hover, so an item
	 * that is both selected and hovered gets "PHOTO ICON SELECTED".
	 */
	public boolean updateAppearance( RvDEItemShapeManager mgrShapeBG )
	{
		boolean bFonctionExists = true;

		if ( mgrShapeBG == null )
			return bFonctionExists;

		RvConfigurationManager mgr = (RvConfigurationManager)mgrShapeBG.getAdditionalData();
		if ( mgr == null )
			return bFonctionExists;

		Shape3D shp = (Shape3D)mgr.getConfigurationItem("SQUARE SHAPE");
		if ( shp == null )
			return bFonctionExists;

    	final boolean isSelected  = this.belongsToCurrentSelection();
    	final boolean isHovered = this.isHoveredOrBelongsToHoveredAssembly();
    	String appKey = "PHOTO ICON";
    	if ( isSelected )
    		appKey += " SELECTED";
    	else if ( isHovered )
    		appKey += " HOVERED";
    	else
    		appKey += " UNSELECTED";
		Canvas3D canvas = mgrShapeBG.canvas;
    	final Appearance app = RvBasicAppearanceManager.getAppearance(appKey,canvas);

		shp.setAppearance( app );

		return bFonctionExists;
	}

	/**
	 * Always returns false and leaves the manager untouched.
	 */
	public boolean updateShapeManager( RvDEItemShapeManager mgrShapeBG, int actionMask )
	{
		return false;
	}


	public RvDEItemShapeManager createAndFillShapeManager( RvCanvas3D canvas, Object referenceElement )
	{
    	// The super call supplies the manager and its itemBranchGroup; the square built below is
    	// added to that group.
    	final RvDEItemShapeManager mgrShapeBG = super.createAndFillShapeManager( canvas, referenceElement );
		
    	final BranchGroup bg = mgrShapeBG.itemBranchGroup;
    	final boolean isSelected  = this.belongsToCurrentSelection();
    	final boolean isHovered = this.isHoveredOrBelongsToHoveredAssembly();
    	String appKey = "PHOTO ICON";
    	if ( isSelected )
    		appKey += " SELECTED";
    	else if ( isHovered )
    		appKey += " HOVERED";
    	else
    		appKey += " UNSELECTED";
    	final Appearance app = RvBasicAppearanceManager.getAppearance(appKey,canvas);
    	// The configured annotation size is used by default. In an orthographic panel, the display
    	// manager's point size and annotation scale factor replace it.
    	double defaultSize = (Double) appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE"); 
    	float scaleFactor = 1.0f;
    	if ( canvas.panel() instanceof RvPanelOrtho ) {
    		RvPanelOrtho panelOrtho = (RvPanelOrtho)canvas.panel();
    		RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
    		if ( displayMgr != null ) {
    			scaleFactor = displayMgr.displayAnnotationScaleFactor();
    			defaultSize = displayMgr.getItemPointDisplaySize();
    		}
    	}

    	Points.Point3d eyeInDataSystem = canvas.getCameraCoordinates( this.getRelatedProject() );

		// The square is centred on the item, so each half-extent is half the scaled size; for
		// example, size 0.2 with scale 1 gives 0.1, which makes a square 0.2 wide.
		double halfSizeU = 0.5 * defaultSize * scaleFactor;
		double halfSizeV = 0.5 * defaultSize * scaleFactor;
    	Shape3D shp = null;

		// With a point of view, the square is built directly in data coordinates, in a plane
		// spanned by a horizontal axis and a vertical axis at the centre. Its geometry is fixed,
		// so it faces the camera position read at the time of this call.
		RvPov attachedPov = canvas.getPointOfView( );
		if ( attachedPov != null ) {
			RvLocator attachedLocator = attachedPov.usedLocator();
			// The vertical axis comes from the point of view's locator when there is one, and from
			// the global Y axis otherwise.
			Vectors.Vector3d verticaleInDataSystem = (attachedLocator != null ) ? attachedLocator.axisY() : RvUtilGeom.axisY();
			
			Points.Point3f CinDataSystem = this.getCenter();
			
			Vectors.Vector3d dirInDataSystem = RvUtilGeom.vecteurUnitaire( eyeInDataSystem, CinDataSystem );			
			// The cross product of the eye-to-centre direction and the vertical gives the
			// horizontal axis of the square's plane.
			Vectors.Vector3d horizontaleInDataSystem = RvUtilGeom.produitVectoriel(dirInDataSystem, verticaleInDataSystem);

			RvCartesianSystem cartesian = new RvCartesianSystem();
			cartesian.setOrigin( CinDataSystem );
			cartesian.setAxis( horizontaleInDataSystem, verticaleInDataSystem, false, false );


			QuadArray square = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
			square.setCoordinate(0, cartesian.localToGlobal( -halfSizeU, -halfSizeV, 0.0) );
			square.setCoordinate(1, cartesian.localToGlobal( halfSizeU, -halfSizeV, 0.0) );
			square.setCoordinate(2, cartesian.localToGlobal( halfSizeU, halfSizeV, 0.0) );
			square.setCoordinate(3, cartesian.localToGlobal( -halfSizeU, halfSizeV, 0.0) );
			// The texture coordinates map the whole image onto the quad, with corner (-half,-half)
			// at (0,0) and the opposite corner at (1,1).
			square.setTextureCoordinate(0, 0, new TexCoord2f(0, 0));
			square.setTextureCoordinate(0, 1, new TexCoord2f(1, 0));
			square.setTextureCoordinate(0, 2, new TexCoord2f(1, 1));
			square.setTextureCoordinate(0, 3, new TexCoord2f(0, 1));

			shp = new Shape3D( square, app );
			shp.setUserData(referenceElement);
			// updateAppearance calls setAppearance on this shape after it is live, which needs
			// this capability.
			shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			bg.addChild(shp);

		}
		else {

			// Without a point of view, the quad is built around the local origin. The
			// TransformGroup below moves it to the item's centre, and the OrientedShape3D rotates
			// it about that origin so it keeps facing the viewer.
			QuadArray square = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
			square.setCoordinate(0, new Points.Point3d(-halfSizeU, -halfSizeV, 0.0));
			square.setCoordinate(1, new Points.Point3d(+halfSizeU, -halfSizeV, 0.0));
			square.setCoordinate(2, new Points.Point3d(+halfSizeU, +halfSizeV, 0.0));
			square.setCoordinate(3, new Points.Point3d(-halfSizeU, +halfSizeV, 0.0));

			square.setTextureCoordinate(0, 0, new TexCoord2f(0, 0));
			square.setTextureCoordinate(0, 1, new TexCoord2f(1, 0));
			square.setTextureCoordinate(0, 2, new TexCoord2f(1, 1));
			square.setTextureCoordinate(0, 3, new TexCoord2f(0, 1));

			Transform3D translation = new Transform3D();
			translation.setTranslation(new Vectors.Vector3d(this.getCenter()));
			TransformGroup orientedRectTG = new TransformGroup(translation);

			orientedRectTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);


			// Billboard-like shape always facing the viewer
			shp = new OrientedShape3D();
			shp.setCapability(Shape3D.ALLOW_PICKABLE_READ);
			shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			shp.setCapability(OrientedShape3D.ALLOW_AXIS_READ);
			shp.setCapability(OrientedShape3D.ALLOW_POINT_READ);
			shp.setCapability(OrientedShape3D.ALLOW_MODE_READ);
			shp.setCapability(OrientedShape3D.ALLOW_SCALE_READ);
			shp.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
			shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			shp.setCapability(Shape3D.ALLOW_AUTO_COMPUTE_BOUNDS_READ);
			shp.setCapability(Shape3D.ALLOW_BOUNDS_READ);
			shp.setCapability(Shape3D.ALLOW_COLLISION_BOUNDS_READ);

			((OrientedShape3D)shp).addGeometry(square);
			shp.setAppearance(app);
			shp.setUserData(referenceElement);

			// Picking follows the item's own pickable flag here, whereas the other branch leaves
			// the Shape3D default.
			shp.setPickable(this.isPickable());			

			((OrientedShape3D)shp).setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
			((OrientedShape3D)shp).setRotationPoint(new Points.Point3f( 0.0f, 0.0f, 0.0f ));


			orientedRectTG.addChild(shp);	


			
			
			bg.addChild(orientedRectTG);
		}	    	
    	
    	
    	// Replaces any additional data the super call set, so "SQUARE SHAPE" is the only entry
    	// updateAppearance can find.
    	RvConfigurationManager additionnalData = new RvConfigurationManager();
    	additionnalData.setConfigurationItem("SQUARE SHAPE", shp);
    	mgrShapeBG.setAdditionalData(additionnalData);
    	
		return mgrShapeBG;

	}
	
	/**
	 * Records the locator name, or an empty string when the locator is null, before delegating.
	 * The writers then save the locator of the latest move.
	 */
	public void moveVertex( RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d toThisPosition, int i, RvLocator locator, boolean bRecalculateShape )
	{
		String locname = "";
        if (locator!=null)
        {
        	locname = locator.name();
        }

		m_srcLocatorName = locname;
		
        super.moveVertex(editContextManager, canvas, toThisPosition, i, locator, bRecalculateShape);
	}

		
	/**
	 * Parses "TAG:: value" lines by splitting on "::". A value is taken only when there are
	 * exactly two parts; otherwise it is empty. Unknown tags are ignored. Order matters: "COORD
	 * NATIVE" and the locator name must come before "VERTEX", because VERTEX uses them when it is
	 * read. For example, "COORD NATIVE:: 1" followed by "VERTEX:: ..." reads the coordinates with
	 * a null locator.
	 */
	public void instantiateInnerFieldsWithThisDescription( List< String > lines, RvSiteStructure siteStructure )
	{
		m_legacyPhotosPathList = new ArrayList<>();
		boolean bInProjectNativeSystem = false;
		for ( String line : lines )
		{
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = (tmpSplit.length == 2) ? tmpSplit[1].trim() : "";
			
			switch (tag) 
			{
				case "VERTEX LOCATOR NAME":
				case "VERTEX ATTACHED LOCATOR":
					m_srcLocatorName = dataStr;
					break;
				case "COORD NATIVE":
					bInProjectNativeSystem = "1".equals( dataStr );
					break;
				case "VERTEX":
				{
					// In native mode, the coordinates are read without a locator transform;
					// otherwise, they are read relative to the locator named so far.
					RvLocator locator = bInProjectNativeSystem ? null : siteStructure.getLocator( m_srcLocatorName );
					Points.Point3d P = RvIoBinaryRV3D.readCoordinatesRealToMotor( dataStr, locator );
					this.setCenter_raw( P ,false );
				}
				break;
				case "PHOTO_PATH":
					Path photoPath = Paths.get(dataStr);
					// A path that is null or empty is logged and skipped, so it never reaches the
					// list.
					if(RvUtil.isNullOrEmpty(photoPath))
					{
						Rvlog.logger.error("Invalid path for PhotoItem "+dataStr);
						break;
					}
					m_legacyPhotosPathList.add(photoPath);
					break;
			}
		}
		// Runs once after all lines are read, so the bounding boxes reflect the final centre.
		this.calculateInnerFields();
		this.setFullyCreated(true);
	}

	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> 	lines = new ArrayList<>();
		
		// Always declares native coordinates, so the parser reads the VERTEX line back with a null
		// locator. The locator name is still saved for later use.
		lines.add("COORD NATIVE:: 1");
		lines.add("VERTEX ATTACHED LOCATOR:: "	+ m_srcLocatorName	);
		final Points.Point3f	p = this.getCenter();
		if ( p != null )
		{
			lines.add("VERTEX:: "+  RvIoBinaryRV3D.writeCoordinatesMotorToReal(p) );
		}
		if (!m_legacyPhotosPathList.isEmpty())
		{
			for(int i = 0; i<m_legacyPhotosPathList.size(); i++)
			{
				// Written without a space after "::"; this does not matter because the parser
				// trims the value.
				lines.add("PHOTO_PATH::"+m_legacyPhotosPathList.get(i));
			}
		}
		return lines;
	}

	public void resumeGhostMode()
	{
	}

	/**
	 * Moves the item only when the click hit a real cloud point. The point is converted from
	 * common to data coordinates, positioned relative to the point of view's locator, recalculated
	 * and announced with STRUCTURE_MODIFIED. The returned flag comes from the edit context and
	 * does not depend on whether the move happened.
	 */
	public boolean updateStructure( boolean 						bClicked, 
									RvCanvas3D 						srcCanvas 			, 
									RvPanelActionHelper.RvPanelMouseEvent 	me 			,
									int 							mousePosPivotX		,
									int 							mousePosPivotY 		,
									Points.Point3d 					clickedPoint 		, 
									boolean 						bIsAPointOfTheCloud , 
									boolean 						bSetGhostMode		)
	{
		RvPov 			pov 			= null;
		if ( srcCanvas != null )
			pov = srcCanvas.getPointOfView();

		RvLocator	locator = null;
		if (pov != null)
			locator = pov.usedLocator();


		final RvEditContextManager 	editContextManager 				= RvEditContextManager.getCurrent(); 
		final boolean 				bUpdateRequiresARealPointOfTheCloud = currentStateRequiresAPointOfTheCloud( editContextManager, srcCanvas );

		if ( bIsAPointOfTheCloud )
		{
			this.setDateLastModified_DUM(new Date());		
			this.setPosition_raw( IRvProject.common2Data(clickedPoint,this.getRelatedProject()), locator, true );
			
			this.calculateInnerFields();		
			this.setFullyCreated(true);
			this.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
		}

		return bUpdateRequiresARealPointOfTheCloud;
	}

	
	@Override
	public void setInsertVertexMode( final boolean val )
	{
	}

	public void write3D(RvWriterOBJ 	writer, Matrices.Mat4d matDataToCS )
    {    	
		
    }



	public String type() {
		return "Photo";
	}
	
	@Override
    public String contextDependentType()
	{
        return type();
    }

	/**
	 * When the item is selected, it draws an orange circle only if the point of view's locator has
	 * the same name as the item's source locator. It then draws coordinate info in the selection
	 * manager's coordinate system. The super call runs in every case, after these drawings.
	 */
	public void drawOverlay( RvCanvas3D canvas, Graphics2D draw )
	{
		if ( isSelected() )
		{
			final RvPov 			pov 		= canvas.getPointOfView();
			Points.Point3d PInCommonSys = IRvProject.data2Common(this.getCenter(),this.getRelatedProject());

			if ( pov != null &&	pov.usedLocator() != null && pov.usedLocator().name().equals(m_srcLocatorName) ) {
				RvUtilJava2D.drawCircleVertex( PInCommonSys, 8, canvas, draw, Color.ORANGE, null, true, false, null);
			}

			final RvSelectionManager selectionManager = RvSelectionManager.getCurrent( );
			RvUtilJava2D.drawCoordinatesInfo( PInCommonSys, null, selectionManager.getCopyCurrentCoordinateSystem(), paramDraw2D( RvAppState.ElementStatus.SELECTED ), canvas, draw );			
		}
		super.drawOverlay( canvas, draw );
	}

	
	/**
	 * These four counts describe the single quad: 4 vertices split into 2 triangles.
	 */
	public int nbPoints3DHR() {
		return 4;
	}

	public int nbTriangles3DHR() {
		return 2;
	}

	public int nbPoints3DInShape() {
		return 4;
	}

	public int nbTriangles3DInShape() {
		return 2;
	}

	public int classId() {
		return classId;
	}

	public Map<IProperty,String> getHeadersCSV()
    {
		Map<IProperty,String>		vHeaders	= super.getHeadersCSV();
		
		vHeaders.put(RvDEItem.ItemProperty.CENTER_X				, RvTranslation.getString("Items.ttc.PtX")				);
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Y				, RvTranslation.getString("Items.ttc.PtY")				);
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Z				, RvTranslation.getString("Items.ttc.PtZ")				);
		
		return vHeaders;
    }
    
	public Map<IProperty,String> getValuesAsMapStrings()
    {
		Map<IProperty,String>		vValues	= super.getValuesAsMapStrings();
		this.addCenterToLineCSV(vValues);
		
		return vValues;
    }

	public RvEditMode.ActionType[] getStandardActionTypes()
	{
		return RvEditMode.MANIPULATOR_TRANSLATE_ACTIONS;
	}

	public float getManipulatorSize()
	{
		return 1.f;
	}

	/**
	 * Field order is locator name, coordinates, then, except in light format, photo count and photo
	 * paths; readBinarySpecificData reads them back in this order, so both must change together.
	 */
	public void writeBinarySpecificData( @NotNull final WriteBinaryParameters 			params )
	{
		// The sanitized version is matched against lowercase labels such as "v1.2" in the switch
		// below.
		final String				formatVersion = params.getVersionIdSanitized();

		RvSiteStructure siteStructure = this.getRelatedSiteStructure( );	
		final RvLocator locator = (siteStructure != null) ? siteStructure.getLocator( m_srcLocatorName ) : null;
		
		try {
			final DataOutputStream	dataOut					= params.getDataOut();
			// A null locator name is written as an empty string, so the reader's readUTF always
			// finds a string.
			dataOut.writeUTF( (m_srcLocatorName != null ) ? m_srcLocatorName : "");  
			RvLocator locatorUsedForWriting = locator;
			
			// The light format always writes coordinates with no locator transform. Other formats
			// use the locator only for versions up to v1.2.
			if ( params.getFormat().equals("light") ) {
				locatorUsedForWriting = null;
			}
			else {
				// Versions up to v1.2 store coordinates relative to the source locator
				switch ( formatVersion )
				{
					case "v1.0":
					case "v1.1":
					case "v1.2":
						locatorUsedForWriting = locator;
						break;
					case "v1.3":
					default:
						locatorUsedForWriting = null;
						break;
				}
			}
			RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(this.getCenter(),locatorUsedForWriting	,dataOut);
			// Light format stops after the coordinates, as the light reader does.
			if ( !params.getFormat().equals("light") ) {
				// The count is written first so the reader knows how many readUTF calls follow.
				// writePhotosData writes exactly one string per entry, so the count and the
				// strings stay in step.
				dataOut.writeInt(this.m_legacyPhotosPathList.size());
				writePhotosData(params,dataOut);
			}

		} 
		catch (Exception ex) 
		{
			// Errors are logged and not rethrown, so the caller gets no failure signal.
			Rvlog.logger.error("error writing PhotoItem "+m_name+" : "+ex.getMessage());
		}
	}
	
	/**
	 * When attached data is copied and an output directory is set, each existing regular file is
	 * copied to outputDirectory/id/fileName, keeping its file date, and only the file name is
	 * written. For example, "/a/b/img.jpg" is copied to out/<id>/img.jpg and written as "img.jpg".
	 * A missing file or a failed copy writes the original path instead.
	 */
	private void writePhotosData(WriteBinaryParameters params, DataOutputStream dataOut ) throws IOException
	{
		if (!m_legacyPhotosPathList.isEmpty())
		{
			for (int i=0; i<m_legacyPhotosPathList.size(); i++)
			{			
				Path pathToImage =  m_legacyPhotosPathList.get(i);
				if ( params.isCopyAttachedData() && params.getOutputDirectory() != null )
				{
					File srcFile = this.getImageFile( pathToImage );					
					if ( srcFile != null && srcFile.exists() && !srcFile.isDirectory() ) 
					{
						String fname = srcFile.getName();
						File destFile = new File(params.getOutputDirectory() + File.separator + this.id() + File.separator + fname);				
						try {
							FileUtils.copyFile( srcFile, destFile, true);
							pathToImage = Paths.get( fname );
						} catch (Exception e) 
						{
							Rvlog.logger.error("Unable to copy file " + srcFile + " to " + destFile );
						}
					}
				}
		
				dataOut.writeUTF( pathToImage.toString() );
			}
		}
	}
	
	public boolean readBinarySpecificData( DataInputStream 						dis, 
										   String 								versionId,
										   String 								format)
	{
		// A null version defaults to "V1.0". Trimming and lowercasing make, for example, "V1.2 "
		// match the "v1.2" case.
		final String				formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();		
		Points.Point3f				position 		= new Points.Point3f();
		RvLocator					locator 		= null;
		boolean						bOk 			= false;

		final RvSiteStructure	siteStructure = (this.getRelatedProject() != null) ? this.getRelatedProject().getRelatedSiteStructure() : null; 
		
		if (format==null || !format.equals("light")) {
			try 
			{
				m_srcLocatorName = dis.readUTF();
				RvLocator locatorUsedForReading = null;				
				
				// Versions up to v1.2 store coordinates relative to the source locator
				switch ( formatVersion )
				{
					case "v1.0":
					case "v1.1":
					case "v1.2":
						locatorUsedForReading = (siteStructure!=null) ? siteStructure.getLocator( m_srcLocatorName ) : null;
						break;
					case "v1.3":
					default:
						locatorUsedForReading = null;
						break;
				}
				// Versions up to v1.2 decode coordinates relative to the named locator, looked up
				// only when a site structure exists; later or unknown versions use none.
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor( dis, versionId, locatorUsedForReading,	position );
				bOk = true;
			
				// Each non-light read replaces the list and also registers every path as an
				// attachment right away. The light branch leaves the list unchanged.
				m_legacyPhotosPathList = new ArrayList<>();
				int nbPaths = dis.readInt();
				for (int i=0; i<nbPaths; i++)
				{
					Path photoPath = Paths.get(dis.readUTF());
					m_legacyPhotosPathList.add(photoPath);
					this.addAttachment(new Attachment(new HyperPath(photoPath)), false);
				}
				

				this.setFullyCreated(true);
			} 
			catch (Exception ex)
			{
				// Read failures are logged at debug level and reported by returning false; true is
				// returned only after a complete read.
				Rvlog.logger.debug( Rvlog.toString(ex) );
				return false;
			}
		}
		else {
			try 
			{
				m_srcLocatorName = dis.readUTF();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor( dis, versionId, null,	position );
				bOk = true;
			

				this.setFullyCreated(true);
			} 
			catch (Exception ex)
			{
				Rvlog.logger.debug( Rvlog.toString(ex) );
				return false;
			}			
		}
		
		if (bOk) {
			// The decoded position is applied only after a successful read, without an extra
			// locator transform, because any locator conversion already happened during decoding.
			this.setPosition_raw( new Points.Point3d(position), locator, false );
			this.setFullyCreated(true);		
		}

		return true;
	}

	@Override
	public void calculateInnerFields()
	{
		// Invalid items keep their previous boxes and octree link.
		if (!m_isValid)
			return;
		this.setTransformationMatrix_DUM( this.getTransformationMatrix() );
		this.m_innerBB 	= new RvBoundingBox();
		this.m_BB 		= new RvBoundingBox();
		// The inner box holds only the local origin and the outer box holds only the centre,
		// matching a point-like item. The octree link is updated after both boxes are rebuilt.
		this.m_innerBB.add(0.0,0.0,0.0);
		this.m_BB.add( this.getCenter() );
		this.updateModelOctreeLink();
	}

	@Override
	public boolean addPopupContent( final @NotNull RvPopupContent popupContent )
	{
		// Without a displayable attachment, only the super call's content and result are kept.
		// Otherwise, an image entry is added and its addContent result is returned.
		boolean				result = super.addPopupContent( popupContent );

		final Displayable	info = this.getFirstDisplayableAttachment();
		if ( info == null )
			return result;

		// The icon can be null when the attachment has no image; the entry is still added.
		ImageIcon					imageIcon = this.createIconForEntry( info );
		
		final BubbleEntry	entry = new BubbleEntry( this				,
													 null 				,
													 null               ,
													 false				);
        entry.m_bubbleEntryType = BubbleEntry.BubbleEntryType.IMAGE;			
		entry.setIcon( imageIcon );

		return popupContent.addContent( entry );
	}

	/**
	 * Returns null when the displayable has no image. Otherwise, it scales the image to a fixed
	 * width of 300 while keeping the aspect ratio.
	 */
	private ImageIcon createIconForEntry( final @NotNull Displayable entryDisplayable )
	{
		final ImageIcon icon;

		final BufferedImage     entryImage = entryDisplayable.image();
        if( entryImage == null )
            return null;

        final int thumbnailWidth = 300;
        // Multiplying before dividing keeps integer precision; for example, a 600x400 image gives
        // 400*300/600 = 200.
        final int thumbnailHeight = entryImage.getHeight() * thumbnailWidth / entryImage.getWidth();

        Image   thumbnail = entryImage.getScaledInstance( thumbnailWidth    ,
                                                          thumbnailHeight   ,
                                                          Image.SCALE_SMOOTH);

        icon = new ImageIcon( thumbnail );
		
		return icon;
	}
	
	@Override
	public synchronized void loadAttachments()
	{
		// Normal loading is used when ATTACHED_FILE metadata exists or there are no legacy paths.
		// Otherwise, the legacy paths are converted into attachments and the attached-files JSON
		// is exported.
		if (this.getMetadata("ATTACHED_FILE")!= null || RvUtil.isNullOrEmpty(m_legacyPhotosPathList))
			super.loadAttachments();
		else
		{
			convertLegacyPhotosIntoAttachments();
			this.exportAttachedFilesJson();
		}
	}

	private void convertLegacyPhotosIntoAttachments()
	{
		// Repeats both conditions, so nothing is added if metadata is present or the list is
		// empty, even when called from elsewhere.
		if (!RvUtil.isNullOrEmpty(m_legacyPhotosPathList) && getMetadata("ATTACHED_FILE")==null)
		{
			m_legacyPhotosPathList.forEach(p-> addAttachment(new Attachment(new HyperPath(p)),false));
		}
	}

}
