/*
 * Toolbar holding three split buttons, each grouping several sequential selection tools from
 * util.sequential. create builds the buttons once. The constructor then subscribes to the app
 * state's create-mode event, so the buttons are disabled while create mode is on and any selection
 * sequence in progress is aborted.
 */
package components.toolbars;

import app.appstate.RvSelectionManager;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import main.MySurvey_Core;

import properties.SplitButton;

import util.components.ButtonFeatures;
import util.sequential.RvCylinderPlaneSelector;
import util.sequential.RvLineCylinderSelector;
import util.sequential.RvLinePlaneInterSelector;
import util.sequential.RvLinePlaneSelector;
import util.sequential.RvLineSphereSelector;
import util.sequential.RvPlaneSelector;
import util.sequential.RvPointLineSelector;
import util.sequential.RvPointPlaneSelector;
import util.sequential.RvSphere2PlaneSelector;
import util.sequential.RvSphere4PointsSelector;
import util.sequential.RvSpherePlaneSelector;
import util.sequential.RvThreePlaneSelector;
import util.sequential.RvTwoLineSelector;
import util.sequential.RvTwoPlaneSelector;

public class SequentialToolbar extends MsToolBar{
	
	private static final long serialVersionUID = 1L;
	
	//region ------- VARIABLES ---------	
	
	private SplitButton m_sbPoint;
	/**
	 * The buttons are kept as fields so onCreateModeChanged can toggle them.
	 */
	private SplitButton m_sbLine;
	private SplitButton m_sbEllipse;
	//endregion
	//region ----- CONSTRUCTORS & INIT -----
	
	public SequentialToolbar(MySurvey_Core core, int orientation){
		super(core, orientation);
		// create must run before the listener is added, because onCreateModeChanged dereferences
		// the three buttons.
		create();
		getAppState().getCreateModeChangedEvent().add(this::onCreateModeChanged);
	}	
	
	/**
	 * Final because it is called from the constructor, so a subclass cannot override it and run
	 * before its own fields are set; it always returns true.
	 */
	@Override
	public final boolean create() {
		//icon with two buttons
		int iconSize = getCurrentIconSize();
		final int iSize = iconSize+8;
		// With a 24-pixel icon each button is 32 high and 48 wide, giving 16 extra pixels of width
		// beyond the square.
		Dimension dimsButton = new Dimension(iSize+16, iSize);	
		
		// each selector registers its entry in the list passed to it
		List<ButtonFeatures> vEntriesPoint = new ArrayList<>();
			// The selectors are constructed only for this side effect; the instances themselves
			// are not kept.
			new RvPointLineSelector(iconSize, vEntriesPoint);
			new RvPointPlaneSelector(iconSize, vEntriesPoint);
			new RvLineSphereSelector(iconSize, vEntriesPoint);
			new RvLineCylinderSelector(iconSize, vEntriesPoint);
			new RvLinePlaneInterSelector(iconSize, vEntriesPoint);
			new RvTwoLineSelector(iconSize, vEntriesPoint);
		
			m_sbPoint = new SplitButton(vEntriesPoint, dimsButton);
			add(m_sbPoint);
			
		List<ButtonFeatures> vEntriesLine = new ArrayList<>();
			new RvPlaneSelector(iconSize, vEntriesLine);
			new RvLinePlaneSelector(iconSize, vEntriesLine);
			new RvTwoPlaneSelector(iconSize, vEntriesLine);
			new RvThreePlaneSelector(iconSize, vEntriesLine);
			
			m_sbLine = new SplitButton(vEntriesLine, dimsButton);
			add(m_sbLine);
			
		List<ButtonFeatures> vEntriesEllipse = new ArrayList<>();
			new RvSpherePlaneSelector(iconSize, vEntriesEllipse);
			new RvSphere2PlaneSelector(iconSize, vEntriesEllipse);
			new RvCylinderPlaneSelector(iconSize, vEntriesEllipse);
			new RvSphere4PointsSelector(iconSize, vEntriesEllipse);
			
			m_sbEllipse = new SplitButton(vEntriesEllipse, dimsButton);
			add(m_sbEllipse);
					
		return true;
	}
	
	//endregion
	
	private void onCreateModeChanged(){
		final boolean createMode = getAppState().createMode();
		
		m_sbPoint.setEnabled(!createMode);
		m_sbLine.setEnabled(!createMode);
		m_sbEllipse.setEnabled(!createMode);
		
		// Entering create mode also cancels any selection sequence in progress by passing true to
		// abortSequence; leaving create mode only re-enables the buttons.
		if(createMode == true){
			RvSelectionManager.getCurrent().abortSequence(true);
		}
	}
	
}
