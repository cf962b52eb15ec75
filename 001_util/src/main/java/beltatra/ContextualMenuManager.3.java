package beltatra;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import license.LicenseManager;

import main.MySurveyAppState;

import object.misc.RvSnapshotItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.IRvExtremeCircleItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvGenericConeItem;

import planning.ContextualMenu4D;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectHelper;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import system.MySurveyConfiguration;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.ConeTemplateBuilder;
import util.RvBox;
import util.RvTranslation;
import util.components.dialogs.RvConeCreationDialog;
import util.components.dialogs.RvFloatFieldDialog;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.config.ConeTemplateConfig;
import util.config.ConeTemplatesConfig;
import util.geom.RvMatrixTransformation;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

public class ContextualMenuManager extends RvContextualMenuManager {

    /**
     * Ajoute une entrée "fin création" au menu contextuel.
     */
    protected void addEntryAbortCreateMode(MySurveyAppState appState, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems) {
        // The entry exists only while a creation is in progress. It ends the creation the same way
        // the panic key does, relative to the clicking component.
        if (appState.createMode()) {
            String iconPath = "icons/contextmenu/nosign.png";
            Runnable r = () -> appState.processPanicKey(fromThisComponent);
            RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.end"), iconPath, r);//fin de saisie
            contextualMenuItems.add(menuItem);
        }
    }

    /**
     * Ajoute une entre "insérer point" au menu contextuel.
     */
    protected void addEntryInsertVertex(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        // -1 means no vertex is selected. A selected vertex alone is not enough, since the item
        // must also allow insertion.
        if (item.selectedVertexIndex() != -1) {
            if (item.allowsVertexInsertionOrDeletion()) {
                String iconPath = "icons/contextmenu/pick_o.png";
                Runnable r = RvAppState.getCurrent()::activateInsertVertexMode;
                RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.insert"), iconPath, r);//ajout d'un point
                contextualMenuItems.add(menuItem);
            }
        }
    }

    ////////////////////////////////////////////////////////////
    // fonctionnalité d'animation : menu contextuel associé :
    ////////////////////////////////////////////////////////////
    // ajout menu entry : ajouter - retirer des objets aux objets animés
    protected void add4DModuleEntry(MySurveyAppState appState, RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        //initialisations
        LicenseManager licenseManager = MySurveyConfiguration.getcurrent().getLicenseManager();
        // 4D entries appear only under a DISTRIB license. With no license manager at all, the menu
        // gets nothing and no separator.
        if (licenseManager == null || licenseManager.getLicenseVersion() != LicenceVersion.DISTRIB) {
            return;
        }
        // Snapshot items never get 4D entries, even when planning is available and a 4D module
        // exists.
        boolean bAllowedToHandle4DEntry = Feature.PLANNING.isAvailable() && appState.getMy4DModule() != null && (!(item instanceof RvSnapshotItem));
        if (!bAllowedToHandle4DEntry) {
            return;
        }
        //item doit être dans le projet actif (principal)
        IRvProject activeProject = RvSelectionManager.getActiveProject();
        // This compares references, so the item must belong to the very project instance that is
        // active. An item from a secondary project gets no 4D entries.
        if (item.getRelatedProject() != activeProject) {
            return;
        }
        //initialisations
        RvMy4DModule my4dModule = appState.getMy4DModule();
        // The module was already checked non-null above; the planning is still checked because it
        // may be missing. Without a planning, no entries and no separator are added.
        RvMy4DPlanning my4dPlanning = my4dModule != null ? my4dModule.getMy4DPlanning() : null;
        if (my4dPlanning == null) {
            return;
        }
        // Animated-object entries are offered only for items that have no 4D volume. Items already
        // registered as volumes skip straight to the activity entries.
        if (my4dPlanning.getVolume(item) == null) {// si item ne possède pas de volume
            addEntryAddOrRemoveAnimatedObject(item, contextualMenuItems, my4dModule);
            // si l'objet est source et cible de l'onglet objets animés on peut naviguer dedans
            // et ajouter l'objet à la liste des objets pilotés.
            if (appState.isContributor4D(item)) {
                // The locate and pilot entries need the item to be a 4D contributor. The pilot
                // entry also needs the extended 4D feature.
                addEntryLocateInAnimatedObjectBrowser(item, contextualMenuItems, my4dModule);
                if (Feature.MY4D_EXTENDED.isAvailable()) {
                    addEntryAddPilotedObject(item, contextualMenuItems, my4dModule);
                }
            }
        }
        // ajout d'un menu contextuel sur la gestion des activités (items)
        // permettant de l'ajouter ou retirer du gestionnaire du planning
        if (RvFunctionManager.isSetMy4DStatic()) {
            // LINKED_ACTIVITIES splits the entries into two exclusive cases. When the key is
            // present, the item gets "locate in volume tab" and "manage activity". When it is
            // absent, it gets only "add to 4D volumes".
            if (item.getMetadata("LINKED_ACTIVITIES") != null) {
                addEntryLocateInVolumeBrowser(item, contextualMenuItems, my4dModule);
            }
            // activités
            if (item.getMetadata("LINKED_ACTIVITIES") == null) {
                addEntryAddVolume4D(item, contextualMenuItems, my4dModule);
            }
            if (item.getMetadata("LINKED_ACTIVITIES") != null) {
                addEntryManageActivity(item, contextualMenuItems, my4dModule, my4dPlanning);
            }
        }
        // Once all guards pass, this separator is always added, even when none of the branches
        // above added an entry.
        contextualMenuItems.add(new Separator());
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// 4D : contextual menus in 4D objects //////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynKinematic(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynKinematic(e, getAppStateMS());
    }


    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynElement(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynElement(e, getAppStateMS());
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    ////// 4D scenario elements : manage activities and volumes : addVolume creation  ///////
    /////////////////////////////////////////////////////////////////////////////////////////
    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynScenarioElement(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynScenarioElement(e, getAppStateMS());
    }


    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynScenario(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynScenario(e, getAppStateMS());
    }


    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DTask(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DTask(e, getAppStateMS());
    }

    ////////////////////////////////////////////////////////////////
    // méthodes uniquement contextualmenu
    /////////////////////////////////////////////////////////////////
    // animation
    protected void addEntryAddOrRemoveAnimatedObject(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        addOrRemoveAnimatedObjectMenu(item, contextualMenuItems, my4dModule);
    }

    //////////////////////////////////////////////////////////////////////////
    // animation : ajout pour navigation dans onglet objets animés
    // l'objet doit être source et cible de l'onglet objets animés
    //////////////////////////////////////////////////////////////////////////
    protected void addEntryLocateInAnimatedObjectBrowser(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        // affiche "localiser dans onglet objets animes_"
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes");
        Runnable r = () -> my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, item);
        RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuitem);
    }

    /**
     * Ajoute une entrée "Ajouter à la liste des objets pilotés" au menu contextuel
     * des items (objets animés), si l'item n'est pas déjà piloté.
     */
    protected void addEntryAddPilotedObject(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        // The pilot entry is offered only while KEY_REMOTE_CONTROL_OBJECT is unset. Any value,
        // even an empty string, hides it.
        String remoteControlObjectIds = (String) item.getMetadata("KEY_REMOTE_CONTROL_OBJECT");
        if (remoteControlObjectIds == null) {
            RvTranslation itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsPilotes");
            Runnable r = () -> RvMy4DRemoteControlObjectHelper.addRemoteControlObject(my4dModule, item);
            RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
            contextualMenuItems.add(menuitem);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Gestion des activités
    ////////////////////////////////////////////////////////////////////////////
    protected void addEntryManageActivity(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule, RvMy4DPlanning my4dPlanning) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.gestionActivite");
        Runnable r = () -> my4dModule.getVolumeBrowser().linkVolumnToActivity(my4dPlanning, item);
        RvMenuItem menuItem = new RvMenuItem(itemText, "", r);
        contextualMenuItems.add(menuItem);
    }

    protected void addEntryAddVolume4D(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeVolumes4D");
        Runnable r = () -> my4dModule.getMy4DPlanning().addVolume4D(item);
        RvMenuItem menuItem = new RvMenuItem(itemText, "", r);
        contextualMenuItems.add(menuItem);
    }

    protected void addEntryLocateInVolumeBrowser(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletVolume");
        Runnable r = () -> my4dModule.getVolumeBrowser().locateVolumeInVolumeTab(my4dModule, item);

        RvMenuItem menuItem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuItem);
    }

    private void addEntryCollapseNode(MySurveyAppState appState, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems, RvGroupStructureNode groupnode) {
        //utilisateur a activé le browser
        if (groupnode == null) {
            return;
        }
        // This is a reference comparison. Folding is offered only when the menu comes from the
        // group browser itself, and a null node gives no entry.
        if (fromThisComponent != appState.groupBrowser()) {
            return;
        }
        //action à lancer
        Runnable r = () -> appState.groupBrowser().collapse(groupnode);
        //crée un menuitem
        RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.foldparent");
        RvMenuItem menuItem = new RvMenuItem(tr, "icons/contextmenu/fullfold.png", r);
        contextualMenuItems.add(menuItem);
    }

    private void addEntriesSnapshot(MySurveyAppState appState, RvSnapshotItem snapshotItem, List<IRvMenuItem> contextualMenuItems) {
        boolean view3DAllowed = Feature.view3D.isAvailable();
        List<IRvMenuItem> entries = new ArrayList<>();
        // lancer le panoramique à partir du tableau / entré de l'arborescence
        boolean isPov = snapshotItem.isAvailableInPOV();
        if (isPov) {
            RvTranslation itemText = new RvTranslation("PM_RvSnapshotItem.ttc.openLoc", snapshotItem.sourceLocatorName());
            Runnable r = () -> appState.setPanoramicSettingInPOV(snapshotItem.getHookedLocator(), new Points.Point3d(snapshotItem.getPointInSight(false)), snapshotItem.getRelatedProject(), snapshotItem.fieldOfView());
            RvMenuItem menuItem = new RvMenuItem(itemText, isPov, "icons/contextmenu/localize.png", r);
            menuItem.setEnabled(true);
            entries.add(menuItem);
        }
        // lancer le panoramique dans 3D
        if (view3DAllowed) {
            RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.openSnapshot_3D");
            // pas de cône associé ?
            Runnable r = () -> appState.setPanoramicSettingIn3D(new Points.Point3d(snapshotItem.getCenter()), new Points.Point3d(snapshotItem.getPointInSight(false)), null, snapshotItem.getRelatedProject());
            // The default flag is the inverse of the POV entry's flag. The 3D entry becomes the
            // default only when the snapshot is not available in POV.
            RvMenuItem menuItem = new RvMenuItem(itemText, !isPov, "icons/contextmenu/localize.png", r);
            menuItem.setEnabled(true);
            entries.add(menuItem);
        }
        // menu créer une station
        if (view3DAllowed && !snapshotItem.isAvailableInPOV()) {
            RvMenuItemGroup mgCreateStation = RvPopupMenuHelper.createGroup(new RvTranslation("ContextualMenuManager.createStationHere"), "icons/toolbar/poicercle.png");
            List<IRvMenuItem> subMenuEntries = new ArrayList<>();
            // évaluer les coordonnées en common
            Matrices.Mat4d matDataToCommon = snapshotItem.getRelatedProject().getMatDataToCommon(false);
            // The project's data-to-common matrix is combined with the item's own transform so
            // that the new station is placed in common coordinates.
            Matrices.Mat4d matInCommon = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matDataToCommon, snapshotItem.getTransformMatrix_4d()});
            // createVirtualHere
            createVirtualHere(matInCommon, subMenuEntries, snapshotItem);
            // créer une station virtuelle
            if (RvProjectManager.getCurrent().isVisitingModeAvailable()) {
                createVirtualHere(matInCommon, subMenuEntries, snapshotItem.name(), LocSourceType.VIRTUAL);
            }
            mgCreateStation.add(subMenuEntries);
            // This assumes the first createVirtualHere call always adds at least one entry. An
            // empty list would throw here. The first entry becomes the group's default action.
            IRvMenuItem entryFirst = subMenuEntries.get(0);
            entryFirst.setDefault(true);
            // A separator goes between the open entries and the station group only when something
            // precedes the group.
            if (!entries.isEmpty()) {
                entries.add(new Separator());
            }
            entries.add(mgCreateStation);
        }
        // A trailing separator and the entries are added together, so a snapshot with no entries
        // leaves the menu untouched.
        if (!entries.isEmpty()) {
            entries.add(new Separator());
            contextualMenuItems.addAll(entries);
        }
    }

    private void addMenuEntryExtrude(RvAppState appState, RvDEItem item, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems) {
        if (appState.createMode()) {
            return;
        }
        String iconPath = "";
        // The extrusion capability is checked before the type dispatch. Types other than line and
        // circle still get no entry.
        if (!item.canBeExtruded()) {
            return;
        }
        RvTranslation itemText;
        if (item instanceof RvLineItem asLine) {
            // A closed surface line is extruded by a height. An open line gets the cylinder icon
            // because it is extruded by a diameter, which extrudeItem mirrors.
            if (asLine.isSurface()) {
                iconPath = "icons/contextmenu/extrude.png";
                itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");
            } else {
                iconPath = "icons/contextmenu/cylindre.png";
                itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeLine");
            }

        } else if (item instanceof RvCircleItem) {

            iconPath = "icons/contextmenu/cylindre.png";
            itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");

        } else {
            return;
        }

        Runnable r = () -> this.extrudeItem(item, fromThisComponent);
        RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
        contextualMenuItems.add(menuItem);

    }

    private void addMenuEntryLaunchPivotManager(RvAppState appState, RvDEElement elem, List<IRvMenuItem> contextualMenuItems) {
        if (appState.createMode()) {
            return;
        }
        //texte de  l'entrée
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showPivotManager");
        //icône
        String iconPath = "icons/treetable/pastille.png";
        //action
        Runnable r = () -> {
            // Elements that are neither items nor item groups make the entry do nothing when
            // clicked.
            if (elem instanceof RvDEItem item) {
                MySurveyAppState.getCurrent().launchPivotManager(item, MySurveyAppState.getCurrent().getApplicationFrame());
            } else if (elem instanceof RvDEItemGroup group) {
                MySurveyAppState.getCurrent().launchGroupPivotManager(group, MySurveyAppState.getCurrent().getApplicationFrame());
            }
        };
        //menuitem
        RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
        // The entry is marked advanced, so its visibility is governed by the menu's advanced
        // setting.
        menuItem.setAdvanced(true);
        //ajout
        contextualMenuItems.add(menuItem);
    }

    /**
     * Extrudes a volumic item, after asking the user for the height or diameter.
     *
     * @param item volumic item : either instance of RvCircleItem or
     *             RvLineItem
     */
    private RvDEItem extrudeItem(@NotNull RvDEItem item, Component parentComponent) {
        //configurer dialog de saisie du décalage
        String labelType = "";
        if (item instanceof RvCircleItem) {
            labelType = "RvLineItem.ttc.extrudeDialogHeight";
        } else if (item instanceof RvLineItem line) {
            if (line.isSurface()) {//surface :
                labelType = "RvLineItem.ttc.extrudeDialogHeight";
            } else {
                labelType = "RvLineItem.ttc.extrudeDialogDiameter";
            }
        }
        //titres et labels
        RvTranslation label = new RvTranslation(labelType);
        RvTranslation title = new RvTranslation("RvLineItem.ttc.extrudeDialog.title");
        Component parent = parentComponent;
        //controle dialog de saisie de décalage/hauteur
        RvFloatFieldDialog dialog = new RvFloatFieldDialog(getAppState().getApplicationFrame(), title, label, 1.0f);
        dialog.create(parent);
        dialog.setVisible(true);
        //si dialog annulé
        if (!dialog.statusIsOk()) {
            // Returning null means no geometry was created, whether the dialog was cancelled,
            // invalid or zero.
            return null;
        }
        //si valeurs des radios incohérentes
        if (!dialog.isValueAdmissible()) {
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvLineItem.ttc.extrudeDialog.invalid"));
            return null;
        }
        //valeur acceptable
        float dialogvalue = dialog.getValue();
        // Zero is rejected separately from admissibility. A negative value reaches extrude
        // unchanged.
        if (dialogvalue == 0) {
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvLineItem.ttc.extrudeDialog.zero"));
            return null;
        }
        //création de géométrie dans item
        return item.extrude(dialogvalue);
    }

    private RvDEElement extrudeToConeItem(@NotNull RvDEItem itemWithCircle, Component parent) {
        //données à calculer : vont concerner le pied du cône
        boolean canCreateCone = false;
        Points.Point3d circlePivot = null;// pivot du cercle
        Vectors.Vector3f circleNormal = null;// vecteur normal
        float circleRadius = 0;// rayon du grand cercle
        //analyse des paramètres de l'item avec circle
        if (itemWithCircle instanceof RvCircleItem circle) {
            circlePivot = new Points.Point3d(circle.getCenter_double());
            circleRadius = circle.getRadius(false);
            circleNormal = new Vectors.Vector3f(circle.getNormal());
            //drapeaux
            canCreateCone = true;
        } //il s'agit d'un élément qui contient un circle...
        else if (itemWithCircle instanceof IRvExtremeCircleItem extremeCircleItem) {
            circlePivot = new Points.Point3d();//initialisé plus loin
            circleNormal = new Vectors.Vector3f();
            RvBox<Float> oCircleRadius = RvBox.empty();//passed as pointer
            //cercle extrême sélectionné
            int side = extremeCircleItem.getSideSelected();
            // -1 means no extremity is selected, so the first extremity (side 0) is used.
            if (side == -1) {
                side = 0;
            }
            //calcul des vecteurs et valeurs
            extremeCircleItem.getExtremeCircle(side, circlePivot, circleNormal, oCircleRadius);
            circleRadius = oCircleRadius.take();
            canCreateCone = true;
        }
        //interruption de itemwithcircle ne correspond pas
        if (!canCreateCone) {
            // Any item that is neither a circle nor an extreme-circle item gives no dialog and no
            // cone.
            return null;
        }
        //configurer dialog de saisie du décalage
        ConeTemplatesConfig coneTemplateConfig = getCore().getConeTemplateConfig();

        //titres et labels
        RvTranslation title = new RvTranslation("RvGenericConeItem.ttc.extrudeDialog.title");
        //controle dialog de saisie de décalage/hauteur
        RvConeCreationDialog dialog = new RvConeCreationDialog(getAppState().getApplicationFrame(), title, coneTemplateConfig, circleRadius * 2f);
        dialog.create(parent);
        dialog.setVisible(true);
        //si dialog annulé
        if (!dialog.statusIsOk()) {
            return null;
        }
        //si valeurs des radios incohérentes
        if (!dialog.isValueAdmissible()) {
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.invalid"));
            return null;
        }

        //enrichissement
        ConeTemplateConfig selectedConeTemplateConfig = dialog.getSelectedConeTemplateConfig();
        // A template with a non-empty name selects the template path. A null or unnamed template
        // falls back to the manual half-angle, height and diameter fields.
        if (selectedConeTemplateConfig != null && selectedConeTemplateConfig.getName() != null && !selectedConeTemplateConfig.getName().isEmpty()) {
            //création de géométrie pour le cône
            float dialogDiameterValue = dialog.getValueDiameter();

            // The builder takes a radius, so the entered diameter is halved (a diameter of 0.5
            // gives 0.25). The generated name is item name, template name and translated cone
            // label joined by "-".
            ConeTemplateBuilder coneTemplateBuilder = new ConeTemplateBuilder(selectedConeTemplateConfig, circlePivot, circleNormal, dialogDiameterValue / 2.0f, itemWithCircle.getName() + "-" + selectedConeTemplateConfig.getName() + "-" + RvGenericConeItem.getTranslatedNameForID(3413));
            List<RvDEItem> items = coneTemplateBuilder.build();
            if (items == null) {
                JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.zero"));
            }

            //Création du groupe/simple item et assemblage dans le DE
            RvDEItemGroup father = RvDE.getNotLockedCurrentProjectActiveGroup();
            // The new group is created under the current project's active unlocked group, using
            // the father's id. Its name is item name and template name without the cone label.
            RvDEItemGroup grp = father.getRelatedGroupStructure().createGroupStructureNode(itemWithCircle.getName() + "-" + selectedConeTemplateConfig.getName(), 0, father.id(), null).getItemGroup();

            //finalisation
            grp.setStaticGeometryAndCloseGroup(true, true);

            //et l'assembler
            grp.assemble(true, true);
            //et l'introduire également
            for (RvDEItem item : items) {
                // Each item keeps the site-structure path of the source item.
                item.introduceToDE(grp, itemWithCircle.siteStructureNodePath());
            }
            // The template path returns the group, not the individual items.
            return grp;
        } else {
            //valeur acceptable
            float dialogHalfAngleValue = dialog.getValueHalfAngle();
            float dialogHeightValue = dialog.getValueHeight();
            float dialogDiameterValue = dialog.getValueDiameter();
            //erreur :
            if (dialogHalfAngleValue <= 0 || dialogHeightValue <= 0 || dialogDiameterValue < 0 || dialogHalfAngleValue >= Math.PI / 2 - RvAlgoSettings.angleRadianEpsilon) {
                JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.zero"));
                return null;
            }

            //création de géométrie pour le cône
            RvGenericConeItem newItemCone = null;
            if (canCreateCone) {
                // The cone starts from the circle as its small base. The entered diameter is
                // halved into a radius, and the name is the item name plus the translated cone
                // label, separated by a space.
                newItemCone = RvGenericConeItem.createFromSmallBaseCircle(
                    circlePivot,//center evaluated
                    circleNormal,
                    dialogDiameterValue / 2.0f,
                    dialogHalfAngleValue,
                    dialogHeightValue,
                    itemWithCircle.getName() + " " + RvGenericConeItem.getTranslatedNameForID(3413));

            } // result

            //Création du groupe/simple item et assemblage dans le DE
            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            // A single cone goes straight into the active unlocked group with the source item's
            // site path, and the cone itself is returned.
            newItemCone.introduceToDE(grp, itemWithCircle.siteStructureNodePath());
            return newItemCone;
        }

    }

}
