package unnamed;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A choice of the program's languages. Each item is {name in the language, name in English, language code}.
 */
public class LanguageComboBox extends JComboBox<String[]> {

	private static final long serialVersionUID = 1L;

	private static final Locale[] LANGUAGES = { Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.ITALIAN };

	public LanguageComboBox() {
		for (Locale l : LANGUAGES) {
			addItem(new String[] { l.getDisplayLanguage(l), l.getDisplayLanguage(Locale.ENGLISH), l.getLanguage() });
		}
		setRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				return super.getListCellRendererComponent(list, value instanceof String[] ? ((String[]) value)[0] : value, index,
						selected, focus);
			}
		});
		selectByCode(Locale.getDefault().getLanguage());
	}

	/** The code of the chosen language, null when none is chosen. */
	public String getCode() {
		Object item = getSelectedItem();
		return item instanceof String[] ? ((String[]) item)[2] : null;
	}

	/** Chooses the language of the code; false when the box has no such language. */
	public boolean selectByCode(String code) {
		for (int i = 0; i < getItemCount(); i++) {
			if (getItemAt(i)[2].equalsIgnoreCase(code)) {
				setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}

	/** Chooses the language of a locale tag (such as fr-FR), keeping the choice when the tag is unknown or bad. */
	public void applyLocaleSafe(String localeTag) {
		if (localeTag != null && !localeTag.isBlank()) {
			selectByCode(Locale.forLanguageTag(localeTag.replace('_', '-')).getLanguage());
		}
	}
}
