/*
 * Builds a tree of annotation nodes from a folder of PNG/JPG images and writes the user's favorite
 * annotations back out as JSON. load_fromFolder walks the folder and creates one node per image
 * and per folder. An image's sibling .txt file supplies its anchor position and mandatory fields,
 * and favorite flags come from a JSON file found by loadFavoriteJson. Nodes are linked to their
 * parents only after all have been created. buildJsonAnnotationFavoritesObject later walks the
 * same tree and emits the favorite nodes in the same field layout that loadFavoriteJson reads. The
 * static selected id is shared by every instance and is reset on each load.
 */
package app.annotation;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.project.RvProjectManager;

import io.gen.FileFinder;
import io.project.IRvProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.swing.event.EventListenerList;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;
import resource.StreamResource;

import rv3D.Nullable;

import util.RvUtilFile;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.orga.RvStringMap;
import util.resource.Rv_Resourceloader;
import util.text.RvUtilText;

public class RvAnnotationStructure {
	
	/**
	 * Three-argument callback that walkAllChildren uses to hand each node's name, path and
	 * favorite flag to its caller.
	 */
	@FunctionalInterface
	public  interface TriConsumer<A,B,C> {
	    void accept(A first, B second, C third);
		}

	/**
	 * One favorite entry as stored in FavoriteAnnotation.json; the three component names match the
	 * JSON keys read in getAnnotationFavoriteDatas(Object) and written in
	 * buildJsonAnnotationFavoritesObject.
	 */
	public static record AnnotationFavoriteData(String categoryId, String path, boolean isFavorite) {}

	/**
	 * Static, so one value is shared by all structures; each load_fromFolder call overwrites it
	 * with the id that findDefaultAnnotationId picks.
	 */
	public static String currentlySelectedAnnotationId = "";
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	public RvMetadataSet getMetadataSet () {return m_metadataSet;}

	private final EventListenerList m_listeners = new EventListenerList();
	
	private String structureFileName;
	private RvAnnotationStructureNode root;
	private RvAppState appState;

	
	
	public static final String DEFAULT_ANNOTATION_ICON = "annotation.png" ;
	
	/**
	 * Keys looked up in the key/value part of an anchor .txt file; the anchor key is spelled
	 * exactly as it must appear in that file.
	 */
	private static final String KEY_MANDATORY_FIELDS = "MANDATORY_FIELDS";
	private static final String KEY_ANCHOR_POSITION = "ANCHOR_POSITON";

	/**
	 * Stays null until load_fromFolder runs on an existing folder; the missing-folder branch
	 * leaves it unchanged.
	 */
	private List<AnnotationFavoriteData> m_annotationFavoriteDatas;

	public List<AnnotationFavoriteData> getAnnotationFavoriteDatas(){
		return m_annotationFavoriteDatas;
	}
	
	public String structureFileName() {return structureFileName;}
	public RvAnnotationStructureNode root() {return root;}
	public RvAppState appState() {return appState;}
	
	/**
	 * Checks by identity first, so registering the same listener twice keeps a single entry and it
	 * is notified once.
	 */
	public void	addListener(RvAnnotationStructureListener listener)	{
		RvAnnotationStructureListener[] listeners = m_listeners.getListeners(RvAnnotationStructureListener.class);
		for(int i = 0; i < listeners.length; i++)
			if(listeners[i] == listener)
				return;

		m_listeners.add(RvAnnotationStructureListener.class, listener);
	}

	public void	removeListener(RvAnnotationStructureListener listener)
	{ m_listeners.remove(RvAnnotationStructureListener.class, listener); }
	
	public RvAnnotationStructureListener[] getListeners() {
		return m_listeners.getListeners(RvAnnotationStructureListener.class);
	}


	/**
	 * The root starts empty; load_fromFolder later replaces it with a newly built tree.
	 */
	public RvAnnotationStructure( RvAppState appState) {
		this.appState = appState;
		root = new RvAnnotationStructureNode(this);
	}
	
	
	/**
	 * Returns the root itself when the id matches, otherwise whatever the root's child search
	 * finds, which may be null.
	 */
	@Nullable
	public RvAnnotationStructureNode getNodeById(String idnode) {
		if (root.isSameId(idnode)) {
			return root;
		} else {
			return root.getChildById(idnode);
		}
	}

	
	
    public  RvTreeTableUserObjectStructure  toTreeTableUserObjectStructure  ()  {
    	RvTreeTableUserObjectStructure myDataTree  = root.toTreeTableUserObjectStructure(true ) ;
        return myDataTree;
    }

	/**
	 * Lines containing "::" are collected as key/value pairs, and every other line is tried as a
	 * bare "x y" anchor. The ANCHOR_POSITON key is applied after the loop, so it overrides a bare
	 * anchor line. Any failure, including a missing file, is only logged and leaves the node
	 * partly set.
	 */
	private void read_anchorFile(String path, RvAnnotationStructureNode node) {
		try  {
			String line = "";
			try(var fileReader = new FileReader(path))
			{
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				RvStringMap  stringMap = new RvStringMap();

				// set anchorage point
				while ((line = bufferedReader.readLine()) != null) {
					if (line.contains("::"))
						stringMap.addFromString(line);
					else
						readAnchorPosition(node, line);
				}
				bufferedReader.close();
				bufferedReader  = null;

				// MANDATORY_FIELDS holds names joined by "#", e.g. "NAME#OTHER"; only NAME is
				// recognised, and the loop stops once it is found.
				String fieldsStr = stringMap.get(KEY_MANDATORY_FIELDS);
				if (null != fieldsStr) {
					String[] fieldsArr = fieldsStr.split("#");
					for (String fieldStr : fieldsArr) {
						if (fieldStr.equals(RvDEBase.BaseProperty.NAME.name())) {
							node.setMandatoryField(RvDEBase.BaseProperty.NAME);
							break;
						}
					}
				}

				fieldsStr = stringMap.get(KEY_ANCHOR_POSITION);
				if (null != fieldsStr) {
					readAnchorPosition(node, fieldsStr);
				}				
			}
		} catch (Exception e) {
			Rvlog.logger.error("Error in reading the anchor annotation file : " + Rvlog.toString(e));
		}
	}
	
	
	/**
	 * Splits on single spaces and acts only when exactly two tokens result. "0.25 0.75" sets
	 * (0.25, 0.75), while "0.25  0.75" (two spaces) or a lone number is ignored. 0.5 is given to
	 * string2Number as the fallback for each coordinate.
	 */
	private void readAnchorPosition(RvAnnotationStructureNode node, String str) {
		String tmpStr[] = str.split(" ");
		
		
		if (tmpStr.length == 2) {
			double x = RvUtilParsing.string2Number(tmpStr[0].trim(), 0.5).doubleValue();
			double y = RvUtilParsing.string2Number(tmpStr[1].trim(), 0.5).doubleValue();
			node.setAnchorPosition(x, y);
		}
	}
	
	/**
	 * Converts the parsed JSON into records. Anything that is not a List gives an empty list, and
	 * list elements that are not Maps are skipped.
	 */
	private List<AnnotationFavoriteData> getAnnotationFavoriteDatas(Object datas) {
		List<AnnotationFavoriteData> favoriteAnnotationDatas = new ArrayList<AnnotationFavoriteData>();
		
		if(datas instanceof List<?> list)
		{
			for(Object o : list)
			{
				if(o instanceof Map<?,?> m)
				{
					AnnotationFavoriteData f = new AnnotationFavoriteData(
						(String)m.get("categoryId"), 
						(String)m.get("path"),
						(boolean)m.get("isFavorite"));
					favoriteAnnotationDatas.add(f);
				}
			}
			return favoriteAnnotationDatas;
		}
		
		return favoriteAnnotationDatas;
	}

	/**
	 * Looks for FavoriteAnnotation.json in the project's annotation folder and in the OS user data
	 * folder. When both exist, the user data file is read. An empty list is returned when neither
	 * exists, when parsing yields null, or on an IOException.
	 */
	public List<AnnotationFavoriteData> loadFavoriteJson() {
		boolean isInProject = false;
		boolean isInOsApplicationDataFolder = false;

		//Check that FavoriteAnnotation.json exists in project folder
		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();

		Path annotationPathInProject = RvConfiguration.getcurrent().get_ANNOTATIONFOLDER_PATH(mainProject);
		Path projectJsonFile = annotationPathInProject.resolve("FavoriteAnnotation.json");
		
		if(RvUtilFile.isExistingFile(projectJsonFile))
			isInProject = true;

		//Check that FavoriteAnnotation.json exists in os application data folder 
		Path dataPath = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH();
		Path favoriteAnnotationFilePath = dataPath.resolve("FavoriteAnnotation.json");
		
		if(RvUtilFile.isExistingFile(favoriteAnnotationFilePath))
			isInOsApplicationDataFolder = true;

		if(!isInProject && !isInOsApplicationDataFolder){
			Rvlog.errorf("[LoadFavoriteJson] : {0}", "The FavoriteAnnotation.json do not exist !");
			return Collections.emptyList();
		}

			
		// Of the three branches, only the case "project file present, user data file absent" reads
		// the project file.
		try {
			Object datas;
			if(isInProject)
				if(isInOsApplicationDataFolder)
					datas = RvUtilParsing.readJsonFromFile(favoriteAnnotationFilePath.toString());
				else
					datas = RvUtilParsing.readJsonFromFile(projectJsonFile.toString());
			else
				datas = RvUtilParsing.readJsonFromFile(favoriteAnnotationFilePath.toString());
			return datas != null 
				? getAnnotationFavoriteDatas(datas)
				: Collections.emptyList();
		} catch (IOException e) {
			Rvlog.errorf("[LoadFavoriteJson] : {0}", e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * Rebuilds the root from the folder. If the folder is missing, a single default node is built
	 * from application resources and the method returns early, without setting structureFileName
	 * or loading favorites. Otherwise every PNG/JPG under the folder becomes a node. If the file
	 * walk throws, the error is logged and the previous root is kept, because the root is replaced
	 * only after the walk.
	 */
	public void load_fromFolder(Path rootPath) {
		try {
			var rootpathfile = rootPath.toFile();

			/* In the case the given path do not exist and their is need to load the default annotation */
			if(!rootpathfile.exists()) {
				var ressourcePath = Paths.get(RvConfiguration.getcurrent().get_APPLICATION_PATH()).resolve(Rv_Resourceloader.getPathResDir()).toAbsolutePath();
				Path imagePath =	ressourcePath.resolve(DEFAULT_ANNOTATION_ICON).toAbsolutePath();
				Path textPath = 	ressourcePath.resolve("annotation.txt").toAbsolutePath();
				
				//this annotation is child of the root node
				RvAnnotationStructureNode annotationNode = new RvAnnotationStructureNode(this);
				// The default node's id is the image file name, so findDefaultAnnotationId sees a
				// ".png" id and selects it.
				annotationNode.setId(DEFAULT_ANNOTATION_ICON);
				annotationNode.setName("annotation", false);

				Rvlog.logger.debug("[ANNOTATIONS] given path doesn't exist : " + rootPath.toString());
				Rvlog.logger.debug("[ANNOTATIONS] loaded default annotation");
				Rvlog.logger.debug("[ANNOTATIONS] Ressource path: " + ressourcePath);
				Rvlog.logger.debug("[ANNOTATIONS] Image path: " + imagePath);
				Rvlog.logger.debug("[ANNOTATIONS] Text path: " + textPath);
				
				read_anchorFile(textPath.toString(), annotationNode);
				
				root = new RvAnnotationStructureNode(this);
				// the structure: annotation node is children of root node
				root.addChild(annotationNode);

				currentlySelectedAnnotationId = findDefaultAnnotationId(root);

				return;
			}

			Rvlog.logger.info("[ANNOTATIONS] " + rootpathfile + " exist.");
			
			// Relative ids below are computed by cutting this absolute prefix off each image's
			// absolute path, so the found files must lie under this folder.
			structureFileName = rootpathfile.getAbsolutePath();

			ArrayList<String> imageFiles = new ArrayList<String>();
			Path searchPath = rootPath;
			
			FileFinder finder = new FileFinder("*.*");
			
			Files.walkFileTree(searchPath, finder);
			for (String filename : finder.filenamelist) {
				String ImageFileName = filename.replace("\\", "/");
					imageFiles.add(ImageFileName);
			}
			// Dossier précédent
			String previousFolderName = "";
			// Dossier qui a servi de branche
			String LastFolderUsedAsNode = "";
			String imageFile_RelativPath = "";
			String imageFile_RelativPathShort = "";
			String id = "";
			String parentid = "";
			String name = "";
			
			// Favorites must be loaded before the loop, since each image node looks up its flag in
			// this list by name.
			m_annotationFavoriteDatas = loadFavoriteJson();
			
			//create root node
			root = new RvAnnotationStructureNode(this);
			root.setName("", false);

			// On sauvegarde tous les noeuds sans les ajouter automatiquement dans Root, il faut d'abord creer les branches et les feuilles 

			// icon_default
			var iconName = "question.png";
			ImageDescriptor descDefault = ImageDescriptor.create(StreamResource.Source.APP_PACKAGE, Paths.get(iconName));
			// Fallback icon for folder nodes whose image resource does not exist and for the final
			// folder node created after the loop.
			ImageResource resDefault = ResourceManager.DEFAULT.getImage(descDefault, IOwner.garbageLinked(iconName));
			
			List<RvAnnotationStructureNode> annotationNodes = new ArrayList<RvAnnotationStructureNode>();
			Map<String, RvAnnotationStructureNode> mapNodes = new HashMap<String, RvAnnotationStructureNode>();
				
				for (String filename : finder.filenamelist) {
					// The extension test is case-insensitive because of toUpperCase, so "a.Png"
					// and "b.JPG" both count; every other file is skipped.
					String extension = filename.substring(filename.lastIndexOf(".") + 1).toUpperCase();
					if (extension.equals("PNG") || extension.equals("JPG")) {
						//-----------------Build a node for each png-----------------
						File imageFile = new File(filename);
						String sPathImage = imageFile.getAbsolutePath();
						imageFile_RelativPath = sPathImage.substring(structureFileName.length());
						if (imageFile_RelativPath.startsWith(File.separator))
							imageFile_RelativPath = imageFile_RelativPath.substring(1);
						String imageFile_Name = imageFile.getName();
						// ImageDescriptor of the png file
						ImageDescriptor descImg = ImageDescriptor.create(StreamResource.Source.GENERIC, imageFile.toPath());
						ImageResource resImg = ResourceManager.DEFAULT.getImage(descImg, null);

							// Folder part of the relative path without a trailing separator, e.g.
							// "Signs/Stop.png" gives "Signs" and a top-level "Stop.png" gives "".
							imageFile_RelativPathShort = imageFile_RelativPath.substring(0, imageFile_RelativPath.lastIndexOf(imageFile_Name));
						if (imageFile_RelativPathShort.endsWith(File.separator))
							imageFile_RelativPathShort = imageFile_RelativPathShort.substring(0, imageFile_RelativPathShort.length()-1);

						// A folder node is created for the previous image's folder when the
						// current image lies in a different folder and that folder has not already
						// been made a node. Files must therefore arrive grouped by folder for each
						// folder to appear once.
						if (!imageFile_RelativPathShort.equals("") && !previousFolderName.equals("") 
							&& !imageFile_RelativPathShort.equals(previousFolderName) && 
							!LastFolderUsedAsNode.equals(previousFolderName)) {

							id = previousFolderName;
							name = previousFolderName;
							parentid = "";
							// Nested folders split at the last separator: "Signs/Road" becomes the
							// node named "Road" with parent id "Signs".
							if (previousFolderName.contains(File.separator)) {
								name = previousFolderName.substring(previousFolderName.lastIndexOf(File.separator)+1);
								parentid = previousFolderName.substring(0, previousFolderName.lastIndexOf(File.separator));
							}
							
							RvAnnotationStructureNode annotationNodeDossier = new RvAnnotationStructureNode(this);
							annotationNodeDossier.setId(id);
							annotationNodeDossier.setName(name, false);
							if (resImg.exists()) {
								annotationNodeDossier.setIcons(resImg, false);
							} else {
								annotationNodeDossier.setIcons(resDefault, false);
							}

							if (!parentid.equals("")) {
								annotationNodeDossier.setParentId(parentid);
							}

							// Reading hotspots
							Path filePath = imageFile.toPath();
							// The .txt name replaces the last three characters of the image name,
							// e.g. "Stop.png" becomes "Stop.txt"; this assumes a three-letter
							// extension.
							Path txtFilePath = filePath.getParent().resolve(imageFile_Name.substring(0, imageFile_Name.length()-3)+"txt");
							if(txtFilePath.toFile().exists())
								read_anchorFile(txtFilePath.toString(), annotationNodeDossier );

							// On stocke la node dans la liste et dans une Map
							annotationNodes.add(annotationNodeDossier);
							mapNodes.put(annotationNodeDossier.id(), annotationNodeDossier);

							LastFolderUsedAsNode = previousFolderName;
						}

						id = imageFile_RelativPath;
						name = imageFile_Name.substring(0, imageFile_Name.lastIndexOf("."));
						parentid = "";
						if (!imageFile_RelativPathShort.equals("")){
							parentid = imageFile_RelativPathShort;
							// An image named like its folder stands for the folder itself. For
							// "Stop/Stop.png" the id becomes "Stop" and the parent id becomes "",
							// so the node attaches to the root. LastFolderUsedAsNode is recorded
							// so that no separate folder node is made for it.
							if (imageFile_RelativPathShort.endsWith(name)) {
								LastFolderUsedAsNode = imageFile_RelativPathShort;
								parentid = imageFile_RelativPathShort.substring(0, imageFile_RelativPathShort.lastIndexOf(name));
								id = imageFile_RelativPathShort;
							}
						}

						RvAnnotationStructureNode annotationNode = new RvAnnotationStructureNode(this);
						annotationNode.setId(id);
						annotationNode.setName(name, false);
						annotationNode.setIcons(resImg, false);
						// Matches favorites by display name against categoryId; when several
						// entries match, the last one wins.
						for(AnnotationFavoriteData data : m_annotationFavoriteDatas){
							if(data.categoryId.equals(annotationNode.name()))
								annotationNode.setFavorite(data.isFavorite);
						}
						
						if (!parentid.equals("")) {
							annotationNode.setParentId(parentid);
						}

						// Reading hotspots
						Path filePath = imageFile.toPath();
						Path txtFilePath = filePath.getParent().resolve(imageFile_Name.substring(0, imageFile_Name.length()-3)+"txt");
						if(txtFilePath.toFile().exists())
							read_anchorFile(txtFilePath.toString(), annotationNode );

						// On stocke la node dans la liste et dans une Map
						annotationNodes.add(annotationNode);
						mapNodes.put(annotationNode.id(), annotationNode);

						// On sauvegarde le precedent
						previousFolderName = imageFile_RelativPathShort;
					}
				}
			// The loop only creates a folder node when it reaches the next folder, so the last
			// folder seen still needs one here.
			if (!imageFile_RelativPathShort.equals("") && !previousFolderName.equals("") && !LastFolderUsedAsNode.equals(previousFolderName)) {
				
				id = previousFolderName;
				name = previousFolderName;
				parentid = "";
				if (previousFolderName.contains(File.separator)) {
					name = previousFolderName.substring(previousFolderName.lastIndexOf(File.separator)+1);
					parentid = previousFolderName.substring(0, previousFolderName.lastIndexOf(File.separator));
				}
				RvAnnotationStructureNode annotationNode = new RvAnnotationStructureNode(this);
				annotationNode.setId(id);
				annotationNode.setName(name, false);
				annotationNode.setIcons(resDefault, false);
				if (!parentid.equals("")) {
					annotationNode.setParentId(parentid);
				}
				// On stocke la node dans la liste et dans une Map
				annotationNodes.add(annotationNode);
				mapNodes.put(annotationNode.id(), annotationNode);
				LastFolderUsedAsNode = previousFolderName;
			}
			// Linking waits until all nodes exist, so a parent created after its child is still
			// found. Nodes with no parent id go under the root, and a node whose parent id is not
			// in the map is left out of the tree.
			for (RvAnnotationStructureNode annotationNode : annotationNodes) {
				if (annotationNode.parentid() == null) {
					root.addChild(annotationNode);
				} else {
					RvAnnotationStructureNode parentNode = mapNodes.get(annotationNode.parentid());
					if (parentNode != null) {
						parentNode.addChild(annotationNode);
					}
				}
			}
			
			// the default annotation, it may change
			currentlySelectedAnnotationId = findDefaultAnnotationId(root);
			
		} catch (IOException e) {
			Rvlog.logger.error("[ANNOTATION] " + e.toString());
		}
	}

	/**
	 * Picks the first direct child whose id ends in png or jpg. If there is none, it recurses into
	 * the first child with any other id, which may be a folder or an image standing for a folder.
	 * It returns "" when nothing is found, e.g. for an empty tree.
	 */
	private String findDefaultAnnotationId(RvAnnotationStructureNode annStruct) {
		String defAnnId = "";
		
		// first set the first picture as default
		for (int i = 0; i < annStruct.children().size(); i++) {
			String id = annStruct.children().get(i).id();
			if (id.substring(id.lastIndexOf(".")+1).toUpperCase().equals("PNG") ||
				id.substring(id.lastIndexOf(".")+1).toUpperCase().equals("JPG")) {
					defAnnId =  id;
					break;
			}
		}
		if (defAnnId.equals("")) {
			// no picture in the structure, search in the first child folder
			for (int i = 0; i < annStruct.children().size(); i++) {
				String id = annStruct.children().get(i).id();
				if (!id.substring(id.lastIndexOf(".")+1).toUpperCase().equals("PNG") &&
					!id.substring(id.lastIndexOf(".")+1).toUpperCase().equals("JPG")) {
					defAnnId =  findDefaultAnnotationId(annStruct.children().get(i));
					break;
				}
			}
		}
		return defAnnId;
	}

	/**
	 * Writes one JSON array holding only the favorite nodes, each with the categoryId, path and
	 * isFavorite keys that getAnnotationFavoriteDatas(Object) reads back.
	 */
	public void buildJsonAnnotationFavoritesObject(JsonWriter jsonWriter
	) {
		JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
		walkAllChildren(root(), (name, path, isFavorite) -> {
			if(isFavorite)
			{
				// Both strings are passed through trimBeforeLast with the U+2605 star character
				// and then trimmed before being stored.
				name = RvUtilText.trimBeforeLast(name, '\u2605').trim();
				path = RvUtilText.trimBeforeLast(path, '\u2605').trim();
				
				JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder()
					.add("categoryId", name)
					.add("path", path != null ? path : "")
					.add("isFavorite", isFavorite.booleanValue());
				
				jsonArrayBuilder.add(jsonObjectBuilder.build());
			}
		});
		jsonWriter.writeArray(jsonArrayBuilder.build());
	}

	
	/* 
	 * Iterates through all the children from the root node
	 * 
	 * Performs the action
	 */
	private void walkAllChildren(RvAnnotationStructureNode root, final TriConsumer<String, String, Boolean> action){	
		if (root==null) return;

		Deque<RvAnnotationStructureNode> stack= new ArrayDeque<RvAnnotationStructureNode>(16);
		stack.push(root);
		
		while(!stack.isEmpty()){
			RvAnnotationStructureNode n=stack.pop();

			List<RvAnnotationStructureNode> children = n.children();
			if(children!=null)
				//Inverter order of iteration
				for (int i=children.size()-1; i>=0; i--)
					//Only throw children that are valid onto the stack
					if(children.get(i)!=null)
						stack.push(children.get(i));
			
			//Performs action with label then path expression: 
			action.accept(n.name(), children.isEmpty()? n.path().toString() : children.get(0).path().toString(), n.isFavorite());
		};

	}
	
}
