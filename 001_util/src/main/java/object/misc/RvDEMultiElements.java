/*
 * Presents a list of selected elements as one property provider for a multi-selection. The
 * constructor splits the list into orphan items and orphan groups through PM_Helper, counts
 * impacted elements by walking each orphan group's structure recursively, and records a common
 * project when every element shares one. These lists and counts are computed once, so later
 * changes to the passed list are not reflected in them. Property writes and editability checks are
 * forwarded to every orphan item and group, while reads answer only counts and the selection type.
 */
package object.misc;

import app.de.RvDEBase;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ISettable;
import properties.PM_Helper;
import properties.PropertyRW;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices;

import util.RvMutable;
import util.components.ButtonFeatures;
import util.gen.RvBoundingBox;
import util.logging.Rvlog;

public class RvDEMultiElements implements IRvPropertyProvider
{
	//--------------------------------------------------------------------------
	static public enum ElementsProperty implements IProperty
	{
		/**
		 * getValue has no case for DELETE, so reading it logs an error and returns null.
		 */
		DELETE 		  	(TypeField.BOOLEAN),
		COUNTSELECTED	(TypeField.STRING),
		COUNTIMPACTED 	(TypeField.STRING),
		;

		private TypeField m_typeField;
		ElementsProperty(TypeField typeField) {m_typeField = typeField;}
		@Override public TypeField getTypeField() {return m_typeField;}
	}
	//--------------------------------------------------------------------------

	public Set<RvDEItem> getImpactedItems() {return m_impactedItems;}
	public RvProject getUniqueProject () {return m_uniqueProject;}
	public List<RvDEElement> getElements () {return m_selectedElements;}
	public List<RvDEItemGroup> getOrphanGroups () {return m_orphanGroups;}
	public List<RvDEItem> getOrphanItems () {return m_orphanItems;}
	/**
	 * Holds the caller's list itself rather than a copy.
	 */
	protected final List<RvDEElement> m_selectedElements;
	private Set<RvDEItem> m_impactedItems = new HashSet<>();
	protected List <RvDEItemGroup> m_orphanGroups = new ArrayList<>();
	protected List <RvDEItem> m_orphanItems = new ArrayList<>();
	/**
	 * Counts each orphan item, each orphan group itself and every element nested under it, so it
	 * can exceed the size of m_impactedItems.
	 */
	private int m_impactedElementsNumber;
	/**
	 * Null when the selection is empty or spans more than one project.
	 */
	private RvProject m_uniqueProject= null; //parent project where all elements are
	
	//--------------------------------------------------------------------------
	public RvDEMultiElements (@NotNull List<RvDEElement> elements)
	{
		m_selectedElements = elements;
		// With an empty list, both orphan lists stay empty, the impacted count is 0 and the unique
		// project stays null.
		if(!elements.isEmpty())
		{
			// Must run first, because the impacted-element count and the bounding box both read
			// the orphan lists it fills.
			PM_Helper.createOrphanLists (m_orphanItems, m_orphanGroups, elements);
			calculImpactedElements();
			computUniqueProject();
		}
	}
	/**
	 * if all selected elements belong to the same project, stores that project, otherwise null
	 */
	private void computUniqueProject()
	{
		m_uniqueProject = null;
		
		if(m_selectedElements.size()==0)
		{
			return;
		}
		
		m_uniqueProject = m_selectedElements.get(0).getRelatedProject();
		for(RvDEElement element: m_selectedElements)
		{
			// Compares project references, not equality; for elements in projects A, A, B the
			// third check fails and the result is null.
			if(m_uniqueProject!=element.getRelatedProject())
			{
				m_uniqueProject = null;
				return;
			}
		}
	}
	
	/**
	 * bounding box of the orphan items and groups, expressed in the unique project coordinates
	 * A multi selection with an orphan item ans a simple group will return a box corresponding to that fraction of the hierarchy and not a box of all hierarchys 
	 * @return box
	 */
	public RvBoundingBox computeUniqueProjectBoundingBox()
	{
		// Starts from a new box; elements with invalid boxes are skipped, so if none is valid this
		// empty box is returned.
		RvBoundingBox bb = new RvBoundingBox();
		
		// Add orphan items bounding boxes (converted to unique project coordinates)
		for(RvDEItem item: m_orphanItems)
		{
			RvBoundingBox itemBB = item.getBoundingBox();
			if(!RvBoundingBox.isValid(itemBB))
				continue;
			
			RvProject project = item.getRelatedProject();
			// Maps from the element's own project into the unique project so that boxes from
			// different projects can be merged.
			Matrices.Mat4d matDataToDest = RvProjectManager.getTransitionMatrix (project, m_uniqueProject);
			RvBoundingBox bbInDest = itemBB.getTransformedBoundingBox (matDataToDest);
			bb.add (bbInDest);
		}
		
		// Add group bounding boxes (converted to unique project coordinates)
		for(RvDEItemGroup group: m_orphanGroups)
		{
			RvBoundingBox childBB = group.getBoundingBox();
			if(!RvBoundingBox.isValid(childBB))
				continue;
			
			RvProject project = group.getRelatedProject();
			Matrices.Mat4d matDataToDest = RvProjectManager.getTransitionMatrix (project, m_uniqueProject);
			RvBoundingBox bbInDest = childBB.getTransformedBoundingBox (matDataToDest);
			bb.add (bbInDest);
		}
		
		return bb;
	}
	
	private void calculImpactedElements()
	{
		// Example: two orphan items and one group holding three items gives 2 + 1 + 3 = 6, while
		// m_impactedItems holds 5 items; the set drops duplicates but the counter does not.
		m_impactedElementsNumber = m_orphanItems.size();
		m_impactedItems.addAll (m_orphanItems);
		
		for(RvDEItemGroup rvDEItemGroup: m_orphanGroups)
		{
			rvDEItemGroup.getGroupStructureNode().forAllElementsRecursiveIncludingMe(element->
			{
				m_impactedElementsNumber++;
				if(element instanceof RvDEItem)
				{
					m_impactedItems.add ((RvDEItem)element);
				}
			});
		}
	}
	public boolean isImpactedElement (@NotNull final RvDEElement element)
	{
		// A mutable holder is needed because the lambda below cannot assign a local variable.
		RvMutable.Boolean included =  new RvMutable.Boolean (false);
		
		// Orphan items are matched directly, without walking any group structure.
		if(element instanceof RvDEItem && m_orphanItems.contains ((RvDEItem)element))
		{
			return true;
		}
			
		for(RvDEItemGroup rvDEItemGroup: m_orphanGroups)
		{
			rvDEItemGroup.getGroupStructureNode().forAllElementsRecursiveIncludingMe(elem->
			{
				// Once a match is found, the remaining visits return at once, though the traversal
				// itself still runs to the end.
				if(included.get()) return;
				if(elem==element) included.set (true);
			});
		}
		return included.get();
	}

	@NotNull
	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// Exposes no properties of its own; callers query properties by key.
		return Stream.of();
	}
	
	@Override public String contextDependentType() {return "Multiple Selection";}

	@Override
	public Object getValue(final IProperty property)
	{
		RvDEMultiElements.ElementsProperty msPropNode = property.as (RvDEMultiElements.ElementsProperty.class);
		if (msPropNode == null)
		{
			// When the property is not an ElementsProperty, only the base TYPE_MS key is answered;
			// anything else returns null.
			RvDEBase.BaseProperty ePropNode = property.as (RvDEBase.BaseProperty.class);
			if(ePropNode == RvDEBase.BaseProperty.TYPE_MS)
				return contextDependentType();
		}
		else
		{
			switch (msPropNode)
			{
				case COUNTSELECTED:
					return m_selectedElements.size();
				case COUNTIMPACTED:
					// COUNTIMPACTED is returned as a String, whereas COUNTSELECTED is returned as
					// an Integer.
					return String.valueOf (m_impactedElementsNumber);

				default:
					Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + property + ")");
					break;
			}
		}
		
		return null;
	}
	
	public IProperty.EditableState getEditable ()
	{
		return IProperty.EditableState.READ_ONLY;
	}
	
	@Override
	public IProperty.EditableState isPropertyEditable(final IProperty prop, Object context)
	{
		PropertyRW<RvDEMultiElements, ButtonFeatures> propBase = prop.as(PropertyRW.class);
		if (propBase != null)
		{
			// Any PropertyRW is reported as editable before the element-specific checks run.
			return IProperty.EditableState.ENABLED;
		}

		IProperty.EditableState editable = IProperty.EditableState.ENABLED;

		RvDEMultiElements.ElementsProperty msPropNode = (prop instanceof RvDEMultiElements.ElementsProperty) ? ((RvDEMultiElements.ElementsProperty) prop) : null;

		if (msPropNode != null)
		{
			switch (msPropNode)
			{
				// The switch has only a default branch, so every ElementsProperty is disabled.
				default:
					editable = IProperty.EditableState.DISABLED;
					break;
			}
		}
		else
		{
			// Other properties stay enabled unless some orphan item or group reports DISABLED;
			// other states from children do not change the result, and an empty selection gives
			// ENABLED.
			for (RvDEItem item : m_orphanItems)
			{
				if (item.isPropertyEditable(prop, context) == IProperty.EditableState.DISABLED)
				{
					editable = IProperty.EditableState.DISABLED;
					break;
				}
			}
			if (editable == IProperty.EditableState.ENABLED)
			{
				for (RvDEItemGroup group : m_orphanGroups)
				{
					if (group.isPropertyEditable(prop, context) == IProperty.EditableState.DISABLED)
					{
						editable = IProperty.EditableState.DISABLED;
						break;
					}
				}
			}
		}
		return editable;
	}

	@Override
	final public boolean setValue (final IProperty prop, final Object newValue, final boolean bInformWorld)
	{
		boolean bOk = true;
		
		PropertyRW<RvDEMultiElements, ButtonFeatures> propBase = prop.as (PropertyRW.class);
		
		if (propBase != null)
		{
			try
			{
				ISettable<IRvPropertyProvider, Object> internalProp = prop.as(ISettable.class);
				// A PropertyRW that is not ISettable falls through to the forwarding below; an
				// exception while setting is logged and gives false.
				if (internalProp != null)
					return internalProp.setValue (this, newValue, bInformWorld);
			}
			catch(Exception e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}	
		
		// The counts cannot be set.
		if(prop==ElementsProperty.COUNTIMPACTED || prop==ElementsProperty.COUNTSELECTED)
		{
			return false;
		}
		else
		{
			// Every item and group is written even after one of them fails; the result is false if
			// any write failed.
			for(RvDEItem item: m_orphanItems)
			{
				if(!item.setValue (prop, newValue, bInformWorld))
					bOk = false;
			}
	
			for(RvDEItemGroup group: m_orphanGroups)
			{
				if(!group.setValue (prop, newValue, bInformWorld))
					bOk = false;
			}
			
			return bOk;
		}
	}
	
	public boolean isLocked()
	{
		// The selection counts as locked as soon as any one selected element is locked.
		for(RvDEElement element: m_selectedElements)
		{
			if(element.isLocked()) 
				return true;
		}
		return false;
	}
	
	public boolean selectedElementsDeleteable ()
	{
		// Both conditions must hold; empty lists pass, since allMatch on an empty stream returns
		// true.
		if(m_orphanGroups.stream ().allMatch (g->g.enableDelete()) &&
		   m_orphanItems.stream ().allMatch (t->t.allowsOperation ((byte) 4)))
		{
			return true;
		}
		
		return false;
	}
}
