/*
 * Builds the right-click menus for the 4D planning module's objects: plain elements, kinematics,
 * scenario elements, remote-controlled elements, scenarios and tasks. Each public builder reads
 * the module from the application state and the clicked object from the event's prov(). It then
 * adds menu items whose Runnables call the module's browsers or the My4Dyn helper classes. Nothing
 * runs while the menu is built: the lambdas capture the module, planning and object at that moment
 * and act only when an item is chosen. Some items appear only when Feature.MY4D_EXTENDED is
 * available or when certain planning data exists.
 */
package planning;

import algo.IRvTransformable;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.List;

import main.MySurveyAppState;

import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicHelper;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectBrowser;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.scenario.My4DynScenarioHelper;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DTaskBrowser;

import rv3D.NotNull;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

public class ContextualMenu4D
{

    /**
     * Returns the three date items (start, end, reset) for a generic 4D element. The event is
     * never read, so the actions work on whatever the task browser currently targets, and each one
     * receives only the module.
     */
    public static List<IRvMenuItem> getContextualMenuItems_My4DynElement(@NotNull RvContextMenuEvent e, @NotNull MySurveyAppState appState)
    {

        RvMy4DModule my4dModule=appState.getMy4DModule();
        // Without a loaded 4D module there is nothing to act on, so the caller gets null rather
        // than an empty list.
        if(my4dModule==null)
            return null;

        List<IRvMenuItem> contextualMenuItems=new ArrayList<>();

        // Modif start date
        String itemText="Modifier la date de début";
        // The lambda captures my4dModule as it was when the menu was built, so a module replaced
        // before the click is not picked up.
        Runnable r=()->
        {
            my4dModule.getTaskBrowser().EditStartDate(my4dModule);
        };
        // All three date items share the clock icon; they differ only in their text and in which
        // task browser method they call.
        RvMenuItem item=RvContextualMenuManager.createPopuMenuItem(itemText,"planning/ICONS/horloge21x19.png",true,false,r);
        contextualMenuItems.add(item);

        // Modif end date
        itemText="Modifier la date de fin";
        Runnable r1=()->
        {
            my4dModule.getTaskBrowser().EditEndDate(my4dModule);
        };
        RvMenuItem item1=RvContextualMenuManager.createPopuMenuItem(itemText,"planning/ICONS/horloge21x19.png",true,false,r1);
        contextualMenuItems.add(item1);

        // Reset Date
        itemText="Reset Dates";
        Runnable r2=()->
        {
            my4dModule.getTaskBrowser().ResetDate(my4dModule);
        };
        RvMenuItem item2=RvContextualMenuManager.createPopuMenuItem(itemText,"planning/ICONS/horloge21x19.png",true,false,r2);
        contextualMenuItems.add(item2);

        // Items sit in the list in the order they were added: start date, end date, reset.
        return contextualMenuItems;
    }
    /**
     * Builds the kinematic menu, which always contains visualise, edit and delete, with copy and
     * export in between when the extended feature is on. Unlike the other builders, it returns an
     * empty list rather than null when the event carries no object.
     */
    public static List<IRvMenuItem> getContextualMenuItems_My4DynKinematic(@NotNull RvContextMenuEvent e, @NotNull MySurveyAppState appState)
    {

        List<IRvMenuItem> contextualMenuItems=new ArrayList<>();

        // A null prov() passes the cast, so the null check below still works; a non-kinematic
        // object would throw ClassCastException here instead.
        My4DynKinematic kinematic=(My4DynKinematic)e.prov();
        if(kinematic==null)
            return contextualMenuItems;

        RvMy4DModule my4dModule=appState.getMy4DModule();
        // The module is not required here, so both module and planning may be null, and those null
        // values are what the helper calls receive when an item is clicked.
        RvMy4DPlanning my4DPlanning=my4dModule!=null?my4dModule.getMy4DPlanning():null;

        // visualisation
        String itemText="Visualisation de la cinématique";
        Runnable r=()->
                My4DynKinematicHelper.kinematicVisualization(my4DPlanning,kinematic);
        RvMenuItem item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r);
        contextualMenuItems.add(item);

        // Edit
        itemText="Editer";
        Runnable r1=()->
                My4DynKinematicHelper.editKinematic(my4dModule,kinematic);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r1);
        contextualMenuItems.add(item);

        // Copy and export : only Avec my4D extendu
        if (Feature.MY4D_EXTENDED.isAvailable())
        {
            // Copy
            itemText="Copier";
            // The feature flag is checked once, while the menu is built, so switching the feature
            // later has no effect on a menu that is already open.
            Runnable r2=()->
                    My4DynKinematicHelper.copyKinematic(my4DPlanning,kinematic);
            item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r2);
            contextualMenuItems.add(item);

            // Export
            itemText="Exporter";
            Runnable r3=()->
                    My4DynKinematicHelper.exportKinematic(my4dModule,kinematic);
            item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r3);
            contextualMenuItems.add(item);
        }

        // Delete
        itemText="Supprimer";
        // Delete is added after the optional extended items, so it always comes last whether or
        // not copy and export are present.
        Runnable r2=()->
                My4DynKinematicHelper.deleteKinematic(my4dModule,kinematic);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r2);
        contextualMenuItems.add(item);

        return contextualMenuItems;
    }

    /**
     * Builds the scenario element menu, or hands off to the remote-control menu when the click
     * came from the remote-control object browser and the extended feature is on. It returns null
     * when either the module or the element is missing.
     */
    public static List<IRvMenuItem> getContextualMenuItems_My4DynScenarioElement(@NotNull RvContextMenuEvent e, @NotNull MySurveyAppState appState)
    {
        RvMy4DModule my4dModule=appState.getMy4DModule();
        if(my4dModule==null)
            return null;
        RvMy4DPlanning my4DPlanning=my4dModule.getMy4DPlanning();

        // The cast fails with ClassCastException for any other object type, while null passes it
        // and is handled below.
        My4DynScenarioElement scenarioEl=(My4DynScenarioElement)e.prov();
        if(scenarioEl==null)
            return null;

        //C'est ICI qu'il faut distinguer si c'est une commande remote ou non
        //Remote Control

        if (Feature.MY4D_EXTENDED.isAvailable())
        {
            // Si component remote control element
            if(e.component() instanceof RvMy4DRemoteControlObjectBrowser)
                return getContextualMenuItems_remoteControl(my4dModule,scenarioEl);
        }

        // This point is reached whenever the feature is off or the component is not the
        // remote-control browser, so a click in that browser without the feature gets this regular
        // menu.
        List<IRvMenuItem> contextualMenuItems=new ArrayList<>();

        // Localiser dans l'onglet Scénario
        String itemText="";
        itemText="Localiser dans l'onglet Scénario";
        Runnable r=()-> my4dModule.getScenarioBrowser().locateDynEltInScenarioTab(my4dModule,scenarioEl);
        RvMenuItem item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r);
        contextualMenuItems.add(item);

        //Localiser dans le planning Scénario
        itemText="Localiser dans le planning Scénario";
        Runnable r1=()-> My4DynScenarioHelper.locateDynElementInPlanning(my4dModule,scenarioEl);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r1);
        contextualMenuItems.add(item);

        // Localiser l'objet animé
        itemText="Localiser l'objet animé";
        Runnable  r2=()-> My4DynScenarioHelper.locateAnimatedObject(my4dModule,scenarioEl);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r2);
        contextualMenuItems.add(item);

        //visualisation de la cinéma
        if(my4DPlanning!=null)
        {
            // Offered only when a planning exists. scenarioEl.getKinematic() is evaluated when the
            // item is clicked, so a kinematic changed after the menu opened is the one shown.
            itemText="Visualiser la cinématique";
            Runnable r0=()->
                    My4DynKinematicHelper.kinematicVisualization(my4DPlanning,scenarioEl.getKinematic());
            item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r0);
            contextualMenuItems.add(item);
        }

        itemText="Editer";
        Runnable r3=()-> My4DynScenarioHelper.editScenarioElement(my4dModule,scenarioEl);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r3);
        contextualMenuItems.add(item);

        itemText="Supprimer";
        Runnable r4=()-> My4DynScenarioHelper.deleteScenarioElement(my4dModule,scenarioEl);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r4);
        contextualMenuItems.add(item);

        itemText="Accrocher à";
        // The same hook action also appears in the remote-control menu, so both menus attach the
        // element through My4DynScenarioHelper.hoockTo.
        Runnable r5=()-> My4DynScenarioHelper.hoockTo(my4dModule,scenarioEl);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r5);
        contextualMenuItems.add(item);

        // Objet de la BD
        if (Feature.MY4D_EXTENDED.isAvailable())
        {
            // The transformable item is read while the menu is built; the two extra items appear
            // only when it is a single DE item or a DE item group, and never for other
            // transformables or for null.
            IRvTransformable transformableItem=scenarioEl.getTransformableItem();
            if (transformableItem instanceof RvDEItem || transformableItem instanceof RvDEItemGroup)
            {
                // Gestion Visualisation de l'objet
                itemText="Gestion Visualisation de l'objet";
                Runnable r6=()->
                        My4DynScenarioHelper.visualizationObjectManagement(my4dModule,scenarioEl);
                item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r6);
                contextualMenuItems.add(item);

                // Gestion Ajout de Pivot
                itemText="Gestion Ajout de Pivot";
                Runnable r7=()->
                        My4DynScenarioHelper.pivotAddManagement(my4dModule,scenarioEl);
                item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r7);
                contextualMenuItems.add(item);
            }
        }

        return contextualMenuItems;
    }

    /**
     * Menu for an element shown in the remote-control object browser: driving setup, driving, hook
     * and remote-control delete. It receives a module the caller has already null-checked.
     */
    private static List<IRvMenuItem> getContextualMenuItems_remoteControl(@NotNull RvMy4DModule my4dModule,@NotNull My4DynScenarioElement scenarioEl)
    {
        List<IRvMenuItem> contextualMenuItems=new ArrayList<>();

        // The browser is fetched once, while the menu is built, and both driving lambdas call this
        // same instance.
        RvMy4DRemoteControlObjectBrowser remoteControlObjectBrowser=my4dModule.getRemoteControlObjectBrowser();

        String itemText="";

        // PARAMETRAGE PILOTAGE
        itemText="Paramétrage Pilotage";
        RvConfigurationManager params=new RvConfigurationManager();
        params.setConfigurationItem("DYNELEMENT",scenarioEl);
        RvMenuItem item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,()->{remoteControlObjectBrowser.animatedObjectDrivingSetting(my4dModule,scenarioEl);});
        contextualMenuItems.add(item);

        // PILOTAGE
        itemText="";
        itemText="Piloter";
        RvConfigurationManager params1=new RvConfigurationManager();
        params1.setConfigurationItem("DYNELEMENT",scenarioEl);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,()->{remoteControlObjectBrowser.animatedObjectDriving(my4dModule,scenarioEl);});
        contextualMenuItems.add(item);

        //hoockTo
        itemText="Accrocher à";
        // Uses the same hook helper as the regular scenario element menu.
        Runnable r2=()-> My4DynScenarioHelper.hoockTo(my4dModule,scenarioEl);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r2);
        contextualMenuItems.add(item);

        // SUPPRIMER
        itemText="Supprimer";
        // Deletion here goes through deleteRemoteControlElement rather than the
        // deleteScenarioElement used by the regular menu.
        Runnable r5=()-> My4DynScenarioHelper.deleteRemoteControlElement(my4dModule,scenarioEl);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r5);
        contextualMenuItems.add(item);

        return contextualMenuItems;
    }

    /**
     * Builds the scenario menu; copy needs a planning, export needs the extended feature, and the
     * activate toggle and compile always close the list.
     */
    public static List<IRvMenuItem> getContextualMenuItems_My4DynScenario(@NotNull RvContextMenuEvent e, @NotNull MySurveyAppState appState)
    {

        RvMy4DModule my4dModule=appState.getMy4DModule();
        if(my4dModule==null)
            return null;
        RvMy4DPlanning my4DPlanning=my4dModule.getMy4DPlanning();

        // A null object returns null after the module check; an object of another type throws at
        // this cast.
        My4DynScenario scenario=(My4DynScenario)e.prov();
        if(scenario==null)
            return null;


        List<IRvMenuItem> contextualMenuItems=new ArrayList<>();
        // Afficher le planning du scénario
        String itemText="Afficher le planning du scénario";
        Runnable r1=()-> My4DynScenarioHelper.displayScenarioPlanningForSelectedScenario(my4dModule,scenario);
        RvMenuItem item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r1);
        contextualMenuItems.add(item);

        // Affectation à une tâche
        itemText="Affectation à une tâche";
        Runnable r2=()-> My4DynScenarioHelper.linkageScenarioToTask(my4dModule,scenario);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r2);
        contextualMenuItems.add(item);

        // Affectation à un top Chrono Libre
        itemText="Affectation à un top Chrono Libre";
        Runnable r3=()-> My4DynScenarioHelper.linkageScenarioToFreeTopChrono(my4dModule,scenario);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r3);
        contextualMenuItems.add(item);

        // Localiser dans l'onglet Scénario
        itemText="";
        itemText="Localiser dans l'onglet Scénario";
        Runnable r0=()-> my4dModule.getScenarioBrowser().locateDynEltInScenarioTab(my4dModule,scenario);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r0);
        contextualMenuItems.add(item);

        //Localiser dans le planning Scénario
        itemText="Localiser dans le planning Scénario";
        Runnable r=()-> My4DynScenarioHelper.locateDynElementInPlanning(my4dModule,scenario);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r);
        contextualMenuItems.add(item);

        itemText="Editer";
        Runnable r4=()-> My4DynScenarioHelper.editScenario(my4dModule,scenario);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r4);
        contextualMenuItems.add(item);

        if (my4DPlanning != null)
        {
            // Option de copier le scénario
            itemText = "Copier";
            // copyScenario takes the planning rather than the module, which is why this item
            // depends on my4DPlanning being non-null.
            Runnable r5 = () -> My4DynScenarioHelper.copyScenario(my4DPlanning, scenario);
            item = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r5);
            contextualMenuItems.add(item);
        }



        if (Feature.MY4D_EXTENDED.isAvailable())
        {
            // Option d'exporter le scénario
            itemText="Exporter";
            // Added between the copy and delete items only when the extended feature is on.
            Runnable exportScenario=()-> My4DynScenarioHelper.exportScenario(my4dModule,scenario);
            item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,exportScenario);
            contextualMenuItems.add(item);
        }

        itemText="Supprimer";
        Runnable r6=()-> My4DynScenarioHelper.deleteScenario(my4dModule,scenario);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r6);
        contextualMenuItems.add(item);

        //Ajout d'une option activer/désactiver manuel
        String actifOrInactifStatus="";
        // The label is fixed from the status at build time: an active scenario (true) shows
        // "désactiver", an inactive one shows "activer".
        if(scenario.getActifStatut())
        {
            actifOrInactifStatus="désactiver";
        }
        else
        {
            actifOrInactifStatus="activer";
        }

        itemText=actifOrInactifStatus;
        // The status is read again when the item is clicked and its negation is passed on, so an
        // active scenario (true) is sent false, which matches the label as long as the status has
        // not changed since the menu opened.
        Runnable r8=()-> My4DynScenarioHelper.activateScenario(my4dModule,scenario,!scenario.getActifStatut());
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r8);
        contextualMenuItems.add(item);


        itemText="Compiler";
        Runnable r7=()->
        {
            // Compiling runs directly on the scenario object with null and true as arguments,
            // without going through the module or a helper.
            scenario.recordScenario_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(null,true);
        };
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r7);
        contextualMenuItems.add(item);

        return contextualMenuItems;
    }

    /**
     * Builds the task menu: the three date items and two locate items, an inconsistency locator
     * when the task has messages, and volume assignment for tasks flagged as My4Data.
     */
    public static List<IRvMenuItem> getContextualMenuItems_My4DTask(@NotNull RvContextMenuEvent e, @NotNull MySurveyAppState appState)
    {
        List<IRvMenuItem> contextualMenuItems=new ArrayList<>();

        String itemText="";
        // Like the sibling builders, returns null when no 4D module is loaded.
        RvMy4DModule my4dModule=appState.getMy4DModule();
        if(my4dModule==null)
            return null;
        RvMy4DPlanning my4DPlanning=my4dModule.getMy4DPlanning();

        // Both this cast and the null check come after the module check, so a missing module
        // returns null before the event is read.
        My4DTask task=(My4DTask)e.prov();
        if(task==null)
            return null;

        // Tache
        // Modif start date
        itemText="Modifier la date de début";
        Runnable r=()->
        {
            my4dModule.getTaskBrowser().EditStartDate(my4dModule);
        };
        RvMenuItem     item=RvContextualMenuManager.createPopuMenuItem(itemText,"planning/ICONS/horloge21x19.png",true,false,r);
        contextualMenuItems.add(item);

        // Modif end date
        itemText="Modifier la date de fin";
        Runnable r1=()->
        {
            my4dModule.getTaskBrowser().EditEndDate(my4dModule);
        };
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"planning/ICONS/horloge21x19.png",true,false,r1);
        contextualMenuItems.add(item);

        // Reset Date
        itemText="Reset Dates";
        Runnable r2=()->
        {
            my4dModule.getTaskBrowser().ResetDate(my4dModule);
        };
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"planning/ICONS/horloge21x19.png",true,false,r2);
        contextualMenuItems.add(item);

        // Localiser dans le planning
        itemText="Localiser dans le planning";
        Runnable r3=()-> my4dModule.getTaskBrowser().locateActivityInPlanning(my4dModule,task);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r3);
        contextualMenuItems.add(item);

        // Localiser dans l'onglet Tâches
        itemText="Localiser dans l'onglet Tâches";
        Runnable r4=()-> my4dModule.getTaskBrowser().locateTaskInTaskTab(my4dModule,task);
        item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r4);
        contextualMenuItems.add(item);

        // Localiser dans l'onglet Incohérences
        if(task.getMessageManager().nbCategories()>0)
        {
            // Added only when the task's message manager reports at least one category; with zero
            // categories the item is left out.
            itemText="Localiser dans l'onglet Incohérences";
            Runnable r5=()-> my4dModule.getInconsistencyBrowser().locateInconsistencyObjectInInconsistencyTab(my4dModule,task);
            item=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r5);
            contextualMenuItems.add(item);
        }

        // Affectation aux volumes
        if (task.getIsMy4Data())
        {
            // For a My4Data task, a missing task browser or planning makes the whole method return
            // null, and the items built above are dropped along with the list.
            RvMy4DTaskBrowser taskBrowser = my4dModule.getTaskBrowser();
            if (taskBrowser == null)
                return null;

            if (my4DPlanning == null)
                return null;

            itemText = "Affecter aux volumes";
            // The cast to RvMy4DActivityNode runs only when the item is clicked, so a task of
            // another type fails at that point and not while the menu is built.
            Runnable runAffecter = () -> taskBrowser.linkageActivityToVolumes(my4DPlanning,(RvMy4DActivityNode) task);
            // This item is built with the RvMenuItem constructor, not the popup factory, so it is
            // created without the two boolean flags the other items pass.
            item = new RvMenuItem(itemText, "", runAffecter);
            contextualMenuItems.add(item);
        }

        return contextualMenuItems;
    }

}
