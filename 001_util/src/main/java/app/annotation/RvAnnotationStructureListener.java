/*
 * Callbacks for changes to a structure node, its name or its icon; RvAnnotationStructure registers
 * each listener at most once.
 */
package app.annotation;

import java.util.EventListener;

public interface RvAnnotationStructureListener extends EventListener
{
	abstract void annotationStructureNodeModified(RvAnnotationStructureEvent e );
	abstract void annotationStructureNodeNameModified(RvAnnotationStructureEvent e );
	abstract void annotationStructureNodeIconModified(RvAnnotationStructureEvent e );
}
