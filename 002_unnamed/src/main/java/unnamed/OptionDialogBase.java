package unnamed;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public abstract class OptionDialogBase extends JDialog implements ActionListener,
		PropertyChangeListener, KeyHandler, Accessor {

	protected JOptionPane optionPane;
	
	public JOptionPane getOptionPane() {return optionPane;}

	protected boolean confirmed = false;
	public boolean isConfirmed() {return confirmed;}

	public abstract boolean isDismissible();

	protected static final String okLabel;
	protected static final LocalizedMessage[] options;
	
	public OptionDialogBase(JFrame owner, LocalizedMessage title) {

		super(owner, true);
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setResizable(false);

		setTitle(title.toString());
	}

	public void buildContent(Component parent) {

		JPanel panel = new JPanel();
		populateContent(parent, panel);

		/*
		 * The pane offers the two fixed options and shows a blank
		 * 1x1 icon.
		 */
		BufferedImage bImag = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
		optionPane = new JOptionPane(panel, JOptionPane.WARNING_MESSAGE,
				JOptionPane.DEFAULT_OPTION,
				new ImageIcon(bImag),
				options, options[0]);

		setContentPane(optionPane);

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		addWindowListener(new CloseSignalListener(this));
		addComponentListener(new OptionDialogComponentListener(this));
		optionPane.addPropertyChangeListener(this);

		// Put in the middle of wherever the parent is:
		if (getOwner() != null) {
			setLocationRelativeTo(getOwner());
		}
	}

	protected abstract void populateContent(Component parent, JPanel panel);

	@Override
	public void actionPerformed(ActionEvent e) {}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		final String prop = e.getPropertyName();
		if (!isVisible() || (e.getSource() != optionPane))
			return;
		if (!(strings[4].equals(prop))
				&& !(strings[0].equals(prop)))
			return;

		if (optionPane.getValue() instanceof LocalizedMessage m)
			if (strings[3].equals(m.getKey()))
				confirmed = true;

		ApplicationState.registry().unregister(this);
		setVisible(false);
	}

	@Override
	public boolean handleKey(KeyEvent e) {
		return isVisible();
	}

	@Override
	public void setVisible(boolean v) {

		final boolean quiet = ProgressDialog.isQuietMode();

		if (v) {
			ApplicationState.registry().register(this);
			if (!quiet)
				ApplicationState.registry().unregister(this);
		} else
			ApplicationState.registry().unregister(this);

		super.setVisible(v);
	}

	@Override
	public Stream<Setting> getSettings() {
		return Stream.of();

	}

	@Override
	public EditMode validateSetting(Setting s, Object v) {
		return EditMode.UNKNOWN;
	};

	@Override
	public String getLabel() {return strings[2];}

	private static final String[] strings;

	// Decodes the packed strings, then builds the options from them.
	static {
		String[] decoded = new String[6];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\n';
		int pos = -1;
		int key = 4;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 51;
						break;
					case 1:
						mask = 17;
						break;
					case 2:
						mask = 54;
						break;
					case 3:
						mask = 44;
						break;
					case 4:
						mask = 34;
						break;
					case 5:
						mask = 77;
						break;
					default:
						mask = 58;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
			} else if (!secondBlock) {
				packed = "";
				packedLength = packed.length();
				partLength = '\u0005';
				pos = -1;
				key = 51;
				secondBlock = true;
			} else {
				break;
			}
		}
		strings = decoded;
		okLabel = strings[3];
		LocalizedMessage[] aux = new LocalizedMessage[2];
		int x = 0;
		aux[x++] = new LocalizedMessage(strings[5]);
		aux[x++] = new LocalizedMessage(strings[1]);
		options = aux;
	}
}
