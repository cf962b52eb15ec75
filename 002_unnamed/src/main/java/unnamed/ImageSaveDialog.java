/*
 * A modal dialog that asks for a save location and a format, PNG or JPG, and then writes a given
 * BufferedImage. The static block builds a table of twenty strings, which the constructor reads by
 * index for layout constraints, labels and messages. Pressing OK takes the path from
 * PathSelectorPanel and, when it is a directory, picks a file name not yet in use there. saveImage
 * writes the file, logs a failure, passes the path to the owning CaptureDialog and closes both
 * windows. setVisible keeps the dialog registered with its AppContext tracker while it is shown.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

@Deprecated
public class ImageSaveDialog extends JDialog implements KeyHandler
{
	protected static final String decodedTitle;
	private final JPanel contentPanel = new JPanel();
	private final ButtonGroup formatGroup = new ButtonGroup();
	private PathSelectorPanel pathChooser;

	private CaptureDialog owner;
	ActionListener escapeListener = ( ev -> { closeDialog(); } );
	private AppContext dialogTracker;
	
	private static final String[] decodedStrings;
	// decodes the obfuscated constants from two packed blocks
	static {
		// Table of twenty entries, filled in order from two blocks of packed parts.
		String[] strings = new String[20];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int partLength = 2;
		int pos = -1;
		int key = 121;
		boolean secondBlock = false;
		for(;;)
		{
			pos++;
			// The part starts right after the previous length character; the first part of each
			// block uses the length set before the loop.
			char[] chars = packed.substring( pos, pos + partLength ).toCharArray();
			int index = 0;
			do
			{
				// Each character is XORed with the block key combined with a value picked by its
				// position modulo 7.
				chars[index] = (char)(chars[index] ^ (key ^ switch( index % 7 ) {
					case 0 -> 113;
					case 1 -> 125;
					case 2 -> 73;
					case 3 -> 70;
					case 4 -> 72;
					case 5 -> 22;
					default -> 67;
					}));
				index++;
			}
			while( index < chars.length );
			strings[count++] = new String( chars ).intern();
			// pos now points at the character just after the part; that character gives the next
			// part's length, and the pos++ at the loop top skips it.
			pos += partLength;
			if( pos < packedLength )
			{
				partLength = packed.charAt( pos );
				continue;
			}
			if( secondBlock )
				break;
			// the second block has its own first part length and key
			packed = "";
			// The second block is read with its own initial part length 8 and key 15.
			packedLength = packed.length();
			partLength = 8;
			pos = -1;
			key = 15;
			secondBlock = true;
		}
		decodedStrings = strings;
		// The title is entry 11 of the decoded table.
		decodedTitle = decodedStrings[ 11 ];
	}
	/**
	 * Create the dialog.
	 */
	public ImageSaveDialog( CaptureDialog owner, BufferedImage bImg, AppContext dialogTracker )
	{
		super( owner );
		this.dialogTracker = dialogTracker;
		this.owner = owner;
		// APPLICATION_MODAL blocks every other window of the application until the dialog is
		// hidden; HIDE_ON_CLOSE keeps the instance so it can be shown again.
		setModal( true );
		setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
		setDefaultCloseOperation( WindowConstants.HIDE_ON_CLOSE );
		
		KeyStroke escapeKey = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		// Escape anywhere in the window goes through closeDialog to setVisible(false), which also
		// unregisters the dialog from the tracker.
		this.getRootPane().registerKeyboardAction( escapeListener, escapeKey, JComponent.WHEN_IN_FOCUSED_WINDOW );
		
		setBounds( 100, 100, 450, 247 );
		getContentPane().setLayout( new BorderLayout() );
		contentPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
		getContentPane().add( contentPanel, decodedStrings[ 10 ] );
		contentPanel.setLayout( new MigLayout( "", decodedStrings[ 7 ], decodedStrings[ 13 ] ) );
		
		{
			JPanel panelNone = new JPanel();
			pathChooser = new PathSelectorPanel( panelNone, null, null,
					decodedStrings[ 6 ], decodedStrings[ 0 ], decodedStrings[ 14 ],
					false, false, true );
			contentPanel.add( pathChooser, decodedStrings[ 3 ] );
		}
		
		JPanel formatPanel = new JPanel();
		formatPanel.setBorder( new LineBorder( Color.LIGHT_GRAY ) );
		contentPanel.add( formatPanel, decodedStrings[ 16 ] );
		
		// onNet decides at the end of the constructor whether Diagnostics.report is called.
		boolean onNet = IntArrayHolder.getValues() != null;
		formatPanel.setLayout( new MigLayout( "", decodedStrings[ 17 ], decodedStrings[ 4 ] ) );
		
		JLabel lblSaveAs = new JLabel( decodedStrings[ 8 ] );
		formatPanel.add( lblSaveAs, decodedStrings[ 18 ] );
		
		JRadioButton rdbtnPNG = new JRadioButton( ImageFormat.PNG.toString() );
		rdbtnPNG.setActionCommand( ImageFormat.PNG.toString() );
		formatGroup.add( rdbtnPNG );
		// Preselecting PNG means the group always has a selection, so getSelection() in the OK
		// handler is not null.
		rdbtnPNG.setSelected( true );
		formatPanel.add( rdbtnPNG, decodedStrings[ 15 ] );
		
		JRadioButton rdbtnJPG = new JRadioButton( ImageFormat.JPG.toString() );
		rdbtnJPG.setActionCommand( ImageFormat.JPG.toString() );
		formatGroup.add( rdbtnJPG );
		formatPanel.add( rdbtnJPG, decodedStrings[ 12 ] );
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
		getContentPane().add( buttonPane, decodedStrings[ 9 ] );
		
		{
			JButton btnCancel = new JButton( decodedStrings[ 1 ] );
			btnCancel.addActionListener( ( ev -> { setVisible( false ); } ) );
			buttonPane.add( btnCancel );
		}
		{
			JButton btnOK = new JButton( decodedStrings[ 5 ] );
			btnOK.addActionListener( ( ev -> {
				// Check selections
				ImageFormat imgFormat = ImageFormat.parse( formatGroup.getSelection().getActionCommand() );
				Path path = pathChooser.getPath();
				
				// Adjust file save location if needed
				File file = path.toFile();
				// A directory is turned into a file name: the first try has no suffix, then
				// suffixes 1, 2 and so on are tried until the file does not exist; if the bare
				// name and the one with suffix 1 both exist, the suffix 2 name is used.
				if( file.isDirectory() )
				{
					String suffix = "";
					String ext = "";
					int num = 0;
					do
					{
						// The suffix is also set at the end of each pass, so from the second pass
						// on this line sets the same value again.
						if( num != 0 ) { suffix = "" + num; }
						ext = imgFormat.getExtension();
						file = path.resolve( decodedStrings[ 19 ] + suffix + ext ).toFile();
						suffix = "" + ( ++num );
					}
					while( file.exists() );
				}
				saveImage( bImg, file, imgFormat );
			} ) );
			buttonPane.add( btnOK );
			getRootPane().setDefaultButton( btnOK );
		}
		
		// When onNet is false, an empty message is reported.
		if( !onNet )
			Diagnostics.report( "" );
	}
	
	@Override
	public boolean handleKey( KeyEvent e )
	{
		// Every key is accepted, whatever its code.
		return true;
	}
	
	public void saveImage( BufferedImage bImg, File file, ImageFormat imgFormat )
	{
		// A failed write is only logged: the last directory is still passed on, and both the owner
		// and this dialog still close.
		boolean success = ImageBytesReader.write( bImg, file, imgFormat );
		if( !success )
			Log.Logger2.error( decodedStrings[ 2 ] );
		owner.setLastDir( file.toPath() );
		owner.dismiss();
		this.setVisible( false );
	}
	
	@Override
	public void setVisible( boolean b )
	{
		// On show, the dialog is centred over its owner and registered; when onNet is false it is
		// unregistered again at once. On hide it is always unregistered.
		boolean onNet = IntArrayHolder.getValues() != null;
		if( b ) {
			setLocationRelativeTo( owner );
			this.dialogTracker.register( this );
			if( !onNet )
				this.dialogTracker.unregister( this );
		} else {
			this.dialogTracker.unregister( this );
		}
		// The superclass call comes last, so registration is done before the window appears.
		super.setVisible( b );
	}
	
	private void closeDialog() {
		this.setVisible( false );
	}
}
