package properties;

import app.de.RvDEBase.BaseProperty;
import app.de.RvDEElement;
import app.de.RvDEElement.ElementProperty;
import app.de.RvDENode.NodeProperty;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemGroup.GroupProperty;
import app.site.RvSiteStructurePov;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import object.misc.RvDEMultiElements;
import object.misc.RvSingleProvider;

import properties.IProperty.EditableState;
import properties.RvConstraints.Mig;

import rv3D.NotNull;

import util.HyperPath;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.components.parsing.RuleAction;
import util.components.parsing.RuleNode;
import util.components.parsing.RvRuleManager;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * <p>Abstract class contains some helper function to configure the property stack and some defaults implementation of properties for RaVE</p>
 * <p>The functions use the notations <code>PM_field</code> for elements that are used in the property manager and <code>ELEM</code>
 * to describing common property values in {@link RvDEElement}, abstract class handling most common properties in RaVE objects.
 */
public abstract class PM_Base implements IRvPropertyManagerUpdateable {

	/**
	 * Shared placeholder for hidden or unsupported slots. Returning it keeps the layout cell
	 * counts stable.
	 */
	public static final PM_FieldDescriptor EMPTY_COMPONENT = new PM_FieldDescriptor(new RvTranslation("empty"), IRvPropertyProvider.NULL_PROPERTY, new RvSingleProvider(null), null);

	/**
	 * Unique identifier for the panel PM_toggleButtons for further use
	 */
	public static final int VISUAL_TOGGLERS_ID = 1;

	/**
	 * Unique identifier for the footer to use the panel in listeners
	 */
	public static final int FOOTER_ID = 2;

	/**
	 * Unique identifier for the transformation matrix panel to use the panel in listeners
	 */
	public static final int TRANS_MATRIX_ID = 3;

	/**
	 * Layout used for the toggle button fields
	 */
	protected static RvConstraints.Mig s_migToggle = new Mig().gen("insets 0");

	/**
	 * Default toggle icon pixel size
	 */
	protected static int s_sizeToggleIcon = 32;

	static RvConstraints s_migHeader = new RvConstraints.Mig().gen("wrap 1, ins 0, fillx, gapy 0").horiz("[grow,fill]").vert("").child("");

	//used to decide if the property manager field must be expanded or collapsed
	private static AtomicBoolean s_bPrinciple = new AtomicBoolean(false);
	private static AtomicBoolean s_bDynamic = new AtomicBoolean(true);

	@Override
	public JComponent createAutoUpdatingPropertyPanel(IRvPropertyProvider provider) {
		return PM_Helper.createPropertyPanel(getFields(provider));
	}

	@Override
	public IFieldDescriptor[] getFields(IRvPropertyProvider provider) {
		// The three sections are always built in the order header, body, footer. toScript walks
		// them in that same order.
		return new IFieldDescriptor[] { new PM_FieldSection(null, new IFieldDescriptor[] { getHeaderFields(provider) }), new PM_FieldSection(null, getBodyFields(provider)),
				new PM_FieldSection(null, new IFieldDescriptor[] { getFooterFields(provider) }) };
	}

	@Override
	public String toScript(final @NotNull IRvPropertyProvider provider) {
		final List<String> vLines = new ArrayList<>();
		// The front-matter block comes before the description line and the field scripts, so the
		// output always starts with the "---" delimited header.
		addScriptHeader(vLines);
		vLines.add("# The Property Manager for a " + provider.contextDependentType());
		for (final IFieldDescriptor field : getFields(provider)) {
			field.toScript(vLines, 0);
		}

		// Lines are joined with "\n" and with no trailing newline.
		return String.join("\n", vLines);
	}

	private static void addScriptHeader(final List<String> vLines) {
		vLines.add("---");
		vLines.add("Encoding : utf8");
		vLines.add("FileVersion : 1.0.0");
		vLines.add("FormatVersion : 0.1");
		vLines.add("---");
	}

	/**
	 * Returns all fields for the header of the PM.
	 *
	 * @param provider The provider to query and modify.
	 * @return Wrapper {@link IFieldDescriptor}
	 */
	@Override
	public PM_FieldSection getHeaderFields(IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>(25);

		final RvTranslation trPrinciple = new RvTranslation("PM_RvBase.ttc.principle");
		subs.addAll(getHeaderToggleFields(provider));
		final List<IFieldDescriptor> vPrinciple = getPrincipleFields(provider);
		subs.add(new PM_FieldSection(trPrinciple, vPrinciple).collapsable(s_bPrinciple));

		final IFieldDescriptor[] descriptors = subs.toArray(new IFieldDescriptor[subs.size()]);
		return new PM_FieldSection(null, 0, s_migHeader, descriptors);
	}

	/**
	 * Return the necessary field descriptors to trait the toggle Buttons at the top
	 * of the property manager
	 *
	 * @return A list of fields
	 */
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {

		// Arguments are given in the order of the parameter list: propagate, colour, drawn,
		// drawnMap, drawn3D, localize, transparent, name.
		return getHeaderToggleFields(provider, EditableState.HIDDEN,  // propagate
				EditableState.HIDDEN,  // color
				EditableState.ENABLED, // drawn
				EditableState.ENABLED, // drawnMap
				EditableState.ENABLED, // drawn3D
				EditableState.ENABLED, // localize
				EditableState.HIDDEN,  // transparent
				EditableState.ENABLED);// name,
	}

	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider, EditableState bPropagate, EditableState bColor, EditableState bDrawn,
			EditableState bDrawnMap, EditableState bDrawn3D, EditableState bLocalize, EditableState bTransparent, EditableState bName) {

		// Colour, the view toggles, localize and name go to the toggle row. Propagate and
		// transparency go to the checkbox row.
		final EditableStates states = new EditableStates(bColor, bDrawn, bDrawnMap, bDrawn3D, bLocalize, bName);
		final CheckBoxEditableStates checkBoxState = new CheckBoxEditableStates(bPropagate, bTransparent);

		// --- Handle component(s) --- //
		final List<IFieldDescriptor> vFields = new ArrayList<>();
		// Toggle buttons are always added first. For a multi-element provider the method returns
		// right after them, so the checkbox row and the name field are left out entirely.
		manageToogleButtonDescriptors(provider, states, vFields);
		if (provider instanceof RvDEMultiElements)
			return vFields;
		manageCheckBoxDescriptors(provider, checkBoxState, vFields);
		manageLabelName(provider, bName, vFields);

		return vFields;
	}

	private void manageCheckBoxDescriptors(IRvPropertyProvider provider, CheckBoxEditableStates checkBoxState, List<IFieldDescriptor> vFields) {
		// --- Handle checkBox --- //
		final List<IFieldDescriptor> vListCheckBox = getCheckBoxDescriptorList(provider, checkBoxState);
		final Mig migCheckBoxSection = RvUtilComponent.getPMCheckBoxMigLayout();
		// child("") is called on the Mig returned by the helper itself, before it is handed to the
		// section.
		migCheckBoxSection.child("");
		vFields.add(new PM_FieldSection(null, 1, migCheckBoxSection, vListCheckBox.toArray(new IFieldDescriptor[vListCheckBox.size()])));
	}

	private void manageToogleButtonDescriptors(IRvPropertyProvider provider, EditableStates states, List<IFieldDescriptor> vFields) {
		final List<IFieldDescriptor> vList = getToggleButtonDescriptorsList(provider, states);
		// --- Handle toggle Button component(s) --- //
		final Mig migToggleSection = RvUtilComponent.getPMToggleMigLabel();
		// As above, child("") is called on the Mig returned by the helper itself, before it is
		// handed to the section.
		migToggleSection.child("");
		vFields.add(new PM_FieldSection(null, 1, migToggleSection, vList.toArray(new IFieldDescriptor[vList.size()])));
	}

	private void manageLabelName(IRvPropertyProvider provider, EditableState bName, List<IFieldDescriptor> vFields) {
		// A hidden name still adds a null entry, so the header keeps the same number of slots as
		// when the name is shown. Whatever consumes this list must therefore tolerate null
		// descriptors.
		if (bName == EditableState.HIDDEN)
			vFields.add(null);
		else {
			final RvTranslation tr = RvTranslation.EMPTY;
			final List<String> listToggleIcons = ButtonFeatures.createIconStates("oeil_gris_16", "oeil_orange_16", "oeil_gris_16", "oeil_orange_16");
			final ButtonFeatures ftNameEye = new ButtonFeatures(tr, tr, null, listToggleIcons, 16, EditableState.ENABLED, false, JToggleButton.class, null, null,
					TextFeatures.ACTION_NONE);

			final TextFeatures ftNameText = new TextFeatures(tr, tr, bName, JTextField.class, 0, true);
			final Mig migName = RvUtilComponent.getMigLabel();
			vFields.add(new PM_TextFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelName"), BaseProperty.NAME, NodeProperty.SHOWNAME, provider, migName, ftNameText,
					ftNameEye));
		}
	}

	/**
	 * Allow to customize the toggle button views. we can add icons and link the text of the button to the version one
	 *
	 * @return The list of custom fields
	 */
	protected List<IFieldDescriptor> getToggleButtonDescriptorsList(IRvPropertyProvider provider, EditableStates states) {
		final List<IFieldDescriptor> vList = new ArrayList<>();
		// --- Handle color(s) --- //
		if (provider instanceof RvDEMultiElements)
			vList.add(null);
		else
			vList.add(getElementPropertyDescriptor(provider, ElementProperty.COLOR, states.color));
		vList.add(getElementPropertyDescriptor(provider, ElementProperty.DRAWN, states.drawn));
		vList.add(getElementPropertyDescriptor(provider, ElementProperty.DRAWN_IN_MAP, states.drawnMap));
		vList.add(getElementPropertyDescriptor(provider, ElementProperty.DRAWN_IN_3D, states.drawn3D));

		// --- Handle localize --- //
		if (states.localize == EditableState.HIDDEN) {
			vList.add(EMPTY_COMPONENT);
		} else {
			vList.add(getLocalizeDescriptor(provider, states.localize));
		}
		return vList;
	}

	//Function to instantiate check box descriptor
	private List<IFieldDescriptor> getCheckBoxDescriptorList(IRvPropertyProvider provider, CheckBoxEditableStates e) {
		final List<IFieldDescriptor> vList = new ArrayList<>();

		// --- Handle transparent checkBox ---
		if (e.transparent == EditableState.HIDDEN) {
			vList.add(EMPTY_COMPONENT);
		} else {
			manageTransparencyButton(provider, e.transparent, vList);
		}

		if (e.propagate == EditableState.HIDDEN) {
			vList.add(EMPTY_COMPONENT);
		} else {
			managePropagateButton(provider, e.propagate, vList);
		}

		return vList;
	}

	//Transparent
	private void manageTransparencyButton(IRvPropertyProvider provider, EditableState bTransparent, List<IFieldDescriptor> vList) {
		// The bTransparent state is not passed to this descriptor; a non-hidden state only decides
		// whether the field is added at all.
		PM_MeasurementDescriptor transparencyDescriptor = new PM_MeasurementDescriptor(
				new RvTranslation("PM_RvDEItemGroup.ttc.labelTransparency"),
				ElementProperty.TRANSPARENCY,
				provider,
				new Mig().gen("wrap 1, ins 0, fillx").horiz("[16px,fill][64px, grow, fill]").vert("").child("alignx left, aligny center"));
		vList.add(transparencyDescriptor);

	}

	//Propagate
	private void managePropagateButton(IRvPropertyProvider provider, EditableState bPropagate, List<IFieldDescriptor> vList) {
		final ButtonFeatures ftPropagate = new ButtonFeatures(
				new RvTranslation("PM_RvDEItemGroup.ttc.labelPropagate"),
				RvTranslation.EMPTY,
				(String) null,
				0,
				bPropagate,
				false,
				JCheckBox.class);

		PM_ButtonFieldDescriptor descriptor = new PM_ButtonFieldDescriptor(
				new RvTranslation("PM_RvDEItemGroup.ttc.labelPropagate"),
				GroupProperty.PROPAGATE,
				provider,
				ftPropagate,
				null);

		vList.add(descriptor);
	}

	/**
	 * Creates a descriptor for an {@link RvDEElement} rendering property.
	 *
	 * @param provider      The property provider (generally an {@link RvDEElement}).
	 * @param property      The property to describe.
	 * @param editableState The {@link EditableState} of the descriptor: for
	 *                      {@link EditableState#HIDDEN} the descriptor is replaced
	 *                      with the
	 *                      descriptor in {@link #EMPTY_COMPONENT}.
	 * @param caption       The small title above a property
	 * @param tooltip       The tooltip of the field
	 * @return The mapped descriptor.
	 */
	private PM_FieldDescriptor getElementPropertyDescriptor(IRvPropertyProvider provider, ElementProperty property, EditableState editableState,
			RvTranslation caption, RvTranslation tooltip) {
		// A hidden state returns the shared placeholder before the switch. Any property without a
		// case below also returns the placeholder.
		if (editableState == EditableState.HIDDEN) {
			return EMPTY_COMPONENT;
		}

		switch (property) {
			case DRAWN : {//View 360 toggle button translation
				List<String> vView360Icons = create360IconStates();
				final ButtonFeatures bfPOV = new ButtonFeatures(caption, tooltip, vView360Icons, s_sizeToggleIcon, editableState, false, JToggleButton.class);
				return new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.displayIn360"), property, provider, bfPOV, null);
			}
			case DRAWN_IN_3D : {//3D boolean description
				List<String> vView3DIcons = create3DIconStates();
				final ButtonFeatures bf3D = new ButtonFeatures(caption, tooltip, vView3DIcons, s_sizeToggleIcon, editableState, false, JToggleButton.class);
				return new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.displayIn3Dview"), property, provider, bf3D, null);
			}
			case DRAWN_IN_MAP : {//2D translation management
				List<String> vView2DIcons = create2DIconStates();
				final ButtonFeatures bf2D = new ButtonFeatures(caption, tooltip, vView2DIcons, s_sizeToggleIcon, editableState, false, JToggleButton.class);
				return new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.displayInLayout"), property, provider, bf2D, null);
			}
			case COLOR : {//Color button translation
				// Item groups use their own colour label key, all other providers use the item
				// key.
				final String s = provider instanceof RvDEItemGroup ? "PM_RvDEItemGroup.ttc.labelColor" : "PM_RvDEItem.ttc.labelColor";
				return new PM_FieldDescriptor(new RvTranslation(s), ElementProperty.COLOR, provider, null);
			}
			default : {
				return EMPTY_COMPONENT;
			}
		}
	}

	/**
	 * Creates a descriptor for an {@link RvDEElement} rendering property using
	 * default captions.
	 *
	 * @param provider      The property provider (generally an {@link RvDEElement}).
	 * @param property      The property to describe.
	 * @param editableState The {@link EditableState} of the descriptor: for
	 *                      {@link EditableState#HIDDEN} the descriptor is replaced
	 *                      with the
	 *                      descriptor in {@link #EMPTY_COMPONENT}.
	 * @return The mapped descriptor.
	 */
	protected PM_FieldDescriptor getElementPropertyDescriptor(IRvPropertyProvider provider, ElementProperty property, EditableState editableState) {
		return getElementPropertyDescriptor(provider, property, editableState, RvTranslation.EMPTY, RvTranslation.EMPTY);
	}

	/*************************************************************************************
	 * <p>
	 * <b>getElementPropertyDescriptor SWITCH function cases</b>
	 * </p>
	 * <p>
	 * These functions return the icon list for any toggable button in RaVE
	 **************************************************************************************/

	protected List<String> create360IconStates() {
		return ButtonFeatures.createIconStates("vue360_gris", "vue360_jaune", "vue360_bleu");
	}

	protected List<String> create2DIconStates() {
		return ButtonFeatures.createIconStates("plan2d_gris", "plan2d_orange", "plan2d_bleu");
	}

	protected List<String> create3DIconStates() {
		List<String> vView3DIcons = ButtonFeatures.createIconStates("vue3D_gris", "vue3D_orange", "vue3D_bleu");
		return vView3DIcons;

	}

	/**
	 * Creates a descriptor that prompts a button to localize the provided item.
	 * The default action only logs an error and is meant to be overridden.
	 *
	 * @param provider The property provider.
	 * @param bEnabled The editable state of the button.
	 * @return The mapped descriptor.
	 */
	public PM_FieldDescriptor getLocalizeDescriptor(IRvPropertyProvider provider, EditableState bEnabled) {
		// This default action only logs an error. Subclasses are expected to provide a localize
		// descriptor with a real action.
		final @SuppressWarnings("serial") Action actLocalize = new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
				Rvlog.logger.error("No overriding localize action has been set!");
			}
		};
		final List<String> vLocalizeIcons = ButtonFeatures.createIconStates("localize", "localize_sel");
		final RvTranslation tr = RvTranslation.EMPTY;
		final RvTranslation tooltip = new RvTranslation("ContextualMenuManager.ttc.localizeElement");
		final ButtonFeatures ftLocalize = new ButtonFeatures(tr, tooltip, null, vLocalizeIcons, s_sizeToggleIcon, bEnabled, false, JButton.class, null, null,
				actLocalize);

		// Site structure POVs get the "localize 3D on layout" caption instead of the generic
		// localize caption.
		final String sKey = provider instanceof RvSiteStructurePov ? "ContextualMenuManager.ttc.localize3DOnLayout" : "ContextualMenuManager.ttc.localize";
		return new PM_ButtonFieldDescriptor(new RvTranslation(sKey), NodeProperty.LOCALIZE, provider, ftLocalize, s_migToggle);
	}

	/**
	 * <p>
	 * Returns the fields of the collapsible principle section of the header.
	 * </p>
	 *
	 * @param provider The provider to query and modify.
	 * @return The list of principle fields
	 */
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider) {
		return getPrincipleFields(provider, EditableState.ENABLED, EditableState.ENABLED, EditableState.ENABLED, EditableState.ENABLED);
	}

	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider, EditableState bGroup, EditableState bComments, EditableState bCommentsEye,
			EditableState bLink) {
		// The base class returns no principle fields, so the collapsible principle section stays
		// empty unless a subclass overrides this.
		return new ArrayList<>();
	}

	/**
	 * Returns all fields for the body of the PM.
	 *
	 * @param provider The provider to query and modify.
	 * @return Wrapper {@link IFieldDescriptor}
	 */
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		// Add custom descriptors
		final ArrayList<IFieldDescriptor> vDescCustom = new ArrayList<>();
		applyAnyRules(vDescCustom, provider);

		List<IFieldDescriptor> subs = new ArrayList<>();

		subs.add(new PM_FieldSection(
				new RvTranslation("PM_Base.ttc.dynamic"),
				0,
				vDescCustom.toArray(new IFieldDescriptor[0])).collapsable(s_bDynamic));

		return subs;
	}

	/**
	 * Applies the enabled custom PM rules to the provider.
	 *
	 * @param vDescCustom the list receiving the custom descriptors
	 * @param provider    the provider
	 * @return true, if successful
	 */
	public boolean applyAnyRules(List<IFieldDescriptor> vDescCustom, IRvPropertyProvider provider) {
		final RvRuleManager man = RvRuleManager.getCurrent();
		// When rules are disabled, the list is left untouched and the dynamic section is still
		// built, just empty.
		if (!man.isEnabled())
			return false;
		final Consumer<RuleNode> whatToApply = (nodeRuleAction) -> applyRulePM((RuleAction) nodeRuleAction, provider, vDescCustom);
		if (man.verbosity() > 1)
			Rvlog.logger.debug("Applying custom PM rules for " + provider.getValue(BaseProperty.NAME));
		return man.walkNodes(whatToApply, provider);
	}

	/**
	 * Apply rule PM.
	 *
	 * @param nodeRuleAction the node rule action
	 * @param provider       the provider
	 * @param vDescCustom    the list receiving the custom descriptors
	 * @return true, if successful
	 */
	private boolean applyRulePM(RuleAction nodeRuleAction, IRvPropertyProvider provider, List<IFieldDescriptor> vDescCustom) {
		final RvRuleManager.EvaluatedRule eval = RvRuleManager.evalOutPMRule(nodeRuleAction, provider);
		// A null evaluation or an evaluation without a property means the rule adds nothing to the
		// list.
		if (eval == null)
			return false;
		if (eval.prop == null)
			return false;
		final IProperty prop = eval.prop;

		// if it is the CUSTOM ALL propertie, add them all to the PM.
		if (prop == IProperty.PROP_ALL_CUSTOM) {
			RvCustomProperty.streamAttributes().forEach((p) -> {
				if (p.getEditable(provider) == EditableState.ENABLED || RvRuleManager.isPMVisible(provider.getValueAsString(p)))
					vDescCustom.add(new PM_FieldDescriptor(p.getTranslation(), p, provider, RvUtilComponent.getMigLabel()));
			});
		} else {
			if (provider.isPropertyEditable(prop, null) == EditableState.ENABLED || RvRuleManager.isPMVisible(provider.getValueAsString(prop))) {
				// Hyperpath properties get an extra follow-link action. The action does nothing
				// for a null or empty value. A string value is opened only when it parses as a URI
				// with a scheme, so a plain text value is ignored without an error.
				if (prop.getTypeField() == TypeField.HYPERPATH) {
					final Action actHyper = new AbstractAction("") {
						@Override
						public void actionPerformed(ActionEvent e) {
							final Object obj = provider.getValue(prop);
							if (obj == null || RvUtil.isNullOrEmpty(obj.toString()))
								return;
							try {
								if (obj instanceof HyperPath) {
									HyperPath.open((HyperPath) obj);
								} else {
									final URI uri = new URI(obj.toString());
									if (uri.getScheme() != null)
										HyperPath.open(uri);
								}
							} catch (final URISyntaxException e1) {
								Rvlog.errorf("Error open link exception : " + e1.getMessage());
							}
						}
					};
					vDescCustom.add(TypeField.createHyperPathDescriptor(prop.getTranslation(), prop, NodeProperty.FOLLOW_LINK, provider, actHyper));
				} else {
					vDescCustom.add(new PM_FieldDescriptor(prop.getTranslation(), prop, provider, RvUtilComponent.getMigLabel()));
				}
			}
		}
		// This log and the true result are reached even when the visibility test above added no
		// field.
		Rvlog.logger.debug("Action: Added PM Field " + prop.name());
		return true;
	}

	/**
	 * <p>
	 * Adds footer field to the property manager, overrides {@link #getFooterFields(IRvPropertyProvider)}
	 * to add different custom fields.
	 * </p>
	 *
	 * @param provider The provider to query and modify.
	 * @return Wrapper {@link IFieldDescriptor}
	 */
	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider) {
		// By default the creator and date fields are read-only and only the remove button is
		// enabled.
		return getFooterFields(provider, EditableState.READ_ONLY, EditableState.ENABLED, EditableState.READ_ONLY);
	}

	/**
	 * <p>
	 * Returns all fields for the footer details of the PM. <br>
	 * This function can be modify to add more custom footers when it is needed in classes that inherits from {@link properties.PM_Base}.
	 * </p>
	 *
	 * @param provider The provider to query and modify.
	 * @return Wrapper {@link IFieldDescriptor}
	 */
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider, EditableState bCreator, EditableState bRemove, EditableState bDate) {
		// The layout has two columns, with the second one capped at 70px. The delete button spans
		// rows 0 and 1 of column 1, next to the creator and date fields.
		final Mig migFooter = new Mig("insets 0, alignx left, flowx, wrap 2, gapy 0", "[fill,grow][0px::70px]", "[][][]");
		final Mig migLabel = RvUtilComponent.getMigLabel();
		final Mig migDelete = new Mig("ins 0", "grow, fill", "");
		migDelete.child("cell 1 0 1 2");
		final List<String> btnRemoveIcons = ButtonFeatures.createIconStates("pouby", "pouby_bleu");

		final TextFeatures ftCreator = new TextFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, bCreator, JTextField.class);
		final ButtonFeatures ftRemove = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, btnRemoveIcons, 32, bRemove, false, JButton.class);
		final TextFeatures ftDate = new TextFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, bDate, JTextField.class);
		// A null state puts EMPTY_COMPONENT in that slot, so the footer always holds three
		// entries: creator, remove, date.
		return new PM_FieldSection(RvTranslation.EMPTY, 2, migFooter,
				bCreator != null ? new PM_TextFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.creator"), BaseProperty.CREATOR, provider, ftCreator, migLabel)
						: EMPTY_COMPONENT,
				bRemove != null ? new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.remove"), NodeProperty.REMOVE, provider, ftRemove, migDelete)
						: EMPTY_COMPONENT,
				bDate != null ? new PM_TextFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.createdDate"), BaseProperty.DATE_CREATED, provider, ftDate, migLabel)
						: EMPTY_COMPONENT);
	}

	private record EditableStates(EditableState color, EditableState drawn, EditableState drawnMap, EditableState drawn3D, EditableState localize,
			EditableState name) {}

	private record CheckBoxEditableStates(EditableState propagate, EditableState transparent) {}

}
