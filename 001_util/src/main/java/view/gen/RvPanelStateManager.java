package view.gen;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.List;

import object.misc.RvPovItem;

import org.jogamp.java3d.Transform3D;

import rv3D.Nullable;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;

/**
 * Blackbox that contains the RvPanel situation
 * @see RvPanel
 */
@Deprecated
public class RvPanelStateManager
{
	public static final String FORMAT_TOSTRING_DEFAULT = "hoveredItem";
    public int[] mousePositionWhenDragBegan;
    public Object additionalDataWhenDragBegan;	
    public boolean bIsBusy;
 	/**the Item to which the pointer is hovering, <b>null if no such Item</b>
 	 * @see RvDEItem*/
    @Nullable
	private RvDEItem hoveredItem;
    public Object popupConcernedObject;
    /**
     * POV clicked for .
     * @see RvPovItem
     */
 	public RvPovItem highlightedPovItem;
 	/**The viewing orientation when the mouse was pressed*/
    public Transform3D lookAtWhenMouseWasPressed;
    /**   
     The 3D coordinate of the point picked when the mouse was pressed 
     [Point3d]. This position is in pickingSituationWhenMouseWasPressed.
     * see #pickingSituationWhenMouseWasPressed     
     **/
	public Points.Point3d positionWhenMouseWasPressed;
	/**Picking situation when mouse was pressed or <b>null</b> if no picking took place*/
	@Nullable private RvPickPointInfo pickingSituationWhenMouseWasPressed;
    public Points.Point3d currentMagnetizedPoint;
    public String currentMagnetType;
    public Object currentContributor;
    public Vectors.Vector3d clickedDirection;
    public RvPickingManager pickManager;
    public double translateXWhenMouseWasPressed;
    public double translateYWhenMouseWasPressed;
    public double scaleWhenMouseWasPressed;
    public boolean mouseWasOnSelectedItemWhenMouseWasPressed;
    /**
     * Indicates that the selected object can be modified with the mouse.
     * 
     * This actually indicates that the mouse can do any action on the selected
     * item (move, rotate, shear, create a vertex)
     * This variable can be event dependent and change mouse behaviour on the fly
     * RULE : SELECTED OBJECT MOVES ONLY WHEN <b>TRUE</b>
     **/ 
    public boolean allowItemEdition;
    /**
     * Indicates that the selected object has been modified (moved, rotated, 
     * sheared, created a vertice) during the mouse action and must not be
     * reselected when releasing the mouse.
     **/
    public boolean selectedItemWasModifiedDuringMouseAction;
    public RvDEItem previousHoveredItem;

    /**
     * Object that was selected before mouse was pushed.
     * This can be perfectly null.
     */
    public RvDEElement selectedItemBeforeMousePressed;    
    
    /**
     * Ojects of selected object (point, line, facet) 
     * that were selected before mouse was pushed.
     * This can be perfectly null.
     */
    private RvPickingItemElements selectedPickingItemEltsBeforeMousePressed;
    
    /**Recopy of latest selected object situation when mouse was pressed*/
    private RvPickingItemElements selectedPickingItemEltsWhenMouseWasPressed;
    

    public RvPickingItemElements getSelectedItemElementsBeforeMousePressed() {
		return selectedPickingItemEltsBeforeMousePressed;
	}

	public RvPickingItemElements getSelectedItemElementsWhenMouseWasPressed() {
		return selectedPickingItemEltsWhenMouseWasPressed;
	}

	@Nullable
	public RvDEItem getHoveredItem() {
		return hoveredItem;
	}

	@Nullable
	public Points.Point3d getPickedPointWhenMouseWasPressed() {
		// This assumes a stored picking situation always has a record; a null record would throw
		// here.
		if (this.getPickingSituationWhenMouseWasPressed() != null) {
			IRvSpatialIndexingRecord record = getPickingSituationWhenMouseWasPressed().getRecord();
			return record.getCoordsD();
		}else {
			return null;
		}
		
	}

	/**
	 * Returns the picking situation under the 
	 * mouse when mouse was pressed or null if no picking took place
	 * @return {@link RvPickPointInfo}
	 */
	@Nullable
	public RvPickPointInfo getPickingSituationWhenMouseWasPressed() {
		return pickingSituationWhenMouseWasPressed;
	}
	
	
	/**
	 * @param ptInfo 
	 * {@link RvPickPointInfo} to set, copied
	 */
	public RvPanelStateManager setPickSituationWhenMouseWasPressed(RvPickPointInfo ptInfo) 
	{
		// Logging runs only in mouse debug mode and only for a non-null ptInfo.
		if(RvPanel.mousedebug && ptInfo != null) {
			Rvlog.logger.debug("setPickSituationWhenMouseWasPressed : " + ptInfo);
		}
		// The info is copied, so later changes to the caller's object do not affect the pressed
		// state. Null clears it.
		this.pickingSituationWhenMouseWasPressed = ptInfo != null ? new RvPickPointInfo(ptInfo) : null;
		return this;
	}

	public RvPanelStateManager()
	{
		hoveredItem = null;
		highlightedPovItem = null;
		lookAtWhenMouseWasPressed = new Transform3D();
		positionWhenMouseWasPressed = new Points.Point3d();
		// A picking manager with no canvas throws a NullPointerException in isForFrameType, which
		// that method turns into false.
		pickManager = new RvPickingManager(null);
		translateXWhenMouseWasPressed = 0.0f;
		translateYWhenMouseWasPressed = 0.0f;
		scaleWhenMouseWasPressed      = 1.0f;
		mouseWasOnSelectedItemWhenMouseWasPressed = false;
		// Editing is allowed by default; handlers clear this to stop the selected item moving
		// during a mouse action.
		allowItemEdition = true;// default behaviour
		selectedItemWasModifiedDuringMouseAction = false;// default at beginning
		selectedItemBeforeMousePressed = null;		
		selectedPickingItemEltsBeforeMousePressed = new RvPickingItemElements();
		selectedPickingItemEltsWhenMouseWasPressed = new RvPickingItemElements();
	}

	/*
	 * list of formats		
	 */
	public String toString()
	{
		// pickManager and pickingSituationWhenMouseWasPressed are supported by getInfos but not
		// listed, so toString leaves them out.
		final String[] fields = new String[] {
				"hoveredItem",
				"highlightedPovItem",
				"selectedItemBeforeMousePressed",
				"mouseWasOnSelectedItemWhenMouseWasPressed",
				"selectedItemWasModifiedDuringMouseAction",
				"previousHoveredItem",
				"selectedPickingItemEltsBeforeMousePressed",
				"selectedPickingItemEltsWhenMouseWasPressed",	
				"positionWhenMouseWasPressed",
				};		
		final StringBuilder builder = new StringBuilder();        
		// Each line takes the form "name : value", with "null" for absent objects or unknown field
		// names.
		final List<String> infos = getInfos(fields);
		for (String info : infos) {
			builder.append("\n*** ");
			builder.append(info);
		}		
		return builder.toString(); 
		
	}
	
	public List<String> getInfos(String[] fields){
		List<String> description = new ArrayList<>();
		for (String fld : fields) {
			String info ="null";
			switch (fld) {
				case "hoveredItem": {				
					final RvDEItem pov = this.getHoveredItem();
					if(pov != null) {
						info = pov.getName();
					}
					break;
				}
				case "highlightedPovItem": {
					if(this.highlightedPovItem != null)
					{
						info = highlightedPovItem.locator().name(); 
					}
					break;
				}
				case "selectedItemBeforeMousePressed": {
					if(selectedItemBeforeMousePressed != null)
					{
						info = selectedItemBeforeMousePressed.getName();
					}
					break;
				}
				case "mouseWasOnSelectedItemWhenMouseWasPressed":{
					info = Boolean.toString(mouseWasOnSelectedItemWhenMouseWasPressed);
					break;
				}
				case "selectedItemWasModifiedDuringMouseAction":{
					info = Boolean.toString(selectedItemWasModifiedDuringMouseAction);
					break;
				}
				case "previousHoveredItem":{
					if(previousHoveredItem != null)
					{
						info = previousHoveredItem.getName();
					}
					break;
				}
				case "selectedPickingItemEltsBeforeMousePressed":{
					if(selectedPickingItemEltsBeforeMousePressed != null)
					{
						info = selectedPickingItemEltsBeforeMousePressed.toString();
					}
					break;
				}
				case "selectedPickingItemEltsWhenMouseWasPressed":{
					if(selectedPickingItemEltsWhenMouseWasPressed != null)
					{
						info = selectedPickingItemEltsWhenMouseWasPressed.toString();
					}
					break;
				}			 				
				case "pickManager":{
					if(pickManager != null)
					{
						info = pickManager.toString();
					}
					break;
				}

				case "positionWhenMouseWasPressed" :{
					// No null check here, so a cleared positionWhenMouseWasPressed would throw.
					info = positionWhenMouseWasPressed.toString();
					break;
				}

				case "pickingSituationWhenMouseWasPressed" :{
					if(getPickingSituationWhenMouseWasPressed() != null) {
						info = getPickingSituationWhenMouseWasPressed().toString();
					}
					break;
				}
			}	
			description.add(String.join(" ",fld,":",info));
		}
		return description;
	}
	
	public boolean isContributingPoint(){
		if(pickManager == null) {
			return false;			
		} else {
			return pickManager.isContributingPoint();
		}
	}


	public boolean hasHoveredAnything() {
		if(hoveredItem != null) {
			return true;
		}
		return false;		
	}


	public void setHoveredItem(@Nullable RvDEItem hoveredIt) {
		this.hoveredItem = hoveredIt;
		if(RvPanel.mousedebug) {   
			if(hoveredItem != null) {

				if(hoveredItem instanceof RvPovItem) {
					final RvPovItem pov = (RvPovItem)hoveredItem;
					Rvlog.logger.error("getHoveredItem = POV " + pov.locator().name());
				} else {
					Rvlog.logger.error("getHoveredItem = " + (RvUtil.isNullOrEmpty(hoveredItem.name()) ? "NO NAME" : hoveredItem.name()));
				}

			} else{
				Rvlog.logger.error("getHoveredItem : no item here");
			}
		}
	}


	/**
	 * Checks whether the panel of the picking manager's canvas is of the given frame type.
	 * Returns false if any link of that chain is missing.
	 * 
	 * @param topView
	 * @return boolean
	 */
	public boolean isForFrameType(RvAppState.FrameType topView) {
		try
		{
			// Any null link in the chain is caught and read as "not that frame type".
			final boolean is = pickManager.rvCanvas.panel().frameType().equals(topView);
			return is;
		}catch(NullPointerException e) {
			return false;
		}
		
	}		

}
