package planning.my4DElement.animatedObject;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.util.List;

import notifications.IRvNotifProgress;

import org.jogamp.java3d.Transform3D;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;

import tuples.Matrices;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/**
 * Static helpers that add, remove and frame animated objects for a planning.
 */
public class RvMy4DAnimatedObjectHelper {

	/** 
	 * Fonctions de gestion des Objets Animés de la planification
	 */

	/**
	 * Ajoute un objet animé à la planification ; un élément de maquette est d'abord recopié
	 */
	public static void addAnimatedObject(RvMy4DPlanning my4dPlanning, IRvElement4D animatedObject) {

		// Null planning or object makes this a silent no-op.
		if( my4dPlanning == null ) return;
		if( animatedObject == null ) return;

		IRvElement4D animatedObjectToAdd = null;

		// Dans le cas où c'est une élément de maquette ...
		//		l'objet est recopié dans le groupe des objets animés de la planification

		if( animatedObject instanceof RvDEElement ) {

			RvDEElement elem = (RvDEElement)animatedObject;

			boolean bReadOnly = true;
			IRvNotifProgress notif = null;

			// Groupe de destination des objets animés
			RvGroupStructureNode currentGsNode = my4dPlanning.getAnimatedObjetMy4DGroup(elem.getRelatedProject()).getGroupStructureNode();		
			// Copies land in the animated-object group of the element's own project.
			RvGroupStructureNode destGsNode = currentGsNode;


			if( elem instanceof RvDEItem )
				animatedObjectToAdd = RvDE.copyItem((RvDEItem)elem, destGsNode, animatedObject.name() );
			else  {
				// Any model element that is not an item is assumed to be a group; another subtype
				// fails the cast.
				RvDEItemGroup groupToCopy = (RvDEItemGroup)elem;
				animatedObjectToAdd = RvDE.copyGroup(
						groupToCopy.getGroupStructureNode(), 
						destGsNode, 
						true, 
						animatedObject.name(), 
						bReadOnly, 
						notif);
			}

		} else {

			// Sinon l'élément est ajouté tel quel

			animatedObjectToAdd = animatedObject;
		}

		// The planning receives the copy, not the original model element.
		my4dPlanning.addAnimatedObject(animatedObjectToAdd);

	}

	public static void removeAnimatedObject(RvMy4DPlanning my4dPlanning, IRvElement4D animatedObject) {

		if( my4dPlanning == null ) return;
		if( animatedObject == null ) return;

		List<IRvElement4D> animatedObjects = my4dPlanning.getTransformableItemList();

		// Only objects already in the planning's transformable list are removed; unknown ones are
		// ignored.
		if(animatedObjects!=null && animatedObjects.contains(animatedObject)) {

			// The model element deletion is requested before the planning drops the reference.
			if( animatedObject instanceof RvDEElement ) 
				my4dPlanning.getAppState().askToDeleteElement(  (RvDEElement)animatedObject );

			my4dPlanning.removeAnimatedObject(animatedObject);

		}

	}

	// ------------------------------------------
	// REVIEW & CAMERA
	// ------------------------------------------

	public static void createNewCamera(RvMy4DModule module, RvPanel panel, RvProject project) {

		if( module==null ) return;
		if( panel==null ) return;
		RvAppState appState = module.getAppState();

		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		if( my4dPlanning==null) return;

		// The app state is only checked for null and is not used after this point.
		if( appState==null ) return;

		RvCanvas3D canvas = panel.canvas();

		// 1) Transformation Matricielle
		Transform3D lookAt=canvas.getLookAt();
		Matrices.Mat4f matrix=new Matrices.Mat4f();
		// Copies the current view transform so the camera starts where the canvas is looking.
		lookAt.get(matrix);

		// 2) Angle ouverture
		double fieldOfView=canvas.fieldOfView();

		// The camera is created by a static call; the module's planning is only checked for null.
		RvMy4DPlanning.createNewCamera(matrix, (float) fieldOfView, project);

	}


}
