/*
 * Represents a reference volume item and the point cloud inside it. The cloud is read through an
 * RvOctreeContext. Its octree comes either from the project's main campaign or from an imported
 * file indexed into a per-item SIOC folder. Import builds that folder under the project DE
 * directory, loadSIOC opens it as an RvAcquisitionCampaign, and whenCampaignReady stores the
 * campaign, counts its points and rebinds the context. State is saved and restored both as "TAG::
 * value" text lines and as a binary stream, each writer and reader keeping the same order.
 * Exclusion volumes are cloned clipping items. The reference region (reference minus all
 * exclusions) is what the default clipping manager hides when source points are hidden.
 */
package tag.object;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import campaign.RvAcquisitionCampaign;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import io.files.CloudFileFormat;
import io.files.ExtensionFileFilter;
import io.files.FileFormatStyle;
import io.files.IFileExporterEnumValue;
import io.octree.RvPointCloudIndexingOctree;
import io.project.IRvProject;

import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.util.Pair;

import javax.swing.AbstractAction;
import javax.swing.Action;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.jogamp.java3d.BranchGroup;

import properties.IProperty;
import properties.TypeField;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;

import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;

import lorranix.RegionContainer;

/**
 * An RvDEItem which represents imported point cloud and whose geometry can be edited.
 *
 */
public class RvSegmentationItem extends RvDEItemContainer
{
	/** max volume of an item which could be exported, whatever the size of the point cloud */
	public final static double MAX_VOLUME_EXPORT = Double.POSITIVE_INFINITY;

	/**
	 * Type identifier returned by classId().
	 */
	public final static int classId = 3426;

	/** number of cloud points associated to this SO */
	private long m_iPoints = 0;

	/**
	 * Filled from the export result's "BOUNDING BOX" entry and set back to null once the export
	 * notification text is written.
	 */
	private RvBoundingBox m_bbPointCloudInner;

	/** whether the imported point cloud is used instead of the DE point cloud */
    protected boolean m_bPreferImported = true;

	/** (optional) if the point cloud is imported (instead of injected in the DE point cloud) */
	private Path m_externalDataPath;

	/** the sioc surveying campaign attached to this segmentation item */
	private Path m_rootFolderSIOC;
	/**
	 * Campaign opened from m_rootFolderSIOC. It stays null while loading and until
	 * whenCampaignReady stores it. getOctree uses its octree only when it is non-null and
	 * m_bPreferImported is true.
	 */
	private RvAcquisitionCampaign m_campaignSIOC;
	/** the name of folder the sioc uses, initialized with id() */
	private String m_folderName;
	/** name of the sioc folder */
	private String m_folderNameSIOC = "SIOC";
		
	/** context for GPU octree usage */
	private RvOctreeContext m_octreeContext = null;
	
	/** are source points hidden */
	private boolean m_bHideSourcePoints = true;
	
	/** internal clipping region */
	private IRvRegion m_refRegion;
	
	/**
	 * list of EXCLUSION item
	 */
	protected List<RvDEItem> 	m_refExclusionVolumes = null;
	
	/**
	 * Only stores the flag. Unlike setting HIDE_SOURCE_POINTS through setValueDirect, it does not
	 * call acknowledgeSourcePointsDisplaySituation, so the clipping manager keeps its current
	 * state.
	 */
	public void setHideSourcePoints_DUM(boolean val)
	{
		m_bHideSourcePoints = val;
	}
		
	/**
	 * Static, so shared by every segmentation item. Holds the parent folder of the last path
	 * accepted in askPath and is first initialised from a project's user root directory.
	 */
	private static Path s_importPath;

	public long getNumPoints()
	{
		return m_iPoints;
	}
	
	/**
	 * True when an imported file path is recorded. This gates writing EXTERNAL_DATA_PATH in both
	 * the text and binary forms.
	 */
	public boolean hasExternalData()
	{
		return !RvUtil.isNullOrEmpty(m_externalDataPath);
	}
	
	@Override
    public int classId()
    {
        return classId;
    }
	
	/**
	 * Delegates with no app state and no source item, so the item starts with no reference and no
	 * project.
	 */
	public RvSegmentationItem()
	{
		this(null, null);
	}
	
	/**
	 * The source item becomes the reference through setReference, and its project is taken as this
	 * item's project. A null source leaves both unset.
	 */
	public RvSegmentationItem(@Deprecated @Nullable RvAppState appState, RvDEItem itemSource)
	{
		super(appState, itemSource!=null ? itemSource.getRelatedProject() : null);
		
		setReference(itemSource);
		
		RvProject project = itemSource!=null ? itemSource.getRelatedProject() : null;
		setProject(appState, project);
	}
	
	@Override
	public void setProject(@Deprecated @Nullable RvAppState appState, RvProject project)
	{
		super.setProject(appState, project);
		
	}
	
	/**
	 * The octree context is created here if absent, using the name at that moment. It is then
	 * renamed before the base class stores the new name.
	 */
	@Override
	public boolean name(String s, boolean bFireEvent)
	{
		getOrCreateContext().setName(s);
		return super.name(s, bFireEvent);
	}
	
	/**
	 * Lazily builds the context once. The octree is chosen by getOctree at creation time and the
	 * matrix comes from calcMtxContainerToSource. The item is set as user data so holders of the
	 * context can reach it. Later octree changes go through setOctree in setPreferImported,
	 * updateOctreeContext and whenCampaignReady.
	 */
	public final RvOctreeContext getOrCreateContext()
	{
		if (m_octreeContext!=null)
			return m_octreeContext;
		
		m_octreeContext = new RvOctreeContext(getOctree(),
											  calcMtxContainerToSource(),
											  true,
											  "context for " + (name()!=null ? name() : ""));
		m_octreeContext.setUserData(this);
		
		return m_octreeContext; 
	}
	
	/**
	 * Rebuilds the exclusion list from clipping containers. Each container's source item is
	 * cloned, and the clone gets the product of the inverted container matrix and the item's own
	 * matrix, in that argument order. The original items keep their matrices. Example: with a
	 * container matrix that is a pure translation by t and an identity item matrix, the clone is
	 * placed by a translation of -t.
	 */
	private final void setReferenceExclusionVolumes(List<RegionContainer> exclusionVolumes)
	{
		// to track changes in clipping objects we have to compare items
		if (m_refExclusionVolumes==null)
			m_refExclusionVolumes = new ArrayList<>();
		
		// Clearing, instead of replacing, keeps the same list instance for any holder of it, and
		// empties it when the input is null or empty.
		m_refExclusionVolumes.clear();
		
		// if no clipping, don't create any exclusion volume
		if (RvUtil.isNullOrEmpty(exclusionVolumes))
			return;
		
		// convert clipping containers to internal items
		for (RegionContainer cont : exclusionVolumes)
		{
			//we need the item, not the clipping
			Pair<RvDEItem, Matrices.Mat4f> itemInfo = getSourceItemInfo(cont);
			// Containers with no source info or no item are skipped, so the list can end up
			// shorter than the input.
			if (itemInfo==null)
				continue;

			RvDEItem item = itemInfo.getKey();
			if (item==null)
				continue;

			//the whole item but with it's new item transformation matrix
			Matrices.Mat4f mat = itemInfo.getValue();
			// the inner matrix is the inverse of that mat4f
			Matrices.Mat4f matFromVolumeDataToProjectData = RvMatrixTransformation.invert(mat);

			//create a clone
			RvDEItem itemCopy = RvDE.copyItem(item, item.name());
			Matrices.Mat4f matInnerToData = RvMatrixTransformation.prod( matFromVolumeDataToProjectData, item.getTransformationMatrixByRef() );

			//and change the transformation matrix
			itemCopy.setTransformationMatrix_DUM(matInnerToData);
			m_refExclusionVolumes.add(itemCopy);
		}
	}
	
	/**
	 * Reports whether the imported cloud is preferred over the main campaign cloud.
	 */
	public boolean perferImported()
	{
		return m_bPreferImported;
	}
	
	/**
	 * whether we use or not the imported point cloud
	 * @param val
	 */
	public void setPreferImported(boolean val, boolean bFireEvents)
	{
		// Nothing happens when the value is unchanged, so the context is not touched.
		if (m_bPreferImported==val)
			return;
				
		m_bPreferImported = val;
		
        RvOctreeContext myContext = getOrCreateContext();
        
        // Reassigning the octree makes the context follow the new preference at once. The imported
        // octree is chosen only if a campaign is already loaded.
        myContext.setOctree( getOctree() );
	}
	
	/**
	 * Chooses the imported campaign octree only when a campaign is loaded and preferred. Otherwise
	 * it falls back to the project's main campaign octree, or null without a project. Example:
	 * prefer true but campaign still loading gives the main octree.
	 */
	private RvPointCloudOctree getOctree()
	{
		RvProject project = getRelatedProject();
		return m_campaignSIOC!=null && m_bPreferImported ? m_campaignSIOC.getOctree() : 
											(project!=null ? project.getMainCampaignOctree() : null);
	}
	
	/**
	 * Re-syncs the context with the reference geometry, the container matrix, the chosen octree
	 * and, without an SIOC root, the clipping volumes. m_itemReference must be non-null because
	 * its bounding box is read first.
	 */
	public void updateOctreeContext()
	{
        RvOctreeContext octreeContext = getOrCreateContext();
		
		//assign matrices
		octreeContext.imposeBoundingBox(m_itemReference.getBoundingBox());
		octreeContext.applyTransform(calcMtxContainerToSource(), null);
		RvPointCloudOctree octree = getOctree();
		// A null octree leaves whatever octree the context already had.
		if (octree!=null)
			octreeContext.setOctree(octree, true);

		// set the exclusions only if no sioc subfolder is defined
		if (m_rootFolderSIOC==null)
		{
			// The reference item is isolated and each exclusion is excluded. For example, a
			// reference with two exclusions gives three containers.
			List<RegionContainer> list = new ArrayList<>();
			//add ISOLATE
			list.add(new ClippingContainer(m_itemReference, RvClippingManager.ClippingState.ISOLATE));
			
			//add exclude
			if (!RvUtil.isNullOrEmpty(m_refExclusionVolumes))
			{
				for (RvDEItem exclusion : m_refExclusionVolumes)
				{
					list.add(new ClippingContainer(exclusion, RvClippingManager.ClippingState.EXCLUDE));
				}
			}
			octreeContext.setVolumesClipping( list );
		}
	}
	
    /**
     * After the base class stores the matrix, the transition matrices derived from it are
     * recomputed. Both description readers set the matrix through this method.
     */
    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtx)
    {
    	super.setTransformationMatrix_DUM(mtx);
    	
    	recalculateTransitionMatrices();
    }

    /**
     * Parses lines of the form "TAG:: data". GEOMDESCRIPTION ... GEOMDESCRIPTION_END and
     * EXCLUSION_VOLUME_BEGIN ... EXCLUSION_VOLUME_END lines are buffered and each parsed as one
     * item when the end tag arrives. After parsing it applies the matrix, derives and loads the
     * SIOC folder, recomputes inner fields and marks the item fully created.
     */
    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
    {
    	//reset
    	m_itemReference			= null;
    	// Starts from identity; only the TRANSLATION and AXIS lines present change it.
    	Matrices.Mat4f mtx = RvMatrixTransformation.getIdentity4f();

		List<String>	exclusionDescription		= new ArrayList<>();
		boolean			bInsideExclusionDescription	= false;
		
        // terminate creation of item by reading geometric item information
        List<String>	geomDescription             = new ArrayList<>();
        boolean         bInsideGeomDescription      = false;

		/* tags :
		 * TRANSLATION
		 * AXIS X
		 * AXIS Y
		 * AXIS Z
		 * FOLDER_NAME
		 * FOLDER_NAME_SIOC
		 * GEOMDESCRIPTION
		 * GEOMDESCRIPTION_END
		 */  
        
        // Re-INIT
    	m_rootFolderSIOC = null;
    	// Resets every persisted field so values from an earlier state cannot survive a reload
    	// that omits them.
    	m_campaignSIOC = null;
		m_folderName = null;
		m_folderNameSIOC = "SIOC";
		m_externalDataPath = null;
		
		// exclusion vols
		if (m_refExclusionVolumes==null)
			m_refExclusionVolumes = new ArrayList<>();
		m_refExclusionVolumes.clear();
		
    	for (String line : lines)
    	{
    		// Data is kept only when the split gives exactly two parts. For example,
    		// "FOLDER_NAME:: 42" yields tag "FOLDER_NAME" and data " 42", trimmed later to "42". A
    		// line without "::" becomes a tag with empty data.
    		String[] tmpSplit = line.split("::");
    		final String tag1 = tmpSplit[0];
    		String dataStr;
    		if (tmpSplit.length==2)
    			dataStr = tmpSplit[1];
    		else
    			dataStr = "";    		
    		
            // Inside a section every line is buffered, even ones whose tags match the switch
            // below, until the matching end tag.
            if (bInsideGeomDescription)
            {
                if ("GEOMDESCRIPTION_END".equals(tag1))
                {
                    bInsideGeomDescription = false;
                    // A null result is only logged, so the item can finish creation without a
                    // reference geometry.
                    m_itemReference = RvDEItemLegacyManager.createSingleItemInstanceFromString(geomDescription, m_project);
                    if (m_itemReference==null)
                        Rvlog.logger.error("Error created NULL item from string");
                }
                else
                    geomDescription.add(line);
                
                // next line
            	continue;
            }
            // add the stacked list of strings indicating exclusion section
            else if (bInsideExclusionDescription)
            {
				if ("EXCLUSION_VOLUME_END".equals(tag1))
				{
					bInsideExclusionDescription = false;
					// A null result is logged and skipped, like the geometry section.
					RvDEItem exclusionItem = RvDEItemLegacyManager.createSingleItemInstanceFromString(exclusionDescription, m_project);
					if (exclusionItem!=null)
					{
						exclusionItem.calculateInnerFields();
						m_refExclusionVolumes.add(exclusionItem);
					}
					else
						Rvlog.logger.error("Error created NULL exclusion item from string");
				}
				else
					exclusionDescription.add(line);

            	continue;
            }
            
            // Tags not listed here, such as CLASSID or base-class tags, are ignored by this
            // reader.
            switch (tag1)
            {
	            case "GEOMDESCRIPTION":
    	            bInsideGeomDescription = true;
        	        break;
	            case "EXCLUSION_VOLUME_BEGIN":
					bInsideExclusionDescription = true;
        	        break;	            
	            case "TRANSLATION":
    	        case "AXIS X": 
    	        case "AXIS Y": 
    	        case "AXIS Z":
    	        	// feedMatrix receives the whole split array and fills the matching part of
    	        	// mtx.
    	        	RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
    	        	break;
    	        case "FOLDER_NAME":
    	        	m_folderName = dataStr.trim();
    	        	break;
    	        case "FOLDER_NAME_SIOC":
    	        	// An empty SIOC folder name falls back to "SIOC", so this name is never empty
    	        	// afterwards.
    	        	m_folderNameSIOC = dataStr.trim();
    	        	if (RvUtil.isNullOrEmpty(m_folderNameSIOC))
    	        		m_folderNameSIOC = "SIOC";
    	        	break;
    	        case "EXTERNAL_DATA_PATH":
    	        	String externalDataPathStr =  dataStr.trim();
    	        	
    	        	if (RvUtil.isNullOrEmpty(externalDataPathStr)) 
    	        		m_externalDataPath = null;
    	        	else
    	        		m_externalDataPath = Paths.get(externalDataPathStr);
    	        	break;
            }
    	}
    	
    	// The matrix is applied once, after all lines are read, which also triggers the
    	// transition-matrix recalculation.
    	setTransformationMatrix_DUM(mtx);

    	// Because the SIOC name is never empty here, the root folder depends only on FOLDER_NAME
    	// being present. The path is DE directory / folder name / SIOC name, and a related project
    	// is required.
    	if (!RvUtil.isNullOrEmpty(m_folderNameSIOC) && 
    		!RvUtil.isNullOrEmpty(m_folderName))
    		m_rootFolderSIOC = Paths.get(getRelatedProject().getDEDirectory(), m_folderName, m_folderNameSIOC);
    		
		// Loads without waiting, so the campaign may only become available later through
		// whenCampaignReady.
		if (m_rootFolderSIOC!=null)
    		loadSIOC(false);	   	
    	
    	// Inner fields come before setFullyCreated, because setFullyCreated reads the reference
    	// region to apply source-point hiding.
    	calculateInnerFields();
		
		setFullyCreated(true);
	}
    
	/**
	 * Appends this item's tags to the base description. Values are written after ":: " and the
	 * reader trims them. Each exclusion is framed with EXCLUSION_VOLUME_BEGIN/END around its
	 * CLASSID and SPECIFIC DATA block, which the reader buffers and rebuilds as one item.
	 */
	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> lines = super.getMyInnerDescription(); 
		
		if (hasExternalData())
			lines.add("EXTERNAL_DATA_PATH:: " + m_externalDataPath.toString());
		
		if (!RvUtil.isNullOrEmpty(m_folderName))
			lines.add("FOLDER_NAME:: " + m_folderName);
		
		// The SIOC folder name is written even when it has its default value.
		if (!RvUtil.isNullOrEmpty(m_folderNameSIOC))
			lines.add("FOLDER_NAME_SIOC:: " + m_folderNameSIOC);
		
		if (!RvUtil.isNullOrEmpty(m_refExclusionVolumes))
		{
			// add the stacked list of strings indicating exclusion section
			for (RvDEItem exclusion : m_refExclusionVolumes )
			{
				// Null entries produce no block.
				if (exclusion==null)
					continue;

				lines.add("EXCLUSION_VOLUME_BEGIN");
                   
				lines.add("CLASSID:: "+String.valueOf(exclusion.classId()));
				lines.add("SPECIFIC DATA");
				
				List<String> geomDescription = exclusion.getMyInnerDescription();
				if (geomDescription!=null)
					lines.addAll(geomDescription);
				
				lines.add("END SPECIFIC DATA");
				lines.add("EXCLUSION_VOLUME_END");
			}
		}
		
		return lines;
	}
	
	/**
     * Tests whether <code>item</code> is acceptable as reference of this SO.
     *
     * @param item  item to test.
     *
     * @return true if choice is valid, false otherwise.
     */
	public static boolean accepts(RvDEItem item)
	{
		if (Feature.CloudSegmentation.isAvailable())
		{
			if (item.isVolume() && item.volume_raw()<=MAX_VOLUME_EXPORT)
	    		return true;
		}
		
    	return false;
	}
	
	@Override
	public RvTranslation getSpecificDeleteMessage()
	{
		return new RvTranslation("MySurveyAppState.ttc.deleteQuestionSegmentation", name());
	}
	
	@Override
	public String type()
	{
		return "Segmentation Item";
	}	

    /**
     * Binary layout: matrix, transparency float, boolean plus reference item, boolean plus UTF
     * path, then an int count followed by the exclusion items. readBinarySpecificData reads in
     * this exact order. Exceptions are only logged, so a failure can leave the stream partly
     * written.
     */
    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
    {
    	try
    	{
        	DataOutputStream dataOut = params.getDataOut();
        	
            RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
        	
            dataOut.writeFloat(overridenTransparency());
        	
    		// The presence flag lets the reader know whether an item follows.
    		dataOut.writeBoolean(m_itemReference!=null);
    		if (m_itemReference!=null)
    			m_itemReference.writeBinary(params);

    		// write external data path, if any
        	dataOut.writeBoolean(hasExternalData());
        	if (hasExternalData())
        		dataOut.writeUTF(m_externalDataPath.toString());
        	
        	// exclusions
        	int nbRefExclusionVolumes = RvUtil.isNullOrEmpty(m_refExclusionVolumes) ? 0 : m_refExclusionVolumes.size();
        	// The count prefix tells the reader how many exclusion items to read.
        	dataOut.writeInt(nbRefExclusionVolumes);
        	if (!RvUtil.isNullOrEmpty(m_refExclusionVolumes))
			{
				// add the stacked list of strings indicating exclusion section
				for (RvDEItem exclusion : m_refExclusionVolumes )
				{
					if (exclusion==null)
						continue;
					exclusion.writeBinary(params);
				}
			}
    	}
        catch (Exception e)
        {
            Rvlog.logger.error("Error while writing RvChildItem: " + Rvlog.toString(e));
        }
    }
    
    /**
     * Mirrors writeBinarySpecificData field by field. Returns false, after logging, on any
     * exception, and true otherwise.
     */
    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
    {
    	// The list is emptied first so exclusions from a previous state are not kept.
    	if (m_refExclusionVolumes==null)
			m_refExclusionVolumes = new ArrayList<>();
		m_refExclusionVolumes.clear();

        Matrices.Mat4f mtx = null;
        try
        {
            // A null matrix keeps the current transformation.
            mtx = RvMatrixTransformation.readBinary(dis, false);
            if (mtx!=null)
                setTransformationMatrix_DUM(mtx);

            setOverriddenTransparency(dis.readFloat(), false);
            
            // read referenced item
            m_itemReference = null;
            // The reference item gets the item's basis colour as an override before its inner
            // fields are computed.
            if (dis.readBoolean())
            {
            	m_itemReference = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format, null);
            	m_itemReference.setOverrideColor(getBasisColor(), false, false);
            	m_itemReference.calculateInnerFields();
            }
            
	        // read external data path, if any
            if (dis.readBoolean())
            {
            	m_externalDataPath = Paths.get(dis.readUTF());
            }

            // read exclusions
            int nbRefExclusionVolumes = dis.readInt();
			for (int i=0; i<nbRefExclusionVolumes; i++)
			{
				RvDEItem exclusionItem = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format, null);
				// Items that fail to build are dropped, so the list can hold fewer items than the
				// stored count.
				if (exclusionItem!=null)
				{
					exclusionItem.calculateInnerFields();
					m_refExclusionVolumes.add(exclusionItem);
				}
			}
        	
            calculateInnerFields();

            setFullyCreated(true);
        }
        catch (Exception e)
        {
            Rvlog.logger.error("Error occured while reading binary of RFItem : " + e.toString());
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
	    
	    return true;
    }    
    
    /**
     * After the base computation, builds the exclusion list once, only while it is still null and
     * a reference exists. The list is taken from the main campaign's default context, minus the
     * container whose item is the reference itself, so the item does not exclude its own volume.
     * The method then re-syncs the octree context.
     */
    @Override
	public void calculateInnerFields()
    {
    	super.calculateInnerFields();
    	
		// init this with the item reference to avoid this to be included in exclusion region set
		if (m_refExclusionVolumes==null && m_itemReference!=null)
		{
			if (m_refExclusionVolumes==null)
				m_refExclusionVolumes = new ArrayList<>();
	        
			//neutralize m_refExclusionVolumes
			m_refExclusionVolumes.clear();
	        
			if (getRelatedProject()!=null)
			{
				RvPointCloudOctree mainCampaignOctree = getRelatedProject() == null ? null : getRelatedProject().getMainCampaignOctree(); 
		        RvOctreeContext mainContext = mainCampaignOctree!=null ? mainCampaignOctree.defaultContext() : null;
		        
	            // have to update references to exclusion region items which may have changed
	            // (for instance each time a new clipping object is added)
	            if (mainContext==null)
	            	return;
	            
		        List<RegionContainer> exclusionVolumes = mainContext.getExclusionVolumes();
		        if (RvUtil.isNullOrEmpty(exclusionVolumes))
		        	return;

		        List<RegionContainer> exclusionVolumesRetained = new ArrayList<>();
		        for (RegionContainer exclusionCont : exclusionVolumes)
		        {
		        	// Identity comparison: only the container holding this exact reference object
		        	// is dropped.
		        	if (exclusionCont.getItem() == m_itemReference)
		        		continue;
		        	
		        	exclusionVolumesRetained.add(exclusionCont);
		        }
		        setReferenceExclusionVolumes(exclusionVolumesRetained);
	        
	        	// getReferenceRegion returns the stored region if one already exists, otherwise it
	        	// builds it from the new exclusions.
	        	m_refRegion = getReferenceRegion();
			}
		}
		
    	updateOctreeContext();
    }
    
    /**
     * Asks user to define a new external point cloud path.
     * @param item segmentation item
     * @param bRead true if import, false if export
     * @return external path, null if none
     */
	public static Path askPath(RvSegmentationItem item, boolean bRead)
	{
		if (item==null)
			return null;
		
		RvProject project = item.getRelatedProject();
		
		Path path =  getImportDir(project);
		List<ExtensionFileFilter> vFilters = FileFormatStyle.CLOUD.getFilters(bRead, false);
		Path pathOut = RvFileChooser.browse(RvTranslation.getString( bRead ? "PointCloud.ttc.Import" : "PointCloud.ttc.Export"),
				path, item.attachedFileName(), RvAppState.getCurrent().getApplicationFrame(), 0, vFilters, true);
		
		// make sure we can access folder
		if (pathOut!=null && !RvUtilFile.ensureFolderExists(pathOut.getParent()))
			pathOut = null;
		
		if (pathOut!= null)
		{
			s_importPath = pathOut.getParent();
		}

		return pathOut;
	}
	
	/**
	 * Initialised once from the first project passed in. Later calls return the stored folder
	 * whatever project is given.
	 */
	private static Path getImportDir(RvProject project)
	{
		if (s_importPath==null)
			s_importPath = project.userRootDirectory();
		
		return s_importPath; 
	}    
    
    /**
     * Exports reference point cloud, after defining an external path (XYZ format if a folder is chosen).
     * @return true if export started, false otherwise
     */
    public boolean exportReferencePointCloud()
    {
    	Path path = askPath(this, false);
    	if (path==null)
    		return false;

    	IRvFileExt.RvFileExt ext;
    	Path pathOut;
    	if (path.toFile().isDirectory())
    	{
    		ext = CloudFileFormat.XYZ.getExtensionMain();
    		pathOut = path.resolve( name() + ext.getDotExt());
    	}
    	else    		
    	{
    		ext = RvUtilFile.getExtension(path);
    		pathOut = path;
    	}

    	RvAppState appState = appState();
    	RvNotificationsManager notifManager = appState!=null ? appState.getNotificationManager() : null;
		
		// An extension outside the cloud formats is logged and reported, and no task is started.
		IFileExporterEnumValue f = FileFormatStyle.CLOUD.getByExt(ext);
		if (!(f instanceof CloudFileFormat))
		{
			Rvlog.logger.error("error : unknown export format : " + pathOut);
			Rvlog.logger.error("error : accepted formats : xyz, txt, pts");

			if (notifManager!=null)
				notifManager.createAndAddNotification(RvTranslation.getString("PointCloud.ttc.Export.failed", path.toString()));
			
			return false;
		}
		
		CloudFileFormat format = (CloudFileFormat)f;

		//hover notification with progress
        IRvNotifProgress notif = (IRvNotifProgress)notifManager.createAndAddNotification( RvTranslation.getString( "PointCloud.ttc.Export.progress" ), 0 );
		notif.setTitle( RvTranslation.getString( "PointCloud.ttc.Export" ) );
		IRvProject project = getRelatedProject();
		
		RvTask task = createTask(pathOut, appState!=null ? appState.mainProgressBar() : null, format, notif, project );
		// The task runs in the background, so true means the export started, not that it finished.
		task.execute();

		return true;
    }

	/**
	 * Builds the background export task. It shows the progress bar with a cancel button calling
	 * cancelMe, then writes the points isolated by the reference item through the main campaign's
	 * octree-based spatial indexing helper. Point quality comes from the app state, or the
	 * pickable quality if the app state is gone.
	 */
	private RvTask createTask(Path pathOut, RvProgressBar mainProgressBar, CloudFileFormat format, IRvNotifProgress notif, IRvProject project)
	{
		return new RvTask(mainProgressBar)
        {
            @Override
            public Integer doInBackground()
            {
                super.doInBackground();
                
                int progress = 0;
                publish(progress);
                                
                //clip
                if (m_progressBar!=null)
                {
                    m_progressBar.setMyComponentsVisible(true, true, true, //show button too
                    									 RvTranslation.getString("RvTasks.ttc.pointcloudClipping"), 
                    									 0);

					Action action = new AbstractAction("")
					{
						@Override
						public void actionPerformed( ActionEvent e )
						{
							cancelMe();
						}
					};
					
					m_progressBar.setCancelAction(action);
                }
                
                //get spatial indexing helper from main campaign
                RvSpatialIndexingHelper spatialIndexingHelper = null;
                RvAcquisitionCampaign campaign = project.getMainAcquisitionCampaign();
                if(campaign!=null)
                	spatialIndexingHelper = campaign.spatialIndexingHelper();
                
                // Only an octree-based helper can write the file. Any other helper, or none, ends
                // in the error log below.
                if (spatialIndexingHelper!=null && spatialIndexingHelper instanceof RvOctreeSpatialIndexingHelper)
                {
					// create extent of the item
					List<RegionContainer> insideTheseVolumes = new ArrayList<>();
					insideTheseVolumes.add(new ClippingContainer(m_itemReference, RvClippingManager.ClippingState.ISOLATE));
					
					//get appstate : if project is closed during task, this can be null
					RvAppState appState = RvSegmentationItem.this.appState();

					//writes
					RvConfigurationManager mgr = ((RvOctreeSpatialIndexingHelper)spatialIndexingHelper).createPointCloudFile(
														insideTheseVolumes, 
														false, 
														0,	//writes in HR 
														pathOut, 
														this, 
														project, 
														appState!=null ? appState.getCurrentRequestedPointQuality() : RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality, //use pickable quality when extracting inside point cloud
														format );
					
					//inform user about result
					m_bbPointCloudInner = null;
					// The export result overwrites m_iPoints, so getNumPoints then reports the
					// exported count.
					m_iPoints = 0;
					if (mgr!=null) 
					{
						// The configuration value is unboxed as an int and widened to long. A zero
						// count selects the failure message.
						m_iPoints = (int)mgr.getConfigurationItem("NB POINTS HR");
						m_bbPointCloudInner = (RvBoundingBox)mgr.getConfigurationItem("BOUNDING BOX");
					}
					
					if (m_iPoints==0L)
						notif.setText( RvTranslation.getString( "PointCloud.ttc.Export.failed", RvUtilFile.shorten( pathOut, 40 ) ) );
					else
						notif.setText( RvTranslation.getString( "PointCloud.ttc.Export.success", RvUtilFile.shorten( pathOut, 40 ) ) );

					m_bbPointCloudInner = null;
					
					progress = 100;
                    // The same 100 percent goes to the task notification, the published progress
                    // and the export notification.
                    getNotif().setPercent(Math.min(progress, 100));
                    publish(Math.min(progress, 100));
                    notif.setPercent((float) progress);

                    if (m_progressBar!=null)
                        m_progressBar.setMyComponentsVisible( false );

                    return null;
                }

				// On this path the notification text and percentage are left as they were.
				Rvlog.logger.error("Cannot create point cloud file without spatialIndexingHelper.");

                return null;
            }
        };
	}
	
    /**
     * Unloads the reference point cloud, and deletes the sioc files so as to save disk space.
     */
    public void unloadReferencePointCloud(boolean bFireEvent)
    {
    	//fire appropriate property changes
        long iPointsOld = m_iPoints;
    	
    	// reinitialize data
    	m_rootFolderSIOC = null;
    	if (m_campaignSIOC!=null && m_campaignSIOC.getOctree()!=null)
    		m_campaignSIOC.getOctree().releaseAllRAFS();
    	m_campaignSIOC = null;
		m_iPoints = 0L;

		// Cleaning the folder requires a related project.
		if (m_folderName!=null)
		{
	        Path path = Paths.get(getRelatedProject().getDEDirectory(), m_folderName);
	        
	        try
	        {
	        	RvUtilFile.cleanDirectory(path);
	        }
	        catch (Exception e)
	        {
				Rvlog.logger.error (RvUtil.sprintf("Unable to delete file attached to item %d : %s",id(), path));
				Rvlog.logger.error (Rvlog.toString(e));
	        }
		}
		
		m_folderName = null;

		updateOctreeContext();
		
		// make sure we don't miss new exclusions
		RvProject project = getRelatedProject();
    	RvPointCloudOctree mainCampaignOctree = project!=null ? project.getMainCampaignOctree() : null;
		// When a main octree exists, its default context is assumed to be non-null.
		setReferenceExclusionVolumes(mainCampaignOctree!=null ? mainCampaignOctree.defaultContext().getExclusionVolumes() : null);

    	// update associated inner structures
    	calculateInnerFields();
    	// The preference is forced back to true, and a PREFER_IMPORTED event is sent only if it
    	// was false.
    	boolean previousPrefer = m_bPreferImported;
    	m_bPreferImported = true;
		
        makeShapeObsolete();
        
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		
        dispatchPropertyChange(SegmentationProperty.NUM_POINTS, iPointsOld);
		
		// An IMPORTED_FILE event is sent only when a path had been recorded, since the new value
		// is always null.
		Object previousPath = m_externalDataPath;
    	m_externalDataPath = null;
    	if (m_externalDataPath!=previousPath)
    		dispatchPropertyChange(SegmentationProperty.IMPORTED_FILE, previousPath);
    	
    	if (m_bPreferImported!=previousPrefer)
    		dispatchPropertyChange(SegmentationProperty.PREFER_IMPORTED, previousPrefer);
    }
    
    /**
     * Imports point cloud - actually creates a sioc root subfolder and makes it accessible through a separate octree.
     * @param pathIn external path of the point cloud
     * @param task task in charge 
     * @param bFireEvent whether or not to fire various events
     * @return true if import succeeded
     */
	public boolean importPointCloud(Path pathIn, final RvTask task, boolean bFireEvent)
	{
		int progress = 0;
		if (task!=null)
			task.getNotif().setPercent(progress);
		// set the progress bar associated with the appstate
		RvProgressBar mainProgressBar = task!=null ? task.getProgressBar() : null;

		// retrieve desired extension
		IRvFileExt.RvFileExt ext = RvUtilFile.getExtension(pathIn);
		IFileExporterEnumValue f = FileFormatStyle.CLOUD.getByExt(ext);
		if (!(f instanceof CloudFileFormat))
			return false;
		
		CloudFileFormat format = (CloudFileFormat)f;

		RvNotificationsManager notifManager = RvAppState.getCurrent().getNotificationManager();
		
		//hover notification with progress
        IRvNotifProgress notif = (IRvNotifProgress)notifManager.createAndAddNotification( RvTranslation.getString( "PointCloud.ttc.Import.progress" ), 0 );
		notif.setTitle( RvTranslation.getString( "PointCloud.ttc.Import" ) );
		
		boolean bSuccess = false;
		
		//init prog bar
        if (mainProgressBar!=null)
        {
        	mainProgressBar.setMyComponentsVisible(true, true, true,//show button too
        										   RvTranslation.getString("PointCloud.ttc.Import"), 0);

					Action action = new AbstractAction("")
					{
						@Override
						public void actionPerformed( ActionEvent e )
						{
							if (task!=null)
								task.cancelMe();
						}
					};
					
					mainProgressBar.setCancelAction(action);
        }

		long iPointsOld = m_iPoints;
			
		switch (format) 
        {
        	case PTS:
            case XYZ:
            case E57:
            {
    			// avant de réimporter, il faut libérer le sioc précédent et permettre la suppression de ses fichiers
            	if (m_octreeContext!=null && m_octreeContext.getOctree()!=null && m_rootFolderSIOC!=null)
            	{
            		Rvlog.logger.error("WARNING : avant de r\u00e9importer, il faut lib\u00e9rer le sioc pr\u00e9c\u00e9dent et permettre la suppression de ses fichiers");
            		m_octreeContext.getOctree().releaseAllRAFS();
            	}
			
            	// reinitialize data
            	m_rootFolderSIOC = null;
            	m_campaignSIOC = null;
    			m_iPoints = 0L;
            	
            	// The folder name is the item id, so re-importing reuses and wipes the same
            	// folder.
            	m_folderName = String.valueOf(id());
            	
            	// With the campaign cleared, getOctree falls back to the main campaign octree for
            	// the duration of the import.
            	if (m_octreeContext!=null)
            		m_octreeContext.setOctree(getOctree());
            	
    	        Path tmpFolder = Paths.get(getRelatedProject().getDEDirectory(), m_folderName, "_tmp");
    	        m_rootFolderSIOC = Paths.get(getRelatedProject().getDEDirectory(), m_folderName, m_folderNameSIOC);
    	        
    	        // Both folders are created and emptied before indexing, and the scratch folder is
    	        // emptied again afterwards.
    	        RvUtilFile.ensureFolderExists(tmpFolder);
    	        RvUtilFile.ensureFolderExists(m_rootFolderSIOC);
    	        RvUtilFile.cleanDirectory(tmpFolder);
    	        RvUtilFile.cleanDirectory(m_rootFolderSIOC);
    	        
         		// The index is limited to the reference item's bounding box.
         		bSuccess = RvPointCloudIndexingOctree.createSIOCsync(pathIn, //src file
         														   format,
         														   tmpFolder,
         														   m_rootFolderSIOC, //dest folder
     															   m_itemReference.getBoundingBox(),
         														   task,
         														   100,
         														   notif);
         		
    	        RvUtilFile.cleanDirectory(tmpFolder);
                
                break;
            }
            default:
            {
         		bSuccess = false;
         		break;
            }
        }
        
        if (bSuccess)
        	loadSIOC(pathIn, bFireEvent, notif, iPointsOld);
        else
        {
        	m_rootFolderSIOC = null;
        	m_campaignSIOC = null;
			m_iPoints = 0L;
			m_folderName = null;
        }
        
        // The notification is made hover whether or not the import succeeded.
        notifManager.makeNotificationHover(notif);
        
        // The percentages reach 100 only on success.
        if (task!=null && bSuccess)
        {
        	progress = 100;
            task.getNotif().setPercent(Math.min(progress, 100));
            notif.setPercent((float) progress);
        }
        
        if (mainProgressBar!=null)
            mainProgressBar.setMyComponentsVisible( false );
        
        return bSuccess;
	}
	
	/**
	 * Waits for the campaign, then reports the import. The preference is forced to true, and
	 * NUM_POINTS, IMPORTED_FILE, PREFER_IMPORTED and IS_EDITABLE events are dispatched with their
	 * previous values. The path is stored only after the point-count event.
	 */
	private void loadSIOC(Path pathIn, boolean bFireEvent, IRvNotifProgress notif, long iPointsOld)
	{
    	//wait until the octree can be accessed
        loadSIOC(true);

        fireEventSpecificDataModified(false);

        notif.setPercent( 100.0F );
        notif.setText( RvTranslation.getString( "PointCloud.ttc.Import.success", RvUtilFile.shorten( pathIn, 40 ) ) );

    	boolean previousPrefer = m_bPreferImported;
    	m_bPreferImported = true;

        dispatchPropertyChange(SegmentationProperty.NUM_POINTS, iPointsOld);

		Object previousPath = m_externalDataPath;
    	m_externalDataPath = pathIn;
		dispatchPropertyChange(SegmentationProperty.IMPORTED_FILE, previousPath);

    	dispatchPropertyChange(SegmentationProperty.PREFER_IMPORTED, previousPrefer);
    	dispatchPropertyChange(IS_EDITABLE, true);
	}
	
	/**
	 * Point this SO to a created subfolder containing SIOC data (with same boundin box).
	 */
	private void loadSIOC(boolean bWaitUntilDone)
	{
		if (m_rootFolderSIOC==null)
			return;

		// reset campaign to null while loading
		m_campaignSIOC = null;

		Rvlog.logger.info("Getting spatial index data.");
		RvAcquisitionCampaign campaignSIOC = null;
		try
		{
        	File file = m_rootFolderSIOC.toFile();
        	
        	// A missing folder is only logged at info level and the campaign stays null.
        	if (file.exists())
        	{
        		try
        		{
        			campaignSIOC = new RvAcquisitionCampaign(m_project, null, m_rootFolderSIOC);
        			
        			// whenCampaignReady is registered when the campaign is not yet ready; an
        			// already ready campaign calls it directly.
        			if (!campaignSIOC.isReady())
        			{
                    	CompletableFuture<Boolean> loadAndTreat = campaignSIOC.whenReady(this::whenCampaignReady);
                    	
                    	if (bWaitUntilDone)
                            loadAndTreat.get();
        			}
        			else
        				whenCampaignReady(campaignSIOC);
            	}
            	catch(Exception e)
            	{
    		        Rvlog.logger.error("Unable to create SIOC campaign.");
    		        Rvlog.logger.error(Rvlog.toString(e));
            	}
        	}
        	else
            	Rvlog.logger.info("Spatial indexing folder not found : " + m_rootFolderSIOC);
		}
        catch( Exception e ) 
        {
            Rvlog.logger.error("Unable to find spatial index : " + m_rootFolderSIOC);
        }
	}    
	
	/** called once the sioc campaign is ready */
	private boolean whenCampaignReady(RvAcquisitionCampaign campaign)
	{
		m_campaignSIOC = campaign;
        RvPointCloudOctree octree = m_campaignSIOC !=  null ? m_campaignSIOC.getOctree() : null;
        m_iPoints = octree !=  null ? octree.getRoot().getNbEigenAndDescendantPoints() : 0;

        getOrCreateContext().setOctree(octree);

		calculateInnerFields();
        makeShapeObsolete();

		return true;
	}
	
    public boolean isSourcePointsHidden()
    {
        return m_bHideSourcePoints;
    }

	/**
	 * Once created, the current hide flag is pushed to the default clipping manager.
	 */
	@Override
	public void setFullyCreated(boolean val)
	{
		//init clipping
		super.setFullyCreated(val);
		
        acknowledgeSourcePointsDisplaySituation(m_bHideSourcePoints);
    }

    /**
     * Hiding is switched off and the reference region is removed from the clipping manager before
     * the base class clears the item.
     */
    @Override
    public void clear(boolean bUpdateModelOctree)
    {
	    //clear clipping
	    m_bHideSourcePoints = false;
	    acknowledgeSourcePointsDisplaySituation(m_bHideSourcePoints);
	
	    super.clear(bUpdateModelOctree);
    }
    
	/**
	 * Builds the region once and returns the stored result afterwards. It is the reference item
	 * alone, or the reference intersected with the negation of the exclusions. Example: exclusions
	 * E1, E2, E3 give ref ∩ ¬(E1 ∪ E2 ∪ E3), while a single E gives ref ∩ ¬E. A null reference
	 * leaves nothing stored.
	 */
	public final IRvRegion getReferenceRegion()
    {
    	//define the box from the reference geometry
    	if (m_refRegion!=null) 
    		return m_refRegion;

    	m_refRegion	= m_itemReference;
    	
        if (!RvUtil.isNullOrEmpty(m_refExclusionVolumes))
        {
        	IRvRegion allExclusions = null;
        	if (m_refExclusionVolumes.size()>1)
        	{
	            IRvRegion exclusionsArray[] = new IRvRegion[m_refExclusionVolumes.size()];
	            exclusionsArray = m_refExclusionVolumes.toArray(exclusionsArray);
	        	allExclusions	= IRvRegion.concatenate(IRvRegion.IntersectMode.UNION, exclusionsArray);
        	}
        	else
	            allExclusions	= m_refExclusionVolumes.get(0);
                	
        	m_refRegion	 = IRvRegion.concatenate(IRvRegion.IntersectMode.INTERSECTION, m_refRegion, IRvRegion.negate( allExclusions ));
        }
        
        return m_refRegion;
    }
    
    /**
     * Adds the reference region as an EXCLUDE clipping for the project when hiding, and removes it
     * otherwise. Because the region is stored, add and remove receive the same object. Nothing
     * happens without a default clipping manager.
     */
    public void acknowledgeSourcePointsDisplaySituation(boolean bHideSourcePoints)
    {
        RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
        if (manClipping==null)
            return;

        // get our reference volume
    	IRvRegion regionThatMadeMe = getReferenceRegion();
        
        if (bHideSourcePoints)
        {
            manClipping.add(regionThatMadeMe, getRelatedProject(), RvClippingManager.ClippingState.EXCLUDE);
        }
        else
        {
        	manClipping.remove(regionThatMadeMe);
        }
    }
	
    /**
     * EXTRACT is enabled unless the item is in the recycle bin, IMPORTED_FILE and NUM_POINTS are
     * always read-only, and other segmentation properties follow the lock state. Non-segmentation
     * properties go to the base class.
     */
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
    {
        SegmentationProperty propSeg = prop.as(SegmentationProperty.class);
        if (propSeg == null)
            return super.isPropertyEditable(prop, context);

        switch (propSeg)
        {
        case EXTRACT:
        	return enabledUnlessInRecycleBin();
        
        case IMPORTED_FILE:
        case NUM_POINTS:
        	return IProperty.EditableState.READ_ONLY;
        default:
            // usually we will not be able to edit anything if this item is locked
            return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
        }
    }
    
    /**
     * Button properties and NUM_POINTS are rejected. IMPORTED_FILE accepts a Path or a String,
     * HIDE_SOURCE_POINTS updates the clipping manager, and PREFER_IMPORTED goes through
     * setPreferImported. Wrong value types return false, and unhandled constants such as INFLATION
     * are logged and return false. Only accepted changes reach compileAndInformWorld with the
     * value read beforehand.
     */
    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
    {
        SegmentationProperty propCloud = prop.as(SegmentationProperty.class);
        if (propCloud == null)
            return super.setValueDirect(prop, newValue, bFireEvents);
        
        Object oldValue = getValue(prop);
        
        switch (propCloud) 
        {
        	case EXTRACT:
        	case IMPORT:
        	case CLEAR:
        	case NUM_POINTS:
        		return false;
        	case IMPORTED_FILE:
	            if (newValue instanceof Path)
	                m_externalDataPath = (Path) newValue;
	            else if (newValue instanceof String)
	                m_externalDataPath = Paths.get((String) newValue);
	            else 
	            	return false;
	            break;
        	case HIDE_SOURCE_POINTS:
	    		if (newValue instanceof Boolean)
	    		{
	    	        m_bHideSourcePoints = (Boolean)newValue;
	    	        acknowledgeSourcePointsDisplaySituation(m_bHideSourcePoints);
	    		}
	    		else
	    			return false;
        		break;
        	case PREFER_IMPORTED:
	    		if (newValue instanceof Boolean)
	    			setPreferImported((Boolean)newValue, bFireEvents);
	    		else
	    			return false;
        		break;
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                return false;
        }
        
        compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);

        return true;
    }
	       
    /**
     * Buttons return null, and IMPORTED_FILE returns the path as a string or null when none is
     * recorded. Unhandled constants such as INFLATION are logged and return null.
     */
    @Override
    public Object getValue(IProperty prop)
    {
        SegmentationProperty propCloud = prop.as(SegmentationProperty.class);
        if (propCloud == null)
            return super.getValue(prop);
        
        switch (propCloud) 
        {
        	case EXTRACT:
        	case IMPORT:
        	case CLEAR:
        		break;
        	case IMPORTED_FILE:
        		if (hasExternalData())
        			return m_externalDataPath.toString();
        		break;
        	case HIDE_SOURCE_POINTS:
        		return isSourcePointsHidden();
        	case PREFER_IMPORTED:
        		return m_bPreferImported;
        	case NUM_POINTS:
        		return getNumPoints();
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
                break;
        }

        return null;
    }
    
    /**
     * Segmentation-specific properties. Each constant carries the TypeField returned by
     * getTypeField.
     */
    public enum SegmentationProperty implements IProperty
    {
        EXTRACT(TypeField.BUTTON),
        IMPORT(TypeField.BUTTON),
        CLEAR(TypeField.BUTTON),
        IMPORTED_FILE(TypeField.STRING),
        HIDE_SOURCE_POINTS(TypeField.BOOLEAN),
        PREFER_IMPORTED(TypeField.BOOLEAN),
        NUM_POINTS(TypeField.INTEGER),
        INFLATION(TypeField.LENGTH);
        
        private TypeField m_typeField;
        private SegmentationProperty(TypeField typeField)
        {
            m_typeField = typeField;
        }
        @Override public TypeField getTypeField()
        {
            return m_typeField;
        }
    }

	@Override
	public boolean canBeUsedInClashDetection()
	{
		return false;
	}
	@Override
	public boolean isCapableOCL()
	{
		return false;
	}
	@Override
	public boolean canClip()
	{
		return false;
	}
	/**
	 * True only when a current app state exists and is in editor mode. Otherwise the default false
	 * is returned.
	 */
	@Override
	public boolean canConstruct()
	{
		return (boolean)RvAppState.ifCurrent( (appState) -> { return appState.getEditorMode(); }, false );
	}
	@Override
	public boolean canDemolish()
	{
		return false;
	}
	/**
	 * Three values, matching the three floats written by serializeInnerOCL.
	 */
	@Override
	public int getItemSizeInnerOCL()
	{
		return 3;
	}
	/**
	 * Writes the inner bounding box half extents in X, Z, Y order. For example, a box of 4 by 2 by
	 * 6 in X, Y, Z writes 2, 3, 1.
	 */
	@Override
	public boolean serializeInnerOCL(ByteBuffer buffer)
	{
        // Volume half extents
		buffer.putFloat( (float)m_innerBB.lengthX()/2 )
				.putFloat((float)m_innerBB.lengthZ()/2)
				.putFloat((float)m_innerBB.lengthY()/2);
		return true;
	}
	@Override
	public boolean needOptimisationOCL()
	{
		return false;
	}
	
	/**
	 * The item reports no high-resolution points, triangles, shape content or vertices of its own.
	 */
	@Override
	public int nbPoints3DHR()
	{
		return 0;
	}
	@Override
	public int nbTriangles3DHR()
	{
		return 0;
	}
	@Override
	public int nbPoints3DInShape()
	{
		return 0;
	}
	@Override
	public int nbTriangles3DInShape()
	{
		return 0;
	}
	/**
	 * The item provides no mesh, consistent with canProvideMesh returning false.
	 */
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
	{
		return null;
	}
	@Override
	public boolean canProvideMesh()
	{
		return false;
	}
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		return false;
	}
	
	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		return null;
	}
	
	@Override
	public int nbVertices()
	{
		return 0;
	}

	/**
	 * The reference item is not displayed as part of this item.
	 */
	@Override
	protected boolean isDisplayedRefItem()
	{
		return false;
	}
	
	/**
	 * Returns the base class satellite group unchanged.
	 */
	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas)
	{
		BranchGroup satelliteBG = super.getLocalGeometrySatelliteBranchGroup(canvas);
		return satelliteBG;
	}
}
