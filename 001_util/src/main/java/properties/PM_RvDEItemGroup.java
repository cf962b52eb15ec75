/*
 * Builds the property-panel field lists for item groups. The principle fields get an extra row
 * with export and share buttons, and locked or default groups get restricted edit states. For
 * assemblies, the body gains a component table whose columns combine fixed properties, visible
 * custom attributes and sub-list column rules from the current RvRuleManager. The body sub-fields
 * add an optional pivots section and a translate button. Most builders check that the provider is
 * an RvDEItemGroup and otherwise fall back to the superclass result or an empty list. Two static
 * flags hold the collapsed state of the pivots and component sections, and every panel this class
 * builds shares them.
 */
package properties;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import inout.Dialog_Export;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;

import main.MySurveyAppState;

import object.obj3d.volumes.RvGenericTubeItem;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.parsing.IElementCode;
import util.components.parsing.RuleAction;
import util.components.parsing.RuleNode;
import util.components.parsing.RvRuleManager;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.resource.Rv_Resourceloader;

public class PM_RvDEItemGroup extends PM_Element
{
    static Rv_Resourceloader s_resourceloader;

    /**
     * One static instance, starting at true, is passed to the collapsable pivots section in
     * getBodySubFields, so every group panel built by this class shares the same state object.
     */
    private static AtomicBoolean s_bPivot = new AtomicBoolean(true);
    /**
     * Shared state object for the collapsable component-table section built in addAssemblyFields,
     * used the same way as s_bPivot.
     */
    private static AtomicBoolean s_bList = new AtomicBoolean(true);

    //-----------------------------------------------------------------------------

    public PM_RvDEItemGroup()
    {
        super();
    }

    //-----------------------------------------------------------------------------

    /**
     * Return Fields descriptors for the entry of the custom property panel
     * 
     * @param prov
     * @return fields vector
     */
    @Override
    public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider prov,
            IProperty.EditableState bGroup, IProperty.EditableState bComments, IProperty.EditableState bCommentsEye,
            IProperty.EditableState bLink)
    {
        // Starts from the superclass fields and forwards the four edit states unchanged, so the
        // group-specific button row is always appended after them.
        List<IFieldDescriptor> vFields = super.getPrincipleFields(prov, bGroup, bComments,
                bCommentsEye, bLink);

        // A provider that is not a group gets the superclass fields without the export/share row.
        if (!(prov instanceof RvDEItemGroup))
            return vFields;
        RvDEItemGroup group = (RvDEItemGroup) prov;

        // creating export button
        RvConstraints.Mig migButton = null;
        // Layout for placing the two buttons side by side; the per-button constraint migButton
        // stays null for both descriptors.
        RvConstraints.Mig migButtonGroup = RvUtilComponent.getTwoSideBySideInterior();

        // The action captures the group, so a click exports the group for which this panel was
        // built, through the static export method.
        Action actExport = new AbstractAction("")
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                PM_RvDEItemGroup.export(group);
            }
        };

        RvTranslation trExport = new RvTranslation("PM_RvDEItemGroup.ttc.labelExport");
        
        ButtonFeatures ftExport = new ButtonFeatures(trExport, RvTranslation.EMPTY, (String) null,
                (String) null, Integer.valueOf(32), IProperty.EditableState.ENABLED, Boolean.valueOf(true),
                JButton.class, (Cursor) null, (String) null, actExport);

        // This label goes on the share field descriptor; the ButtonFeatures from
        // getDefaultShareButtonFeatures carries its own translation with the same key.
        RvTranslation trShare = new RvTranslation("PM_RvDEItemGroup.ttc.shareGroup");
        ButtonFeatures ftShare = getDefaultShareButtonFeatures(group);
        
        // Both buttons go into one untitled section, bound to GroupProperty.EXPORT and
        // GroupProperty.SHARE respectively.
        vFields.add(new PM_FieldSection(null, 0, migButtonGroup, EMPTY_COMPONENT,
                new PM_ButtonFieldDescriptor(trExport, RvDEItemGroup.GroupProperty.EXPORT, prov,
                        ftExport, migButton),
                new PM_ButtonFieldDescriptor(trShare, RvDEItemGroup.GroupProperty.SHARE, prov,
                        ftShare, migButton)

        ));

        return vFields;
    }

    //-----------------------------------------------------------------------------

    /**
     * create the fields for the custom property panel.
     * 
     * @param prov
     * @return the proper list of fields descriptors.
     */
    @Override
    public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider prov)
    {
        // The list is created first so that a non-group provider gets an empty body, not even the
        // superclass body fields.
        List<IFieldDescriptor> vList = new ArrayList<>();

        if (!(prov instanceof RvDEItemGroup))
            return vList;
        else
        {
            // simple fields 
            RvDEItemGroup group = (RvDEItemGroup) prov;
            List<IFieldDescriptor> vBase = super.getBodyFields(prov);
            
            // Superclass body fields come first, and the assembly table, if any, is appended after
            // them.
            vList.addAll(vBase);
                  
            // special fields
            addAssemblyFields(prov, vList, group);
        }
       
        return vList;
    }

    /**
     * 
     * @param provider
     * @param vList
     * @param group
     */
    private void addAssemblyFields(IRvPropertyProvider provider, List<IFieldDescriptor> vList,
            RvDEItemGroup group)
    {
        // Groups that are not assemblies get no component table.
        if(!group.isAssembly())
            return;
        
        RvConstraints.Mig migTable = new RvConstraints.Mig();
        
        // The columns are recomputed every time the panel is built, so changes to custom
        // attributes or rules are picked up on the next build.
        List<IProperty> vPropCols = getColumnProps(group);
        
        RvTranslation trList =new RvTranslation("PM_RvLineItem.ttc.labelcomponents");
        
        // A single titled section holding one table descriptor bound to LIST_ASSEMBLY, collapsable
        // through the shared s_bList flag.
        vList.add(new PM_FieldSection(trList,
                new IFieldDescriptor[] {
                        new PM_TableFieldDescriptor(trList, 
                        RvDEItemGroup.GroupProperty.LIST_ASSEMBLY, provider, vPropCols,  migTable)})
                        .collapsable( s_bList));               
    }
    
    /**
     * @param group
     * @return
     */
    private List<IProperty> getColumnProps(RvDEItemGroup group)
    {   
        // Set-up the table-list columns
        List<IProperty> vProps =  new ArrayList<>(Arrays.asList( 
                RvDEBase.BaseProperty.NAME, 
                RvGenericTubeItem.TubeProperty.DIAMETER, 
                RvGenericTubeItem.TubeProperty.LENGTH));
        
        // Rule list: for now only add custom attributes
        RvCustomProperty.streamAttributes()
            .forEach( prop -> 
            { if(prop.isInTable()!=RvRuleManager.PropertyVisibility.HIDE)
                vProps.add( prop);}
            );
        
        // Columns end up in this order: name, diameter, length, then each custom attribute whose
        // table visibility is not HIDE, then columns added by rules; the boolean returned here is
        // not used.
        getColPropsCustom(group, vProps);
                
        return vProps;
    }
    
    /**
     * @param group
     * @param vProps
     * @return
     */
    private boolean getColPropsCustom(RvDEItemGroup group, List<IProperty> vProps)
    {
        // The manager is fetched before the null check, but it is only used when the group is
        // non-null.
        RvRuleManager man = RvRuleManager.getCurrent();
                
        // When the group is null or rules are disabled, vProps is left unchanged and false is
        // returned.
        if(group != null && man.isEnabled())
        {
            // walkNodes calls this consumer for each rule node it visits; the cast assumes those
            // nodes are RuleAction instances.
            final Consumer<RuleNode> whatToApply = nodeRuleAction ->
            {
                final RuleAction action = (RuleAction)nodeRuleAction;
                // Only SUBLIST_COLUMN actions add columns; every other action type is ignored.
                if(action.getType() != RuleAction.RuleActionType.SUBLIST_COLUMN)
                    return;
                
                List<IElementCode> vParams = action.getParams();
                
                // A sub-list column action without parameters is logged as an error and this
                // action is skipped.
                if(RvUtil.isNullOrEmpty(vParams))
                {
                    Rvlog.logger.error("Missing property args for sub-list column custom rule: "+group.name());
                    return;
                }
                                                
                // Only the first parameter's word is used as the property name, and any further
                // parameters are ignored; the name is resolved against this group.
                String sProp = vParams.get(0).getWord();
                IProperty prop = man.find(sProp, group);
                
                // A name that does not resolve to a property adds no column and logs nothing.
                if(prop == null)
                    return;
                
                // Rule columns are appended in the order the walk visits them.
                vProps.add(prop);
                
                Rvlog.logger.debug( "Action: Add column to the sub-list: "+prop.name());
            };
            
            // The trace line is only written at verbosity 2 or higher.
            if(man.verbosity()>1)
                Rvlog.logger.debug( "Applying custom sub-list rules for " + group.name());
            
            // The result of the walk is passed back to the caller.
            return man.walkNodes( whatToApply, group);
        }
        
        return false;
    }

    
    //-----------------------------------------------------------------------------

    /**
     * Should return the appropriate field descriptor to the localize button
     * 
     * @param provider
     * @param bEnabled
     * @return
     */
    @Override
    public PM_FieldDescriptor getLocalizeDescriptor(IRvPropertyProvider provider,
            IProperty.EditableState bEnabled)
    {
        // For groups, the localize slot shows the lock toggle.
        return getLockDescriptor(provider, bEnabled);
    }

    /**
     * Get the lock/unlock button field. Default is a toggle button with a
     * lock icon.
     * 
     * @param bEnabled
     * @return
     */
    public PM_FieldDescriptor getLockDescriptor(IRvPropertyProvider provider, IProperty.EditableState bEnabled)
    {
        // No Action is attached to the toggle; the descriptor is bound to GroupProperty.LOCK
        // instead.
        Action act = null;
        // Two icon states are created, with the unlocked icon listed first and the locked icon
        // second.
        List<String> vIcons = ButtonFeatures.createIconStates(  "unlocked.png", "locked.png");
        // Non-group providers keep an empty tooltip.
        RvTranslation tr = RvTranslation.EMPTY;

        if (provider instanceof RvDEItemGroup)
        {
            // The tooltip names what a click would do: unlock when the group is currently locked,
            // lock otherwise.
            tr = ((RvDEItemGroup) provider).isLocked()? new RvTranslation("ContextualMenuManager.ttc.unlock")
            : new RvTranslation("ContextualMenuManager.ttc.lock");
        }

        // The label is empty and tr is passed in the tooltip position, as in the share button; the
        // icon size comes from s_sizeToggleIcon.
        ButtonFeatures ft = new ButtonFeatures(RvTranslation.EMPTY, tr, null, vIcons,
                Integer.valueOf(s_sizeToggleIcon), bEnabled, Boolean.valueOf(false),
                JToggleButton.class, null, null, act);

        return new PM_ButtonFieldDescriptor(tr,
                RvDEItemGroup.GroupProperty.LOCK, provider, ft, s_migToggle);
    }

  
    //--------------------------------------------------------------------------------------

    @Override
    public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider prov)
    {
        // Default groups get READ_ONLY for comments and link, and every other group gets ENABLED.
        IProperty.EditableState bEdit = (prov instanceof RvDEItemGroup && ((RvDEItemGroup) prov).isDefaultGroup())
                ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;

                // Maps to the full overload as group HIDDEN, comments bEdit, comments-eye ENABLED,
                // link bEdit.
                return getPrincipleFields(prov, IProperty.EditableState.HIDDEN, bEdit, IProperty.EditableState.ENABLED,
                        bEdit);
    }

    @Override
    public IFieldDescriptor getTransformationFields(IProperty.EditableState bCenter, IProperty.EditableState bEuler,
            IRvPropertyProvider provider)
    {
        // Groups have no transformation section; an empty component is returned rather than null.
        return EMPTY_COMPONENT;
    }
    
    //--------------------------------------------------------------------------------------

    @Override
    protected void getBodySubFields(IRvPropertyProvider provider, List<IFieldDescriptor> subs)
    {
        // Unlike the other builders, this method casts without an instanceof check, so the
        // provider must be an RvDEElement.
        RvDEElement elem = (RvDEElement) provider;

        // The pivots section exists only when the element allows editing its pivots.
        if (elem.canEditPivots())
        {
            // Pairs the PIVOTS_DRAWN field with the PM_RvDEItem.OPEN_PIVOTS button, whose features
            // are read from the element when the panel is built.
            IFieldDescriptor[] descriptors = { new PM_FieldDescriptor(
                    new RvTranslation("PM_RvDEItem.ttc.showPivots"),
                    RvDEItemGroup.GroupProperty.PIVOTS_DRAWN, provider),

                    new PM_ButtonFieldDescriptor(RvTranslation.EMPTY,
                            PM_RvDEItem.OPEN_PIVOTS, elem,
                            PM_RvDEItem.OPEN_PIVOTS.getValue(elem), null) };

            subs.add(
                    new PM_FieldSection(new RvTranslation("PM_RvDEItem.ttc.pivots"), 0, descriptors)
                            .collapsable(s_bPivot));
        }
        
        // Sub-field order is pivots section, then translate button, then the superclass
        // sub-fields.
        addTranslateFields( provider, subs);
        super.getBodySubFields(provider, subs);
    }

    /**
     * @param provider
     * @param subs
     */
    private void addTranslateFields(IRvPropertyProvider provider, List<IFieldDescriptor> subs)
    {
        if(provider instanceof RvDEItemGroup) 
        {
            RvDEItemGroup group = (RvDEItemGroup)provider;
            // The button features are read from TRANSLATE once, at build time, so the enabled
            // state reflects the group's locked elements at that moment.
            subs.add( new PM_ButtonFieldDescriptor(null, TRANSLATE, provider, TRANSLATE.getValue(group), null));
        }
    }
    
    /**
     * Button property: the reader builds the button, READ_ONLY when the group holds locked
     * elements; the writer ignores both group and value, starts a translate on the current
     * selection manager and returns true; the state function gives DISABLED in the locked case.
     */
    private static final PropertyRW<RvDEItemGroup, ButtonFeatures> TRANSLATE =             
        IRvPropertyProvider.createSimpleReadWrite(TypeField.BUTTON, "TRANSLATE",
            ( RvDEItemGroup group)->
        {
            return new ButtonFeatures(new RvTranslation("PM_RvDEItemGroup.ttc.translate"),(RvTranslation) null,
                    (String) null, Integer.valueOf(32), 
                    group.containsLockedElements()?IProperty.EditableState.READ_ONLY:IProperty.EditableState.ENABLED, Boolean.valueOf(true), JButton.class);
        },
            ( group, value)->
        {
            RvSelectionManager.getCurrent().startTranslateGroup();
            return true;  
        },
            group -> group.containsLockedElements()?IProperty.EditableState.DISABLED:IProperty.EditableState.ENABLED);
    
    //--------------------------------------------------------------------------------------

    /**
     * Create a generic field description for the share button
     * 
     * @param group
     */
    public static ButtonFeatures getDefaultShareButtonFeatures(RvDEItemGroup group)
    {
        // An empty tooltip when the group can be shared, otherwise the sharing feature's error
        // message.
        String sShareTooltip =group.isShareable() ? "" : Feature.Sharing.errorMessage();
        RvTranslation trShareTooltip= new RvTranslation(null, sShareTooltip);
        // The action captures the group passed here and shares it through the current app state.
        Action action = new AbstractAction("")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MySurveyAppState.getCurrent().shareGroup(group);
            }
        };
        
        // isShareable is evaluated once, when the features are created, so the button keeps that
        // state until the panel is rebuilt.
        IProperty.EditableState editable =group.isShareable()?IProperty.EditableState.ENABLED:IProperty.EditableState.DISABLED;
        ButtonFeatures ftButton = new ButtonFeatures(new RvTranslation("PM_RvDEItemGroup.ttc.shareGroup"), trShareTooltip,
                "share_gray", Integer.valueOf(15), editable,
                Boolean.valueOf(true), JButton.class);
        // The action is attached after construction because this constructor overload takes no
        // action argument.
        ftButton.action(action);
        return ftButton;
    }
    
    //-----------------------------------------------------------------------------

    /**
     * Popup window to access exportation options for given element
     * 
     * @param elem
     */
    static public void export(RvDEElement elem)
    {
        // A null element logs an error and opens no dialog.
        if (elem == null)
        {
            Rvlog.logger.error("no element is given for export!");
            return;
        }

        Rvlog.logger.info("Selected Export button for element '" + elem.getName() + "'");

        try
        {
            // The dialog is parented to the application frame; any exception while creating or
            // showing it is logged and not rethrown.
            Dialog_Export dlgExport = new Dialog_Export(
                    MySurveyAppState.getCurrent().getApplicationFrame(), elem);
            dlgExport.setVisible(true);
        }
        catch (Exception e)
        {
            Rvlog.logger.error("Can't create and setup the export dialog !" + Rvlog.toString(e));
        }
    }

    @Override
    public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider)
    {
        // Non-group providers get READ_ONLY for the last toggle; a group gets DISABLED if it is
        // locked or is the default group, and ENABLED otherwise.
        IProperty.EditableState bEdit = IProperty.EditableState.READ_ONLY;
        
        
        if( provider instanceof RvDEItemGroup)
        {
            RvDEItemGroup group = null;
            group =  (RvDEItemGroup)provider;
            bEdit =(group.isLocked() || group.isDefaultGroup()) ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED;
        }
        // Four of the positional states become DISABLED when the current app state has no project,
        // and the rest are ENABLED; bEdit fills the last position.
        List<IFieldDescriptor> vFields = getHeaderToggleFields( provider, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, 
                RvAppState.ifCurrentTest(RvAppState::isNoProject) ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED,
                RvAppState.ifCurrentTest(RvAppState::isNoProject) ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED, 
                IProperty.EditableState.ENABLED, 
            RvAppState.ifCurrentTest(RvAppState::isNoProject) ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED, 
                IProperty.EditableState.ENABLED, bEdit);
        
        // The ID field is appended after the toggles only when running in a development
        // environment.
        if(RvDebug.isDevelopmentEnvironment())
        {
            vFields.add(new PM_FieldDescriptor( new RvTranslation("PM_RvDEItem.ttc.ID"), RvDEBase.BaseProperty.ID, provider, RvUtilComponent.getMigLabel() ));
        }
        
        return vFields;
    }
}
