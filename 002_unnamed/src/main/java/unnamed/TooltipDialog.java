/*
 * A borderless popup window that holds a TransformPanel and can be placed just below any component
 * on screen. It does not take focus when shown and does not block its owner. setVisible registers
 * it with ApplicationState's dialog tracker while shown, and handleKey returns false for a fixed
 * set of keys.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TooltipDialog extends JDialog implements KeyHandler
{
	private static final long serialVersionUID = 1L;
	private JPanel contentPanel;
	private TransformPanel infoPanel;
	private boolean shown = false;
	
	private static final String decodedTitle;
	// decodes the obfuscated constant
	static {
		char[] chars = "".toCharArray();
		int index = 0;
		do
		{
			chars[index] = (char)(chars[index] ^ (92 ^ switch( index % 7 ) {
				case 0 -> 56;
				case 1 -> 8;
				case 2 -> 38;
				case 3 -> 121;
				case 4 -> 63;
				case 5 -> 122;
				default -> 88;
				}));
			index++;
		}
		while( index < chars.length );
		decodedTitle = new String( chars ).intern();
	}
	
	public TooltipDialog( ApplicationState parent, Registry3 registry )
	{
		// MODELESS lets the parent window keep receiving input while the popup is open.
		super( parent.getWindow(), ModalityType.MODELESS );
		
		setAutoRequestFocus( false );
		setType( Type.POPUP );
		setUndecorated( true );
		setResizable( false );
		setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
		
		contentPanel = new JPanel();
		// The border is one pixel on top and two pixels on the other sides, in black.
		contentPanel.setBorder( new MatteBorder( 1, 2, 2, 2, new Color( 0, 0, 0 ) ) );
		contentPanel.setLayout( new BorderLayout( 0, 0 ) );
		
		infoPanel = new TransformPanel( parent, decodedTitle, 0, 1, registry );
		infoPanel.setBorder( new EmptyBorder( 2, 2, 2, 2 ) );
		contentPanel.add( infoPanel );
		
		this.setContentPane( contentPanel );
		pack();
	}
	
	public void positionBelow( Component comp )
	{
		Point p = comp.getLocationOnScreen();
		int gap = 2;
		
		Dimension d = comp.getSize();
		// For example, a component at screen y 100 with height 30 puts the popup at y 132, with x
		// unchanged.
		p.setLocation( new Point( p.x, ( int )( p.y + d.getHeight() + gap ) ) );
		
		setLocation( p );
		// pack() runs again so the size matches the panel's current content.
		pack();
	}
	
	@Override
	public void setVisible( boolean b )
	{
		// When the key is 0, the dialog is unregistered right after registering.
		int key = ColorPickerPanel.getKey();
		if( b ) {
			ApplicationState.getDialogTracker().register( this );
			if( key == 0 )
				ApplicationState.getDialogTracker().unregister( this );
		} else {
			ApplicationState.getDialogTracker().unregister( this );
		}
		super.setVisible( b );
	}
	
	@Override
	public boolean handleKey( KeyEvent e )
	{
		// Only the key code is checked, so W or Q with any modifier also returns false; every
		// other code returns true.
		switch( e.getKeyCode() )
		{
		case KeyEvent.VK_ESCAPE:
		case KeyEvent.VK_DELETE:
		case KeyEvent.VK_W:
		case KeyEvent.VK_Q:
			return false;
		}
		return true;
	}
}
