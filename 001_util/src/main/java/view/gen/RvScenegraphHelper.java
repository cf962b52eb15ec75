/*
 * Static helpers for a Java3D scene graph: factories for BranchGroup and TransformGroup nodes with
 * fixed capability sets, a guarded builder for an item's shape manager, bounding-box display, and
 * a text dump of a node tree. The bounding-box helpers expect a TransformGroup whose child 0 is a
 * Switch. Showing a box sets the group's transform, selects Switch child 0 and stores an element
 * or caller object as the Switch user data; detachBB selects child 1 and clears that data. A plain
 * RvBoundingBox is shown by wrapping it in an RvGenericBoxItem and reusing the element path. That
 * path moves the transform into the common system when the project has a data-to-common matrix.
 */
package view.gen;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import io.project.IRvProject;

import object.obj3d.volumes.RvGenericBoxItem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import orys.object.RvHoleItem;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

public class RvScenegraphHelper {

	/**
	 * Create a BG with the following caps:<br>
	 * ALLOW_DETACH()<br>
	 * ALLOW_CHILDREN_READ()<br>
	 * ALLOW_CHILDREN_WRITE()<br>
	 * ALLOW_CHILDREN_EXTEND()<br>
	 * ALLOW_BOUNDS_READ()<br>
	 * ALLOW_BOUNDS_WRITE()
	 */
    public static BranchGroup createBG(String sName,boolean bPickable){
        // Java3D only accepts capability changes before a node is live or compiled, so every
        // capability is set here at creation; the name goes into user data, where
        // getNodeDescription prints it and its category filter matches it.
        BranchGroup bg = new BranchGroup();
        bg.setPickable(bPickable);
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
        bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
        bg.setUserData(sName);
        return bg;
    }
	
	/**
	 * Create a TG with the following caps:<br>
	 * ALLOW_TRANSFORM_READ()<br>
	 * ALLOW_CHILDREN_READ()<br>
	 * ALLOW_CHILDREN_WRITE()<br>
	 * ALLOW_CHILDREN_EXTEND()<br>
	 * ALLOW_BOUNDS_READ()<br>
	 * ALLOW_BOUNDS_WRITE()<br>
	 */
	public static TransformGroup createTG(String sName, boolean bPickable) {
		// Unlike the matrix variant, this group lacks ALLOW_TRANSFORM_WRITE, so its transform
		// cannot be changed once it is live or compiled.
		TransformGroup tg = new TransformGroup();
		tg.setPickable(bPickable);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tg.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
		tg.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
		tg.setUserData(sName);
		return tg;
	}
	
	/**
	 * Create a TG with the following caps:<br>
	 * ALLOW_TRANSFORM_READ()<br>
	 * ALLOW_CHILDREN_READ()<br>
	 * ALLOW_CHILDREN_WRITE()<br>
	 * ALLOW_CHILDREN_EXTEND()<br>
	 * ALLOW_BOUNDS_READ()<br>
	 * ALLOW_BOUNDS_WRITE()<br>
	 * ALLOW_TRANSFORM_WRITE()<br>
	 */
	public static TransformGroup createTG(Mat4f mat, boolean bPickable) {
		// The transform comes from mat at creation and may be rewritten later; no name is stored
		// as user data, so getNodeDescription shows the class name of whatever user data is
		// present, or "?".
		TransformGroup tg = RvMatrixTransformation.createInstanceFullMatrixTransformGroup(mat);
		tg.setPickable(bPickable);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tg.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
		tg.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		return tg;
	}
	
	/**
	 * A Java3D BranchGroup with fewer caps than createBG:<br>
	 * ALLOW_DETACH()<br>
	 * ALLOW_CHILDREN_WRITE()<br>
	 * ALLOW_CHILDREN_EXTEND()
	 * @param sName stored as user data, to identify instances when doing pick tests
	 */
	public static BranchGroup createBGSimple(String sName, boolean bPickable) {
		// Once live, this group can still be detached and gain or replace children, but its
		// children and bounds cannot be read.
		BranchGroup bg = new BranchGroup();
		bg.setPickable(bPickable);
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setUserData(sName);
		return bg;
	}	

	/**
	 * Returns null in three cases: a null canvas, silently; a null item, after logging an error;
	 * and an exception from createAndFillShapeManager, after logging the item name, id, panel name
	 * and exception text. Callers must accept a null manager.
	 */
	public static RvDEItemShapeManager createItemShapeManager(RvDEItem item, RvCanvas3D canvas) {
		RvDEItemShapeManager mgr = null;
		if (canvas==null) return mgr;
		if (item==null) {
			Rvlog.logger.error("Item is null when creating shape manager!");
			return null;
		}

		try {
			mgr = item.createAndFillShapeManager(canvas, item);
		}
		catch(Exception e){
			Rvlog.logger.error("unable to get shape for item " +item.getName() + " id#" + item.id() + " to add in panel " + canvas.customName());  
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return mgr;
	}
	
	/**
	 * Returns false and hides the box when the element or its local-to-data transform is null,
	 * when the element is not displayed in the panel (checked only if the flag is set), or when it
	 * does not ask for a bounding box.
	 */
	private static boolean attachBBToElement(RvDEElement element, TransformGroup tg, boolean bCheckIfShouldBeDisplayed, RvPanel inThisPanel){
		Transform3D t3d = (element!=null) ? element.getTransformLocalToDataSystem() : null;
		if (t3d==null || (bCheckIfShouldBeDisplayed && !element.checkIfShouldBeDisplayed(inThisPanel)) || !element.requiresBoundingBoxDisplayWhenSelectedOrHovered()){
			detachBB(tg);
			return false;
		}

		// passage au repère common si le projet a une matrice data -> common
		IRvProject project = element.getRelatedProject();
		if (project != null && project.matrixDataToCommonExists()) {
			Mat4d mtxCommonSyst = project.getMatDataToCommon(false);
			Mat4d mtxInDataSyst = new Mat4d();
			t3d.get(mtxInDataSyst);
			// The product is dataToCommon × localToData, so a point is first taken to the data
			// system and then to common; the result overwrites t3d.
			Mat4d mtx = new Mat4d(mtxCommonSyst);
			mtx.mul(mtxInDataSyst);
			t3d.set(mtx);
		}
		
		// ajout UserData dans le Switch
		Switch SW =(Switch)tg.getChild(0);
		SW.setUserData(element);
		
		tg.setTransform(t3d);
		// Child 0 of the Switch is the visible box; detachBB selects child 1 instead.
		SW.setWhichChild(0);
		return true;
	}
	
	public static boolean attachBBToBoundingBox(RvBoundingBox boundingBox, RvProject relatedProject, TransformGroup translationGroupBB, RvPanel inThisPanel, Object userData) {
		// An invalid bounding box hides the display and returns false.
		if (!RvBoundingBox.isValid(boundingBox)){
			detachBB(translationGroupBB);
			return false;
		}
		
		// création d'un RvCartesianSystem centré sur la bounding box
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(boundingBox.center());
		// Passes half of each length, centered on the box center: lengths 4, 2 and 6 give
		// half-sizes 2, 1 and 3.
		RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, relatedProject, 0.5*boundingBox.lengthX(), 0.5*boundingBox.lengthY(), 0.5*boundingBox.lengthZ());
		
		// The panel display check is skipped for this box item.
		if (!attachBBToElement(box, translationGroupBB, false, inThisPanel)) return false;
		Switch SW =(Switch)translationGroupBB.getChild(0);
		// Replaces the box item stored by attachBBToElement with the caller's object, which
		// getUserData then returns.
		SW.setUserData(userData);
		return true;
	}
	
	/**
	 * Returns the object stored by the last successful attach, or null after detachBB.
	 */
	public static Object getUserData(TransformGroup translationGroupBB) {
		Switch SW =(Switch)translationGroupBB.getChild(0);
		return SW.getUserData();
	}
	
	static void attachBBToElement(@Nullable RvDEElement element, @Nullable RvDEItemGroup group, @NotNull TransformGroup transformBB, @NotNull TransformGroup assemblyPartTransformBB, @Nullable RvPanel panel) {
		// (assemblyPartTransformBB) affichage des bounding boxes pour les pièces d'un assemblage
		RvDEElement assemblyGroup = null;
		// The element's assembly root takes precedence; the group's root is used only when element
		// is null.
		if (element!=null) assemblyGroup = (RvDEElement)element.getAssemblyRoot();
		else if (group!=null) assemblyGroup = group.getAssemblyRoot();
		
		// The assembly box is hidden first and shown again only when the root is displayed in the
		// panel, with the root itself as user data.
		RvScenegraphHelper.detachBB(assemblyPartTransformBB);
		if (assemblyGroup!=null && assemblyGroup.checkIfShouldBeDisplayed(panel)) {
			RvScenegraphHelper.attachBBToBoundingBox(assemblyGroup.getBoundingBox(), assemblyGroup.getRelatedProject(), assemblyPartTransformBB, panel, assemblyGroup);
		}
		// Uses the checked path, so a null element or one not displayed in the panel hides
		// transformBB.
		RvScenegraphHelper.attachBBToElement(element, transformBB, true, panel);
	}	
	
	public static void detachBB(TransformGroup translationGroupBB) {
		// Hides the box by switching children rather than removing nodes, and clears the user data
		// so getUserData returns null.
		Switch SW =(Switch)translationGroupBB.getChild(0);
		SW.setUserData(null);
		SW.setWhichChild(1);
	}
		
	/**
	 * Each depth level adds three spaces of indent. The method returns null for a filtered
	 * category group, so its caller drops that node and its whole subtree.
	 */
	public static String getNodeDescription(Node node, boolean bWithItems, boolean bWithStations, boolean bWithExtras, boolean bWithItemDetails, int depth) {
		String indentToken = "   ";
		String indent = "";
		for (int j=0; j< depth; j++) indent += indentToken;

		String nodePointer = node.toString();
		// Keeps only the part from "@" onward, for example "BranchGroup@1a2b" becomes "@1a2b".
		if (nodePointer.contains("@")) nodePointer = nodePointer.substring(nodePointer.indexOf("@"));
		
		String nodeDescription =       indent + node.getClass().getSimpleName() + "("+ nodePointer + ") : ";
		Object userData = node.getUserData();
		boolean bGetDeeper = true;
		String userDataDescription = "";
		// Without user data the description stays empty, so no category case below can filter this
		// node.
		if (userData==null) nodeDescription += "?";
		else {
			if (userData instanceof RvLocator) {userDataDescription = ((RvLocator)userData).name();        if (!bWithItemDetails) bGetDeeper=false;}
			else if (userData instanceof RvHoleItem)   {userDataDescription = ((RvHoleItem)userData).getName(); if (!bWithItemDetails) bGetDeeper=false;} // WARNING : à placer avant RvDEItem, car est une extension
			else if (userData instanceof RvDEItem)     {userDataDescription = ((RvDEItem)userData).getName();    if (!bWithItemDetails) bGetDeeper=false;}
			else if (userData instanceof String)    { userDataDescription = (String)userData; }
			else    {userDataDescription = userData.getClass().getSimpleName();}
			nodeDescription += userDataDescription;
		}
		boolean bProcess = true;
		// These cases match the names given to groups through user data; a node is kept unless its
		// category flag is false.
		switch(userDataDescription) {
		case "ITEMS BRANCHGROUP" -> {if (!bWithItems) bProcess=false;}
		case "STATIONS BRANCHGROUP" -> {if (!bWithStations) bProcess=false;}
		case "MISC BRANCHGROUP", "MISC TRANSFORMGROUP", "CURSOR3D BRANCHGROUP", "CURSOR3D TRANSFORMGROUP", "OCTREES BRANCHGROUP", "OCTREES TRANSFORMGROUP", "OBJECTS BRANCHGROUP" -> {if (!bWithExtras) bProcess=false;}
		}
		if (!bProcess) return null;
		// Locators and items stop the descent here unless bWithItemDetails is set.
		if (!bGetDeeper) return nodeDescription;

		
		// Only BranchGroup and TransformGroup children are visited, in child order, each on its
		// own line; other node types, Switch included, are printed without their children.
		if (node instanceof BranchGroup) {
			BranchGroup bg = (BranchGroup)node;
			for (int i=0;i<bg.numChildren();i++) {
				Node child = bg.getChild(i);
				String childDescription = getNodeDescription(child,bWithItems, bWithStations, bWithExtras, bWithItemDetails, depth + 1);
				if (childDescription!=null) {
					nodeDescription += "\n"+childDescription;
				}
			}
		}
		else if (node instanceof TransformGroup) {
			TransformGroup tg = (TransformGroup)node;
			for (int i=0;i<tg.numChildren();i++) {
				Node child = tg.getChild(i);
				String childDescription = getNodeDescription(child, bWithItems, bWithStations, bWithExtras, bWithItemDetails, depth + 1);
				if (childDescription!=null) {
					nodeDescription += "\n"+childDescription;
				}
			}
		}		
		return nodeDescription;
	}
		
}
