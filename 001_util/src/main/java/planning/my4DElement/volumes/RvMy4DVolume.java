/*
 * Wraps one 3D scene item as a planning volume, tracks the activity nodes linked to it and mirrors
 * their ids into the item's metadata. It recolors the item red while any linked activity is in
 * coactivity. It reads and writes itself to a binary stream: the item, then the linked activity
 * ids, then an RGB colour. It also feeds a tree-table row through the reflected getters and
 * `invoke`, and supplies a context menu for locating the volume in the 360° view, the 3D view or
 * the Volumes tab.
 */
package planning.my4DElement.volumes;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;

import event.RvContextMenuEvent;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import main.MySurveyAppState;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.tasks.RvMy4DActivityNode;

import rv3D.Reflect;

import settings.RvGraphicalSettings;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.treeTable.IRvTableDisplayable;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

public class RvMy4DVolume implements IRvMenuProvider, IRvTableDisplayable {
	
	/**
	 * Metadata key whose value is the linked activity ids joined with "#", for example "a1#a2".
	 */
	public final static String KEY_LINKED_ACTIVITIES = "LINKED_ACTIVITIES";
	
	protected RvMy4DPlanning m_my4DPlanning;

	public RvMy4DPlanning getMy4DPlanning() {return this.m_my4DPlanning;}

	public void setMy4DPlanning(RvMy4DPlanning root) {this.m_my4DPlanning=root;}

	public MySurveyAppState getAppState() {
		return this.m_my4DPlanning!=null?this.m_my4DPlanning.getAppState():null;		
	}

	protected RvAppState m_appState;
		
	private RvDEItem m_item=null;
	public RvDEItem getItem() {return this.m_item;}

	/**
	 * `readBinary` sets this and `writeBinary` stores it, but `getItemColor` does not read it;
	 * that getter returns the item's group colour, or yellow when there is no item.
	 */
	private Color m_itemColor=Color.YELLOW;
	public Color getItemColor() {
		return this.m_item==null?Color.YELLOW:this.m_item.getGroup().color();
	}
	
	/**
	 * Red marks coactivity; otherwise the group colour is restored. Marking the shape obsolete and
	 * firing RECALCULATE_SHAPE makes the views redraw with the new colour. Without an item this
	 * does nothing.
	 */
	private void setColorItem(boolean bCoactivityFlag) {
		if(this.m_item==null) return;
		if(bCoactivityFlag) this.m_item.setOverrideColor(Color.RED, false,false);
		else this.m_item.setOverrideColor(this.getItemColor(), false,false);
		this.m_item.makeShapeObsolete();
		this.m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE,false);
	}
	
	private boolean m_isInCoactivity=false;
	public boolean getIsInCoactivity() {
		return this.m_isInCoactivity;
	}
	
	public void setIsInCoactivity(boolean bValue) {
		this.m_isInCoactivity=bValue;
	}
	
	/**
	 * After this call the flag is true exactly when at least one linked activity reports
	 * coactivity, and the colour is changed only when the flag flips. Example: flag false,
	 * activities [false, true] gives bUpdate true, so the flag becomes true and the item turns
	 * red. Flag true with no activities at all gives bUpdate true, so the flag becomes false.
	 */
	public void updateCoactivityFlag() {
		boolean bUpdate=this.m_isInCoactivity;
		for(RvMy4DActivityNode activity:this.m_activityList) {
			if(this.m_isInCoactivity) {
				if(!activity.getCoActivity()) continue;
				else {
					bUpdate=false;
					break;
				}
			}else {
				if(activity.getCoActivity()) {
					bUpdate=true;
					break;
				}
			}
		}
		if(bUpdate) {
			this.m_isInCoactivity=!this.m_isInCoactivity;
			this.setColorItem(this.m_isInCoactivity);
		}
	}
	
	public void setItemColor(Color color) {
		this.m_itemColor=color;
	}
	
	/**
	 * The live links; `addActivity` and `removeActivity` keep it in step with the
	 * KEY_LINKED_ACTIVITIES metadata.
	 */
	private ArrayList<RvMy4DActivityNode> m_activityList=new ArrayList<RvMy4DActivityNode>();
	public ArrayList<RvMy4DActivityNode> getActivityList() {return this.m_activityList;}

	/**
	 * Filled by `readBinary` with the raw ids from the stream. `getActivityIdList_copy` falls back
	 * to it while the live list is empty.
	 */
	private ArrayList<String> m_activityIdList_tmp=new ArrayList<String>();
	public void setActivityIdList_tmp(ArrayList<String> lst) {
		this.m_activityIdList_tmp.clear();
		if(lst!=null) this.m_activityIdList_tmp.addAll(lst);
	}
	
	public ArrayList<String> getActivityIdList_tmp() {return this.m_activityIdList_tmp;}
	
	//Récupère les identifiants des tâches/activités actuellement liées au volume
	public ArrayList<String> getActivityIdList_copy(){
		// A new list is built on each call, so callers may change it without touching either
		// source list.
		ArrayList<String> lst=new ArrayList<String>();
		if(this.m_activityList==null || m_activityList.size()==0) { //Aucune activité liée en mémoire : on reprend les identifiants
			//lus dans le fichier (m_activityIdList_tmp).
			lst.addAll(this.m_activityIdList_tmp);
			return lst;
		}else{//Les identifiants des activités affectées au volume sont ceux de la liste m_activityList
			for(RvMy4DActivityNode activity:this.m_activityList) {
				lst.add(activity.getId());
			}
			return lst;
		}
	}
	
	@Reflect
	public String getName() {
		return this.m_item!=null?this.m_item.getName():"";
	}
	
	@Reflect
	public String getType() {
		return this.m_item!=null?this.m_item.type():"";
	}
	
	public String type() {
		return this.m_item!=null?this.m_item.type():"";
	}
	
	/**
	 * Volumes carry no schedule, so the duration and date columns show as blank.
	 */
	@Reflect
	public String getDurationSmartString() {
		return "";
	}

	@Reflect
	public String getStartDateString() {
		return "";
	}
	
	@Reflect
	public String getEndDateString() {
		return "";
	}

	public RvMy4DVolume() {
		
	}
	
	public RvMy4DVolume(RvMy4DPlanning my4DPlanning) {
		this.m_item=null;
		this.m_my4DPlanning=my4DPlanning;
	}
	
	public RvMy4DVolume(RvMy4DPlanning my4DPlanning,RvDEItem item) {
		this.m_item=item;
		this.m_my4DPlanning=my4DPlanning;
	}
	
	//Ajoute une activité à la liste des activités liées au volume et met à jour la métadonnée des identifiants liés
	public boolean addActivity(RvMy4DActivityNode activity,boolean bFireEvent) {
		// Duplicates are rejected through `contains`. The id is appended to the metadata string:
		// "" plus a1 gives "a1", then "a1#a2". This needs a non-null item.
		if(!this.m_activityList.contains(activity)) {
			this.m_activityList.add(activity);
			String linkedActivityIds=(String)this.m_item.getMetadata(KEY_LINKED_ACTIVITIES);
	    	if(linkedActivityIds==null) {
	    		linkedActivityIds="";
	    	}
			linkedActivityIds+=(linkedActivityIds.equals("")?"":"#")+activity.getId();
			this.m_item.addMetadata(KEY_LINKED_ACTIVITIES, linkedActivityIds,bFireEvent);
	    	return true;
		}
		return false;
	}
	
	/**
	 * Returns true whenever the activity was linked, even when the item has no metadata to update.
	 */
	public boolean removeActivity(RvMy4DActivityNode activity,boolean bFireEvent) {
		if(this.m_activityList.contains(activity)) {
			this.m_activityList.remove(activity);
			String linkedActivityIds=(String)this.m_item.getMetadata(KEY_LINKED_ACTIVITIES);
			if(linkedActivityIds!=null) {
				// Example: "a1# a2#a3" with a2 removed becomes "a1#a3". Each piece is trimmed
				// before it is compared.
				String[] tmpSplit = linkedActivityIds.split("#");
				String linkedActivityIds_new="";
				for(int i=0;i<tmpSplit.length;i++) {
					String id=tmpSplit[i].trim();
					if(!activity.getId().equals(id)) {
						linkedActivityIds_new+=(linkedActivityIds_new.equals("")?"":"#")+id;
					}
				}
				// The metadata is stored silently, and then at most one METADATA_SET_MODIFIED
				// event is fired, so listeners see a single change.
				this.m_item.addMetadata(KEY_LINKED_ACTIVITIES, linkedActivityIds_new,false);
				if(bFireEvent) this.m_item.fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED,false);
				return true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Empties both id sources and blanks the metadata, so `getActivityIdList_copy` then returns an
	 * empty list.
	 */
	public void removeAllActivities(boolean bFireEvent) {
		this.m_activityList.clear();
		this.m_activityIdList_tmp.clear();
		if(this.m_item!=null) this.m_item.addMetadata(KEY_LINKED_ACTIVITIES,"",bFireEvent);
	}
	
	public void readBinary(DataInputStream dis,String versionId,String format, RvProject project) {
		if(dis==null) return;
		// Clearing first keeps ids from an earlier read from piling up in the temporary list.
		this.removeAllActivities(false);
		
		(versionId!=null?versionId:"V1.0").trim().toLowerCase();
		try {
			// The field order is item, id count, that many UTF ids, then red, green and blue ints.
			// It must match `writeBinary` exactly.
			m_item=RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, project, versionId, format, null);
			int nbLinkedActivities=dis.readInt();
			for(int i=0;i<nbLinkedActivities;i++) {
				this.m_activityIdList_tmp.add(dis.readUTF());
			}
			//Lecture de la couleur
			int red=dis.readInt();
			int green=dis.readInt();
			int blue=dis.readInt();

			this.m_itemColor=new Color(red,green,blue);
            // The colour read from the stream overrides the group colour, and the volume is drawn
            // half transparent.
            this.m_item.setOverrideColor(this.m_itemColor,true,true);
            this.m_item.setTransparency(0.5f,true);
            m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE,false);
			
		} catch (Exception e) {
			// A failure is only logged at debug level, so any fields already read, such as the
			// item or some ids, stay in place.
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	public void writeBinary(DataOutputStream data_out, String versionId, String format,
            boolean bCopyAttachedData, Path outputDirectory){
		try {
			WriteBinaryParameters params = new WriteBinaryParameters()
				.setDataOut(data_out)
				.setVersionId(versionId)
				.setFormat(format)
				.setCopyAttachedData(bCopyAttachedData)
				.setOutputDirectory(outputDirectory)
				.setMapGroupIds(null)
				;
			this.m_item.writeBinary(params);
			//On écrit les identifiants des activités liées au volume.
			data_out.writeInt(this.m_activityList.size());
			for(RvMy4DActivityNode activity:this.m_activityList) {
				data_out.writeUTF(activity.getId());
			}
			//Ecriture dans le flux d'octets de la couleur de l'objet
			data_out.writeInt(this.m_itemColor.getRed());
			data_out.writeInt(this.m_itemColor.getGreen());
			data_out.writeInt(this.m_itemColor.getBlue());
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			// Unlike `readBinary`, a write failure is rethrown to the caller after logging.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		// The module is captured now and used later, when the "Volumes tab" entry runs.
		RvMy4DModule my4dModule = this.getAppState().getMy4DModule();
		String itemText = "";
		RvMenuItem item = null;
		itemText = "Localiser en vue 360°";
		item = RvContextualMenuManager.createPopuMenuItem(
				itemText,
				"DAC/contextmenu/localize_front.png",
				true, 
				false, 
				() -> this.getAppState().showElementInPov(
						this.getItem(), 
						null, 
						true,
						RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR
						) 
				);
		contextualMenuItems.add(item);
		// The 3D entry is offered only while a main 3D panel exists.
		if (this.getAppState().getMainPanel3D() != null) {
			itemText = "Localiser en 3D";
			item = RvContextualMenuManager.createPopuMenuItem(
					itemText,
					"icons/contextmenu/locate_3D.png",
					true, 
					false, 
					() -> this.getAppState().locateItemOn3DView(
							this.getItem(), 
							this.getAppState().getMainPanel3D(), 
							null
							)
					);
			contextualMenuItems.add(item);
		}
		itemText = "Localiser dans l'onglet Volumes";
		// Passing `this` picks the browser overload that takes a volume, so no lookup by item is
		// needed.
		Runnable r = () -> my4dModule.getVolumeBrowser().locateVolumeInVolumeTab(my4dModule, this);
		item = RvContextualMenuManager.createPopuMenuItem(
				itemText,
				"",
				true, 
				false, 
				r
				);
		contextualMenuItems.add(item);
		return contextualMenuItems;
	}

	@Override
	public Object invoke(String name, String... params) {
		if(params.length==0 && name.equals("name")) {
			return this.getName();
		}
		
		// With parameters, dispatch goes on the first parameter alone and `name` is ignored. An
		// unknown method name yields null.
		if (params[0].equals("getName")) {
			return this.getName();
		}

		if (params[0].equals("getType")) {
			return this.getType();
		}
		
		if (params[0].equals("getDurationSmartString")) {
			return this.getDurationSmartString();
		}

		if (params[0].equals("getStartDateString")) {
			return this.getStartDateString();
		}
		
		if (params[0].equals("getEndDateString")) {
			return this.getEndDateString();
		}
		return null;
	}
	

}
