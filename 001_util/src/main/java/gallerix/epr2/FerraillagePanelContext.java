/*
 * Finds which panel a canvas belongs to and which frame the ferraillage view uses. An instance
 * keeps a canvas's panel only when it is a `FerraillageElementPanel`. The static
 * `getViewCartesianSystem` starts from the selected element's frame. When a nappe is selected, it
 * instead uses the nappe's axes placed at the element's origin, with X and Z negated for the nappe
 * at index 0.
 */
package gallerix.epr2;

import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public class FerraillagePanelContext 
{
	/**
	 * Null when the canvas's panel is of another type; `isFerraillagePanel` tests this.
	 */
	public FerraillageElementPanel controlPanelGeneric;

	public FerraillagePanelContext(RvCanvas3D srcCanvas){
		RvPanel panel = srcCanvas.panel();
		if(panel instanceof FerraillageElementPanel){
			FerraillageElementPanel ferrPanel=(FerraillageElementPanel) panel;
			controlPanelGeneric = ferrPanel;
		}
	}
	
	public boolean isFerraillagePanel(){
		if(controlPanelGeneric!=null){
			return true;
		}
		else{
			return false;
		}
	}

	private static RvCartesianSystem getViewCartesianSystem(FerraillageElement element){
		if(element==null){
			return null;
		}
		
		RvCartesianSystem elemCart = element.getCartesianSystem();
		FerraillageNappe ferNappe = FerraillageModule.getSelectedElemNappeWhenRelevant();
		if (ferNappe==null)	// pas de nappe : repère de l'élément
		{
			return elemCart;
		}
		else
		{
			// Axes are taken from the nappe while the origin is taken from the element.
			RvCartesianSystem cartesianTowardsInterior = new RvCartesianSystem(ferNappe.getCartesianSystem()); 
			cartesianTowardsInterior.setOrigin(elemCart.origin());
			// For the first nappe X and Z are negated and Y is rebuilt as the product of new Z and
			// new X.
			if (FerraillageModule.getNappeIndex(ferNappe)==0){
				// première nappe : axes X et Z inversés
				Vectors.Vector3f newAxisX = new Vectors.Vector3f(cartesianTowardsInterior.axisX());
				newAxisX.negate();
				Vectors.Vector3f newAxisZ = new Vectors.Vector3f(cartesianTowardsInterior.axisZ());
				newAxisZ.negate();
				Vectors.Vector3f newAxisY = RvUtilGeom.produitVectoriel(newAxisZ, newAxisX);
				cartesianTowardsInterior.setAxis(newAxisX, newAxisY, false, false);
			}
			return cartesianTowardsInterior;
		}
	}
	


	public static RvCartesianSystem getViewCartesianSystem()
	{
		
		FerraillageStructureNode selectedNode = FerraillageModule.getSelectedNode();
		// No selected node gives a null element, and so a null frame.
		FerraillageElement selectedElement = selectedNode!=null? selectedNode.getFerraillageElement() : null;
		return getViewCartesianSystem(selectedElement);
	}
}
