/*
 * Adds a right-click menu to a JTable whose second column names locators. On a popup trigger, the
 * row under the pointer becomes selected and a new menu is built from that row's locator in the
 * active site structure. The menu offers a standard view entry, a UHD view entry, or both, and
 * each entry opens the static current item in the chosen locator. The constructor and every mouse
 * press set that static item, so the menu acts for the table last pressed.
 */
package properties;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;

import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import pov.RvLocator;

import tag.object.RvRFItem;

import util.gen.RvUtil;

public class ContextMenu_locator {


	public Clipboard clipboard = null ;
	
	/**
	 * The field is static, so each table sets it back to its own item when the mouse is
	 * pressed on it, before its menu is built.
	 */
	protected static RvRFItem m_RfItem = null ;
	

	public ContextMenu_locator( final JTable table , RvRFItem rfItem )
	{
		m_RfItem = rfItem ;
		final JPopupMenu popupMenu = new JPopupMenu(); 			
		addPopuponTable( table , popupMenu ) ;
		table.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				m_RfItem = rfItem ;
			}
		} );
	}

	
	private static JPopupMenu updatePopupMenuFromSelectedRow( JPopupMenu popupMenu , JTable table )
	{
		popupMenu.removeAll();

		RvAppState appState = RvAppState.getCurrent();
		int row = table.getSelectedRow();		
		
		// Column 1 holds the locator name; a null cell or no current application state leaves the
		// menu empty.
		Object fieldvalue = table.getValueAt( row, 1 );

		if ( appState!=null && fieldvalue != null )
		{
			String locatorName = String.valueOf( fieldvalue );
			RvSiteStructure structure = RvSelectionManager.getActiveSiteStructure();
			RvLocator locator = structure.getLocatorWhetherStandardOrHighReso( locatorName );
			if (locator==null) return popupMenu;
			// A UHD locator is its own UHD target; otherwise its high-resolution version is used,
			// which may be null. For example, a standard locator with no UHD version yields only
			// the scanorama entry, and a UHD locator yields only the UHD entry.
			RvLocator locatorUHD = locator.isUHD()?locator : locator.getHighResoVersion() ;
			
			if ( !locator.isUHD() )
			{
				
				String itemText = "Consulter en scanorama";	
				String itemIcon = "icons/contextmenu/localize.png";
				JMenuItem menuItem = new JMenuItem( itemText );
				menuItem.setIcon( RvUtil.iconFromString( itemIcon ) );
				// The lambda reads the static item when the entry is clicked, not when the menu is
				// built.
				menuItem.addActionListener( event -> { appState.showElementInImposedPov(m_RfItem, locator, null); });			
				popupMenu.add( menuItem );
			}
			
			if(locatorUHD != null )
			{
				
				String itemText = "Consulter en Photo UHD";	
				String itemIcon = "icons/contextmenu/UHD.png";
				JMenuItem menuItem = new JMenuItem( itemText );
				menuItem.setIcon( RvUtil.iconFromString( itemIcon ) );
				menuItem.addActionListener( event -> { appState.showElementInImposedPov(m_RfItem, locatorUHD, null); });			
				popupMenu.add( menuItem );
				
			}
		
		}
        return popupMenu;
	}
	

	private static void addPopuponTable( JTable table, JPopupMenu popup )
	{


		table.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				// some platforms report the popup trigger on press rather than release
				mouseReleased( e );
			}

			@Override
			public void mouseReleased( MouseEvent e )
			{
				if (e.isPopupTrigger())
				{
					JTable source = (JTable) e.getSource();
					int row = source.rowAtPoint( e.getPoint() );
					int column = source.columnAtPoint( e.getPoint() );

					// Pressing on an unselected row moves the selection there, so the menu
					// describes the clicked row; pressing inside the current selection keeps it,
					// and the menu then uses the first selected row.
					if (!source.isRowSelected( row ))
					{
						source.changeSelection( row, column, false, false );
					}
					JPopupMenu m_updatedPopup = new JPopupMenu();
					updatePopupMenuFromSelectedRow( m_updatedPopup , table )  ;

					showMenu( e, m_updatedPopup );
				}
			}

			private void showMenu( MouseEvent e, JPopupMenu menu )
			{
				menu.show( e.getComponent(), e.getX(), e.getY() );				
			}
		} );
	}	
	

	
	

}
