package util.components.treeTable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.gen.RvUtil;

/**
 *	Class helps to represent model objects for tree-table GUIs.
 */
public class RvTreeTableUserObjectStructure 
{
	/**
	 * @return my root object (user object structure is representing a hierarchy pf sub-groups) 
	 */
	public RvTreeTableUserObject getMe() { return m_me; }
	
	/**
	 * @return list of contained objects (not as sub-groups)
	 */
	public List<RvTreeTableUserObject> 				getObjects() { return m_objects; }
	/**
	 * @return subgroups
	 */
	public List<RvTreeTableUserObjectStructure> 	getSubTrees() { return m_subtrees; }

	public RvTreeTableUserObjectStructure()
	{
		// Copy-on-write lists allow iteration during concurrent changes, which the recursive walks
		// below depend on.
		m_subtrees = new CopyOnWriteArrayList<RvTreeTableUserObjectStructure>();
		m_objects = new CopyOnWriteArrayList<RvTreeTableUserObject>();
	}
	
	/**
	 * Clears the structure recursively: drops the my-object and the contained objects of this
	 * structure and of all sub structures, so that the references can be released.
	 */
	public void emptyMe()
	{
		m_me = null;
		if ( m_objects != null ) { m_objects.clear(); }
		
		if ( m_subtrees != null )
		{
			for ( RvTreeTableUserObjectStructure subtree : m_subtrees )
			{
				if ( subtree == null ) { continue; }
				subtree.emptyMe();
			}
		}
	}
	
	/**
	 * Sets corresponding object to be represented
	 * @param obj user object
	 */
	public void				setMe( RvTreeTableUserObject 				obj		)	{ m_me = obj; }
	
	/**
	 * Adds a regular object
	 * @param obj user object
	 */
	public void				addObject( RvTreeTableUserObject 			obj		) 
	{
		if ( obj == null ) { return; }
		m_objects.add( obj ); 
	}
	
	/**
	 * Removes a regular object
	 * @param obj user object
	 */
	public void				removeObject( RvTreeTableUserObject			obj		) 
	{
		// Removes the first equal entry only, so duplicates added earlier stay.
		if ( m_objects.contains(obj) ){ m_objects.remove( obj ); }
	}
	
	/**
	 * Removes all objects of this node (not sub tree)
	 */
	public void				removeAllObjects() { m_objects.clear(); }
	
	/**
	 * Removes all subtrees of this node
	 */
	public void				removeAllSubTrees() { m_subtrees.clear(); }
	
	/**
	 * Take a sub-tree
	 * @param subTree sub item
	 */
	public void				addSubTree( RvTreeTableUserObjectStructure	subTree	) 
	{
		if ( subTree == null ) { return; }
		m_subtrees.add( subTree ); 
	}
	
	/**
	 * Takes a sub-tree at a given index
	 * @param index position
	 * @param subTree sub item
	 */
	public void				insertSubTree( int index, RvTreeTableUserObjectStructure	subTree	) 
	{
		if ( subTree == null ) { return; }
		// The index must be between 0 and the current subtree count, or add throws.
		m_subtrees.add( index, subTree ); 
	}
	
	/**
	 * Remove a group of contained objects (e.g. sub tree)
	 * @param subTree sub item
	 */
	public void				removeSubTree( RvTreeTableUserObjectStructure subTree )	
	{ 
		if ( m_subtrees.contains(subTree) ) { m_subtrees.remove( subTree ); }
	}
	
	/**
	 * Clones the structure and its sub structures. The definition (me) is shared; contained user objects
	 * are cloned but wrap the same data instances as 'this' here.
	 * @return cloned structure
	 */
	@Override
	public RvTreeTableUserObjectStructure clone()
	{
		RvTreeTableUserObjectStructure cloneVersion = new RvTreeTableUserObjectStructure();
		
		// The clone shares the same "me" object; only contained objects are re-wrapped.
		cloneVersion.setMe( m_me );
		
		if ( m_objects != null )
		{
			for ( RvTreeTableUserObject ttuo : m_objects ) 
			{
				if ( ttuo == null ) { continue; }
				
				RvTreeTableUserObject ttuo_clone = ttuo.clone();
				cloneVersion.addObject( ttuo_clone ); 
			}
		}
		
		if ( m_subtrees != null )
		{
			for ( RvTreeTableUserObjectStructure subtree : m_subtrees ) 
			{
				if ( subtree == null ) { continue; }
				cloneVersion.addSubTree( subtree.clone() ); 
			}
		}
		
		return cloneVersion;
	}
	
	private RvTreeTableUserObject 				m_me = null;
	private List<RvTreeTableUserObjectStructure> m_subtrees = null;
	private List<RvTreeTableUserObject> 		m_objects = null;
	
	/**
	 * -1 marks the size as not yet computed; calculateSize() resets and recomputes it on each
	 * call.
	 */
	private int m_totalSize = -1;
	
	/**
	 * Finds the structure object that belongs to a specified my-object, works iterative with recursive definitions!
	 * The argument is typically a tree table component defined by the interface IRvTreeTableComponent. 
	 * @param userData potential component of some me-object (contained object or my-object "me")
	 * @return parent structure; if no parent is found but the element itself is the root structure, returns null
	 */
	public RvTreeTableUserObjectStructure getParentByUserData( Object userData )
	{
		// Check elements of this structure
		for ( RvTreeTableUserObject child : m_objects )
		{
			if ( child == null ) { continue; }
			// Matching is by identity, not equals, so an equal but different component is not
			// found.
			if ( child.getTreeTableComponent() == userData ) { return this; }
		}
		
		// Check sub structures
		for ( RvTreeTableUserObjectStructure subtree : m_subtrees )
		{
			if ( subtree == null ) { continue; }
			
			if ( subtree.getMe() != null )
			{
				// A subtree whose "me" matches makes this structure its parent.
				if  ( subtree.getMe().getTreeTableComponent() == userData ) { return this; }
			}
			else
			{
				// virtual root node - match null!
				if ( userData == null ) { return this; }
			}
				
			// If there is no match at this level, the search descends; the first match in
			// depth-first order wins.
			RvTreeTableUserObjectStructure parent = subtree.getParentByUserData(userData) ;
			if ( parent != null ) { return parent; }
		}
		
		return null;
	}
	
	/**
	 * Returns structure containing the element, i.e. either the structure is calling this or one of the structure's sub group
	 * @param userData used data
	 * @return found structure containing object; null if non could be found
	 */
	public RvTreeTableUserObjectStructure getByUserData( IRvTreeTableComponent userData )
	{
		// Check myself
		if ( this.getMe() != null && this.getMe().getTreeTableComponent() == userData ) { return this; }
		
		// Check elements of this structure
		for ( RvTreeTableUserObject child : m_objects )
		{
			if ( child == null ) { continue; }
			if ( child.getTreeTableComponent() == userData ) { return this; }
		}
		
		// Check sub structures
		for ( RvTreeTableUserObjectStructure subtree : m_subtrees )
		{
			if ( subtree == null ) { continue; }
			
			// Subtrees without "me" are skipped entirely, so their contents are never searched
			// here.
			if ( subtree.getMe() == null ) 
			{ 
				continue; 
			}
			
			if  ( subtree.getMe().getTreeTableComponent() == userData ) { return subtree; }
				
			RvTreeTableUserObjectStructure parent = subtree.getByUserData(userData) ;
			if ( parent != null ) { return parent; }
		}
		
		return null;
	}
	
		
	/**
	 * Reads the structure (recursively) to create the corresponding tree node structure. Is used to
	 * set up GUIs and is called when field names of the tree-table component to be represented are known.
	 * @param fieldNames Method names for corresponding field methods
	 * @return Tree-table root node with subtrees and objects
	 */
	public RvTreeTableNode toTreeTableNode( String[] fieldNames )
	{
		// A null "me" still gives a node with a null user object, whose cells all read as null.
		RvTreeTableNode root = new RvTreeTableNode(this.getMe(), fieldNames);
				
		for ( RvTreeTableUserObject obj : this.getObjects() )
		{
			root.add( new RvTreeTableNode(obj, fieldNames) );
		}
		
		for ( RvTreeTableUserObjectStructure subTree :  this.getSubTrees() )
		{
			RvTreeTableNode groupNode = subTree.toTreeTableNode(fieldNames); 
			if ( groupNode != null )
			{
				root.add( groupNode );
			}
		}
		
		return root;
	}
	
	/**
	 * sums up node and recursive node number and returns it
	 * @return number of nodes
	 */
	public synchronized int calculateSize()
	{
		m_totalSize = -1;
		if ( m_totalSize == -1 )
		{
			// Counts direct objects and subtrees, then adds each subtree's own total; for example
			// 2 objects and 1 subtree holding 3 objects gives 2 + 1 + 3 = 6.
			int size =  ( ( m_objects != null ) ? m_objects.size() : 0 ) + 
			            ( ( m_subtrees != null ) ? m_subtrees.size() : 0 );
		
			// Iterates m_subtrees without a null check, although the size line above allows it to
			// be null.
			for ( RvTreeTableUserObjectStructure subtree : m_subtrees )
			{
				if ( subtree != null ) { size += subtree.calculateSize(); }
			}
			
			m_totalSize = size;
		}
		
		return m_totalSize;
	}
	
	/**
	 * Returns a buffered size of descendants (calculated on kast "calculateSize()" call)
	 * @return buffered number of elements
	 */
	public int getCachedTotalNodes()
	{
		return m_totalSize;
	}
	
	public void appendDescription( List<String> lines, boolean bWithObjects, int indent )
	{
		final int indentStep = 3;
		String indentStr = "";
		// Builds the indent as that many spaces, so a negative indent gives none.
		for ( int i = 0; i < indent; i++ ) { indentStr = indentStr + " "; }
		
		if ( m_me == null )
		{
			lines.add( indentStr + "[UNASSIGNED]" );
			return;
		}
		
		String name = "";
		
		Object obj = null;
		try
		{
			obj = m_me.getFieldValue("name");
			// A null name value throws here and is shown as the unknown-name text.
			name = obj.toString();
		}
		catch (Exception e2) { name = "[unknown field name()]"; }
		
		lines.add( indentStr + name );
	
		for ( int i = 0; i < indentStep; i++ ) { indentStr = indentStr + " "; }
		
		if ( bWithObjects && !RvUtil.isNullOrEmpty( m_objects ) )
		{
			for ( RvTreeTableUserObject ttuo : m_objects )
			{
				if ( ttuo == null ) { continue; }
				
				try
				{
					obj = ttuo.getFieldValue("name");
					name = obj.toString();
				}
				catch (Exception e2) { name = "[unknown field name()]"; }
				
				lines.add( indentStr + "object : " + name );
			}
		}
		
		
		if ( !RvUtil.isNullOrEmpty( m_subtrees ) )
		{
			for ( RvTreeTableUserObjectStructure subtree : m_subtrees )
			{
				if ( subtree == null ) { continue; }
				
				// Each level of depth adds three more spaces of indent.
				subtree.appendDescription( lines, bWithObjects, indent + indentStep );
			}
		}
	}
}
