/*
 * Edits a measurement property with either a read-only text field or a RvMeasureSpinner, chosen by
 * the property's editable state. The spinner reads the source through getTypedValueFromProvider
 * and writes through acceptFromGUI, which passes to informProvider only values of the descriptor's
 * dimension. While the property is enabled, dragging on the label drives the spinner through a
 * RvMouseInfiniteDrag, and updateComponent refreshes the component in use and switches that drag
 * on or off.
 */
package properties;

import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.logging.Rvlog;
import util.units.DimensionUniverse;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvMeasurement;

public class RvMeasurementPropertyEditor extends RvLabelAndPropertyEditor<RvMeasurement<IRvUnit>>
{

	private RvMeasureSpinner		m_sp;
	private RvMouseInfiniteDrag		m_mouser	= null;

	public DimensionUniverse getUnitType()
	{
		return getDescriptor().getDim();
	}

	public Measurable getMeasureable()
	{
		return getDescriptor().getMeasurable();
	}

	public RvMeasurementPropertyEditor(PM_MeasurementDescriptor desc)
	{
		super(desc);
	}

	@Override
	protected RvMeasurement<IRvUnit> getTypedValueFromProvider()
	{
		// Logs and returns null when the source value cannot be converted; the spinner then keeps
		// its text and steps from zero.
		Object value = getValueDirectFromProvider();
		RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(value);
		if (m == null)
			Rvlog.logger.error("getValue(" + getProperty() + ") could not be converted to a measurement: " + value);

		return m;
	}

	@Override
	protected void informGUI(RvMeasurement<IRvUnit> valueFromProvider)
	{
		// Goes through the spinner's setValue, which calls acceptFromGUI only when the value
		// differs from what the spinner holds.
		if (m_sp != null)
			m_sp.setValue(valueFromProvider);
	}

	/* package */ void selectAll()
	{
		if (m_sp != null)
			m_sp.getEditor().selectAll();
	}

	public void selectDigitsOnly()
	{
		m_sp.selectDigitsOnly();
	}

	public void acceptFromGUI(RvMeasurement<IRvUnit> t)
	{
		// A value whose unit belongs to another dimension, e.g. typed with a foreign unit, is
		// dropped here and never reaches the provider.
		if (t.is(getUnitType()))
			informProvider(t);
	}

	@Override
	protected PM_MeasurementDescriptor getDescriptor()
	{
		return (PM_MeasurementDescriptor) m_descriptor;
	}

	@Override
	public JComponent getSubComp()
	{
		IProperty.EditableState bEditable = getEditable();
		boolean bRO = bEditable == IProperty.EditableState.READ_ONLY;

		// Each component is built once and reused. The spinner gets the label drag only when the
		// state is ENABLED, and it is enabled only when both the property and its text features
		// are ENABLED.
		if (m_cmpReadOnly == null && bRO)
		{
			JTextField cmp = new JTextField();
			getDescriptor().m_ftText.applyFeaturesTo(cmp);
			cmp.setEditable(false);
			m_cmpReadOnly = cmp;
			listenToMouseEventsFrom(m_cmpReadOnly);
		}
		else if (m_sp == null)
		{
			m_sp = new RvMeasureSpinner(getMeasureable(), getDescriptor().m_ftText, //
					this::getTypedValueFromProvider, this::acceptFromGUI);
			if (bEditable == IProperty.EditableState.ENABLED)
				setMouser(true);
			m_sp.setEnabled(getEditable() == IProperty.EditableState.ENABLED && getDescriptor().m_ftText.m_editable == IProperty.EditableState.ENABLED);
		}
		return !bRO ? m_sp : m_cmpReadOnly;
	}

	private void setMouser(boolean bEnable)
	{
		// Without a label there is nothing to drag. Both branches return early when the drag is
		// already in the wanted state, so listeners are never added twice.
		if (m_label == null)
			return;

		if (bEnable)
		{
			if (m_mouser != null)
				return;
			m_mouser = new RvMouseInfiniteDrag(m_sp, m_label);
			m_label.addMouseListener(m_mouser);
			m_label.addMouseMotionListener(m_mouser);
		}
		else
		{
			if (m_mouser == null)
				return;
			m_label.removeMouseListener(m_mouser);
			m_label.removeMouseMotionListener(m_mouser);
			m_mouser = null;
		}
	}

	@Override
	@Deprecated
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);

		IProperty.EditableState editable = getEditable();
		if (editable != IProperty.EditableState.READ_ONLY)
		{
			m_sp.refresh();
			setMouser(editable == IProperty.EditableState.ENABLED);
		}
		else if (m_cmpReadOnly != null)
		{
			@SuppressWarnings("unchecked") RvMeasurement<IRvUnit> uservalue = get();
			String string;
			// The read-only field shows "NULL" when there is no value.
			if (uservalue == null)
				string = "NULL";
			else
				string = uservalue.prettyPrint();

			((JTextField) m_cmpReadOnly).setText(string);
			setMouser(false);
		}
	}

	public void setFont(Font font)
	{
		getComponent().setFont(font);
	}

	@Override
	public RvMeasurement<IRvUnit> getValueFromGUI()
	{
		// Returns the spinner's raw value, which is null if none is set.
		return m_sp.getCurrentValue();
	}

	@Override
	public List<IRvMenuItem> getPopupItems()
	{
		List<IRvMenuItem> ret = super.getPopupItems();
		RvTranslation tr = new RvTranslation("PM_Properties.ttc.copyMeasurement", getDescriptor().getProperty().getTranslation());
		RvMenuItem menuItem = new RvMenuItem(tr, true, "icons/dialogues/copy.png", () -> fillClipBoard(1));
		ret.add(menuItem);
		return ret;
	}
}
