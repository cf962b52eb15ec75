/*
 * Shows the path, name, pivot, vertical-Z flag and length unit of a selected model node, and tells
 * the owning ModelManagerDialog when the user edits any of them. updateMe fills the widgets from a
 * node, or hides them all when given null; the parent reads the choices back through getPivotID,
 * isVerticalZ and getUnitOfLength. A shared action-initiator flag is raised around each
 * programmatic change, so the widget listeners, which notify the parent, react only to user edits.
 */
package preferences;

import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.model.RvModelStructureNode;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;

import util.units.UnitOfLength;

public class PanelModelOptions extends JPanel
{
	private JLabel m_lb_pathCaption;
	private JLabel m_lb_path;
	private JLabel m_lb_NameCaption;
	private JLabel m_lb_Name;
	private JLabel m_lb_PivotCaption;
	private JComboBox<String> m_cb_PivotList;
	@NotNull
	private final Long[] m_vPivotIndices;
	@NotNull
	private final String[] m_vPivotNames;
	@NotNull
	private final ComboBoxModel<String> m_mdlPivots;
	/**
	 * Linear search that maps a pivot ID to its combo position; an unknown ID falls back to 0, the
	 * first pivot. With IDs {1,2,3}, ID 3 gives 2 and ID 7 gives 0.
	 */
	private int getPivotIndex(long idPivot)
	{
		for(int i=0;i<m_vPivotIndices.length;i++)
		{
			if(idPivot==m_vPivotIndices[i])
				return i;
		}
		return 0;
	}
	/**
	 * True while the panel is changing its own widgets; the listeners then return early so the
	 * parent is not told about changes the user did not make.
	 */
	private boolean m_actionInitiator = false;
	private ModelManagerDialog m_parent;
	public void setActionInitiator(boolean val)
	{
		m_actionInitiator=val;
	}
	private JCheckBox m_chckbxNewCheckBox;
	public boolean isActionInitiator()
	{
		return m_actionInitiator;
	}
	public boolean isVerticalZ() {
		return m_chckbxNewCheckBox.isSelected();
	}
	public PanelModelOptions(@NotNull ModelManagerDialog parent)
	{
		m_parent=parent;
		setLayout(new MigLayout("", "[][grow][grow]", "[][][][]"));
		
		m_lb_pathCaption = new JLabel("Chemin :");
		add(m_lb_pathCaption, "cell 0 0");
		
		m_lb_path = new JLabel("New label");
		add(m_lb_path, "cell 1 0 2 1");
		
		m_lb_NameCaption = new JLabel("Nom :");
		add(m_lb_NameCaption, "cell 0 1");
		
		m_lb_Name = new JLabel("New label");
		add(m_lb_Name, "cell 1 1 2 1");
 
		m_lb_PivotCaption = new JLabel("Pivot :");
		add(m_lb_PivotCaption, "cell 0 2,alignx left");
		
		// Three fixed pivot IDs, each labelled with RvPivot's standard name for that ID.
		m_vPivotIndices = new Long[]{1L,2L,3L};
		m_vPivotNames=new String[m_vPivotIndices.length];
		for(int i=0;i<m_vPivotIndices.length;i++)
		{
			m_vPivotNames[i]=RvPivot.getStandardPivotName(m_vPivotIndices[i]);
		}
		m_mdlPivots=new DefaultComboBoxModel<String>(m_vPivotNames);
		
		m_cb_PivotList = new JComboBox<String>(m_mdlPivots);
		// Each editable widget has the same listener: it notifies the parent unless the
		// action-initiator flag is raised.
		m_cb_PivotList.addActionListener(e ->
		{
			if(isActionInitiator())
				return;
			m_parent.acknowledgeModelParametersChanged();
		});
		add(m_cb_PivotList, "cell 1 2,growx");
		m_chckbxNewCheckBox = new JCheckBox("Z vertical");
		m_chckbxNewCheckBox.addActionListener(e ->
		{
			if(isActionInitiator())
				return;
			m_parent.acknowledgeModelParametersChanged();
		});
		add(m_chckbxNewCheckBox, "cell 2 2");
		 
		m_lb_UnitsCaption = new JLabel("Units :");
		add(m_lb_UnitsCaption, "cell 0 3,alignx left");
		m_cmbUnits = new JComboBox();
		m_cmbUnits.setModel(new DefaultComboBoxModel<UnitOfLength>(UnitOfLength.values()));
		// Metres is preselected before the listener is attached, so this default sends no
		// notification.
		m_cmbUnits.setSelectedItem(UnitOfLength.METRE);
		m_cmbUnits.addActionListener(e ->
		{
			if(isActionInitiator())
				return;
			m_parent.acknowledgeModelParametersChanged();
		});
		add(m_cmbUnits, "cell 1 3");

		// The panel starts with every widget hidden until a node is supplied.
		updateMe(null);
	}

	public long getPivotID()
	{
		int i=m_cb_PivotList.getSelectedIndex();
		// With no selection the first pivot is assumed, so the result is always one of the three
		// listed IDs.
		if(i==-1) i=0;
		return m_vPivotIndices[i];
	}

	private JLabel m_lb_UnitsCaption;
	private JComboBox m_cmbUnits;
	 
	public UnitOfLength getUnitOfLength() {
		return (UnitOfLength)m_cmbUnits.getSelectedItem();
	}

	public void updateMe(RvModelStructureNode modNode)
	{
		// Returns at once while the flag is raised, so it cannot run in the middle of a
		// programmatic update. For a non-null node, path and name are shown with null replaced by
		// an empty string; the pivot, vertical-Z and unit widgets are visible only when the node
		// has a model group, but their values are refreshed in either case.
		if(isActionInitiator()) return ;
		if(modNode==null){
			m_lb_pathCaption.setVisible(false);
			m_lb_path.setVisible(false);
			m_lb_NameCaption.setVisible(false);
			m_lb_Name.setVisible(false);
			m_lb_PivotCaption.setVisible(false);
			m_cb_PivotList.setVisible(false);
			m_chckbxNewCheckBox.setVisible(false);
			m_lb_UnitsCaption.setVisible(false);
			m_cmbUnits.setVisible(false);
			return;
		}
		String folderPath = modNode.path(false);
		m_lb_pathCaption.setVisible(true);
		m_lb_path.setVisible(true);
		m_lb_path.setText(folderPath!=null ? folderPath : "");
		m_lb_NameCaption.setVisible(true);
		m_lb_Name.setVisible(true);
		m_lb_Name.setText(modNode.name()!=null ? modNode.name() : ""); 
		RvDEItemGroup selectedGroup=modNode.getModel();
		m_lb_PivotCaption.setVisible(selectedGroup!=null);
		m_cb_PivotList.setVisible(selectedGroup!=null);
		// The flag is raised only around the setter, so the combo listener ignores this selection
		// and the parent is not notified.
		setActionInitiator(true);
		m_cb_PivotList.setSelectedIndex(getPivotIndex(modNode.pivotID()));
		setActionInitiator(false);
		m_chckbxNewCheckBox.setVisible(selectedGroup!=null);
		m_chckbxNewCheckBox.setEnabled(true);
		setActionInitiator(true);
		m_chckbxNewCheckBox.setSelected(modNode.isVerticalZ());
		setActionInitiator(false);
		m_lb_UnitsCaption.setVisible(selectedGroup!=null);
		m_cmbUnits.setVisible(selectedGroup!=null);
		m_chckbxNewCheckBox.setEnabled(true); 
		setActionInitiator(true);
		m_cmbUnits.setSelectedItem(modNode.getUnitOfLength());
		setActionInitiator(false);
	    
	}
}
