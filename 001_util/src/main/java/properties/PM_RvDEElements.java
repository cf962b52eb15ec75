/*
 * Builds the property-panel layout for a multi-element selection. The header holds the inherited
 * toggle fields, then a collapsed section with the selected and impacted element counts as
 * disabled text fields. A delete button follows only when the selection reports it is deletable.
 * The localize button's action shows the elements in a point of view or on the main 3D view. The
 * body is an empty list and the footer is null.
 */
package properties;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.project.RvProjectManager;
import app.site.RvSiteStructurePov;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

import object.misc.RvDEMultiElements;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;

public class PM_RvDEElements extends PM_Base {
	@Override
	public PM_FieldSection getHeaderFields(IRvPropertyProvider prov) {
		// Both count fields are disabled, so the counts are only displayed and never edited.
		IProperty.EditableState editable = IProperty.EditableState.DISABLED;
		RvTranslation textSelectedElements = new RvTranslation("PM_RvDEElements.ttc.selectedElements");
		List<IFieldDescriptor> subs = new ArrayList<>(25);
		// Toggle fields come first, so they sit above the principle section in the header.
		subs.addAll(getHeaderToggleFields(prov));

		List<IFieldDescriptor> vPrinciple = new ArrayList<>();
		vPrinciple.add(new PM_TextFieldDescriptor(textSelectedElements,
				RvDEMultiElements.ElementsProperty.COUNTSELECTED, prov,
				new TextFeatures(null, textSelectedElements, editable, JTextField.class), RvUtilComponent.getMigLabel()));

		RvUtilComponent.getTwoSideBySideInterior();

		RvTranslation textImpactedElements = new RvTranslation("PM_RvDEElements.ttc.impactedElements");
		vPrinciple.add(new PM_TextFieldDescriptor(textImpactedElements,
				RvDEMultiElements.ElementsProperty.COUNTIMPACTED, prov,
				new TextFeatures(textImpactedElements, textImpactedElements, editable, JTextField.class), RvUtilComponent.getMigLabel()));
		RvUtilComponent.getTwoSideBySideInterior();

		// The section is built with the flag false, which is taken to start it collapsed.
		subs.add(new PM_FieldSection(new RvTranslation("PM_RvBase.ttc.principle"), vPrinciple).collapsable(new AtomicBoolean(false)));

		// The provider is cast to RvDEMultiElements without a check, so this layout requires that
		// provider type.
		if (((RvDEMultiElements) prov).selectedElementsDeleteable())
			subs.add(new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, DELETE_ELEMENTS, prov,  DELETE_ELEMENTS.getValue((RvDEMultiElements)prov), null));

		IFieldDescriptor[] descriptors = subs.toArray(new IFieldDescriptor[subs.size()]);
		// The list is copied to an array because the section takes a descriptor array together
		// with the shared header layout.
		return new PM_FieldSection(null, 0, s_migHeader, descriptors);
	}

	/**
	 * When the item is locked the button shows as read-only and its state function gives DISABLED;
	 * otherwise both are ENABLED. Writing any value deletes the provider's orphan items and
	 * groups, and the value is ignored.
	 */
	private static final PropertyRW<RvDEMultiElements, ButtonFeatures> DELETE_ELEMENTS = IRvPropertyProvider.createSimpleReadWrite(
			TypeField.BUTTON,
			"DELETE_ELEMENTS",
			item -> new ButtonFeatures(
					new RvTranslation("PM_RvDEElements.ttc.deleteElements"),
					new RvTranslation("PM_RvDEElements.ttc.deleteElements.tooltip"),
					(String) null,
					32,
					item.isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED,
							true,
							JButton.class),
					(prov, value) -> PM_Helper.deleteOrphanElements(prov.getOrphanItems(), prov.getOrphanGroups()),
					item -> item.isLocked() ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED);

	@Override
	public PM_FieldDescriptor getLocalizeDescriptor(IRvPropertyProvider provider, IProperty.EditableState bEnabled) {
		Action actLocalize = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (provider instanceof RvDEMultiElements) {
					RvDEMultiElements provE = (RvDEMultiElements) provider;
					RvAppState appState = RvAppState.getCurrent();
					// The point-of-view path needs an open project with at least one locator;
					// without one, the elements are located on the main 3D panel.
					if (!RvAppState.ifCurrentTest(RvAppState::isNoProject) && !RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty()) {
						// The first element's related project is used for the whole list, so this
						// path expects a non-empty selection.
						appState.showElementsInPov(provE.getElements(), provE.getElements().get(0).getRelatedProject());
					} else
						appState.locateElementsOn3DView(appState.getMainPanel3D(), provE.getElements());
				}
			}
		};

		List<String> vLocalizeIcons = ButtonFeatures.createIconStates("localize", "localize_sel");
		RvTranslation tr = RvTranslation.EMPTY;
		RvTranslation tooltip = new RvTranslation("ContextualMenuManager.ttc.localizeElement");
		ButtonFeatures ftLocalize = new ButtonFeatures(tr, tooltip, null, vLocalizeIcons, s_sizeToggleIcon, bEnabled, false, JButton.class, null, null, actLocalize);

		// Only a site-structure point of view gets the layout-specific label; all other providers
		// get the generic localize label.
		String sKey = provider instanceof RvSiteStructurePov ? "ContextualMenuManager.ttc.localize3DOnLayout" : "ContextualMenuManager.ttc.localize";
		return new PM_ButtonFieldDescriptor(new RvTranslation(sKey), RvDENode.NodeProperty.LOCALIZE, provider, ftLocalize, s_migToggle);
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>();
		return subs;
	}

	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider prov) {
		return null;
	}
}
