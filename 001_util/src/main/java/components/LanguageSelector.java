package components;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box of the languages the application is translated into. Each item is a String[] row:
 * the language's own name, its English name and, at index 2, the lowercase language code.
 */
public class LanguageSelector extends JComboBox<Object> {

	private static final long serialVersionUID = 1L;

	private static final Locale[] LANGUAGES = {Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.ITALIAN};

	public LanguageSelector() {
		super();
		for (Locale locale : LANGUAGES)
			addItem(new String[] {locale.getDisplayLanguage(locale), locale.getDisplayLanguage(Locale.ENGLISH), locale.getLanguage()});
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				String text = value instanceof String[] ? ((String[]) value)[0] : "";
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
	}

	/**
	 * Selects the item of this language code (case ignored); an unknown code selects English.
	 */
	public void setSelectedLanguage(String language) {
		for (int i = 0; i < getItemCount(); i++) {
			String[] languageItem = (String[]) getItemAt(i);
			if (languageItem[2].equalsIgnoreCase(language)) {
				setSelectedItem(languageItem);
				return;
			}
		}
		if (!"en".equalsIgnoreCase(language))
			setSelectedLanguage("en");
	}

	/** @return the code of the selected language */
	public String getSelectedLanguage() {
		return ((String[]) getSelectedItem())[2];
	}
}
