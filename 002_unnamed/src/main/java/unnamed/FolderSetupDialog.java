package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class FolderSetupDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	
	private PathSelectorPanel pathPanel;
	private UserDocumentsDirectories settings;
	
	private Component owner = null;
	
	private JDialog dialog = null;
	public Path folderPath = null;
	
	String projectName = "";

	/**
	 * Create the dialog.
	 */
	public FolderSetupDialog(Window owner, UserDocumentsDirectories settings, String projectName) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(false);
		this.settings = settings;
		this.owner = owner;
		dialog = this;
		this.projectName = projectName;
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(ResourceLoader.getDefaultUrl()));
		setTitle(strings[20]);
		addWindowListener(new FolderSetupWindowListener(this));
		setBounds(100, 100, 762, 266);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, strings[7]);
		contentPanel.setLayout(new MigLayout("", strings[13], strings[23]));
		{
			JLabel lblUserfolderdisclaimer = new JLabel(strings[2]);
			lblUserfolderdisclaimer.setFont(new Font(strings[8], Font.BOLD, 14));
			lblUserfolderdisclaimer.setVerticalAlignment(SwingConstants.TOP);
			contentPanel.add(lblUserfolderdisclaimer, strings[0]);
		}
		{
			pathPanel = new PathSelectorPanel(dialog, null, null, String.format(strings[1], this.projectName), "", strings[16], false, false, true);
			contentPanel.add(pathPanel, strings[9]);
		}
		
		Path pa = resolvePath(this.settings.getDocumentsPath(), this.projectName);
		pathPanel.setPath(pa);
		
		
		{
			JPanel buttonPane = new JPanel();
			getContentPane().add(buttonPane, strings[10]);
			buttonPane.setLayout(new MigLayout("", strings[6], strings[5]));
			{
				JButton okButton = new JButton(strings[18]);
				okButton.setFont(new Font(strings[3], Font.BOLD, 11));
				okButton.setSize(200, 30);
				okButton.addActionListener(e -> saveFolder());
				okButton.setActionCommand(strings[14]);
				buttonPane.add(okButton, strings[17]);
				okButton.setIcon(new ImageIcon(ResourceLoader.toUrl(strings[21])));
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(strings[4]);
				cancelButton.addActionListener(e -> hideDialog());
				cancelButton.setActionCommand(strings[22]);
				cancelButton.setIcon(new ImageIcon(ResourceLoader.toUrl(strings[12])));
				buttonPane.add(cancelButton, strings[19]);
			}
		}
		setLocationRelativeTo(owner);
		if (Logger2.getInstance() == null) setCache(new Logger2[4]);
	}
	
	final void hideDialog() {
		folderPath = null;
		dialog.setVisible(false);
	}
	
	public static Path resolvePath(Path path, String projectName) {
		if (!path.endsWith(projectName))
			return path.resolve(projectName);
		else
			return path;
	}
	
	private void saveFolder() {
		Path selectedPath = resolvePath(pathPanel.getSelectedPath(), projectName);
		File testDir = selectedPath.toFile();
		
		if (!testDir.exists()) {
			if (!testDir.mkdirs()) {
				JOptionPane.showMessageDialog(dialog, strings[11], strings[15], JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		folderPath = selectedPath;
		settings.setDocumentsPath(selectedPath);
		pathPanel.setPath(settings.getDocumentsPath());
		InfoFileWriter.writeInfoFile(dialog, settings);
		dialog.setVisible(false);
		
	}

	
	//========================================================
	// OBFUS
	//========================================================
	
	private static Logger2[] cache;
	
	public static void setCache(Logger2[] h) { cache = h; }
	public static Logger2[] getCache() { return cache; }
	
	private static final String[] strings;
	static {
		setCache(null);
		final String[] decoded = new String[24];
		int count = 0;
		// two blocks of length-prefixed segments, each block XOR-ed with its own key
		String data = "";
		int dataLength = "".length();
		int segmentLength = '\u0016';
		int key = 125;
		int position = -1;
		boolean secondBlock = false;
		final int[] masks = { 67, 8, 105, 104, 19, 86, 58 };
		while (true) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			data = "";
			dataLength = "".length();
			segmentLength = '\u0006';
			key = 40;
			position = -1;
			secondBlock = true;
		}
		strings = decoded;
	}
}
