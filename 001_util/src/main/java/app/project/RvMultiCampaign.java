package app.project;

import app.IPayload;
import app.RvNode;
import app.de.RvDEBase;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import pov.RvLocator;

import properties.IProperty;
import properties.PM_Helper;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.HyperPath;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuTitleItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Multi campaign grouping several loaded campaigns; campaigns are first known by index and
 * resolved to projects in plugToProjects, and a merged site structure is built lazily from them.
 */
public class RvMultiCampaign  extends RvDEBase implements IRvTreeTableComponent {

    protected @Nullable String m_name;

    /**
     * Chemin du directory dans lequel se trouve le fichier html associé
     * La racine étant le dossier de sortie (outputFolder)
     */
    private @Nullable Path m_folderName;

    /**
     * Nom du fichier html associé
     */
    private @Nullable String m_sFilename;

    /**
     * Path d observation de la page html et de son directory compris dedans
     */
    private Path m_rootPath;

    public List<RvProject> getCampaigns() {
        return m_campaigns;
    }

    /**
     * campagnes de cette multicampagne
     */
    protected final List<RvProject> m_campaigns = new ArrayList<RvProject>();

    public void setRootPath(Path rootPath) {
        m_rootPath = rootPath;
    }

    @Override
    public @NotNull String name() {
        return m_name != null ? m_name : "";
    }

    /**
     * @return PathHTML associé à la page HTML de la multi campagne, si header et fichier existent
     */
    public Path getPathHTML()
    {
        // Null without a filename or root path; the folder is optional and resolved between root
        // and filename, e.g. root "out", folder "mc", file "a.html" give out/mc/a.html.
        if (m_sFilename != null && m_rootPath != null)	{
            Path path = m_rootPath;
            if (m_folderName != null)
                path = path.resolve(m_folderName);
            path = path.resolve(m_sFilename);
            return path;
        }
        return null;
    }

    /**
     * Constructor
     */
    public RvMultiCampaign(@NotNull String name, List<Integer> campaignIndices)
    {
        super();
        m_name = name;
        addCampaignIndices(campaignIndices);
    }

    /**
     * Indices of campaigns of this multi campaign inside the list of loaded campaigns
     * This field is used to plug multi campaigns at campaign after their loadings
     */
    protected List<Integer> m_campaignIndices;

    // manage list of indices
    private void addCampaignIndices(List<Integer> campaignIndices) {

        // Null or empty input leaves m_campaignIndices null, which plugToProjects treats as
        // nothing to plug.
        if(RvUtil.isNullOrEmpty(campaignIndices)) return;

        if (m_campaignIndices == null) {
            m_campaignIndices = new ArrayList<>();
        }

        m_campaignIndices.addAll(campaignIndices);
    }

    /**
     * Set html filename
     */
    public void setFilename(@Nullable String val)
    {
        m_sFilename = val;
    }

    /**
     * Set folder name
     */
    public boolean setFolderName(String sName) {
        // Paths.get throws InvalidPathException on malformed input; that is logged and reported as
        // false, leaving the previous folder in place.
        try {
            m_folderName = Paths.get(sName);
        } catch (Exception e) {
            Rvlog.logger.error("Malformed path '" + sName + "' for folder name: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Plug multi campaigns to other campaigns
     */
    public void plugToProjects(List<RvProject> projects) {
        // With no projects or no pending indices the current campaign list is left untouched.
        if (RvUtil.isNullOrEmpty(projects) || RvUtil.isNullOrEmpty(m_campaignIndices)) return;

        m_campaigns.clear();

        // Each stored index must be valid in the given list or get throws; duplicates add the same
        // project twice.
        for (int index: m_campaignIndices) {
            m_campaigns.add(projects.get(index));
        }

        // Indices are dropped once resolved, so a second call returns early and keeps the current
        // campaigns.
        m_campaignIndices = null;
    }

    private boolean m_isDirtyInnerStructure;

    /**
     * This multicampaign becomes dirty when a new campaign is loaded
     */
    public void onProjectsLoaded(List<IRvProject> projects) {
        // Once dirty, no further check is needed until the structure is rebuilt.
        if (m_isDirtyInnerStructure || RvUtil.isNullOrEmpty(projects)) return;

        if (projects.stream().anyMatch(this::isContainingProject)) {
            m_isDirtyInnerStructure = true;
        }
    }

    /**
     * This multicampaign becomes dirty when a campaign is loaded
     */
    public void onProjectLoaded(IRvProject project)
    {
        makeInnerStructureDirtyIfImpacted(project);
    }

    /**
     * This multicampaign becomes dirty when a campaign is unloaded
     */
    public void onProjectUnloaded(IRvProject project) {
        makeInnerStructureDirtyIfImpacted(project);
    }

    /**
     * Make this multi campaign dirty in its structure if a multi campaign contains this "impacted" campaign
     */
    private void makeInnerStructureDirtyIfImpacted(IRvProject project) {
        if (m_isDirtyInnerStructure || !isContainingProject(project)) return;

        // if modified project is related to this multi campaign, we must recreate inner structure
        m_isDirtyInnerStructure = true;
    }

    public boolean isContainingProject(IRvProject project) {
        if (project == null || RvUtil.isNullOrEmpty(m_campaigns)) return false;

        return m_campaigns.contains(project);
    }

    /**
     * Return inner structure of this multicampaign
     *
     * @return inner structure
     */
    private RvNode m_innerStructure;
    /**
     * Rebuilds only when marked dirty or never built; the skip flag is applied only at rebuild, so
     * a later call with a different flag returns the cached structure until a load or unload marks
     * it dirty.
     */
    synchronized private RvNode getInnerStructure(boolean skipCampaignNotLoaded) {

        if (m_isDirtyInnerStructure || m_innerStructure == null) {
            createInnerStructure(skipCampaignNotLoaded);
            m_isDirtyInnerStructure = false;
        }

       return m_innerStructure;
    }

    /**
     * (Re-)create inner structure
     */
    private void createInnerStructure(boolean skipCampaignNotLoaded) {

        // get campaigns usable (skip unloaded if needed)
        List<RvProject> usedCampaigns;
        if (skipCampaignNotLoaded)  {
            // toList gives an unmodifiable list, whereas the else branch shares the live
            // m_campaigns list with the nodes built below.
            usedCampaigns = m_campaigns.stream().filter(IRvProject::isLoaded).toList();
        } else {
            usedCampaigns = m_campaigns;
        }

        RvMultiCampaignNode pointCloudsNode = new RvMultiCampaignNode(RvMultiCampaignNode.TypeData.POINT_CLOUD, usedCampaigns);
        RvMultiCampaignNode autoloadsNode   = new RvMultiCampaignNode(RvMultiCampaignNode.TypeData.AUTOLOAD, usedCampaigns);

        List<String> levels = new ArrayList<>();

        for (IRvProject campaign: usedCampaigns) {

            // Redundant when the list was already filtered, but keeps the loop correct if the
            // filter above changes.
            if (skipCampaignNotLoaded && !campaign.isLoaded()) continue;

            RvSiteStructure siteStructure = campaign.getSiteStructure();

            RvSiteStructureNode ssRoot = siteStructure.operationalRoot();
            ssRoot.forAllNodesRecursiveIncludingMe(node1 -> {
                // Only 2D site levels are merged, deduplicated by name, so same-named levels from
                // several campaigns become one node.
                if(!levels.contains(node1.name())
                        && node1.isSiteLevel2D()) {
                    levels.add(node1.name());
                }
                return true;
            });
        }

        // reversed order -> from bottom to top, because first level in treeTable is the top one
        levels.sort(Collections.reverseOrder());

        List<RvMultiCampaignNode> levelNodes = new ArrayList<>();
        for (String levelName: levels) {
            levelNodes.add(new RvMultiCampaignLevelNode(levelName, usedCampaigns));
        }

        // Level nodes come first, then the point cloud and autoload nodes, all under a root whose
        // payload is this multi campaign.
        m_innerStructure = new RvNode();
        m_innerStructure.setPayload(this);

        for (RvMultiCampaignNode levelNode: levelNodes) {
            RvNode node = new RvNode();
            node.setPayload(levelNode);
            m_innerStructure.addChild(node);
        }

        m_innerStructure.addChild(pointCloudsNode);
        m_innerStructure.addChild(autoloadsNode);
    }

    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(IRvProject.TreeTableType type, boolean bCalculateSize, boolean skipUnloadedNodes) {

        RvNode node = new RvNode();
        node.setPayload(this);
        // Size is computed once at the end, after all subtrees are attached.
        RvTreeTableUserObjectStructure chapeauNode = node.toTreeTableUserObjectStructure(false); // no need to calculate size now

        switch (type) {
            case GROUP_STRUCTURE: {
                for (IRvProject project : m_campaigns) {
                    IRvTreeTableComponent comp = project.getTreeTableComponent(type);
                    if (comp != null) {
                        RvTreeTableUserObjectStructure subTree = comp.toTreeTableUserObjectStructure(false); // bCalculateSize=false for subtrees
                        chapeauNode.addSubTree(subTree);
                    }
                }
                break;
            } case SITE_STRUCTURE: {
                RvNode innerStructure = getInnerStructure(skipUnloadedNodes);

                if (innerStructure != null) {
                    innerStructure.forAllChildren(child -> {
                        RvNode childNode = child;
                        // Every child of the inner structure is cast to RvMultiCampaignNode, so
                        // only such payloads or nodes may be added there.
                        RvMultiCampaignNode levelNode = (RvMultiCampaignNode) childNode.getPayload();
                        chapeauNode.addSubTree(levelNode.toTreeTableUserObjectStructure(false));
                    });
                }

                break;
            } default: {
                break;
            }
        }

        if (bCalculateSize) chapeauNode.calculateSize();
        return chapeauNode;
    }

  /**
   * True, if at least one of its campaigns is restricted access
   */
    public boolean isRestrictedAccess() {
        for (IRvProject project : m_campaigns) {
          if (project.isRestrictedAccess()) {
            return true;
          }
        }
        return false;
    }

    /**
     * Get contextual menu items
     */
    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
      List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
      IRvMenuItem menuItem;
      RvTranslation nameToTranslate = null;

      String itemTitle = name();

      menuItem = new RvMenuTitleItem(new RvNonTranslation(itemTitle));
      contextualMenuItems.add(menuItem);
      boolean restrictedAccess = isRestrictedAccess();
      // When any campaign is restricted, a disabled notice follows the title.
      if (restrictedAccess) {
          nameToTranslate = new RvTranslation("ContextualMenuManager.accessIsRestricted");
          menuItem = new RvMenuTitleItem(nameToTranslate);
          menuItem.disable();
          contextualMenuItems.add(menuItem);
          return contextualMenuItems;
      }

      return contextualMenuItems;

    }

  public enum MultiCampaignProperty implements IProperty {
    NUM_CAMPAIGNS(TypeField.INTEGER, "PM_RvMultiCampaign.ttc.nb_campaigns"),
    CAMPAIGN_LIST(TypeField.CAMPAIGN_LIST, "PM_RvMultiCampaign.ttc.campaigns_list.tooltip");

    private TypeField m_typeField;
    private String m_translateKey;

    MultiCampaignProperty(TypeField typeField, String translateKey) {
      m_typeField = typeField;
      m_translateKey = translateKey;
    }

    @Override
    public TypeField getTypeField() {
      return m_typeField;
    }

    @Override
    public RvTranslation getTranslation() {
      return new RvTranslation(m_translateKey);
    }

  }

  @Override
  public Stream<IProperty> getAllPropertiesStream() {
    return Stream.of(MultiCampaignProperty.values());
  }

  @Override
  public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
    // Every property is read-only here, matching setValueDirect refusing all writes.
    return IProperty.EditableState.READ_ONLY;
  }

  @Override
  public Object getValue(IProperty prop) {

    MultiCampaignProperty camp = prop.as(MultiCampaignProperty.class);
    if (camp == null) {
      return super.getValue(prop);
    }

    switch (camp) {
      case NUM_CAMPAIGNS:
        // Counts resolved campaigns only; it stays zero before plugToProjects.
        return m_campaigns.size();
      case CAMPAIGN_LIST: {
        PM_Helper.PropertyList<RvProject> projectList = new PM_Helper.PropertyList<RvProject>();
        projectList.addAll(m_campaigns);
        return projectList;
      }
      default:
        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
    }
    return null;
  }

  @Override
  public boolean setValueDirect(@Nullable IProperty prop, @Nullable Object newValue, boolean bInformWorld) {
    // read-only
    return false;
  }

  @Override
  public Object invoke(String name, String... params) {
    // Unknown names and attribute queries all yield an empty string rather than null.
    switch (name) {
      case "getName":
      case "name":
      case "userName":
        return name();
      case "type":
      case "getAttributeString":
      case "getAttribute":
      case "getTranslatedName":
        return  "";
      case "contextDependentType":
        return contextDependentType();
      default:
        return  "";
 }
  }

  @Override
  public String printType()
  {
    return null;
  }

  @Override
  public String type()
  {
    return "Multicampagnes";
  }

  @Override
  public long id() {
    return 0;
  }

  @Override
  protected boolean setName(String sNameNew, boolean bInformWorld) {
    return false;
  }

  @Override
  public boolean isLocked() {
    return false;
  }

  @Override
  public String getComments() {
    return null;
  }

  @Override
  public boolean setComments(String sComments, boolean bInformWorld) {
    return false;
  }

  @Override
  public boolean isCommentShown() {
    return false;
  }

  @Override
  public boolean setShowComment(boolean bShow, boolean bInformWorld) {
    return false;
  }

  @Override
  public String getCreatorName() {
    return null;
  }

  @Override
  protected boolean setDateModified(Date date, boolean bInformWorld) {
    return false;
  }

  private final RvMetadataSet m_metadataSet = new RvMetadataSet();

  @Override
  protected RvMetadataSet getMetadataSet() {
    return m_metadataSet;
  }

  @Override
  public void addMetadata(String sKey, Object value, boolean bFireEvent) {
    m_metadataSet.addMetadata(sKey, value);
  }

  @Override
  public void removeMetadata(String key, boolean bFireEvent) {
    m_metadataSet.removeMetadata(key);
  }

  @Override
  protected HyperPath getHyperlink() {
    return null;
  }

  @Override
  public void setDrawnAll(boolean val, boolean bFireEvent) {
  }

  public static boolean isSameName(@Nullable RvSiteStructureNode level, @Nullable RvMultiCampaignLevelNode nodeCamp) {
    if (level != null && nodeCamp != null)
    {
      return nodeCamp.name().equals(level.name());
    }
    return false;
  }

  public boolean containsLocatorAtThisLevel(RvSiteStructureNode level, RvLocator loc)
  {
    if (level != null && loc != null) {
      // Builds the structure on first use or after a load or unload, skipping unloaded campaigns.
      // The first level with a matching name decides the result.
      for (RvNode node : getInnerStructure(true).childrenAsList()) {
        IPayload payload = node.getPayload();
        if (payload instanceof RvMultiCampaignLevelNode) {
          RvMultiCampaignLevelNode multiCampLevelNode = (RvMultiCampaignLevelNode) payload;
          // on ne garde que les campagnes présentes au même niveau de site structure, puis dans chacune on
          // précise si le slot du locator est contenu ou non dans le bounding box DE CETTE CAMPAGNE UNIQUEMENT
          if(isSameName(level, multiCampLevelNode)) {
            return (multiCampLevelNode.containsLocatorAtAnyLevel(loc));
          }
        }
      }
    } else return false;
    return false;
  }
}
