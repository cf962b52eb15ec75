package app.site;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.deitem.RvDEItem;
import app.project.RvProject;

import demolition.RvDemoManager;

import java.nio.file.Path;
import java.util.List;

import notifications.IRvNotifProgress;

import object.misc.RvPovItem;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * A POV in a site structure being edited that may be backed by a source POV; edits stay local
 * until save() copies them into the source, and discardChanges() copies the source back.
 */
public class RvEditableSiteStructurePov extends RvSiteStructurePov{
	/* --------------------------------------------------------------------------------------------
	 * Members
	 * -------------------------------------------------------------------------------------------- */
    
    /** Reference to the corresponding POV within the source site structure. */
    @Nullable
    protected RvSiteStructurePov m_povSource = null;

    /** Flag to determine if a POV was changed and needs saving */
    protected boolean       m_bDirty = false;


	/* --------------------------------------------------------------------------------------------
	 * Constructors
	 * -------------------------------------------------------------------------------------------- */
    
    /** Initialization constructor (used for creating new POVs)
     * 
     * @param nodeParent        parent node in the {@link #getRelatedSiteStructure() site structure}
     * @param loc               the {@link #locator POV locator} providing 3D access
     */
    public RvEditableSiteStructurePov(@Nullable RvSiteStructureNode nodeParent, @NotNull RvLocator loc) {
        // The constructors cast m_locator to RvEditableLocator in save(), discardChanges(),
        // convertPOV() and publishPOV(), so any other locator type is rejected here.
        if (!(loc instanceof RvEditableLocator))
            throw new IllegalArgumentException("Editable POV node requires an editable locator.");
        
        m_locator = loc;
        // Back-links the locator to this POV so the locator can reach its owning node.
        m_locator.setSiteStructurePov(this);

        // A new POV has no source, so save() creates one from this node the first time it runs.
        m_povSource = null;
        m_parent = nodeParent;
        // A null parent leaves m_project unset, and the RvPovItem is then built with that project
        // value.
        if (m_parent != null)
            m_project = m_parent.getRelatedProject();
        
        // create and update the entry in Details Explorer
        m_povItem = new RvPovItem(RvAppState.getCurrent(), m_project, loc);
    }

    /** Private clone constructor. Clones a POV from the site structure being edited.
     * Modifications to this local POV are transferred to the source POV when saved. 
     * 
     * @param povSource         the source POV to be cloned
     * 
     * @see #save()
     * @see RvSiteStructurePov#overwriteFrom(RvSiteStructurePov) 
     */
    public RvEditableSiteStructurePov(@NotNull RvSiteStructurePov povSource) {
        // The locator is only known once it has been copied from the source, so the
        // editable-locator check must run after overwriteFrom.
        overwriteFrom(povSource);
        
        if (!(m_locator instanceof RvEditableLocator))
            throw new IllegalArgumentException("Editable POV node requires an editable locator.");
        // Re-points the copied locator at this clone rather than at the source POV.
        m_locator.setSiteStructurePov(this);

        // Kept as the restore point for discardChanges() and the write target for save().
        m_povSource = povSource;
    }


	/* --------------------------------------------------------------------------------------------
	 * Global getters/setters (according to IPropertyItem)
	 * -------------------------------------------------------------------------------------------- */
	
    @Override
    public boolean setName(String sNameNew, boolean bInformWorld) {
        String sOld = getName();
        // Same name means nothing to do; false tells the caller that nothing changed.
        if (sNameNew.equals(sOld))
            return false;
        
        // send the new name to the parent
        RvSiteStructure ss = getRelatedSiteStructure();
        // The site structure decides whether the name is accepted, for example against sibling
        // names, and then stores it.
        if (ss.renameNodePovSimple(this, sNameNew, bInformWorld))
            return true;
        
        // don't throw an exception for a rejected name, that's just the way it is
        Rvlog.logger.error("Can't set name of locator to: " + sNameNew);
        // A rejected name is reported by the return value only, not by an exception.
        return false;
    }

    @Override
    public boolean setNameDirect(String sNameNew, boolean bInformWorld) {
        // Writes the name straight into the locator and skips the site structure's rename checks.
        return m_locator.setValue(RvDEBase.BaseProperty.NAME, sNameNew, bInformWorld);
    }
	
    @Override
    public boolean setValueDirect(@NotNull IProperty prop, Object newValue, boolean bInformWorld) {
        // A property may belong to several categories; each lookup is null when it is not in that
        // one.
        RvLocator.LocatorProperty propLoc = prop.as(RvLocator.LocatorProperty.class);
        RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
        RvSiteStructurePov.PovProperty propPov = prop.as(RvSiteStructurePov.PovProperty.class);
        boolean bHandled = false;

        // decode operation based on its property category(-ies)
        if (propLoc != null)
            return m_locator.setValue(prop, newValue, bInformWorld);
        
        // Item properties go to both the locator and the POV item; true if either one took the
        // value.
        if (propItem != null) {
            bHandled |= m_locator.setValue(propItem, newValue, bInformWorld);
            if (getPovItem() != null)
                bHandled |= getPovItem().setValue(prop, newValue, bInformWorld);
            return bHandled;
        }
        
        // Not a POV property, so the superclass handles it.
        if (propPov == null)
            return super.setValueDirect(prop, newValue, bInformWorld);

        // set local POV property as requested
        Object oldValue = getValue(prop);
        // Only LEVEL is handled here; any other POV property is logged and reported as not
        // handled.
        switch (propPov) {
            // Site Structure POV
            case LEVEL:             bHandled = moveToLevel(newValue); break;
            
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
                break;
        }

        // we've handled this request
        if (bHandled) {
            // A change event is sent only when the value was actually applied, and it carries the
            // value captured before the change.
            dispatchPropertyChange(prop, oldValue);
            return true;
        }
        
        return false;
	}
	
    @Override
    public boolean setCreatorName(String sName) {
        return m_locator.setProducerName(sName);
    }

    @Override
    public void addMetadata(String key, Object val, boolean bFireEvent) {
        locator().addMetadata(key, val, bFireEvent);
    }

    @Override
    public void removeMetadata(String key, boolean bFireEvent) {
        // The bFireEvent argument is not passed on, and no event is sent for the removal.
        locator().getMetadata().removeMetadata(key);
    }
    
    @Override 
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {
    	throw new RvUtilExceptions.NotImplementedException();
    }
    
    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        throw new RvUtilExceptions.NotImplementedException();
    }

    @Override
    public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
        throw new RvUtilExceptions.NotImplementedException();        
    }
    
    @Override public boolean removeFromDE() {
        throw new RvUtilExceptions.NotImplementedException();
    }

    @Override public IProperty.EditableState getEditable() {
        // A project without an editable state is treated as ENABLED.
        return RvUtil.defaultIfNull(getRelatedProject().getEditable(), IProperty.EditableState.ENABLED);
    }

    @Override public boolean setDirty() { 
        // Without a source the POV always counts as dirty; otherwise it is dirty when it is no
        // longer equivalentTo(m_povSource).
        m_bDirty = (m_povSource == null) ? true : !equivalentTo(m_povSource);
        return m_bDirty;
    }

    @Override
    public boolean setDirty(boolean bDirty) { 
        return m_bDirty = bDirty;         
    }

    @Override public boolean isDirty() { 
        // Changes made only in the locator also count, so clearing m_bDirty alone does not make
        // the POV clean.
        return m_bDirty || m_locator.isDirty(); 
    }

	/* --------------------------------------------------------------------------------------------
	 * Specific getters/setters
	 * -------------------------------------------------------------------------------------------- */

    @Override
    public boolean save() {
        // The first save of a new POV creates its source by copying this node; later saves
        // overwrite the existing source in place.
        if (m_povSource == null) {
            m_povSource = new RvSiteStructurePov(this);
        }
        else {
            m_povSource.overwriteFrom(this);
        }
        
        // force data to disk
        ((RvEditableLocator) m_locator).save();
        
        // Cleared only after the locator has written its data.
        setDirty(false);
        return true;
    }

    /** Restores the data as of when the site structure was initially {@link #RvEditableSiteStructurePov(RvSiteStructurePov) cloned}
     * to the POV within the structure being edited, and discards the locator's changes. 
     * 
     * @return          true, if the operation was successful
     */
    public boolean discardChanges() {
        // Without a source, only the locator's changes are discarded, and the method still returns
        // true.
        if (m_povSource == null)
            Rvlog.logger.error("Cannot discard changes for: " + name());
        else {
            overwriteFrom(m_povSource);
            setDirty(false);
        }
        
        // restore original locator data
        ((RvEditableLocator) m_locator).discardChanges();

        return true;
    }

    /** @copydoc #locator */
    @Override 
    public RvEditableLocator locator() { return (RvEditableLocator) super.locator(); }
    

    /**
     * Converts the POV. Also converts possible UHD versions of this POV. 
     * 
     * @param task Task information
     * @return true if {@link RvEditableLocator#convert(RvEditableSiteStructurePov, RvTask)} was successful for all available locators
     */
    public boolean convertPOV(@NotNull RvTask task) {
    	boolean bSuccess = true;
    	for(RvLocator loc : getAllLocs()) {
    		// Every locator is converted even after one fails; the result is false if any
    		// conversion failed.
    		bSuccess = ((RvEditableLocator) loc).convert(this, task) ? bSuccess : false;
        }
    	return bSuccess;
    }


    
	/* --------------------------------------------------------------------------------------------
	 * Context menu
	 * -------------------------------------------------------------------------------------------- */

    /** Creates and adds the 'Convert POV' context menu entry to the list of {@code contextualMenuItems}.
     * @param contextualMenuItems		List of {@link IRvMenuItem}s to add the entry to
     */
    private void createConvertPovEntry(List<IRvMenuItem> contextualMenuItems) {
        // Shown only in editor mode and only while at least one locator is still unconverted.
        if (!isConvertable() || !RvAppState.getCurrent().getEditorMode())
    		return;
    	
    	// create the menu entry and add it to the list of entrys
    	RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerConvertPOV");
    	String itemIcon = "icons/properties/link_green.png";
		Runnable r = () -> {
			RvTask task = new RvTask();
	        IRvNotifProgress notif = RvDemoManager.getInstance().createDemoProgressNotif(
	        	RvTranslation.getString("RvLocatorDemolitionInfo.newStation", locator().getName()));
    		task.setNotif(notif);
    		
    		// A single-slot progress covering 0–100 whose callback forwards scaled progress to the
    		// notification.
    		RvProgressMulti progMain = new RvProgressMulti(null, 1);
    		progMain.setCallback((fProg, trDesc) -> {
    			notif.accept(fProg, (trDesc == null) ? null : trDesc.toString());
    		});
    		task.setProg(progMain);
    		
	        notif.accept((float)1, null);

	        // The conversion result is not checked; the notification reports completion either
	        // way.
	        convertPOV(task);
	        notif.accept(100f, "Completed");
	        RvSelectionManager.getCurrent().refreshPM();
    	};
    	
		// The conversion runs on a new thread, so the menu action returns at once and does not
		// block the caller.
		IRvMenuItem menuItem = new RvMenuItem(tText, itemIcon, (new Thread(r))::start).setProvider(getPovItem());
        contextualMenuItems.add(menuItem);
        // The separator is added after the entry in every case where the entry is shown.
        contextualMenuItems.add(getSeparator());
    }

	@Override
	public void addPOVEntries(List<IRvMenuItem> contextualMenuItems, boolean bTree) {
		super.addPOVEntries(contextualMenuItems, bTree);
		createConvertPovEntry(contextualMenuItems);
	}
    
    /**
     * Sets the {@link #locator} and updates the m_povItem (and related stuff).
     * @param loc		the new {@link #locator}
     */
    public void setLocator(RvEditableLocator loc) {
    	m_locator = loc;
        m_locator.setSiteStructurePov(this);
        RvProject relatedProject = getRelatedProject();
        // The POV item is rebuilt around the new locator so it reflects the new locator's data.
        m_povItem = new RvPovItem(RvAppState.getCurrent(), relatedProject, m_locator);
        m_povItem.setDrawnAll(true, false);
    }
    
    /**
     * Publishes the POV to a specified locator path. Also publishes the UHD versions of this POV (if available).
     * 
     * @param notif                                       Progress notification
     * @return true if {@link RvEditableLocator#publish(IRvNotifProgress, Path)} was successfull for the main locator and for all UHDs
     */
    public boolean publishPOV(IRvNotifProgress notif) {
    	boolean bSuccess = true;
    	RvProject project = getRelatedProject();
    	for(RvLocator loc : getAllLocs()) {
        	// Each locator, including any UHD version, gets its own destination built from the
        	// parent path and its published relative path.
        	Path pathLocRootDest = generatePathLocatorRoot(project, RvLocator.PublicationStatus.PUBLISHING,
    			getParent().path(false), loc.generatePathRelative(RvLocator.PublicationStatus.PUBLISHED));
        	// Falls back to the project data directory when no destination path could be built.
        	if(RvUtil.isNullOrEmpty(pathLocRootDest))
        		pathLocRootDest = project.getProjectDataDir(false);
        	
        	
    		// Publishes every locator even after a failure; any failure makes the overall result
    		// false.
    		bSuccess = ((RvEditableLocator) loc).publish(notif, pathLocRootDest) ? bSuccess : false;
        }
    	return bSuccess;
    }

    /** Checks if any locator of the POV is still unconverted.
     * @return 		true, if at least one locator has the status {@link RvLocator.PublicationStatus#UNCONVERTED}; false otherwise
     */
    public boolean isConvertable() {
    	for (RvLocator loc : getAllLocs())
			if(loc.statusIs(RvLocator.PublicationStatus.UNCONVERTED))
				return true;		
        return false;
    }

    /**
     * Checks the status of all locators of this POV.
     */
    public void checkStatus() {
    	for(RvLocator loc : getAllLocs())
    		loc.checkStatus();
    }

    /**
     * Sets a uhd version of the current editable locator.
     */
    public void setUHD(RvEditableLocator loc) {
    	// When a non-UHD locator is present, the given locator is attached to it as its
    	// high-resolution version; otherwise it becomes the main locator.
    	if (m_locator != null && !m_locator.isUHD())
    		m_locator.setHighResoVersion(loc);
		else
			setLocator(loc);
    }
}
