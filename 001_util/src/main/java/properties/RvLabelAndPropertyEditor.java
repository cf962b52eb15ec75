/*
 * Builds a panel that sets a caption label beside a value component supplied by a subclass, plus
 * an optional toggle control taken from a toggle-pair descriptor. createComponent makes the empty
 * panel and the label. The first getComponent call then runs setShowLabel(true), whose
 * updateLayout fills the panel. updateLayout clears and re-adds the children on each call, using
 * the descriptor's constraints or the subclass defaults. updateComponent refreshes the label text
 * and visibility and passes editability to both label and value, and a popup item copies the
 * current value to the clipboard.
 */
package properties;

import app.deitem.RvDEItemGroup;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.HTMLformat;
import util.RvTranslation;
import util.components.RvUtilComponent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.logging.Rvlog;
import util.units.RvMeasurement;

/**
 * Base class for all property editors that have a label and a subcomponent
 * @param <T> the type of property value represented by this editor
 */
public abstract class RvLabelAndPropertyEditor<T> extends RvPropertyEditor<T> {

	private JLabel getLabel() {
		return m_label;
	}

	protected JLabel m_label;
	/**
	 * Set before setShowLabel runs, because updateLayout calls getComponent again and would
	 * otherwise re-enter the first-time layout.
	 */
	private boolean m_wasCreated;
	/**
	 * Stays null unless the descriptor is a toggle pair whose toggle property is set; when present
	 * it is added after the label and value.
	 */
	private JComponent m_buttonToggle;
	private boolean m_showLabel;

	public boolean isShowLabel() {
		return m_showLabel;
	}

	/**
	 * @return the component that contains the value
	 */
	public abstract JComponent getSubComp();

	public RvLabelAndPropertyEditor(AbstractFieldDescriptor desc) {
		super(desc);
	}

	/**
	 * allocates component that will hold a label, sub-component, and an optional toggle button {@inheritDoc}
	 */
	@Override
	protected final JPanel createComponent() {
		JPanel panel = new JPanel();
		RvConstraints c = getDescriptor().getConstraints();
		if (getDescriptor() instanceof PM_TogglePairDescriptor) {
			final PM_TogglePairDescriptor des = (PM_TogglePairDescriptor) getDescriptor();
			if (des.m_propToggle != null) {

				m_buttonToggle = des.getToggleDescriptor().render();
			}
		}
		// Descriptor constraints take priority and the subclass defaults fill in when there are
		// none; the label made below is added to the panel only by updateLayout.
		panel.setLayout(c != null ? c.construct() : defaultConstraints().construct());
		m_label = PM_Helper.createDefaultLabel(getTitle().toString());
		m_label.setToolTipText(getTranslatedTooltip());
		return panel;
	}

	@Override
	public JComponent getComponent() {
		JComponent component = super.getComponent();
		if (!m_wasCreated) {
			m_wasCreated = true;
			setShowLabel(true);
		}
		return component;
	}

	@Override
	protected void updateComponent(final PropertyEvent arg) {
		final String title = getTitle().toString();
		// A null or empty title hides the label; otherwise the text passes through HTMLformat.wrap
		// first.
		if (RvUtil.isNullOrEmpty(title)) {
			getLabel().setText("");
			getLabel().setVisible(false);
		} else {

			getLabel().setText(HTMLformat.wrap(title));
			getLabel().setVisible(true);
		}

		super.updateComponent(arg);

		RvUtilComponent.setEditable(getSubComp(), getEditable());
		RvUtilComponent.setEditable(getLabel(), getEditable());
	}

	/**
	 * toggle's visibility of the label
	 */
	public void setShowLabel(boolean showLabels) {
		m_showLabel = showLabels;
		updateLayout();
	}

	public void updateLayout() {
		final JComponent panel = getComponent();
		RvConstraints mig = getDescriptor().getConstraints();
		if (mig == null) {
			mig = defaultConstraints();
		}

		// Clearing first makes each call rebuild the children instead of adding duplicates.
		panel.removeAll();

		// With the label shown, the value takes child(1) and the label child(0); without it, the
		// value takes child(0) and spans both columns. Only the label branch swaps a null value
		// component for a logged "NULL" placeholder.
		if (m_showLabel) {
			JComponent compSub = getSubComp();
			if (compSub == null) {
				Rvlog.logger.error("Null sub component of " + getClass().getSimpleName() + " " + getDescriptor().getProperty());
				compSub = new JLabel("NULL");
			}
			panel.add(compSub, mig.child(1));
			panel.add(m_label, mig.child(0));
		} else {
			panel.add(getSubComp(), mig.child(0) + ",span 2");
		}

		if (m_buttonToggle != null) {
			panel.add(m_buttonToggle, mig.child(0));
		}
	}

	@Override
	public List<IRvMenuItem> getPopupItems() {
		final List<IRvMenuItem> ret = super.getPopupItems();
		final RvTranslation tr = new RvTranslation("PM_Properties.ttc.copyValue", getDescriptor().getProperty().getTranslation());
		// The menu action copies at verbosity 0, so measurements are copied as bare numbers.
		final IRvMenuItem menuItem = new RvMenuItem(tr, true, "icons/dialogues/copy.png", () -> fillClipBoard(0));
		ret.add(menuItem);
		return ret;
	}

	@Override
	protected void fillClipBoard(int iVerbosity) {
		// Item groups copy as their name, and measurements copy number-only at verbosity 0 or
		// below and as full toString above. String.format turns a null value into "null".
		Object val = getProvider().getValue(getProperty());
		if (val instanceof RvDEItemGroup) {
			val = ((RvDEItemGroup) val).getName();
		} else if (val instanceof RvMeasurement) {
			if (iVerbosity <= 0) {
				val = ((RvMeasurement) val).prettyPrintNumberOnly();
			} else {
				val = val.toString();
			}
		}
		RvUtilClipboard.setClipboardContents(String.format("%s", val));
	}
}
