package view.gen;

import app.appstate.RvAppState;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * A class to handle the main JFrame which holds the JFramePanel for the RvMain
 * <p>
 * Treated as independent class and the access other than the inherited class JFrame is via the RvAppState
 * @see RvAppState
 *
 *
 */
public class RvFrame extends JFrame
{

	/**
	 *
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * the builder panel
	 */
	private RvPanel m_panel = null;

	/**
	 * Returns the main Java3D bulder panel
	 * @return RvBuilderPanel
	 *		  <=> m_Panel
	 */
	public RvPanel getPanel()
	{
		return m_panel;
	}

	/**
	 * Constructor creates the window to be used in the application
	 * Initial resolution presets
	 * 
	 * @param panel
	 *
	 */
	public RvFrame(RvPanel panel)
	{
		m_panel = panel;
		add(m_panel);

		// A new int array is zero-filled, so the window opens at screen position (0, 0).
		int[] m_screenPosDefault = new int[2];	 // [x, y];
		int m_widthDefault = 1200;
		int m_heightDefault = 700;

		setBounds(m_screenPosDefault[0], m_screenPosDefault[1], m_widthDefault, m_heightDefault);

		String title = "";
		// The title stays empty when the canvas has no point of view yet.
		if (m_panel.canvas().getPointOfView() != null)
		{
			title = m_panel.canvas().getPointOfView().usedLocator().name();
		}
		setTitle(title);
		// The frame is built hidden; showing it is left to the caller.
		setVisible(false);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				RvAppState appState = m_panel.getAppState();
				// Prepare for info
				boolean bConfirm = (Boolean) appState.processChangeInApplication(RvAppState.OperationType.BEFORE_REMOVE_WINDOW, this);
				if (bConfirm)
				{
					if (appState != null)
					{
						appState.processChangeInApplication(RvAppState.OperationType.REMOVE_WINDOW, RvFrame.this.m_panel);
					}

					// Ensure that close operation can be made
					RvFrame.this.m_panel.processClosureOperations();

					setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					dispose();
				}
				else
				{
					// A refused close switches to DO_NOTHING_ON_CLOSE so Swing does not dispose
					// the window anyway. A later accepted close restores DISPOSE_ON_CLOSE before
					// dispose().
					setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				}
			}
		});
	}
}
