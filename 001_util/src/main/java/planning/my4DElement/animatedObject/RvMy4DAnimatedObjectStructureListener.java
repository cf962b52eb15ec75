/*
 * Callbacks for changes to the animated-object tree: three per-object ones, a full structure
 * change, and a light change that only needs a repaint.
 */
package planning.my4DElement.animatedObject;

import java.util.EventListener;

public interface RvMy4DAnimatedObjectStructureListener extends EventListener  {

		public void animatedObjectCreated(RvMy4DAnimatedObjectStructureEvent e);

			public void animatedObjectModified(RvMy4DAnimatedObjectStructureEvent e);
	
			public void animatedObjectDeleted(RvMy4DAnimatedObjectStructureEvent e);

		public void structureModified(RvMy4DAnimatedObjectStructureEvent e);

			public void structureModifiedLight(RvMy4DAnimatedObjectStructureEvent e);
	
}
