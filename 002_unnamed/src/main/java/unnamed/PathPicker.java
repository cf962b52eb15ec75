/*
 * PathPicker is a Swing panel for entering a file-system path, either by typing into a text field
 * or by choosing a file in a browse dialog. Every change ends in refreshState. It calls
 * validatePath to set the status icon, the tooltip and the field colour, then stores the field
 * text plus the suffix as the path, and passes one DataHolder to each registered
 * DataHolderListener. The ready flag keeps refreshes from running before construction finishes,
 * and the updating flag stops a refresh from starting while another one is in progress.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

public class PathPicker extends JPanel {

	private static final long serialVersionUID = 1L;

	private JPanel		innerPanel;					// Holds the controls, gets the TitledBorder
	private AppContext	host;
	private AppDirectories		context;
	private boolean		ready			= false;	// whether the field is in usable state
	/**
	 * Guards refreshState against nested calls; it is set for the duration of one validation and
	 * listener pass.
	 */
	private boolean		updating		= false;

	private JTextField	pathField;
	private JButton		browseButton;
	private String		currentText;				// Last text read from the path field
	private JLabel		statusLabel;
	private boolean		mustExist;					// the inputted must be an existing path for validity
	/**
	 * After a refresh this holds the field text plus suffix, or "" when validation fails and no
	 * runtime flag is present.
	 */
	private String		path			= "";		// settable/gettable represented path for this picker
	private String		suffix			= "";
	private String		title			= "";
	private String		tooltip			= "";
	private final EventListenerList		listeners	= new EventListenerList ();
	private JLabel hintLabel;

	private JPopupMenu	popupMenu;
	private JMenuItem	pasteItem, clearItem, copyItem;

	public String getPath ()
	{
		return this.path;
	}

	public void setPath ( String p )
	{
		// refreshState then rebuilds path from the field, so with suffix "s" a valid "x" reads
		// back as "xs", and an invalid "x" reads back as "". When context is null the refresh
		// returns early and p is kept unchanged.
		this.path = p;
		this.pathField.setText ( this.path );
		this.refreshState ();
	}

	public void addListener ( DataHolderListener u )
	{
		this.listeners.add ( DataHolderListener.class, u );
	}

	public void removeListener ( DataHolderListener u )
	{
		this.listeners.remove ( DataHolderListener.class, u );
	}

	public DataHolderListener [] fetchListeners ()
	{
		return this.listeners.getListeners ( DataHolderListener.class );
	}

	public PathPicker ( JDialog dialog,
			AppContext host,
			AppDirectories context,
			String title,
			String suffix,		// This gets appended to the path
			String tooltip,
			boolean mustExist )
	{
		// Any exception raised while building the UI is only logged, which can leave the panel
		// partly built and ready false.
		try {
			this.innerPanel = new JPanel ();
			this.context = context;
			this.host = host;
			this.suffix = suffix;
			this.title = title;
			this.tooltip = tooltip;
			this.mustExist = mustExist;

			// Window
			this.setLayout ( new MigLayout ( strings[16], strings[0], strings[26] ) );
			this.setPreferredSize ( new Dimension ( 425, 57 ) );
			if ( ! this.title.equals ( "" ) ) {
				this.innerPanel.setBorder ( new TitledBorder ( null, this.title, TitledBorder.LEADING, TitledBorder.TOP, null, null ) );
			}

			// Popup menu shown on the inner panel
			this.popupMenu = new JPopupMenu ();
			PathPicker.attachPopupMenu ( this.innerPanel, this.popupMenu );
			this.copyItem = new JMenuItem ( strings[6] );
			this.popupMenu.add ( this.copyItem );
			this.pasteItem = new JMenuItem ( strings[25] );
			this.popupMenu.add ( this.pasteItem );
			this.clearItem = new JMenuItem ( strings[27] );
			this.popupMenu.add ( this.clearItem );

			// Inner panel
			this.innerPanel.setLayout ( new MigLayout ( "", strings[23], strings[13] ) );
			this.add ( this.innerPanel, strings[28] );

			// Hint label
			this.hintLabel = new JLabel ( strings[29] );
			this.innerPanel.add ( this.hintLabel, strings[2] );

			// Status label
			this.statusLabel = new JLabel ( strings[11] );
			this.innerPanel.add ( this.statusLabel, strings[3] );

			// Path field
			this.pathField = new JTextField ();
			this.innerPanel.add ( this.pathField, strings[17] );
			this.pathField.setColumns ( 10 );
			this.pathField.addKeyListener ( new PathFieldKeyListener ( this ) );

			this.pathField.setToolTipText ( this.tooltip );
			this.pathField.setFont ( new Font ( strings[18], Font.PLAIN, 11 ) );
			this.pathField.setColumns ( 10 );

			// Browse button
			this.browseButton = new JButton ();
			this.browseButton.setIcon ( IconLoader.load ( strings[12], strings[14], 16 ) );
			this.browseButton.setMaximumSize ( new Dimension ( 30, 30 ) );
			this.browseButton.setFocusPainted ( false );
			this.innerPanel.add ( this.browseButton, strings[4] );

			this.browseButton.addActionListener ( event -> {
					// The host is notified before the chooser opens, and the chooser starts at the
					// current field text resolved against the working directory.
					this.host.onBrowse ();

					File file = new File ( this.pathField.getText () );
					FileChooser fc = new FileChooser ();

					fc.setFileSelectionMode ( JFileChooser.FILES_ONLY );
					fc.setCurrentDirectory ( file.getAbsoluteFile () );
					fc.setSelectedFile ( file.getAbsoluteFile () );
					fc.setDialogTitle ( SwingMessages.lookupOrDefault ( strings[21] ) );
					fc.setApproveButtonText ( SwingMessages.lookupOrDefault ( strings[22] ) );

					int option = fc.showOpenDialog ( dialog );
					// focus returns to the owning dialog once the modal chooser closes, whichever
					// button was pressed.
					dialog.requestFocus ();

					switch ( option ) {

						case JFileChooser.APPROVE_OPTION:
							if ( fc.getSelectedFile () != null ) {
								File selectedFile;

								// Test that the selected file exists, otherwise use the parent dir.
								if ( fc.getSelectedFile ().exists () ) {
									selectedFile = fc.getSelectedFile ();
								} else {
									// A typed name that does not exist is replaced by its parent
									// directory, so the field always receives an existing file or
									// a directory path.
									selectedFile = new File ( fc.getSelectedFile ().getParent () );
								}

								this.pathField.setText ( selectedFile.getAbsolutePath () );
							}
							break;
					} // end of switch

					fc.removeAll ();
					// Runs on cancel as well, so the status reflects the field even when the field
					// text did not change.
					this.refreshState ();
				} // end of listener
			);

			// Set just before the final refresh so that this call validates; refreshState returns
			// immediately while ready is false.
			this.ready = true;
			this.innerPanel.setComponentPopupMenu ( this.popupMenu );

			this.refreshState ();
		} catch ( Exception e ) {
			Logger2.logger.error ( e );
		}
	}

	/**
	 * Returns a tri-state result: true if valid, false if invalid, and null when the path is not
	 * writable (in non-mustExist mode) or an exception occurred. As a side effect it updates the
	 * label icon, the label tooltip and the field colour.
	 */
	public static Boolean validatePath ( JTextField pathField, JLabel statusLabel, String cPath, String suffix, boolean mustExist )
	{
		final int[] flag = RuntimeFlags.flags ();
		Boolean allValid = null;

		try {
			String icon;
			String text;
			String cPathAppended = cPath; // use another variable to avoid changing original
			trim: {
				// Only an empty cPath falls back to the field text; a non-empty cPath goes
				// straight to the suffix check below.
				if ( cPathAppended.equals ( "" ) ) {
					cPathAppended = pathField.getText ();

					if ( ! cPathAppended.endsWith ( File.separator ) ) {
						break trim;
					}
					// cut the last field separator
					// substring [a,b[ !!
					cPathAppended = cPathAppended.substring ( 0, cPathAppended.lastIndexOf ( File.separator ) );

					if ( flag == null ) {
						break trim;
					}
				}

				// a non-existent path ending with the suffix is cut back to its parent
				File pathFile = new File ( cPathAppended );

				// endsWith("") is always true, so with the empty suffix passed by refreshState any
				// nonexistent path is cut back, for example "/tmp/new" to "/tmp", whose
				// writability is then tested.
				if ( ( ! pathFile.exists () ) && ( cPathAppended.endsWith ( suffix ) ) ) {
					cPathAppended = pathFile.getAbsoluteFile ().getParent ();
				}
			}

			String field = "";

			File pathFile = new File ( cPathAppended );

			// Clear status text
			statusLabel.setText ( "" );

			if ( mustExist ) {
				// mustExist tests the raw field text, not the trimmed path computed above.
				if ( ( new File ( pathField.getText () ) ).exists () ) {
					icon = strings[8];
					text = SwingMessages.lookupOrDefault ( strings[15] );
					pathField.setForeground ( Color.BLACK );
					allValid = true;
				} else {
					icon = strings[24];
					text = SwingMessages.lookupOrDefault ( strings[5] );
					pathField.setForeground ( Color.RED );
					allValid = false;
				}
			} else {
				// Writability of the trimmed path decides whether the path is usable; existence of
				// the field text then separates valid (black) from not-yet-existing (orange,
				// false).
				if ( pathFile.canWrite () ) {
					if ( ( new File ( pathField.getText () ) ).exists () ) {
						icon = strings[7];
						text = SwingMessages.lookupOrDefault ( strings[30] );
						pathField.setForeground ( Color.BLACK );
						allValid = true;
					} else {
						icon = strings[1];
						text = SwingMessages.lookupOrDefault ( strings[19] );
						pathField.setForeground ( Palette.ORANGE );
						allValid = false;
					}
				} else {
					// not writable: validity stays undetermined (null)
					icon = strings[9];
					text = SwingMessages.lookupOrDefault ( strings[10] );
					pathField.setForeground ( Color.RED );
				}
			} // end of if (mustExist)

			statusLabel.setIcon ( IconLoader.load ( field, icon, 16 ) );
			statusLabel.setToolTipText ( text );
		} catch ( Exception e ) {
			Logger2.logger.error ( Logger2.log ( e ) );
		}

		return allValid;
	} // end of validatePath()

	final void refreshState ()
	{
		final int[] flag = RuntimeFlags.flags ();

		try {
			if ( this.context == null ) {
				this.updating = false;
				return;
			}

			// A nested call, for example one made from a listener, clears the flag and returns
			// without validating.
			if ( ( ! this.ready ) || ( this.updating ) ) {
				this.updating = false;
				return;
			}

			this.updating = true;

			this.currentText = pathField.getText ();

			Boolean res = PathPicker.validatePath ( this.pathField, this.statusLabel, this.currentText, "", this.mustExist );

			// Both false and null count as invalid here.
			if ( ( res == null ) || ( ! res ) ) {
				this.path = "";
				// with the runtime flag set the path is kept even when invalid
				if ( flag != null ) {
					this.path = this.currentText + this.suffix;
				}
			} else {
				this.path = this.currentText + this.suffix;
			}

			// The tooltip is replaced by the full text, overriding the tooltip set in the
			// constructor.
			this.pathField.setToolTipText ( this.pathField.getText () );

			DataHolder dh = null;

			for ( DataHolderListener u : this.fetchListeners () ) {
				// lazy initialization...
				if ( dh == null ) {
					// Built at most once per refresh and shared by every listener; when there are
					// no listeners, none is created.
					dh = new DataHolder ( this );
				}

				u.handle ( dh );
			}

			this.updating = false;
		} catch ( Exception e ) {
			Logger2.logger.error ( strings[20] + e.getMessage () );
		}

		// Reached after the catch as well, so an exception inside the pass cannot leave the guard
		// stuck on.
		this.updating = false;
	}

	// Auxiliary Stuff
	private static void attachPopupMenu ( Component invoker, JPopupMenu popup )
	{
		invoker.addMouseListener ( new PopupMenuMouseListener ( popup ) );
	}

	/**
	 * Filled once at class load; the constructor and validatePath read entries by index for
	 * labels, layout constraints, icon names and message keys.
	 */
	private static final String[] strings;
	static {
		String[] decoded = new String[31];
		int count = 0;
		String data = "";
		int dataLength = "".length ();
		int chunkLength = 6;
		int position = -1;
		int key = 126;
		boolean lastPart = false;
		while ( true ) {
			position++;
			// Each chunk starts one character after position, skipping the length character that
			// precedes it.
			char[] chars = data.substring ( position, position + chunkLength ).toCharArray ();
			int n = 0;
			do {
				int mask;
				// The mask cycles through seven values by character index, and each character is
				// XORed with key XOR mask.
				switch ( n % 7 ) {
					case 0:
						mask = 51;
						break;
					case 1:
						mask = 6;
						break;
					case 2:
						mask = 116;
						break;
					case 3:
						mask = 95;
						break;
					case 4:
						mask = 125;
						break;
					case 5:
						mask = 106;
						break;
					default:
						mask = 14;
						break;
				}
				chars[n] = (char) ( chars[n] ^ ( key ^ mask ) );
				n++;
			} while ( n < chars.length );
			decoded[count++] = new String ( chars ).intern ();

			position += chunkLength;
			if ( position < dataLength ) {
				// The character that follows a chunk gives the length of the next chunk.
				chunkLength = data.charAt ( position );
				continue;
			}
			// Two data blocks are read, each with its own key and first chunk length; the loop
			// stops when the second block is exhausted.
			if ( lastPart ) {
				break;
			}
			// switch to the second data block
			data = "";
			dataLength = "".length ();
			chunkLength = 5;
			position = -1;
			key = 41;
			lastPart = true;
		}

		strings = decoded;
	}
}
