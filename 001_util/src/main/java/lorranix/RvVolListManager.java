package lorranix;

import algo.IRvRegion;

import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import clash.RvClashManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.event.EventListenerList;

import notifications.IRvNotification;

import octree.RvPointCloudOctree;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvDebug;
import util.RvDepthLevelRange;
import util.gen.DoubleRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * An item uses DEItemHelper which has managers to allow actions on items of various kinds.
 * This class stores containers and manages them. It is abstract, and will be specialized for the two types of managers we have: clash, volume.
 * It also manages the GUI interactions when updating items etc.
 */
public abstract class RvVolListManager implements RvDEItemListener, RvGroupStructureListener
{

   protected RvAppState                             m_appState;         //The current app state, used to get notifications etc.
   @NotNull
   protected final List<RegionContainer>  m_contList = new ArrayList<RegionContainer>();
   /**
    * Keyed by project. getGranularity looks up an IRvProject, so the key must be the same project
    * object.
    */
   protected Map<RvProject,RvDepthLevelRange>              m_depthLevelRanges = new HashMap<>();
   protected RvRegionStructure   m_structure;                      //abstraction of regions, to be able to write common code for volumes and clashregions
   protected STATUS                           m_status = STATUS.UNACTIVATED;
   private final EventListenerList         m_listeners   = new EventListenerList();
   public final static String UNDEFINED = "UNDEFINED";

   public List<RegionContainer> getFullList()
   {
      return m_contList;
   }

   public RvDepthLevelRange getGranularity(IRvProject forThisProject)
   {
      return m_depthLevelRanges.get(forThisProject);
   }

   protected RvRegionStructure getStructure()
   {
      // When no structure is set, a new one is created on every call and never stored in
      // m_structure.
      return (m_structure == null) ? createStructure() : m_structure;
   }

   public abstract RvRegionStructure createStructure();

   /**
    * WHat is the state of affairs regarding the management of items?
    */
   public enum STATUS
   {
      UNACTIVATED, IN_PROGRESS, NOAPPSTATE, READY, FAILED
   }
   public enum CONTAINER_OP { WEAK_ADD, TOGGLE, MODIFY, ADD, NONE,  REMOVE,  DELETE   }


   public STATUS getStatus()
   {
      return m_status;
   }

   /**
    * Constructor. The manager starts unactivated.
    */
   protected RvVolListManager()
   {
      // Calls an overridable method from the constructor, so a subclass override runs before the
      // subclass fields are set.
      release();
   }

   /**
    * Activates the manager: gets the current app state and starts listening to item and group events.
    * @return false if interrupted while another activation is in progress
    */
   public synchronized boolean activate()
   {
      // A second caller arriving during activation waits 100 ms and returns true without
      // activating again, though the first activation may still be running.
      if (m_status == STATUS.IN_PROGRESS)
      {
         try
         {
            Thread.sleep(100);
            return true;
         }
         catch (InterruptedException e)
         {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
         }
      }

      m_status = STATUS.IN_PROGRESS;

      // release() only resets the status to UNACTIVATED; listeners registered by an earlier
      // activation are not removed, so activating again calls addDEItemListener and
      // addGroupStructureListener a second time.
      release();
      m_appState = RvAppState.getCurrent();

      if (m_appState == null)
      {
         m_status = STATUS.NOAPPSTATE;
      }
      else
      {
         startListening();

         m_status = STATUS.READY;
      }

      return true;
   }

   public void startListening()
   {
      if (m_appState != null)
      {
         m_appState.addDEItemListener(this);
      }

      // Registered even without an app state, so group events still reach this manager when the
      // status is NOAPPSTATE.
      RvProjectManager.getCurrent().addGroupStructureListener(this);
   }

   @Override
   public void onEventItem(RvDEItemEvent event)
   {
      switch(event.type())
      {

         // Falls through: a structure change is handled like a matrix change.
         case STRUCTURE_MODIFIED:
            // rare case : reference matrix has been changed
         case MATRIX_MODIFIED:
         {
            RegionContainer cont = getFirstContainer(event.item());
            if(cont != null)
            {
               RvDEItem srcItem = cont.getItem();
               RvDEItem structOCL = cont.getStructureOCL();
               if(structOCL != null)
               {
                  // When the structure item is the source item itself there is no separate
                  // transform to keep in step, so the offset is only cleared.
                  if(structOCL == srcItem)
                     cont.setMatOffset(null);
                  else
                  {
                     // The structure item gets its own copy of the source matrix, so later edits
                     // to the source matrix do not alter it in place; the false argument is passed
                     // straight to setValueDirect.
                     Matrices.Mat4d mtxcpy = new Matrices.Mat4d(srcItem.getTransformationMatrixByRef());                   
                     structOCL.setValueDirect(RvDEItem.ItemProperty.MATRIX, mtxcpy, false);
                  }
               }

               onUpdateItem(cont, event.type());
            }           
            break;
         }
         case ITEM_DELETED:
         {
            remove( event.item());
            break;
         }
         default:
         break;
      }
   }

   /**
    * Get the containers related to one source element.
    *
    * @param sourceElem
    * @return
    */
   public List<RegionContainer> getRelatedContainers(@NotNull RvDEElement sourceElem)
   {
      List<RegionContainer> list = new ArrayList<RegionContainer>();

      // For all containers.
      for (RegionContainer cont : m_contList)
      {
         // If source element for the current container matches the given element, add current container to result.
         if (cont.getElementSource() == sourceElem)
            list.add(cont);
      }
      return list;
   }

   @Override
   public void onEventGroup(RvGroupStructureEvent event)
   {
      // Does nothing; it only gives a place to stop in a debugger for the clash manager.
      if(this instanceof RvClashManager)
      {
         RvDebug.doNothing();
      }
      try
      {

         switch (event.type())
         {

            case STRUCTURE_MODIFIED:
            case MATRIX_MODIFIED:
            {
               RvGroupStructureNode gsnode = event.getGroupStructureNode();
               RvDEElement elem = (gsnode != null) ? gsnode.getItemGroup() : null;
               if(elem == null)
                  return;

               List<RegionContainer> concernedContainers = getRelatedContainers(elem);
               if(RvUtil.isNullOrEmpty(concernedContainers))
                  return;
               Matrices.Mat4f matDelta = null;

               if (event.type() == RvDEItemEvent.Type.MATRIX_MODIFIED)
               {

                  // Only relative matrix events give a delta; for absolute ones matDelta stays
                  // null, and MIDDLE then sets a null offset.
                  Matrices.Mat4d matDelta4d = event.isRelative() ? event.getMatrix() : null;
                  matDelta = (matDelta4d != null) ? new Matrices.Mat4f(matDelta4d) : null;  

                  switch (event.getStage())
                  {
                     // The matrix is stored at BEGIN and during MIDDLE only a display offset is
                     // set; the container is updated for real at END or ABORT.
                     case BEGIN:
                     {
                        for (RegionContainer cont : concernedContainers)
                        {
                           cont.storeCurrentMatrix();
                           cont.setMatOffset(null);
                        }
                        break;
                     }
                     case MIDDLE:
                     {
                        for (RegionContainer cont : concernedContainers)
                        {
                           cont.setMatOffset(matDelta);
                        }
                        break;
                     }

                     case END:
                     {
                        for (RegionContainer cont : concernedContainers)
                        {
                           // Orphan containers take the delta into their own item. END and ABORT
                           // do the same thing here, so an abort also applies the last delta.
                           if(cont.isOrphan() && (cont.getItem() != null))
                              cont.getItem().applyTransform(matDelta);
                        }

                        for (RegionContainer cont : concernedContainers)
                        {
                           cont.onItemMatrixModified();
                        }
                        break;
                     }

                     case ABORT:
                     {
                        for (RegionContainer cont : concernedContainers)
                        {
                           if(cont.isOrphan() && (cont.getItem() != null))
                              cont.getItem().applyTransform(matDelta);
                        }

                        for (RegionContainer cont : concernedContainers)
                        {
                           cont.onItemMatrixModified();
                        }
                        break;
                     }

                  }                  
               }

               // Runs for every stage of the move and for STRUCTURE_MODIFIED.
               onUpdateItems(concernedContainers, event.type());
               break;
            }

            case GROUPS_REMOVED:
            {
               if (RvUtil.isNullOrEmpty(m_contList))
               return;   	
               // Removes the containers whose regions are the items of the removed groups; items
               // with no container only make removeAllRegions return false.
               List<RvDEItem> items = event.getConcernedItems();
               if (items == null)
               return;
               try
               {
                  removeAllRegions(items);
               }
               catch (Exception e)
               {
                  Rvlog.logger.error("error in DEItemGroupsRemoved");
                  Rvlog.logger.error(Rvlog.toString(e));
               }

               break;
            }

            default:
            break;
         }
      } catch(Exception e)
      {
         Rvlog.logger.error("error in onEventGroup");
         Rvlog.logger.error(Rvlog.toString(e));         
      }
   }

   /**
    * Add an event listener to the VolTool.
    * @param type
    * @param listener
    */
   public <T extends EventListener> void addListener(Class<T> type, T listener) 
   {
      m_listeners.add(type, listener);
   }

   /**
    * Remove an event listener from the list.
    * @param type
    * @param listener
    */
   public <T extends EventListener> void removeListener(Class<T> type, T listener) 
   {
      m_listeners.remove(type, listener);
   }

   /**
    * return all listeners of a certain type added to this VolTool.
    * @param type
    * @return
    */
   public <T extends EventListener> EventListener[] getListeners(Class<T> type) 
   {
      return m_listeners.getListeners(type);
   }

   /**
    * All containers which are participating (i.e excluding the ones that have been toggled off).
    * @return
    */
   public List<RegionContainer> getContList()
   {
      return getContList(false);
   }

   public List<RegionContainer> getContList( boolean bForce)
   {
      List<RegionContainer> listParticipating = new ArrayList<RegionContainer>();
      for (RegionContainer cont : m_contList)
      {
         if (bForce || cont.isParticipating())
         {
            listParticipating.add(cont);
         }
      }
      return listParticipating;
   }

   /**
    *  Add container to the list.
    * @param cont
    */
   public boolean add(@Nullable RegionContainer cont)
   {
      // Containers are matched by region identity, so adding a second container for the same
      // region copies its data into the held one and sends MODIFY instead of adding a duplicate. A
      // null container goes on to updateList, which returns false.
      RegionContainer contExists = (cont == null) ? null : getFirstContainer(cont.getRegion());
      if(contExists != null)
      {
         if(!contExists.copyFrom(cont))
            Rvlog.logger.error("Failed to copy container " + cont.getRegion());
         return updateList(contExists, CONTAINER_OP.MODIFY);         
      }
      else
      {
         return updateList(cont, CONTAINER_OP.ADD);	
      }     
   }

   /**
    *  Remove the container of this region from the list.
    * @param region
    */
   public boolean remove( IRvRegion region)
   {
      // The DELETE event is sent here before updateList, and removeContainer sends it again, so
      // listeners get two removal notices for one call.
      RegionContainer cont = getFirstContainer(region);     

      if (cont == null)
      return false;

      fireEventVolumeOp(cont,  CONTAINER_OP.DELETE);

      return updateList(cont, CONTAINER_OP.DELETE);
   }

   public boolean remove(RegionContainer cont )
   {
      if (cont == null)
      return false;

      return updateList(cont, CONTAINER_OP.DELETE);
   }

   /**
   *  Remove the containers of these regions from the list.
   * @param vRegions
   * @return false if a region has no container
   */
   public boolean removeAllRegions( List<? extends IRvRegion> vRegions)
   {
      boolean bRes = true;
      
      List<RegionContainer> listCont = new ArrayList<RegionContainer>();
      
      // Each container is removed on its own, then all listeners get one batched DELETE for the
      // whole list; removeContainer also sends a single DELETE per container.
      for(IRvRegion region : vRegions)
      {
         RegionContainer cont = getFirstContainer(region);
         if (cont != null)
         {
            listCont.add(cont);
            updateList(cont, CONTAINER_OP.DELETE);            
         }
         else
         {
            bRes = false;
         }
      }

      fireEventVolumesOp(listCont,  CONTAINER_OP.DELETE);

      return bRes;
   }
   
   /**
    * All the volume containers from this list will be removed from the main list.
    * @param vConts
    */
   public boolean removeAll( List<RegionContainer> vConts)
   {
      Rvlog.logger.error("remove all Containers within list of size " + ((vConts!= null) ? vConts.size() : 0));
      // Goes straight to the list, so setInDatabase and the view refresh done by updateList are
      // skipped; a null list throws here.
      m_contList.removeAll(vConts);
      
      fireEventVolumesOp(vConts,  CONTAINER_OP.DELETE);
      
      return true;
   }
   
   public void removeAll()
   {
      // Passes a copy because removeAll(list) removes the argument's elements from m_contList, and
      // passing m_contList itself would empty the list being read.
      removeAll(new ArrayList<RegionContainer>(m_contList));
   }

   /**
    * Toggles the container in the list; when coming from the DE it is only weakly added.
    * @param cont
    */
   public boolean toggleInList(RegionContainer cont, boolean bFromDE)
   {
      RegionContainer contInList = getFirstContainer(cont.getRegion());
      if(contInList == null)
         contInList = cont;

      return updateList(contInList, bFromDE ? CONTAINER_OP.WEAK_ADD : CONTAINER_OP.TOGGLE);
   }


   public void startToggleInListAction()
   {

   }

   public void finishToggleInListAction()
   {

   }

   public boolean toggleInList(List<? extends RegionContainer> conts, boolean bFromDE)
   {
      if(RvUtil.isNullOrEmpty(conts))
         return false;

      startToggleInListAction();

      boolean bRes = false;

      for(RegionContainer cont : conts)
      {
         if(toggleInList(cont, bFromDE))
            bRes = true;
      }

      finishToggleInListAction();

      return bRes;
   }


   public abstract boolean addFromDE( RvDEItem vol);

   /**
    * Retrieves the list of unique items of the participating containers
    * @return
    */
   public List<RvDEItem> itemListUnique()
   {
      return itemListUnique(getContList());
   }
   private static List<RvDEItem> itemListUnique(List<RegionContainer> contList) {
      RvDEItem vol ;

      List<RvDEItem> volList = new ArrayList<RvDEItem>(contList.size());

      // Linear indexOf makes this O(n²), but the order in which items are first seen is kept. A
      // container with a null item adds one null entry.
      for (int i = 0; i < contList.size(); i++)
      {
         vol = contList.get(i).getItem();
         if (volList.indexOf(vol) == -1)
         volList.add(vol);         
      }
      return volList;
   }

   public void flagAllVolsDirty(boolean bDirty)
   {
      flagVolsDirty(getContList(),  bDirty);
   }

   public void flagVolsDirty(List<RegionContainer> items,  boolean bDirty)
   {
      for(RegionContainer item : items)
      item.setDirty(bDirty);     
   }

   protected void onUpdateItem(RegionContainer item, RvDEItemEvent.Type type)
   {
      if(item != null)
      onUpdateItems(Arrays.asList(new RegionContainer[] { item }), type);      
   }

   protected abstract void onUpdateItems(@NotNull List<? extends RegionContainer> conts, RvDEItemEvent.Type type);

   protected void failMessage(String strMess)
   {
      if (m_appState == null)
      {
         Rvlog.logger.error("FAIL: " + strMess);
         return;
      }

      IRvNotification newNotification =  m_appState.getNotificationManager().createAndAddNotification(strMess);
      m_appState.getNotificationManager().makeNotificationHover(newNotification);
   }

   /**
    * Sets the status back to unactivated.
    */
   public void release()
   {
      m_status = STATUS.UNACTIVATED;
   }

   /**
    * Clears volume list.
    */
   public void clearList()
   {
      m_contList.clear();
   }


   // delete everything
   public void reset()
   {
      release();

      m_appState = null;
      clearList();
   }

   /**
    * Sets the granularity of nodes increasing from 0em (thereby selecting only nodes between level 0 and level N) up to the original granularity of the octree.
    * @param fGranularityMax
    */
   public void setGranularity(RvProject projOctree,  Float fGranularityMin, Float fGranularityMax, boolean bUpdate)
   {
      RvPointCloudOctree octree =(projOctree != null) ? projOctree.getMainCampaignOctree() : null;

      // Ranges are kept per project, and a null project is a valid key here. An existing range is
      // changed in place, so anyone holding it from getGranularity sees the new values.
      RvDepthLevelRange depthLevelRange = m_depthLevelRanges.get(projOctree);

      if ((octree != null) && octree.hasRoot())
      {
         if(depthLevelRange == null)
         {
            float fRootGranularity = (float)octree.getRoot().getNodeGranularity();
            depthLevelRange = new RvDepthLevelRange(new DoubleRange(fGranularityMin, fGranularityMax), fRootGranularity);        
         }
         else
         {
            depthLevelRange.setRange(fGranularityMin, fGranularityMax);         
         }        
      }
      else
      {
         Rvlog.logger.debug("No octree present to compute granularity.");
         // Without an octree or root the given bounds are thrown away and a default range is
         // stored.
         depthLevelRange = new RvDepthLevelRange(); 
      }

      m_depthLevelRanges.put(projOctree, depthLevelRange);      
      Rvlog.logger.debug(String.format("Granularity of %.3em-%.3em uses depth levels: %d-%d.", depthLevelRange.getFRange().min(), depthLevelRange.getFRange().max(), depthLevelRange.getIRange().min(), depthLevelRange.getIRange().max()));

      if(bUpdate)
      {
         flagAllVolsDirty(true);
         updateAllItemsNow();   
      }
   }

   /**
    * Sets the granularity of nodes increasing from 0em (thereby selecting only nodes between level 0 and level N) up to the original granularity of the octree.
    * @param fGranularityMax
    */
   public void setGranularity(Float fGranularityMin, Float fGranularityMax, boolean bUpdate)
   {
      RvProjectManager projectManager = RvProjectManager.getCurrent();
      List<RvProject> projects = projectManager.getProjects(RvProject.class);
      if(!RvUtil.isNullOrEmpty(projects))
      {
         for(RvProject proj : projects)
         {
            // Each project gets the range without a view update; the single update below then runs
            // once for all projects.
            setGranularity(proj, fGranularityMin, fGranularityMax, false);
         }          
      }
      if(bUpdate)
      {
         flagAllVolsDirty(true);
         updateAllItemsNow();   
      }
   }

   /**
    * Whether the container is among the participating containers.
    *
    * @param cont
    * @return
    */
   public boolean isInList(RegionContainer cont)
   {				
      if (getContList().indexOf(cont) != -1)
      return true;
      else
      return false;
   }

   //Extends the previous method to take into account the case where source element is a group. In this case
   //   check that all items within the group are present in the list.
   public boolean isInList(@NotNull RvDEElement elem, Predicate<RvDEItem> conditionOnItem)
   {
      // Items of the element map to null, then every item held in the list is overwritten with its
      // container. A null value left over means an item of the element is not held. The list is
      // not checked for participation, unlike isInList(cont). An empty group, or all items failing
      // the predicate, gives true.
      Map<RvDEItem,RegionContainer> mapItems = new HashMap<>();

      Consumer<RvDEItem> action = candidate -> 
      {
         if(conditionOnItem == null || conditionOnItem.test(candidate))         
         mapItems.put(candidate, null);
      };

      if (elem instanceof RvDEItem)
      {
         action.accept((RvDEItem)elem);  
      }
      else if(elem instanceof RvDEItemGroup)
      {
         RvDEItemGroup group = (RvDEItemGroup)elem;
         // Groups are walked recursively, so items in nested subgroups must be held too.
         group.forAllItemsRecursive(action);
      }

      //And now loop through all volumes contained in m_contList
      for(RegionContainer cont : m_contList)
      {
         RvDEItem contItem = cont.getItem();
         if(contItem == null)
            continue;
         mapItems.put(contItem, cont);
      }

      for (Map.Entry<RvDEItem, RegionContainer> entry : mapItems.entrySet()) 
      {
         if(entry.getValue() == null)
         {
            return false;
         }
      }

      return true;
   }

   public boolean isInList( IRvRegion item)
   {
      RegionContainer cont = getFirstContainer(item);

      if (cont != null)
      return true;
      else
      return false;
   }

   public boolean isParticipating( IRvRegion item)
   {
      RegionContainer cont = getFirstContainer(item);

      if ((cont != null) && cont.isParticipating())
      return true;
      else
      return false;
   }

   /**
    * 
    * Retrieve the first container associated with this vol object.Null if none.
    * 
    * @param vol
    * @return
    */
   public RegionContainer getFirstContainer( IRvRegion vol)
   {
      if (vol == null)
      return null;

      for (RegionContainer c : m_contList)
      {
         // Compares region references, not equals; null entries in the list are skipped.
         if (vol == ((c != null) ? c.getRegion() : null))
         return c;
      }

      return null;
   }




   public boolean updateAllItemsNow()
   {
      return updateItemsNow(getContList());
   }
   public abstract boolean updateItemsNow(List<RegionContainer> items);

   /**
    * Applies the operation to the container, notifies the listeners and updates the views.
    *
    * @param cont
    * @param iOperation
    * @return
    */

   protected boolean updateList( RegionContainer cont, CONTAINER_OP iOperation)
   {
      if ((cont == null) || (m_contList == null))
      {
         return false;
      }

      // Index -1 means the container is not yet held (matched by equality), so only the add path
      // can apply; MODIFY, REMOVE and DELETE on an unknown container return false from
      // addContainer without touching the list.
      int index = m_contList.indexOf(cont);
      boolean bRes ;

      // Views are refreshed from this snapshot, not from m_contList, so a removed container is
      // still in it and its display gets cleared; an added container is appended to it by
      // addContainer.
      List<RegionContainer> listToUpdate = new ArrayList<>(m_contList);

      if (index == -1)
      {
         boolean bSuccess = false;
         try
         {
            bSuccess =  addContainer(cont, iOperation, listToUpdate);
         }
         catch(Exception e)
         {
            Rvlog.logger.error(e.getMessage());
         }
         return bSuccess;
      }
      else
      {
         // was already in the list:

         if((!cont.isParticipating()) && (iOperation == CONTAINER_OP.TOGGLE) )
         iOperation = CONTAINER_OP.MODIFY;

         if((iOperation == CONTAINER_OP.MODIFY) || (iOperation == CONTAINER_OP.ADD))
         {
            // Existing container adjusted: only notify the listeners
            fireEventVolumeOp(cont, iOperation);
            bRes = true;
         }
         else
         {
            // REMOVE, DELETE and a TOGGLE of a participating container take it out of the list.
            bRes =  removeContainer(cont, iOperation, index, listToUpdate);         
         }
         itemUpdated(cont, listToUpdate);         
         return bRes;
      }
   }



   protected boolean addSourceElementContainers(@NotNull RvDEElement sourceElem, @Nullable List<RegionContainer> relatedContainers)
   {
      // Every container from this source element is removed first, so the result is a full
      // replacement, not a merge. Containers in relatedContainers from other sources are ignored.
      removeRelatedContainers(sourceElem);
      List<RegionContainer> listToAdd = new ArrayList<>();
      if(!RvUtil.isNullOrEmpty(relatedContainers))
      {
         for (RegionContainer cont : relatedContainers)
         {
            if (cont.getElementSource() == sourceElem)
            listToAdd.add(cont);
         }         
      }

      boolean bAllOk = true;
      for (RegionContainer cont : listToAdd)
      {
         if(!add(cont))
         bAllOk = false;
      }

      return bAllOk;
   }

   // Removes all containers whose source element is the given element.
   public boolean removeRelatedContainers(@NotNull RvDEElement sourceElem)
   {
      // An empty list returns false, though there was nothing to remove.
      if(RvUtil.isNullOrEmpty(m_contList))
         return false;
      List<RegionContainer> listToRemove = new ArrayList<>();

      if (m_contList != null)
      {
         for (RegionContainer cont : m_contList)
         {
            if (cont.getElementSource() == sourceElem)
            listToRemove.add(cont);
         }         
      }

      boolean bAllOk = true;
      for (RegionContainer cont : listToRemove)
      {
         if(!remove(cont))
         bAllOk = false;
      }

      return bAllOk;
   }

   private boolean addContainer( RegionContainer cont, CONTAINER_OP iOperation, List<RegionContainer> listToUpdate)
   {
      if ((iOperation != CONTAINER_OP.WEAK_ADD) && (iOperation != CONTAINER_OP.TOGGLE) && (iOperation != CONTAINER_OP.ADD))
      return false;
      Rvlog.logger.debug("addContainer "+ ((cont.getItem() != null) ? cont.getItem().name() : " (related to no item)"));
      if (m_contList.contains(cont))
      return false;

      m_contList.add(cont);

      // A weak add keeps the container in the list but skips the database flag, the ADD event and
      // the view update, and reports false even though the list changed.
      if (iOperation == CONTAINER_OP.WEAK_ADD)
      return false;
      
      listToUpdate.add(cont);

      // Update m_inDatabase for all related items in the container.
      cont.setInDatabase(true, true);

      fireEventVolumeOp(cont,  CONTAINER_OP.ADD);

      return itemUpdated(cont, listToUpdate);
   }

   /**
    * Set containers i.e reinject volumes
    *
    * @param list
    */
   public void setContainers(List<RegionContainer> list)
   {
      m_contList.clear();
      if (list != null)
      m_contList.addAll(list);

      fireEventVolumesOp(m_contList, CONTAINER_OP.MODIFY);
   }

   private boolean removeContainer(RegionContainer cont, CONTAINER_OP iOperation, int index, List<RegionContainer> listToUpdate)
   {
      if ((iOperation != CONTAINER_OP.REMOVE) && (iOperation != CONTAINER_OP.DELETE) && (iOperation != CONTAINER_OP.TOGGLE))
      return false;
      Rvlog.logger.debug("removeContainer "+((cont.getItem() != null) ? cont.getItem().name() : " (related to no item)"));
      // Removes by the index found in updateList; that index is only valid because nothing changes
      // m_contList between the lookup and this call.
      m_contList.remove(index);

      // Update m_inDatabase to false for all related items in the container.
      cont.setInDatabase(false, true);

      // Listeners see a toggle-off as REMOVE; fireEventVolumesOp has no TOGGLE case, so the event
      // would otherwise be dropped.
      if (iOperation == CONTAINER_OP.TOGGLE)
      iOperation = CONTAINER_OP.REMOVE;

      fireEventVolumeOp(cont,  iOperation);

      itemUpdated(cont, listToUpdate);
      return true;
   }

   protected void fireEventVolumeOp(RegionContainer region, CONTAINER_OP iOperation)
   {
      fireEventVolumesOp(RvUtil.listOf(region), iOperation);
   }

   public void fireEventVolumesOp(List<? extends RegionContainer> list, CONTAINER_OP iOperation)
   {
      // The cast holds only if every listener stored under IRvLorraNixListener.class is of that
      // type; EventListenerList returns an array typed by the class passed in.
      IRvLorraNixListener[] lorraNixListeners = (IRvLorraNixListener[]) getListeners(IRvLorraNixListener.class);

      if (RvUtil.isNullOrEmpty(lorraNixListeners))
      return;

      RvGenericEvent event = new RvGenericEvent();
      RvConfigurationManager dataMgr = event.dataManager();
      // Listeners read the containers from the event under the key "LIST".
      dataMgr.setConfigurationItem("LIST", list);

      for (IRvLorraNixListener listener : lorraNixListeners)
      {
         switch (iOperation)
         {
            case MODIFY:
               listener.volumesModified(event);
               break;

            case ADD:
               listener.volumesAdded(event);
               break;

            case REMOVE:
            case DELETE:
               listener.volumesRemoved(event);
               break;

            default:
            break;
         }
      }    
   }

   public boolean isInDatabase(RvDEItem item)
   {
      // An item counts as in the database whenever it carries metadata under this manager's key,
      // whatever the value.
      if(item.getMetadata(getMetaKey()) != null)
      return true;
      else
      return false;
   }


   public List<RvCanvas3D> getCanvasses()
   {

      List<RvCanvas3D> canvasses = new LinkedList<RvCanvas3D>();

      if (m_appState == null)
      return canvasses;

      for (RvPanel p : m_appState.panels())
      {
         if (p instanceof RvPanel3D)
         {
            canvasses.add(p.canvas());

         }

      }
      return canvasses;

   }

   protected boolean updateAllCanvasses(List<RegionContainer> items)
   {
      Iterable<RvCanvas3D> canvasses = getCanvasses();
      return onUpdateCanvasses(canvasses, items);
   }

   protected boolean onUpdateCanvasses(Iterable<RvCanvas3D> canvasses, List<RegionContainer> items)
   {
      // Refreshes all displayed octree nodes; canvasses and items are not used here, so subclasses
      // may narrow this.
      return RvProjectManager.getCurrent().updateAllOctreeDisplayedNodesBranchGroups();
   }

   public boolean updateAllPanels(List<RegionContainer> items)
   {
      if(m_appState == null)
      return false;
      List<RvPanel> panels = m_appState.getPanelsForType(RvAppState.FrameType.POV);

      List<RvPanelPointOfView>  povs = new ArrayList<RvPanelPointOfView>();

      for (RvPanel panel : panels)
      {
         if (panel instanceof RvPanelPointOfView)
         {
            RvPanelPointOfView pov = ((RvPanelPointOfView)panel);

            if (panel.isValid())
            povs.add(pov);
         }

      }

      return onUpdatePanels(povs, items);
   }

   protected boolean onUpdatePanels(Iterable<RvPanelPointOfView> povs, List<RegionContainer> items)
   {
      boolean bSuccess = true;
      if(m_povToUpdate != null)
      {
         List<RvPanelPointOfView> list = new ArrayList<RvPanelPointOfView>();
         list.add(m_povToUpdate);

         // With a restriction set, only that point of view is updated, even if it is not in the
         // given list or no longer valid.
         povs = list; // if pov restricted, only update the specific pov
      }

      for (RvPanelPointOfView pov : povs)
      {
         if (pov.locator() != null)
         {
            // Points of view without a locator are skipped, and every other one is updated even
            // after one fails.
            bSuccess &=   onUpdatePanel(pov, false);
         }

      }

      return bSuccess;
   }


   protected abstract boolean onUpdatePanel(RvPanelPointOfView pov,  boolean bRedraw);

   public boolean updateAllViews(List<RegionContainer> conts)
   {
      boolean bSuccess = updateAllCanvasses(conts);
      bSuccess &= updateAllPanels(conts);

      return bSuccess;
   }

   public boolean updateAllViews()
   {
      return updateAllViews(getContList());
   }

   public boolean itemUpdated(RegionContainer cont, List<RegionContainer> listToUpdate)
   {
      // Only the snapshot list drives the refresh; cont itself is not used here.
      return updateAllViews(listToUpdate);
   }

   /**
    * Checks whether the box possibly intersects any of the containers.
    * @param box
    * @param projReference
    * @param conts
    * @return
    */
   public boolean touchesAnyVols(RvBoundingBox box, IRvProject projReference, List<RegionContainer> conts)
   {
      if ((conts != null) && (conts.stream().anyMatch(v -> v.intersectsPossibly(box, projReference))))
      return true;
      return false;
   }


   /**
    * Gets the type of item managed as used in the browser
    * @return
    */
   public String getBrowserType()
   {
      return UNDEFINED;
   }


   /**
    * The key used to retrieve the name of the browser
    * @return
    */
   public String getBrowserName()
   {
      return UNDEFINED;
   }

   /**
    * gets the string for the tooltip
    * @return
    */
   public String getBrowserTip()
   {
      return UNDEFINED;
   }



   /**
    * Retrieves the parameters contained in the defined metadata associated with an item
    * 
    * @param item the item which contains the metadata
    * @param key a key to retrieve the parameters, which should correspond to key stored in the metamap of the item
    * @return the parameters
    */
   public static RvConfigurationManager getDEParams(RvDEItem item, String key)
   {
      // The metadata must be a String or the cast fails. A missing key is parsed as no parameters,
      // not passed on as null.
      String metaData = (String) item.getMetadata(key);
      if(metaData == null)
      metaData = "";
      RvConfigurationManager params = RvDEItemHelper.parseItemParameters(metaData);

      return params;
   }

   public abstract String getMetaKey();

   protected RvPanelPointOfView m_povToUpdate;
   /**
    * Radius used to find the locators touching the containers.
    * @return
    */
   public float getTouchRadius()
   {
      // Default radius for locator contact; subclasses may override it.
      return 250f;
   }

   public Set<RvLocator> getLocatorsTouching(List<RegionContainer> conts)
   {
      return getLocatorsTouching(conts, getTouchRadius());
   }

   public Set<RvLocator> getLocatorsTouching(List<RegionContainer> conts, float fRadius)
   {
      // The result must be a mutable set, because locators already found are removed from it below
      // so later containers do not test them again.
      Set<RvLocator> allTheLocators =RvProjectManager.getCurrent().getAllLocatorsFlatList(false);

      Set<RvLocator> vLocsTouching = new HashSet<RvLocator>();
      Set<RvLocator> vLocsTouchingTemp;

      // Null means all participating containers.
      if (conts == null)
         conts = getContList();

      for(RegionContainer cont : conts)
      {
         vLocsTouchingTemp = getLocsTouchingItem(cont.getItem(), allTheLocators, fRadius);

         vLocsTouching.addAll(vLocsTouchingTemp);
         allTheLocators.removeAll(vLocsTouchingTemp);
      }

      return vLocsTouching;
   }

   public void restrictTo(RvPanelPointOfView pov)
   {
      m_povToUpdate = pov;
   }

   public RvPanelPointOfView restricted()
   {
      return m_povToUpdate;
   }

   public Set<RvLocator> getAffectedLocators()
   {
      return getLocatorsTouching(null, getTouchRadius());
   }


   /**
    * The locators touching the item within the radius.
    */
   private Set<RvLocator> getLocsTouchingItem( RvDEItem item, Set<RvLocator> allTheLocators, float fRadius)
   {
      Set<RvLocator> vLocsTouchingTemp = new HashSet<RvLocator>();

      for(RvLocator loc : allTheLocators)
      {
         if(loc.isTouching(item, fRadius))
         vLocsTouchingTemp.add(loc);
      }

      return vLocsTouchingTemp;
   }

   public List<IRvRegion> getRegionList()
   {
      List<IRvRegion> regions = new ArrayList<>(getContList().size());
      for(RegionContainer cont : getContList())
      regions.add(cont.getRegion());
      return regions;
   }
}
