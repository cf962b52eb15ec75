/*
 * Lays out the property panel for a trihedron item. It puts the inherited transformation section
 * first, then an orientation section of its own, then the body fields inherited from PM_RvDEItem.
 * The orientation section holds origin, Euler-angle, collapsible XML-source and rotation fields.
 * Any of the first three is left out when the matching state is HIDDEN. One static flag is passed
 * to the collapsable call of every orientation section.
 */
package properties;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import object.misc.RvTrihedronItem;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.components.TextFeatures;

public class PM_RvTrihedronItem extends PM_RvDEItem {

	public PM_RvTrihedronItem() {
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {

		List<IFieldDescriptor> subs = new ArrayList<IFieldDescriptor>();
		// This calls super explicitly because this class overrides getTransformationFields to
		// return null.
		subs.add(super.getTransformationFields(IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, provider));
		// The XML state is READ_ONLY here, so the XML source field is shown but cannot be edited.
		subs.add(getInnerTransformationFields(IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.READ_ONLY, provider));
		subs.addAll(super.getBodyFields(provider));

		return subs;
	}

	@Override
	public IFieldDescriptor getTransformationFields(IProperty.EditableState bCenter, IProperty.EditableState bEuler, IRvPropertyProvider provider) {
		// Returning null means a dynamic call to this method yields no transformation section;
		// getBodyFields reaches the parent's section through super instead.
		return null;
	}

	/**
	 * Being static, this one flag is handed to collapsable for every orientation section that
	 * getInnerTransformationFields builds.
	 */
	private static AtomicBoolean s_bTrans = new AtomicBoolean(false);

	public IFieldDescriptor getInnerTransformationFields(IProperty.EditableState bOrigin, IProperty.EditableState bEuler, IProperty.EditableState bXML,
			IRvPropertyProvider provider) {

		// The three bracketed row constraints give one row per slot in the 3 passed to the section
		// below.
		RvConstraints.Mig migTransform = new RvConstraints.Mig("insets 0, alignx, center, wrap 1", "[grow,fill]", "[][][]");

		RvConstraints.Mig migXML = RvUtilComponent.getMigTall();
		TextFeatures ftXML = RvUtilComponent.getFeaturesSourceCode();

		migTransform.child("");

		// A HIDDEN state puts null in that slot instead of a descriptor. The ROTATION field is
		// always added, whatever states are passed.
		return new PM_FieldSection(new RvTranslation("PM_RvTrihedronItem.ttc.orientation"), 3, migTransform,
				bOrigin != IProperty.EditableState.HIDDEN ? new PM_FieldDescriptor(RvTranslation.EMPTY, RvTrihedronItem.TrihedronProperty.CS_CENTER, provider) : null,
				bEuler != IProperty.EditableState.HIDDEN ? new PM_FieldDescriptor(RvTranslation.EMPTY, RvTrihedronItem.TrihedronProperty.CS_EULER_ANGLES, provider) : null,
				bXML != IProperty.EditableState.HIDDEN
						? new PM_FieldSection(new RvTranslation("PM_RvCoordinateSystem.ttc.labelxml"),
								new PM_TextFieldDescriptor(RvTranslation.EMPTY, RvTrihedronItem.TrihedronProperty.CS_XML, provider, ftXML, migXML))
										.collapsable()
						: null,
				new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEItem.ItemProperty.ROTATION, provider)).collapsable(s_bTrans);
	}
}
