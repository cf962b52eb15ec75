/*
 * Builds a tree of model nodes from a folder on disk. It collects the .msz files below the root,
 * creates one folder node per distinct directory path plus any missing ancestor folders, and links
 * the folders to their parents. It then adds a file node for each model file under its folder.
 * Node ids are relative paths with forward slashes, and parents are looked up through an id map,
 * so a folder must be in the map before its children are attached. The structure also holds the
 * listener list that the browser broadcasts to, and a metadata set.
 */
package app.model;

import app.appstate.RvAppState;

import io.gen.FileFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import rv3D.Nullable;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvModelStructure {
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public RvMetadataSet getMetadataSet() { return m_metadataSet; }

	private final EventListenerList m_listeners = new EventListenerList();

	private String structureFileName;
    private RvModelStructureNode root;
    private RvAppState appState;
    
    public String structureFileName() {
        return structureFileName;
    }
    
    public RvModelStructureNode root() {
        return root;
    }
    
    public RvAppState appState() {
        return appState;
    }
    
	/**
	 * A listener that is already registered (same instance) is not added again, so it gets each
	 * event once.
	 */
	public void addListener(RvModelStructureListener listener) {
		RvModelStructureListener[] listeners = m_listeners
				.getListeners(RvModelStructureListener.class);
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == listener) {
				return;
			}
		}
		m_listeners.add(RvModelStructureListener.class, listener);
	}

	public void removeListener(RvModelStructureListener listener) {
		m_listeners.remove(RvModelStructureListener.class, listener);
	}

	public RvModelStructureListener[] getListeners() {
		return m_listeners.getListeners(RvModelStructureListener.class);
	}

    
    public RvModelStructure(RvAppState appState) {
        this.appState = appState;
        // The root is created once here; load_fromFolder empties it and refills it.
        this.root = new RvModelStructureNode(this);
    }
    
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
        RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure(true);
        return myDataTree;
    }
    
    
    /**
     * Returns false for a null path or an IOException during the walk. Otherwise it returns true,
     * including when the folder does not exist, in which case the tree is left empty.
     */
    public boolean load_fromFolder(@Nullable Path rootPath) {
    	if (rootPath == null) return false;
    	
        try {
            File rootpathfile = rootPath.toFile();
            // The root is cleared before walking, so an IOException thrown by the walk leaves it
            // empty.
            root.removeAll();
            // This absolute root path is also the prefix that is cut off each file path to form
            // its relative id.
            this.structureFileName = rootpathfile.getAbsolutePath();
            
            List<String> vModelFiles = new ArrayList<String>();
            List<String> vModelFileIds = new ArrayList<String>();
            List<String> vModelPaths = new ArrayList<String>();
            
            Path searchPath = rootPath;
            // Glob pattern handed to FileFinder; the matched names are read from its filenamelist
            // after the walk.
            String modelFileFilter = "*.{msz}";
            FileFinder finder = new FileFinder(modelFileFilter);
            if (! rootpathfile.exists()) {
            	Rvlog.logger.info("loadModel3dStruct : " + rootpathfile + " does not exist!");
            } else {
                Files.walkFileTree(searchPath, finder);	            	
            }
            
            for (String filename : finder.filenamelist) {
            	String modelFileName = filename.replace("\\", "/");
            	
            	File modelFile = new File(modelFileName);
                String modelFile_Path = modelFile.getAbsolutePath();
                // Cuts the root prefix off by length. For example, root /data/models and file
                // /data/models/cars/a.msz give "/cars/a.msz", and the check below turns this into
                // "cars/a.msz".
                String modelFile_RelativPath = modelFile_Path.substring(this.structureFileName.length());
                if (modelFile_RelativPath.startsWith(File.separator)) {
                    modelFile_RelativPath = modelFile_RelativPath.substring(1);
                }
                vModelFiles.add(modelFileName);
                vModelFileIds.add(modelFile_RelativPath);
                
                String modelFile_Name = modelFile.getName();
                // The folder part ends where the file name last occurs: "cars/a.msz" becomes
                // "cars/", and then "cars" once the trailing separator is removed.
                String modelFile_RelativPathShort = modelFile_RelativPath.substring(0, modelFile_RelativPath.lastIndexOf(modelFile_Name));
                if (modelFile_RelativPathShort.endsWith(File.separator)) {
                	modelFile_RelativPathShort = modelFile_RelativPathShort.substring(0, modelFile_RelativPathShort.length() - 1);
                }
                // Each folder path is kept once, in the order it was first seen.
                if (!vModelPaths.contains(modelFile_RelativPathShort)) {
                	vModelPaths.add(modelFile_RelativPathShort);
                }
            }
            
            ArrayList<RvModelStructureNode> modelNodes = new ArrayList<RvModelStructureNode>();
            Map<String, RvModelStructureNode> mapNodes = new HashMap<String, RvModelStructureNode>();

            // First pass: one folder node per collected directory path.
            for (String path : vModelPaths) {
                RvModelStructureNode modelNode = new RvModelStructureNode(this);
                
                String id = path.replace("\\", "/");
                String parentid = null;
                String friendlyname = id;
                // An id such as "cars/sport" gives the name "sport" and the parent "cars"; a
                // top-level id keeps a null parent.
                if (id.contains("/")) {
                    int pos = id.lastIndexOf("/");
                    friendlyname = id.substring(pos + 1);
                    parentid = id.substring(0, pos);
                }
                modelNode.setId(id);
                modelNode.setParentId(parentid);
                modelNode.set(friendlyname, null, false);
                modelNodes.add(modelNode);
                mapNodes.put(modelNode.id(), modelNode);
                
                // create the folder nodes of all ancestors that do not exist yet
                if (parentid != null) {
                    ArrayList<String> ancestorIds = new ArrayList<String>();
                    ArrayList<String> ancestorFriendlyNames = new ArrayList<String>();
                    ArrayList<String> ancestorParendIds = new ArrayList<String>();
                    
                    // For the parent "a/b/c" this builds the ids "a", "a/b", "a/b/c", with parent
                    // ids null, "a", "a/b" and names "a", "b", "c", so every level of the chain
                    // gets its own entry.
                    String[] tmpSplit = parentid.split("/");
                    for (int i=0; i<tmpSplit.length; i++) {
                        String ancestorParentId = null;
                        String ancestorId = null;
                        for (int j=0; j<=i; j++) {
                            if (ancestorId == null) {
                                ancestorId = tmpSplit[j];
                            } else {
                                ancestorId = ancestorId + "/" + tmpSplit[j];
                            }
                            if (j < i) {            
                                if (ancestorParentId == null) {
                                    ancestorParentId = tmpSplit[j];
                                } else {
                                    ancestorParentId = ancestorParentId + "/" + tmpSplit[j];
                                }
                            }
                        }
                        ancestorIds.add(ancestorId);
                        ancestorParendIds.add(ancestorParentId);
                        ancestorFriendlyNames.add(tmpSplit[i]);
                    }
                    
                    for (int i=0; i<ancestorIds.size(); i++) {
                        String id2 = ancestorIds.get(i);
                        String parentid2 = ancestorParendIds.get(i);
                        String friendlyname2 = ancestorFriendlyNames.get(i);
                        RvModelStructureNode existingNode = mapNodes.get(id2);
                        // Ancestors that are already in the map, whether listed or created
                        // earlier, are not created again.
                        if(existingNode == null) {
                            RvModelStructureNode modelNode2 = new RvModelStructureNode(this);
                            modelNode2.setId(id2);
                            modelNode2.setParentId(parentid2);
                            modelNode2.set(friendlyname2, null, false);
                            modelNodes.add(modelNode2);
                            mapNodes.put(modelNode2.id(), modelNode2);
                        }
                    }
                }
            }

            // Second pass: parents are attached only after all folders exist, so the order of the
            // folder list does not matter. A node whose parent id is missing from the map is left
            // unattached.
            for (RvModelStructureNode modelNode : modelNodes) {
                if (modelNode.parentid() == null) {
                    root.addChild(modelNode);
                } else {
                    RvModelStructureNode parentNode = mapNodes.get(modelNode.parentid());
                    if(parentNode != null) {
                    	parentNode.addChild(modelNode);
                    }
                }
            }
            
            // Third pass: a file node for each model file, attached to the folder node built from
            // the same relative path.
            for (int i=0; i<vModelFiles.size(); i++) {
                String fn = vModelFiles.get(i);
                fn = fn.replace("\\","/");
                
                String id = vModelFileIds.get(i);
                id = id.replace("\\","/");
                String parentid = null;
                String friendlyname = id;

                if (id.contains("/")) {
                    int pos = id.lastIndexOf("/");
                    friendlyname = id.substring(pos + 1);
                    parentid = id.substring(0, pos);
                }
                // The extension is dropped from the display name, so "cars/a.msz" shows as "a"
                // under the parent "cars".
                if (friendlyname.contains(".")) {
                	int posDot = friendlyname.lastIndexOf(".");
                	friendlyname = friendlyname.substring(0, posDot);
                }
                
                RvModelStructureNode modelNode = new RvModelStructureNode(this);
                modelNode.setId(id);
                // File nodes pass the normalized file path to set, whereas folder nodes pass null
                // there.
                modelNode.set(friendlyname, fn, false);
                modelNode.setParentId(parentid);
                
                mapNodes.put(modelNode.id(), modelNode);
                if (parentid != null) {
                    RvModelStructureNode parentNode = mapNodes.get(modelNode.parentid());
                    if (parentNode != null) {
                    	parentNode.addChild(modelNode);
                    }
                } else {
                    root.addChild(modelNode);
                }
            }
            return true;
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return false;
    }
}
