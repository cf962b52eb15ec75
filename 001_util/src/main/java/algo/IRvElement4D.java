/*
 * Default behaviour for animated elements of the 3D world: two methods compute a new
 * local-to-world matrix from a double matrix and a configuration manager, either relative or
 * absolute, store it, recompute derived fields, then return the current matrix. An element counts
 * as a 4D contributor whenever its KEY_ANIMATED_OBJECT metadata entry is present.
 */
package algo;

import app.deitem.IRvEntry;

import tuples.Matrices;

import util.orga.RvConfigurationManager;

import view.pov.IRvMenuProvider;

/**
 * Interface which defines the minimum requirement for an element of the 3d world.
 */
public interface IRvElement4D extends IRvEntry, IRvMenuProvider, IRvVolume
{
	/**
	 * When the computation yields null, nothing is written and the unchanged current matrix is
	 * returned; calculateInnerFields runs only after a new matrix is set, so derived values follow
	 * it.
	 */
	default Matrices.Mat4f applyRelativeTransformForAnimation_DUM(Matrices.Mat4d mtx, RvConfigurationManager myReference, boolean isInnerSystem)
	{
		//calcul
		Matrices.Mat4f localToWorldTransformationMatrix_new = IRvTransformable.getRelativeTransformForAnimation(mtx, myReference, isInnerSystem);				
		//ecriture
		if(localToWorldTransformationMatrix_new != null)
		{
			setLocalToWorldTransformMatrix_DUM(localToWorldTransformationMatrix_new);
			calculateInnerFields();
		}
		//lecture
		return getLocalToWorldTransformationMatrix();	
	}
	
	/**
	 * Same write, recalculate and read order as the relative variant, without the inner-system
	 * flag.
	 */
	default Matrices.Mat4f applyAbsoluteTransformForAnimation_DUM(Matrices.Mat4d mtx, RvConfigurationManager myReference )
	{
		//calcul
		Matrices.Mat4f localToWorldTransformationMatrix_new = IRvTransformable.getAbsoluteTransformForAnimation(mtx, myReference);				
		//ecriture
		if(localToWorldTransformationMatrix_new != null)
		{
			setLocalToWorldTransformMatrix_DUM(localToWorldTransformationMatrix_new);
			calculateInnerFields();
		}
		//lecture
		return getLocalToWorldTransformationMatrix();	
	}
	//-----------------
	//4D feature
	//-----------------
	default boolean isContributor4D(){ return (getMetadata("KEY_ANIMATED_OBJECT")!=null);  };
	
	/**
	 * A null info still marks the element, stored as "1", since only the entry's presence is
	 * checked.
	 */
	default void setContributor4D(String info, boolean bFireEvent){ addMetadata("KEY_ANIMATED_OBJECT", info!=null?info:"1", bFireEvent); };
	default void unsetContributor4D(boolean bFireEvent){ removeMetadata("KEY_ANIMATED_OBJECT", bFireEvent);  };
	
}
