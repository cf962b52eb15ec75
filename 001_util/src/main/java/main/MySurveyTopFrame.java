/*
 * Main application window bound to the core object: moving or resizing it keeps the floating
 * coordinate translation spinner placed beside its button, focus changes refresh the core's
 * buttons, and a close request goes to the core's shutdown prompt instead of closing the frame.
 */
package main;

import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;

import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

public class MySurveyTopFrame  extends JFrame implements KeyListener

{	
	private final static long serialVersionUID = 1L;
	private MySurvey_Core core;
	static Rv_Resourceloader m_resourceloader=new Rv_Resourceloader();
	public MySurveyTopFrame(final MySurvey_Core mySurveyCore, final String title) 
	{
		 this.addComponentListener(new ComponentAdapter() {
	          public void componentMoved(ComponentEvent evt) {
	        	  // Repositions only when the spinner exists and is visible, so a hidden spinner
	        	  // is left where it is.
	        	  if (mySurveyCore.getFloatingCoordinateSpinnerTranslation() != null &&
	        			  mySurveyCore.getFloatingCoordinateSpinnerTranslation().isVisible())
	        		  mySurveyCore.getFloatingCoordinateSpinnerTranslation().
							computeandSetRelativePositiontoButton(mySurveyCore.getCoordinateTranslationButton());
	          }
	         @Override
			public void componentResized(ComponentEvent e) {
	            if (mySurveyCore.getFloatingCoordinateSpinnerTranslation() != null &&
	        			  mySurveyCore.getFloatingCoordinateSpinnerTranslation().isVisible())
	        		  mySurveyCore.getFloatingCoordinateSpinnerTranslation().
	        		  computeandSetRelativePositiontoButton(mySurveyCore.getCoordinateTranslationButton());
	         }
	  });
			
		this.addWindowFocusListener(new WindowFocusListener() {
			
			@Override
			public void windowLostFocus(WindowEvent e) {
				// Gaining and losing focus do the same work: enable showing points of view and
				// refresh the buttons.
				core.appState().setShowPointsOfViewEnabled(true);
				core.appState().getCore().updateButtons(null);
			}
			
			@Override
			public void windowGainedFocus(WindowEvent e) {
				core.appState().setShowPointsOfViewEnabled(true);
				core.appState().getCore().updateButtons(null);
				
			}
		});
		
		
				
		setTitle(title);
		this.core=mySurveyCore;
		setupListeners();
		setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getmySurveyIconPath()));
		
		
		// The close button does nothing by itself; the window listener from setupListeners asks
		// the core to shut down.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}


	/**
	 * Turning always-on-top on and off at once raises the frame above other windows without
	 * pinning it; when unsupported only a warning is logged.
	 */
	public static void bringFrameToTop(JFrame frame)
	{
		if (frame.isAlwaysOnTopSupported())
		{
			frame.setAlwaysOnTop(true);
			frame.setAlwaysOnTop(false);
			
		}
		else
		{
			Rvlog.logger.warn("The method setAlwaysOnTop is not supported by the window (see the bringFrameToTop method)");
		}
	}
	
	
	private void setupListeners()
	{

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				core.askToShutdown();
			}

		});
		
	}
	

	/**
	 * Key events are ignored, and no code in this class registers the frame as a key listener.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
	}
	public void keyReleased(KeyEvent e) {
	}
    public void keyTyped(KeyEvent e) {
    }
    
    
}
