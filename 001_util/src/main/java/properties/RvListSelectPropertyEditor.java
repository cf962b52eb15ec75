/*
 * Edits a property through a combo box whose items come from the descriptor's generated list. Each
 * refresh rebuilds the model, picks a renderer, reselects the current value and then defers to the
 * superclass. Picking an item sends it back to the provider. The combo box is built lazily on
 * first access and reused afterwards.
 */
package properties;

import app.deitem.RvDEItemGroup;

import java.awt.Component;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import org.jdesktop.swingx.renderer.DefaultListRenderer;
import org.jdesktop.swingx.renderer.StringValue;

public class RvListSelectPropertyEditor<T> extends RvLabelAndPropertyEditor<T> {
	private JComboBox<T> m_cbb;

	public RvListSelectPropertyEditor(PM_ComboFieldDescriptor<T> desc) {
		super(desc);
	}

	@Override
	protected void informGUI(final T t) {
		// The passed value is ignored; the full refresh reads the current value through get().
		updateComponent(null);
	}

	@Override
	protected T getTypedValueFromProvider() {
		return (T) super.getValueDirectFromProvider();
	}

	@Override
	protected PM_ComboFieldDescriptor<T> getDescriptor() {
		final PM_ComboFieldDescriptor<T> descriptor = (PM_ComboFieldDescriptor<T>) super.getDescriptor();
		return descriptor;
	}

	@Override
	protected void updateComponent(final PropertyEvent arg) {
		// The list is generated anew on every update, so the whole model is replaced.
		T[] l = getDescriptor().generateList();
		final JComboBox<T> subComp = getSubComp();
		subComp.setModel(new DefaultComboBoxModel<>(l));
		ListCellRenderer<T> rdr = null;
		// The coloured renderer is used only for a non-empty list of fewer than 200 entries whose
		// first entry is a group. For example, a 150-entry list starting with a group gets
		// coloured borders, while a 250-entry one falls back to text conversion.
		if (l.length > 0 && l.length < 200 && (l[0] instanceof RvDEItemGroup)) {
			rdr = new ColoredBorderCellRenderer(true);
		} else {
			StringValue converter = (StringValue & Serializable) (value) -> getDescriptor().convert((T) value);
			rdr = new DefaultListRenderer(converter);
		}
		subComp.setRenderer(rdr);
		// Reselecting after setModel may fire the action listener, which passes the value to the
		// provider.
		subComp.setSelectedItem(get());
		super.updateComponent(arg);
	}

	@Override
	public JComboBox<T> getSubComp() {
		if (m_cbb == null) {
			m_cbb = new JComboBox<>();
			m_cbb.setToolTipText(getTranslatedTooltip());
			m_cbb.addActionListener((ae) -> {
				if (ae.getSource() == m_cbb) {
					informProvider();
				}
			});
			// Editability is read once, when the box is created.
			if (getEditable() != IProperty.EditableState.ENABLED) {
				m_cbb.setEnabled(false);
			}
			listenToMouseEventsFrom(m_cbb);
		}
		return m_cbb;
	}

	@Override
	public T getValueFromGUI() {
		return (T) ((JComboBox<?>) getSubComp()).getSelectedItem();
	}

	class ColoredBorderCellRenderer extends JPanel implements ListCellRenderer<T> {
		private static final long serialVersionUID = 1L;
		private JTextField m_tf;
		private boolean m_bOutline;

		public ColoredBorderCellRenderer(boolean bOutline) {
			m_bOutline = bOutline;
			m_tf = new JTextField();
			m_tf.setHorizontalAlignment(JTextField.CENTER);
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(m_tf);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value instanceof RvDEItemGroup) {
				final RvDEItemGroup grp = (RvDEItemGroup) value;
				if (grp != null) {
					if (m_bOutline) {
						// A selected group gets 10-pixel side borders instead of 2, so its colour
						// stands out.
						final int iBorderX = isSelected ? 10 : 2;
						final int iBorderY = 2;
						m_tf.setBorder(BorderFactory.createMatteBorder(iBorderY, iBorderX, iBorderY, iBorderX, grp.color()));
					}
					m_tf.setText(grp.name());
				}
			}

			// Swing paints each cell in turn with this one panel.
			return this;
		}
	}
}
