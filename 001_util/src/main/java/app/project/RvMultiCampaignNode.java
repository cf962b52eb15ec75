/*
 * Groups a list of RvProject campaigns under one named node of a given TypeData and exposes that
 * group to a tree table, script-style invoke calls, a context menu and the property system.
 * Campaigns enter only through addCampaign, which skips ones already present.
 * toTreeTableUserObjectStructure then walks that list and, depending on the type, hangs
 * point-cloud or 3D-model entries under the node through RvSiteStructureNode. Most RvDEBase
 * editing overrides return false, null or do nothing, so name, comments, date and metadata cannot
 * be changed through them. Properties report read-only, and only the campaign count and list carry
 * values.
 */
package app.project;

import app.de.RvDEBase;
import app.site.RvSiteStructureNode;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import util.HyperPath;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuTitleItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvMultiCampaignNode extends RvDEBase implements IRvTreeTableComponent
{
	// region private attributes
	/** Name of the grouping multi-campaign node. */
	protected final String m_name;

	/** Campaigns grouped under this node. */
	protected final List<RvProject> m_campaigns;

	/** Type of this node. **/
	protected final TypeData m_type;
	// endregion

	// region builder

	public RvMultiCampaignNode(String name, TypeData type)
	{
		m_name = name;
		m_campaigns = new ArrayList<>();
		m_type = type;
	}

	/**
	 * Each campaign goes through addCampaign, so a campaign repeated in the given list is stored
	 * once; when RvUtil.isNullOrEmpty reports the list as null or empty, the node keeps an empty
	 * campaign list.
	 */
	public RvMultiCampaignNode(String name, TypeData type, List<RvProject> campaigns)
	{
		this(name, type);
		if(RvUtil.isNullOrEmpty(campaigns))
			return;

		for (RvProject campaign : campaigns)
		{
			addCampaign(campaign);
		}
	}

	/**
	 * The node is named after its translated type label, so a LEVEL node gets the text stored
	 * under "RvSystem.site.floors", and a null type gives an empty name.
	 */
	public RvMultiCampaignNode(TypeData type, List<RvProject> campaigns)
	{
		this(TypeData.translatedName(type), type, campaigns);
	}

	// endregion

	// region public functions

	/**
	 * Add campaign if not already present.
	 *
	 * @param campaign Campaign to add.
	 */
	public void addCampaign(@NotNull RvProject campaign)
	{
		// The duplicate test uses RvProject equality and scans the whole list, so adding n
		// campaigns one by one takes on the order of n squared comparisons.
		if (!m_campaigns.contains(campaign))
			m_campaigns.add(campaign);
	}

	// endregion

	// region treeTable

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);
		// m_type must be non-null by this point, because switching on a null enum throws
		// NullPointerException, unlike type() and translatedName, which check for null first.
		for (RvProject campaign : m_campaigns)
		{
			switch (m_type)
			{
				case POINT_CLOUD:
					RvSiteStructureNode.addTTUOSPointCloud(treeTableNode, campaign);
					break;
				// LEVEL falls to the default branch, so a floors node gets no children here and
				// shows only its own user object.
				case AUTOLOAD:
					RvSiteStructureNode.addTTUOSModel3D(treeTableNode, campaign);
					break;
				default:
					break;
			}
		}

		// Size is calculated after all campaign entries are attached, so it covers them.
		if (bCalculateSize) treeTableNode.calculateSize();

		return treeTableNode;
	}

	// endregion

	// region JS interaction

	@Override
	public Object invoke(String name, String... params)
	{
		// "getName", "name" and "userName" all return m_name, while attribute requests and any
		// unknown name return an empty string rather than null.
		switch (name)
		{
			case "getName":
			case "name":
			case "userName":
				return name();
			case "getTranslatedName":
				return TypeData.translatedName(m_type);
			case "getAttributeString":
			case "getAttribute":
				return "";
			case "contextDependentType":
				return contextDependentType();
			case "type":
				return type();
			default:
				return "";
		}
	}

	// endregion

	// region IRvMenuItemProvider

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		// The menu holds a single title item showing the node name untranslated, with no actions.
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		String itemTitle = name();
		IRvMenuItem menuItem =  new RvMenuTitleItem(new RvNonTranslation(itemTitle));
		contextualMenuItems.add(menuItem);
		return contextualMenuItems;
	}

	// endregion

	// region getters

	/**
	 * Get name of the type.
	 *
	 * @return Translated name of this node type.
	 */
	@Override
	public String printType()
	{
		// printType gives the translated label for display, while type() below gives fixed
		// identifier strings.
		return TypeData.translatedName(m_type);
	}

	/**
	 * Get string of type.
	 *
	 * @return String of this node type.
	 */
	@Override
	public String type()
	{
		// For example, AUTOLOAD yields "TransientDataManager" and LEVEL yields "MultiCampaign"; a
		// null type yields "".
		if (m_type == null) return "";
		switch (m_type)
		{
			case POINT_CLOUD:
				return "PointCloudOctree";
			case AUTOLOAD:
				return "TransientDataManager";
			case LEVEL:
				return "MultiCampaign";
			default:
				return "";
		}
	}

	/**
	 * Get name.
	 *
	 * @return Name of this node.
	 */
	@Override
	public String name()
	{
		return m_name;
	}

	/**
	 * Every multi-campaign node reports id 0.
	 */
	@Override
	public long id()
	{
		return 0;
	}

	/**
	 * Renaming is refused; m_name is final and is set only by the constructors.
	 */
	@Override
	protected boolean setName(String sNameNew, boolean bInformWorld)
	{
		return false;
	}

	@Override
	public boolean isLocked()
	{
		return false;
	}

	// endregion

	// region DE overrides

	@Override
	public String getComments()
	{
		return null;
	}

	@Override
	public boolean setComments(String sComments, boolean bInformWorld)
	{
		return false;
	}

	@Override
	public boolean isCommentShown()
	{
		return false;
	}

	@Override
	public boolean setShowComment(boolean bShow, boolean bInformWorld)
	{
		return false;
	}

	@Override
	public String getCreatorName()
	{
		return null;
	}

	@Override
	protected boolean setDateModified(Date date, boolean bInformWorld)
	{
		return false;
	}

	@Override
	protected RvMetadataSet getMetadataSet()
	{
		return null;
	}

	@Override
	public void addMetadata(String sKey, Object value, boolean bFireEvent)
	{

	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent)
	{

	}

	@Override
	protected HyperPath getHyperlink()
	{
		return null;
	}

	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent)
	{
	}

	// endregion

	// region Properties

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// The node's property set is exactly the values of RvMultiCampaign.MultiCampaignProperty.
		return Stream.of(RvMultiCampaign.MultiCampaignProperty.values());
	}

	/**
	 * Every property is read-only in any context, consistent with setValueDirect, which returns
	 * false.
	 */
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		return IProperty.EditableState.READ_ONLY;
	}

	@Override
	public Object getValue(IProperty prop)
	{
		RvMultiCampaign.MultiCampaignProperty propProj = prop.as(RvMultiCampaign.MultiCampaignProperty.class);
		// When prop.as yields null, the property is not a multi-campaign property and the lookup
		// is delegated to RvDEBase.
		if(propProj == null)
			return super.getValue(prop);
		
		switch (propProj)
		{
			case NUM_CAMPAIGNS:
				return m_campaigns.size();
			case CAMPAIGN_LIST:
				// The list is returned as the node holds it, not copied here; NUM_CAMPAIGNS reads
				// its size.
				return m_campaigns;
			default:
				// Any other multi-campaign constant is logged as an error and the method falls
				// through to return null.
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		}
		
		return null;
	}

	@Override
	public boolean setValueDirect(@Nullable IProperty prop, @Nullable Object newValue, boolean bInformWorld)
	{
		return false;
	}
	// endregion

	// region nested enums

	/** All Types of multi campaign node. */
	public enum TypeData
	{
		/** All point clouds. */
		POINT_CLOUD,
		/** All autoloaded items. */
		AUTOLOAD,
		/** Floors (Level) */
		LEVEL;

		/** Get name of the node type in translation.
		 *
		 * @param type Type of node.
		 * @return Translated name of type of node.
		 */
		static String translatedName(TypeData type)
		{
			// Each type maps to one translation key; a null type gives an empty string instead of
			// a lookup.
			if (type == null) return "";
			switch (type)
			{
				case POINT_CLOUD:
					return RvTranslation.getString("RvSystem.site.pointClouds");
				case AUTOLOAD:
					return RvTranslation.getString("RvSystem.groups.autoloadFiles");
				case LEVEL:
					return RvTranslation.getString("RvSystem.site.floors");
				default:
					return "";
			}
		}
	}

	// endregion
}
