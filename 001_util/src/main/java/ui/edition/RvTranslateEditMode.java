/*
 * Puts the target into translate mode by giving the base mode the TRANSLATE action and registering
 * one translate gizmo tied to it.
 */
package ui.edition;

import java.awt.Component;

public class RvTranslateEditMode extends RvEditMode {

	public RvTranslateEditMode(final IRvEditable target) {
		super(ActionType.TRANSLATE, target);
		RvTranslateGizmo translateGizmo = new RvTranslateGizmo(this);
		addGizmo(translateGizmo);
	}

	@Override
	protected Component createPropertyComponent() {
		return null;
	}

}
