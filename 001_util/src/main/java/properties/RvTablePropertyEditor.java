/*
 * Abstract base for property editors whose value is a PM_Helper.ListAction and whose widget is a
 * table. createComponent builds the panel once, through createPanel, which asks the subclass's
 * createTable for the JTable and puts it in a scroll pane inside a MigLayout cell. Updates push
 * the current value back with accept(get()), but the value cannot be read from the GUI.
 */
package properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public abstract class RvTablePropertyEditor extends RvPropertyEditor<PM_Helper.ListAction>
{	
	protected JPanel m_panelTable;
	protected JTable m_table;
	protected JScrollPane m_scrollPaneTable;

	protected RvTablePropertyEditor(PM_TableFieldDescriptor desc)
	{
		super(desc);
	}

	@Override
	protected PM_TableFieldDescriptor getDescriptor()
	{
		return (PM_TableFieldDescriptor)m_descriptor;
	}

	@Override
	protected JComponent createComponent()
	{
		// The panel is cached, so repeated calls return the same instance.
		if (m_panelTable == null)
			createPanel();
			
		return m_panelTable;
	}

	protected JPanel createPanel()
	{		
		/*****      panel      *****/

		m_panelTable = new JPanel();
		m_table = createTable();

		// One column with a 315px base that grows and fills, and one 127px row that fills, with no
		// insets.
		m_panelTable.setLayout(new MigLayout("insets 0", "[315px, grow, fill]", "[127px, fill]"));

		m_scrollPaneTable = new JScrollPane(m_table);
		m_panelTable.add(m_scrollPaneTable, "cell 0 0");
		
		m_panelTable.revalidate();		
		
		return m_panelTable;
	}
	
	protected abstract JTable createTable();

	@Override
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);
		
		accept(get());
	}

	@Override
	public PM_Helper.ListAction getValueFromGUI()
	{
		// Always throws, so callers must not read this editor's value from its GUI.
		throw new UnsupportedOperationException();
	}
}
