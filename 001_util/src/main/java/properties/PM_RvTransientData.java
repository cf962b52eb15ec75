/*
 * Builds the property-panel layout for a transient data item. Every property of the provider
 * becomes a default body field. The header is one row of three toggle buttons, for the 360 view,
 * the layout view and the 3D view, and no footer descriptor is returned. The header buttons bind
 * to properties read from the provider after it is cast to RvTransientData. The 360 and layout
 * toggles are disabled while the current app state reports no project.
 */
package properties;

import app.appstate.RvAppState;
import app.de.RvTransientData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JToggleButton;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.gen.RvUtil;

public class PM_RvTransientData extends PM_Base {


	public PM_RvTransientData() {
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		// Each property maps to its TypeField default descriptor in stream order, so a provider
		// with no properties gives an empty list.
		return provider.getAllPropertiesStream().map(p -> TypeField.defaultDescriptor(p, provider))
				.collect(Collectors.toList());
	}

	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {

		// The three toggles below read their bound properties from this cast result, so the
		// provider is expected to be an RvTransientData.
		RvTransientData transientData = RvUtil.safeCastOrNull(provider, RvTransientData.class);

		List<IFieldDescriptor> vList = new ArrayList<IFieldDescriptor>();
		// EMPTY_COMPONENT at both ends pads the row, giving five entries: blank, 360, layout, 3D,
		// blank.
		vList.add(EMPTY_COMPONENT);

		List<String> vView360Icons = create360IconStates();
		// The editable state is read from the app state once, when the header is built, not each
		// time the button is shown.
		ButtonFeatures btn = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, vView360Icons, s_sizeToggleIcon,
				RvAppState.getCurrent().isNoProject() ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED, false, JToggleButton.class);
		PM_ButtonFieldDescriptor pmPovButton = new PM_ButtonFieldDescriptor(
				new RvTranslation("PM_RvDEItem.ttc.displayIn360"), transientData.drawPovProperty, provider, btn, s_migToggle);
		vList.add(pmPovButton);

		List<String> vView2DIcons = create2DIconStates();
		btn = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, vView2DIcons, s_sizeToggleIcon,
				RvAppState.getCurrent().isNoProject() ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED, false, JToggleButton.class);
		PM_ButtonFieldDescriptor pmTopButton = new PM_ButtonFieldDescriptor(
				new RvTranslation("PM_RvDEItem.ttc.displayInLayout"), transientData.drawTopPropery, provider, btn, s_migToggle);
		vList.add(pmTopButton);

		List<String> vView3DIcons = create3DIconStates();
		// Unlike the other two toggles, the 3D toggle is enabled whether or not a project is open.
		btn = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, vView3DIcons, s_sizeToggleIcon,
				IProperty.EditableState.ENABLED, false, JToggleButton.class);

		PM_ButtonFieldDescriptor pm3DButton = new PM_ButtonFieldDescriptor(
				new RvTranslation("PM_RvDEItem.ttc.displayIn3Dview"), transientData.draw3DProperty, provider, btn,
				s_migToggle);
		vList.add(pm3DButton);

		vList.add(EMPTY_COMPONENT);

		RvConstraints.Mig migSection = RvUtilComponent.getPMToggleMigLabel();
		List<IFieldDescriptor> vFields = new ArrayList<IFieldDescriptor>();
		// All five entries go into a single section with no caption, and the caller receives a
		// one-element list.
		vFields.add(new PM_FieldSection(null, 1, migSection, vList.toArray(new IFieldDescriptor[vList.size()])));
		return vFields;

	}

	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider) {
		// No footer descriptor is supplied for this item type.
		return null;
	}

	/**
	 * MigLayout constraints for a header with one column, no insets, full-width fill and no
	 * vertical gap between rows.
	 */
	static RvConstraints s_migHeader = new RvConstraints.Mig().gen("wrap 1, ins 0, fillx, gapy 0").horiz("[grow,fill]").vert("")
			.child("");

}
