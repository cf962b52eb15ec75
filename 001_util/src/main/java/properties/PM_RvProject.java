/*
 * Builds the property-panel field list for a project. getBodyFields adds labelled descriptors
 * bound to project and base properties, in the order they are to be listed. It then appends an
 * HTML section, shown only when the MSCREATOR feature is available, and a save button, shown only
 * for editable projects, before adding the fields inherited from PM_Node. Both button actions and
 * the save-button check cast the provider to RvProject, so the provider must be a project. The
 * footer, principle and header-toggle hooks contribute nothing.
 */
package properties;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEBase.BaseProperty;
import app.project.RvProject;
import app.project.RvProject.ProjectProperty;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.orga.Feature;

/**
 * Handles project properties
 */
public class PM_RvProject extends PM_Node {
	/**
	 * Being static, this one flag is handed to collapsable() by every instance of this class when
	 * it builds the HTML section.
	 */
	private static AtomicBoolean s_bHTML = new AtomicBoolean(false); //Shared collapse state of the HTML section

	/**
	 * RvProject's fields
	 */
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		// Single-line label constraints are used for every field except the comment, which gets
		// the taller variant below.
		RvConstraints.Mig mig = RvUtilComponent.getMigLabel();
		RvConstraints.Mig migComment = RvUtilComponent.getMigLabelTall();

		// Editor mode comes from the current app state and falls back to false. It decides only
		// whether tripod height is listed.
		boolean bEditor = RvAppState.ifCurrent(appState->appState.getEditorMode(),false);
		List<IFieldDescriptor> subs;

		subs = new ArrayList<>();

		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.labelID"), ProjectProperty.ID, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.labelParentID"), ProjectProperty.ID_PARENT, provider, mig));

		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelOwner"), ProjectProperty.OWNER_PROJECT, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelName"), BaseProperty.NAME, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelPath"), ProjectProperty.PATH_FULL, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.dataDir"), ProjectProperty.DATA_DIR, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelCustomer"), ProjectProperty.CUSTOMER, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelProducer"), BaseProperty.CREATOR, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelProducerMail"), ProjectProperty.CREATOR_EMAIL, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelSurveyDate"), ProjectProperty.DATE_SURVEY, provider, mig));

		//Site properties
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.nameSite"), ProjectProperty.NAME_SITE, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.ownerSite"), ProjectProperty.OWNER_SITE, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.areaSite"), ProjectProperty.AREA_SITE, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.palier"), ProjectProperty.PALIER, provider, mig));

		//Comments
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelComments"), BaseProperty.COMMENT, provider, migComment));

		//Other properties
		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelSurveyor"), ProjectProperty.SURVEYOR, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.emailCustomer"), ProjectProperty.CUSTOMER_EMAIL, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.labelStationsQuantity"), ProjectProperty.NUM_STATIONS, provider, mig));

		// Tripod height is listed only in editor mode, so it sits between the station count and
		// the UHD count only there.
		if (bEditor) {
			subs.add(new PM_FieldDescriptor(new RvTranslation("Project.ttc.tripodHeight"), ProjectProperty.TRIPOD_HEIGHT, provider, mig));
		}

		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.panosUHD"), ProjectProperty.NUM_UHD, provider, mig));

		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.modifiedBy"), BaseProperty.MOD_BY, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.modifiedDate"), BaseProperty.DATE_MOD, provider, mig));
		
		//HTML
		getFieldsHTML(provider, subs);
		
		//SAVE button
		addSaveButton(provider, subs);

		// Inherited PM_Node fields go last, after the HTML section and the save button.
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}

	/**
	 * Appends to the caller's list instead of returning one. Without the MSCREATOR feature it adds
	 * nothing. Otherwise it wraps the info, HTML and logo fields and a generate button in one
	 * collapsable section.
	 */
	public void getFieldsHTML(IRvPropertyProvider provider, List<IFieldDescriptor> vFields) {
		if (!Feature.MSCREATOR.isAvailable())
			return;
		RvConstraints.Mig mig = RvUtilComponent.getMigLabel();

		List<IFieldDescriptor> subs = new ArrayList<>();

		//INFO FIELD
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.infoText"), ProjectProperty.INFO, provider, mig));

		//HTML values
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.ownerSite"), ProjectProperty.HTML_OWNER_SITE, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.nameSite"), ProjectProperty.HTML_NAME_SITE, provider, mig));

		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.producerLogo"), ProjectProperty.PRODUCER_LOGO, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.customerLogo"), ProjectProperty.CUSTOMER_LOGO, provider, mig));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvProject.ttc.imageScenic"), ProjectProperty.SCENIC_IMAGE, provider, mig));

		// The generate button is built with null layout constraints.
		RvConstraints.Mig migButton = null;
		// Clicking calls createHTML on the provider. The cast assumes the provider is an
		// RvProject.
		Action actGenerate = new AbstractAction("") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				((RvProject)provider).createHTML();
			}
		};
		ButtonFeatures f = new ButtonFeatures(
				new RvTranslation("PM_RvProject.ttc.createHTML"),
				RvTranslation.EMPTY,
				(String)null,  //action name
				(String)null, //icon name
				32,
				IProperty.EditableState.ENABLED,
				true,
				JButton.class,
				(Cursor)null, //cursor
				(String)null,
				actGenerate
				);
		// The button descriptor gets no label translation, because its text comes from the
		// ButtonFeatures, and it is bound to GENERATE_HTML.
		subs.add(new PM_ButtonFieldDescriptor(null, ProjectProperty.GENERATE_HTML, provider, f, migButton));

		PM_FieldSection secHTML = new PM_FieldSection(new RvTranslation("PM_RvProject.ttc.sectionHTML"), subs).collapsable(s_bHTML);
		// The section is added only when isEmpty() reports that it has content.
		if (!secHTML.isEmpty()) {
			vFields.add(secHTML);
		}
		
	}
	
	/**
	 * Returns without adding anything when the project reports READ_ONLY. The provider is cast
	 * before the check, so it must be an RvProject even then.
	 */
	private void addSaveButton(IRvPropertyProvider provider, List<IFieldDescriptor> subs) {
		if (((RvProject) provider).getEditable() == IProperty.EditableState.READ_ONLY)
			return;
		RvConstraints.Mig migButton = null;
		// Clicking writes the project's launch file through saveLaunchFile.
		Action actSave = new AbstractAction("") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				((RvProject)provider).saveLaunchFile();
			}
		};
		ButtonFeatures f = new ButtonFeatures(
				new RvTranslation("PM_RvProject.ttc.save"),
				RvTranslation.EMPTY,
				(String)null,  //action name
				(String)null, //icon name
				32,
				IProperty.EditableState.ENABLED,
				true,
				JButton.class,
				(Cursor)null, //cursor
				(String)null,
				actSave
				);
		// As with the generate button, the text comes from the features rather than a label, and
		// the descriptor is bound to SAVE.
		subs.add(new PM_ButtonFieldDescriptor(null, ProjectProperty.SAVE, provider, f, migButton));
	}

	/**
	 * Returning null means projects show no footer field.
	 */
	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider) {
		return null;
	}

	/**
	 * A new empty list is returned on each call, so callers may add to it without affecting later
	 * calls.
	 */
	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider) {
		return new ArrayList<>();
	}
	
	/**
	 * Like the principle fields, this gives no header toggles and a fresh empty list each time.
	 */
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {
		return new ArrayList<>();
	}
}
