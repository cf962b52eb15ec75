/*
 * Builds the property-panel body for a clipping item: the inherited body fields, then one
 * side-by-side row of three buttons. The buttons isolate the item, exclude it, or set its clipping
 * state to NONE, each through the default clipping manager from the octree context. Each button's
 * Swing action calls straight into that manager with the item captured when the panel was built.
 */
package properties;

import demolition.RvClippingManager;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import octree.RvOctreeContext;

import tag.object.RvClippingItem;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;

public class PM_RvClippingItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>();
		// Fetched once per call and captured by the three actions, so a click acts on the manager
		// obtained when the fields were built, not one looked up at click time.
		RvClippingManager manClippig = RvOctreeContext.getDefaultClippingMan();
		RvConstraints.Mig migButton = null; // automatic Mig
		RvConstraints.Mig migButtonGroup = RvUtilComponent.getSideBySide();
		// The provider must be an RvClippingItem; any other type makes this cast throw
		// ClassCastException before any field is built.
		final RvClippingItem item = (RvClippingItem) provider;

		Action actIso = new AbstractAction("") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				manClippig.isolate(item);
			}
		};
		ButtonFeatures ftIso = new ButtonFeatures(new RvTranslation("ContextualMenuManager.isolate"), (RvTranslation) null, (String) null, (String) null, 32, IProperty.EditableState.ENABLED, true, JButton.class, (Cursor) null, (String) null,
				actIso);

		Action actExclude = new AbstractAction("") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				manClippig.exclude(item);
			}
		};
		ButtonFeatures ftExclude = new ButtonFeatures(new RvTranslation("ClippingDialog.exclude"), (RvTranslation) null, (String) null, (String) null, 32, IProperty.EditableState.ENABLED, true, JButton.class, (Cursor) null, (String) null,
				actExclude);

		// The third button is bound to ClippingProperty.IGNORE, while its action passes
		// ClippingState.NONE to the manager.
		Action actNone = new AbstractAction("") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				manClippig.clip(RvClippingManager.ClippingState.NONE, item);
			}
		};
		ButtonFeatures ftNone = new ButtonFeatures(new RvTranslation("ClippingDialog.none"), (RvTranslation) null,  (String) null,(String) null, 32, IProperty.EditableState.ENABLED, true, JButton.class,(Cursor) null, (String) null, actNone);
				
		List<IFieldDescriptor> vList = new ArrayList<>();
		vList.add(new PM_FieldSection(null, 0, migButtonGroup, EMPTY_COMPONENT,
				new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, RvClippingItem.ClippingProperty.ISOLATE, provider, ftIso, migButton),
				new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, RvClippingItem.ClippingProperty.EXCLUDE, provider, ftExclude, migButton),
				new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, RvClippingItem.ClippingProperty.IGNORE, provider, ftNone, migButton)));
		// Inherited fields are added first, so the button row always ends the body.
		subs.addAll(super.getBodyFields(provider));
		subs.addAll(vList);
		return subs;
	}

}
