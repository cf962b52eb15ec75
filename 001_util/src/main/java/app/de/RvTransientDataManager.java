/*
 * Keeps a registry of transient data entries (autoloads, imports and subscriptions) for one
 * project, keyed by full path in a sorted map, and offers counting, lookup, registration and
 * replacement over it. Entries are read back from a "::"-tagged text file, where a VERSION line
 * selects the DATA field layout. The non-autoload entries are written back in two indexed passes.
 * The manager also serves as a UI payload: read-only properties, view-visibility properties,
 * context menu entries that act on the main project's AutoloadFiles group, and a tree node listing
 * the autoloads. Parsing, publishing and folder expansion all go through
 * getOrCreateRegisteredData, so a path already in the registry reuses its existing entry.
 */
package app.de;

import app.IPayload;
import app.RvNode;
import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import io.files.RvExportOperation;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;
import notifications.NullNotification;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.CollaborativeSystemManager;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;

import tasks.RvTask;

import tuples.Matrices;

import util.RvSystemDef;
import util.RvSystemDef.SystemGroup;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * this class contains all the aspect regarding TRANSIENT data (autoloads, imports and subscriptions), mapped by their
 * full path.
 */
public class RvTransientDataManager implements IPayload
{
    // Configuration
    public static final String   AUTOLOADS_CONF = "Autoloads.conf";
    public static final String   DEFAULT_NAME   = "REFERENCES";

    /**
     * Folder name compared case-insensitively with a DATA path's parent folder while parsing, and
     * used as the name of the default autoload folder created under the project data path.
     */
    public static final String   AUTOLOADS      = "AUTOLOADS";

    /**
     * Comes from the current application state, not from m_project, so it follows whichever state
     * is current at call time.
     */
    @NotNull
    private SubscriptionsManager getSubscriptionMan()
    {
        return RvAppState.getCurrent().getSubscriptionMan();
    }

    // -------------------------------------------------------------------------
    // tools / iterates on all autoloads
    // -------------------------------------------------------------------------

    @Deprecated
    public Collection<RvTransientData> getAllTransients()
    {
        // TreeMap.values() is a live view, so later registrations and removals show through the
        // returned collection.
        return m_mapTransientFiles.values();
    }

    /**
     * A null group makes the two-argument overload visit every registered entry.
     */
    public void forEach(Consumer<RvTransientData> c)
    {
        forEach(null, c);
    }

    /**
     * Entries are visited in the TreeMap's path order. The consumer must not register or
     * unregister entries while the loop runs, because the map's iterator fails fast with
     * ConcurrentModificationException.
     */
    public void forEach(@Nullable RvSystemDef.SystemGroup eType, @NotNull Consumer<RvTransientData> c)
    {

        for (RvTransientData t : m_mapTransientFiles.values())
        {
            // A null group visits every entry. Otherwise only entries of the requested type are
            // visited.
            if (eType == null || t.getType() == eType)
            {
                c.accept(t);
            }
        }
    }

    /** @return The number of registered transient data. */
    public int getNumTransients()
    {
        return m_mapTransientFiles.size();
    }

    /**
     * 
     * @return The number of registered transient data of the given type.
     */
    public int getNumTransients(RvSystemDef.SystemGroup eType)
    {
        // Counts through forEach, so a null type counts every entry. A count for AutoloadFiles
        // counts only the autoload entries.
        if (m_project == null)
        {
            return 0;
        }
        // The lambda cannot reassign a local int, so a mutable holder carries the running count.
        AtomicInteger i = new AtomicInteger();
        forEach(eType, data -> i.getAndIncrement());
        return i.get();
    }

    public int getNbAutoloadTransientData()
    {
        return getNumTransients(SystemGroup.AutoloadFiles);
    }

    /**
     * Sums getNbTriangles over the autoload entries only, casting each value to int before adding
     * it.
     */
    public long getNbAutoloadTriangles()
    {
        if (m_project == null)
        {
            return 0;
        }
        AtomicInteger nbTri = new AtomicInteger();
        forEach(SystemGroup.AutoloadFiles, data -> nbTri.getAndAdd((int) data.getNbTriangles()));
        return nbTri.get();
    }

    // -------------------------------------------------------------------------
    // properties
    // -------------------------------------------------------------------------

    public final IProperty   draw3DProperty   = IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, "drawIn3DView",
            RvTransientDataManager::isShownIn3D, RvTransientDataManager::setShownIn3D, RvTransientDataManager::transientDataAvailable);

    /**
     * Like draw3DProperty above, this property and the POV one read and write the main project's
     * AutoloadFiles group. They are enabled only while at least one autoload entry is registered.
     * These public fields are not part of m_properties, so getAllPropertiesStream does not return
     * them.
     */
    public final IProperty   drawTopProperty  = IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, "drawInTopView",
            RvTransientDataManager::isShownInTop, RvTransientDataManager::setShownInTop, RvTransientDataManager::transientDataAvailable);

    public final IProperty   drawPovProperty  = IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, "drawInPovView",
            RvTransientDataManager::isShownInPov, RvTransientDataManager::setShownInPov, RvTransientDataManager::transientDataAvailable);

    /**
     * The three read-only properties returned by getAllPropertiesStream: the project name, the
     * number of autoload entries and their summed triangle count.
     */
    private IProperty[] m_properties = new IProperty[]
                            {
            IRvPropertyProvider.createSimpleReadOnly(TypeField.STRING, "NAME",    RvTransientDataManager::getName),

            IRvPropertyProvider.createSimpleReadOnly(TypeField.INTEGER, "NB_TRANSIENT_FILES",    RvTransientDataManager::getNbAutoloadTransientData),

            IRvPropertyProvider.createSimpleReadOnly(TypeField.INTEGER, "NB_TRIANGLES",    RvTransientDataManager::getNbAutoloadTriangles),
                            };

    /**
     * Works on the main project from the project manager, not on m_project. It changes the 3D flag
     * only when that project has an AutoloadFiles group with items somewhere below it. It returns
     * true in every case.
     */
    private boolean setShownIn3D(Boolean b)
    {
        IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
        
        if (mainProject != null)
        {
            RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);

            if (group != null)
            {
                if(group.hasItemsRecursive())
                {
                    group.setDrawnOn3DView(!group.isDrawnOn3DView(), true);
                }
            }
        }

        return true;
    }

    /**
     * Ties the three view properties' editability to the autoload count. For example, with zero
     * autoload entries they are DISABLED, and with one or more they are ENABLED.
     */
    private IProperty.EditableState transientDataAvailable()
    {
        return getNbAutoloadTransientData() > 0 ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
    }

    /**
     * Passes false to RvAppState.ifCurrent as the fallback value for the overload below.
     */
    private Boolean isShownIn3D()
    {
        return RvAppState.ifCurrent(this::isShownIn3D, false);
    }

    /**
     * Returns false unless the main project has an existing AutoloadFiles group that holds items
     * somewhere below it. Only then is the group's own 3D flag reported.
     */
    private boolean isShownIn3D(@NotNull RvAppState appState)
    {
        IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
        
        if (mainProject != null)
        {
            RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);

            if (group != null)
            {
                if(group.hasItemsRecursive())
                {
                    return group.isDrawnOn3DView();
                }
            }
        }

        return false;
    }

    private Boolean isShownInPov()
    {
        return RvAppState.ifCurrent(this::isShownInPov, false);
    }

    /**
     * Same guards as the 3D getter: no main project, no AutoloadFiles group, or an empty group all
     * yield false.
     */
    private boolean isShownInPov(@NotNull RvAppState appState)
    {
        IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();

        if (mainProject != null)
        {
            RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);

            if (group != null)
            {
                if(group.hasItemsRecursive())
                {
                    return group.isDrawnOnPovView();
                }
            }
        }
        
        return false;
    }
    
    /**
     * Changes the POV flag under the same guards as setShownIn3D, and also returns true in every
     * case.
     */
    private boolean setShownInPov(Boolean b)
    {
        IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();

        if (mainProject != null)
        {
            RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);

            if (group != null)
            {
                if(group.hasItemsRecursive())
                {
                    group.setDrawnOnPovView(!group.isDrawnOnPovView(), true);
                }
            }
        }

        return true;
    }
    
    /**
     * Unlike the 3D and POV getters, this one reads the group directly instead of going through
     * RvAppState.ifCurrent. The guards and the false result are the same.
     */
    private Boolean isShownInTop()
    {
        IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
        
        if (mainProject != null)
        {
            RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);

            if(group != null)
            {
                if (group.hasItemsRecursive())
                {
                    return group.isDrawnOnTopView();
                }
            }
        }

        return false;
    }
    
    /**
     * Changes the top-view flag under the same guards as the other setters. It returns true in
     * every case.
     */
    private boolean setShownInTop(Boolean b)
    {
        IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
        
        if (mainProject != null)
        {
            RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
    
            if(group != null)
            {
                if (group.hasItemsRecursive())
                {
                    group.setDrawnOnTopView(!group.isDrawnOnTopView(), true);
                }
            }
        }
    
        return true;
    }
    
    // -------------------------------------------------------------------------
    // members / variables
    // -------------------------------------------------------------------------       
    ///  the originating project
    @NotNull
    private final RvProject                   m_project;

    /**
     * the transient data, mapped by their full path
     */
    @NotNull
    private final Map<Path, RvTransientData> m_mapTransientFiles = new TreeMap<Path, RvTransientData>();


    /**
     * find RvTransientData related to the TransientDummyGroup
     *
     * @param group The dummy group
     * @return Matching RvTransientData
     */
    public RvTransientData getRelatedTransientData(RvDEItemGroup group)
    {
        // Groups that RvDE does not treat as transient get null without a scan.
        if(!RvDE.isTransient(group))
        {
            return null;
        }
        
        for (Map.Entry<Path, RvTransientData> entry : m_mapTransientFiles.entrySet())
        {
            RvTransientData data = entry.getValue();

            // Matches by reference against each entry's root group, so an equal but distinct group
            // object is not found. The scan is linear in the number of registered entries.
            if (data.getRootGroup() == group)
            {
                return data;
            }
        }

        return null;
    }

    public RvProject getProject()
    {
        return m_project;
    }

    // ---------------------------------------------------------------------
    // handling
    // ---------------------------------------------------------------------
    @Nullable
    protected RvTransientData getRegisteredData(@NotNull Path path)
    {
      // Looks the path up exactly as given; the key is the entry's full path.
      return m_mapTransientFiles.get(path);
    }

    protected void registerData(@NotNull RvTransientData data)
    {
      // Keys the entry by getPathFull(). A second entry with the same path silently takes the slot
      // of the first one. Because the map is a TreeMap, a null path cannot be used as a key.
      m_mapTransientFiles.put(data.getPathFull(), data);
    }

    protected boolean unregisterData(RvTransientData data)
    {
        // Removes whatever entry is stored under this entry's path, which may be a different
        // instance with the same path. Returns false when nothing was stored under that path.
        if (m_mapTransientFiles.remove(data.getPathFull()) != null)
        {
            return true;
        }

        return false;
    }

    @NotNull
    public RvTransientData getOrCreateRegisteredData(@NotNull Path path, @NotNull SystemGroup type)
    {
      // Reuses the entry already registered for the path, whatever its type. For example, asking
      // for an existing import path as AutoloadFiles returns the import entry unchanged.
      RvTransientData data = getRegisteredData(path);
      if (data != null)
      {
          return data;
      }

      data = createUnregisteredData(path, type);
      registerData(data);
      return data;
    }

    @NotNull
    public static RvTransientData getOrCreateRegisteredData(@NotNull Path path, @NotNull SystemGroup type, @Nullable IRvProject proj)
    {
        // With no project, or a project without a manager, the returned entry is new and not
        // registered anywhere.
        RvTransientDataManager man = null;
        if (proj != null)
        {
            man = proj.getTransientDataManager();
        }

        if (man == null)
        {
            return createUnregisteredData(path, type);
        }

        return man.getOrCreateRegisteredData(path, type);
    }

    @NotNull
    public static RvTransientData createUnregisteredData(Path path, SystemGroup type)
    {
        // Builds a fresh entry without touching any registry.
        return new RvTransientData(path, type);
    }

    public RvTransientDataManager(@NotNull RvProject project)
    {
        // Rejects a null project immediately, so m_project is non-null for the whole life of the
        // manager.
        m_project = Objects.requireNonNull(project);
    }

    // ---------------------------------------------------------------------
    // write
    // ---------------------------------------------------------------------
    public void writeImportedTransients()
    {
        // The destination is the project's user root directory plus the configured transient data
        // file name. It is written with the current transient data file version.
        Path userRootDirectory = m_project.userRootDirectory();
        Path destinationPath = userRootDirectory.resolve(RvSystemDef.get_TransientData_ConfFileName());
        File destinationFilename = destinationPath.toFile();
        
        Rvlog.debugf("Writing transient data file {0}", destinationFilename);
        
        writeImportedTransients(destinationFilename, RvSystemDef.get_Version_File_TransientDataConfFile());
    }

    /**
     * Deletes the DE copies of the transient data related to the given groups, unregisters the non-autoload ones and
     * rewrites the transient data file.
     */
    public void removeAllRelatedTransientData(@Nullable List<RvDEItemGroup> groupsToDelete)
    {
        // Returns without writing anything when the list is empty or when none of the groups maps
        // to a registered entry.
        if (RvUtil.isNullOrEmpty(groupsToDelete))
        {
            return;
        }

        List<RvTransientData> transientsToDelete = getTransients(groupsToDelete);

        if (RvUtil.isNullOrEmpty(transientsToDelete))
        {
            return;
        }

        for (RvTransientData data : transientsToDelete)
        {
            // Each entry has a DE copy whose file name matches the entry's file, inside the DE
            // directory.
            Path pathTransientDE = getTransientPathDE(data);
            
            if (pathTransientDE != null && pathTransientDE.toFile().exists())
            {
                RvTransientData dataToKeepAlive = getRegisteredData(pathTransientDE);
                
                // The DE copy is deleted only if no other registered entry owns that exact path.
                // This keeps a file that belongs to a different entry whose full path is the DE
                // copy path.
                if (dataToKeepAlive == null || dataToKeepAlive == data)
                {
                    RvUtilFile.deleteFile(pathTransientDE);
                }
            }
            
            // Autoload entries stay registered even after their DE copy is deleted. Every other
            // type is removed from the registry.
            if (data.getType() != RvSystemDef.SystemGroup.AutoloadFiles)
            {
                unregisterData(data);
            }
        }

        // Rewrites the transient data file so it no longer lists the unregistered entries.
        writeImportedTransients();
    }

    /**
     * @param groups dummy group, autoload or imported
     * @return all associated transient data file
     */
    @NotNull
    public List<RvTransientData> getTransients(@NotNull List<RvDEItemGroup> groups)
    {
        // Skips groups that are not transient, groups with no related entry, and entries already
        // collected. Each entry therefore appears once, in the order its first group was seen.
        List<RvTransientData> transientDataToDelete = new ArrayList<RvTransientData>();

        for (RvDEItemGroup itemGroup : groups)
        {
            if (!RvDE.isTransient(itemGroup))
            {
                continue;
            }

            RvTransientData data = getRelatedTransientData(itemGroup);

            if (data == null)
            {
                continue;
            }

            // contains() compares by equals, so several groups that share one entry yield a single
            // item.
            if (transientDataToDelete.contains(data))
            {
                continue;
            }

            transientDataToDelete.add(data);
        }

        return transientDataToDelete;
    }

    /**
     * get the DE filepath of the pair TransientData
     * 
     * @param data transient data
     * @return transient data path in DE, null if missing useful objects of the related project
     */
    @Nullable
    private Path getTransientPathDE(@Nullable RvTransientData data)
    {
        // Returns null when the entry, its path, the project's DE or the DE directory is missing.
        if (data != null && data.getPathFull() != null)
        {
            if (m_project != null && m_project.getDE() != null)
            {
                Path dirDE = m_project.getDE().dirDE();
                
                if (dirDE == null)
                {
                    return null;
                }

                // Only the file name of the full path is kept. For example, /data/scans/site.msz
                // with DE directory /proj/DE gives /proj/DE/site.msz.
                return dirDE.resolve(data.getPathFull().getFileName());
            }
        }

        return null;
    }

    public void writeImportedTransients(@NotNull File filename, String transientVersionId)
    {
        boolean bWrite = true;

        if (!bWrite)
        {
            return;
        }

        List<RvTransientData> transientFilesToWrite = new ArrayList<RvTransientData>();

        // Walks the registry in path order. Autoloads are left out, as are entries the application
        // state marks as no-write for this project.
        for (Map.Entry<Path, RvTransientData> entry : m_mapTransientFiles.entrySet())
        {
          final RvTransientData data = entry.getValue();
          if (data.getType() == RvSystemDef.SystemGroup.AutoloadFiles)
          {
              continue; // auto load has nothing to do
          }

          if (RvAppState.getCurrent().transientDataIsNoWrite(data, m_project))
          {
              continue; // no write from the global app. list
          }

          transientFilesToWrite.add(data);
        }

        writeTransientData(transientFilesToWrite, filename, transientVersionId);
    }

    public static void writeTransientData(List<RvTransientData> transientFiles, @NotNull File filename, String transientVersionId)
    {
        // FileWriter truncates any existing file. Any failure, including a null version id in the
        // switch, is caught and logged at the end of the method.
        try (PrintWriter out = new PrintWriter(new FileWriter(filename)))
        {
            // Version the file
            switch (transientVersionId)
            {
            // Any version id other than "1.0" is written as 1.1. For example, "2.0" produces the
            // line VERSION::1.1.
            case "1.1":
            default:
                out.println("VERSION::" + "1.1");
                break;
            case "1.0":
                out.println("VERSION::" + "1.0");
                break;
            }

            // With no entries, the file holds only the version line.
            if (RvUtil.isNullOrEmpty(transientFiles))
            {
                return;
            }

            // Gives each entry its position in the list, starting at 0. The same index is passed
            // to that entry in both passes.
            Map<RvTransientData, Integer> mapIndices = new HashMap<>();
            int dataIndex = 0;
            for (RvTransientData data : transientFiles)
            {
                Rvlog.logger.info("Writing transient data : " + data.getPathFull());
                data.write(out, transientVersionId, true, false, dataIndex);
                mapIndices.put(data, dataIndex);
                dataIndex++;
            }

            // The second pass writes each entry again with the two flags swapped, in the same
            // order and with the index recorded in the first pass.
            for (RvTransientData data : transientFiles)
            {
                if (!mapIndices.containsKey(data))
                {
                    continue; 
                }

                data.write(out, transientVersionId, false, true, mapIndices.get(data));
            }
        } catch (Exception ex)
        {
            // Errors are only logged; callers get no signal that the file was left partly written.
            Rvlog.logger.error("Error in writing TransientData : " + Rvlog.toString(ex));
        }
    }

    // -------------------------------------------------------------------------
    // MAINVIEW / action
    // -------------------------------------------------------------------------
    public boolean putTransientGroupInUserDatabase(RvGroupStructureNode nodeGroupTrans, RvDEItemGroup grpDest)
    {
        // A null task means one of the preconditions in createCopyGroupInUserDatabaseTask failed,
        // and then nothing is copied.
        RvTask task = createCopyGroupInUserDatabaseTask(nodeGroupTrans, grpDest);

        if (task == null)
        {
            return false;
        }

        // The notification is created before execute() so the task can pass it to the copy through
        // getNotif(). A true result reports only that the task was started; copy failures are
        // logged inside the task.
        task.createNotif(grpDest.name(), RvTranslation.getString("ContextualMenuManager.ttc.copyIntoDatabase"));
        task.execute();
        return true;
    }

    /**
     * Creates the task copying the transient group into the user database.
     * 
     * @param nodeGroupTrans
     * @param grpDest where to
     *
     * @return The task (not executed)
     */
    private static RvTask createCopyGroupInUserDatabaseTask(RvGroupStructureNode nodeGroupTrans, RvDEItemGroup grpDest)
    {
        // Get the transient group
        RvDEItemGroup grpSource = nodeGroupTrans.getItemGroup();

        // Bails out with null when the source is not transient, has no related entry, has no
        // project or group structure, or when the root or destination node cannot be found.
        if (!RvDE.isTransient(grpSource))
        {
            // Nothing to do for now
            return null;
        }

        RvTransientData transientData = grpSource.relatedTransientData();

        if (transientData == null)
        {
            return null;
        }

        RvProject project = nodeGroupTrans.getRelatedProject();

        if (project == null)
        {
            return null;
        }

        RvGroupStructure groupStructure = project.getGroupStructure();

        if (groupStructure == null)
        {
            return null;
        }

        // The copy starts from the entry's root group node found by id, not necessarily the
        // clicked node. The clicked node supplies only the name of the copy.
        RvGroupStructureNode transientRootGroupNode = groupStructure.getGroupNodeById(transientData.rootGroupId);

        if (transientRootGroupNode == null)
        {
            return null;
        }

        // The destination must be a node of the same project's group structure as the source.
        RvGroupStructureNode nodeDest = groupStructure.getGroupNodeById(grpDest.id());

        if (nodeDest == null)
        {
            return null;
        }

        // Then, delegate to the copy method
        RvTask task = new RvTask(null)
        {

            @Override
            public Integer doInBackground()
            {
                // Calls the base implementation before the copy starts.
                super.doInBackground();

                // The source group is only removed if not belonging to the collaborative group
                final RvDEItemGroup grpSystem = grpSource.getParentSystemGroup(SystemGroup.Subscriptions);
                // Decided when the task runs, not when it is built. A source under the
                // Subscriptions system group is kept; any other source is deleted after a
                // successful copy.
                final boolean bRemoveSrc = (grpSystem == null);

                RvDEItemGroup grpCopy = RvDE.copyGroup(transientRootGroupNode, nodeDest, true, nodeGroupTrans.name(), false, this
                    .getNotif());

                if (grpCopy == null)
                {
                    Rvlog.logger.error("Copy Group : function returned null on copy of group : " + nodeGroupTrans.name());
                    return null;
                }

                // Operations are re-enabled on the copy before the source is deleted, so the copy
                // is usable even if the deletion fails.
                grpCopy.allowsAllOperations(true);

                try
                {
                    // The delete request goes through the application's change pipeline, with
                    // FORCE DELETION set and the source's group node as its target.
                    if (bRemoveSrc)
                    {
                        RvConfigurationManager deleteActionMgr = new RvConfigurationManager();
                        deleteActionMgr.setConfigurationItem("GROUP NODE", grpSource.getGroupStructureNode());
                        deleteActionMgr.setConfigurationItem("FORCE DELETION", Boolean.valueOf(true));

                        RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEM_GROUP, deleteActionMgr);
                    }
                } catch (Exception e)
                {
                    // A failed deletion leaves both the copy and the source in place; the task
                    // still returns normally.
                    Rvlog.logger.error("Could not remove the source group : " + grpSource.name());
                    Rvlog.logger.error(Rvlog.toString(e));
                }

                return null;
            } // End of 'doInBackground' method
        };

        return task;
    } // End of 'createCopyGroupInUserDatabaseTask' method

    // ---------------------------------------------------------------------
    // read
    // ---------------------------------------------------------------------
    private RvTransientData getOrCreateFrom(String line, String versionTag, SystemGroup eType)
    {
        // Expects a line containing "::". parseTransientFile only passes such lines, so index 1 is
        // safe there.
        String[] tmpSplit = line.split("::");
        String tag = tmpSplit[0].trim();
        String dataStr = tmpSplit[1].trim();

        RvTransientData data = null;
        try
        {
            switch (tag)
            {
            case "DATA":
                // The tag is trimmed and lowercased. An empty tag, or any tag other than "1.0",
                // falls through to the 1.1 layout.
                switch (versionTag.trim().toLowerCase())
                {
                    case "1.0":
                    {
                        // dataStr is the reference filename , all the rest is on "#" separated str for a rest
                        String[] tmpSplit2 = dataStr.split(" # ");

                        // In 1.0 the " # "-separated fields are: path, format, two fields not read
                        // here, single-group flag (index 4), backup flag (index 5), has-matrix
                        // flag (index 6) and matrix (index 7).
                        String sPath = tmpSplit2[0].trim();

                        // The type comes from the caller only; there is no AUTOLOADS override in
                        // this layout.
                        data = getOrCreateRegisteredData(Paths.get(sPath), eType);
                        data.format = tmpSplit2[1].trim();

                        // Flags are parsed as numbers and count as set only when equal to 1. For
                        // example, "1" sets bOneSingleGroup, while "0" or "2" clear it.
                        if (tmpSplit2.length >= 5)
                        {
                            data.bOneSingleGroup = RvUtilParsing.string2Number(tmpSplit2[4].trim()).intValue() == 1;
                        }
                        if (tmpSplit2.length >= 6)
                        {
                            boolean bBackUpMtxInMs = RvUtilParsing.string2Number(tmpSplit2[5].trim()).intValue() == 1;
                        }
                        if (tmpSplit2.length >= 7)
                        {
                            final boolean hasMtx = RvUtilParsing.string2Number(tmpSplit2[6].trim()).intValue() == 1;

                            if (hasMtx)
                            {
                                // Parsed only when the has-matrix field is 1. A null parse result
                                // leaves the entry's existing matrix untouched.
                                Matrices.Mat4d mtx = RvMatrixTransformation.parseMatrix(tmpSplit2[7]);
                                if (mtx != null) data.setMatUserToProjMotor(mtx);
                            }
                        }
                        break;
                    }

                    case "1.1":
                    default:
                    {
                        // dataStr is the reference filename , all the rest is on "#" separated str for a rest
                        String[] tmpSplit2 = dataStr.split(" # ");

                        // In 1.1 the fields are shifted down by one: path, format, one field not
                        // read here, single-group flag (index 3), backup flag (index 4),
                        // has-matrix flag (index 5) and matrix (index 6).
                        Path path = Paths.get(tmpSplit2[0].trim());

                        // For example, /proj/DATA/Autoloads/a.msz is registered as AutoloadFiles
                        // even when the caller asked for Subscriptions.
                        if (path.getParent().getFileName().toString().equalsIgnoreCase(AUTOLOADS))
                        {
                            // files located in an AUTOLOADS folder are always forced to auto-load
                            eType = SystemGroup.AutoloadFiles;
                        }

                        data = getOrCreateRegisteredData(path, eType);
                        // getOrCreateRegisteredData is annotated as never returning null.
                        if (data == null)
                        {
                            break;
                        }

                        data.format = tmpSplit2[1].trim();

                        // The same numeric 1-means-true rule applies as in the 1.0 branch.
                        if (tmpSplit2.length >= 4)
                        {
                            data.bOneSingleGroup = RvUtilParsing.string2Number(tmpSplit2[3].trim()).intValue() == 1;
                        }
                        if (tmpSplit2.length >= 5)
                        {
                            boolean bBackUpMtxInMs = RvUtilParsing.string2Number(tmpSplit2[4].trim()).intValue() == 1;
                        }
                        if (tmpSplit2.length >= 6)
                        {
                            final boolean hasMtx = RvUtilParsing.string2Number(tmpSplit2[5].trim()).intValue() == 1;
                            if (hasMtx)
                            {
                                Matrices.Mat4d mtx = RvMatrixTransformation.parseMatrix(tmpSplit2[6]);
                                if (mtx != null) data.setMatUserToProjMotor(mtx);
                            }
                        }
                        break;
                    }
                }
                break;
            } // E. switch
        } catch (NumberFormatException e)
        {
            // Only a malformed number is caught here. The entry found or created so far is still
            // returned, with whatever fields were already set. Other exceptions, such as a missing
            // field index, reach parseTransientFile and make it FAIL.
            Rvlog.logger.error("error in createFrom");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        // Null for any tag other than DATA.
        return data;
    }

    @NotNull
    public RvUtil.Result parseTransientFile(@Nullable File filename, @NotNull SystemGroup eType)
    {
        // Returns SKIP when the file is null or missing, FAIL on any exception raised while
        // reading or parsing, and SUCCESS otherwise. Entries created before a failure stay
        // registered.
        if (filename != null && filename.exists())
        {
            List<RvTransientData> listImports = new ArrayList<RvTransientData>();
            String line = "";
            int linectr = 0;
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filename)))
            {
                // Until a VERSION line is read the tag is empty, so earlier DATA lines use the 1.1
                // layout.
                String versionTag = "";

                while ((line = bufferedReader.readLine()) != null)
                {
                    linectr++;
                    String[] tmpSplit = line.split("::");

                    // Lines without "::", and lines with unknown tags, are ignored.
                    if (tmpSplit.length > 1)
                    {
                        String tag = tmpSplit[0].trim();
                        String dataStr = tmpSplit[1].trim();

                        switch (tag)
                        {
                        case "VERSION":
                            // Later lines follow the most recent VERSION line, so a file may
                            // switch layouts partway through.
                            versionTag = dataStr;
                            break;

                        case "GROUP":
                            // GROUP and ITEM records receive the list of DATA entries collected up
                            // to this line.
                            RvTransientData.addGroupRecord(line, versionTag, listImports);
                            break;
                        case "ITEM":
                            RvTransientData.addItemRecord(line, versionTag, listImports);
                            break;
                        case "DATA":
                            // The entry is added to the local list even when it was already
                            // registered under this path.
                            RvTransientData data = getOrCreateFrom(line, versionTag, eType);
                            if (data != null)
                            {
                                listImports.add(data);

                                // for possible tool action, there can be a unique path, hence the missing/dependent
                                // group system
                                if(data.getSystemGroup() == null)
                                {
                                    // Entries without a system group get one derived from their
                                    // type in this project's DE.
                                    data.refreshGroupFromType(m_project.getDE());
                                }
                            }
                            break;
                        }
                    }
                } // E. while
            }

            catch (Exception ex)
            {
                // The log message includes the offending line's text and its 1-based number.
                Rvlog.logger.error("parseTransientFile => failed loading transient data at line " + line + "(" + linectr + ") => " + ex);
                Rvlog.logger.error(Rvlog.toString(ex));
                return RvUtil.Result.FAIL;
            }

            return RvUtil.Result.SUCCESS;
        }

        return RvUtil.Result.SKIP;
    }

    // -------------------------------------------------------------------------
    // tools / implement IPayload
    // -------------------------------------------------------------------------

    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        // Streams only the three read-only properties of m_properties.
        return Stream.of(m_properties);
    }

    @Override
    public String contextDependentType()
    {
        return "TransientDataManager";
    }

    public String type()
    {
        return "TransientDataManager";
    }
    
    public String getName()
    {
        // getProject() is never null after construction, so the empty name is only a fallback.
        if (getProject() != null)
        {
            return getProject().getName();
        }
        return "";
    }
    
    @Override
    public Object invoke(String name, String... params)
    {
        // Unknown names return an empty string rather than null.
        switch (name)
        {
        case "type":
            return type();

        case "name":
        case "userName":
        case "getName":
        case "getTranslatedName":
            return getName();

        case "getAttribute":
        case "getAttributeString":
            if (params.length > 0)
            {
                // Forwards the parameter array to the invoke overload that takes it.
                return invoke(params);
            }
            return "";

        // With a key, this gives the metadata value, which getStringMetadata returns as empty for
        // every key. Without a key it gives the type name.
        case "getStringMetadata":
            if (params.length > 0)
            {
                return getStringMetadata(params[0]);
            }
            else
            {
                return type();
            }
        case "comments":
            return getStringMetadata("comments");

        case "contextDependentType":
            return contextDependentType();

        }
        return "";
    }

    public String getStringMetadata(String key)
    {
        // Returns an empty string for every key, including "comments".
        return "";
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
    {
        List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
        // Uses the main project from the project manager, not m_project. The list stays empty when
        // there is no main project or it has no AutoloadFiles group.
        IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();

        if (mainProject == null)
            return contextualMenuItems;
        RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);

        if (group != null)
        {
            ContextualMenuHelper.addEntriesGroupView360(contextualMenuItems, group);
            ContextualMenuHelper.addEntriesGroupView2D(contextualMenuItems, group);
            ContextualMenuHelper.addEntriesGroupView3D(contextualMenuItems, group);
            ContextualMenuHelper.addEntriesGroupChangeBehaviorType(contextualMenuItems, group);
        }

        return contextualMenuItems;
    }

    // -------------------------------------------------------------------------
    // tools / publish elements in the SiteStructure
    // -------------------------------------------------------------------------
    public boolean publishTo3dSiteStructure(RvDEElement elem, @NotNull IRvNotifProgress notif)
    {
        // An empty path signals that no autoload folder could be found or created; the error has
        // already been added to notif.
        Path pathAutoload = getFirstAutoloadOrCreateDefault(notif);

        if (RvUtil.isNullOrEmpty(pathAutoload))
        {
            return false;
        }

        RvExportOperation op = new RvExportOperation();
        op.notif = notif;

        // The file is named after the element with the MSZ extension inside the autoload folder.
        // For example, element "Pump" gives <autoload>/Pump plus the MSZ dot extension.
        File fileMSZ = pathAutoload.resolve(elem.name() + RvUtilFormat.EXT_MSZ.getDotExt()).toFile();

        // do not override, no override
        if (fileMSZ.exists())
        {
            // An existing file is never overwritten; the publish fails with a notification.
            notif.addError(RvTranslation.getString("ContextualMenuManager.ttc.pubDupAutoload"));
            return false;
        }

        // Exports the element in MSB internal format with its attached files, using the current
        // MSB version.
        op.destination = fileMSZ;
        op.versionId = RvSystemDef.get_Version_File_MSB();
        op.m_internalFormat = null;
        op.internalFileFormat = "MSB";
        op.isExportAttachedFiles = true;
        op.tmpFolder = null;
        op.elem = elem;

        // Nothing is hidden or registered when the export fails.
        if (!op.export())
        {
            return false;
        }

        // disable the visibility of the element in the views
        elem.setDrawnOnViews(false, true);

        // register the new file to the DE
        RvTransientData data = getOrCreateRegisteredData(fileMSZ.toPath(), SystemGroup.AutoloadFiles);
        // The new entry is a read-only autoload whose format is taken from the file name. It is
        // then loaded asynchronously by the project.
        data.format = RvTransientData.getFormatFromFilename(fileMSZ.getName());
        data.bReadOnly = true;

        getProject().loadTransientAsync(data);

        return true;
    }

    @NotNull
    private Path getFirstAutoloadOrCreateDefault(@NotNull IRvNotifProgress notif)
    {
        // Prefers the first configured autoload path. Otherwise it creates <project
        // data>/AUTOLOADS and adds it to the access configuration. Failures return Paths.get("")
        // rather than null.
        RvProjectAccessConfiguration accessConfig = m_project.getAccessConfig();
        Path pathAutoload = accessConfig.getFirstAutoloadPath();

        if (!RvUtil.isNullOrEmpty(pathAutoload))
        {
            return pathAutoload;
        }

        // Create the autoload folder if it does not exists
        Path pathData = m_project.getPathData();
        // The default folder sits directly under the project data path.
        pathAutoload = pathData.resolve(AUTOLOADS);

        if (!RvUtilFile.ensureFolderExists(pathAutoload))
        {
            notif.addError("Could not create default output path for the autoloads: " + pathAutoload);
            // The empty path is what publishTo3dSiteStructure tests for with isNullOrEmpty.
            return Paths.get("");
        }

        // Add the autoload to the project
        if (accessConfig.addAutoLoadPath(pathAutoload, "\nAUTOLOAD_FILES:: <PROJECT_PATH>/DATA/AUTOLOADS", null) == RvUtil.Result.FAIL)
        {
            // The folder may already exist on disk at this point even though it was not added to
            // the configuration.
            notif.addError("Was not able to add new autoload: " + pathAutoload);
            return Paths.get("");
        }

        return pathAutoload;
    }

    boolean delete(@NotNull RvTransientData data, @NotNull IRvNotifProgress notif)
    {
        // Order matters: the file is removed first, and the DE group is deleted only after the
        // file is gone.
        File fileMSZ = data.getPathFull().toFile();

        // nothing to delete
        if (!fileMSZ.exists())
        {
            // A missing file returns false, without any notification and without touching the DE
            // group.
            return false;
        }

        // remove the file
        if (!RvUtilFile.deleteFile(fileMSZ.toPath()))
        {
            notif.addError("Could not delete file: " + fileMSZ);
            return false;
        }

        // Deletes the entry's root group through the application state. Only on success is the
        // info message added and the site structure notified.
        boolean bSuccess = RvAppState.getCurrent().callItemGroupDeletion(data.getRootGroup(), true, true);
        if(bSuccess)
        {
            notif.addInfo(RvTranslation.getString("Base.SUCCESS"));

            // remove from Site Struct
            if (m_project != null)
            {
                // Only autoloads trigger the site-structure modified event.
                if (data.getType() == RvSystemDef.SystemGroup.AutoloadFiles)
                {
                    m_project.getRelatedSiteStructure().fireEventStructureModified();
                }
            }
        }
        
        return bSuccess;
    }

    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
    {
        // this = node is root

        RvNode node = new RvNode();
        // The manager itself is the payload of the root node; each child node carries one autoload
        // entry, in path order.
        node.setPayload(this);

        // Sizes are calculated once at the end, and only when requested.
        RvTreeTableUserObjectStructure treeTableNode = node.toTreeTableUserObjectStructure(false);

        // Add the autoloads
        forEach(RvSystemDef.SystemGroup.AutoloadFiles, data ->
        {
            RvNode autoloadNode = new RvNode();
            autoloadNode.setPayload(data);
            treeTableNode.addSubTree(autoloadNode.toTreeTableUserObjectStructure(false));
        });

        if (bCalculateSize)
        {
            treeTableNode.calculateSize();
        }

        return treeTableNode;
    }

    @Override
    public Object getValue(IProperty prop)
    {
        // the type is shown as the translated autoload files group name
        if (prop instanceof RvDEBase.BaseProperty && prop == RvDEBase.BaseProperty.TYPE_MS)
        {
            // The TYPE_MS base property shows the translated autoload-files group name. Every
            // other property uses the interface default.
            return RvTranslation.getString("RvSystem.groups.autoloadFiles") ;
        }
        
        return IPayload.super.getValue(prop);
    }

    public boolean reload(RvTransientData rvTransientData, @NotNull IRvNotifProgress notif)
    {
        // Reloads into the same root group. Its contents are deleted and its metadata cleared
        // first, so the load does not add to old content.
        RvDEItemGroup highestLevelGroup = rvTransientData.getRootGroup();
        // Uses forced immediate deletion with a null notification, so progress of this step is not
        // reported.
        clearGroup(highestLevelGroup);

        // We set the autoload to be refreshed
        rvTransientData.getSubscription().updateGroupMetadata(false);

        // The result of loadTransientData is the method's result.
        return m_project.loadTransientData(rvTransientData, highestLevelGroup, null, 0, true);
    }

    public void reloadAll(@NotNull List<RvTransientData> transientDatalist, @NotNull IRvNotifProgress notif)
    {
        boolean bReloadSuccess = false;

        // Each entry gets a start message, a progress value and a success or failure message. One
        // failed reload does not stop the others.
        notif.start();
        notif.setTitle(RvTranslation.getString("ContextualMenuManager.ttc.reloadTransients"));

        // For example, four entries give step 25, so progress is reported as 0, 25, 50 and 75
        // before each reload. An empty list gives Infinity here, but the loop then never runs.
        float step = 100.0f / transientDatalist.size();
        for (int i = 0; i < transientDatalist.size(); i++) {
            RvTransientData data = transientDatalist.get(i);
            String string = RvTranslation.getString("ContextualMenuManager.ttc.reloadTransient.action", data.getName());
            notif.addInfo(string);
            notif.accept(i * step, string);
            bReloadSuccess = reload(data, notif);
            notif.addInfo(RvTranslation.getString(bReloadSuccess ? "ContextualMenuManager.ttc.reloadTransient.success" : "ContextualMenuManager.ttc.reloadTransient.failed"));
        }
        notif.finish();
    }

    private void clearGroup(RvDEItemGroup highestLevelGroup)
    {
        // Forced deletion targets the group's structure node, with DELETE ME IF POSSIBLE set to
        // false.
        RvConfigurationManager mgrDelete = new RvConfigurationManager();
        mgrDelete.setConfigurationItem("FORCE DELETION", true);
        mgrDelete.setConfigurationItem("DELETE ME IF POSSIBLE", false);
        mgrDelete.setConfigurationItem("GROUP NODE", highestLevelGroup.getGroupStructureNode());
        RvAppState.getCurrent().deleteGroupImmediate(mgrDelete, NullNotification.NULL);
        // Metadata is cleared after the contents are deleted.
        highestLevelGroup.getMetadataSet().clear();
    }

    /**
     * checks the active subscriptions of the project and sets the format of their transient data
     * 
     * 
     * @return false if the project has no DE
     */
    @NotNull
    public boolean createListSubscriptions()
    {
        // The project always exists, so only a missing DE ends the method with false.
        if (m_project.getDE() == null)
        {
            return false;
        }

        List<SubscriptionObject> listActiveSubs = getSubscriptionMan().getActiveSubscriptionObjects(m_project, true, true);

        for (SubscriptionObject subObj : listActiveSubs)
        {
            RvTransientData data = subObj.getTransientData();
            // Every active subscription's entry gets the "msz" format, whatever format it had
            // before.
            data.format = "msz";

            if (data.getType() == RvSystemDef.SystemGroup.ImportedFiles)
            {
                // Both consistency checks only log; the loop goes on and the method still returns
                // true.
                Rvlog.logger.error("Import is an active subscription???");
            }

            if (data.getSubscription() != subObj)
            {
                Rvlog.logger.error("Weird");
            }
        }

        return true;
    }

    /**
     * 
     * gather the list of subscription from the Autoloads.conf file of the user root directory
     * 
     */
    public void gatherActiveSubscriptions()
    {
        // Active subscriptions get their format first; then the user root's Autoloads.conf is
        // parsed. Its DATA lines become Subscriptions entries, except those whose parent folder is
        // named AUTOLOADS in the 1.1 layout.
        createListSubscriptions();

        // The configuration file sits directly in the project's user root directory.
        Path path = m_project.userRootDirectory().resolve(AUTOLOADS_CONF);

        // the entries are read as subscriptions
        parseTransientFile(path.toFile(), SystemGroup.Subscriptions);
    }

    /**
     * we are creating a subscription for each file in case a folder is found, else for the file itself, then the
     * path is watched.
     * 
     * getOrCreateRegisteredData registers each file found in the folder.
     * 
     * @param dataTemp
     * @return the result of the watching
     */
    public RvUtil.Result appendAndExpandFolders(@NotNull RvTransientData dataTemp)
    {
        // Returns FAIL for a null path, or when no collaborative system is available for watching.
        Path pathFromConf = dataTemp.getPathFull();
        if(pathFromConf == null)
        {
            return RvUtil.Result.FAIL;
        }

        File fileFromConf = pathFromConf.toFile();

        // For a folder, each file with an allowed extension is registered and subscribed. The
        // folder entry itself is neither registered nor subscribed.
        if (fileFromConf.isDirectory())
        {
            List<File> files = RvUtilFile.listFiles(pathFromConf, RvTransientData.ALLOWED_EXT);

            if (!files.isEmpty())
            {
                for (File file : files)
                {
                    // Files take the folder entry's type and status flag. Their format is derived
                    // from the file's own path.
                    RvTransientData transFile = getOrCreateRegisteredData(file.toPath(), dataTemp.getType());
                    transFile.m_statusFlag = dataTemp.m_statusFlag;
                    transFile.format = RvTransientData.getFormatFromFilename(transFile.getPathFull().toString());
                    
                    createAutoloadStartup(transFile);
                } // E. cycling
            }

            // Watching starts on the folder even when it holds no matching files.
            return startWatching(fileFromConf);
        }

        // A plain file path gets a subscription for the given entry itself, without registering it
        // in this manager.
        createAutoloadStartup(dataTemp);
        return startWatching(fileFromConf);
    }

    private void createAutoloadStartup(RvTransientData data)
    {
        // The subscription is registered on this project before it is marked as not ignored.
        SubscriptionObject sub = new SubscriptionObject(data);
        sub.register(m_project);
        // not ignored, else not part of the autoloads
        sub.setIgnored(false);
    }

    private RvUtil.Result startWatching(File folder)
    {
        // Without a collaborative system manager, nothing is watched and the result is FAIL.
        CollaborativeSystemManager collabSystem = getCollabSystem();
        if (collabSystem == null)
        {
            return RvUtil.Result.FAIL;
        }

        return collabSystem.startWatching(folder);
    }

    @Nullable
    CollaborativeSystemManager getCollabSystem()
    {
        // Null when there is no current application state.
        RvAppState appState = RvAppState.getCurrent();
        if (appState == null)
        {
            return null;
        }

        return appState.getCollaborativeSystemManager();
    }

    @NotNull
    private RvTransientData createAutoLoad(@NotNull Path pathFull, @Nullable String statusFlagDesc) {
        // Creates an unregistered AutoloadFiles entry with a status flag and a format derived from
        // the path. appendAndExpandFolders registers the files found when the path is a folder.
        RvTransientData dataTemp = createUnregisteredData(pathFull, SystemGroup.AutoloadFiles);
        dataTemp.setStatusFlag(statusFlagDesc);
        dataTemp.format = RvTransientData.getFormatFromFilename(dataTemp.getPathFull().toString());
        return dataTemp;
    }

    public void addAutoload(Path pathAutoLoad, @Nullable String statusFlagDesc)
    {
        // The watch result from appendAndExpandFolders is not passed on to the caller.
        RvTransientData dataTemp = createAutoLoad(pathAutoLoad, statusFlagDesc);
        appendAndExpandFolders(dataTemp);
    }

    public void clear()
    {
        // Empties the registry only; subscriptions, DE groups and files are left as they are.
        m_mapTransientFiles.clear();
    }

    public RvTransientData replace(@Nullable RvTransientData dataNew)
    {
        if (dataNew == null)
        {
            return null;
        }

        // Returns the entry previously stored under the new entry's path, or null if there was
        // none. For example, replacing A with B at the same path unregisters A, registers B and
        // returns A.
        RvTransientData dataOld = m_mapTransientFiles.get(dataNew.getPathFull());

        // Passing the instance already registered changes nothing and returns that same instance.
        if(dataOld == dataNew)
        {
            return dataOld;
        }

        if(dataOld != null)
        {
            unregisterData(dataOld);
        }

        // The new entry is registered even when no old entry existed.
        registerData(dataNew);

        return dataOld;
    }

}
