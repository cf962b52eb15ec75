package app.de;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvPopupContent;
import util.components.parsing.RvRuleManager;
import util.logging.Rvlog;

/**
 * RvDENode (DataExplorer Node).
 * This class defines the features supposed to be common to all nodes in the GroupStructure trees and in the SiteStructure tree.
 *
 */
@Deprecated
public abstract class RvDENode extends RvDEBase {

	/**
	 * Only PATH_NAME, PATH_TYPE and PARENT are scriptable. The others are UI actions or toggles
	 * that appear only in property panels.
	 */
	public enum NodeProperty implements IProperty {
		@IProperty.Scriptable(aliases = "PATH_NAME", providerClass = RvDENode.class)
		PATH_NAME(TypeField.STRING), 
		@IProperty.Scriptable(aliases = "PATH_TYPE", providerClass = RvDENode.class)
		PATH_TYPE(TypeField.STRING),
		@IProperty.Scriptable(aliases = "PARENT", providerClass = RvDENode.class)
		PARENT(TypeField.NONE), 
		LOCALIZE(TypeField.BUTTON), 
		SHOWNAME(TypeField.BOOLEAN), 
		FOLLOW_LINK(TypeField.BUTTON), 
		REMOVE(TypeField.BUTTON);
		
		private TypeField m_typeField;

		private NodeProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}
	
	// Variables
	
	/**
	 * The Project to which this object belongs.
	 */
	@Nullable
	protected RvProject m_project;

	// Constructors.

	protected RvDENode() {}

	protected RvDENode(@Nullable RvProject project)
	{
		m_project = project;
	}

	protected void overwriteFrom(RvDENode source) {
		super.overwriteFrom(source);
		m_project = source.m_project;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(NodeProperty.values()));
	}
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		// A property that is not a NodeProperty goes to the base class, so subclasses can chain
		// their own enums in the same way.
		NodeProperty propNode = prop.as(NodeProperty.class);
		if(propNode == null)
			return super.setValueDirect(prop, newValue, bInformWorld);
		Object oldValue = getValue(prop);
		switch(propNode) {
			case PATH_NAME:
			case PATH_TYPE:
			// These values are derived from the tree, so a write is accepted as a no-op and fires
			// no change event.
			case PARENT:		{ return(true); }
			case LOCALIZE:
			case FOLLOW_LINK:	{ return(false); }
			case SHOWNAME:	{
				// A non-Boolean value is refused rather than coerced, and no change event is sent.
				if(newValue instanceof Boolean) {
					setNameOverlayShown((Boolean)newValue, bInformWorld);
					break;
				} else
					return(false);
			}
			case REMOVE: { 
				// This deletes the current selection in the application state, which may not be
				// this node.
				RvAppState.getCurrent().deleteWhateverIsSelected();
				break; 
			}
			default: {
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				return(false);
			}
		}
		// Reached only through break, meaning SHOWNAME or REMOVE actually ran. oldValue was read
		// before the change so listeners get the prior value.
		dispatchPropertyChange(prop, oldValue);
		return(true);
	}
	
	@Override
	public Object getValue(IProperty prop) {
		NodeProperty propNode = prop.as(NodeProperty.class); 
		if(propNode == null)
			return super.getValue(prop);
		switch(propNode) {
			case PATH_NAME:		{ return(getPathInternal(BaseProperty.NAME)); }
			case PATH_TYPE:		{ return(getPathType()); }
			case PARENT:		{ return(getParent()); }
			case LOCALIZE:      { return null;}
			case SHOWNAME:		{ return(isNameOverlayShown()); }
			case FOLLOW_LINK:
			case REMOVE: {return(null); }
			default: {
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				return(null);
			}
		}
		
	}

	@Override
	public String getValueAsString(IProperty prop) {
		NodeProperty propNode = prop.as(NodeProperty.class); 
		if(propNode == null)
			return super.getValueAsString(prop);
		switch(propNode) {
			// Only SHOWNAME has a string form here. Every other NodeProperty logs an error and
			// returns null.
			case SHOWNAME:	{ return(Objects.toString(isNameOverlayShown())); }
			default:		{
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValueAsString(" + prop + ")");
				return(null); 
			}
		}
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		NodeProperty propNode = prop.as(NodeProperty.class); 
		if(propNode == null)
			return super.isPropertyEditable(prop, context);
		switch(propNode) {
			case LOCALIZE:      { return IProperty.EditableState.ENABLED; }
			case SHOWNAME:
			case FOLLOW_LINK:      { return IProperty.EditableState.ENABLED; }
			case REMOVE: 		{ 
				// Removal is blocked while the node is locked. Other properties fall back to the
				// node's general editability.
				return isLocked() ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED; 
			}
			default: {
				return getEditable();
			}
		}
	}
	

	/**
	 * Get the most specific RvDENode which is a RvDEAssembly that holds this RvDENode (possibly itself).
	 * An assembly is a NODE which is a RvDEAssembly, and all whose descendants up to the DE root level
	 * are RvDEAssemblies. Doing so, we make sure that the parent node of the assembly root node is still the DE root level.
	 * @return
	 */
	public RvDENode getAssemblyRoot() {
		// The walk climbs while each parent is still an assembly, so the result is the highest
		// assembly in an unbroken chain of assemblies. It is null when this node itself is not an
		// assembly.
		RvDENode item = this;
		do {
			boolean isThis_a_RvDEAssembly = item.isAssembly();
			if(isThis_a_RvDEAssembly == false)
				return(null);
			
			RvDENode itemParent = item.getParent();
			if(itemParent != null && itemParent.isAssembly())
				item = itemParent;
			else
				return(item);
		} while(item != null);
		return(null);
	}

	/**
	 * In those structures where assemblies may exist, this method finds the lowest node in the hierarchy which does not belong
	 * to an assembly. In addition, for it to be visible, this node must be a RvDEItemGroup. If this method returns null, this
	 * means that all ancestors of the node are transparent folders.
	 * @return
	 */
	public RvDENode getFirstVisibleNode()
	{
		// The walk climbs from this node and stops at the first node whose parent is not an
		// assembly, or which is remarkable itself. It returns null when the root is reached
		// without a stop.
		RvDENode node = this, tmp = null;
		for( ; (tmp = node.getParent())!=null ; node = tmp)
		{
			boolean nodeParentIsTransparentFolder = tmp.isAssembly();
			if(!nodeParentIsTransparentFolder || RvDEItemGroup.isRemarkable(node))
				return(node);
		}

		return(null);
	}
	
	public abstract RvDENode getParent();
	public abstract boolean setParent(RvDENode parent);

	public boolean isAssembly() { return(false); }
	
	/**
	 * Tells whether this node is an assembly or if it belongs to an assembly.
	 * @return
	 */
	public boolean isOrBelongsToAssembly() {
		if (getAssemblyRoot() != null) {
			return(true);
		}
		return(false);
	}
	
	/**
	 * @return the SiteStructure tree associated to this Node, or null if there is no defined SiteStructure
	 */
	public RvSiteStructure getRelatedSiteStructure() {
		return(m_project != null ? m_project.getSiteStructure() : null);
	}

	/**
	 * @return the GroupStructure tree associated to this Node, or null if there is no GroupStructure defined
	 */
	public RvGroupStructure getRelatedGroupStructure() {
		return(m_project != null ? m_project.getGroupStructure() : null);
	}

	public RvDE getRelatedDE() 
	{
		return m_project != null ? m_project.getDE() : null;
	}
	
	public RvProject getRelatedProject() 
	{
		return(m_project);
	}

	
	public String isLockedStr() {
		return(isLocked() ? "true" : "false");
	}

	public abstract boolean isNameOverlayShown();
	public abstract void setNameOverlayShown(boolean bNameOverlayVisible, boolean bInformWorld);
	
	///
	/// Topology methods for the node.
	
	/**
	 * Method that removes this node from the Group Structure or Site Structure tree.
	 *  
	 * @return true upon success, false upon failure.
	 */
	protected abstract boolean removeFromDE();

	/**
	 * Method that moves this node from its current parent node, to another parent node.
	 * If adding to the new parent fails, the node is added back to its former parent.
	 * Upon success, the node is marked dirty and the related Site Structure is recompiled.
	 * @param nodeParent The new parent node to append this node to.
	 * @return True upon success, false upon failure.
	 */
	public boolean moveToParent(RvDENode nodeParent)
	{
		if(nodeParent==null)
		{
			return(false);
		}

		// getParent is not null-checked, so calling this on a root node throws.
		RvDENode nodeParentOld = getParent();
		
		// Remove from parent in the Groups Structure Tree
		if(!nodeParentOld.removeChild(this)) {
			Rvlog.logger.error("Could not remove child "+name()+" from old parent "+nodeParentOld.name());
		}

		// Insertion in the new parent in the Groups Structure Tree
		if(!nodeParent.addChild(this)) {
			Rvlog.logger.error("Could not add child "+name()+" to new parent "+nodeParent.name());
			/// Reinsertion in the former parent in the Groups Structure Tree
			nodeParentOld.addChild(this);
			return(false);
		}

		// Marking dirty and recompiling happen only after a successful add, so a failed move
		// leaves both untouched.
		setDirty(true);

		// Recompile the Site Structure Tree
		RvSiteStructure ss = getRelatedSiteStructure();
		if(ss != null) {
			ss.compile(true);
		}

		return(true);
	}
	

	/**
	 * Method that adds a child to this parent node.
	 * This is not a public method; the user should be using moveToParent instead.
	 * @param child
	 * @return false if this cannot be a parent node, or if inserting the child into the structure did not work. True upon success.
	 */
	protected abstract boolean addChild(RvDENode child);

	/**
	 * Method that removes a child from this parent node.
	 * This is not a public method; the user should be using moveToParent instead.
	 * @return false if the child does not belong to this structure or was not found herein. True upon success.
	 */
	protected abstract boolean removeChild(RvDENode child);



	// FINDER METHODS..

	/**
	 * Get the list of values of the given property for all ancestors from the root node down to this node
	 * @return
	 */
	@NotNull
	public List<String> getPathInternal(IProperty prop) {
		if (prop == null) {
			Rvlog.logger.error("null property for path!");
			return(new ArrayList<String>());
		}
		
		// The recursion goes up to the root first and then appends, so the list runs from root to
		// this node. For example, a root R, a child A and this node B give [R, A, B].
		String sSelf = getValueAsString(prop);
		List<String> vPath;
		if(getParent()==null)
			vPath = new ArrayList<>();
		else {
			vPath = getParent().getPathInternal(prop);
		} 

		vPath.add(sSelf);

		return vPath;
	}

	
	private List<String> getPathType() {
		// The TYPE property is resolved through the current rule manager. If it is missing, the
		// method returns an empty path instead of failing.
		IProperty eType = RvRuleManager.getCurrent().find("TYPE", this);
		if (eType == null) {
			Rvlog.logger.error("Attribute 'TYPE' is undefined for creating path of types.");
			return(new ArrayList<>());
		}
		
		return getPathInternal(eType);
	}


	/**
	 * Adds the custom entries of this node to the popup content
	 */
	@Override
	public boolean addPopupContent(RvPopupContent popupContent)
	{
		IRvPropertyProvider prov = this;
		return addCustomEntries(popupContent, prov);
	}
}
