/*
 * Builds body fields for a snapshot item: a button that reopens the snapshot in 3D and, when POV
 * display is available, buttons that open it in its panoramic locator and in the manual screen
 * editor. Inherited item fields follow. Non-snapshot providers get only the inherited fields.
 */
package properties;

import static properties.IProperty.EditableState.ENABLED;

import app.appstate.RvAppState;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;

import object.misc.RvSnapshotItem;
import object.misc.RvSnapshotItem.SnapshotProperty;

import tools.ManualRFEdition;

import tuples.Points.Point3d;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.gen.RvUtil;
import util.orga.Feature;

public class PM_RvSnapshotItem extends PM_RvDEItem {

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		List<IFieldDescriptor> subs = new ArrayList<>();
		if (provider instanceof RvSnapshotItem item) {			
			AbstractFieldDescriptor showInPOV = null;
			AbstractFieldDescriptor openScreen = null;
			// The app state is read once while building, and the button actions below use this
			// captured value when clicked.
			RvAppState appState = RvAppState.getCurrent();
			// The 3D action passes copies of the snapshot's center and sight point, a null third
			// argument and the related project.
			Action act = ButtonFeatures.simpleAction( () -> appState.setPanoramicSettingIn3D( new Point3d(item.getCenter())//
																							, new Point3d(item.getPointInSight(false))//
																							, null//
																							, item.getRelatedProject()));
			ButtonFeatures ft = new ButtonFeatures(new RvTranslation("ContextualMenuManager.ttc.openSnapshot_3D")//
								, RvTranslation.EMPTY, (String)null, (String)null, 32//
								, ENABLED, true//
								, JButton.class//
								, (Cursor) null, (String) null//
								, act//
						);
			
			// The 3D button is built for every snapshot item, whatever the conditions below.
			AbstractFieldDescriptor showIn3D = new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, SnapshotProperty.USE_3D, provider, ft, null);
			// The POV and screen buttons need an app state, POV availability on the item and the
			// enhanced screenshot feature.
			if( appState != null && item.isAvailableInPOV() && Feature.ENHANCED_SCREENSHOT.isAvailable()) {
				// A new ButtonFeatures is built from the 3D features and given a POV action and a
				// caption naming the source locator.
				ft = (ButtonFeatures)new ButtonFeatures(ft)
										.action(ButtonFeatures.simpleAction( () -> appState.setPanoramicSettingInPOV( item.getHookedLocator()//
																													, new Point3d(item.getPointInSight(false))//
																													, item.getRelatedProject()//
																													, item.fieldOfView() )
													))
										.caption(new RvTranslation("PM_RvSnapshotItem.ttc.openLoc", item.sourceLocatorName()));
				showInPOV = new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, SnapshotProperty.USE_POV, provider, ft, null);

				// Built from the POV features, then given an action starting manual screen editing
				// and a caption with the item's name.
				ft = (ButtonFeatures)new ButtonFeatures(ft)
										.action(ButtonFeatures.simpleAction(()->ManualRFEdition.startWith(item, false)))
										.caption(new RvTranslation("PM_RvSnapshotItem.ttc.openScreen", item.name()));
										
				// The screen button is bound to the same USE_3D property as the 3D button.
				openScreen = new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, SnapshotProperty.USE_3D, provider, ft, null);
			}

			// Order is POV, 3D, screen; the POV and screen entries stay null unless the condition
			// above held.
			subs.addAll( RvUtil.listOf( showInPOV, showIn3D, openScreen));
		}
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}
