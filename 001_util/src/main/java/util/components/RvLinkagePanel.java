/*
 * Shows a modeless popup dialog holding a tree table over an RvAlternateTableModel, a header panel
 * where callers add check boxes or toggle buttons wired to callbacks, and OK and Cancel buttons.
 * Callers queue Runnables with setValidationAction or addValidationAction before showing it. OK
 * hides the dialog and runs them in order, and Cancel hides it and drops them. Either way the list
 * ends up empty, so actions must be registered again before each showing.
 */
package util.components;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTreeTable;

import util.logging.Rvlog;

public class RvLinkagePanel extends JDialog {

	private final JPanel m_contentPanel = new JPanel();
	private RvAlternateTableModel m_model;
	private JXTreeTable m_treeTable;

	public JXTreeTable getTreeTable() {
		return m_treeTable;
	}
	ArrayList<Runnable> m_validationActions = new ArrayList<Runnable>();
	private JPanel m_headerPanel;
	private JScrollPane m_scrollPane;

	/**
	 * Opens the dialog with an empty title to view the layout; any exception is logged at debug
	 * level.
	 */
	public static void main(String[] args) {
		try {
			RvLinkagePanel dialog = new RvLinkagePanel(null, new RvAlternateTableModel(null), "");
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	@SuppressWarnings("nls")
	public RvLinkagePanel(Window parent, RvAlternateTableModel model, String Title) {
		super(parent, Dialog.ModalityType.MODELESS);
		setType(Type.POPUP);
		// APPLICATION_EXCLUDE keeps this dialog usable while an application-modal dialog is open.
		setModalExclusionType(ModalExclusionType.APPLICATION_EXCLUDE);
		
		m_model = model;
		this.setTitle(Title);
		
		setBounds(100, 100, 450, 900);
		getContentPane().setLayout(new BorderLayout());
		m_contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(m_contentPanel, BorderLayout.CENTER);
		m_contentPanel.setLayout(new MigLayout("", "[43px,grow]", "[39px][grow]"));
		{
			m_headerPanel = new JPanel();
			m_contentPanel.add(m_headerPanel, "cell 0 0,grow");
			{
				m_headerPanel.setLayout(new MigLayout("", "[fill][][][][][grow]", "[bottom][][][][][][grow]"));
				// m_treeTable is still null here, which is fine because the consumer only runs on
				// a later click; m_headerPanel, however, must exist before addToggler is called.
				Consumer<Boolean> toggleExpand = selected->{
					if (selected) {
						m_treeTable.expandAll();
					} else {
						m_treeTable.collapseAll();
					}
				};
				addToggler(toggleExpand, "Développer Tout", "Replier tout", false);
			}
		}
		{
			m_scrollPane = new JScrollPane();
			m_contentPanel.add(m_scrollPane, "cell 0 1,grow");
			{
				m_treeTable = new JXTreeTable(m_model) { @Override
					public void setEnabled(boolean v) {
						super.setEnabled(v);
						setCursor(new Cursor(v ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR));
					}};
				m_scrollPane.setViewportView(m_treeTable);
			}
		}
		{ 
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.setActionCommand("OK");
				okButton.addActionListener(e->{
					setVisible(false);
					for (Runnable r : m_validationActions) {
						r.run();
					}
					m_validationActions.clear();
				});
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.setActionCommand("Cancel");
				cancelButton.addActionListener(e->{
					setVisible(false);
					m_validationActions.clear();
				});

				buttonPane.add(cancelButton);
			}
		}
	}

	/**
	 * The label follows the state, titleOn when selected and titleOff otherwise. The consumer runs
	 * only on a click, not for the initial state or a later setSelected call.
	 */
	public JCheckBox addToggler(Consumer<Boolean> toggler, String titleOff, String titleOn, boolean selected){
		JCheckBox checkBox = new JCheckBox(selected?titleOn:titleOff, selected);
		checkBox.addActionListener(e-> {
			boolean selectedNow = checkBox.isSelected();
			checkBox.setText(selectedNow?titleOn:titleOff);
			toggler.accept(selectedNow);
		});
		m_headerPanel.add(checkBox);
		return checkBox;
	}

	public JToggleButton addToggleButton(Consumer<Boolean> butonConsumer, String titleOff, String titleOn, boolean selected){
		JToggleButton tButton = new JToggleButton(selected?titleOn:titleOff, selected);
		tButton.addActionListener(e-> {
			boolean selectedNow = tButton.isSelected();
			tButton.setText(selectedNow ? titleOn : titleOff);
			butonConsumer.accept(selectedNow);
		});
		m_headerPanel.add(tButton);
		return tButton;
	}

	/**
	 * Replaces any queued actions with this one, whereas addValidationAction appends.
	 */
	public void setValidationAction(Runnable whatToDo) {
		m_validationActions.clear();
		m_validationActions.add(whatToDo);
	}

	public void addValidationAction(Runnable whatToDo) {
		m_validationActions.add(whatToDo);
	}

}
