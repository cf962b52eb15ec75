package util.components.treeTable;

import event.RvContextMenuEvent;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

import decision.RvBooleNode;

import rv3D.NotNull;
import rv3D.Nullable;

import util.browser.IRvStructure;
import util.browser.RvTabbedPane;
import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;
import util.components.filterbox.RvStructureFilterEvent;
import util.components.filterbox.RvStructureFilterListener;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.pov.IRvMenuProvider;

/**
 * Tree table of a browser: its rows come from a {@link RvTreeTableModel} built from a
 * {@link RvTreeTableUserObjectStructure}, filtered by a {@link RvFilterBox}.
 * <p>
 * It shows the context menu of the selected rows, moves rows by drag and drop, and draws its
 * columns with the renderers named in the table description ("renderer: custom" for the tree
 * column, the names of the renderer manager for icon columns).
 * </p>
 */
public abstract class RvTreeTable extends JXTreeTable
	implements MouseListener, KeyListener, TreeSelectionListener, RvStructureFilterListener,
		DropTargetListener, DragGestureListener
{
	private static final long serialVersionUID = 1L;

	/** size of the icons of the rows */
	private static final int ICON_SIZE = 16;

	/** the structure shown, null when the browser is built from a model */
	@Nullable protected IRvStructure m_structure;

	/** set while this browser is changing the data itself, so it ignores the events it causes */
	private boolean m_isActionInitiator = false;

	@Nullable private final RvConfigurationManager m_resourceManager;
	@Nullable private final RvConfigurationManager m_columnRendererLinkManager;
	@Nullable private final RvConfigurationManager m_columnWidthManager;
	@Nullable private final List<RvConfigurationManager> m_tableTitleRenderer;
	@Nullable private final RvConfigurationManager m_rendererManager;

	/** column index -> cell renderer, with the field name as argument */
	private final RvConfigurationManager m_tableCellRendererManager = new RvConfigurationManager();

	@Nullable private RvFilterBox m_filterBox;

	/** Browser of a structure, described by the table managers of its browser type */
	public RvTreeTable(IRvStructure struct, RvConfigurationManager browserTableMaps, RvConfigurationManager resourceManager, String keyParse)
	{
		this(new RvTreeTableModel(struct.toTreeTableUserObjectStructure(true), RvTabbedPane.browserTableStructure(browserTableMaps, keyParse)),
				resourceManager,
				RvTabbedPane.browserTableIsSortable(browserTableMaps, keyParse),
				RvTabbedPane.browserTableRowHeight(browserTableMaps, keyParse),
				RvTreeTableHelper.getColumnRendererLinkManager(RvTabbedPane.browserTableStructure(browserTableMaps, keyParse)),
				RvTreeTableHelper.getColumnWidthManager(RvTabbedPane.browserTableStructure(browserTableMaps, keyParse)),
				RvTabbedPane.browserTableTitleRenderer(browserTableMaps, keyParse),
				RvTabbedPane.browserTableRendererManager(browserTableMaps, keyParse));
		m_structure = struct;
	}

	/**
	 * @param model the rows
	 * @param resourceManager names of the icons -> paths of the icon files
	 * @param bSortable true if the columns can be sorted
	 * @param tableRowHeight height of the rows
	 * @param columnRendererLinkManager field -> renderer name
	 * @param columnWidthManager field -> width of its column
	 * @param tableTitleRenderer icons of the tree column ("ICON FIELD", "ICON MANAGER")
	 * @param rendererManager renderer name -> renderer description ("TYPE", "ICON MANAGER")
	 */
	public RvTreeTable(RvTreeTableModel model,
			RvConfigurationManager resourceManager,
			boolean bSortable,
			int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager,
			RvConfigurationManager columnWidthManager,
			List<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager)
	{
		super(model);
		m_resourceManager = resourceManager;
		m_columnRendererLinkManager = columnRendererLinkManager;
		m_columnWidthManager = columnWidthManager;
		m_tableTitleRenderer = tableTitleRenderer;
		m_rendererManager = rendererManager;
		setSortable(bSortable);
		setRowHeight(tableRowHeight);
		applyColumnWidths();
		init();
	}

	/** Browser with a given tree renderer */
	public RvTreeTable(RvTreeTableModel model, TreeCellRenderer cellRenderer, int tableRowHeight)
	{
		super(model);
		m_resourceManager = null;
		m_columnRendererLinkManager = null;
		m_columnWidthManager = null;
		m_tableTitleRenderer = null;
		m_rendererManager = null;
		if (cellRenderer != null)
			setTreeCellRenderer(cellRenderer);
		setRowHeight(tableRowHeight);
		init();
	}

	private void init()
	{
		setShowsRootHandles(true);
		addTreeSelectionListener(this);
		addTreeExpansionListener(new RvTreeTableExpansionListener());
		addMouseListener(this);
		addKeyListener(this);
		// without a display (a headless start) there is no drag and drop
		if (!GraphicsEnvironment.isHeadless())
		{
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
			setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true));
		}
	}

	/** @return the rows of the browser, from the data it shows */
	protected abstract RvTreeTableUserObjectStructure getTTUOS();

	/** @return the rows rebuilt from the component at the root of the model */
	protected RvTreeTableUserObjectStructure getTTUOS_FromModel()
	{
		RvTreeTableModel model = getRvTreeTableModel();
		IRvTreeTableComponent root = model.getRoot() instanceof RvTreeTableNode node ? node.getTreeTableComponent() : null;
		return root != null ? root.toTreeTableUserObjectStructure(true) : model.structure();
	}

	public RvTreeTableModel getRvTreeTableModel()
	{
		return (RvTreeTableModel) getTreeTableModel();
	}

	public boolean isActionInitiator()
	{
		return m_isActionInitiator;
	}

	public void setActionInitiator(boolean val)
	{
		m_isActionInitiator = val;
	}

	// ------------------------------------------------------------------------------------------
	// rows and selection

	/** @return the nodes of the selected rows */
	@NotNull
	public List<RvTreeTableNode> getSelectedNodes()
	{
		List<RvTreeTableNode> nodes = new ArrayList<>();
		for (int row : getSelectedRows())
		{
			TreePath path = getPathForRow(row);
			if (path != null && path.getLastPathComponent() instanceof RvTreeTableNode node)
				nodes.add(node);
		}
		return nodes;
	}

	@Nullable
	public IRvTreeTableComponent getTreeTableComponent(@Nullable RvTreeTableNode node)
	{
		return node == null ? null : node.getTreeTableComponent();
	}

	@Nullable
	public IRvTreeTableComponent getTreeTableComponent(@Nullable TreePath path)
	{
		return path != null && path.getLastPathComponent() instanceof RvTreeTableNode node ? node.getTreeTableComponent() : null;
	}

	/** @return the components of the nodes, without the nodes that have none */
	@NotNull
	public List<IRvTreeTableComponent> getTreeTableComponents(@NotNull List<RvTreeTableNode> nodes)
	{
		List<IRvTreeTableComponent> comps = new ArrayList<>();
		for (RvTreeTableNode node : nodes)
		{
			IRvTreeTableComponent comp = getTreeTableComponent(node);
			if (comp != null)
				comps.add(comp);
		}
		return comps;
	}

	/** @return the component of the selected row, null unless exactly one row is selected */
	@Nullable
	public IRvTreeTableComponent getSingleSelectionTreeTableComponent()
	{
		List<RvTreeTableNode> nodes = getSelectedNodes();
		return nodes.size() == 1 ? getTreeTableComponent(nodes.get(0)) : null;
	}

	/** @return the data to show as selected; by default the selected row of the table */
	@Nullable
	protected IRvTreeTableComponent getCurrentlySingleSelectedDataConcerningMe()
	{
		return getSingleSelectionTreeTableComponent();
	}

	/** Expands the rows down to the selected data, selects its row and scrolls to it */
	public void expandAndScrollToCurrentSingleSelection()
	{
		IRvTreeTableComponent data = getCurrentlySingleSelectedDataConcerningMe();
		List<IRvTreeTableComponent> list = new ArrayList<>();
		if (data != null)
			list.add(data);
		acknowledgeSelectionModification(list, null);
	}

	/** Selects the row of the node alone (none if null) and scrolls to it, as a selection of the user */
	public void selectNode(@Nullable RvTreeTableNode node)
	{
		getTreeSelectionModel().clearSelection();
		if (node == null)
			return;
		TreePath path = new TreePath(getRvTreeTableModel().getPathToRoot(node));
		if (path.getParentPath() != null)
			expandPath(path.getParentPath());
		getTreeSelectionModel().setSelectionPath(path);
		scrollPathToVisible(path);
	}

	/**
	 * Selects the rows of the components, selected elsewhere, without echoing the selection.
	 *
	 * @param elemsCurrentlySelected the components, null or empty to clear the selection
	 * @param fieldName when not null, rows are found by the value of this field instead of by
	 *        component
	 */
	public void acknowledgeSelectionModification(@Nullable List<IRvTreeTableComponent> elemsCurrentlySelected, @Nullable String fieldName)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> acknowledgeSelectionModification(elemsCurrentlySelected, fieldName));
			return;
		}
		RvTreeTableModel model = getRvTreeTableModel();
		boolean wasInitiator = isActionInitiator();
		setActionInitiator(true);
		try
		{
			getTreeSelectionModel().clearSelection();
			if (elemsCurrentlySelected == null)
				return;
			TreePath last = null;
			for (IRvTreeTableComponent comp : elemsCurrentlySelected)
			{
				RvTreeTableNode node;
				if (fieldName == null)
					node = model.getTreeTableComponentNode(comp, null);
				else
					node = model.getNodeByUserObjectFieldValue(fieldName, new RvTreeTableUserObject(comp).getFieldValue(fieldName), null);
				if (node == null)
					continue;
				TreePath path = new TreePath(model.getPathToRoot(node));
				if (path.getParentPath() != null)
					expandPath(path.getParentPath());
				getTreeSelectionModel().addSelectionPath(path);
				last = path;
			}
			if (last != null)
				scrollPathToVisible(last);
		}
		catch (Exception e)
		{
			Rvlog.logError("Cannot select the rows of the selection", e);
		}
		finally
		{
			setActionInitiator(wasInitiator);
		}
	}

	// ------------------------------------------------------------------------------------------
	// updates

	/**
	 * Replaces the rows, then applies the current filter again.
	 *
	 * @param ttuos the new rows
	 * @param bAlwaysExpandAtRootLevel true to keep the first level expanded
	 * @param bKeepAllChildrenIfCompliant true to keep all the children of a row that passes the filter
	 * @param runWhenFinished run once the table shows the new rows, may be null
	 */
	public void update(RvTreeTableUserObjectStructure ttuos, boolean bAlwaysExpandAtRootLevel, boolean bKeepAllChildrenIfCompliant, @Nullable Runnable runWhenFinished)
	{
		if (ttuos == null)
			return;
		RvTreeTableModel model = getRvTreeTableModel();
		model.setReferenceStructure(ttuos);
		model.filter(model.conditionTree(), this, bAlwaysExpandAtRootLevel, bKeepAllChildrenIfCompliant, runWhenFinished);
	}

	/** Rebuilds the rows from the data and selects the same components again */
	public void synchronizeHard()
	{
		List<IRvTreeTableComponent> selected = getTreeTableComponents(getSelectedNodes());
		update(getTTUOS(), true, true, () -> acknowledgeSelectionModification(selected, null));
	}

	/** Rebuilds the rows from the data and selects the component, none if null */
	public void heavyUpdate(@Nullable IRvTreeTableComponent toSelect)
	{
		List<IRvTreeTableComponent> selected = new ArrayList<>();
		if (toSelect != null)
			selected.add(toSelect);
		update(getTTUOS(), true, true, () -> acknowledgeSelectionModification(selected, null));
	}

	// ------------------------------------------------------------------------------------------
	// filter

	public void setFilterBox(@Nullable RvFilterBox filterBox)
	{
		m_filterBox = filterBox;
	}

	public void enableFiltering()
	{
		if (m_filterBox != null)
			m_filterBox.enableFiltering();
	}

	public void disableFiltering()
	{
		if (m_filterBox != null)
			m_filterBox.disableFiltering();
	}

	@Override
	public void structureFilterModified(RvStructureFilterEvent e)
	{
		RvBooleNode conditionTree = e.dataManager() == null ? null : (RvBooleNode) e.dataManager().getConfigurationItem("CONDITION TREE");
		getRvTreeTableModel().filter(conditionTree, this, true, true, null);
	}

	@Override
	public void structureFilterRemoved(RvStructureFilterEvent e)
	{
		getRvTreeTableModel().removeFilter(this, true);
	}

	// ------------------------------------------------------------------------------------------
	// renderers

	/** @return column index -> cell renderer of the columns with an icon renderer */
	public RvConfigurationManager getTableCellRendererManager()
	{
		return m_tableCellRendererManager;
	}

	private void applyColumnWidths()
	{
		String[] fieldNames = getRvTreeTableModel().getFieldNames();
		if (m_columnWidthManager == null || fieldNames == null)
			return;
		List<TableColumn> columns = getColumns(true);
		for (int i = 0; i < fieldNames.length && i < columns.size(); i++)
		{
			Object width = m_columnWidthManager.getConfigurationItem(fieldNames[i]);
			if (width instanceof Integer w)
				columns.get(i).setPreferredWidth(w);
		}
	}

	/**
	 * Loads the icons of the table description and installs the renderers of the columns.
	 *
	 * @param resourceManager names of the icons -> paths of the icon files
	 */
	public void initWithStandardIcons(RvConfigurationManager resourceManager)
	{
		RvConfigurationManager icons = resourceManager != null ? resourceManager : m_resourceManager;
		String[] fieldNames = getRvTreeTableModel().getFieldNames();
		if (fieldNames == null || m_columnRendererLinkManager == null)
			return;

		// icons of the tree column: icon field -> (value -> icon)
		RvConfigurationManager iconManagerMtx = new RvConfigurationManager();
		List<String> iconOrders = new ArrayList<>();
		if (m_tableTitleRenderer != null)
		{
			for (RvConfigurationManager mgr : m_tableTitleRenderer)
			{
				String iconField = mgr.getString("ICON FIELD");
				if (iconField == null)
					continue;
				iconOrders.add(iconField);
				iconManagerMtx.setConfigurationItem(iconField, loadIcons(mgr.get("ICON MANAGER", RvConfigurationManager.class), icons));
			}
		}

		m_tableCellRendererManager.removeAllConfigurationItems();
		for (int i = 0; i < fieldNames.length; i++)
		{
			String rendererName = m_columnRendererLinkManager.getString(fieldNames[i]);
			if (rendererName == null)
				continue;
			if (rendererName.toLowerCase().startsWith("custom"))
			{
				setTreeCellRenderer(getCustomRenderer(iconManagerMtx, icons, rendererName, fieldNames[i], iconOrders));
			}
			else if (m_rendererManager != null && m_rendererManager.get(rendererName, RvConfigurationManager.class) != null)
			{
				RvConfigurationManager rendererMgr = m_rendererManager.get(rendererName, RvConfigurationManager.class);
				RvConfigurationManager iconMgr = loadIcons(rendererMgr.get("ICON MANAGER", RvConfigurationManager.class), icons);
				m_tableCellRendererManager.setConfigurationItem(Integer.valueOf(i), new RvSingleIconCellRenderer(iconMgr), fieldNames[i]);
				List<TableColumn> columns = getColumns(true);
				if (i < columns.size())
					columns.get(i).setCellRenderer(new RvSingleIconCellRenderer(iconMgr));
			}
		}
		repaint();
	}

	/** @return value -> icon, for the value -> icon name entries */
	private static RvConfigurationManager loadIcons(@Nullable RvConfigurationManager iconNames, @Nullable RvConfigurationManager resourceManager)
	{
		RvConfigurationManager result = new RvConfigurationManager();
		if (iconNames == null)
			return result;
		for (Object key : iconNames.getKeys())
		{
			String name = iconNames.getString(key);
			if (name == null || name.isEmpty())
				continue;
			String path = resourceManager != null ? resourceManager.getString(name, "icons/treetable/" + name) : "icons/treetable/" + name;
			ImageIcon icon = RvIconHelper.setImageIcon("", path, ICON_SIZE);
			if (icon != null)
				result.setConfigurationItem(key, icon);
		}
		return result;
	}

	/** @return the renderer of the tree column, for the renderer name of the column */
	protected RvTreeTableCustomRenderer getCustomRenderer(RvConfigurationManager iconManagerMtx, RvConfigurationManager resourceManager, String customType, String concernedFldName, List<String> iconOrders)
	{
		return new RvTreeTableCustomRenderer(this, iconManagerMtx, iconOrders, concernedFldName, 500);
	}

	// ------------------------------------------------------------------------------------------
	// context menu

	/** @return the menu of the selected rows: the component of a single row if it has one */
	@Nullable
	protected IRvMenuProvider getSelectionMenuProvider(List<RvTreeTableNode> selectedNodes)
	{
		if (selectedNodes == null || selectedNodes.size() != 1)
			return null;
		return getTreeTableComponent(selectedNodes.get(0)) instanceof IRvMenuProvider prov ? prov : null;
	}

	/** The right button selects the row under the mouse, if not selected, and shows its menu */
	@Override
	public void mousePressed(MouseEvent e)
	{
		if (!SwingUtilities.isRightMouseButton(e))
			return;
		int row = rowAtPoint(e.getPoint());
		if (row < 0)
			return;
		if (!isRowSelected(row))
			setRowSelectionInterval(row, row);
		IRvMenuProvider provider = getSelectionMenuProvider(getSelectedNodes());
		if (provider != null)
			provider.showPopupMenu(e);
	}

	/** A double click runs the default item of the menu of the row */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
			return;
		IRvMenuProvider provider = getSelectionMenuProvider(getSelectedNodes());
		if (provider != null)
			provider.executeDefaultItem(new RvContextMenuEvent(provider, e));
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
	}

	// ------------------------------------------------------------------------------------------
	// drag and drop

	/** @return true if the selected rows can be dragged: each of them allows to be moved */
	public boolean testEnableDrag()
	{
		List<RvTreeTableNode> nodes = getSelectedNodes();
		if (nodes.isEmpty())
			return false;
		for (RvTreeTableNode node : nodes)
		{
			if (!node.getTreeTableUserObject().allowsMove())
				return false;
		}
		return true;
	}

	/**
	 * Moves the dragged rows under the destination row.
	 *
	 * @return true if the rows were moved
	 */
	protected boolean applyDrop(DropTargetDropEvent e, @NotNull TreePath destinationPath, @NotNull List<RvTreeTableNode> concernedNodes)
	{
		return false;
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent e)
	{
		if (!testEnableDrag())
			return;
		try
		{
			e.startDrag(DragSource.DefaultMoveDrop, getSelectedNodes().get(0).getTreeTableUserObject());
		}
		catch (InvalidDnDOperationException ex)
		{
			Rvlog.logError("Cannot start dragging", ex);
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent e)
	{
		acceptOrReject(e);
	}

	@Override
	public void dragOver(DropTargetDragEvent e)
	{
		acceptOrReject(e);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent e)
	{
		acceptOrReject(e);
	}

	@Override
	public void dragExit(DropTargetEvent e)
	{
	}

	private void acceptOrReject(DropTargetDragEvent e)
	{
		if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			e.acceptDrag(DnDConstants.ACTION_COPY);
		else if (e.isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR))
			e.acceptDrag(DnDConstants.ACTION_MOVE);
		else
			e.rejectDrag();
	}

	/** Drops the selected rows on the row under the mouse, if that row accepts them as children */
	@Override
	public void drop(DropTargetDropEvent e)
	{
		Point p = e.getLocation();
		TreePath destinationPath = getPathForLocation(p.x, p.y);
		List<RvTreeTableNode> nodes = getSelectedNodes();
		if (!e.isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR) || destinationPath == null
				|| !(destinationPath.getLastPathComponent() instanceof RvTreeTableNode destNode)
				|| nodes.isEmpty() || destNode.isInsideOrChildOf(nodes) || !destNode.allowsAsChild(nodes))
		{
			e.rejectDrop();
			return;
		}
		if (applyDrop(e, destinationPath, nodes))
		{
			e.acceptDrop(DnDConstants.ACTION_MOVE);
			e.dropComplete(true);
		}
		else
		{
			try
			{
				e.rejectDrop();
			}
			catch (InvalidDnDOperationException ex)
			{
				// already rejected by applyDrop
			}
		}
	}
}
