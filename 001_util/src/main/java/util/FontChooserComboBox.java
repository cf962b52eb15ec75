package util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box of the font families of the system; each entry shows its name followed by the
 * preview text drawn in that font.
 */
public class FontChooserComboBox extends JComboBox<String>
{
	private static final long serialVersionUID = 1L;

	private String m_previewString = "";

	public FontChooserComboBox()
	{
		super(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null)
				{
					String name = value.toString();
					setText(m_previewString.isEmpty() ? name : "<html>" + name + " <font face=\"" + name + "\">" + m_previewString + "</font></html>");
				}
				return this;
			}
		});
	}

	/** Text drawn in each font after its name */
	public void setPreviewString(String previewString)
	{
		m_previewString = previewString == null ? "" : previewString;
		repaint();
	}

	/** @return the family name of the selected font, null if none */
	public String getSelectedFontName()
	{
		Object selected = getSelectedItem();
		return selected == null ? null : selected.toString();
	}
}
