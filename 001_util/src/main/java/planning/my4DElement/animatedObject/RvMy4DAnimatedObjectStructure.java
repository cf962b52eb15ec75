/*
 * Keeps a tree of the planning's animated objects for display and relays planning events to its
 * own listeners. The constructor and updateStructureFully build a root node holding no object,
 * with one child node per animated object in list order. Planning events either rebuild that tree,
 * add or remove one child, or change nothing. Each event then goes out as an
 * RvMy4DAnimatedObjectStructureEvent carrying "STRUCTURE" and "PLANNING", plus "ANIMATED_OBJECT"
 * for per-object events. The tree is always changed before listeners are called, so a listener
 * that rebuilds from toTreeTableUserObjectStructure during the callback sees the new state.
 */
package planning.my4DElement.animatedObject;

import algo.IRvElement4D;

import app.appstate.RvAppState;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

/**
 * Model de l'arborescence à afficher dans l'application pour les objets animés
 * de la planification
 * 
 * 
 */
public class RvMy4DAnimatedObjectStructure implements RvMy4DPlanningListener {

	/**
	 * Created with the instance and never reassigned here, so every call to the getter returns the
	 * same set.
	 */
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	
	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	

	// ============================================================
	// === LISTENERS
	// ============================================================
	
	private final EventListenerList m_listeners = new EventListenerList();

	
	// ============================================================
	// === STRUCTURE 
	// ============================================================
	
	protected RvMy4DAnimatedObjectStructureNode root = null;

	/**
	 * The application state given to the constructor, kept only for callers of appState().
	 */
	protected RvAppState appState;
		
	public RvAppState appState() {
		 return appState;
	}

	/**
	 * The planning given to the constructor; event handlers read their planning from the event
	 * instead of this field.
	 */
	protected RvMy4DPlanning m_planning = null;
	
	public RvMy4DPlanning getMy4DPlanning() {
		return m_planning;
	}

	// --------------
	// Constructeur
	// --------------

		public RvMy4DAnimatedObjectStructure(RvMy4DPlanning planning, RvAppState appState, List<IRvElement4D> animatedObjects) {
			
			m_planning = planning;
			this.appState = appState;
			
			// The tree is built here, so root is never null once construction ends; a null list
			// gives a root with no children.
			updateStructureFully(animatedObjects);

		}

		// -------------------------
		// === ACCESSEURS ET LISTENERS
		// -------------------------

			public void addListener(RvMy4DAnimatedObjectStructureListener listener) {
				// Do not add the same listener more than once
				RvMy4DAnimatedObjectStructureListener[] listeners = m_listeners.getListeners(RvMy4DAnimatedObjectStructureListener.class);
				// Compares by reference, so adding the same listener twice registers it once,
				// while two equal but separate listeners both stay registered.
				for (int i = 0; i < listeners.length; i++) {
					if (listeners[i] == listener) {
						return;
					}
				}
				
				m_listeners.add(RvMy4DAnimatedObjectStructureListener.class, listener);
			}
			
			public void removeListener(RvMy4DAnimatedObjectStructureListener listener) {
				// Removes one registration of this exact listener; nothing happens if it was never
				// added.
				m_listeners.remove(RvMy4DAnimatedObjectStructureListener.class, listener);
			}
			
			/**
			 * Each call returns a new array of the listeners in the order they were added.
			 */
			public RvMy4DAnimatedObjectStructureListener[] getListeners() {
				return m_listeners.getListeners(RvMy4DAnimatedObjectStructureListener.class);
			}
			
				
		// -------------------------------------------------
		// === CONVERSION VERS STRUCTURE ARBORESCENTE RvTreeTableUserObjectStructure
		// -------------------------------------------------
				
		public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {

			// Converts the whole tree from the root on every call, so the result reflects the
			// latest rebuild or add/remove.
			RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure(true);

			return myDataTree;

		}

		// -------------------------------------------------
		// === MISE A JOUR DE STRUCTURE ARBORESCENTE RvTreeTableUserObjectStructure
		// -------------------------------------------------

			/**	
			 *  Met à jour complètement la structure arborescente 
			 * 			=> A appeler avant de afficher la structure dans un TreeTable
			 * */	
			public void updateStructureFully(List<IRvElement4D> animatedObjects) {

				// ---------------------------------
				// === RACINE "Objet Animé" ===
				// ---------------------------------

					root = new RvMy4DAnimatedObjectStructureNode(this);
					// The root stands for the tree as a whole and holds no animated object; only
					// its children do.
					root.setAnimatedObject(null);


				// ---------------------------------
				// === ENFANTS ===
				// ---------------------------------

					if( animatedObjects != null ) {

						// Each object gets its own node even if it appears twice in the list, so
						// duplicates show as separate rows.
						for(IRvElement4D animatedObject : animatedObjects ) {

							RvMy4DAnimatedObjectStructureNode vNode = new RvMy4DAnimatedObjectStructureNode(this);
							vNode.setAnimatedObject(animatedObject);
							root.addChild(vNode);

						}
					}

			}

			
			
	// ----------------------------------
	// === MISE A JOUR suite à évènements DE L'OBJET RvMy4DPlanning ===
	// ----------------------------------

		@Override
		public void planningImported(RvMy4DPlanningEvent e) {

			// Reads "PLANNING" and "ANIMATED_OBJECTS" from the event; the list must be an
			// ArrayList, or the cast fails.
			RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData( "PLANNING" );
			ArrayList<IRvElement4D> animatedObjects =   (ArrayList<IRvElement4D>)e.getEventData( "ANIMATED_OBJECTS" );
			// With no list, the current tree is kept and no listener is told, so the display stays
			// as it was.
			if( animatedObjects==null ) return;
			
			// Replaces the root, so nodes from the previous tree are no longer reachable from this
			// structure.
			updateStructureFully(animatedObjects);

			// Rebuilt first and notified second, so a listener such as the browser, which
			// resynchronises from this structure, reads the imported objects.
			if( getListeners()!=null && getListeners().length>0 ) {

				RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
				event.setEventData( "STRUCTURE", this);
				event.setEventData( "PLANNING", planning);

				for( RvMy4DAnimatedObjectStructureListener listener : getListeners() )
					listener.structureModified(event);

			}
			

		}
		

		/** The import of all 4D data carries the animated objects read by planningImported. */
		@Override
		public void my4DDataImported(RvMy4DPlanningEvent e) {
			// Uses the same event data keys as planningImported, so this event has to carry
			// "ANIMATED_OBJECTS" too.
			planningImported(e);
		}

		@Override
		public void activityModified(RvMy4DPlanningEvent e) {
			
			RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData( "PLANNING" );
			
		}

		@Override
		public void activitiesModified(RvMy4DPlanningEvent e) {
			
			RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData( "PLANNING" );
						
		}

		/**
		 * Passes the change on without touching the tree; listeners rebuild from the tree as it
		 * stands.
		 */
		@Override
		public void structureModified(RvMy4DPlanningEvent e) {
			
			RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData( "PLANNING" );

			if( getListeners()!=null && getListeners().length>0 ) {

				RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
				event.setEventData( "STRUCTURE", this);
				event.setEventData( "PLANNING", planning);

				for( RvMy4DAnimatedObjectStructureListener listener : getListeners() )
					listener.structureModified(event);

			}
			
		}

		/**
		 * Passed on as a light change; the browser only repaints in response, unless it started
		 * the action itself.
		 */
		@Override
		public void structureModifiedLight(RvMy4DPlanningEvent e) {

			RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData( "PLANNING" );

			if( getListeners()!=null && getListeners().length>0 ) {

				RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
				event.setEventData( "STRUCTURE", this);
				event.setEventData( "PLANNING", planning);

				for( RvMy4DAnimatedObjectStructureListener listener : getListeners() )
					listener.structureModifiedLight(event);

			}
			
		}

		// ----------------------------------
		
			@Override
			public void scenarioCreated(RvMy4DPlanningEvent e) {}

			@Override
			public void scenarioModified(RvMy4DPlanningEvent e) {}			

			@Override
			public void scenarioDeleted(RvMy4DPlanningEvent e) {}
			
			@Override
			public void volumeCreated(RvMy4DPlanningEvent e) {}
	
			@Override
			public void volumeModified(RvMy4DPlanningEvent e) {}			
			
			@Override
			public void volumeDeleted(RvMy4DPlanningEvent e) {}
			
			@Override
			public void kinematicCreated(RvMy4DPlanningEvent e) {}

			@Override
			public void kinematicModified(RvMy4DPlanningEvent e) {}			
			
			@Override
			public void kinematicDeleted(RvMy4DPlanningEvent e) {}

			@Override
			public void scenariosModified(RvMy4DPlanningEvent e) {}
			
			@Override
			public void itemModified(RvMy4DPlanningEvent e) {}

		// ----------------------------------

			@Override
			public void animatedObjectCreated(RvMy4DPlanningEvent e) {

				// The object comes from the "ANIMATED_OBJECT" key; without it, nothing is added
				// and no listener is told.
				RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData( "PLANNING" );
				IRvElement4D concernedAnimatedObject = (IRvElement4D)e.getEventData( "ANIMATED_OBJECT" );

				if( concernedAnimatedObject==null ) return;

				// The new child is added to the end under the root, so it shows after the objects
				// that are already there.
				root.addChild(concernedAnimatedObject);

				if( getListeners()!=null && getListeners().length>0 ) {

					RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
					event.setEventData( "STRUCTURE", this);
					event.setEventData( "PLANNING", planning);
					// The original event value is passed on unchanged, so listeners get the same
					// object that was added to the tree.
					event.setEventData( "ANIMATED_OBJECT", e.getEventData( "ANIMATED_OBJECT" ));

					for( RvMy4DAnimatedObjectStructureListener listener : getListeners() )
						listener.animatedObjectCreated(event);

				}

			}

			@Override
			public void animatedObjectModified(RvMy4DPlanningEvent e) {
				
				// The tree is not changed because a node keeps its object by reference; listeners
				// just redraw what the object now holds.
				RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData( "PLANNING" );

				if( getListeners()!=null && getListeners().length>0 ) {

					RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
					event.setEventData( "STRUCTURE", this);
					event.setEventData( "PLANNING", planning);
					event.setEventData( "ANIMATED_OBJECT", e.getEventData( "ANIMATED_OBJECT" ));

					for( RvMy4DAnimatedObjectStructureListener listener : getListeners() )
						listener.animatedObjectModified(event);

				}
				
			}

			@Override
			public void animatedObjectDeleted(RvMy4DPlanningEvent e) {
				
				RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData( "PLANNING" );
				IRvElement4D concernedAnimatedObject = (IRvElement4D)e.getEventData( "ANIMATED_OBJECT" );

				// A missing object leaves the tree as it was and skips notification.
				if( concernedAnimatedObject==null ) return;

				// Removed before listeners run, so a rebuild done during the callback no longer
				// shows this object.
				root.removeChild(concernedAnimatedObject);

				if( getListeners()!=null && getListeners().length>0 ) {

					RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
					event.setEventData( "STRUCTURE", this);
					event.setEventData( "PLANNING", planning);
					event.setEventData( "ANIMATED_OBJECT", e.getEventData( "ANIMATED_OBJECT" ));

					for( RvMy4DAnimatedObjectStructureListener listener : getListeners() )
						listener.animatedObjectDeleted(event);

				}

			}

			@Override
			public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {}

			@Override
			public void remoteControlObjectModified(RvMy4DPlanningEvent e) {}
			
			@Override
			public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {}
		
}
