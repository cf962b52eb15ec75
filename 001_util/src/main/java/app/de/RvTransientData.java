/*
 * Describes one transient file attached to a project and carries it through import, display
 * overrides and serialisation. A caller builds it from a path and a system-group type, sets the
 * system group (refreshGroupFromType does this from the type), then calls load, which imports the
 * file under that group through RvImportOperation and applies any stored overrides to the new
 * groups. compile captures the current per-group and per-item view flags, colours and overlays
 * into the override map, and write prints them as DATA, GROUP and ITEM lines. The static
 * addGroupRecord and addItemRecord parse such lines back into the matching instance of a list. The
 * override map is keyed by a group's transient index minus the root's, and every step that reads
 * or writes it depends on that key.
 */
package app.de;

import app.IPayload;
import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import event.RvContextMenuEvent;

import io.files.GroupFileFormat;
import io.files.RvImportOperation;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;

import org.apache.commons.io.FilenameUtils;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvColorSettings;

import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;

import tasks.RvTask;

import tuples.Matrices;

import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Autoload data.
 */
public class RvTransientData implements IPayload
{

    /**
     * Boolean property bound to the root group's 3D-view flag through isShownIn3D and
     * setShownIn3D, and always editable. setRootGroup adds an observer that re-dispatches it
     * whenever the root group's DRAWN_IN_3D changes, so bound editors follow changes made
     * elsewhere.
     */
    public final IProperty draw3DProperty = IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN,
            "drawIn3DView",
            RvTransientData::isShownIn3D, RvTransientData::setShownIn3D,
            c -> IProperty.EditableState.ENABLED
    );
    /**
     * Same pattern for the point-of-view flag. It is re-dispatched when the root group's DRAWN
     * property changes.
     */
    public final IProperty drawPovProperty = IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN,
            "drawInPovView",
            RvTransientData::isShownInPov, RvTransientData::setShownInPov,
            c -> IProperty.EditableState.ENABLED
    );
    /**
     * Same pattern for the top-view flag. It is re-dispatched when the root group's DRAWN_IN_MAP
     * property changes.
     */
    public final IProperty drawTopPropery = IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN,
            "drawInTopView",
            RvTransientData::isShownInTop, RvTransientData::setShownInTop,
            c -> IProperty.EditableState.ENABLED
    );
    /**
     * Read-only name, directory and triangle-count properties. Only these three are streamed by
     * getAllPropertiesStream; the three public draw properties are not in this array.
     */
    private IProperty[] m_properties = {
            IRvPropertyProvider.createSimpleReadOnly(TypeField.STRING, "NAME", RvTransientData::getName)
            , IRvPropertyProvider.createSimpleReadOnly(TypeField.STRING, "PATH_STRING", RvTransientData::getPathAsString)
            , IRvPropertyProvider.createSimpleReadOnly(TypeField.INTEGER, "NB_TRIANGLES", RvTransientData::getNbTriangles)
    };
    /**
     * Checked non-null in the constructor and never reassigned. load, getName, isSameSourceFile
     * and the DATA lines written by write all take the file from it.
     */
    @NotNull
    protected final Path m_pathFull;
    /**
     * Format tag, typically a value produced by getFormatFromFilename. load tests it for
     * "multiitem obj", and write prints it verbatim in the DATA line.
     */
    @Nullable
    public String                            format;

    /**
     * Returns the directory holding the file rather than the full path; for example
     * /data/set/a.msz gives /data/set.
     */
    @NotNull
    public String getPathAsString()
    {
        return getPathFull() != null ? getPathFull().getParent().toString() : "";
    }

    /**
     * Delegates to the root group's count and returns 0 before a root group is set.
     */
    public long getNbTriangles()
    {
        return getRootGroup() != null ? getRootGroup().nbTriangles3DHR() : 0;
    }

    @NotNull
    public Path getPathFull()
    {
        return m_pathFull;
    }

    /**
     * Immutable set holding the main extensions of the MSZ and VSZ group file formats.
     */
    public static final Set<String> ALLOWED_EXT = Set.of(GroupFileFormat.MSZ.getExtensionMain().getExt(), GroupFileFormat.VSZ.getExtensionMain().getExt());
    /**
     * Group under whose structure node load places imported groups. It stays null until
     * setSystemGroup or refreshGroupFromType runs, and load returns false while it is null.
     */
    @Nullable
    protected       RvDEItemGroup   m_systemGroup;
    /**
     * Base id used by applyTransientGroupSettings, write and compile. Its transient index is
     * subtracted from each group's transient index to form the keys of the override map.
     */
    public long rootGroupId;

    public void setSystemGroup(final @Nullable RvDEItemGroup g) {
        m_systemGroup = g;
    }

    /**
     * Returns 0 when no system group is set. The value is written as the third field of every DATA
     * line.
     */
    @Deprecated
    public long getSystemGroupID()
    {
        return m_systemGroup == null ? 0 : m_systemGroup.id();
    }

    @Nullable
    public RvDEItemGroup getSystemGroup() {
        return m_systemGroup;
    }

    /**
     * Root of the imported hierarchy. The draw properties, getName, getProject and the context
     * menu all read their state from it.
     */
    @Nullable
    private RvDEItemGroup m_groupRoot                    = null;

    /**
     * Returns false and changes nothing for null or for the group already set. Otherwise it stores
     * the group and registers the three observers that keep the draw properties in sync with it.
     */
    public boolean setRootGroup(final @Nullable RvDEItemGroup g) {
        if (g == null || m_groupRoot == g) return false;
        else
        {
            m_groupRoot                      = g;
            // Each observer re-reads the value through getValue before dispatching, so listeners
            // receive the group's new state rather than the change argument.
            m_groupRoot.observeProperty(RvDEElement.ElementProperty.DRAWN_IN_3D, (o, arg) -> this.dispatchPropertyChange(draw3DProperty, this.getValue(draw3DProperty)));
            m_groupRoot.observeProperty(RvDEElement.ElementProperty.DRAWN, (o, arg) -> this.dispatchPropertyChange(drawPovProperty, this.getValue(drawPovProperty)));
            m_groupRoot.observeProperty(RvDEElement.ElementProperty.DRAWN_IN_MAP, (o, arg) -> this.dispatchPropertyChange(drawTopPropery, this.getValue(drawTopPropery)));
            return true;
        }
    }

    public RvDEItemGroup getRootGroup() {
        return m_groupRoot;
    }

    /**
     * Forwarded to the importer and written as 1 or 0 in the DATA line.
     */
    public boolean bOneSingleGroup = false;

    /**
     * Returns null before a root group is set; otherwise it asks the root group for its related
     * project.
     */
    public RvProject getProject() {
        return this.getRootGroup() != null ? this.getRootGroup().getRelatedProject() : null;
    }

    /**
     * Public and reassignable. getStringMetadata and getMetadata return "" when it is null.
     */
    public RvMetadataSet metadataSet = new RvMetadataSet();

    /**
     * Optional user-to-project matrix. load hands it to the importer; when it is set, write prints
     * flag 1 and the matrix as text after the DATA fields, otherwise flag 0.
     */
    private Matrices.Mat4d m_mtxUserToProjMotor = null;

    public Matrices.Mat4d getMatUserToProj()
    {
        return m_mtxUserToProjMotor;
    }

    public void setMatUserToProjMotor(Matrices.Mat4d mtx)
    {
        m_mtxUserToProjMotor = mtx;
    }

    /**
     * Forwarded to the importer by load and reported by invoke("readOnly").
     */
    public boolean bReadOnly = false;

    /**
     * Fixed at construction. refreshGroupFromType uses it to pick the system group, and
     * invoke("autoload") compares it with AutoloadFiles.
     */
    @NotNull
    private final RvSystemDef.SystemGroup m_eType;

    @NotNull
    public RvSystemDef.SystemGroup getType()
    {
        return m_eType;
    }

    /**
     * Does nothing for a null DE. Otherwise it fetches the system group for this type, which the
     * DE creates if needed, and stores it. This supplies the system group that load requires.
     */
    public void refreshGroupFromType(@Nullable RvDE de)
    {
        if (de == null) return;
        RvDEItemGroup systemGroup = de.getSystemGroup_createIfNeeded(this.getType());
        this.setSystemGroup(systemGroup);
    }

    /**
     * Raw data slot that clear() drops.
     */
    public byte[] buffer = null;
    public String versionId;

    public String internalFormat;

    public boolean isTreeStructure;

    /**
     * Created by the first setStatusFlag call and cleared by later ones. load passes it to the
     * importer as it stands.
     */
    @NotNull
    public RvElementStatusFlag m_statusFlag;

    /**
     * Turns a description into view and behaviour flags. The whole description is first mapped
     * through a few behaviour aliases, then split on '&'. Each token sets one flag, and a leading
     * "NO" makes that flag false.
     */
    public void setStatusFlag(String description)
    {
        // Reusing the object and clearing it means flags from an earlier description never
        // survive. A null or empty description therefore leaves every flag cleared.
        if (m_statusFlag == null)
            m_statusFlag = new RvElementStatusFlag();
        else
            m_statusFlag.clear();

        if (RvUtil.isNullOrEmpty(description))
            return;

        String descriptionRetained = description;
        // The alias match uses the trimmed, upper-cased whole string. For example "hovered_only"
        // becomes "DISPLAY_TRANSP & MOUSEHOVER"; any other text is kept unchanged and parsed as
        // tokens.
        switch (description.trim().toUpperCase())
        {
            case "BEHAVIOR_NOT_HOVERABLE":
                descriptionRetained = "NOMOUSEHOVER";
                break;
            case "BEHAVIOR_HOVERED_ONLY":
            case "HOVERED_ONLY":
                descriptionRetained = "DISPLAY_TRANSP & MOUSEHOVER";
                break;
            case "BEHAVIOR_FORCE_DISPLAY_POV":
                descriptionRetained = "DISPLAY360";
                break;
            case "BEHAVIOR_FORCE_DISPLAY_ALL":
                descriptionRetained = "DISPLAYALL";
                break;
            case "BEHAVIOR_FORCE_DISPLAY_POV_3D":
                descriptionRetained = "DISPLAY360 & DISPLAY3D";
                break;
        }

        // split drops trailing empty strings, so a description of just "&" yields zero parts and
        // leaves every flag cleared.
        final String[] parts = descriptionRetained.split("&");
        if (parts == null || parts.length == 0)
            return;

        // Example: "NOMOUSEHOVER" is stripped to "MOUSEHOVER" with bVal false, so mouse reaction
        // is turned off.
        final String negationPrefix = "NO";
        for (String flagPart : parts)
        {
            String sFlag = flagPart.trim().toUpperCase();
            boolean bVal = true;
            //check if there is a "not"
            if (sFlag.startsWith(negationPrefix))
            {
                //boolean value inverted
                sFlag = sFlag.substring(negationPrefix.length());
                bVal  = false;
            }

            // Tokens outside these names are ignored. DISPLAYALL sets all three views at once. For
            // example "DISPLAY360 & NODISPLAY3D" turns the point-of-view on and the 3D view off.
            switch (sFlag)
            {
                case "DISPLAYALL":
                    m_statusFlag.setDrawnOn3DView(bVal);
                    m_statusFlag.setDrawnOnTopView(bVal);
                    m_statusFlag.setDrawnOnPovView(bVal);
                    break;
                case "DISPLAY360":
                    m_statusFlag.setDrawnOnPovView(bVal);
                    break;
                case "DISPLAY3D":
                    m_statusFlag.setDrawnOn3DView(bVal);
                    break;
                case "DISPLAY2D":
                    m_statusFlag.setDrawnOnTopView(bVal);
                    break;
                case "DISPLAY_TRANSP":
                    m_statusFlag.setDisplayTransp(bVal);
                    break;
                case "MOUSEHOVER":
                    m_statusFlag.setMouseReact(bVal);
                    break;
                default:
                    break;
            }
        }
    }

    //set once compile() has recorded the custom settings
    private boolean m_compiled = false;

    //subscriptions
    @Nullable
    private SubscriptionObject m_subscription;

    /**
     * Override records keyed by local transient index, the group's transient index minus the
     * root's. compile, setCustomSettings, addGroupRecord and addItemRecord fill it, and
     * applyAndPropagateTransientGroupSettings reads it. The map is final, so it is only cleared or
     * refilled, never replaced.
     */
    @NotNull
    private final Map<Long, RvTransientGroupOverrides> m_customSettingsManager = new HashMap<>();

    /**
     * Returns the live map, so changes made by the caller act on this instance directly.
     */
    @NotNull
    public Map<Long, RvTransientGroupOverrides> getCustomSettings()
    {
        return m_customSettingsManager;
    }

    /**
     * Merges the given map into the current one. Entries with the same key are replaced, other
     * existing entries are kept, and nothing is applied to groups.
     */
    public void setCustomSettings(Map<Long, RvTransientGroupOverrides> mgr)
    {
        m_customSettingsManager.putAll(mgr);
    }

    /**
     * Same merge as the one-argument form; when bApplyImmediate is true the overrides are then
     * pushed onto the current root hierarchy.
     */
    public void setCustomSettings(Map<Long, RvTransientGroupOverrides> mgr, boolean bApplyImmediate)
    {
        this.setCustomSettings(mgr);
        if (bApplyImmediate)
            applyTransientGroupSettings();
    }

    /** Constuct a transient data metadata representation
     *
     * @param path complete and working path to transient file
     * @param type predefined or custom autoload operation type?
     */
    public RvTransientData(@NotNull final Path path,
                           @NotNull final RvSystemDef.SystemGroup type)
    {
        // A null type or null path throws NullPointerException before any field is set; the path
        // check carries the message "Transient requires a path".
        m_eType = Objects.requireNonNull(type);
        m_systemGroup = null;
        m_pathFull = Objects.requireNonNull(path, "Transient requires a path");
    }

    /***
     * Imports the transient file under the system group
     *
     * @return true if at least one group was created
     */
    public boolean load(RvProject project,
                        RvDEItemGroup rootGroup,
                        boolean bFireGroupModifiedEvent,
                        boolean bWriteTransientData,
                        @Nullable  RvTask task)
    {
        // Returns false without importing when the project, its DE or its group structure is
        // missing, or when the file does not exist on disk.
        if (this.getPathFull() == null || project == null) return false;

        RvDE de = project.getDE();
        if (de == null) return false;

        RvGroupStructure gs = project.getGroupStructure();
        if (gs == null) return false;

        final File f = this.getPathFull().toFile();
        if (!f.exists()) return false;

        Matrices.Mat4d mtxUserToProj = this.getMatUserToProj();
        RvAppState appState = RvAppState.getCurrent();
        RvImportOperation importer = new RvImportOperation(appState, f);
        // Requires a system group that has a structure node, because the imported groups are
        // attached under that node as their father.
        if (m_systemGroup == null) return false;
        RvGroupStructureNode fatherGroupNode = m_systemGroup.getGroupStructureNode();
        if (fatherGroupNode == null) return false;
        importer.setFatherGroupNode(fatherGroupNode);
        // The importer is set up to add groups to the DE without group-added events, without
        // storing them in the database, without wrapping them in a group named after the file, and
        // without registering this data with the project again. It is linked back to this object.
        importer.setFireEventGroupAdded(false);
        importer.setAddToDE(true);
        importer.setAddTransientDataToProject(false);
        importer.setRelatedTransientData(this);
        importer.setWriteTransientData(bWriteTransientData);
        importer.setStoreInDB(false);
        // Imported groups start hidden in all three views. The group-level override pass after
        // import can only switch views on.
        importer.setShowInViews(false, false, false);
        importer.setEmbedInFilenamedGroup(false);
        importer.setReadOnly(bReadOnly);
        importer.setOneSingleGroup(bOneSingleGroup);
        importer.setElementStatusFlag(m_statusFlag);
        importer.setHighestLevelGroup(rootGroup);
        importer.setTask(task);

        importer.setMatUserToProjMotor(mtxUserToProj);

        // "multiitem obj" is the format getFormatFromFilename returns for .obj files. Only in that
        // case does the importer get Boolean.TRUE as its additional parameter.
        if ("multiitem obj".equals(format))
        {
            importer.setAdditionnalParams(Boolean.TRUE);
        }

        RvDEItemGroup highestLevelGroup = null;
        // A LoadException is only logged, which leaves highestLevelGroup null and routes the flow
        // to the error-dialog branch. Other exceptions propagate to the caller.
        try {
            highestLevelGroup = importer.load();
        } catch (RvImportOperation.LoadException e) {
            Rvlog.logger.error("error loading file " + f);
        }

        boolean bSomethingWasDone = false;

        if (highestLevelGroup != null)
        {
            bSomethingWasDone = true; //there was at least one group created
            // The base index comes from the imported top group itself, so stored overrides keyed
            // relative to it land on that group (key 0) and on its descendants.
            long rootTransientIndex = RvDE.getGroupTransientIndex((int) highestLevelGroup.id());
            this.applyAndPropagateTransientGroupSettings(highestLevelGroup, rootTransientIndex);
        }
        else if (importer.getMessageMgr() != null && appState != null)
        {
            // error while loading => display info to user.
            String errorLogsStr = importer.getMessageMgr().getMessagesAsString(NotificationsUtil.MessType.ERROR.getKey());
            // The dialog appears only when the importer collected non-empty ERROR messages and an
            // application state exists.
            if (errorLogsStr != null && !errorLogsStr.equals(""))
                JOptionPane.showMessageDialog(appState.getApplicationFrame(), errorLogsStr);
        }

        // One STRUCTURE_MODIFIED event covers the whole import, and it is fired only when
        // something was imported and the caller asked for it.
        if (bSomethingWasDone && bFireGroupModifiedEvent)
        {
            //groups added / modified => event triggered
            gs.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, null, false, null);
        }
        // True as soon as a top-level group was created, whether or not any override matched.
        return bSomethingWasDone;
    }

    /***
     * Method that applies the transient group settings to the group hierarchy under the root group
     *
     */
    public void applyTransientGroupSettings()
    {
        // Does nothing before a root group is set.
        if (this.getRootGroup() == null) return;

        // Uses rootGroupId, not the root group's own id, as the base for the keys.
        this.applyAndPropagateTransientGroupSettings(this.getRootGroup(),
                RvDE.getGroupTransientIndex(rootGroupId));
    }

    /**
     * Recursive pass over the hierarchy. A group that is not transient stops the pass, and its
     * children are not visited.
     */
    private void applyAndPropagateTransientGroupSettings(RvDEItemGroup transientGroup,
                                                         long rootTransientIndex)
    {
        if (!RvDE.isTransient(transientGroup)) return;

        // Example: with a base index of 40, a group whose transient index is 43 looks up key 3.
        long localTransientIndex = RvDE.getGroupTransientIndex(transientGroup.id()) - rootTransientIndex;
        RvTransientGroupOverrides rec = this.m_customSettingsManager.get(localTransientIndex);
        if (rec != null)
        {
            //group overriden settings
            if (transientGroup.items() != null)
            {
                // Group-level flags only switch views on. A false flag leaves every item's current
                // state as it is.
                if (rec.isDrawnOnPovView || rec.isDrawnOnTopView || rec.isDrawnOn3DView)
                {
                    for (RvDEItem item : transientGroup.items())
                    {
                        if (rec.isDrawnOnPovView)
                            item.setDrawnOnPovView(true, false);
                        if (rec.isDrawnOnTopView)
                            item.setDrawnOnTopView(true, false);
                        if (rec.isDrawnOn3DView)
                            item.setDrawnOn3DView(true, false);
                    }
                }

                //item overriden settings
                if (rec.itemRecords != null && transientGroup.items() != null)
                {
                    // Items are scanned in list order. An item matches when its position equals
                    // the record's index (unless that index is -1) or when its name equals the
                    // record's name, and the first match ends the scan. So a name match at an
                    // earlier position wins over the index, and each record changes at most one
                    // item.
                    for (RvTransientItemRecord itemRec : rec.itemRecords)
                    {
                        final int nbItems = transientGroup.items().size();
                        for (int itemIndex = 0; itemIndex < nbItems; itemIndex++)
                        {
                            RvDEItem item = transientGroup.items().get(itemIndex);
                            // A failure on one item is logged and the scan continues with the next
                            // item.
                            try
                            {
                                boolean bYouTalkingToMe = false;

                                // Check by index
                                if (itemRec.itemIndex != -1 && itemRec.itemIndex == itemIndex)
                                    bYouTalkingToMe = true;
                                // or name
                                else if (item.getName() != null && itemRec.name != null
                                        && item.getName().equals(itemRec.name))
                                    bYouTalkingToMe = true;

                                if (bYouTalkingToMe)
                                {
                                    // Unlike the group-level pass, item records apply false values
                                    // as well, so they can hide an item the group shows.
                                    item.setDrawnOnPovView(itemRec.isDrawnOnPovView, false);
                                    item.setDrawnOn3DView(itemRec.isDrawnOn3DView, false);
                                    item.setDrawnOnTopView(itemRec.isDrawnOnTopView, false);
                                    item.setDisplayOverlayComments(itemRec.displayOverlayComments, false, false);
                                    item.setDisplayOverlayName(itemRec.displayOverlayName, false, false);
                                    item.instantiateOverlayCommentHandlerWithThisDescription_singleLine(itemRec.overlayCommentHandlerStr);
                                    break;
                                }
                            } catch (Exception e)
                            {
                                Rvlog.logger.error("Error while retrieving color for transient group: " + Rvlog.toString(e));
                            }
                        }
                    }
                }
            }

            // The colour is painted on the group and all its descendants. Children are visited
            // afterwards, so a descendant with its own coloured record ends with its own colour.
            if (rec.color != null && !RvColorSettings.isDefaultColor(rec.color))
            {
                transientGroup.forAllGroupsRecursiveIncludingMe(g -> g.setColor_DUM(rec.color));
            }
        }

        //propagate to children.
        transientGroup.forAllChildren(child -> applyAndPropagateTransientGroupSettings(child,rootTransientIndex));
    }

    /**
     * Compares the normalized paths, so "a/./b.msz" equals "a/b.msz". Normalizing does not make a
     * path absolute or resolve links, so a relative and an absolute form of the same file compare
     * unequal.
     */
    public boolean isSameSourceFile(@NotNull RvTransientData anotherTransientData)
    {
        //path equality
        final Path path1 = anotherTransientData.getPathFull(),
                   path2 = this.getPathFull();
        if (path1 == null || path2 == null)
        {
            return false;
        }
        else
        {
            return path1.normalize().equals(path2.normalize());
        }
    }

    /** Determine which format the autoload file belongs to.
     *
     * @param  path path to autoload file to check
     * @return the format (msb, msz, rvm, step, multiitem obj) or <code>null</code> if this file does not define a format,
     *         i.e., the format is determined later in the import fact.
     */
    @Nullable
    public static String getFormatFromFilename(final String path)
    {
        // The extension is lower-cased first, so "Model.OBJ" gives "multiitem obj". Unknown
        // extensions and names with no extension give null.
        String ext = FilenameUtils.getExtension(path).toLowerCase();
        return switch (ext)
                {
                    case "msb" -> "msb";
                    case "msz" -> "msz";
                    case "rvm" -> "rvm";
                    case "step" -> "step";
                    case "obj" -> "multiitem obj";
                    default -> null;
                };
    }

    /**
     * Prints a DATA line when bFileInfo is set and override lines when bCustomSettings is set, in
     * the layout chosen by transientVersionId. Nothing is written when the root group or its
     * structure node is missing.
     */
    public void write(final PrintWriter out,
                      final String transientVersionId,
                      boolean bFileInfo,
                      boolean bCustomSettings,
                      int dataIndex)
    {
        RvGroupStructureNode rootNode = this.getRootGroup() != null ? this.getRootGroup().getGroupStructureNode() : null;
        if (rootNode == null) return;

        switch (transientVersionId)
        {
            // Version 1.0 DATA fields, separated by " # ": path, format, system group id, the root
            // group's transient index, single-group flag, a literal 0, matrix flag, then the
            // matrix text when a matrix is set.
            case "1.0" -> {
                if (bFileInfo) {
                    StringBuilder info = new StringBuilder();
                    info.append("DATA:: " + this.getPathFull()
                            + " # " + this.format + " # "
                            + this.getSystemGroupID() + " # "
                            + RvDE.getGroupTransientIndex((int) this.getRootGroup().id())
                            + " # " + (this.bOneSingleGroup ? 1 : 0) + " # 0 # "
                            + (this.getMatUserToProj() != null ? 1 : 0));
                    //Check that the matUserToProjMotor has been set
                    if (this.getMatUserToProj() != null)
                    {
                        String str = RvMatrixTransformation.getStringMatrix(this.getMatUserToProj());
                        info.append(" # " + (str != null ? str : ""));
                    }
                    out.println(info);
                }

                // One GROUP line is written per group in the structure, root included, when any
                // view flag is on or its colour differs from its parent's. The root has no parent,
                // so only its flags count. Version 1.0 writes no ITEM lines, and readItemRecord
                // returns nothing for that version.
                if (bCustomSettings)
                {
                    rootNode.forAllGroupsRecursiveIncludingMe(g -> {
                        int isDrawnOnPovView = g.isDrawnOnPovView() ? 1 : 0, isDrawnOn3DView = g.isDrawnOn3DView() ? 1 : 0, isDrawnOnTopView = g.isDrawnOnTopView() ? 1 : 0;

                        long rootTransientIndex = RvDE.getGroupTransientIndex(rootGroupId);
                        long localTransientIndex = RvDE.getGroupTransientIndex(g.id()) - rootTransientIndex;

                        Color col = g.color();
                        boolean bColorIsDifferent = false;
                        if (g.getParent() != null && g.getParent().color().getRGB() != col.getRGB())
                            bColorIsDifferent = true;

                        if (isDrawnOnPovView != 0 || isDrawnOn3DView != 0
                                || isDrawnOnTopView != 0 || bColorIsDifferent)
                            out.println("GROUP::" + (dataIndex) + " " + localTransientIndex + " " + isDrawnOnPovView + " "
                                    + isDrawnOn3DView + " " + isDrawnOnTopView + " " + g.color().getRed() + " "
                                    + g.color().getGreen() + " " + g.color().getBlue());
                    });
                }
            }
            // The default DATA layout matches the 1.0 one without the root transient-index field.
            default -> {
                if (bFileInfo) {
                    Rvlog.logger.info("Writing transient data : " + this.getPathFull());
                    StringBuilder info = new StringBuilder();
                    info.append("DATA:: " + this.getPathFull()
                            + " # " + this.format + " # "
                            + this.getSystemGroupID()
                            + " # " + (this.bOneSingleGroup ? 1 : 0) + " # 0 # "
                            + (this.getMatUserToProj() != null ? 1 : 0));
                    //Check that the matUserToProjMotor has been set
                    if (this.getMatUserToProj() != null)
                    {
                        String str = RvMatrixTransformation.getStringMatrix(this.getMatUserToProj());
                        info.append(" # " + (str != null ? str : ""));
                    }
                    out.println(info);
                }

                // Override lines are written only with a valid dataIndex; -1 suppresses them even
                // when bCustomSettings is set.
                if (bCustomSettings && dataIndex != -1)
                {
                    rootNode.forAllGroupsRecursiveIncludingMe(g -> {
                        int isDrawnOnPovView = g.isDrawnOnPovView() ? 1 : 0, isDrawnOn3DView = g.isDrawnOn3DView() ? 1 : 0, isDrawnOnTopView = g.isDrawnOnTopView() ? 1 : 0;

                        long rootTransientIndex = RvDE.getGroupTransientIndex(rootGroupId);
                        long localTransientIndex = RvDE.getGroupTransientIndex(g.id()) - rootTransientIndex;

                        Color col = g.color();
                        boolean bColorIsDifferent = false;
                        if (g.getParent() != null && g.getParent().color().getRGB() != col.getRGB())
                            bColorIsDifferent = true;

                        if (isDrawnOnPovView != 0 || isDrawnOn3DView != 0
                                || isDrawnOnTopView != 0 || bColorIsDifferent)
                        {
                            // Space-separated fields: dataIndex, local index, pov, 3D and top
                            // flags as 0 or 1, then red, green and blue. Example: "GROUP::0 3 1 0
                            // 0 255 0 0". readGroupRecord reads lines in this layout back.
                            out.println("GROUP::" + (dataIndex) + " " + localTransientIndex + " " + isDrawnOnPovView + " "
                                    + isDrawnOn3DView + " " + isDrawnOnTopView + " " + col.getRed() + " "
                                    + col.getGreen() + " " + col.getBlue());   //** SEPARATORS => SPACE
                        }
                        // A mutable counter lets the lambda count items. It advances for every
                        // item, written or not, so the written index is the item's position in
                        // forAllItems' visiting order.
                        RvMutable.Int itemIndex = new RvMutable.Int(0);

                        g.forAllItems(item -> {
                            int itemIsDranwOnPovView = (item.isDrawnOnPovView() ? 1 : 0), itemIsDranwOn3DView = (item.isDrawnOn3DView() ? 1 : 0), itemIsDranwOnTopView = (item.isDrawnOnTopView() ? 1 : 0), itemDisplayOverlayComments = (item.isCommentOverlayShown() ? 1 : 0), itemDisplayOverlayName = (item.isNameOverlayShown() ? 1 : 0);

                            // An item gets a line when any of its view flags differs from its
                            // group's or when it shows a comment or name overlay.
                            if (itemIsDranwOnPovView != isDrawnOnPovView || itemIsDranwOn3DView != isDrawnOn3DView
                                    || itemIsDranwOnTopView != isDrawnOnTopView || itemDisplayOverlayComments == 1 || itemDisplayOverlayName == 1)
                            {
                                // Ten "/#/"-separated fields: dataIndex, local group index, name,
                                // pov, 3D, top, comment overlay, name overlay, handler description
                                // and item index. readItemRecord reads fields 1 to 9 by these
                                // positions.
                                String itemInfoStr = "ITEM::" + (dataIndex) + ("/#/") + localTransientIndex
                                        + ("/#/") + item.getName() + ("/#/")
                                        + itemIsDranwOnPovView + ("/#/") + itemIsDranwOn3DView + ("/#/") + itemIsDranwOnTopView;
                                itemInfoStr += ("/#/") + itemDisplayOverlayComments + ("/#/") + itemDisplayOverlayName;

                                boolean   bDisplayOverlay                         = item.isCommentOverlayShown() || item.isNameOverlayShown();
                                // The handler description is written only when an overlay is shown
                                // and a handler exists. Otherwise an empty field keeps the later
                                // positions fixed, and split keeps that empty field because it is
                                // not trailing.
                                if (bDisplayOverlay && item.overlayCommentHandler() != null)
                                    itemInfoStr += ("/#/") + item.overlayCommentHandler().getMyDescription_singleLine();
                                else
                                    itemInfoStr += ("/#/");

                                itemInfoStr += ("/#/") + itemIndex.get();
                                out.println(itemInfoStr);
                            }

                            itemIndex.increment();
                        });
                    });
                }
            }
        }
    }

    /***
     * compile the transient data groups to keep track of that
     */
    public void compile()
    {
        // Rebuilds the override map from the current state of the hierarchy. The map is emptied
        // first, so stale records never survive; without a root node it stays empty and m_compiled
        // stays false.
        m_compiled = false;
        this.removeAllCustomSettings();

        RvGroupStructureNode rootNode = this.getRootGroup() != null ? this.getRootGroup().getGroupStructureNode() : null;
        if (rootNode == null) return;

        rootNode.forAllGroupsRecursiveIncludingMe(g -> {
            // Key computed the same way write computes it, so compiled records and written lines
            // agree on keys.
            long rootTransientIndex = RvDE.getGroupTransientIndex(rootGroupId);
            long localTransientIndex = RvDE.getGroupTransientIndex(g.id()) - rootTransientIndex;

            Color col = g.color();
            boolean bColorIsDifferent = false;
            if (g.getParent() != null && g.getParent().color().getRGB() != col.getRGB())
                bColorIsDifferent = true;

            //transient group creation
            RvTransientGroupOverrides[] groupRecPtr = new RvTransientGroupOverrides[1];
            // A one-slot array lets the item lambda below create the group record on demand and
            // share it with this outer lambda.
            groupRecPtr[0] = null;
            // A group record is created up front when the group shows in any view or its colour
            // differs from its parent's.
            if (g.isDrawnOnPovView() || g.isDrawnOn3DView() || g.isDrawnOnTopView() || bColorIsDifferent)
            {
                RvTransientGroupOverrides groupRec = groupRecPtr[0] = new RvTransientGroupOverrides();
                groupRec.localTransientIndex = localTransientIndex;
                groupRec.isDrawnOnPovView = g.isDrawnOnPovView();
                groupRec.isDrawnOn3DView = g.isDrawnOn3DView();
                groupRec.isDrawnOnTopView = g.isDrawnOnTopView();
                groupRec.color = new Color(col.getRGB());
                m_customSettingsManager.put(groupRec.localTransientIndex, groupRec);
            }

            RvMutable.Int itemIndex = new RvMutable.Int(0);
            g.forAllItems(item -> {
                // An item is recorded when it differs from its group in any view or shows an
                // overlay. If the group had no record yet, one is made with the group's current
                // values so the item record has somewhere to go.
                if (item.isDrawnOnPovView() != g.isDrawnOnPovView() || item.isDrawnOn3DView() != g.isDrawnOn3DView()
                        || item.isDrawnOnTopView() != g.isDrawnOnTopView() || item.isCommentOverlayShown() || item.isNameOverlayShown())
                {

                    if (groupRecPtr[0] == null)
                    {
                        RvTransientGroupOverrides groupRec = groupRecPtr[0] = new RvTransientGroupOverrides();
                        groupRec.localTransientIndex = localTransientIndex;
                        groupRec.isDrawnOnPovView = g.isDrawnOnPovView();
                        groupRec.isDrawnOn3DView = g.isDrawnOn3DView();
                        groupRec.isDrawnOnTopView = g.isDrawnOnTopView();
                        groupRec.color = new Color(col.getRGB());
                        m_customSettingsManager.put(groupRec.localTransientIndex, groupRec);
                    }

                    //add it to the item record
                    RvTransientItemRecord itemRec = new RvTransientItemRecord();
                    RvTransientGroupOverrides groupRec = groupRecPtr[0];

                    itemRec.groupLocalTransientIndex = localTransientIndex;
                    // Both the position and the name are stored, because the apply pass matches an
                    // item by either.
                    itemRec.itemIndex = itemIndex.get();
                    itemRec.name = item.name();
                    itemRec.isDrawnOnPovView = item.isDrawnOnPovView();
                    itemRec.isDrawnOn3DView = item.isDrawnOn3DView();
                    itemRec.isDrawnOnTopView = item.isDrawnOnTopView();

                    itemRec.displayOverlayComments = item.isCommentOverlayShown();
                    itemRec.displayOverlayName = item.isNameOverlayShown();
                    itemRec.overlayCommentsStr = item.comments();
                    itemRec.overlayNameStr = item.name();

                    // Stores null when the item has no overlay handler.
                    itemRec.overlayCommentHandlerStr = item.overlayCommentHandler() != null ? item.overlayCommentHandler().getMyDescription_singleLine() : null;
                    if (groupRec.itemRecords == null)
                        groupRec.itemRecords = new ArrayList<>();
                    groupRec.itemRecords.add(itemRec);
                }

                itemIndex.increment();
            });
        });
        // Set only after every group has been visited.
        m_compiled = true;
    }

    /**
     * Drops the raw buffer and every stored override.
     */
    public void clear() {
        setRootGroup(null);
        //Clear all data
        buffer = null;

        if (m_customSettingsManager != null)
            m_customSettingsManager.clear();
    }

    public void removeAllCustomSettings()
    {
        m_customSettingsManager.clear();
    }

    /**
     * The caller must already have checked that the line contains "::". Field 0 (the data index)
     * is skipped here. A flag is true only when its number equals 1. A non-numeric field throws
     * NumberFormatException, and a colour value outside 0 to 255 makes the Color constructor throw
     * IllegalArgumentException.
     */
    private static RvTransientGroupOverrides readGroupRecord(final String line)
    {
        //e.g. GROUP::<dataIndex> <localIndex> <pov> <3d> <top> <r> <g> <b>
        final String[] parts = line.split("::");
        final String tag = parts[0].trim();
        if (!("GROUP".equals(tag)))
            return null;

        final String dataStr = parts[1].trim();
        final String[] parts2 = dataStr.split(" ");

        int localTransientIndex = Integer.parseInt(parts2[1].trim());

        int isDrawnOnPovView = Integer.parseInt(parts2[2].trim());
        int isDrawnOn3DView = Integer.parseInt(parts2[3].trim());
        int isDrawnOnTopView = Integer.parseInt(parts2[4].trim());
        int r = Integer.parseInt(parts2[5].trim());
        int g = Integer.parseInt(parts2[6].trim());
        int b = Integer.parseInt(parts2[7].trim());

        RvTransientGroupOverrides rec = new RvTransientGroupOverrides();

        rec.localTransientIndex = localTransientIndex;
        rec.isDrawnOnPovView = isDrawnOnPovView == 1;
        rec.isDrawnOn3DView = isDrawnOn3DView == 1;
        rec.isDrawnOnTopView = isDrawnOnTopView == 1;
        rec.color = new Color(r, g, b);

        return rec;
    }

    /**
     * Stores the record under its local index. Any record already stored under that key is
     * replaced, including the item records attached to it.
     */
    public void addGroupRecord(RvTransientGroupOverrides rec)
    {
        m_customSettingsManager.put(rec.localTransientIndex,rec);
    }

    /**
     * Returns null for empty lines, lines without "::" and non-GROUP tags. Otherwise the first
     * number selects the target in transientDataList; for example "GROUP::1 ..." targets element
     * 1, and an index out of range returns null.
     */
    public static RvTransientGroupOverrides addGroupRecord(final String line, String versionTag, List<RvTransientData> transientDataList)
    {
        if (RvUtil.isNullOrEmpty(line))
            return null;
        if (!line.contains("::"))
            return null;
        String[] parts = line.split("::");
        String tag = parts[0].trim();
        if (!("GROUP".equals(tag)))
            return null;

        String dataStr = parts[1].trim();
        String[] parts2 = dataStr.split(" ");

        int fileIndex = Integer.parseInt(parts2[0].trim());
        RvTransientData concernedData = fileIndex >= 0 && fileIndex < transientDataList.size()
                ? transientDataList.get(fileIndex) : null;
        if (concernedData == null)
            return null;
        else
        {
            RvTransientGroupOverrides rec = readGroupRecord(line);
            if (rec == null)
                return null;
            //else add it, and return it..
            concernedData.addGroupRecord(rec);
            return rec;
        }
    }

    /**
     * Parses an ITEM line into a record without attaching it anywhere. Tag "1.0" always yields
     * null. Other tags read the "/#/" fields; field 0 (the data index) is ignored here.
     */
    private static RvTransientItemRecord readItemRecord(final String line, final String versionTag)
    {
        if (RvUtil.isNullOrEmpty(line)) return null;

        if (!line.contains("::")) return null;

        final String[] parts = line.split("::");
        final String tag = parts[0].trim();
        if (!("ITEM".equals(tag))) return null;

        final String dataStr = parts[1].trim();
        RvTransientItemRecord itemRec;

        switch (versionTag.trim().toLowerCase())
        {
            case "1.0" -> {
                return itemRec = null;
            }
            default -> {
                try
                {
                    final String[] parts2 = dataStr.split("/#/");

                    itemRec = new RvTransientItemRecord();
                    itemRec.groupLocalTransientIndex = Integer.parseInt(parts2[1].trim());
                    itemRec.name = parts2[2].trim();
                    itemRec.isDrawnOnPovView = Integer.parseInt(parts2[3].trim()) == 1;
                    itemRec.isDrawnOn3DView = Integer.parseInt(parts2[4].trim()) == 1;
                    itemRec.isDrawnOnTopView = Integer.parseInt(parts2[5].trim()) == 1;

                    // Lines of only six fields are accepted and leave the overlay fields at their
                    // defaults. The item index is read only when a tenth field exists; otherwise
                    // the record keeps its default index.
                    if (parts2.length > 6)
                    {
                        itemRec.displayOverlayComments = Integer.parseInt(parts2[6].trim()) == 1;
                        itemRec.displayOverlayName = Integer.parseInt(parts2[7].trim()) == 1;
                        itemRec.overlayCommentHandlerStr = parts2[8].trim();

                        if (parts2.length > 9) itemRec.itemIndex = Integer.parseInt(parts2[9].trim());
                    }
                    return itemRec;
                }
                catch (NumberFormatException e)
                {
                    Rvlog.logger.error("error in readItemRecord");
                    Rvlog.logger.error(Rvlog.toString(e));
                    return null;
                }
            }
        }
    }
    /**
     * When no group record exists for the item's group, a placeholder with all views off and no
     * colour is created. The apply pass then changes nothing at group level and only the item
     * records act.
     */
    public void addItemRecord(RvTransientItemRecord itemRec)
    {   //do we have any group override??
        RvTransientGroupOverrides groupRec = m_customSettingsManager.get(itemRec.groupLocalTransientIndex);
        if (groupRec == null)
        {
            groupRec = new RvTransientGroupOverrides();
            groupRec.localTransientIndex = itemRec.groupLocalTransientIndex;
            groupRec.isDrawnOnPovView = false;
            groupRec.isDrawnOn3DView = false;
            groupRec.isDrawnOnTopView = false;
            groupRec.color = null;
            m_customSettingsManager.put(groupRec.localTransientIndex, groupRec);
        }

        if (groupRec.itemRecords == null)
            groupRec.itemRecords = new ArrayList<>();

        //add it to the item record
        groupRec.itemRecords.add(itemRec);
    }

    /**
     * The first "/#/" field picks the target in transientDataList, with null returned when it is
     * out of range. readItemRecord then parses the whole line again, and the record is attached
     * only if parsing succeeds.
     */
    public static RvTransientItemRecord addItemRecord(final String line, final String versionTag, List<RvTransientData> transientDataList)
    {
        String[] parts = line.split("::");
        String tag = parts[0].trim();
        if (!("ITEM".equals(tag))) return null;

        final String dataStr = parts[1].trim();
        RvTransientItemRecord itemRec = null;
        String[] parts2 = dataStr.split("/#/");

        int fileIndex = Integer.parseInt(parts2[0].trim());
        final RvTransientData concernedData = fileIndex >= 0 && fileIndex < transientDataList.size()
                ? transientDataList.get(fileIndex) : null;

        if (concernedData == null) return null;
        else
        {
            {
                itemRec = readItemRecord(line, versionTag);
                if (itemRec == null) return null;
                //add it to the item record
                concernedData.addItemRecord(itemRec);
                return itemRec;
            }
        }
    }

    /**
     * Streams only the three read-only properties in m_properties.
     */
    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.of(m_properties);
    }

    @Override
    public String contextDependentType() {
        return type();
    }

    /**
     * Constant type name, also returned by contextDependentType.
     */
    public String type()
    {
        return "TransientData";
    }

    /**
     * Prefers the root group's name and falls back to the file name before a root group exists.
     */
    public String getName()
    {
        if (this.getRootGroup() != null) return this.getRootGroup().name();

        return this.getPathFull() != null ? this.getPathFull().getFileName().toString() : null;
    }

    /**
     * Name-based lookup used by the property and display layers. Unknown names return "", as do
     * getAttribute and getAttributeString with no parameters; with parameters those two forward
     * them to another invoke call.
     */
    @Override
    public Object invoke(String name, String... params) {
        switch (name) {
            case "type":
                return this.type();
            case "contextDependentType":
                return this.contextDependentType();
            case "isDisplayedIn3DViewStr":
                return this.isDisplayedIn3DViewStr();
            case "isDisplayedInPovViewStr":
                return this.isDisplayedInPovViewStr();
            case "isDisplayedInTopViewStr":
                return this.isDisplayedInTopViewStr();
            //other
            case "getAttribute":
            case "getAttributeString":
                if (params.length > 0) return this.invoke(params);
                else return "";
            case "filename":
                if (this.getPathFull() == null) return "";
                return this.getPathFull().toFile().getAbsolutePath();
            case "userName":
                return this.getName();
            case "versionId":
                return this.versionId;
            case "internalFormat":
                return this.internalFormat;
            case "format":
                return this.format;
            case "readOnly":
                return this.bReadOnly;
            case "dateCreationString":
                return this.getStringMetadata("dateCreation");
            case "dateLastModifiedString":
                return this.getStringMetadata("dateLastModified");
            case "comments":
                return this.getStringMetadata("comments");
            //special 
            case "autoload":
                // True only when this data was built with the AutoloadFiles type.
                if (this.m_eType == RvSystemDef.SystemGroup.AutoloadFiles) return true;
                else return false;
            case "getTranslatedName":
            case "getName":
            case "name":
                return this.getName();
            // With a key, returns that metadata entry; with none, returns the type name.
            case "getStringMetadata": {
                if (params.length > 0)
                    return this.getStringMetadata(params[0]);
                else
                    return this.type();
            }
            default:
                break;
        }
        return "";
    }

    /**
     * Returns "" when no metadata set is attached.
     */
    public String getStringMetadata(String key)
    {
        return this.metadataSet == null ? "" : this.metadataSet.getStringMetadata(key);
    }

    /**
     * Same null fallback as getStringMetadata, but returns the raw metadata object.
     */
    public Object getMetadata(String key)
    {
        return this.metadataSet == null ? "" : this.metadataSet.getMetadata(key);
    }

    /**
     * Text form of the root group's 3D flag, and "false" when no root group is set. The two
     * methods below follow the same rule for the top and point-of-view flags.
     */
    public String isDisplayedIn3DViewStr()
    {
        return this.getRootGroup() != null && this.getRootGroup().isDrawnOn3DView() ? "true" : "false";
    }

    public String isDisplayedInTopViewStr()
    {
        return this.getRootGroup() != null && this.getRootGroup().isDrawnOnTopView() ? "true" : "false";
    }

    public String isDisplayedInPovViewStr()
    {
        return this.getRootGroup() != null && this.getRootGroup().isDrawnOnPovView() ? "true" : "false";
    }

    /**
     * Without a root group the menu is empty. Otherwise it lists view toggles, reload, behaviour
     * type and, in editor mode only, delete, in that order.
     */
    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
    {
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();

        if (m_groupRoot != null)
        {
            ContextualMenuHelper.addEntriesGroupView360(contextualMenuItems, m_groupRoot);
            ContextualMenuHelper.addEntriesGroupView2D(contextualMenuItems, m_groupRoot);
            ContextualMenuHelper.addEntriesGroupView3D(contextualMenuItems, m_groupRoot);

            this.addEntryReloadTransient(contextualMenuItems, this.getProject());

            ContextualMenuHelper.addEntriesGroupChangeBehaviorType(contextualMenuItems, m_groupRoot);

            // entry to delete the autoload file
            this.addEntryDelAutoLoad(contextualMenuItems, this.getProject());

        }

        return contextualMenuItems;
    }

    /**
     * The entry is added only in editor mode. Its action asks for OK or Cancel, and on OK it runs
     * the manager's delete inside a progress notification that is finished afterwards.
     */
    private void addEntryDelAutoLoad(List<IRvMenuItem> contextualMenuItems, RvProject proj)
    {
        // If we are not in editormode we do not add functions to modify the Autoload.msz file
        if (!RvAppState.getCurrent().getEditorMode()) return;

        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.deleteAutoload");
        Runnable action = () -> {
            int result = JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(),
                    RvTranslation.getString("RvAppState.ttc.deleteAutoload"),
                    "Delete AutoLoad?",
                    JOptionPane.OK_CANCEL_OPTION);

            if (result != JOptionPane.OK_OPTION) return;

            IRvNotifProgress notif = (IRvNotifProgress) RvAppState.getCurrent()
                    .getNotificationManager().createAndAddNotification(
                            RvTranslation.getString("RvAppState.ttc.inProgress"),
                            0);
            notif.setTitle(itemText.toString());

            RvTransientDataManager man = proj.getTransientDataManager();
            man.delete(this, notif);

            notif.finish();
        };

        RvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/pouby.png", action);
        contextualMenuItems.add(menuItem);
    }

    public void addEntryReloadTransient(@NotNull List<IRvMenuItem> contextualMenuItems,
                                        @NotNull RvProject proj)
    {
        RvTranslation translation = new RvTranslation("ContextualMenuManager.ttc.reloadTransient");
        m_groupRoot.getSystemGroupId();

        // The project is captured when the menu is built, and reload runs only when the entry is
        // picked.
        final Runnable methodToCall = () -> reload(proj, translation);
        final RvMenuItem menuItem = new RvMenuItem(translation, false, "icons/contextmenu/refresh.png", methodToCall);
        contextualMenuItems.add(menuItem);
    }

    /*
     * Reloads autoloaded element
     */
    private void reload(RvProject         proj,
                        RvTranslation itemText)
    {
        // Shows a started progress notification naming the root group, lets the project's manager
        // reload this data, then adds a success or failure message and finishes the notification.
        IRvNotifProgress notif = (IRvNotifProgress) RvAppState.getCurrent().getNotificationManager()
                .createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
        notif.start();
        notif.setTitle(itemText.toString());


        notif.addInfo(RvTranslation.getString("ContextualMenuManager.ttc.reloadTransient.action", this.m_groupRoot.name()));

        RvTransientDataManager man = proj.getTransientDataManager();
        boolean bReloadSuccess = man.reload(this, notif);

        notif.addInfo(RvTranslation
                .getString(bReloadSuccess ? "ContextualMenuManager.ttc.reloadTransient.success" : "ContextualMenuManager.ttc.reloadTransient.failed"));
        notif.finish();
    }

    /**
     * Returns true even when no root group exists and nothing changed. The Pov and Top setters
     * below follow the same rule.
     */
    private boolean setShownIn3D(Boolean b) {
        if (this.getRootGroup() != null)
            this.getRootGroup().setDrawnOn3DView(b, true);
        return true;
    }

    /**
     * False when no root group is set. The Pov and Top getters below follow the same rule.
     */
    private Boolean isShownIn3D() {
        if (this.getRootGroup() != null && this.getRootGroup().isDrawnOn3DView())
        {
            return true;
        } else {
            return false;
        }
    }

    private Boolean isShownInPov() {
        if (this.getRootGroup() != null && this.getRootGroup().isDrawnOnPovView())
        {
            return true;
        } else {
            return false;
        }
    }

    private boolean setShownInPov(Boolean b) {
        if (this.getRootGroup() != null)
            this.getRootGroup().setDrawnOnPovView(b, true);
        return true;
    }

    private Boolean isShownInTop() {
        if (this.getRootGroup() != null && this.getRootGroup().isDrawnOnTopView())
        {
            return true;
        } else {
            return false;
        }
    }

    private boolean setShownInTop(Boolean b) {
        if (this.getRootGroup() != null)
            this.getRootGroup().setDrawnOnTopView(b, true);
        return true;
    }

    /**
     * The TYPE_MS base property always gives the translated autoload label, whatever m_eType
     * holds; every other property goes to the interface default.
     */
    @Override
    public Object getValue(IProperty prop) {
        if (prop instanceof RvDEBase.BaseProperty){
            if (prop == RvDEBase.BaseProperty.TYPE_MS) return RvTranslation.getString("RvSystem.groups.autoloadFiles");
        }
        return IPayload.super.getValue(prop);
    }

    @Override
    public String toString(){
        // Prints the type followed by the full path.
        return "Type=" + m_eType + ": " + m_pathFull;
    }

    /**
     * Only stores the object and does not register it with the subscriptions manager, unlike
     * getOrCreateSubscription.
     */
    public void setSubscription(@Nullable SubscriptionObject subObj) {
        m_subscription = subObj;
    }

    @Nullable
    public SubscriptionObject getSubscription() {
        return m_subscription;
    }

    /**
     * Creates the subscription on first call and registers it with the manager when one exists;
     * later calls return the same object. When no manager exists the object is still created and
     * kept, but stays unregistered.
     */
    public SubscriptionObject getOrCreateSubscription() {
        if (m_subscription == null) {
            m_subscription = new SubscriptionObject(this);
            final SubscriptionsManager subManager =  RvAppState.getCurrent().getSubscriptionMan();
            if (subManager != null) subManager.addObject(m_subscription);
        }
        return m_subscription;
    }
}
