/*
 * Builds the property-panel field descriptors for a site structure node, choosing the body content
 * by the node's kind. A 2D site level gets altitude fields, an editor-only recalculation button
 * and a collapsible calibration section with an image link and two setting points. A project-typed
 * node instead embeds the related project's own body fields in a collapsible section. Footer,
 * header toggles and principle fields are passed to the superclass with fixed editable states,
 * most of them hidden. Static flags hold the collapse state of the calibration and project
 * sections and are shared by every instance.
 */
package properties;

import static properties.IProperty.EditableState.ENABLED;
import static properties.IProperty.EditableState.HIDDEN;
import static properties.IProperty.EditableState.READ_ONLY;
import static util.RvTranslation.EMPTY;

import app.appstate.RvAppState;
import app.de.RvDENode.NodeProperty;
import app.project.RvProject;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructureNode.SiteStructureNodeProperty;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import properties.RvConstraints.Mig;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

public class PM_RvSiteStructureNode extends PM_Node {
	static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		// The cast requires the provider to be a RvSiteStructureNode; any other provider type
		// throws ClassCastException here.
		RvSiteStructureNode nodeSS = (RvSiteStructureNode) provider;
		Mig migLabel = RvUtilComponent.getMigLabel();
		List<IFieldDescriptor> subs = new ArrayList<>();

		// Because of the else-if, a node that reports both a 2D level and a project type gets only
		// the level fields, and a node that is neither gets only the inherited fields.
		if (nodeSS.isSiteLevel2D()) {
			subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvSiteStructureNode.ttc.currentAlt"), SiteStructureNodeProperty.CURRENT_ALTITUDE,
					provider, migLabel));
			subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvSiteStructureNode.ttc.defaultAlt"), SiteStructureNodeProperty.DEFAULT_ALTITUDE,
					provider, migLabel));
			subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvSiteStructureNode.ttc.minAlt"), SiteStructureNodeProperty.MINIMAL_ALTITUDE, provider,
					migLabel));
			subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvSiteStructureNode.ttc.maxAlt"), SiteStructureNodeProperty.MAXIMAL_ALTITUDE, provider,
					migLabel));

			// The recalculation button is added only when editor mode is reported; false is the
			// fallback value passed to ifCurrent.
			if (RvAppState.ifCurrent(RvAppState::getEditorMode, false)) {
				ButtonFeatures applyButton = new ButtonFeatures(//
						new RvTranslation("PM_RvSiteStructureNode.ttc.recalcAltitude"), //
						new RvTranslation("PM_RvSiteStructureNode.ttc.recalcAltitude.tooltip"), //
						(String) null, 16, ENABLED, null, JButton.class);
				// The descriptor has an empty label and is bound to RECALC; the visible caption
				// and tooltip come from the ButtonFeatures built above.
				subs.add(new PM_ButtonFieldDescriptor(EMPTY, SiteStructureNodeProperty.RECALC, nodeSS, applyButton, migLabel));
			}

			subs.add(addFieldsForSettingPoints(nodeSS));
		} else if (nodeSS.isTypeProject()) {
			subs.add(addFieldsForProject(nodeSS));
		}

		// Inherited fields are appended after the node-specific ones, so they appear below them.
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}

	/**
	 * Static, so the calibration section's collapsed or expanded state is kept across instances
	 * and node selections.
	 */
	private static AtomicBoolean s_bCalibration = new AtomicBoolean(false);

	private PM_FieldSection addFieldsForSettingPoints(RvSiteStructureNode node) {
		// The action captures the node passed in and opens that node's hyper path when the link is
		// used.
		final Action actHyper = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				node.openHyperPath();
			}
		};
		Mig migLabel = RvUtilComponent.getMigLabel();
		List<IFieldDescriptor> subs = new ArrayList<>();
		subs.add(TypeField.createHyperPathDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelImage"), SiteStructureNodeProperty.IMAGE_PATH, NodeProperty.FOLLOW_LINK,
				node, actHyper));

		// Two setting points, numbered 1 and 2, each pair a motor coordinate property with a pixel
		// coordinate property.
		subs.add(getSettingPointFields(1, SiteStructureNodeProperty.MOTOR_COORD_ONE, SiteStructureNodeProperty.PIXEL_COORD_ONE, node));
		subs.add(getSettingPointFields(2, SiteStructureNodeProperty.MOTOR_COORD_TWO, SiteStructureNodeProperty.PIXEL_COORD_TWO, node));

		// The apply and restore calibration buttons exist only in editor mode; otherwise the
		// section holds just the image link and the two points.
		if (RvAppState.ifCurrent(RvAppState::getEditorMode, false)) {
			ButtonFeatures applyButton = new ButtonFeatures(//
					new RvTranslation("PM_RvSiteStructureNode.ttc.applyCalibrationPts"), //
					new RvTranslation("PM_RvSiteStructureNode.ttc.applyCalibrationPts.tooltip"), //
					(String) null, 16, ENABLED, null, JButton.class);
			subs.add(new PM_ButtonFieldDescriptor(EMPTY, SiteStructureNodeProperty.APPLY, node, applyButton, migLabel));

			ButtonFeatures resetButton = new ButtonFeatures(//
					new RvTranslation("PM_RvSiteStructureNode.ttc.restore"), //
					new RvTranslation("PM_RvSiteStructureNode.ttc.restore.tooltip"), //
					(String) null, 16, ENABLED, null, JButton.class);
			subs.add(new PM_ButtonFieldDescriptor(EMPTY, SiteStructureNodeProperty.RESTORE, node, resetButton, migLabel));
		}

		return new PM_FieldSection(new RvTranslation("PM_RvSiteStructureNode.ttc.calage"), subs).collapsable(s_bCalibration);

	}

	private static AtomicBoolean s_bProject = new AtomicBoolean(false);

	/**
	 * A fresh PM_RvProject builds the fields against the related project, not the node, so the
	 * fields read and edit the project's properties.
	 */
	private PM_FieldSection addFieldsForProject(RvSiteStructureNode nodeSS) {
		RvProject project = nodeSS.getRelatedProject();
		PM_RvProject pm = new PM_RvProject();
		List<IFieldDescriptor> subs = pm.getBodyFields(project);
		return new PM_FieldSection(new RvTranslation("PM_RvSiteStructureNode.ttc.project"), subs).collapsable(s_bProject);
	}

	/**
	 * The point number is passed into every translation, so the section title and both labels show
	 * which setting point they belong to.
	 */
	private IFieldDescriptor getSettingPointFields(int number, SiteStructureNodeProperty propReal, SiteStructureNodeProperty propPixel, IRvPropertyProvider provider) {
		// Single-column layout with no insets, wrapping after each cell, so the two coordinate
		// fields stack vertically.
		Mig migTransform = new Mig("insets 0, alignx, center, wrap 1", "[grow,fill]", "[][][]");
		migTransform.child("");
		return new PM_FieldSection(new RvTranslation("PM_RvSiteStructureNode.ttc.calagePt", number), 2, migTransform,//
				new PM_FieldDescriptor(new RvTranslation("PM_RvSiteStructureNode.ttc.calagePt.coordReal",number), propReal, provider),//
				new PM_FieldDescriptor(new RvTranslation("PM_RvSiteStructureNode.ttc.calagePt.coordPixel",number), propPixel, provider))//
		;
	}

	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider) {
		// Only the middle footer field is hidden; the first and third stay read-only.
		return getFooterFields(provider, READ_ONLY, HIDDEN, READ_ONLY);
	}

	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {
		// Every visibility and edit toggle is hidden, leaving the group button as the only enabled
		// header control.
		return getHeaderToggleFields(provider, 
				HIDDEN,	// visibility3D 
				HIDDEN,	// visibilityPOV 
				HIDDEN,	// visibility2D 
				HIDDEN,	// visibilityScreen 
				HIDDEN,	// visibilityVirtualTour 
				HIDDEN,  // heightEdit 
				HIDDEN, 	// ifSelectionButton 
				ENABLED);// ifGroupButton
	}

	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider) {
		// All four principle field groups are hidden for site structure nodes.
		return getPrincipleFields(provider, HIDDEN, HIDDEN, HIDDEN, HIDDEN);
	}
	
	/**
	 * To change drawn in 360, 2D, 3D and displayed name/comment states of all DE items inside <code>nodeParam</code> according to the passed parameters
	 * @param nodeParam Container node where the change occurs
	 * @param drawnin360 If DE items are drawn in panoramic view
	 * @param drawn2D If DE items are drawn in 2D plans
	 * @param drawn3D If DE items are drawn in 3D view
	 * @param displayname If DE items names are displayed
	 * @param displaycomment If DE items comments are displayed
	 */
	public static void ChangeState_of_ItemsinSiteStructureNode(RvSiteStructureNode nodeParam, Boolean drawnin360, Boolean drawn2D, Boolean drawn3D, Boolean displayname, Boolean displaycomment) {
		Rvlog.logger.error("ChangeState_of_ItemsinSiteStructureNode : NOT IMPLEMENTED");
	}
}
