/*
 * Static helpers that make a JButton act as a color swatch for a ColorSelectionModel.
 * bindColorButton sends clicks to showChooser, which opens a modal JColorChooser and writes the
 * chosen color back to the model. The model's change events then reach updateContrast through a
 * ChooserListener, which repaints the background and picks black or white text.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JRootPane;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeListener;

public class ColorButtons {
	private ColorButtons() {}

	/**
	 * Compared against the HSB brightness component, which runs from 0 to 1.
	 */
	private static final float brightnessThreshold = 0.5f;

	public static void updateContrast( final JButton button, ColorSelectionModel model ) {
		final Color color = model.getSelectedColor();
		button.setBackground( color );

		// Index 2 of the HSB result is brightness. For example, (0,0,100) gives about 0.39, so the
		// text turns white, while (255,255,0) gives 1.0, so the text turns black.
		final float[] fv = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
		final float luminance = fv[2];
		if( luminance > brightnessThreshold ) {
			button.setForeground( Color.black );
			// Returning here means the white fallback below applies only to colors at or below the
			// threshold.
			if( !false ) return;
		}
		button.setForeground( Color.white );
	}

	public static void showChooser( final JRootPane pane, final ColorSelectionModel model, final Color initial ) {
		// Without a model there is nowhere to store a result, so an error is logged and no dialog
		// opens.
		if( model == null ) {
			Log.error( messages[0] );
			return;
		}
		CollectionUtil.ensureReady();
		final Color chosen = JColorChooser.showDialog( pane, LocalizedMessage.format( messages[1] ), initial );
		// showDialog returns null when the user cancels, which leaves the model's color unchanged.
		if( chosen != null ) {
			model.setSelectedColor( chosen );
		}
	}

	public static JButton bindColorButton( @Nullable final JButton existing, @NotNull final ColorSelectionModel model, @Nullable final JRootPane pane, @Nullable final Color initial ) {
		final JButton button = existing == null ? new JButton() : existing;
		// The initial color is captured at bind time, so every later dialog opens at this color
		// rather than at the model's current one.
		final Color c = initial == null ? model.getSelectedColor() : initial;

		// ignores clicks while a chooser dialog is already open
		AtomicBoolean lock = new AtomicBoolean( false );
		button.addActionListener( e -> {
			// compareAndExchange returns the previous value. A true result means a dialog is
			// already running, so the click is dropped; otherwise the flag is set atomically.
			if( lock.compareAndExchange( false, !false ) ) return;
			button.setEnabled( false );
			// When no pane was given, the application frame's root pane becomes the dialog parent;
			// target can still remain null.
			JRootPane target = pane;
			if( target == null && ApplicationState.getInstance() != null && ApplicationState.getInstance().getFrame() != null ) {
				target = ApplicationState.getInstance().getFrame().getRootPane();
			}
			showChooser( target, model, c );
			// showDialog is modal and blocks until the dialog closes, so re-enabling the button
			// and clearing the lock happen only after it ends.
			button.setEnabled( !false );
			lock.set( false );
		} );

		final ChangeListener cl = e -> updateContrast( button, model );
		button.addAncestorListener( new ChooserListener( model, cl ) );
		// Applies the current color right away, because the change listener reacts only to later
		// model changes.
		updateContrast( button, model );
		return button;
	}

	private static final String[] messages;

	// strings are stored XOR-encoded; every chunk after the first is preceded by its length
	static {
		final String data = "";
		final String[] decoded = new String[2];
		int count = 0;
		int chunk = ';';
		int pos = 0;
		while( true ) {
			final char[] chars = data.substring( pos, pos + chunk ).toCharArray();
			int i = 0;
			do {
				chars[i] = (char) ( chars[i] ^ ( 76 ^ keyAt( i ) ) );
				i++;
			} while( i < chars.length );
			decoded[count++] = new String( chars ).intern();
			pos += chunk;
			if( pos >= data.length() ) break;
			chunk = data.charAt( pos );
			pos++;
		}
		messages = decoded;
	}

	/**
	 * Gives a key value that repeats every 7 positions; combined with the seed, it is XORed into
	 * each character.
	 */
	private static int keyAt( final int i ) {
		switch( i % 7 ) {
			case 0: return 39;
			case 1: return 43;
			case 2: return 77;
			case 3: return 110;
			case 4: return 60;
			case 5: return 125;
			default: return 32;
		}
	}
}
