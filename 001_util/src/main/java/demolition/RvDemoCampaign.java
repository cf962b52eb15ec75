package demolition;

import algo.IRvRegion;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvDemoManager.DEMO_STATUS;
import demolition.RvDemoManager.OctreeProjectionType;

import io.project.IRvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import pov.RvLocator;
import pov.panoramic.RvDemolisher;

import rv3D.NotNull;

import util.RvTranslation;
import util.logging.Rvlog;

import lorranix.RegionContainer;
import lorranix.RvVolListManager.CONTAINER_OP;

public class RvDemoCampaign {

	public final static String CAMP_FILE_VER = "v1.0";


	public enum DEMO_CAMP_STAGE {
		DESIGN(RvTranslation.getString("RvDemoCampaign.design")),
		COMPILED(RvTranslation.getString("RvDemoCampaign.compiled")),
		PUBLISHED(RvTranslation.getString("RvDemoCampaign.published"));

		private String m_sTitle;
		DEMO_CAMP_STAGE(String sTitle) {
			m_sTitle = sTitle;
		}

		public String title() {
			return m_sTitle;
		}
	}


	//From file:

	/**Name for the current campaign that can be shown to the user over the map and in the title
	 */
	private String m_sName;

	/**Comment added by the user to explain the purpose of the campaign, who requested it, etc.
	 */
	private String m_sComment = "";

	/**Date edited, default to creation
	 */
	private Date m_date = new Date();

	private DEMO_CAMP_STAGE m_stage = DEMO_CAMP_STAGE.DESIGN;	//assume new/loaded campaigns are designs

	private OctreeProjectionType m_projType = OctreeProjectionType.DEMO_PATCH;	//new campaign default for OCL

	public String getName() { return m_sName; }

	/**Change the campaign's name.
	 */
	public void setName(String sName) { m_sName = sName; }

	/**Date edited.
	 */
	public Date getDate() { return m_date; }

	/**Change the date edited.
	 */
	public void setDate(Date date) { m_date = date; }

	/**Comment/notes added by the user to explain the purpose of the campaign,
	 * who requested it, date due, etc.
	 * CANNOT be NULL, but can be empty.
	 */
	public String getComment() { return m_sComment; }

	/**Set a comment/note for the campaign. Can be NULL or empty.
	 */
	public void setComment(String sComment) { m_sComment = sComment==null ? "" : sComment; }


	private boolean m_bDirty;

	/**True if every demolished item should be recalculated under this campaign.
	 * If false, then each demolished item will maintain its own status.
	 */
	public boolean isDirty() { return m_bDirty; }

	public OctreeProjectionType getProjType() { return m_projType; }

	/**Set the given m_projType, marking the campaign dirty if it changed.
	 * @param projType type of OCL render type
	 */
	public void setProjType(OctreeProjectionType projType) {
		// speed up reset changes
		if (m_projType==projType) {
			return;
		}
		//notify changed to dirty: will re-calculate pattern / projections on demand
		setDirty();
		m_projType = projType;
	}

	/**Manually set to dirty, so that upon refresh all items get re-collapsed under the new view position.
	 */
	public void setDirty() {
		m_bDirty = true;
		//Mark the campaign as a design, when dirty
		setStage(DEMO_CAMP_STAGE.DESIGN);
	}

	/**Refresh all items in the campaign: if it is dirty and active, all locators are dirtied.
	 */
	public void refresh() {
		//campaigns must be dirty to refresh: when this projection type changes against the manager, the row must mark as dirty for refresh
		if (!m_bDirty) {
			return;
		}

		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		// Locators are only dirtied for the active campaign, but the dirty flag is cleared either
		// way, so an inactive campaign loses its pending refresh.
		if (this == hDemoMan.getActiveCampaign()) {
			hDemoMan.dirtyAllLocators();
		}

		m_bDirty = false;
	}


	/**A clean campaign allows individual demolition items to have their own view positions,
	 * overriding the campaign's demo view position.
	 * Otherwise all items will show w.r.t. this campaign.
	 */
	public void setClean() { m_bDirty = false; }

	/**Get the campaign's stage of development.  Values are ordered for matching comparisons e.g.
X < DEMO_CAMP_STAGE.PUBLISHED.
	 */
	public DEMO_CAMP_STAGE getStage() {
		return m_stage;
	}

	/**Set the milestone of development for the campaign.
	 */
	public void setStage(DEMO_CAMP_STAGE stage) {
		m_stage = stage;
	}






	//From the Volume list:
	protected DEMO_STATUS m_status = DEMO_STATUS.AS_IS;		//status of all (visible/lefthand) rows

	/**Demolished items tracked under this campaign.  If the campaign is NULL, then the manager
	 * has overriden each item's campaign and controls their demolition via a separate container for that.
	 */
	private List<RegionContainer> m_vContainers = new ArrayList<RegionContainer>();
	/**Path the campaign is published to; null by default.
	 */
	private Path m_pathPublished = null;

	public List<RegionContainer> getContainers() { return m_vContainers; }


	/**Return a list of containers participating in this campaign - cache into a fresh list.
	 */
	public List<RegionContainer> getParticipants() {
		List<RegionContainer> vList = new ArrayList<RegionContainer>();
		for (RegionContainer cont : m_vContainers) {
			// Only DemoContainers whose status is not NONE take part; the returned list is new, so
			// changes to it do not touch the campaign.
			if (cont instanceof DemoContainer && ((DemoContainer)cont).getStatus()!=DEMO_STATUS.NONE) {
				vList.add(cont);
			}
		}
		return vList;
	}





	public RvDemoCampaign(DataInputStream is, List<RvDEItem> listItems) throws Exception {
		readBinary(is, listItems);
	}

	public RvDemoCampaign(String campName) {
		copy(campName, "", new Date(), DEMO_STATUS.AS_IS, DEMO_CAMP_STAGE.DESIGN, OctreeProjectionType.DEMO_PATCH, new ArrayList<RegionContainer>(), false);
	}

	public RvDemoCampaign(RvDemoCampaign in) {
		copy(in);
	}

	public void copy(RvDemoCampaign in) {
		List<RegionContainer> oldList = in.getContainers();
		ArrayList<RegionContainer> newList = new ArrayList<RegionContainer>(oldList.size());
		for (RegionContainer cont : oldList) {
			// Only DemoContainers are deep copied; any other container kind is left out of the
			// copy.
			if (cont instanceof DemoContainer) {
				newList.add(new DemoContainer((DemoContainer)cont));
			}
		}

		// Passing true refreshes the copy, so a dirty copy that is the active campaign dirties all
		// locators.
		copy(in.getName(), in.getComment(), (Date)in.getDate().clone(), in.getStatus(), in.getStage(), in.getProjType(), newList, true);
	}

	public RvDemoCampaign(String sName, String sComment, Date date, DEMO_STATUS status, DEMO_CAMP_STAGE stage, OctreeProjectionType projType, List<RegionContainer> list) {
		copy(sName, sComment, date, status, stage, projType, list, false);
	}

	public void copy(String sName, String sComment, Date date, DEMO_STATUS status, DEMO_CAMP_STAGE stage, OctreeProjectionType projType, List<RegionContainer> list, boolean bRefresh) {
		setName(sName);
		setComment(sComment);
		setDate(date);
		// The list is adopted by reference, not copied, so later changes to the caller's list
		// change this campaign.
		m_vContainers = list;
		// Status is applied after the containers are set, because setting it pushes the status
		// down to every participating container.
		setStatus(status);
		// Stage is set after the projection type, so the requested stage is kept even when a
		// projection type change resets it to DESIGN through setDirty.
		setProjType(projType);
		setStage(stage);
		//Optionally refresh with the selected projType (above)
		if (bRefresh) {
			refresh();
		}
	}



	boolean writeBinary(DataOutputStream stream, List<IRvRegion> listItems) throws IOException {
		//Step 0. Record the campaign file version
		stream.writeUTF(CAMP_FILE_VER);

		//Step 1. metadata: campaign name, comment, date, status, project type (OCL)
		stream.writeUTF(m_sName);
		stream.writeUTF(m_sComment);
		stream.writeLong(m_date.getTime());
		stream.write((byte)m_stage.ordinal());
		stream.write((byte)m_projType.ordinal());
		stream.write((byte)m_status.ordinal());
		//Step 2. write the items count and each item's pointer ID and status:
		// With an item list, a container whose item is not in it is left out, and the count written
		// is that of the containers that follow, so the file still reads back.
		List<RegionContainer> conts = new ArrayList<>(m_vContainers);
		if (listItems!=null)
			conts.removeIf(cont -> {
				boolean bMissing = cont.getItem()!=null && listItems.indexOf(cont.getItem())<0;
				if (bMissing)
					Rvlog.logger.error("Couldn't find item in list "+cont.getItem());
				return bMissing;
			});
		stream.writeInt(conts.size());
		for (RegionContainer cont : conts) {
			RvDEItem item = cont.getItem();
			// A single non-demolition container aborts the write part way, leaving the stream with
			// a partial campaign record.
			if (item==null || !(cont instanceof DemoContainer)) {
				Rvlog.logger.error("region is not a DEItem "+item+" or not a demolition "+cont);
				return false; //it's a problem
			}
			// Without an item list each entry is keyed by item ID plus project index; with a list
			// only the list index is written, so readers must pass the same kind of list.
			if (listItems==null) {
				int idProject = RvProjectManager.getCurrent().getProjectIndex(item.getRelatedProject());
				stream.writeLong(item.id());

				stream.writeInt(idProject);
			} else {
				// Containers whose item is missing from the list were left out above.
				int idItem = listItems.indexOf(item);
				stream.writeLong(idItem);
			}

			((DemoContainer)cont).writeBinary(stream);
		}

		return true; //full success
	}

	private void readBinary(DataInputStream stream, List<RvDEItem> listItems) throws Exception {
		//Step 0. Load the version and test
		String sPlaceholder = stream.readUTF();
		if (!CAMP_FILE_VER.equals(sPlaceholder)) {
			throw new IOException("Error reading campaign file, version mismatch: "+CAMP_FILE_VER+", file: "+sPlaceholder);
		}

		//Step 1. Load the metadata:
		m_sName = stream.readUTF();
		m_sComment = stream.readUTF();
		m_date = new Date(stream.readLong());
		// The stage and projection type are stored as one byte each by ordinal, so reordering or
		// inserting enum constants changes the meaning of existing files.
		m_stage = DEMO_CAMP_STAGE.values()[stream.read()];
		m_projType = RvDemoManager.OctreeProjectionType.values()[stream.read()];
		// cache campaign status directly: useful when quickly finding statused elements & displaying their statuses
		byte iStatus = stream.readByte();
		if (iStatus>=DEMO_STATUS.values().length) {
			//unknown status, corrupted?
			throw new IOException("Error reading campaign status!");
		}
		DEMO_STATUS status = DEMO_STATUS.values()[iStatus];
		setStatus(status);

		//Step 2. Load the vector of items & statuses; load them fully into containers:
		int numItems = stream.readInt();

		RvProject projMain = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		if (!projMain.isLoaded()) {
			Rvlog.logger.error("Cannot load demolition campaigns until Project/DE is hydrated!");
		}

		for (int i=0; i<numItems; i++) {
			RvDEItem item = null;
			if (listItems==null) {
				// The item ID was written as a long but is narrowed to int here, so IDs beyond the
				// int range do not round-trip.
				int idItem = (int)stream.readLong();
				int idProject = stream.readInt();
				IRvProject proj = RvProjectManager.getCurrent().getProject(idProject);
				if (proj!=null) {
					RvDE de = proj.getDE();
					if (de!=null) {
						item = de.getItem(idItem);
					}
				}
				// Items whose project or DE item can no longer be resolved are dropped, so the
				// loaded campaign can hold fewer containers than the stored count.
				if (item==null) {
					Rvlog.logger.error(String.format("Demolition Item ID %d does not exist, or project %d does not exist,\nso the item won't be loaded or included in demolition campaign.", idItem, idProject));
				}
			} else {
				// With an explicit item list the stored value is an index into that list.
				int index = (int)stream.readLong();
				item = listItems.get(index);
			}
			if (item!=null) {
				//Create the container w/ the item's project, and let it populate itself:
				DemoContainer cont = new DemoContainer(item, item.getRelatedProject(), stream);
				//Add to the campaign's volume list/tree
				m_vContainers.add(cont);
				//Warn if the container's status differs from the campaign's
				if (cont.getStatus()!=DEMO_STATUS.NONE && cont.getStatus()!=getStatus()) {
					Rvlog.logger.error("Container status "+cont.getStatus()+"doesn't match the campaign it's in: "+getStatus());
				}
			}
		}
	}



	/**Get the metadata on this campaign.
	 */
	@Override
	public String toString() {
		return m_sName+"\t"+m_sComment+"\t"+m_date+"\t"+m_vContainers.size();
	}


	/**Set the global status of an item through this campaign.
	 * @param region Region/item being demolished
	 * @param project
	 * @param status
	 * @param bSave true: save the linked campaigns immediately when the state changed
	 * @return true if the status changed and this is the active campaign, so the DemoManager's list was updated
	 */
	public boolean setGlobalStatus(IRvRegion region, IRvProject project, DEMO_STATUS status, boolean bSave) {
		CONTAINER_OP action = setStatus(region, project, status);

		RvDemoManager hDemoMan = RvDemoManager.getInstance();

		// Unchanged status returns before any save, so saves only happen on real changes.
		if (action==CONTAINER_OP.NONE) {
			//This could be a no change that is needed: never mind
			return false;
		}

		if (bSave) {
			//Save so the state's not lost
			hDemoMan.saveLinkedCampaigns();

			//Note: don't dirty the campaign or reset it!  This would just be messy to do every undo action...
			//Instead, just add the container to the list:
		}



		// For an inactive campaign the status change and any save still stand; only the manager's
		// list update is skipped.
		if (hDemoMan.getActiveCampaign() != this) {
			return false;	//done
			//do nothing: status changed, but not active
		}

		//Have to update updated DemoContainers (1. not in list (for add), or 2. to not disrupt the item's remaining list).
		DemoContainer cont = findContainer(region);

		hDemoMan.updateList(cont, action);
		return true;
	}


	/**Set a global status for ALL items participating under this campaign, by default DEMO_STATUS.AS_IS.
	 * Useful when setting a campaign's status and you therefore want all items to follow suit.
	 */
	public void setStatus(DEMO_STATUS status) {
		m_status = status;
		for (RegionContainer cont : m_vContainers) {
			if (cont instanceof DemoContainer) {
				DemoContainer demoCont = (DemoContainer)cont;
				// Containers with status NONE keep NONE, so only participating items follow the
				// campaign status.
				if (demoCont.getStatus()!=status && demoCont.getStatus()!=DEMO_STATUS.NONE) {
					demoCont.setStatus(status);
				}
			}
		}
	}


	public DEMO_STATUS getStatus() { return m_status; }


	/**Set the status of the item w.r.t. this campaign, adding it to the campaign instead if the status is registered.
	 * @param status
	 * @param region Region/item to be demolished
	 * @param proj
	 * @return change performed, or NONE if unchanged
	 */
	protected CONTAINER_OP setStatus(IRvRegion region, IRvProject proj, DEMO_STATUS status) {
		//Maintain all the items & their statuses in the campaign, even the NONEs!  Because
		//they'll all be painted green when they're not pre-audited and replaced with the current campaign
		for (RegionContainer cont : m_vContainers) {
			// Every container is cast without a check, so a container that is not a DemoContainer
			// here throws ClassCastException.
			DemoContainer contDemo = (DemoContainer)cont;
			if (cont.getRegion().equals(region)) {
				if (contDemo.getStatus()==status) {
					//no change
					return CONTAINER_OP.NONE;
				}
				//else update the item with the given status
				contDemo.setStatus(status);
				return CONTAINER_OP.MODIFY;
			}
			//keep looking for it, though
		}

		// A NONE status for an item not yet in the campaign adds nothing, while a NONE for a known
		// item is kept as a modified entry.
		if (status==DEMO_STATUS.NONE) {
			//no change
			return CONTAINER_OP.NONE;
		}

		//else add it to the list
		DemoContainer contNew = new DemoContainer(region, proj, status);
		m_vContainers.add(contNew);
		return CONTAINER_OP.ADD;
	}


	/**True if the given item is persisted in this campaign.
	 */
	public boolean contains(RvDEItem item) {
		for (RegionContainer cont : m_vContainers) {
			// Items are matched by identity, not equals, unlike findContainer which compares
			// regions with equals.
			if (cont.getItem()==item) {
				return true;
			}
		}
		return false;
	}


	/**Return the demolition status of the given item in this campaign, or NONE if not pre-audited.
	 */
	public DEMO_STATUS getStatus(DemoContainer demoContainer) {
		for (RegionContainer cont : m_vContainers) {
			if (cont instanceof DemoContainer) {
				DemoContainer contDemo = (DemoContainer)cont;
				if (contDemo.getItem()==demoContainer.getItem()) {
					//Return this container's demo status
					return contDemo.getStatus();
				}
			}
		}
		return DEMO_STATUS.NONE;	//wasn't found, so return the default
	}


	public DemoContainer findContainer(IRvRegion region) {
		for (RegionContainer cont : m_vContainers) {
			if (cont.getRegion().equals(region)) {
				return (DemoContainer)cont;
			}
		}
		return null;
	}


	/**Set the path for the painter to copy to when published.
	 * Null can be set at any time.
	 */
	public void setPublishedPath(Path pathPublished) {
		m_pathPublished = pathPublished;
	}



	private final Map<RvLocator, RvDemolisher> m_demolishers = new HashMap<>();

	/**Always return the demolisher object associated with the given pov, without (re)loading it's state.
	 */
	public RvDemolisher getFor(RvLocator loc) {
		// One demolisher is cached per locator for the campaign's lifetime; entries are never
		// removed here.
		return m_demolishers.computeIfAbsent(loc, this::createDemolisher);
	}



	private RvDemolisher createDemolisher(RvLocator loc) {
		return new RvDemolisher(loc, this);
	}



	/**True if the given projection type matches this campaign's.
	 * @return true: the campaign uses the given projection type
	 */
	public boolean isProjType(@NotNull OctreeProjectionType demoPatch) {
		// A null argument throws NullPointerException rather than returning false.
		if (m_projType==Objects.requireNonNull(demoPatch)) {
			return true;	//done
		}

		//otherwise, doesn't fit: the target's already drawn img fill render data does NOT match this campaign
		return false;
	}
}
