package app.deitem;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import decision.IRvFilterable;
import io.obj.RvWriterOBJ;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import octree.IRvOctreeComponent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvColorHelper;
import util.graphics.RvGeometryInstance;
import util.graphics.RvGeometryManager;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement
		implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, 
		IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {
	
	/**
	 * Branch group of an item. It keeps the item id, and its user data refers to the item.
	 */
	public static class RvDEItemBranchGroup extends BranchGroup {
		private final long m_itemId;
		
		/**
		 * Free data attached to the branch group.
		 */
		private Object m_additionalData;
		
		
		public long getItemId() {
			return m_itemId;
		}

		public void setAdditionalData(Object data) {
			this.m_additionalData = data;
		}

		public Object getAdditionalData() {
			return m_additionalData;
		}
		

		public RvDEItemBranchGroup(long itemId) {
			m_itemId = itemId;
		}
		
		
		
		/**
		 * For these branch groups, userData should refer to the item
		 */
		public RvDEItem getItem() {
			return (RvDEItem)this.getUserData();
		}
	}
	
	/**
	 * Whether the default pivot is public.
	 */
	protected boolean m_bIsDefaultPivotPublic;
	
	/**
	 * Public flags of the structure pivots, by index.
	 */
	protected boolean[] m_structurePivotsPublicFlags;
	
	/**
	 * Pivots local to the item, not defined in the structure.
	 */
	@NotNull
	protected List<RvPivot> m_localUserDefinedPivots = new ArrayList<>();
	
		
	/**
	 * Inner bounding box of the item.
	 */
	protected RvBoundingBox m_innerBB = null;
	
	/**
	 * Color overriding the item's own color, or null.
	 */
	@Nullable
	protected Color m_overrideColor = null;


	///////////////////////////////////////////////////////////////////
	// section : shapes

	
	/**
	 * Creates (action mask bit 1) or updates (action mask bit 4) the shapes of the group from the given geometry.
	 * A list of RvGeometryInstance where at least one instance has an appearance descriptor gets one shape
	 * per geometry with its own appearance; anything else gets a single shape using appearanceIfNotSet.
	 */
	private void doActionOnEmbeddedGeometries(Group tg, 
			Object geometry, Appearance appearanceIfNotSet, RvCanvas3D canvas, 
			Object sourceElement, int actionMask) {
		Shape3D shp = null;
		
		if(geometry == null)
			return;
		
		// Bit 1 creates new shapes and bit 4 updates existing ones. If both are set, creation
		// wins; with neither set, nothing happens.
		boolean bCreate = (actionMask & 1) != 0;
		if(!bCreate) {
			boolean bUpdateGeometry = (actionMask & 4) != 0;
			if(!bUpdateGeometry)
				return;
		}
		
		boolean isGeometryWithEmbeddedAppearances = false;
		// The labelled block lets the loop leave as soon as one geometry instance with an
		// appearance descriptor is found.
		out:
		if(geometry instanceof List<?> theList && theList.size() > 0) {				
			// Only the first element's class is checked, and it must be exactly
			// RvGeometryInstance. A list of its subclasses, or a list whose first element is
			// something else, takes the single-shape path.
			Class<?> srcDataType = theList.get(0).getClass();
			if(srcDataType == RvGeometryInstance.class) {
				// first case contains appearance
				@SuppressWarnings("unchecked")
				List<RvGeometryInstance> theListOfGeomInstances = (List<RvGeometryInstance>)geometry;
				for(RvGeometryInstance geom : theListOfGeomInstances) {
					if(geom.getAppearanceDescriptor() != null) {
						isGeometryWithEmbeddedAppearances = true;
						break out;
					}
				}
			}
		}

		
		if(isGeometryWithEmbeddedAppearances) {
			if(!tg.getCapability(13))
				tg.setCapability(13);
			// The "PRIMARY" marker keeps this group when removeAllSecondaryBranchGroups prunes
			// children, because that method matches "primary" case-insensitively.
			tg.setUserData("PRIMARY;GEOMETRY;WITH APPEARANCES");

			@SuppressWarnings("unchecked")
			List<RvGeometryInstance> geomInstancesWithAppearances = (List<RvGeometryInstance>)geometry;
			int indexInTG = 0;
			for(RvGeometryInstance geomElem : geomInstancesWithAppearances) {
				Geometry geom = geomElem.getGeometry();
				if(geom == null)
					continue;

				RvAppearanceDescriptor appDesc = geomElem.getAppearanceDescriptor();
				Appearance appToApply = appDesc != null ? 
						appDesc.createAppearanceInstance(canvas, getTextureRootPath()) :
							appearanceIfNotSet;
				if(bCreate) {
					shp = new Shape3D();
					RvGeometryManager.assignGeometryToShape(shp, geom);
					shp.setCapability(13);
					shp.setCapability(15);
					shp.setUserData(sourceElement);
					shp.setPickable(this.isPickable());
					if(appToApply != null)
						shp.setAppearance(appToApply);
					tg.addChild(shp);
				} else {
					// On update, the n-th non-null geometry is matched to the n-th child by
					// position. If the group has fewer children, or that child is not a Shape3D,
					// that geometry is silently left out.
					Node node = indexInTG < tg.numChildren() ? tg.getChild(indexInTG) : null;
					shp = node != null && (node instanceof Shape3D) ? (Shape3D)node : null;
					if(shp != null) {
						RvGeometryManager.assignGeometryToShape(shp, geom);
						if(appToApply != null)
							shp.setAppearance(appToApply);
					}
					indexInTG++;
				}
			}
			
		}
		else {
			// 2nd case. No appearances set
			tg.setUserData("PRIMARY;GEOMETRY;WITHOUT APPEARANCES");
			if(bCreate) {
				shp = new Shape3D();
				shp.setCapability(13);
				shp.setCapability(15);
				shp.setUserData(sourceElement);
				shp.setPickable(isPickable());
				shp.setAppearance(appearanceIfNotSet);
				tg.addChild(shp);				
			} else 
				shp = (Shape3D)tg.getChild(0);
			// The raw geometry object is passed on as is. This may be a single geometry, an empty
			// list, or a list with no appearance descriptors.
			RvGeometryManager.assignGeometryToShape(shp, geometry);
			
		}
	}
	
	
	/**
	 * Removes every child of the item branch group whose user data doesn't contain "primary".
	 * @param mgrShapeBG
	 * @return false if there was nothing to do 
	 */
	private static boolean removeAllSecondaryBranchGroups(RvDEItemShapeManager mgrShapeBG) {
		if(mgrShapeBG == null)
			return false;
		RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
		if(bg.numChildren() == 0)
			return false;

		boolean bDone = false;
		int currChildInd = 0;
		// The index only advances past a kept child or one that failed to be removed. After a
		// removal, the next child shifts into the same index.
		while(!bDone) {
			if(currChildInd < bg.numChildren()) {
				Node node = bg.getChild(currChildInd);
				// Children whose user data is not a String are removed, as are strings without
				// "primary".
				if((node.getUserData() instanceof String) && 
						((String)node.getUserData()).toLowerCase().contains("primary")) {
					currChildInd++;
					continue;
				}
			} else
				break;
		
			try {
				bg.removeChild(currChildInd);
			} catch(Exception e) {
				Rvlog.logger.error("error trying to remove child in mgrShapeBG for item " + (mgrShapeBG.item != null ? mgrShapeBG.item.getName() : "?") + " of type " + (mgrShapeBG.item != null ? mgrShapeBG.item.type() : "?"));
				Rvlog.logger.error(Rvlog.toString(e));
				// skip the child that can't be removed
				currChildInd++;
			}
			 
		}
		// True is returned even if every child was primary and nothing was removed.
		return true;
	}
	
	
	///////////////////////////////////////////////////////////////////////
	// write an item 3D data
	
	@Override
	public List<Points.Point3d> getCopyVerticesInCommonSystem() {
		int nbVertices = nbVertices();
		// No vertices gives null, not an empty list.
		if(nbVertices == 0)
			return null;
		Matrices.Mat4d mtx = getInnerToCommonMatrix();
		List<Points.Point3d> lst = new ArrayList<Points.Point3d>();
		for(int i = 0; i < nbVertices; i++) {
			Points.Point3f P = getCopyVertex(i, true);
			if(P == null)
				lst.add(null);
			else {
				// The point is widened to double before the transform, so the common-system
				// coordinates keep double precision.
				Points.Point3d PinCommon = new Points.Point3d(P);
				mtx.transform(PinCommon);
				lst.add(PinCommon);
			}
		}
		return lst;
	}
	
	

	
	//
	// handles
	//
	
	public int nbHandles() {
		// One handle per vertex.
		return nbVertices();
	}
	
	
	public void moveVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d toThisPosition, int i, RvLocator locator, boolean bRecalculateShape) {
		// by default, do nothing
	}

	
	public boolean tryInsertVertex(@NotNull RvPanelActionHelper.RvPanelMouseEvent mouseEvent, @Nullable Points.Point3d pointFoundInCommonSystem) {
		return false;
	}
	
	public void removeVertex(RvEditContextManager editContextManager, int i, boolean bRecalculateShape) {
		// by default, do nothing
	}

	
	public void removeEdge(RvEditContextManager editContextManager, int i, boolean bRecalculateShape) {
		// by default, do nothing
	}

	public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d pt, Vectors.Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape) {
		// by default, do nothing
	}
	
	public void write3D(RvWriterOBJ writer) {
		write3D(writer, null);
	}
	
	public void write3D(RvWriterOBJ writer, Matrices.Mat4d mtxDataToCS) {
		RvDEItemShapeManager mgrShapeBG = createAndFillShapeManager(null, this);
		// The static write3D returns without writing when the manager's item is null, so the item
		// is set here.
		mgrShapeBG.item = this;
		RvDEItemGroup group = getGroup();
		write3D(writer, mgrShapeBG, getName(), group != null ? group.name() : "", mtxDataToCS);
	}
	
	
	/**
	 * Writes the item branch group of the given shape manager with the OBJ writer.
	 * Static, so that it can be called without an item instance.
	 * @param writer
	 * @param mgrShapeBG
	 * @param itemName
	 * @param fatherGroupName
	 * @param mtxDataToCS
	 */
	public static void write3D(RvWriterOBJ writer, RvDEItemShapeManager mgrShapeBG,
			String itemName, String fatherGroupName, Matrices.Mat4d mtxDataToCS) {
		if(mgrShapeBG == null || mgrShapeBG.itemBranchGroup == null || mgrShapeBG.item == null)
			return;
		
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		
		if(bg == null)
			return;
	
		
		try {
			// Write errors are logged and not rethrown, so the caller cannot tell whether the node
			// was written.
			writer.writeNode(bg, fatherGroupName, mtxDataToCS);
		} catch(Exception e) {
			Rvlog.logger.error(itemName + ": to calculate or write a 3D model => " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	public void exportOBJ(File file, Matrices.Mat4d mtx) {
		RvWriterOBJ writer = null;
		try {
			// If the file cannot be opened, the export returns with only a debug log.
			writer = new RvWriterOBJ(file);
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		if(writer == null)
			return;
		write3D(writer, mtx);
		try {
			writer.close();
		} catch (InterruptedIOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

	}

	
	///////////////////////////////////////////////////////////////////////
	// item type
	
	/**
	 * Identifier of the item class, used by <code>getTranslatedNameForID()</code> 
	 * to get the translated name.
	 */
	public abstract int classId();
	
	@Override
	public String printType() {
		return type();
	}
	
	public static String getTranslatedNameForID(int id) {
		// For example, id 12 gives the key "RvSystem.items.12".
		String mykey = "RvSystem.items." + id;
		return RvTranslation.getString(mykey);
	}
	
	@Override
	public String toString() {
		return contextDependentType() + ": " + name();
	}
	
	@Reflect
	public String getTranslatedName() {
		return RvDEItem.getTranslatedNameForID(classId());
	}
	
	
	/**
	 * Formats a point given in the data system for PDMS export.
	 */
	protected String toStringPDMS(Points.Point3f coordInDataSys, Matrices.Mat4d mtxDelta, String relativeTo) {
		return toStringPDMS(new Points.Point3d(coordInDataSys), mtxDelta, relativeTo);
	}
	
	
	protected String toStringPDMS(Points.Point3d coordInDataSys, Matrices.Mat4d mtxDelta, String relativeTo) {		
		return RvUtilFormat.toStringPDMS(coordInDataSys, getRelatedProject(), mtxDelta, relativeTo);
	}


	@Nullable
	protected Matrices.Mat4f getMatInnerToPDMS() {
		return null;
	}
	
	
	protected String toStringOrientationPDMS(Matrices.Mat4d mtxDelta) {
		Matrices.Mat4f mtxToData = getTransformationMatrixByRef();	
		Matrices.Mat4f mat = RvMatrixTransformation.prod(new Matrices.Mat4f[]{mtxToData, getMatInnerToPDMS()});
		return RvUtilFormat.toStringOrientationPDMS(mat, mtxDelta, getRelatedProject());
	}
	
	
	public List<String> getDescriptionExportPDMS(RvDEElement rootNode, Matrices.Mat4d mtxDelta, String levelType, boolean exportFullPath) {
		String pathToWrite = RvUtilFormat.getPathPDMS(getName(), classId(), rootNode, exportFullPath);
		return stringForExportPDMS_Specific(mtxDelta, levelType, pathToWrite);
	}

	
	@Nullable
	public List<String> stringForExportPDMS_Specific(Matrices.Mat4d matrixToApply, String levelType, String pathToWrite) {
		return null;
	}
	
	public int getPrimitiveTypeRVM() {
		return -1;
	}
	
	@Nullable
	public List<String> stringForExportRVM_Specific() {
		return null;
	}
	
	/**
	 * Builds the RVM export lines of the item; returns an empty list if the item can't be exported.
	 */
	public List<String> getDescriptionExportRVM(Matrices.Mat4d mtxDelta) {
		// Every failed check logs the reason and returns this list empty, never null.
		List<String> lines = new ArrayList<String>();
		
		// checks about the item's reliability
		if(getPrimitiveTypeRVM() == -1) {
			Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : no primitive defined", name(), id()));
			return lines;
		}
		
		if(!RvBoundingBox.isValid(m_innerBB)) {
			Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : has an invalid inner bounding box", name(), id()));
			return lines;
		}
		
		
		RvBoundingBox bb = getBoundingBox(); 
		if(!RvBoundingBox.isValid(bb)) {
			Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : has an invalid bounding box", name(), id()));
			return lines;
		}

		
		List<String> linesSpecific = stringForExportRVM_Specific();
		if(RvUtil.isNullOrEmpty(linesSpecific)) {
			Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : wasn't able to get specific export data", name(), id()));
			return lines;
		}

		// The block opened by CNTB is closed by CNTE after the item-specific lines.
		lines.add("CNTB");
		
        // branchIdx
        lines.add("\t 1 \t 2");

        // formatted branch name
        if(getName().equals(""))
        	lines.add(RvUtil.withoutAccent((getTranslatedName())));
        else 
        	lines.add(RvUtil.withoutAccent(this.getName()));

        
        float scaleInnerToData = getTransformationScale();
        float unitExport = 1 / 1000f;
        // With an inner-to-data scale of 2, scaleInnerToExport is 2 / 0.001 = 2000, so an inner
        // coordinate of 0.5 is written as 1000.
        float scaleInnerToExport = scaleInnerToData / unitExport; 
        
        Matrices.Mat4d cartesianForExport = new Matrices.Mat4d(getCartesianForExportRVM());
        Matrices.Mat4d mtxAfter = RvMatrixTransformation.prod(new Matrices.Mat4d[]{mtxDelta, cartesianForExport});
        // The matrix carries the 1/1000 factor, while the box corners below carry
        // scaleInnerToExport instead.
        mtxAfter.setScale(unitExport);
        
        // exported center
        Points.Point3d center = bb.center(); // in data sys
        center = RvTransformations.motorToReal(center); // in real data sys
        // Locale.US forces a decimal point whatever the default locale. A centre x of 1.23456 is
        // written as "1234.56".
        lines.add("\t " + String.format(Locale.US, "%.2f", center.x * 1000) + "    " + String.format(Locale.US, "%.2f", center.y * 1000) + "    " + String.format(Locale.US, "%.2f", center.z * 1000));
        
        // primCount
        lines.add("\t 1");
        
        lines.add("PRIM");
        
        lines.add("\t 1"+"\t 1");
        
        // primitive type
        lines.add("\t " + getPrimitiveTypeRVM());


		// transformation matrix rows
                lines.add("\t " + String.format(Locale.US, "%.7f", mtxAfter.m00) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m01) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m02) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m03));
                lines.add("\t " + String.format(Locale.US, "%.7f", mtxAfter.m10) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m11) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m12) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m13));
                lines.add("\t " + String.format(Locale.US, "%.7f", mtxAfter.m20) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m21) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m22) + "    " + String.format(Locale.US, "%.7f", mtxAfter.m23));   

        // bbmin bbmax in cartesian coordinates
        RvBoundingBox BBinnerInCart = getInnerBoundingBoxForExportRVM();
        Points.Point3d bbminInCart = BBinnerInCart.min();
        Points.Point3d bbmaxInCart = BBinnerInCart.max();

        float x1 = (float)(bbminInCart.x * scaleInnerToExport);
        float y1 = (float)(bbminInCart.y * scaleInnerToExport);
        float z1 = (float)(bbminInCart.z * scaleInnerToExport);
        float x2 = (float)(bbmaxInCart.x * scaleInnerToExport);
        float y2 = (float)(bbmaxInCart.y * scaleInnerToExport);
        float z2 = (float)(bbmaxInCart.z * scaleInnerToExport);
        // Taking min and max per axis after scaling keeps the first line the lower corner, even
        // when a negative scale swaps the scaled corners.
        lines.add("\t " + String.format(Locale.US, "%.7f", Math.min(x1, x2)) + "    " + String.format(Locale.US, "%.7f", Math.min(y1, y2)) + "    " + String.format(Locale.US, "%.7f", Math.min(z1, z2)));
        lines.add("\t " + String.format(Locale.US, "%.7f", Math.max(x1, x2)) + "    " + String.format(Locale.US, "%.7f", Math.max(y1, y2)) + "    " + String.format(Locale.US, "%.7f", Math.max(z1, z2)));
                // end of bbox data
				
		// specific data
		lines.addAll(linesSpecific);

        // end of branch
        lines.add("CNTE");

		lines.add("\t 1\t 2");

		return lines;		
	}
		
	/**
	 * Returns the item's description as newline-separated lines.
	 */
	public final String getMyDescription() {
		// A null list gives an empty string.
		List<String> lines = getMyDescriptionAsList();
		return  lines != null ? String.join("\n", lines)  : "";
	}
	
	/**
	 * Serializes the user-defined pivots and the public flags of the pivots.
	 */
	private List<String> getMyPivotsDescription() {
		List<String> lines = new ArrayList<String>();
		
		if(!RvUtil.isNullOrEmpty(m_localUserDefinedPivots)) {
			for(RvPivot pivot : m_localUserDefinedPivots) {
				lines.add("PIVOT:: " + pivot.toStringSerialize());
			}
		}
		
		if(m_bIsDefaultPivotPublic) {
			// The default pivot line is written only when that pivot is public. Its absence means
			// not public.
			lines.add("PIV_DEF_PUBLIC:: " +  1 );
		}
		
		List<String> publicStructPivotIndices = new ArrayList<String>();
		// The flags array must not be null here. For example, flags {true, false, true} give
		// "PIV_STRUCT_PUBLIC:: 0 2".
		for(int i = 0; i < m_structurePivotsPublicFlags.length; i++) {
			if(m_structurePivotsPublicFlags[i])
				publicStructPivotIndices.add(String.valueOf(i));
		}
		
		if(!RvUtil.isNullOrEmpty(publicStructPivotIndices)) {
			String indicesStr = String.join(" ", publicStructPivotIndices);
			lines.add("PIV_STRUCT_PUBLIC:: " + indicesStr);
		}
				
		return lines;
	}
	
	private final List<String> getMyDescriptionAsList() {
		// The list returned by getMyInnerDescription is appended to, so it must be modifiable. It
		// may be null, in which case a list is created when there is something to add.
		List<String> lines = getMyInnerDescription();

		// add display info
		List<String> displayInfo = getMyDisplayDescription();
		if(!RvUtil.isNullOrEmpty(displayInfo)) {
			if(lines == null)
				lines = new ArrayList<String>();
			lines.addAll(displayInfo);
		}
		
		List<String> pivotInfo = getMyPivotsDescription();
		if(!RvUtil.isNullOrEmpty(pivotInfo)) {
			if(lines == null)
				lines = new ArrayList<String>();
			lines.addAll(pivotInfo);
		}
		
		return lines;
	}
	
	
	public List<String> getMyDisplayDescription() {
		List<String> lines = new ArrayList<String>();
		if(m_overrideColor != null) {
			lines.add("COLOR:: " + m_overrideColor.getRed() + " " + m_overrideColor.getGreen() + " " +
			m_overrideColor.getBlue());		
			
			float overridenTransparency = overridenTransparency();
			// Transparency is written only together with an override colour, and only when it is
			// not opaque.
			if(!RvColorHelper.isOpaqueConsistency(overridenTransparency)) {
				lines.add("TRANSPARENCY:: " + overridenTransparency);
			}	
		}
		
		RvOverlayCommentHandler handler = overlayCommentHandler(); 
		if(handler != null)
			handler.appendMyDescription(lines);
		// Both overlay flags are always written, as 1 or 0.
		lines.add("DISPLAY_OVERLAY_NAME:: " + (this.isNameOverlayShown() ? "1" : "0"));
		lines.add("DISPLAY_OVERLAY_COMMENTS:: " + (this.isCommentOverlayShown() ? "1" : "0"));

		return lines;
	}
	
	/**
	 * Item-specific description lines.
	 * If you need to print a 3D point in a more appropriate way with the help of
	 * toStringPDMS or a similar method, do it.
	 */
	public abstract List<String> getMyInnerDescription();

	
	/**
	 * Instantiates the item's fields from a description.
	 */
	public final void instantiateSpecificFieldsWithThisDescription(String description, RvSiteStructure siteStructure) {
		List<String> displayInfo = new ArrayList<String>();
		List<String> pivotInfo = new ArrayList<String>();
		List<String> innerFields = new ArrayList<String>();
		// The description is split into display, pivot and item-specific lines before anything is
		// set.
		dispatchInfo(description, displayInfo, pivotInfo, innerFields);
		// Clearing the local pivots first means reading a description twice does not append the
		// same pivots twice.
		if(m_localUserDefinedPivots != null)
			m_localUserDefinedPivots.clear();

		
		// Item-specific fields are read first, then display info, then pivots.
		instantiateInnerFieldsWithThisDescription(innerFields, siteStructure);
		
		instantiateDisplayInfoWithThisDescription(displayInfo);
		instantiatePivotInfoWithThisDescription(pivotInfo);
	}
	
}
