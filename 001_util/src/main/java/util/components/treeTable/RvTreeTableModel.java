/*
 * Keeps a SwingX tree-table model over two user-object structures. The reference structure holds
 * all data, and the current structure is what the table shows: a copy of the reference or a
 * filtered clone of it. filter starts a FilterTask that builds the filtered clone asynchronously.
 * onFilterResult drops results superseded by a newer request and hands the rest, through
 * RvPanelActionHelper.callLater, to setStructure, which swaps the root, restores column widths and
 * renderers and applies an ExpandStrategy. Expansion state is kept as two lists of components that
 * the strategies turn back into nodes by searching the tree, and the atomic counter
 * m_lastFilterTask is shared by all these steps so that only the newest request changes the table.
 */
package util.components.treeTable;

import app.IPayload;
import app.RvNode;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;

import decision.RvBooleNode;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

import util.RvSystemDef;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvPanelActionHelper;

public class RvTreeTableModel extends DefaultTreeTableModel {
	/**
	 * Preferred column widths captured by setStructure before the root is replaced; endUpdateTask
	 * sets it back to null.
	 */
	private int[]               m_widths;
	/**
	 * Gate for the expansion step at the end of setStructure.
	 */
	private static final boolean DO_EXPAND_STRAT        = true;
	/**
	 * Used by applyWidths when no widths are given: 250 for the first column, while every later
	 * visible column falls back to 75.
	 */
	private static final int[]   DEFAULT_WIDTHS         = { 250 };
	/**
	 * Node count below which EXPAND_ALL actually expands; at or above it for both structures,
	 * EXPAND_ALL leaves the tree as setRoot left it.
	 */
	private static final int     LIMIT_NODES_TO_EXPAND  = 20000;
	/**
	 * Generation counter: each FilterTask takes a new value when created and onFilterResult takes
	 * another before queuing its update, so any later request makes older results and pending
	 * updates stale.
	 */
	private AtomicInteger        m_lastFilterTask       = new AtomicInteger( 0 );
	/**
	 * True after filter was called with a condition tree, false after a null condition such as
	 * removeFilter; it is set when the request is made, before the filtering finishes.
	 */
	private boolean              m_bIsFiltered          = false;
	/**
	 * Returns the live list, not a copy; because it is copy-on-write, iterating it while the model
	 * edits it does not throw.
	 */
	public List<IRvTreeTableComponent> getReferenceExpandedObjects() {
		return m_referenceExpandedObjects;
	}
	public String[] getHeadings(){
		return m_headings;
	}
	private String[] m_headings;
	private String[] m_fieldNames;
	public String[] getFieldNames() {
		return m_fieldNames;
	}
	public RvBooleNode conditionTree() {
		return m_conditionTree;
	}
	public boolean isFiltered() { return m_bIsFiltered;}
	/**
	 * True only while the future chain of a filter request has not completed; onFilterResult
	 * clears the field when it applies a result.
	 */
	public boolean isFiltering() { 
		if( m_currentFilterTask != null) {
			if( !m_currentFilterTask.isDone() )
				return true;
		}
		return false;
	}
	/**
	 * COLLAPSE_ALL has no case of its own in setStructure and is handled by its default branch.
	 */
	public static enum ExpandStrategy {
		EXPAND_ALL
	,	COLLAPSE_ALL
	,	APPLY_REFERENCE
	,	APPLY_CURRENT
	}
	/**
	 * Structure currently shown; setStructure stores a clone of what it displays, and
	 * getMyDescription describes it.
	 */
	private RvTreeTableUserObjectStructure m_structure;
	
	public RvTreeTableUserObjectStructure structure() { return m_structure; }

	private RvTreeTableUserObjectStructure getReferenceStructure() {
		return m_referenceStructure;
	}

	/**
	 * Full unfiltered data: every filter run clones from it, and a failed run falls back to it.
	 * setReferenceStructure refills this same object in place.
	 */
	private RvTreeTableUserObjectStructure m_referenceStructure;
	/**
	 * Components expanded in the current view, restored by APPLY_CURRENT; addExpandedObject keeps
	 * out duplicates.
	 */
	private final List<IRvTreeTableComponent> m_currentExpandedObjects  = new CopyOnWriteArrayList<IRvTreeTableComponent>();
	/**
	 * Components expanded in the unfiltered view, restored by APPLY_REFERENCE;
	 * addReferenceExpandedObject keeps recycle-bin groups out.
	 */
	private final List<IRvTreeTableComponent> m_referenceExpandedObjects  = new CopyOnWriteArrayList<IRvTreeTableComponent>();
	
	private RvBooleNode                     m_conditionTree     = null;
	
	// ***************************************************************** //
	// constructors
	public RvTreeTableModel( RvTreeTableUserObjectStructure dataTree
						   , String[] tableStructure ) {
		// The field-name array is built twice, once for the root nodes and once for m_fieldNames;
		// the current and reference structures each get their own clone of dataTree.
		super( dataTree.toTreeTableNode( RvTreeTableHelper.getFieldNamesArray( tableStructure ) )
			 , RvTreeTableHelper.getHeadings( tableStructure )  );
		m_fieldNames = RvTreeTableHelper.getFieldNamesArray( tableStructure );
		m_headings   = RvTreeTableHelper.getHeadingsArray( tableStructure );
		m_structure  = dataTree.clone();
		m_referenceStructure  = dataTree.clone();
	}
	
	public RvTreeTableModel( RvTreeTableUserObjectStructure dataTree
	   			           , List<String> headings
	  			           , List<String> fieldNames ) {
		super( makeStringArray(dataTree, fieldNames), headings );

		m_fieldNames = fieldNames.toArray( new String[ fieldNames.size() ] );
		// The array is sized from fieldNames, so headings and field names are expected to pair up
		// by index.
		m_headings   = headings.toArray( new String[ fieldNames.size() ] );
		m_structure  = dataTree.clone();
		m_referenceStructure  = dataTree.clone();
	}

	public RvTreeTableModel( RvTreeTableUserObjectStructure dataTreeReference
	                       , RvTreeTableUserObjectStructure dataTree
						   , List<String> headings
						   , List<String> fieldNames ) {
		super( makeStringArray(dataTree, fieldNames), headings );

		m_fieldNames = fieldNames.toArray( new String[ fieldNames.size() ] );
		m_headings   = headings.toArray( new String[ fieldNames.size() ] );
		// Unlike the other constructors, this one stores the given structures as they are, so the
		// caller and the model share them.
		m_structure  = dataTree;
		m_referenceStructure  = dataTreeReference;
	}
	
	private static RvTreeTableNode makeStringArray(RvTreeTableUserObjectStructure dataTree,
			List<String> fieldNames) {
		// Builds the root node for the super constructor; it is static because it runs inside the
		// super call, which must come first.
		return dataTree.toTreeTableNode(fieldNames.toArray(new String[fieldNames.size()]));
	}

	// ******************************************************* //
	// Methods
	public void addExpandedObject( IRvTreeTableComponent obj )
	{
		// Contains-then-add keeps each component at most once, comparing by equals.
		if( !m_currentExpandedObjects.contains( obj ) )
			m_currentExpandedObjects.add( obj );
	}
	
	public void removeExpandedObject( IRvTreeTableComponent obj )
	{
		if( m_currentExpandedObjects.contains( obj ) )
			m_currentExpandedObjects.remove( obj );
	}

	public void addReferenceExpandedObject( IRvTreeTableComponent obj )
	{
		// the recycle bin and groups inside it are never remembered as expanded
		boolean isRelatedToRecycleBin = false;
		if( obj instanceof RvGroupStructureNode )
		{
			RvGroupStructureNode node = (RvGroupStructureNode) obj;
			if( node.getItemGroup() != null && 
				( ( node.getItemGroup().getSystemGroupId() == RvSystemDef.SystemGroup.RecycleBin.id() )
				  || node.getItemGroup().isInRecycleBin() ) )
				isRelatedToRecycleBin = true;
		}
		// A group counts as related to the recycle bin when it is the recycle-bin system group
		// itself or reports being inside it; groups without an item group are still added.
		if( !m_referenceExpandedObjects.contains( obj ) 
		        && !isRelatedToRecycleBin
		  )
			m_referenceExpandedObjects.add( obj );
	}
	
	public void removeReferenceExpandedObject( IRvTreeTableComponent obj )
	{
		// Besides the component itself, expanded groups below it are dropped as well.
		if( m_referenceExpandedObjects.contains( obj ) )
			m_referenceExpandedObjects.remove( obj );
		
		RvGroupStructure groupStructure;
		IRvTreeTableComponent objGST = obj;
		List<IRvTreeTableComponent> nodesToRemove = new ArrayList<>();
		
		IPayload payload;
		
		// When the component is a node whose payload is a whole group structure, the root group
		// node of that structure is the ancestor to match instead of the component.
		if( obj instanceof RvNode )
		{	RvNode rvNode = (RvNode) obj;
			if( (payload = rvNode.getPayload())  instanceof RvGroupStructure ) {
				 groupStructure = (RvGroupStructure) payload;
				 objGST = groupStructure.root();
			}
		}

		// Drops every expanded group node that has the recycle-bin system group or the matched
		// component as a proper ancestor; the node itself is not tested. Example: with Bin > A > B
		// all expanded, any call drops A and B because Bin is their ancestor.
		for( IRvTreeTableComponent component : m_referenceExpandedObjects )
		{
			if( component instanceof RvGroupStructureNode)
			{
				RvGroupStructureNode groupNode = (RvGroupStructureNode)component;
				
				RvGroupStructureNode parent = groupNode.parent();
				
				while (parent != null) {
					if (parent.getItemGroup() != null && parent.getItemGroup().getSystemGroupId() == RvSystemDef.SystemGroup.RecycleBin.id()
							|| parent == objGST) {
						nodesToRemove.add(groupNode);
						break;
					}
					parent = parent.parent();
				}
			}
		}
		
		// Matches are collected during the loop and removed in one call afterwards.
		m_referenceExpandedObjects.removeAll( nodesToRemove );
	}

	public void removeUnexistingComponentsInReferenceExpansions() {
		removeUnexistingComponents( m_referenceExpandedObjects );
	}
	
	/**
	 * Drops entries whose component is no longer found in the reference structure, collecting them
	 * first and then removing them one by one; a null list is ignored.
	 */
	public void removeUnexistingComponents( List<IRvTreeTableComponent> listOfComponents ) {
		if( listOfComponents == null )
			return;
		List<IRvTreeTableComponent> componentsToRemove = new ArrayList< IRvTreeTableComponent>();
		for( IRvTreeTableComponent obj : listOfComponents ) {
			RvTreeTableUserObjectStructure found = m_referenceStructure.getByUserData(obj);
			if( found==null )
				componentsToRemove.add( obj );	
		}
		for( Object obj : componentsToRemove )
			listOfComponents.remove( obj );	
	}

	public void setReferenceStructure( RvTreeTableUserObjectStructure ref ) {
		// Refills the existing reference object instead of replacing it, so every holder of
		// m_referenceStructure keeps seeing the same instance.
		m_referenceStructure.removeAllObjects();
		m_referenceStructure.removeAllSubTrees();
		if( ref.getObjects()!=null )
			for( RvTreeTableUserObject obj : ref.getObjects() ) {
				m_referenceStructure.addObject( obj );
			}
		if( ref.getSubTrees()!=null )
			for( RvTreeTableUserObjectStructure subTree : ref.getSubTrees() ) {
				m_referenceStructure.addSubTree( subTree );
			}		
		// Expanded entries are checked against the new data ref itself rather than the refilled
		// field.
		if( !m_referenceExpandedObjects.isEmpty() ) {
			List<IRvTreeTableComponent> expandedObjectsToRemove = new ArrayList< IRvTreeTableComponent>();
			for( IRvTreeTableComponent obj : m_referenceExpandedObjects ) {
				RvTreeTableUserObjectStructure found = ref.getByUserData(obj);
				if( found==null )
					expandedObjectsToRemove.add(obj);
			}
			for( Object obj : expandedObjectsToRemove )
				m_referenceExpandedObjects.remove( obj );
		}
		// A second pass also drops groups without an item group or inside the recycle bin; its
		// not-found test repeats the one above.
		if( !m_referenceExpandedObjects.isEmpty() ) {
			m_referenceExpandedObjects.removeAll( 
					m_referenceExpandedObjects.stream().filter( 
						obj -> { 
							// do not keep expanded groups without item group
							// or that are in the Recycle Bin
							if( obj instanceof RvGroupStructureNode )
							{
								RvGroupStructureNode groupNode = (RvGroupStructureNode)obj;
								if( groupNode.getItemGroup() == null 
								    || groupNode.getItemGroup().isInRecycleBin() )
								    return true;
							}
							if( ref.getByUserData(obj)==null ) 
								return true; 
							else 
								return false; 
						} 
					).toList()
				);
		}
		
		// Refreshes the cached node count that setStructure compares against LIMIT_NODES_TO_EXPAND
		// for EXPAND_ALL.
		m_referenceStructure.calculateSize();
	}

	/**
	 * Depth-first, pre-order search from startingThere, or from the root when it is null,
	 * returning the first node whose component equals data; a null data matches the first node
	 * that has no component. Each call may visit every node below the start.
	 */
	public RvTreeTableNode getTreeTableComponentNode(  IRvTreeTableComponent data
                                                    , RvTreeTableNode startingThere )
	{
		RvTreeTableNode startingNode = null;
		if( startingThere == null )
			startingNode = (RvTreeTableNode ) getRoot();
		else
			startingNode = startingThere;
		RvTreeTableUserObject currObj = 
				startingNode.getTreeTableUserObject();
		IRvTreeTableComponent currObjData= currObj.getTreeTableComponent();
		
		// Null is matched by identity, non-null by equals on the node's component.
		if( data == null ) {
			if( currObjData == null )
				return startingNode;
		}
		else 
			if( currObjData!=null ) {
				if( currObjData.equals( data ) )
					return startingNode;
			}
		RvTreeTableNode child = null;
		RvTreeTableNode foundNodeStartingAtChild = null;
		Enumeration<?> e = startingNode.children();
		
		while( e.hasMoreElements() )
		{
			child = (RvTreeTableNode ) e.nextElement();
			foundNodeStartingAtChild = getTreeTableComponentNode( data, child );
			if( foundNodeStartingAtChild != null )
				return foundNodeStartingAtChild;
		}
		return null;
	}
	
	/**
	 * The component must be in the tree below the start; otherwise the search yields null and
	 * getParent is called on it.
	 */
	public RvTreeTableNode getTreeTableComponentParentNode(  IRvTreeTableComponent data
			                                         , RvTreeTableNode startingThere )
	{
		RvTreeTableNode node = getTreeTableComponentNode( data, startingThere );
		return (RvTreeTableNode ) node.getParent();
	}

	/**
	 * Pre-order search like getTreeTableComponentNode, but matching the value of the named field
	 * of each node's user object. A node whose value is null never matches, so a null value cannot
	 * be found; a lookup that throws is logged and the search goes on into the children.
	 */
	public RvTreeTableNode getNodeByUserObjectFieldValue(  String fieldName
                                                      , Object fieldValue
                                                      , RvTreeTableNode startingThere )
	{
		RvTreeTableNode root = null;
		if( startingThere == null )
			root = (RvTreeTableNode ) getRoot();
		else
			root = startingThere;
		RvTreeTableUserObject currObj = 
				root.getTreeTableUserObject();
		if( currObj != null ) {
			Object val = null;
			try{
				val = currObj.getFieldValue( fieldName );
			}catch(Exception ex){
				Rvlog.logger.error(ex);
			}

			if( val != null ) {
				if (val.equals(fieldValue) || val == fieldValue)
					return root;
			}
		}
		RvTreeTableNode child = null;
		RvTreeTableNode foundNodeStartingAtChild = null;
		Enumeration e = root.children();
		
		while( e.hasMoreElements() )
		{
			child = (RvTreeTableNode ) e.nextElement();
			foundNodeStartingAtChild = getNodeByUserObjectFieldValue( fieldName, fieldValue, child );
			if( foundNodeStartingAtChild != null )
				return foundNodeStartingAtChild;
		}
		return null;
	}

	/**
	 * Inserts a node for the structure's own user object as a child of there at atThisLocation,
	 * then its objects and subtrees below it, each through insertNodeInto so listeners hear of
	 * every node.
	 */
	public void insertTree( RvTreeTableUserObjectStructure tree
					      , RvTreeTableNode there
					      , int atThisLocation  )
	{
		RvTreeTableUserObject newTTUO = tree.getMe();
		List<RvTreeTableUserObject> objects = tree.getObjects();
		List<RvTreeTableUserObjectStructure> subTrees = tree.getSubTrees();
		RvTreeTableNode newNode = new RvTreeTableNode( newTTUO, getFieldNames() );
		
		insertNodeInto( newNode, there, atThisLocation );
		// then insert all objects as children
		
		RvTreeTableNode existingNode = newNode;
		
		// One index runs over both loops, so subtrees come after the objects: with two objects and
		// one subtree, the objects go to 0 and 1 and the subtree goes to 2.
		int index = 0;
		RvTreeTableNode objNode;
		
		if( objects != null )
			for( RvTreeTableUserObject obj : objects ) {
				objNode = new RvTreeTableNode( obj, getFieldNames() );
				insertNodeInto( objNode, existingNode, index );
				index++;
			}
		
		if( subTrees != null )
			for( RvTreeTableUserObjectStructure subTree : subTrees ) {			
				insertTree( subTree, existingNode, index );
				index++;
			}
	}
	
	/**
	 * Rebuilds the node of thisPart from its structure. The old node must exist and have a parent,
	 * and the rebuilt node goes back in at index 0, so it becomes the first child wherever it was
	 * before.
	 */
	public void recalculate( RvTreeTableUserObjectStructure thisPart ) 
	{
		Rvlog.logger.debug( "recalculate" );
		RvTreeTableNode relatedNode = getTreeTableComponentNode( 
				  thisPart.getMe().getTreeTableComponent()
				  , null );
		RvTreeTableNode parent = ( RvTreeTableNode ) relatedNode.getParent();
		removeNodeFromParent( relatedNode );
		RvTreeTableNode newChild = thisPart.toTreeTableNode( getFieldNames() );
		insertNodeInto( newChild, parent, 0 );
	}
	
    /**
     * Maps components to their current nodes with one full tree search each; components not in the
     * tree are left out, and a null or empty list gives an empty result.
     */
    private  List<RvTreeTableNode> getNodesToExpand( List<IRvTreeTableComponent> componentsToExpand )
    {
    	List<RvTreeTableNode> nodesToExpand = new ArrayList<RvTreeTableNode>();
    	
    	if( RvUtil.isNullOrEmpty( componentsToExpand ) )
    		return nodesToExpand;
    	
    	for( IRvTreeTableComponent obj : componentsToExpand )
    	{
    		RvTreeTableNode node = getTreeTableComponentNode( obj, null );
    		if( node != null )
    			nodesToExpand.add( node );
    	}    	
    	return nodesToExpand;
    }

	/**
	 * Replaces the shown tree with struct and expands it according to expStrat, returning at once
	 * for a null struct. The new root keeps the old root's user object, widths and renderers are
	 * queued for later, and a clone of struct becomes m_structure. The expansion step is skipped
	 * if m_lastFilterTask moved since entry.
	 */
	public synchronized void setStructure( RvTreeTableUserObjectStructure struct
			                             , ExpandStrategy expStrat
			                             , RvTreeTable parentTable
			                             , boolean bAlwaysExpandAtRootLevel )
	{
		long timeStart = System.currentTimeMillis();
		final List<String> timeNames = new LinkedList<>();
		final List<Long> times = new LinkedList<>();

		RvTreeTableNode thisRoot = (RvTreeTableNode) getRoot();
		
		final List<RvTreeTableNode> nodesToStructurallyExpand = new ArrayList<RvTreeTableNode>();

		// Generation at entry, compared again before the expansion step.
		int start = m_lastFilterTask.get();

		if( struct == null )
			return;
	
		// remember the current column widths before the root is replaced
		int[] widths = new int[parentTable.getColumns().size()];
		List<TableColumn> cols = parentTable.getColumns();
		int i = 0;
		for( TableColumn col  : cols ) {
			widths[i++] = col.getPreferredWidth();
		}
		// Example: a tree column of 120 pixels is reapplied at 160.
		if( widths[0] < 160 ) // minimum width of the tree column
			widths[0] = 160;
		m_widths = widths;
		
		final RvTreeTableNode newRoot = struct.toTreeTableNode(m_fieldNames);
		// The root keeps its old user object, so only the children come from struct.
		newRoot.setUserObject(thisRoot.getUserObject());
	
		setRoot( newRoot );
		
		// Both queued tasks take the local widths array, not m_widths, so endUpdateTask clearing
		// the field does not affect them; widths are applied before renderers.
		SwingUtilities.invokeLater(() -> applyWidths( parentTable, widths ) ); //later, after the structure change has been processed
		SwingUtilities.invokeLater(() -> applyRenderers( parentTable ) 		); //later, after the structure change has been processed

		// A clone of struct, not struct itself, becomes m_structure, and its cached size is
		// refreshed for the limit test below.
		m_structure = struct.clone();
		m_structure.calculateSize();

    	boolean skipExpansion = false;
		int max;
		List<RvTreeTableNode> nodesToBeKeptExpanded = null;

		switch( expStrat ) 
		{
			
			
		// Under the limit measured on the reference structure, recursively expands every node
		// except the recycle-bin group and its subtree. Otherwise, if the shown structure is under
		// the limit, expands rows 0 to its node count minus one; rows revealed by an expansion
		// come right after the expanded row, so later iterations reach them. Over both limits,
		// nothing is expanded.
		case EXPAND_ALL :
			if(  m_referenceStructure != null
			  && m_referenceStructure.getCachedTotalNodes() < LIMIT_NODES_TO_EXPAND 
			  ) {
				expandNodeExcept( parentTable, getRoot() );
				skipExpansion = true;
				break;
			}
			else if( m_structure.getCachedTotalNodes() < LIMIT_NODES_TO_EXPAND ) {
				max = m_structure.getCachedTotalNodes();
				for( int row=0; row<max;row++ )
					parentTable.expandRow( row );
				break;
			}
			else {	
				break;
			}
		// APPLY_REFERENCE and APPLY_CURRENT only collect nodes here; the expansion itself waits
		// for the generation check below.
		case APPLY_REFERENCE:

			nodesToBeKeptExpanded = getNodesToExpand( m_referenceExpandedObjects );
			break;

		case APPLY_CURRENT:
			nodesToBeKeptExpanded = getNodesToExpand( m_currentExpandedObjects );
			break;
		// Any other strategy, that is COLLAPSE_ALL, collapses everything and skips the expansion
		// step.
		default:
			parentTable.collapseAll();
			skipExpansion = true;
			break;
		}

		// A newer filter request started meanwhile, so its own result is left to set the
		// expansion.
		if (start != m_lastFilterTask.get()) {
			return;
		}
		if( DO_EXPAND_STRAT && !skipExpansion )
		{
			if (start != m_lastFilterTask.get()) {
				return;
			}

			if( !RvUtil.isNullOrEmpty(nodesToStructurallyExpand) )
			{	if( nodesToBeKeptExpanded == null )
					nodesToBeKeptExpanded = new ArrayList<RvTreeTableNode>();
				nodesToBeKeptExpanded.addAll( nodesToStructurallyExpand );
			}
			if( !RvUtil.isNullOrEmpty(nodesToBeKeptExpanded) )
			{
				// A failure while expanding is logged and ignored, which can leave the tree partly
				// expanded.
				try {
					expandNodes( nodesToBeKeptExpanded, parentTable );
				}
				catch( Exception ex )
				{
					Rvlog.logger.error( "RvTreeTable expandNodes, null atrribute?" );
				}
			}
		}

		if( !timeNames.isEmpty() )
		{
			long timeBefore = timeStart;
			for( int index = 0; index < timeNames.size(); index++ )
			{
				String name = timeNames.get( index );
				long time = times.get( index );
				Rvlog.logger.debug( ">>> " + name + " : " + (time - timeBefore) );
				Rvlog.logger.debug(  " (total : " + (time - timeStart) + ")" );
				
				timeBefore = time;
			}
			Rvlog.logger.debug(  " ===================" );
		}
	}

	/**
	 * Expands the node and then recurses into its children. Reaching the recycle-bin system group
	 * returns before expanding it, so that group and everything under it stay collapsed; nodes
	 * that are not RvTreeTableNode are skipped along with their subtrees.
	 */
	private void expandNodeExcept(RvTreeTable table, TreeTableNode node) {
		if( node instanceof RvTreeTableNode ) {
			RvTreeTableNode ttNode = (RvTreeTableNode) node;
			IRvTreeTableComponent treeTableComponent;
			if( (treeTableComponent = ttNode.getTreeTableUserObject().getTreeTableComponent()) instanceof RvGroupStructureNode ) {
				RvGroupStructureNode groupNode = (RvGroupStructureNode) treeTableComponent;
				RvDEItemGroup group = groupNode.getItemGroup();
				if( group != null && group.getSystemGroupId() == RvSystemDef.SystemGroup.RecycleBin.id() )
					return;
			}
			
			// A parent is expanded before its children, because the recursion visits it first.
			table.expandPath( new TreePath( getPathToRoot( node ) ) );
			
			for (int i=0; i < getChildCount(node); i++) {
				expandNodeExcept(table, ttNode.getChildAt(i) );
			}
		}
	}

	/**
	 * Finishes a filter update: clears the captured widths and queues the caller's
	 * runWhenFinished, then the default cursor, so both run after work already queued on the event
	 * thread.
	 */
	private void endUpdateTask(RvTreeTable parentTable) {
		m_widths = null;
		if( m_runWhenFinished!=null )
			SwingUtilities.invokeLater( m_runWhenFinished );
		SwingUtilities.invokeLater( () -> { parentTable.setCursor(new Cursor( Cursor.DEFAULT_CURSOR )); } );
	}

	/**
	 * Sets the preferred width of each visible column from widths, indexed by position among all
	 * columns with hidden ones included; positions beyond the array get 75. Example: with
	 * DEFAULT_WIDTHS and three visible columns they get 250, 75 and 75.
	 */
	private static void applyWidths( RvTreeTable parentTable, int[] widths ) {
		if( widths == null )
			widths = DEFAULT_WIDTHS;
		if( widths != null ) {
    		// get the headers here and adjust widths according to values 
    		TableColumnModelExt columnModel = (TableColumnModelExt )parentTable.getColumnModel();
    		List<TableColumn> allColumnsList = columnModel.getColumns(true);
    		for( int i=0; i<allColumnsList.size(); i++ ) { 
    			TableColumn c = allColumnsList.get(i);
    			TableColumnExt colext = (TableColumnExt)c;
    			if( colext!=null && colext.isVisible() ) 
    			{
    				int width = i<widths.length ? widths[i] : 75;
    				colext.setPreferredWidth(width);
    			}
    		}
    		
    	}
	}

	/**
	 * Reapplies the cell renderers registered in the table's renderer manager, keyed by column
	 * index. Entries with no renderer or an index beyond the column count are skipped, and a
	 * failure on one column is logged with that column's configuration arguments before the loop
	 * goes on.
	 */
	private static void applyRenderers( RvTreeTable parentTable ) {

		TableColumnModelExt columnModel = (TableColumnModelExt )parentTable.getColumnModel();
		RvConfigurationManager tableCellRendererManager = parentTable.getTableCellRendererManager();

		Set<Map.Entry<Object,Object>> set = tableCellRendererManager.getiterableSet();
		
		for( Map.Entry<Object, Object> entry : set )
		{
			int columnIndex = (Integer) entry.getKey();
			DefaultTableCellRenderer cellRenderer = (DefaultTableCellRenderer) entry.getValue();		
			if( cellRenderer != null && columnIndex < columnModel.getColumnCount() )
			{
				try {
                    TableColumn tableCol = columnModel.getColumn(columnIndex);
                    if (tableCol != null) {
                        tableCol.setCellRenderer(cellRenderer);
                    }
				}
				catch( Exception e ) {
					Rvlog.logger.error( "RvTreeTable: unable to set renderer to column "+
							(String) tableCellRendererManager.getConfigurationItemArguments( Integer.valueOf( columnIndex ) ) 
							+ "\n" + Rvlog.toString( e ) );
				}
			}
		}		
	}
	
	/**
	 * Expands the root-to-node path of each node. Null nodes are skipped, and a failing path
	 * lookup is logged and skipped, so one bad node does not stop the rest.
	 */
	private void expandNodes(List<RvTreeTableNode> nodesToBeKeptExpanded, RvTreeTable parentTable) {
		for( RvTreeTableNode node : nodesToBeKeptExpanded )
		{
			if( node != null )
			{
				TreeTableNode[] pathToRoot = null;
				try {
					pathToRoot = getPathToRoot( node );
				}
				catch( Exception e )
				{
					Rvlog.logger.error( "RvTreeTable expandNodes, null pathToRoot?" );
				}
				if( pathToRoot != null ) {
					TreePath path = new TreePath( pathToRoot );
					parentTable.expandPath( path );
				}
			}
		}
	}
	
	/**
	 * Same as the five-argument filter, without a completion callback.
	 */
	@Deprecated
	public void filter(RvBooleNode conditionTree, RvTreeTable parentTable, boolean bAlwaysExpandAtRootLevel, boolean bKeepAllChildrenIfCompliant) {
		filter( conditionTree
			  , parentTable
			  , null
			  , bAlwaysExpandAtRootLevel
			  , bKeepAllChildrenIfCompliant
			  , null
			  );
	}

	/**
	 * Public entry for filtering; it passes no strategy, so the private overload picks one from
	 * the condition tree.
	 */
	public void filter(RvBooleNode conditionTree, RvTreeTable parentTable, boolean bAlwaysExpandAtRootLevel, boolean bKeepAllChildrenIfCompliant, Runnable runWhenFinished) {
		filter( conditionTree
			  , parentTable
			  , null
			  , bAlwaysExpandAtRootLevel
			  , bKeepAllChildrenIfCompliant
			  , runWhenFinished
		  );
	}
	
	private void filter( RvBooleNode conditionTree
                       , RvTreeTable parentTable
                       , ExpandStrategy strat
                       , boolean bAlwaysExpandAtRootLevel
                       , boolean bKeepAllChildrenIfCompliant
                       , Runnable runWhenFinished )
	{
		// With no condition, all data is shown again with the remembered reference expansion; with
		// a condition, all matches are expanded.
		if( strat == null )
			strat =   (conditionTree == null) ? ExpandStrategy.APPLY_REFERENCE 
								              : ExpandStrategy.EXPAND_ALL ;

		m_conditionTree = conditionTree;
		
		m_runWhenFinished = runWhenFinished;
		// The wait cursor stays until endUpdateTask queues the default cursor.
		parentTable.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
		
		m_bIsFiltered = (conditionTree != null);

		// An unfinished earlier request is cancelled; the new FilterTask also moves the
		// generation, so the older result would be dropped in onFilterResult.
		if (m_currentFilterTask!=null && !m_currentFilterTask.isDone()) {
			m_currentFilterTask.cancel(true);
		}

		// The task starts its work in its own constructor. A throwing stage becomes a null result,
		// and onFilterResult runs asynchronously once the task completes.
		m_currentFilterTask = new FilterTask( m_referenceStructure
                                            , conditionTree
                                            , strat
                                            , parentTable
                                            , bKeepAllChildrenIfCompliant
                                            , bAlwaysExpandAtRootLevel
                                            )
				.exceptionally( t -> { return null; } )
				.thenAcceptAsync( this::onFilterResult );
	}
	
	private CompletableFuture<Void> m_currentFilterTask;
	private Runnable m_runWhenFinished;
	
	
	/**
	 * Applies a finished filter result. A result whose task id is not the latest generation is
	 * dropped; otherwise the counter is bumped again and the update is handed to callLater, whose
	 * code gives up if another request moved the counter meanwhile. Example: A gets id 1, then B
	 * gets id 2; A's result sees 1 != 2 and is dropped, while B's result bumps the counter to 3
	 * and its update runs only if the counter is still 3.
	 */
	public synchronized void onFilterResult( FilterResult result ) {
        int idStart = m_lastFilterTask.get();
		if (result!=null && result.getTaskId() != idStart) {
			return;
		}
		
		int newId  = m_lastFilterTask.incrementAndGet();
		RvPanelActionHelper.callLater( () -> { 
			int idNow = m_lastFilterTask.get();	
			if (newId != idNow) { // a newer request supersedes this one
				return; 
			}
			if( result != null)
			{
				ExpandStrategy strat = result.getExpandStrategy();
				if( strat == null )
					strat =   (m_conditionTree == null) ? ExpandStrategy.APPLY_CURRENT 
									              	      : ExpandStrategy.EXPAND_ALL ;
				final ExpandStrategy myStrat =  strat;
				m_currentFilterTask = null;
				// A result without data comes from a failed filtering and shows the unfiltered
				// reference structure.
				setStructure( result.m_data == null ? getReferenceStructure() : result.m_data
						    , myStrat
						    , result.parentTable()
						    , result.alwaysExpandAtRootLevel()
						    );
			}
			
			if (newId != idNow) {
				return; 
			}
			// Only a real result ends the update, restoring the cursor and running the callback; a
			// null result only moved the counter.
			if( result != null)
				endUpdateTask( result.parentTable() );
		}, 1000000, 1000);
	}
	
	/**
	 * Shows all data again: a null condition, the reference expansion state, and keep-all-children
	 * set to true.
	 */
	public void removeFilter(RvTreeTable parentTable, boolean bAlwaysExpandAtRootLevel) {
		filter( null
			  , parentTable
			  , ExpandStrategy.APPLY_REFERENCE
			  , bAlwaysExpandAtRootLevel
			  , true
			  , null
		);
	}
	
	/**
	 * True only if node is a TreeTableNode whose parent chain reaches the current root; nodes of a
	 * replaced root fail this test.
	 */
	private boolean isValidTreeTableNode(Object node) {
		boolean result = false;
		if (node instanceof TreeTableNode) {
			TreeTableNode ttn = (TreeTableNode) node;
			while(!result && ttn!=null) {
				result = ttn == root;
				ttn = ttn.getParent();
			}
		}
		return result;
	}

	/**
	 * Nodes not under the current root give null without reaching super, and an
	 * IllegalArgumentException from super is logged and also gives null.
	 */
	@Override
	public Object getValueAt(Object node, int column) {
		if (!isValidTreeTableNode(node))
			return null;

		try {
			return super.getValueAt(node, column);
		} catch (IllegalArgumentException e) {
			Rvlog.logger.error(e);
			return null;
		}
	}
	
   /**
    * Adds one node per user object directly as children of currentParentNode, without the
    * insertNodeInto calls that insertTree uses; a null list adds nothing.
    */
   public void addTreeTableUserObjects( ArrayList< RvTreeTableUserObject > objs
            						   , RvTreeTableNode currentParentNode
            						 ) 
   {
       if( objs != null )
       {
           for( RvTreeTableUserObject obj : objs )
           {        
               RvTreeTableNode node = new RvTreeTableNode( obj, m_fieldNames );                
               currentParentNode.add( node );
           }
       }
   }
    

	
	/**
	 * Builds a filtered copy of subTree that holds the same user object instances. Passing objects
	 * are kept and child structures are filtered recursively; if anything below survives, the copy
	 * keeps its own user object even when that object fails. Otherwise a passing user object
	 * yields just itself, or the full subtree with bKeepAllChildrenIfCompliant, and a failing one
	 * yields null. Example: group G with a passing and b failing gives G with a.
	 */
	public RvTreeTableUserObjectStructure 
		cloneFilteredSubTree( RvTreeTableUserObjectStructure subTree
							, RvBooleNode conditionTree
							, TreeSelectionModel currentSelectionModel
							, boolean bKeepAllChildrenIfCompliant 
							) 
	{
		final RvTreeTableUserObject uo = subTree.getMe();
		boolean bAtLeastOneChildIsOk = false;
		RvTreeTableUserObjectStructure clone = new RvTreeTableUserObjectStructure();
		clone.setMe( uo );
		if( subTree.getObjects() != null ) 
			for( RvTreeTableUserObject obj : subTree.getObjects() ) {
				if( obj.verifyFilterConditions( conditionTree ) ) {
					bAtLeastOneChildIsOk = true;
					clone.addObject( obj );
				}
			}
		if( subTree.getSubTrees() != null ) {
			for( RvTreeTableUserObjectStructure child : subTree.getSubTrees() ) 
			{
				RvTreeTableUserObjectStructure childClone;
				if( (childClone = cloneFilteredSubTree( child
						                              , conditionTree
													  , currentSelectionModel
													  , bKeepAllChildrenIfCompliant
													  )
						) != null )
				{
					bAtLeastOneChildIsOk = true;
					clone.addSubTree( childClone );
				}
			}
		}
		if( bAtLeastOneChildIsOk == true )
			return clone;
		else
		{
			boolean bMyUOisOK = uo.verifyFilterConditions( conditionTree );
			if( bMyUOisOK == true )
			{
				if( bKeepAllChildrenIfCompliant )
				{	clone = cloneSubTree( subTree );
				}
				return clone;
			}
			return null;	
		}
	}
	
	/**
	 * Copies the structure recursively with the same user object instances, including all objects
	 * and all child structures.
	 */
	public RvTreeTableUserObjectStructure cloneSubTree(
			RvTreeTableUserObjectStructure subTree) {
		RvTreeTableUserObject uo = subTree.getMe();
		RvTreeTableUserObjectStructure clone = new RvTreeTableUserObjectStructure();
		clone.setMe(uo);
		if( subTree.getObjects() != null ) 
			for( RvTreeTableUserObject obj : subTree.getObjects() ) {
				clone.addObject( obj );
			}
		if( subTree.getSubTrees() != null ) {
			for( RvTreeTableUserObjectStructure child : subTree.getSubTrees() ) 
			{
				RvTreeTableUserObjectStructure childClone;
				if( (childClone = cloneSubTree( child
											  )
						) != null )
				{
					clone.addSubTree( childClone );
				}
			}
			return clone;	
		}
		return clone;
	}

	// bWithObjects : also describe the objects, not only the structure
	public String getMyDescription( boolean bWithObjects ) {
		if( m_structure == null )
			return "NOT INITIALIZED";
		List<String> lines = new ArrayList<>();
		int indent = 0;
		m_structure.appendDescription( lines
								     , bWithObjects
								     , indent );
		String description = String.join( "\n", lines );
		return description;
	}

	/**
	 * A future that completes itself. Its constructor takes a new generation id and runs
	 * cloneFilteredSubTree on the reference structure through supplyAsync's default executor, then
	 * completes with a FilterResult whose data is null if filtering threw and an empty structure
	 * if nothing matched.
	 */
	class FilterTask extends CompletableFuture<FilterResult> implements Consumer<RvTreeTableUserObjectStructure> {
		public final boolean m_alwaysExpandAtRootLevel;
		public final RvTreeTable m_parentTable;
		/**
		 * Generation taken from m_lastFilterTask when the task is created; onFilterResult compares
		 * it with the latest one.
		 */
		public final int m_id;
		private ExpandStrategy m_strategy;
		
		FilterTask( RvTreeTableUserObjectStructure reStructure
			      , RvBooleNode conditionTree
				  , ExpandStrategy strat
				  , RvTreeTable parentTable
				  , boolean bKeepAllChildrenIfCompliant
				  , boolean bAlwaysExpandAtRootLevel) {
			m_id = m_lastFilterTask.incrementAndGet();
			m_parentTable = parentTable;
			m_strategy = strat;
			m_alwaysExpandAtRootLevel = bAlwaysExpandAtRootLevel;
			CompletableFuture.supplyAsync(
					()->cloneFilteredSubTree( m_referenceStructure
												, conditionTree
												, parentTable.getTreeSelectionModel()
												, bKeepAllChildrenIfCompliant
												 )
					).whenComplete( ( data, t ) -> {
						if( t != null ) {
							Rvlog.logger.error( t );
							complete( new FilterResult( this, null ) );
						}
						else
							accept( data );
					} );
		}
	
		@Override
		public void accept(RvTreeTableUserObjectStructure data) {
			// An empty structure tells "nothing matched" apart from a failed filtering, which reaches
			// onFilterResult as a result without data.
			if( data == null ) {
				// nothing matched: complete with an empty structure
				data = new RvTreeTableUserObjectStructure();
			}
			complete( new FilterResult( this, data) );
		}	
	}

	/**
	 * Carries a task's output to onFilterResult; the table, root-level flag, strategy and id are
	 * read from the task, and the data is null after a failed filtering.
	 */
	class FilterResult {
		private final FilterTask m_task;
		public RvTreeTable parentTable() { return m_task.m_parentTable; }
		public boolean alwaysExpandAtRootLevel() { return m_task.m_alwaysExpandAtRootLevel; }
		public final RvTreeTableUserObjectStructure m_data;
		FilterResult( FilterTask from 
			   , RvTreeTableUserObjectStructure data)
		{
			m_task = from;
			m_data = data;
		}
		public int getTaskId() {
			return m_task.m_id;
		}
		public ExpandStrategy getExpandStrategy() {
			return m_task.m_strategy;
		}
		
	}

   /**
    * These navigation and editing overrides use RvTreeTableNode's own methods for such nodes and
    * fall back to the SwingX defaults for anything else.
    */
   @Override
   public boolean isLeaf( Object obj ) {
       if( obj instanceof RvTreeTableNode ) {
           return ((RvTreeTableNode )obj).isLeaf();
       }
       return super.isLeaf( obj );
   }

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof RvTreeTableNode)
			return ((RvTreeTableNode) parent).getChildAt(index);
		else
			return super.getChild(parent, index);
	}
	
	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof RvTreeTableNode)
			return ((RvTreeTableNode) parent).getChildCount();
		else {
			return super.getChildCount(parent);
		}
	}
	
   @Override
   public boolean isCellEditable( Object node, int column ) {
       if( node instanceof RvTreeTableNode ) {
           return ((RvTreeTableNode )node).isEditable( column );
       }
       return  super.isCellEditable(node, column);
   }
   
   /**
    * Walks up from aNode inserting each node at the front, then adds the root if the walk reached
    * it. Example: with root R, child A and grandchild B, B gives [R, A, B]; a node not under the
    * current root gives only its own chain up to its top ancestor, without R.
    */
   public TreeTableNode[] getPathToRoot( TreeTableNode aNode ) {
       List<TreeTableNode> path = new ArrayList<TreeTableNode>();
       TreeTableNode node;
       for( node = aNode; node != null && node != root; node = node.getParent() ){
           path.add( 0, node );
       }
       if( node == root ) {
           path.add( 0, node );
       }
       return path.toArray( new TreeTableNode[0] );
   }   
}
