/*
 * Edits a three-component direction property through an RvVectorPanel, reusing the point editor's
 * value conversion and edit handling. The constructor rejects every descriptor type except
 * DIRECTION3 and DIRECTION3_INVARIANT. createComponent builds the panel, gives it the optional
 * ToolAxes and the axis derived from the property, loads the provider value, and stores the panel
 * in m_panelMain.
 */
package properties;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import util.components.RvVectorPanel;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

public class RvVectorPropertyEditor extends RvPointPropertyEditor
{
	/**
	 * The only types the constructor accepts; any other type throws IllegalArgumentException.
	 */
	private static final List<TypeField> acceptedTypes = RvUtil.listOf(TypeField.DIRECTION3, TypeField.DIRECTION3_INVARIANT);

	protected JPanel       m_panelParent      = null;
	protected ToolAxes	   m_axisManipulator;

	protected RvVectorPropertyEditor(PM_FieldDescriptor desc, JPanel panelParent)
	{
		super(desc);
		
		if (!acceptedTypes.contains(desc.getType()))
			throw new IllegalArgumentException("Vector editors can only edit couple (2) or tuple (3) directions.");
	
		m_panelParent = panelParent;
	}
	
	public RvVectorPropertyEditor(PM_FieldDescriptor desc, ToolAxes tool, JPanel panelParent)
	{
		this(desc, panelParent);
		// m_axisManipulator stays null when the two-argument constructor is used.
		m_axisManipulator = tool;
	}

	@Override
	protected JComponent createComponent()
	{
		RvVectorPanel panelVector = new RvVectorPanel(getTitle(), 
				true, true, m_descriptor.getType(), getEditable(), m_panelParent);
		
		// Three growing columns for the components, followed by four shrinking columns.
		RvConstraints.Mig migSub = new RvConstraints.Mig(
				  "ins 0, "
				, "[grow, fill][grow, fill][grow, fill][shrink][shrink][shrink][shrink]"
				, "[]");

		panelVector.setLayout(migSub.construct());

		// for points
		panelVector.setTool(m_axisManipulator);
		panelVector.setAxis(RvUtilGeom.whichAxis(getProperty()));

		// recall point
		panelVector.setRealPointCoordinates( providerToGUI(getTypedValueFromProvider()) );
		
		// Edits in the panel are routed to the inherited onEditionHappened.
		panelVector.addListener(this::onEditionHappened);
		
		m_panelMain = panelVector;

		return m_panelMain;
	}
}
