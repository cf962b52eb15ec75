package properties;

import app.de.RvDENode;
import app.deitem.RvDEItem;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import rv3D.NotNull;

import util.components.listeners.RvListSelectionListener;
import util.logging.Rvlog;

import view.gen.Popups;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;

/**
 * Table class for {@link RvAssemblyTablePropertyEditor}
 */
class ProviderTable extends JTable {
	private static final long serialVersionUID = 214361953553552250L;
	/** The parent editor. */
	private RvTablePropertyEditor m_editor;
	
	/** The table row that was last visited with the mouse. */
	private AtomicInteger m_iRowLast;

	/**
	 * Constructor, builds the table for the given editor.
	 */
	public ProviderTable( RvTablePropertyEditor editor) { 
		m_editor = editor;
		create();
	}
	
	private void create() {
		// The table is display-only, with every cell non-editable. The columns come from the
		// descriptor's column properties.
		setModel( new DefaultTableModel( new Object[][] {}, getHeaderNames() ) {
			private static final long serialVersionUID = 1L;
			// Only two column classes are listed. If the descriptor defines more columns,
			// getColumnClass throws ArrayIndexOutOfBoundsException.
			Class<?>[] columnTypes = new Class[] { String.class, String.class }; 
			@Override
			public Class<?> getColumnClass(int columnIndex) { return columnTypes[columnIndex]; }
			@Override
			public boolean isCellEditable(int row, int column) { return false; } });
		
		DefaultTableCellRenderer r1 = new DefaultTableCellRenderer();
		r1.setHorizontalAlignment( SwingConstants.LEFT );
		setDefaultRenderer(String.class, r1);
		
		DefaultTableCellRenderer r2 = new DefaultTableCellRenderer();
		r2.setHorizontalAlignment( SwingConstants.CENTER );
		// The first column is wide and left-aligned. The rest are narrow and centered.
		if ( getColumnModel().getColumnCount() > 0  ) { getColumnModel().getColumn(0).setPreferredWidth(160); }
		for ( int i = 1 ; i < getColumnModel().getColumnCount(); i++ ) {
			getColumnModel().getColumn(i).setPreferredWidth(50);
			getColumnModel().getColumn(i).setCellRenderer(r2); }
		
		createSelectionListener();
		createMouseListeners();
	}
	
	
	/** Gets the Table Header for a List of Providers, based on the colProps of the Descriptor
	 */
	protected String [] getHeaderNames() { 
		List<IProperty> vHeaders = m_editor.getDescriptor().getColProps();
		String[] aNames = new String[vHeaders.size()];
		for (int i=0;i<aNames.length;i++) aNames[i] = vHeaders.get(i).getTranslation().toString();
		return aNames;
	}
	
	/**
	 * Sets the listener that forwards the selected row index to the provider as a SELECT_INDEX action.
	 */
	private void createSelectionListener() {
		getSelectionModel().addListSelectionListener(new RvListSelectionListener(null, "table", this) {
			/** Just adds the value notification check. */
			@Override
			public void valueChanged(ListSelectionEvent event) {
			    // Intermediate drag events are skipped, so the provider sees only the final
			    // selection. A cleared selection is sent as -1.
			    if (event.getValueIsAdjusting()) { return; }
			    JTable table = (JTable) m_source;
			    int selectedRowIndex = table.getSelectedRow();
			    PM_Helper.ListAction theAction =new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.SELECT_INDEX, null, selectedRowIndex);
			    m_editor.informProvider(theAction);
			}
		});
	}
	
	
	/** Gets the item at the given row, if it is an RvDEItem.
	 */
	@NotNull
	public List<RvDEItem> getHoveredItems(int index) {
		List<RvDEItem> items = new ArrayList<RvDEItem>();
		RvDENode provSub = getProviderAtRow(index);
		if (provSub instanceof RvDEItem) items.add((RvDEItem)provSub);
		else Rvlog.logger.debug("getProviderAtRow returned non-item!");
		return items;
	}

	public RvDENode getProviderAtRow(int rowIndex) {
		// The provider's value is expected to be a ListAction whose value is the list of row
		// providers.
		Object value = m_editor.getValueDirectFromProvider();  // = ListAction
		if (value instanceof PM_Helper.ListAction) {
			PM_Helper.ListAction la = (PM_Helper.ListAction) value;
			if (!(la.m_value instanceof List<?>)) return null;
			List<?> list = (List<?>)la.m_value;
			// This cast throws ClassCastException for entries that are not IRvPropertyProvider. An
			// index outside the list throws as well, including -1 from rowAtPoint when no row is
			// under the point.
			IRvPropertyProvider pviSub = (IRvPropertyProvider) list.get(rowIndex);
			if (pviSub instanceof RvDENode) return (RvDENode) pviSub;
		}
		return null;
	}
	
	/**
	 * Adds MouseListeners to the table to handle popup features.
	 * <code>ProviderTable.m_iRowLast</code> holds the last row number the mouse was correctly handled at.
	 */
	protected void createMouseListeners() {
		addMouseListener(new MouseAdapter() { @Override
			public void mouseExited(MouseEvent e) { hideMenu(e); super.mouseExited(e); }});
		// The value -1 means no row is tracked yet, so the first move over any row always shows
		// its popup.
		m_iRowLast = new AtomicInteger(-1);	// no row touched yet
		addMouseMotionListener(new MouseAdapter() { @Override
			public void mouseMoved(MouseEvent e) {	// shows the popup only when the hovered row changes
				final int iRowNew = rowAtPoint(e.getPoint());
				// Comparing rows keeps the popup from being rebuilt on every pixel of movement
				// within the same row.
				if (m_iRowLast.get() != iRowNew) {
					m_iRowLast.set(iRowNew);
					showMenu(m_iRowLast.get(), e);
				}
				super.mouseMoved(e);
			} });
	}

	/** Shows a popup menu for items under the selected index as an overview popup */
	public void showMenu(int index, MouseEvent e) {
		// This shifts the event's point 80 pixels downward, which places the popup below the
		// cursor. It mutates the event itself.
		e.translatePoint(0, 80);
		List<RvDEItem> items = getHoveredItems(index);
		RvPanelActionHelper.handlePopup( e.getX(), e.getY(), e.getComponent(), items, true );
	}

	/** @return true if menu was hidden, false if it still draws */
	private boolean hideMenu(MouseEvent e) {
		// When the tip popup cannot be replaced, the last-row tracking is left as it is.
		if ( !Popups.canReplaceTipPopUp() ) { return false; }
		// Resetting the row lets re-entering the same row show its popup again.
		m_iRowLast.set( -1 );
		final Point locationOnScreen = e.getLocationOnScreen();
		return RvPanel.hideTipPopUp( locationOnScreen.x, locationOnScreen.y );
	}

	
}
