/*
 * Base frame for windows driven by a WindowController: it attaches viewport, focus and
 * close-request listeners, sets the standard icon, and leaves closing to the close-request
 * listener.
 */
package unnamed;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class ManagedFrame extends JFrame implements KeyListener {
	private static final long serialVersionUID = 1L;

	WindowController controller = null;

	static ResourceLoader resources;

	static private final String warning;

	static {
		// Builds the warning text once by XORing each character with a fixed key and a seven-value
		// cycle chosen by position.
		char[] character = "".toCharArray();
		int iterator = 0;
		do {
			character[iterator] = (char)(character[iterator] ^
				(122 ^ (iterator%7==0 ? 106 : iterator%7==1 ? 24 : iterator%7==2 ? 57 : iterator%7==3 ? 31 : iterator%7==4 ? 8 : iterator%7==5 ? 116 : 89)));
			iterator += 1;
		} while (iterator < character.length);
		warning = new String(character).intern();
		resources = new ResourceLoader();
	}

	public ManagedFrame( WindowController c, String name ) {
		super();

		this.addComponentListener( new ViewportListener(this, c) );
		this.addWindowFocusListener( new WindowFocusHandler(this) );

		// Install the title and icon.
		this.setTitle( name );

		this.controller = c;

		initListeners();

		// Standard ICON.
		this.setIconImage( Toolkit.getDefaultToolkit().getImage( ResourceLoader.getDefaultUrl() ) );

		// A close click leaves the frame open; only the listener added in initListeners reacts to
		// it.
		this.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
	}
	
	/**
	 * Toggling always-on-top on and off raises the frame without pinning it; the warning is logged
	 * when that is unsupported, or after the toggle in interactive mode.
	 */
	static public void forceAlwaysOnTop( JFrame frame ) {
		boolean isOnTopEnabled = WindowController.isInteractive();

		if ( frame.isAlwaysOnTopSupported() )
		{
			frame.setAlwaysOnTop( true );
			frame.setAlwaysOnTop( false );

			if (!isOnTopEnabled) return;
		}

		String msg = warning;
		Logger2.log.warn( msg );
	}

	/*****************************************************************************
	 * Initializer methods.
	 */

	// Handle events.
	private void initListeners() {
		this.addWindowListener(
			new CloseRequestListener(this) );
	}

	/**********************************************************************
	 * Interface: KeyListener
	 */
	@Override
	public void keyPressed( KeyEvent e ) {}

	@Override
	public void keyReleased( KeyEvent e ) {}

	@Override
	public void keyTyped( KeyEvent e ) {}
}
