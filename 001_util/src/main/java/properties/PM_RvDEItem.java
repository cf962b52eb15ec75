/*
 * Base properties layout for design elements that are items. It fixes the header toggle states for
 * items, adds a development-only ID field, and puts optional pivot, auto-fit and deviation
 * sections ahead of the inherited body fields. It also supplies the group combo as a static helper
 * and redirects the localize button to the item's own localize call. OPEN_PIVOTS is a button
 * property whose write action opens the pivot manager for a group or an item. Collapse flags for
 * the sections are static, so every panel of this kind shares them.
 */
package properties;

import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

import main.MySurveyAppState;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.logging.Rvlog;
import util.orga.Feature;

public abstract class PM_RvDEItem extends PM_Element {
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {
		return getHeaderToggleFields(provider,
				IProperty.EditableState.HIDDEN,
				IProperty.EditableState.READ_ONLY,
				RvAppState.ifCurrentTest(RvAppState::isNoProject) ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED, // Drawn
				RvAppState.ifCurrentTest(RvAppState::isNoProject) ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED, // Drawn map
				IProperty.EditableState.ENABLED,
				RvAppState.ifCurrentTest(RvAppState::isNoProject) ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED, // Localize
				IProperty.EditableState.HIDDEN,
				((RvDEBase) provider).isLocked() ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED);
	}
	
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider, IProperty.EditableState bPropagate, IProperty.EditableState bColor, IProperty.EditableState bDrawn, IProperty.EditableState bDrawnMap, IProperty.EditableState bDrawn3D, IProperty.EditableState bLocalize, IProperty.EditableState bTransparent, IProperty.EditableState bName) {
		List<IFieldDescriptor> vFields = super.getHeaderToggleFields(provider, bPropagate, bColor, bDrawn, bDrawnMap, bDrawn3D, bLocalize, bTransparent, bName);
		// The ID field is appended only in the development environment, after all inherited
		// toggles.
		if (RvDebug.isDevelopmentEnvironment()) {
			// Debug
			vFields.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.ID"), RvDEBase.BaseProperty.ID, provider, RvUtilComponent.getMigLabel()));
		}
		return vFields;
	}
	
	/**
	 * Static collapse flags shared by every instance. The deviation section also uses s_bAutoFit,
	 * so it shares that flag with the auto-fit section.
	 */
	private static AtomicBoolean s_bPivot = new AtomicBoolean(true);
	private static AtomicBoolean s_bAutoFit = new AtomicBoolean(true);

	@Override
	protected void getBodySubFields(IRvPropertyProvider provider, List<IFieldDescriptor> subs) {
		// Non-item providers return before anything is added, including the inherited body fields.
		if(!(provider instanceof RvDEItem))
			return;
		
		RvDEItem item = (RvDEItem) provider;
		// The pivot section appears only when the object-construction feature is available and the
		// item allows pivot editing. Auto-fit appears only with fit parameters, and deviations
		// only when the item has a deviation analysis.
		if (Feature.ObjectConstruction.isAvailable() && item.canEditPivots()) {
			IFieldDescriptor[] descriptors = new IFieldDescriptor[] {
					new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.showPivots"), RvDEItem.ItemProperty.PIVOTS_DRAWN, item),
					new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, OPEN_PIVOTS, item, OPEN_PIVOTS.getValue(item),  null)
			};
			
			subs.add(new PM_FieldSection(new RvTranslation("PM_RvDEItem.ttc.pivots"), 0, descriptors).collapsable(s_bPivot));
		}

		RvMeanSquareFitParameters autoFitParams = item.getMeanSquareFitParameters();
		if (autoFitParams != null) {
			RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
			PM_FieldSection secAutoFit = new PM_FieldSection(new RvTranslation("PM_RvDEItem.ttc.autoFit"),
					new IFieldDescriptor[] {
			new PM_MeasurementDescriptor(new RvTranslation("PM_RvDEItem.ttc.autoFitRMS"), RvDEItem.ItemProperty.AUTOFIT_RMS, item, migLabel),
			new PM_MeasurementDescriptor(new RvTranslation("PM_RvDEItem.ttc.autoFitRatio"), RvDEItem.ItemProperty.AUTOFIT_RATIO, item, migLabel),
			new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.autoFitNumPoints"), RvDEItem.ItemProperty.FIT_NUM_PTS, item, migLabel),
			new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.autoFitNumPointsOut"), RvDEItem.ItemProperty.FIT_NUM_PTS_OUT, item, migLabel)
					}).collapsable(s_bAutoFit);
			subs.add(secAutoFit);
		}

		if(item.hasDeviationAnalysis()) {
			final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
			final PM_FieldSection secDeviationAnalysis = new PM_FieldSection(new RvTranslation("Deviations"),
				new IFieldDescriptor[] {
					new PM_MeasurementDescriptor(new RvTranslation("% under tolerance"), RvDEItem.ItemProperty.DEVIATION_UNDER_TOLERANCE, item, migLabel),
					new PM_MeasurementDescriptor(new RvTranslation("% deviants"), RvDEItem.ItemProperty.DEVIATION_DEVIANTS, item, migLabel),
					new PM_MeasurementDescriptor(new RvTranslation("% no cloud"), RvDEItem.ItemProperty.DEVIATION_OUTER_LIMIT, item, migLabel)
				}).collapsable(s_bAutoFit);
			subs.add(secDeviationAnalysis);
		}
		// Inherited body fields go after this class's sections.
		super.getBodySubFields(provider, subs); // Call inherited to add body fields
	}

	/**
	 * Reading gives a 32-pixel button that is READ_ONLY when locked. Writing ignores the value and
	 * opens the group pivot manager for a group, or the item pivot manager for an item, in the
	 * application frame. It returns true even for other element types, which open nothing.
	 */
	public static final PropertyRW<RvDEElement, ButtonFeatures> OPEN_PIVOTS = IRvPropertyProvider.createSimpleReadWrite(
			TypeField.BUTTON,
			"OPEN_PIVOTS",
			item -> new ButtonFeatures(
					new RvTranslation("PM_RvDEItem.ttc.editPivots"),
					(RvTranslation) null,
					(String) null,
					32,
					item.isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED,
					true,
					JButton.class),
			(elem, value) -> {
				MySurveyAppState appState = MySurveyAppState.getCurrent();
				JFrame frame = appState.getApplicationFrame();
				if (elem instanceof RvDEItemGroup) {
					RvDEItemGroup group = (RvDEItemGroup) elem;
					appState.launchGroupPivotManager(group, frame);
				} else if(elem instanceof RvDEItem) {
					RvDEItem item = (RvDEItem) elem;
					appState.launchPivotManager(item, frame);
				}
				return true;
			},
			item -> item.isLocked() ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED);

	/**
	 * Returns all elements that should be displayed to user when editing this
	 * element.
	 */
	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider) {
		return getPrincipleFields(provider, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED);
	}

	/**
	 * Returns all elements that should be displayed to user when editing this
	 * element.
	 */
	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider, IProperty.EditableState bGroup, IProperty.EditableState bComments, IProperty.EditableState bCommentsEye, IProperty.EditableState bLink) {
		List<IFieldDescriptor> list = new ArrayList<>();
		// Index 0 always holds either the group combo or null, so the inherited fields that follow
		// start at index 1 whatever the provider or group state.
		if(bGroup != IProperty.EditableState.HIDDEN && provider instanceof RvDEItem)
			list.add(getGroupFieldDescriptor((RvDEItem) provider));
		else
			list.add(null);


		list.addAll(super.getPrincipleFields(provider, bGroup, bComments, bCommentsEye, bLink));
		return list;
	}

	@Override
	public PM_FieldDescriptor getLocalizeDescriptor(IRvPropertyProvider prov, IProperty.EditableState bEditable) {
		// The inherited descriptor is cast to PM_ButtonFieldDescriptor. For a non-item provider an
		// error is logged and that descriptor is returned unchanged.
		final PM_ButtonFieldDescriptor desc = (PM_ButtonFieldDescriptor) super.getLocalizeDescriptor(prov, bEditable);
		if (!(prov instanceof RvDEItem)) {
			Rvlog.logger.error("Cannot create localize action for " + prov.getClass().getSimpleName());
			return desc;
		}

		Action actLocalize = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				((RvDEItem) prov).localize(null);
			}
		};
		// Only the button's action is replaced, so the label, icons and layout of the inherited
		// descriptor stay.
		desc.m_ftButton.action(actLocalize);
		return desc;
	}

	/**
	 * Builds the group combo. Its choices are copied into an array when this runs, and the
	 * supplier always returns that same array. The padlock icon is a read-only toggle paired with
	 * BaseProperty.LOCKED.
	 */
	public static PM_ComboFieldDescriptor<RvDEItemGroup> getGroupFieldDescriptor(RvDEItem item) {
		final List<String> vIconsLock = ButtonFeatures.createIconStates("icons/contextmenu/padlock-open-white.png", "icons/contextmenu/padlock-black.png");
		final RvConstraints.Mig migGroup = RvUtilComponent.getMigLabel();
		final ButtonFeatures ftGroupIcon = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, "", vIconsLock, 16, IProperty.EditableState.READ_ONLY, false,
				JToggleButton.class, null, null, TextFeatures.ACTION_NONE);

		final List<RvDEItemGroup> list = new ArrayList<>();
		// A null item, an item without a group, or one whose group is unlocked may choose any
		// group of the related project that passes allowsOperation(4). These groups are sorted by
		// name, with null names compared as empty strings so they come first. A locked group
		// limits the choice to the item's current group. A null project or group structure gives
		// an empty list.
		if(item == null || item.getGroup() == null || !item.getGroup().isLocked()) {
			final IRvProject relatedProject = RvProjectManager.getRelatedProject(item);
			final List<RvDEItemGroup> itemGroups = new ArrayList<>();
			if(relatedProject != null && relatedProject.getGroupStructure() != null) {
				relatedProject.getGroupStructure().forAllGroups( group -> {
					if (group.allowsOperation(4)) {
						itemGroups.add(group);
					}
				});

				// Sort group names alphabetically
				itemGroups.sort((a,b) -> (a.name() != null ? a.name() : "").compareTo(b.name() != null ? b.name() : "") );
				list.addAll(itemGroups);
			}
		} else { // Only the original group can be used if this is a locked element
			list.add(item.getGroup());
		}
				
		final RvDEItemGroup[] groups = list.toArray(new RvDEItemGroup[list.size()]);
		// Paths longer than 32 characters keep their first 3 and last 24 characters around
		// "[...]", giving exactly 32. For example, a 40-character path drops characters 4 through
		// 16. Shorter paths are shown whole.
		Function<RvDEItemGroup, String> convertor = g -> {
			int max = 32;
			String s = g.path();
			if (s.length() > max) return s.substring(0, 3) + "[...]" + s.substring(s.length() - (max - 8));
			return s;
		};
		return new PM_ComboFieldDescriptor<>(new RvTranslation("PM_RvDEItem.ttc.LabelGroup"), RvDEItem.ItemProperty.GROUP, RvDEBase.BaseProperty.LOCKED
				, item, () -> groups, ftGroupIcon, convertor, migGroup);
	}
}
