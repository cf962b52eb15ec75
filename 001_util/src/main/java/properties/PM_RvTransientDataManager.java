/*
 * Builds the property-panel layout for the transient data manager, following the same plan as the
 * single transient data item. Every provider property becomes a default body field. The header
 * holds three toggle buttons for the 360, layout and 3D views, bound to properties of the provider
 * after it is cast to RvTransientDataManager, and no footer descriptor is returned. Unlike the
 * item version, all three toggles are always enabled, whatever the project state.
 */
package properties;

import app.de.RvTransientDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JToggleButton;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.gen.RvUtil;

public class PM_RvTransientDataManager extends PM_Base {

	public PM_RvTransientDataManager() {
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		// Each property becomes its TypeField default descriptor in stream order, so a provider
		// with no properties gives an empty list.
		return provider.getAllPropertiesStream().map(p -> TypeField.defaultDescriptor(p, provider))
				.collect(Collectors.toList());
	}

	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {

		// The toggles below take drawPovProperty, drawTopProperty and draw3DProperty from this
		// cast result, so the provider is expected to be an RvTransientDataManager.
		RvTransientDataManager transientDataManager = RvUtil.safeCastOrNull(provider, RvTransientDataManager.class);

		List<IFieldDescriptor> vList = new ArrayList<IFieldDescriptor>();
		// The empty components at the start and the end frame the three toggles, so the row holds
		// five entries.
		vList.add(EMPTY_COMPONENT);

		List<String> vView360Icons = create360IconStates();
		ButtonFeatures btn = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, vView360Icons, s_sizeToggleIcon,
				IProperty.EditableState.ENABLED, false, JToggleButton.class);
		PM_ButtonFieldDescriptor pmPovButton = new PM_ButtonFieldDescriptor(
				new RvTranslation("PM_RvDEItem.ttc.displayIn360"), transientDataManager.drawPovProperty, provider, btn, s_migToggle);
		vList.add(pmPovButton);

		List<String> vView2DIcons = create2DIconStates();
		btn = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, vView2DIcons, s_sizeToggleIcon, IProperty.EditableState.ENABLED,
				false, JToggleButton.class);
		PM_ButtonFieldDescriptor pmTopButton = new PM_ButtonFieldDescriptor(
				new RvTranslation("PM_RvDEItem.ttc.displayInLayout"), transientDataManager.drawTopProperty, provider, btn,
				s_migToggle);
		vList.add(pmTopButton);

		List<String> vView3DIcons = create3DIconStates();
		btn = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, vView3DIcons, s_sizeToggleIcon,
				IProperty.EditableState.ENABLED, false, JToggleButton.class);
		PM_ButtonFieldDescriptor pm3DButton = new PM_ButtonFieldDescriptor(
				new RvTranslation("PM_RvDEItem.ttc.displayIn3Dview"), transientDataManager.draw3DProperty, provider, btn,
				s_migToggle);
		vList.add(pm3DButton);

		vList.add(EMPTY_COMPONENT);

		RvConstraints.Mig migSection = RvUtilComponent.getPMToggleMigLabel();
		List<IFieldDescriptor> vFields = new ArrayList<IFieldDescriptor>();
		// The whole row is wrapped in one section with no caption and returned as a one-element
		// list.
		vFields.add(new PM_FieldSection(null, 1, migSection, vList.toArray(new IFieldDescriptor[vList.size()])));
		return vFields;

	}

	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider) {
		// No footer descriptor is supplied for the manager.
		return null;
	}

	/**
	 * Header constraints: wrap after one column, no insets, fill the width, no vertical gap.
	 */
	static RvConstraints s_migHeader = new RvConstraints.Mig().gen("wrap 1, ins 0, fillx, gapy 0").horiz("[grow,fill]").vert("")
			.child("");

}
