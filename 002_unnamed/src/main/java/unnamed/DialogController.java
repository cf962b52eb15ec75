package unnamed;

import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * On a double click on a row of the settings table, opens the small window that assigns
 * the item chosen in the panel's name list to the row's entry.
 */
public class DialogController extends MouseAdapter {

	private final ModuleSettingsPanel panel;

	public DialogController(ModuleSettingsPanel panel) {
		this.panel = panel;
	}

	static ModuleSettingsPanel getPanel(DialogController controller) {
		return controller.panel;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() != 2 || panel.schedule == null) {
			return;
		}
		int row = panel.table.rowAtPoint(e.getPoint());
		List<HistoryEntry> entries = panel.schedule.getEntries();
		if (row < 0 || row >= entries.size()) {
			return;
		}
		JFrame dialog = new JFrame(panel.getTitle());
		dialog.getContentPane().setLayout(new FlowLayout());
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(new ComboConfirmListener(this, entries.get(row), row, dialog));
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancel.addActionListener(new DialogCloseListener(this, dialog));
		dialog.getContentPane().add(ok);
		dialog.getContentPane().add(cancel);
		dialog.pack();
		dialog.setLocationRelativeTo(panel);
		dialog.setVisible(true);
	}
}
