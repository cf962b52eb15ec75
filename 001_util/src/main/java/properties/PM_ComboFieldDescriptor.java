/*
 * Describes a property field edited by picking one value from a list, optionally paired with a
 * toggle property, and renders it as a list-select editor. The editor takes its choices from
 * generateList and labels them through convert.
 */
package properties;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComponent;

import util.RvTranslation;
import util.components.ButtonFeatures;

public class PM_ComboFieldDescriptor<T> extends PM_TogglePairDescriptor
{
	private Supplier<T[]>		m_choiceProvider;
	private Function<T, String>	m_convertor	= T::toString;

	public PM_ComboFieldDescriptor(RvTranslation headerString,
									IProperty propMain,
									IRvPropertyProvider provider,
									Supplier<T[]> choiceSupplier,
									Function<T, String> convertor,
									RvConstraints constraints)
	{
		// The single-property form passes null for both the toggle property and its button
		// features.
		this(headerString,
				propMain,
				null,
				provider,
				choiceSupplier,
				null,
				convertor,
				constraints);
	}

	public PM_ComboFieldDescriptor(RvTranslation headerString,
									IProperty propMain,
									IProperty propToggle,
									IRvPropertyProvider provider,
									Supplier<T[]> choiceSupplier,
									ButtonFeatures ftButton,
									Function<T, String> convertor,
									RvConstraints constraints)
	{
		super(headerString, propMain, propToggle, provider, constraints, ftButton);

		m_choiceProvider = choiceSupplier;

		// A null convertor keeps the toString default.
		if (convertor != null)
			m_convertor = convertor;
	}

	@Override
	public JComponent render()
	{
		return new RvListSelectPropertyEditor<>(this).getComponent();
	}

	public T[] generateList()
	{
		// The supplier is asked on every call, so the choices can differ between renders.
		return m_choiceProvider.get();
	}

	public String convert(T value)
	{
		// A null choice shows a fixed error marker instead of reaching the convertor.
		if (value == null)
			return "!!$error$!!";
		return m_convertor.apply(value);
	}
}
