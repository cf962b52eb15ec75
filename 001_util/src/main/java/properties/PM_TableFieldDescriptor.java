package properties;

import java.util.List;

import util.RvTranslation;

/**
 * A field descriptor that also carries the list of properties used as the table's columns.
 */
public class PM_TableFieldDescriptor extends PM_FieldDescriptor {

	protected List<IProperty> m_vColProps;

	public List<IProperty> getColProps() {
		return m_vColProps;
	}

	public PM_TableFieldDescriptor(RvTranslation caption, IProperty prop, IRvPropertyProvider provider,
			List<IProperty> vColProps, RvConstraints constraints) {
		super(caption, prop, provider, constraints);
		// The list is stored as passed, and getColProps returns that same reference.
		m_vColProps = vColProps;
	}
}
