/*
 * A labelled single-line text field that tracks three values: the initial value, a saved value and
 * the current text. It also recolors the text whenever it changes. The constructor lays the label
 * and a JTextField side by side and hands onDocumentChanged to SwingStyles as the text-change
 * callback. Each change picks a color by comparing the text with initialValue and savedValue,
 * marks a PATH value whose file does not exist, then notifies the registered ChangeListeners.
 * isChanged compares the current text with initialValue, while isSaveNeeded compares savedValue
 * with initialValue.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class EditableField extends JPanel {
	private static final long serialVersionUID = 1L;

	private int fontSize = 14;
	private final Font labelFont;
	private final Font valueFont;
	/**
	 * Colors picked by onDocumentChanged: normal for untouched text, changed when the text matches
	 * the initial value but the saved value differs, default for edited text, and missing for a
	 * PATH value with no file behind it.
	 */
	private Color normalColor = Color.BLACK;
	private Color defaultColor = Palette.GOLD;
	private Color changedColor = Color.BLUE;
	private Color missingColor = Color.RED;

	private int height = 20;
	private JLabel label;
	private JTextField field;
	private ValueType valueType;
	private String initialValue = "";
	private String savedValue = "";
	/**
	 * The constructor sizes the label from its own labelSize argument, so this field keeps the
	 * fontSize value.
	 */
	private int labelSize = fontSize;
	private String tooltip = "";
	private String hint = "";
	private boolean editable = false;
	private boolean secret = false;

	private final EventListenerList listeners = new EventListenerList();

	/**
	 * Filled once by the static block at the end; entries 0 and 1 are used as font family names
	 * and entry 2 prefixes the error log line.
	 */
	private static final String[] lookupStrings;

	/**
	 * Returns false when either side is null; otherwise, with initial value "a" and typed text
	 * "ab", it returns true.
	 */
	public boolean isChanged() {
		if (initialValue == null) {
			return false;
		}

		if (getText() == null) {
			return false;
		}
		return !initialValue.equals(getText());
	}
	
	/**
	 * Ignores the current text. Because the constructor sets savedValue to "", an initial value
	 * "x" gives true until setSavedValue("x") is called.
	 */
	public boolean isSaveNeeded() {
		if (initialValue == null) {
			return false;
		}
		if (savedValue == null) {
			return false;
		}
		return !initialValue.equals(savedValue);
	}

	public EditableField(String tooltip, String label, String initialValue, String hint, int labelSize, Font valueFont,
			boolean editable, boolean secret, ValueType valueType) {

		this.labelFont = new Font(lookupStrings[0], Font.PLAIN, 12);
		this.valueFont = new Font(lookupStrings[1], Font.BOLD, fontSize);
		this.label = new JLabel(label);
		this.initialValue = initialValue;
		// Null becomes "" so that isChanged, the color checks and the JTextField all get a
		// non-null string.
		if (this.initialValue == null) {
			this.initialValue = "";
		}
		this.savedValue = "";
		this.valueType = valueType;
		this.label.setPreferredSize(new Dimension(labelSize, height));
		this.setTooltip(tooltip);
		if (hint == null) {
			hint = this.initialValue;
		}
		// hint remplacé par valeur initiale (ou "" si valeur initiale absente)
		if (!hint.equals("")) {
			this.setHint(hint);
		}
		
		this.setEditable(editable);
		this.setSecret(secret);

		// The listener is registered only after the field already holds the initial text, so that
		// text triggers no recolor and no change event.
		field = new JTextField(this.initialValue, 10);
		SwingStyles.listenTextChanges(field, this::onDocumentChanged);
		if (valueFont == null) {
			valueFont = this.valueFont;
		}
		field.setFont(valueFont);
		field.setForeground(normalColor);
		field.setEnabled(!editable);
		field.setBorder(BorderFactory.createCompoundBorder(field.getBorder(), // This sets the Left padding of the field
		        BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		// X_AXIS places the label to the left of the field, in the order they are added.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.label.setFont(labelFont);
		add(this.label);
		add(field);
	}

	public JLabel getLabel() {
		return label;
	}

	public JTextField getField() {
		return field;
	}
	
	public String getText() {
		return field.getText();
	}

	public void setValue(String value) {
		this.initialValue = value;
		setFieldText(value);
	}

	/** Sets the value the field starts from (and shows). */
	public void setInitialValue(String value) {
		setValue(value == null ? "" : value);
	}

	public void setFieldText(String text) {
		field.setText(text);
	}

	public String getSavedValue() {
		return savedValue;
	}

	public void setSavedValue(String savedValue) {
		this.savedValue = savedValue;
	}

	public String getLabelText() {
		return label.getText();
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isSecret() {
		return secret;
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(ChangeListener.class, l);
	}

	/**
	 * One ChangeEvent is created lazily, only when at least one listener exists, and shared by all
	 * of them; listeners receive only this panel as the source.
	 */
	private void fireChanged(String oldValue, String newValue) {
		ChangeEvent e = null;
		for (var l : listeners.getListeners(ChangeListener.class)) {
			if (e == null) {
				e = new ChangeEvent(this);
			}
			l.stateChanged(e);
		}
	}

	/**
	 * Reads the shared text from TextAnalysisPanel on each change; when it is non-null, the
	 * default color replaces the one chosen below.
	 */
	private void onDocumentChanged(ChangeEvent event) {
		String command = TextAnalysisPanel.getSharedText();
		JTextField label = (JTextField) event.getSource();
		if (label != null) {
			String text = label.getText();
			try {
				// Example with initial "x" and saved "": typed "x" gives the changed color, ""
				// gives the normal color once saved is set to "x", and "y" gives the default
				// color.
				if (text.equals(initialValue)) {
					if (savedValue == null || savedValue.equals(initialValue)) {
						label.setForeground(normalColor);
						label.setDisabledTextColor(normalColor.brighter());
						if (command != null) {
							label.setForeground(changedColor);
							label.setDisabledTextColor(changedColor.brighter());
							label.setForeground(defaultColor);
							label.setDisabledTextColor(defaultColor.darker());
						}
					} else {
						label.setForeground(changedColor);
						label.setDisabledTextColor(changedColor.brighter());
						if (command != null) {
							label.setForeground(defaultColor);
							label.setDisabledTextColor(defaultColor.darker());
						}
					}
				} else {
					label.setForeground(defaultColor);
					label.setDisabledTextColor(defaultColor.darker());
				}
				// un chemin inexistant est signalé par une couleur dédiée
				if (valueType.equals(ValueType.PATH)) {
					Path path = Paths.get(text);
					if (!path.toFile().exists()) {

						label.setForeground(missingColor);
					}
				}
				// Listeners are told after recoloring, on every change, including changes back to
				// the initial value.
				fireChanged("", text);
			} catch (Exception e) {
				Log.LOGGER.error(lookupStrings[2] + text);
				e.printStackTrace();
			}
		}
	}
	

    static {
        // Each character is XOR-ed with 122 combined with mask[index % 7]. The first string is 5
        // chars long, each later string is preceded by one char giving its length, and the loop
        // ends at the end of the block.
        int[] mask = { 8, 61, 120, 77, 70, 36, 10 };
        String block = "";
        String[] strings = new String[3];
        int count = 0;
        int position = 0;
        int length = 5;
        // chaque chaîne du bloc est précédée de sa longueur
        while (true) {
            char[] chars = block.substring(position, position + length).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (122 ^ mask[index % 7]));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            position += length;
            if (position >= block.length()) {
                break;
            }
            length = block.charAt(position);
            position++;
        }
        lookupStrings = strings;
    }
}
