/*
 * Loads a binary RV3D group stream into the project's item database. It reads a header, parses its
 * ADDITIONAL INFO flags, and then follows one of two layouts. In the flat layout it reads a group
 * table, builds an organisation breakdown tree (OBS), and creates one item group per OBS node with
 * prepareEmptyGroup. It then reads items one by one with readItemBinary, which places each item in
 * its group through an OBS-to-group map. In the tree layout the groups and items are read
 * recursively. getAttachedDataMap separately indexes the zip entries under ATTACHEDFILES by item
 * folder.
 */
package io.rv3d;

import app.appstate.RvAppState;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.CountingDataInputStream;
import io.RvLoader;
import io.files.GroupFileFormat;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NotificationsUtil;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;

public class RvLoaderBinaryRV3D extends RvLoader
{
    //stratch/utility variables
    private      AtomicInteger              m_nbPrim             = new AtomicInteger(0);
    /**
     * Counts items rejected in readItemBinary, either because the factory returned null or because
     * the item was invalid; m_nbPrim counts the items actually placed. Both counters are reset at
     * the start of each parse.
     */
    private      AtomicInteger              m_nbPrimNonInstance  = new AtomicInteger(0);
    public       int[]                      nbPrimPerType        = new int[12];
    public                 int              groupCtr              = 0;

    private RvAppState                         m_appState;
    /**
     * Root of the OBS tree, rebuilt by parseObjectStreamBinary in the flat layout; its dataManager
     * holds HEADER INFO, GROUP INFO and IGNORE LEVEL.
     */
    protected        RvBaseOBS                  organisationBreakdownStructure = new RvBaseOBS();
    @Override
    public RvBaseOBS getRootNode() { return organisationBreakdownStructure; }
    
    /**
     * Compared with the header's NAME to decide whether the content gets its own group, and used
     * as the id of the root OBS and, with "name in header", of every group.
     */
    private String rootGroupName = "";


    private RvProject                         m_project;
    /**
     * Replaced by a new empty list at the start of each parseObjectStreamBinary call.
     */
    private List<RvConfigurationManager> levelItemManagers = new ArrayList<>();
    private boolean m_bKeepGeometries;

    public List<RvConfigurationManager> levelItemManagers()      { return levelItemManagers; }
    public RvBaseOBS organisationBreakdownStructure() { return organisationBreakdownStructure; }
    public int getNbPrim()                                { return m_nbPrim.get(); }
    public int getNbPrimNonInst()                         { return m_nbPrimNonInstance.get(); }

    /**
     * An attached zip entry together with its path below the item folder, for example docs/a.pdf.
     */
    public record ZipEntryData(ZipEntry entry,Path entrySubPathInZip) {}
    
	/**
	 * Leaves rootGroupName empty, so a header NAME that is not blank makes the content embed in
	 * its own group.
	 */
	public RvLoaderBinaryRV3D(RvAppState appState, RvProject project)
	{
        super();
        for (int i = 0; i < nbPrimPerType.length; i++) {
            nbPrimPerType[i] = 0;
        }
		m_appState = appState;
        m_project = project;
	}


    public RvLoaderBinaryRV3D(RvAppState appState, RvProject project, String rootGroupName, IRvNotifProgress notif)
    {
        super(notif);
        this.rootGroupName = rootGroupName;
        m_notif.setPercent(0);
        
        Arrays.fill(nbPrimPerType, 0);
        m_appState   = appState;
        m_project = project;
        // Geometries are kept only when there is no project or the project has no DE to hand items
        // to.
        m_bKeepGeometries = m_project == null || m_project.getDE() == null;
    }
    
    public static final String FORMAT_TAG_NO_TEXTURE   = "untextured";
    public static final String FORMAT_LIGHT            = "light";
    public static final String FORMAT_COMPLETE         = "complete";
    /**
     * Composite tags join with a comma, giving "complete,untextured" and "light,untextured".
     */
    public static final String FORMAT_COMPLETE_NO_TEXTURE = FORMAT_COMPLETE + "," + FORMAT_TAG_NO_TEXTURE;
    public static final String FORMAT_LIGHT_NO_TEXTURE    = FORMAT_LIGHT + "," + FORMAT_TAG_NO_TEXTURE;

    @Override
    public RvDEItemGroup parseObjectStreamBinary(CountingDataInputStream ctdis) throws Exception {
    	// The parse settings come from the inherited configManager; a loaded structure must hang
    	// under an existing node of this loader's project.
    	RvGroupStructureNode fatherGroupNode = configManager.fatherGroupNode;
    	if(fatherGroupNode==null)
    	{
    		getNotif().addError("Trying to load an orphan group structure node (not allowed)");
    		return null;
    	}

        if(!RvProjectManager.belongToTheSameProject(fatherGroupNode, m_project) )
        {
    		getNotif().addError("Trying to perform a conflicting operation between different projects (not allowed)");
    		return null;
        }
    	
        long totalTimeStart = System.currentTimeMillis();

        ctdis.available();
        // Resets the per-parse state so that one loader can be run again.
        levelItemManagers = new ArrayList<>();
        m_nbPrim.set(0);
        m_nbPrimNonInstance.set(0);

        RvConfigurationManager newItemsMgr = new RvConfigurationManager();
        // Timing buckets in nanoseconds; readItemBinary adds to slots 0 to 5.
        long[] sections =new long[10];//instrumentation

        RvConfigurationManager header = RvIoBinaryRV3D.readHeaderBinary(ctdis, getNotif());
        if(header==null)
        	return null;
        // The version id and internal format are passed to every group and item reader, so they
        // must be known before any body data is read.
        inputFileVersionId = header.getString("VERSIONID", null);
 
        boolean bIgnoreRootLevel = false;
        boolean bNameInHeader      = false;
        boolean bAsTreeStructure = false;
        String additionalInfo = (String) header.getConfigurationItem("ADDITIONAL INFO");
       
        if(additionalInfo!=null)
        {
        	// ADDITIONAL INFO is a ';'-separated list of "tag" or "tag=value" entries. Tags are
        	// trimmed and lower-cased, so "Ignore Root Level; internal format=light" sets
        	// bIgnoreRootLevel and an internal format of "light".
        	String[] tmpSplit = additionalInfo.split(";");
        	for(int i=0;i<tmpSplit.length;i++)
        	{
                String[] tmpSplit2 = tmpSplit[i].trim().split("=");
                String tag = tmpSplit2[0].trim().toLowerCase();
                switch (tag) {
                    case "ignore root level" -> bIgnoreRootLevel = true;
                    case "internal format" -> {
                        // An "internal format" entry without exactly one '=' value is skipped, and
                        // the format read from the superclass stays as it was.
                        if(tmpSplit2.length!=2)
                            continue;
                        String data = tmpSplit2[1].trim();
                        inputFileInternalFormat = data;
                    }
                    case "name in header" -> bNameInHeader = true;
                    case "tree structure" -> {
                        bAsTreeStructure = true;
                        getNotif().addDebug("WARNING : This MSB file is TREE STRUCTURED");
                    }
                    default -> {
                    }
                }
        	}
        }

        boolean embedInFilenamedGroup = false;
        
        if(bIgnoreRootLevel)
        	embedInFilenamedGroup=false;
        else
        {
            String rootGroupNameAsSpecifiedInHeader = (String) header.getConfigurationItem("NAME");
            // The comparison is trimmed and case-insensitive, so a header NAME of " Site" matches
            // a rootGroupName of "site" and no extra group level is added.
            if (rootGroupNameAsSpecifiedInHeader.toLowerCase().trim().equals(rootGroupName.toLowerCase().trim()))
            {
                embedInFilenamedGroup = false;
            }
            else
            	embedInFilenamedGroup=true;
        }


        RvDEItemGroup existingRootGroup = configManager.highestLevelGroup;
        boolean bStoreInDB = configManager.bStoreInDB;
        Color col = configManager.col;
        RvElementStatusFlag statusFlag = configManager.statusFlag ;
        Path srcAttachedFilesPath = configManager.srcAttachedFilesPath ;
        File srcAttachedFilesDir = srcAttachedFilesPath!=null? srcAttachedFilesPath.toFile() : null ;
        int nbItemsMaxCreationAllowed = configManager.nbItemsMaxCreationAllowed ;
        boolean bAddToDE = configManager.addToDE ;
        File fileSource = configManager.fileSource ; 
        // Relative texture paths are resolved against the source file's own path.
        Path textureRootPath = fileSource!=null? fileSource.toPath() : null;
        
        RvDEItemGroup highestLevelGroup =null;
        // Last progress percentage reported, shared with acknowledgeProgress or with the recursive
        // reader so that each repeats no step.
        RvMutable.Int previousPercentRead =new RvMutable.Int();
        
		if (!bAsTreeStructure)
		{
			
			//set header 
			organisationBreakdownStructure.setDataManager(new RvConfigurationManager());
			organisationBreakdownStructure.setId(rootGroupName);
			RvConfigurationManager dataManager = organisationBreakdownStructure.dataManager();
			dataManager.setConfigurationItem("HEADER INFO", header);
			
			RvConfigurationManager groupInfo = new RvConfigurationManager();
			groupInfo.setConfigurationItem("COLOR", header.getConfigurationItem("GROUPCOLOR"));
			dataManager.setConfigurationItem("GROUP INFO", groupInfo);
			// Stored inverted: true means the root level adds no group of its own.
			// prepareEmptyGroup reads this key.
			dataManager.setConfigurationItem("IGNORE LEVEL", !embedInFilenamedGroup);

			//read OBS structure
			List<RvBaseOBS> lesOBS    = new ArrayList<>();
			List<RvBaseOBS> lesOrphelins = new ArrayList<>();
			Map<Integer, RvBaseOBS> OBSmgr = new HashMap<>();
			
			// The group table is an int count followed by that many records; a record the reader
			// returns as null is skipped.
			int nbGroups = ctdis.readInt();
			for(int i=0;i<nbGroups;i++)
			{
				groupInfo = RvDEItemGroup.readBinaryDum(ctdis, inputFileVersionId, inputFileInternalFormat);
				if(groupInfo!=null)
				{
					int grpid = (int)groupInfo.getConfigurationItem("ID");
					String grpname= (String)groupInfo.getConfigurationItem("NAME");
					// Integer.MIN_VALUE marks "no FATHER ID", both here and in the linking pass
					// below.
					int grpfatherid = Integer.MIN_VALUE;
					if(groupInfo.containsConfigurationItem("FATHER ID"))
						grpfatherid = (int)groupInfo.getConfigurationItem("FATHER ID");
					
					RvBaseOBS obs = new RvBaseOBS();
					lesOBS.add(obs);
					obs.setDataManager(new RvConfigurationManager());
					dataManager = obs.dataManager();
					dataManager.setConfigurationItem("GROUP INFO", groupInfo);
                    obs.setId(bNameInHeader ? rootGroupName : grpname);
					// With duplicate ids the last record read wins here, so items and children
					// that name that id go to that group.
					OBSmgr.put(grpid,obs);
					
					if(grpfatherid==Integer.MIN_VALUE)
					{
						getNotif().addDebug("Reading orphan group (root?) : "+obs.id()+", groupId = "+grpid);
						lesOrphelins .add(obs);
					}
				}
			}
			//build the OBS tree from the father ids (groups without a known father go under the root)
			for(RvBaseOBS obs:lesOBS)
			{
				dataManager = obs.dataManager();
				groupInfo = (RvConfigurationManager) dataManager.getConfigurationItem("GROUP INFO");
				int grpid = (int)groupInfo.getConfigurationItem("ID");
				int grpfatherid = Integer.MIN_VALUE;
				if(groupInfo.containsConfigurationItem("FATHER ID"))
					grpfatherid= (Integer)groupInfo.getConfigurationItem("FATHER ID");

				RvBaseOBS fatherOBS = null;
				if(grpfatherid!=Integer.MIN_VALUE)
					fatherOBS = OBSmgr.get(grpfatherid);
				
				if(fatherOBS!=null)
				{
					fatherOBS.addChild(obs);
				}
				else
				{
					organisationBreakdownStructure.addChild(obs);
				}
					
			}
			
			RvConfigurationManager groupObsMappingMgr = new RvConfigurationManager();
			// Creates the DE groups that mirror the OBS tree and fills groupObsMappingMgr, which
			// readItemBinary needs to find each item's group.
			highestLevelGroup = prepareEmptyGroup(existingRootGroup,organisationBreakdownStructure, m_appState, fatherGroupNode, col, bAddToDE, bStoreInDB,getNotif(),groupObsMappingMgr);

			if(highestLevelGroup!=null)
			    highestLevelGroup.startLoading(this);
            resultManager.setConfigurationItem("highestLevelGroup", highestLevelGroup);

            // Fixes the OBS paths before any item is read; readItemBinary copies each OBS's PATH
            // and RF into item metadata.
            organisationBreakdownStructure.fixatePath(true);
			
			//Group structure is ready, import data
			getNotif().addDebug("Creating items");

		// The item section starts with a flag. When it is true an int count follows and exactly
		// that many items are read; otherwise items are read while the stream reports bytes
		// available.
		boolean hasNbItem = ctdis.readBoolean();
		int nbItemsExpected = hasNbItem? ctdis.readInt() : 0;
		int nbItems = nbItemsExpected;
		if(hasNbItem)
			getNotif().addMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvSystem.groups.importItemsExpected",nbItemsExpected));
        
		// The count uses post-decrement, so a count of 3 tests 3, 2 and 1 as above zero and runs
		// three times.
		while(hasNbItem? nbItems-->0 : ctdis.available()>0)
		{
			// Checked before each read with strict greater-than. With a limit of 5, a sixth item
			// is still read when five exist, and the loop stops at the following check.
			if(m_nbPrim.get() > nbItemsMaxCreationAllowed) // we stop
				break;

            acknowledgeProgress(ctdis,previousPercentRead,m_progressWatcher,getNotif());
			
			RvDEItem item = null;
			item = readItemBinary(ctdis, inputFileVersionId, inputFileInternalFormat, textureRootPath,m_mtxUserToProjMotor,statusFlag,srcAttachedFilesDir,configManager.attachedDataMap,bAddToDE,bStoreInDB,null,m_project, OBSmgr, organisationBreakdownStructure, groupObsMappingMgr, getNotif(),sections,newItemsMgr,m_nbPrim ,m_nbPrimNonInstance );
			
			// Only an exception or a null result from the item factory stops the loop; invalid or
			// filtered items come back non-null and reading goes on.
			if(item==null)
				break;
		}
		getNotif().addMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvSystem.groups.importItemsCreated",m_nbPrim));
		
		// newItemsMgr maps each class id to how many items of that class were placed; each pair
		// becomes one statistics message.
		Set<Map.Entry<Object, Object>> set = newItemsMgr.getiterableSet();
		for (Map.Entry<Object, Object> entry : set)
		{
		    int itemClassId = (int)entry.getKey(); 
		    int nbItemsOfThatType = (int)entry.getValue(); 
		    getNotif().addMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvSystem.groups.importItemsTypeCreated",RvDEItem.getTranslatedNameForID(itemClassId),nbItemsOfThatType));
		}
		
		getNotif().addMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation("RvSystem.groups.importItemsFailed",getNbPrimNonInst()));

		long totalTimeTaken = System.currentTimeMillis() - totalTimeStart;
		long seconds = totalTimeTaken / 1000;
		long mins = seconds / 60;
		seconds -= mins * 60;
        } else
        {
        String tag = ctdis.readUTF();
        // The tree layout must begin with the UTF tags BEGIN_STRUCTURE and then BEGIN_GROUP,
        // compared case-insensitively; any other tag aborts the load with null.
        if(!"BEGIN_STRUCTURE".equalsIgnoreCase(tag))
            return null;
        tag = ctdis.readUTF();
        if(!"BEGIN_GROUP".equalsIgnoreCase(tag))
            return null;
        
        if(existingRootGroup!=null)
            existingRootGroup.startLoading(this);
        
        highestLevelGroup = RvDEItemGroup.readBinaryRecursive(ctdis, inputFileVersionId, inputFileInternalFormat, existingRootGroup, (bNameInHeader?rootGroupName:null), organisationBreakdownStructure.getTextAttributes(), col,  fatherGroupNode,bAddToDE,bStoreInDB,bIgnoreRootLevel,textureRootPath,m_mtxUserToProjMotor,statusFlag,srcAttachedFilesDir,configManager.attachedDataMap, getNotif(),m_progressWatcher,sections,newItemsMgr,m_nbPrim,m_nbPrimNonInstance,previousPercentRead);
        resultManager.setConfigurationItem("highestLevelGroup", highestLevelGroup);
        }

        // The system group type is taken from the parent node's item group and, with the project,
        // keys the registered transient data.
        RvSystemDef.SystemGroup type = RvSystemDef.SystemGroup.get(fatherGroupNode.getItemGroup());
        RvProject proj = highestLevelGroup.getRelatedProject() ;
        if(fileSource!=null)
        {
            // Records how the source file was read (MSZ format, version, internal format and
            // layout), keyed by the file path.
            m_transientData = RvTransientDataManager.getOrCreateRegisteredData(fileSource.toPath(), type, proj);
            m_transientData.format = GroupFileFormat.MSZ.toString();
            m_transientData.versionId = inputFileVersionId;
            m_transientData.internalFormat = inputFileInternalFormat;
            m_transientData.isTreeStructure = bAsTreeStructure;
        }

    	return highestLevelGroup;
    }

	/**
	 * 
	 * @param ctdis Stream the item is read from (data + attributes + textures + attached files + ...)
	 * @param textureRootPath For relative (to the file) texture paths, it is necessary to fill-in this parameter. It can be the directory of the containing file.
	 * @param mtxUserToProjMotor If not null, this transformation (from user coordinate hereto) is integrated into the object coordinates
	 * @param statusFlag A status flag to impose to the imported object
	 * @param srcAttachedFilesDir File directory where attached files are located
	 * @param bAddToDE If true, add the item to DB/DE
	 * @param bStoreInDB if true, also persist the item to DB
	 * @param notif Where to send informative notifications
	 * @param nbPrim Counter of created items, incremented for each item
	 * @param nbPrimNoInstance Number of primitive that were discarded
	 */
	@Nullable
	public static RvDEItem readItemBinary(CountingDataInputStream ctdis, String versionId, String format, @Nullable Path textureRootPath, Matrices.Mat4d mtxUserToProjMotor, RvElementStatusFlag statusFlag, File srcAttachedFilesDir,@Nullable Map<String,List<ZipEntryData>> attachedDataMap,boolean bAddToDE, boolean bStoreInDB, RvGroupStructureNode imposedGroupNode, RvProject project, Map<Integer, RvBaseOBS> OBSmgr, RvBaseOBS organisationBreakdownStructure, RvConfigurationManager groupObsMappingMgr, @NotNull IRvNotification notif,long[] sections,RvConfigurationManager newItemsMgr,@NotNull AtomicInteger nbPrim,@NotNull AtomicInteger nbPrimNoInstance)
	{
        // Time is measured in stages; each stage adds its elapsed time to its own slot of sections
        // when that array is given.
        long starttime = System.nanoTime();
   
		final int thousand = 1000;
		
		RvDEItem item = null;
		
			
		try
		{
		    // Any exception from the factory is reported and turns into a null return, which makes
		    // the flat-layout caller stop reading.
		    item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(ctdis,project,versionId, format,textureRootPath);
		}
		catch (Exception e)
		{
			notif.addException(e);
			return null;
		}
		
		if(item==null)
		{
			notif.addLog(NotificationsUtil.MessType.ERROR, "Cannot continue parsing file." );
			// A null or invalid item counts as rejected but not as created.
			nbPrimNoInstance.incrementAndGet();
			
			return item;
		}
		
		if(!item.isValid())
		{
			notif.addError(new RvTranslation("Dialog_Import.ttc.invalidItem", item.toString()));
			nbPrimNoInstance.incrementAndGet();
			return item;
		}
        
        //Filter by class ID
            if(RvAppState.DEBUG_classId_list_MSZ!=null && !RvAppState.DEBUG_classId_list_MSZ.contains(item.classId()))
            {
                // When the debug class-id list is set, items of other classes are reported and
                // returned without being placed or counted.
                notif.addError(new RvTranslation("Dialog_Import.ttc.invalidClassID", item.classId(),item));
                return item;
            }
            
        if(sections!=null) 
            sections[0]+= (System.nanoTime() -starttime);
        starttime = System.nanoTime();
		
		if(mtxUserToProjMotor!=null)
			item.addTransform_DUM(mtxUserToProjMotor);

        if(sections!=null) 
            sections[1]+= (System.nanoTime() -starttime);
        starttime = System.nanoTime();
		
		
		RvGroupStructureNode gsNode;
		RvDEItemGroup group;
		// An imposed group node skips the OBS lookup entirely, along with the PATH and RF
		// metadata.
		if(imposedGroupNode!=null) {
			gsNode = imposedGroupNode;
			group = gsNode.getItemGroup();
		}
		else
		{
			
			// The item's stored group id selects its OBS. An unknown id falls back to the root, or
			// to the root's first child when the root has any children and its dataManager holds
			// an IGNORE LEVEL key, whatever that key's value is.
			int grpId  = (int)item.getItemGroupId_DUM();
			RvBaseOBS concernedOBS = OBSmgr.get(grpId);
			if(concernedOBS==null){
				concernedOBS = organisationBreakdownStructure;
                RvConfigurationManager mgr = organisationBreakdownStructure.dataManager();
                if(mgr != null && mgr.containsConfigurationItem("IGNORE LEVEL") && organisationBreakdownStructure.hasChildren())
                    concernedOBS = organisationBreakdownStructure.getChild(0);
			}
			
            if(sections!=null) 
                sections[2]+= (System.nanoTime() -starttime);
            starttime = System.nanoTime();

			// The group and its structure node were stored together by prepareEmptyGroup, as the
			// value and the arguments of one entry keyed by the OBS.
			group = (RvDEItemGroup)groupObsMappingMgr.getConfigurationItem(concernedOBS);
			gsNode = (RvGroupStructureNode)groupObsMappingMgr.getConfigurationItemArguments(concernedOBS);

            if(sections!=null) 
                sections[3]+= (System.nanoTime() -starttime);
            starttime = System.nanoTime();

			String thepath = concernedOBS.dataManager().getString("PATH", "");
			String therf = concernedOBS.dataManager().getString("RF", "");
			if(!RvUtil.isNullOrEmpty(thepath)){
				// The item's own name is appended, so a group path "A|B" and an item named pipe
				// give PATH "A|B|pipe".
				item.addMetadata("PATH", thepath+"|"+item.getName(), false);//attach the path of the containing groups to the item (metadata field PATH)
			}
			if(!RvUtil.isNullOrEmpty(therf)){
				item.addMetadata("RF", therf, false);//This is to attach the RF to the item(metadata field RF precisely)
			}
		}

        if(sections!=null) 
            sections[4]+= (System.nanoTime() -starttime);
        starttime = System.nanoTime();
        

		// Keeps the id read from the file and passes it to the DE, along with the attached files.
		int idAsSpecifiedInFile = (int)item.id();
		// Counted before placement, so the caller's limit check sees this item.
		nbPrim.incrementAndGet();
		// Goes through the DE when asked to and when one exists; otherwise the item is only linked
		// to its group.
		if(bAddToDE && project!=null && project.getDE()!=null){
		    project.getDE().processAddItem(item, gsNode, statusFlag, bStoreInDB, idAsSpecifiedInFile, srcAttachedFilesDir,attachedDataMap);
		    
		}
		else
		    group.linkItemToGroup_DUM(item);
        item.freeUnecessaryGeometry();

        if(sections!=null) 
            sections[5]+= (System.nanoTime() -starttime);

		if(newItemsMgr!=null) 
			newItemsMgr.setConfigurationItem(item.classId(), newItemsMgr.getInt(item.classId(),0)+1);
			
            // Logs progress at each multiple of 10,000 items created.
            if(nbPrim.get() % (10*thousand)==0)
                Rvlog.logger.debug("nb items already imported : "+nbPrim.get());
		return item;

	}
    

	@Override
	public void parseObjectStream(InputStreamReader fileReader) throws Exception {
		
	}


	/**
	 * Builds or updates a DE group for each OBS node under nodeStructParent, depth first, and
	 * records each OBS with its group and node in groupObsMappingMgr. Returns the group made for
	 * obs, or null when obs or the parent is null.
	 */
	public static RvDEItemGroup prepareEmptyGroup(RvDEItemGroup existingGroup,RvBaseOBS obs, final RvAppState appState, RvGroupStructureNode nodeStructParent, final Color col, boolean bAddToDE,boolean bStoreInDB,@NotNull IRvNotification notif,RvConfigurationManager groupObsMappingMgr) {
		
		if(obs==null || nodeStructParent==null)
			return null;
		
		boolean bIgnoreLevel =  obs.dataManager().getBoolean("IGNORE LEVEL" ,false);
		boolean hasUniqueChild = obs.hasUniqueChild();
		
		RvGroupStructureNode gsNode = null;
		RvDEItemGroup thisGroup = null;
		
		// A level marked IGNORE LEVEL that has exactly one child adds no group. Its child is built
		// directly under the same parent and receives existingGroup instead, and this OBS is not
		// registered in the map.
		if(bIgnoreLevel && hasUniqueChild){
			gsNode = nodeStructParent;
			return prepareEmptyGroup(existingGroup, obs.children().get(0), appState,gsNode, col, bAddToDE, bStoreInDB,notif,groupObsMappingMgr);//thisGroup is null here
		}
			
		else
		{
            // For a root OBS with one child, CAPABILITIES is removed from that child's METADATA
            // string before the child's group is created from it.
            if(hasUniqueChild && obs.parent()==null){
                RvBaseOBS uniqueChild = obs.children().get(0);
                RvConfigurationManager uniqueChildGroupInfo = (RvConfigurationManager) uniqueChild.dataManager().getConfigurationItem("GROUP INFO");
                String uniqueChildMetadata = uniqueChildGroupInfo!=null? (String) uniqueChildGroupInfo.getConfigurationItem("METADATA") : null;
                RvMetadataSet metadataSet = new RvMetadataSet();
                
                if(uniqueChildMetadata != null)
                    metadataSet.addFromString(uniqueChildMetadata);
                //remove "CAPABILITIES" for filed group (ONLY IF THIS GROUP HAS NO PARENT GROUP)
                
                metadataSet.removeMetadata("CAPABILITIES");
                
                if(uniqueChildGroupInfo!=null)
                    uniqueChildGroupInfo.setConfigurationItem("METADATA", metadataSet.serialize());
            }
		    
		    
			RvConfigurationManager groupInfo = (RvConfigurationManager) obs.dataManager().getConfigurationItem("GROUP INFO");
			// Only the topmost created group can reuse existingGroup; children are always called
			// with null below.
			gsNode = RvGroupStructureNode.createOrUpdateGroup(existingGroup, groupInfo, appState, obs.id(), obs.getTextAttributes(), col, nodeStructParent, bAddToDE,bStoreInDB);
			thisGroup = gsNode.getItemGroup();

			groupObsMappingMgr.setConfigurationItem(obs, thisGroup,gsNode);//remember to register the created group at this point
			
			if(obs.children()!=null)
				for (RvBaseOBS child : obs.children()) {
					// Each child gets this node as its parent, so the DE structure follows the OBS
					// tree.
					prepareEmptyGroup(null,child, appState,gsNode, col, bAddToDE, bStoreInDB,notif,groupObsMappingMgr);
				}
			return thisGroup;
		}
	}
	


    //a map from item folder to the zip entries attached to that item
 public static Map<String, List<ZipEntryData>> getAttachedDataMap(@NotNull File mszFile)
    {
        if(mszFile==null)
            return null;

        Map<String, List<ZipEntryData>> mapAttachedData = null;
        
        ZipFile zipFile = RvUtilFile.openZipFile(mszFile);
        
        if(zipFile==null)
            return null;
    
        for(Enumeration<?> e= zipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry)e.nextElement();
            String entryName = entry.getName();
            
            Path entryLocalPathInZip  = Paths.get(entryName);
            
            String itemFolder = null;
            int beginIndex = -1;
            // Only the first ATTACHEDFILES segment of a path counts; later ones are part of the
            // sub-path.
            for(int i=0;i<entryLocalPathInZip.getNameCount();i++)
            {
                Path level = entryLocalPathInZip.getName(i);
                String levelStr = level.toString();
                if(levelStr.equals("ATTACHEDFILES"))
                {
                    if(i<entryLocalPathInZip.getNameCount()-1)
                        itemFolder = entryLocalPathInZip.getName(i+1).toString();
                    beginIndex = i+2;
                    break;
                }
            }
            
            if(beginIndex!=-1 && itemFolder!=null && beginIndex<entryLocalPathInZip.getNameCount() )
            {
                // Index range checked: "ATTACHEDFILES/item/file" gives names 0..2, beginIndex 2,
                // sub-path "file". An entry that is exactly "ATTACHEDFILES/item" gives beginIndex
                // equal to pathLen and is skipped by the condition above.
                int pathLen = entryLocalPathInZip.getNameCount();
                Path entrySubPathInZip = entryLocalPathInZip.subpath(beginIndex, pathLen);

                List<ZipEntryData>  attachedDataThisItem = mapAttachedData!=null? mapAttachedData.get(itemFolder) : null ;
                // The map and each per-folder list are created on first use, which is why a zip
                // with no matching entries yields null rather than an empty map.
                if(attachedDataThisItem==null){
                    if(mapAttachedData==null)
                        mapAttachedData = new HashMap<>();
                    attachedDataThisItem = new ArrayList<>();
                    mapAttachedData.put(itemFolder, attachedDataThisItem);
                }
                attachedDataThisItem.add(new ZipEntryData(entry,entrySubPathInZip) );
            }
                
            
        }
            
        try
        {
            // The zip is closed before returning, so the ZipEntry values only describe entries;
            // reading their content needs the file opened again.
            zipFile.close();
        } catch (IOException e)
        {
            Rvlog.logger.error("error in getAttachedDataMap");
            Rvlog.logger.error(Rvlog.toString(e));
        }
            
        return mapAttachedData;
    }

}
