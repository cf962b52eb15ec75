/*
 * Imports an OBJ file into a project's item tree. load reads its options from the import
 * operation, creates a root group node named after the file, gets meshes from readPrimitives,
 * turns each mesh into an item, and either hands it to the project's DE under that node or links
 * it straight into the node's item group, then runs an ImportFinalizer. readPrimitives either
 * returns the loader's whole mesh or, in multi-item mode, builds one mesh per non-empty group with
 * its vertices and normals renumbered locally. The multi-item flag is instance state that load
 * overwrites before reading.
 */
package io.obj;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.ImportFinalizer;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/** reading of OBJ file */
public class RvIoOBJ {

    private RvAppState appState;

    /** description */
    private String description = "";

    /** filename */
    private String m_filename = "";
    /** use materials */
    private boolean bUseMaterials = true;
    /** create multi items */
    private boolean bCreateMultiItems = false;

    /**
     * Passed to createDEItem for every imported item; nothing in this class changes it from false.
     */
    private boolean bTryToOptimize = false;

    /**
     * Replaced in the constructor when a non-null manager is supplied.
     */
    private RvMessageManager messageMgr = new RvMessageManager();

    public RvMessageManager getMessageManager() {
        return messageMgr;
    }

    /** constructor */
    public RvIoOBJ(RvAppState appState, RvMessageManager mgr) {

        this.appState = appState;
        // A null manager keeps the fresh manager created at field initialisation.
        if (mgr != null) {
            this.messageMgr = mgr;
        }

    }

    /** sets whether multiple items are created, one per group */
    public void setCreateMultiItems(boolean val) {
        // load overwrites this flag from the import's additional parameter, so a value set here
        // before calling load does not carry into that call.
        bCreateMultiItems = val;
    }

    /** @return description */
    public String getDescription() {
        return description;
    }

    /** @return filename */
    public String getFileName() {
        return m_filename;
    }

    /**
     * load OBJ file
     * 
     * @return OBJ file as group
     */
    public RvDEItemGroup load(RvImportOperation importer) {
        File filename = importer.getFile();
        RvGroupStructureNode fatherGroupNode = importer.getFatherGroupNode();
        Matrices.Mat4d matrixFromSrcToProjectDataMotor = importer.getUserMatrixMotor();
        boolean bReadOnly = importer.getReadOnly();
        boolean bFireEventGroupAdded = importer.getFireEventGroupAdded();
        boolean bWriteTransientData = importer.getWriteTransientData();
        // Only the last extension is removed, so "scan.obj" gives "scan" and "a.b.obj" gives
        // "a.b"; this name is used for the root group and for every item.
        String headGroupName = FilenameUtils.removeExtension(filename.getName());
        boolean addToDE = importer.getAddToDE();
        boolean bStoreInDB = importer.getStoreInDB();

        boolean bAllowTexture = importer.getAllowTexture();

        boolean mustReconstructMeshes = false;

        // Only a Boolean additional parameter is honoured; null or any other type leaves
        // single-item mode.
        if (importer.getAdditionnalParams() instanceof Boolean) {
            mustReconstructMeshes = ((Boolean) importer.getAdditionnalParams());
        }

        setCreateMultiItems(mustReconstructMeshes);

        // The project may be null; the DE path below checks for that and otherwise falls back to
        // linking into the group.
        RvProject project = fatherGroupNode.getRelatedProject();

        Date dateCreation = new Date();
        // The root group is created before the file is read, so an empty group is still finalised
        // and returned when loading fails.
        RvGroupStructureNode rootNode = RvGroupStructureNode.createGroup(appState, headGroupName, fatherGroupNode,
                addToDE, bStoreInDB, dateCreation);
        RvDEItemGroup highestLevelGroup = rootNode.getItemGroup();

        //create and return all the primitives in the object
        List<RvPrimIndexedMesh> primitives = readPrimitives(filename, matrixFromSrcToProjectDataMotor, bCreateMultiItems,
                bAllowTexture);

        // Null means the loader threw; the finalizer still runs on the empty group.
        if (primitives != null) {

            //save the primitives
            for (RvPrimIndexedMesh primToSaveTemporarily : primitives) {
                // Null entries are skipped rather than aborting the whole import.
                if (primToSaveTemporarily == null) {
                    continue;
                }

                try {
                    if (!bCreateMultiItems) {
                        // Only single-item imports get this metadata tag; per-group meshes are
                        // left untagged.
                        primToSaveTemporarily.metadataset.addMetadata("APP IS CUSTOM", "1");
                    }

                    //create the DE item 				
                    RvDEItem item = primToSaveTemporarily.createDEItem(true, appState, project, false, bTryToOptimize);

                    //set the values
                    item.name(headGroupName, false);

                    // Items share the root group's timestamp, so every item of one import has the
                    // same creation and modification date.
                    item.setDateCreation(dateCreation);
                    item.setDateModified(dateCreation, false);

                    //update in the DE
                    if (addToDE && project != null && project.getDE() != null) {
                        // With a DE available the item is registered under the root node;
                        // otherwise it is only linked into the in-memory group.
                        project.getDE().processAddItem(item, rootNode,
                                new RvElementStatusFlag(false, false, false), bStoreInDB, -1, null);
                    } else {
                        //one group
                        highestLevelGroup.linkItemToGroup_DUM(item);
                    }
                } catch (Exception e) {
                    // A failing mesh is logged by file name only and the loop continues with the
                    // next mesh, so a partial import can result.
                    Rvlog.logger.error("error on importing object : " + headGroupName);
                }

            }
        }

        boolean bOneSingleGroup = false;
        // Single-group mode is passed as false whichever item mode was used.
        ImportFinalizer importParams = new ImportFinalizer(highestLevelGroup, filename, GroupFileFormat.OBJ, addToDE,
                bStoreInDB, true, bWriteTransientData, bOneSingleGroup, fatherGroupNode,
                matrixFromSrcToProjectDataMotor, bReadOnly, bFireEventGroupAdded, null, true, null, null, null);
        // Runs whether or not any items were added.
        importParams.finalizeImportAttributes();

        return highestLevelGroup;
    }

    /**
     * Builds a standalone group from the current application state, with creation and modification
     * set to the same instant; load does not use it.
     */
    public static RvDEItemGroup createNewGroup(String headGroupName) {
        Date dateCreation = new Date();
        RvDEItemGroup highestLevelGroup = new RvDEItemGroup(RvAppState.getCurrent());
        highestLevelGroup.setName(headGroupName, false);

        highestLevelGroup.setDateCreation(dateCreation);
        highestLevelGroup.setDateModified(dateCreation, false);
        return highestLevelGroup;
    }

    /**
     * The file is read and the primitives are created
     * @param filename the file which has to be processed
     * @param transformationMatrixToApplyToSourceData applied to the source data before being processed
     * @return a list of primitives, or null if the file could not be loaded
     */
    public static List<RvPrimIndexedMesh> readPrimitives(File filename, Matrices.Mat4d transformationMatrixToApplyToSourceData,
            boolean bCreateMultiItems, boolean bAllowTexture) {

        //the loader
        RvLoaderOBJ loader = new RvLoaderOBJ();
        // The matrix and texture option are configured before load is called on the loader.
        loader.setMatUserToProjMotor(transformationMatrixToApplyToSourceData);
        loader.setAllowTexture(bAllowTexture);
        //load
        try {
            // Any exception makes this method return null, which callers can tell apart from an
            // empty list.
            loader.load(filename);
        } catch (Exception e) {
            Rvlog.logger.error("Unable to load file " + filename);
            return null;
        }

        //create the lists of 3d points/normals
        loader.createGeometryData(false);

        List<RvPrimIndexedMesh> primitives = new ArrayList<RvPrimIndexedMesh>();

        //if create multi items
        if (bCreateMultiItems) {
            // If the loader has no group list in multi-item mode, control falls to the final
            // return and an empty list is returned, not the single mesh.
            if (loader.getGroupsAsList() != null) {

                //local points
                Points.Point3d[] tabVerticesLocal = loader.getTabVertex();
                Vectors.Vector3f[] tabNormalsLocal = loader.getTabNormals();

                //array of groups, groups without faces are skipped
                for (RvIndexedGroup indexedGroup : loader.getGroupsAsList()) {
                    // Groups with null or empty face lists produce no mesh.
                    if (RvUtil.isNullOrEmpty(indexedGroup.faces)) {
                        continue;
                    }

                    // one item----------
                    RvPrimIndexedMesh primToSaveTemporarily = new RvPrimIndexedMesh(null);
                    //collapse to one single indexedGroup within the primitive
                    RvIndexedGroup currGroup = new RvIndexedGroup(indexedGroup.name);

                    primToSaveTemporarily.indexedGroups.add(currGroup);

                    //------------

                    //local managers
                    RvConfigurationManager vertexManager = new RvConfigurationManager();
                    RvConfigurationManager normalManager = new RvConfigurationManager();

                    //copy the source faces, remapping global indices to local ones
                    for (RvIndexedFace indexedFace : indexedGroup.faces) {

                        RvIndexedFace face = new RvIndexedFace();
                        currGroup.addFace(face);

                        //compute local vertices indices------
                        for (int globalInd : indexedFace.vertexIndices) {
                            // For a group whose faces use global vertices 7, 3, 7: 7 is unmapped
                            // and appended as local 0, 3 becomes local 1, and the second 7 reuses
                            // 0, giving face indices 0, 1, 0.
                            int localInd = vertexManager.getInt(globalInd, -1);
                            if (localInd == -1) {
                                //need to create it
                                primToSaveTemporarily.verticesLocal.add(tabVerticesLocal[globalInd]);
                                localInd = primToSaveTemporarily.verticesLocal.size() - 1;
                                vertexManager.setConfigurationItem(globalInd, localInd);
                            }
                            //link the new vert index
                            face.addVertexIndex(localInd);
                        }

                        //compute local normals indices----------
                        if (tabNormalsLocal != null) {
                            // Normals are remapped only when the loader produced a normal array;
                            // otherwise faces carry no normal indices.
                            for (int globalInd : indexedFace.normalIndices) {
                                int localInd = normalManager.getInt(globalInd, -1);
                                if (localInd == -1) {
                                    //need to create it
                                    primToSaveTemporarily.normalsLocal.add(tabNormalsLocal[globalInd]);
                                    localInd = primToSaveTemporarily.normalsLocal.size() - 1;
                                    normalManager.setConfigurationItem(globalInd, localInd);
                                }
                                //link the new normal index
                                face.addNormalIndex(localInd);
                            }
                        }
                    }

                    //set all the indices
                    primToSaveTemporarily.compile();

                    //add the primitive to the list
                    primitives.add(primToSaveTemporarily);
                }
                // The list can be empty when every group had no faces.
                return primitives;
            }
        }
        //one single item
        else {
            // In single-item mode the loader's whole mesh is returned with its global indexing
            // unchanged.
            RvPrimIndexedMesh primToSaveTemporarily = loader.getPrimitive();
            primitives.add(primToSaveTemporarily);
        }
        return primitives;
    }
}
