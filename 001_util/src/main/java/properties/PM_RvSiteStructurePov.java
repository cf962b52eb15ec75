/*
 * Builds property-panel fields for a point of view in the site structure, accepting either the POV
 * wrapper or a bare locator as provider. The body lists transformation, ID, type, source, an
 * editor-only status field and the inherited fields. It then adds angle controls and a UHD source
 * link for suitable locators. When the locator has a distinct high-resolution version, a
 * collapsible section is built recursively from that version's fields. Principle fields are
 * prefixed with a level combo of allowed parent nodes, and the localize button is wired to the
 * POV's localize call.
 */
package properties;

import static pov.RvLocator.PublicationStatus.UNCONVERTED;
import static properties.IProperty.EditableState.ENABLED;
import static properties.IProperty.EditableState.HIDDEN;
import static properties.IProperty.EditableState.READ_ONLY;
import static util.RvTranslation.EMPTY;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDENode.NodeProperty;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import app.site.RvSiteStructurePov.PovProperty;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

import pov.RvLocator;
import pov.RvLocator.LocatorProperty;

import properties.IProperty.EditableState;
import properties.RvConstraints.Mig;

import rv3D.NotNull;

import util.HyperPath;
import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.logging.Rvlog;
import util.orga.Feature;

/**
 * Represents a locator as POI (like point of interest) in other words, these are locators, thus they have axis and are located relatively to other locators
 *
 */
public class PM_RvSiteStructurePov extends PM_Node {
	
	/**
	 * Static collapse state of the UHD source section, shared by all instances.
	 */
	private static AtomicBoolean s_bTypePOV = new AtomicBoolean(false);

	/**
	 * Static collapse state of the co-locator section, shared by all instances.
	 */
	private static AtomicBoolean s_bCoLocator = new AtomicBoolean(false);

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		Mig migLabel = RvUtilComponent.getMigLabel();
		List<IFieldDescriptor> subs = new ArrayList<>();

		// Euler angle fields are shown read-only in a development environment and hidden
		// otherwise.
		IProperty.EditableState bEuler = RvDebug.isDevelopmentEnvironment() ? READ_ONLY : HIDDEN;
		subs.add(PM_Element.getTransformationFieldsStatic(ENABLED, bEuler, provider));

		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvLocator.ttc.labelID"), LocatorProperty.LOC_ID, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("Properties.LOC_TYPE"), LocatorProperty.LOC_TYPE_DESC, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvLocator.ttc.source"), LocatorProperty.LOC_SOURCE, provider, migLabel));
		// The status field needs a current app state in editor mode; the null check keeps a
		// missing app state from failing here.
		if(RvAppState.getCurrent() != null && RvAppState.getCurrent().getEditorMode()) {
			subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvLocator.ttc.status"), LocatorProperty.LOC_STATUS, provider, migLabel));
		}
		subs.addAll(super.getBodyFields(provider));
		RvLocator loc = null;
		// A POV contributes its locator, a bare locator is used directly, and any other provider
		// leaves loc null so both helpers below add nothing.
		if(provider instanceof RvSiteStructurePov) {
			loc = ((RvSiteStructurePov) provider).locator();
		}else if(provider instanceof RvLocator) {
			loc = (RvLocator) provider;
		}
		addFieldsSpecific(subs, loc);
		addCoLocator(subs, loc);

		return subs;
	}

	private void addFieldsSpecific(List<IFieldDescriptor> subs, @NotNull RvLocator loc) {
		// Skips when there is no locator, when it is neither UHD nor UNCONVERTED, or when its
		// source is POI; for example, a non-UHD UNCONVERTED locator from a non-POI source passes.
		if (loc == null || (!loc.isUHD() && !loc.statusIs(UNCONVERTED)) || loc.getSourceType().equals(LocSourceType.POI)) {
			return;
		}

		// Angle fields are added before the UHD link section.
		addFieldsAngle(subs, loc);

		// url to UHD
		final IProperty.EditableState editable = ENABLED;
		final RvTranslation tr = RvTranslation.EMPTY;
		final RvTranslation trTT = new RvTranslation("PM_RvDEItem.ttc.labelImage.action.tooltip");
		TextFeatures ftLinkText = new TextFeatures(tr,tr, editable, JTextField.class);

		// Clicking the link button opens the locator's UHD source through HyperPath.
		final Action actSourceUHD = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				HyperPath.open(loc.getSourceUHD());
			}
		};

		ButtonFeatures ftLinkOpen = new ButtonFeatures(tr,//
				trTT, "link", 16, //
				editable//
				,false//
				,JButton.class//
				,null//
				,null//
				,actSourceUHD//
		);

		// editable is fixed to ENABLED, so this condition always builds the descriptor.
		PM_TextFieldDescriptor descSourceUHD = editable != HIDDEN
				? new PM_TextFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelImage"), LocatorProperty.UHD_SOURCE, NodeProperty.FOLLOW_LINK, loc//
						, RvUtilComponent.getMigLabel(), ftLinkText, ftLinkOpen)
				: null;

		// The UHD link section has no title and uses s_bTypePOV for its collapse state.
		subs.add(new PM_FieldSection((RvTranslation) null, descSourceUHD).collapsable(s_bTypePOV));
	}

	private void addFieldsAngle(List<IFieldDescriptor> subs, RvLocator loc) {
		Mig migLabel = RvUtilComponent.getMigLabel();
		// The rotation field and angle picker need both editor mode and the UHD mode feature.
		if (RvAppState.getCurrent().getEditorMode() && Feature.UHDMode.isAvailable()) {
			subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvLocator.ttc.imageRot"), LocatorProperty.IMAGE_ROTATION, loc, migLabel));

			// Angle picking is offered only for converted locators and starts angle selection in
			// the current selection manager.
			if (loc != null && !loc.statusIs(UNCONVERTED)) {
				final Action actPickAngle = new AbstractAction("") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						RvSelectionManager.getCurrent().startAngleSelect();
					}
				};

				ButtonFeatures btnAngle = new ButtonFeatures(//
						new RvTranslation("ContextualMenuManager.selectPanoAngle"), //
						new RvTranslation("ContextualMenuManager.selectPanoAngle.tooltip"), //
						null, 16, //
						ENABLED//
						, true//
						, JButton.class//
						, null//
						, null//
						, actPickAngle//
				);

				subs.add(new PM_ButtonFieldDescriptor(EMPTY, LocatorProperty.PICK_ANGLE, loc, btnAngle, migLabel));
			}
		}
	}

	private void addCoLocator(List<IFieldDescriptor> subs, RvLocator loc) {
		if (loc == null) {
			return;
		}
		RvLocator locUHD = loc.getHighResoVersion();
		// Stops when there is no high-resolution version or the locator is its own, which also
		// ends the recursion through getBodyFields below.
		if ((locUHD == null) || (loc == locUHD)) {
			return;
		}
		// Recurses with the high-resolution locator as provider, so it takes the RvLocator branch
		// and stops once that locator has no distinct high-resolution version.
		List<IFieldDescriptor> vCoLoc = getBodyFields(locUHD);
		subs.add(new PM_FieldSection(new RvTranslation("PM_RvLocator.ttc.coLocatorSection"), vCoLoc).collapsable(s_bCoLocator));
	}

	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider) {
		return getFooterFields(provider, READ_ONLY, READ_ONLY, READ_ONLY);
	}

	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider) {
		return getPrincipleFields(provider, ENABLED, READ_ONLY, READ_ONLY, READ_ONLY);
	}

	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {
		return getHeaderToggleFields(provider, HIDDEN, HIDDEN, HIDDEN, HIDDEN, HIDDEN, ENABLED, HIDDEN, ENABLED);
	}

	@Override
	public PM_FieldDescriptor getLocalizeDescriptor(IRvPropertyProvider provider, IProperty.EditableState editable) {
		// The cast requires the superclass to return a button descriptor.
		final PM_ButtonFieldDescriptor desc = (PM_ButtonFieldDescriptor) super.getLocalizeDescriptor(provider, editable);
		// Non-POV providers log an error and keep the superclass descriptor with its original
		// action.
		if (!(provider instanceof RvSiteStructurePov)) {
			Rvlog.logger.error("Cannot create localize action for " + provider.getClass().getSimpleName());
			return desc;
		}
		final Action actLocalize = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				((RvSiteStructurePov) provider).localize();
			}
		};
		// Replaces the button's action so clicking it localizes this POV.
		desc.m_ftButton.action(actLocalize);
		return desc;
	}

	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider, EditableState bGroup, EditableState bComments, EditableState bCommentsEye, EditableState bLink) {
		List<IFieldDescriptor> list = new ArrayList<>();
		// When bGroup is not HIDDEN the provider must be a RvSiteStructurePov, or the cast throws;
		// when hidden, a null entry is placed first.
		list.add(bGroup != HIDDEN ? getLevelFieldDescriptor((RvSiteStructurePov) provider) : null);
		list.addAll(super.getPrincipleFields(provider, bGroup, bComments, bCommentsEye, bLink));
		return list;
	}

	/**
	 * Returns null for a null POV; otherwise a combo bound to LEVEL whose choices depend on
	 * locking.
	 */
	public static PM_ComboFieldDescriptor<RvSiteStructureNode> getLevelFieldDescriptor(RvSiteStructurePov pov) {
		List<RvSiteStructureNode> list = new ArrayList<>();

		if (pov == null) {
			return null;
		}
		// A locked POV with a parent is offered only its current parent, so its level cannot be
		// switched.
		if ((pov.getParent() != null) && pov.isLocked()) {
			list.add(pov.getParent());
		} else {
			IRvProject relatedProject = RvProjectManager.getRelatedProject(pov);
			List<RvSiteStructureNode> vLevels = new ArrayList<>();
			if ((relatedProject != null) && (relatedProject.getSiteStructure() != null)) {
				// Otherwise every unlocked node under the project's operational root is collected
				// recursively as a candidate level.
				relatedProject.getSiteStructure().operationalRoot().forAllChildrenRecursive(level -> {
					if(!level.isLocked()) {
						vLevels.add(level);
					}
					return true;
				});
				// Sorts by name, with null names treated as empty so they come first; names B,
				// null and A sort as null, A, B.
				vLevels.sort((a, b) -> ((a.name() != null) ? a.name() : "").compareTo((b.name() != null) ? b.name() : ""));
				list.addAll(vLevels);
			}
		}
		// The choices are fixed into an array once, and the supplier returns that same array each
		// time.
		RvSiteStructureNode[] levels = list.toArray(new RvSiteStructureNode[list.size()]);
		Function<RvSiteStructureNode, String> convertor = n -> n.name();
		return new PM_ComboFieldDescriptor<RvSiteStructureNode>(new RvTranslation("PM_RvDEItem.ttc.LabelNode"), PovProperty.LEVEL, pov, () -> levels, convertor, RvUtilComponent.getMigLabel());
	}
}
