/*
 * Lays out an information label, a 0–100 progress bar and a cancel button in a horizontal strip
 * for a long-running job. Progress is kept in a float field so fractional increments add up, and
 * each update copies its truncated int value into the bar while holding the panel's monitor. The
 * cancel button only sets a flag. Worker code polls that flag through isActionCancelled, and
 * prepareAndDisplay clears it before the next run. The static helpers accept a null bar and do
 * nothing with it, so callers without a progress display can still call them. As a
 * PropertyChangeListener, the panel also follows "progress" events.
 */
package util.components;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import util.Rv_DefaultColors;

public class RvProgressBar extends JPanel implements ActionListener, PropertyChangeListener {

    private JLabel infoLabel;
    private JProgressBar progressBar;
    /**
     * Read only in acknowledgeDone.
     */
    private boolean closeParentFrameWhenDone = false;
	/**
	 * A float accumulator. Three increments of 0.4 give 1.2, and the bar shows 1.
	 */
	private float progressValue = 0;
	private JButton cancelButton;
	/**
	 * Set by the cancel action and cleared only by prepareAndDisplay.
	 */
	private boolean isActionCancelled = false;
	/* Indicates if a GUI has to be closed at the end of the job */
	public void setCloseParentFrameWhenDone( boolean val) {
		closeParentFrameWhenDone = val;
	}
	// ____________________________________________________________________________
	public JProgressBar progressBar() {
		return progressBar;
	}
	// ____________________________________________________________________________
	public JButton cancelButton() {
		return cancelButton;
	}
	// ____________________________________________________________________________
	public JLabel infoLabel() {
		return infoLabel;
	}

	// ____________________________________________________________________________
	public boolean isActionCancelled() {
		return isActionCancelled;
	}

	// ____________________________________________________________________________
	public void setCancelAction( Action action) {
		if ( cancelButton == null) {return;}
		cancelButton.getText();
		cancelButton.getToolTipText();
		// setAction replaces the button's text, icon and tooltip with those of the action. The old
		// icon is saved here and put back afterwards, so the cancel image survives an action that
		// has no icon.
		Icon imageicon = cancelButton.getIcon();
		cancelButton.setAction( action);
		if ( imageicon != null){cancelButton.setIcon(imageicon);}
	}

	// ____________________________________________________________________________
	public void setMyComponentsVisible( boolean val) {
		if ( progressBar != null) {
			progressBar.setVisible(val);
		}
		if ( cancelButton != null) {
			cancelButton.setVisible(val);
		}
		if ( infoLabel != null) {
			infoLabel.setVisible(val);
		}
		this.validate();
	}

	// ____________________________________________________________________________
	public void setMyComponentsVisible( boolean progressBarIsVisible, boolean cancelButtonIsVisible, boolean infoLabelIsVisible, String info, int progressValue) {
		// Replaces the accumulated value, so later increments start from this progress.
		this.progressValue = progressValue;
		if ( progressBar != null) {
			progressBar.setVisible( progressBarIsVisible);
			progressBar.setValue( progressValue);
		}
		if ( cancelButton != null) {
			cancelButton.setVisible( cancelButtonIsVisible);
		}
		if ( infoLabel != null) {
			infoLabel.setText( info);
			infoLabel.setVisible( infoLabelIsVisible);
		}
		validate();
	}

	// ____________________________________________________________________________
	public void setInfoLabel( String text) {
		infoLabel.setText(text);
	}

	// ____________________________________________________________________________
	public void setInfoLabelVisible( boolean b) {
		infoLabel.setVisible( b);
	}

	// ____________________________________________________________________________
	/** Create the panel containing the progress bar
	 * */
	public RvProgressBar() {
		this(true);
	}

	/** Constructor */
	@SuppressWarnings("serial")
	public RvProgressBar(boolean withmargin) {
		String margin = "";
		if ( !withmargin) {
			margin = "ins 0";
		}

		// Children appear left to right in the order they are added: label, bar, button.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		infoLabel = new JLabel("Information", SwingConstants.RIGHT);
		this.add(infoLabel);
		infoLabel.setVisible(false);

		// The range is 0 to 100, so values are percentages. setProgress(long,long) scales counts
		// into this range.
		progressBar = new JProgressBar(0, 100);
		setProgress(0);
		progressBar.setStringPainted( true);
		progressBar.setForeground(Rv_DefaultColors.Orange);
		// UIManager keys are global look-and-feel defaults. They affect every progress bar whose
		// UI is installed afterwards, not just this one.
		UIManager.put("ProgressBar.selectionForeground", Color.black);
		UIManager.put("ProgressBar.selectionBackground", Color.black);
		progressBar.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder( 0, 0, 0, 5)));
		
		this.add(progressBar);

		cancelButton = new JButton();
		ImageIcon im = RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 12);
		cancelButton.setIcon(im);
		// Stays hidden until one of the visibility methods shows it.
		cancelButton.setVisible(false);
		this.add(cancelButton);

		// Cancellation is cooperative: the action only raises the flag, and the running job must
		// check it.
		Action action = new AbstractAction("") {
			 public void actionPerformed(ActionEvent e) {
				 RvProgressBar.this.isActionCancelled = true;
			}
		};
		// Called after the icon is set, so setCancelAction can keep the cancel image.
		setCancelAction(action);

		setOpaque(true);

		validate();
	}

	// ____________________________________________________________________________
	/** Executed by the outer program when its work is done.
	 * */
	public void acknowledgeDone(){
		// A null cursor makes the panel inherit its parent's cursor again.
		setCursor(null);
		if ( closeParentFrameWhenDone) {
			// The enclosing frame is disposed only if setCloseParentFrameWhenDone(true) was
			// called.
			RvUtilComponent.getParentFrame( this).dispose();
		}

	}

	// ____________________________________________________________________________
	public void incrementProgress(float val){
		// Locking on the panel keeps concurrent increments from losing updates. The bar is updated
		// on the caller's thread.
		synchronized (this) {
			progressValue += val;
			progressBar.setValue((int) progressValue); // in case it has been modified by an external thread
		}
	}

	// ____________________________________________________________________________
	public void setProgress(float val){
		synchronized (this) {
			progressValue = val;
			progressBar.setValue((int) progressValue); // in case it has been modified by an external thread
		}
	}

	// ____________________________________________________________________________
	public void setProgress(int val){
		synchronized (this) {
			progressValue = val;
			progressBar.setValue((int) progressValue); // in case it has been modified by an external thread
		}
	}

	// ____________________________________________________________________________
	public void setProgress(long done,long total) {
		// The ratio is computed in double and then truncated. With done 3 and total 8, 37.5
		// becomes 37.
		final int val = (int) (100.0 * done / total);
		synchronized (this) {
			progressValue = val;
			progressBar.setValue((int) progressValue); // in case it has been modified by an external thread
		}
	}

	// ____________________________________________________________________________
	public float getProgress(){
		// Returns the unrounded float, which can be ahead of the int shown in the bar.
		return progressValue;
	}

	// ____________________________________________________________________________
	/**
	 * Invoked when the task's progress property changes.
	 */
	public void propertyChange(final PropertyChangeEvent evt) {
		// Only events named "progress" are handled, and their new value must be an Integer.
		if ("progress" == evt.getPropertyName()) {
			int progress = ((Integer)evt.getNewValue()).intValue();
			setProgress(progress);
		}
	}

	// ________________________________________________________________________________________________
	public void actionPerformed(ActionEvent evt) {
	}

	/**
	 * Indeterminate mode animates the bar without showing the stored value.
	 */
	public void setIndeterminate(boolean b){
		progressBar.setIndeterminate(b);
	}

	// ____________________________________________________________________________
	public void setVisible(boolean b) {
		// Also toggles the bar, but the label and button keep their own visibility.
		super.setVisible(b);
		progressBar.setVisible(b);
		this.validate();
	}

	// ____________________________________________________________________________
	public void setVisible(boolean bDisplayProgressBar, boolean bCancelButtonVisible, boolean bInfoLabelVisible) {
		// The panel stays visible if any part is visible, and hides completely only when all three
		// flags are false.
		super.setVisible( bDisplayProgressBar || bCancelButtonVisible || bInfoLabelVisible);
		if ( progressBar != null) {
			progressBar.setVisible( bDisplayProgressBar);
		}
		if ( cancelButton != null) {
			cancelButton.setVisible( bCancelButtonVisible);
		}
		if ( infoLabel  != null) {
			infoLabel.setVisible( bInfoLabelVisible);
		}
		this.validate();
	}


	/**
	 * A null bar counts as not cancelled.
	 */
	public static boolean isActionCancelled(RvProgressBar progressBar) {
		if (progressBar!=null && progressBar.isActionCancelled()){
			return true;
		}
		return false;
	}

	// ____________________________________________________________________________
	public static void prepareAndDisplay( RvProgressBar progressBar, String title, double progressAtStart) {
		if ( progressBar != null) {
			// Clears a cancel left over from a previous run before the bar is shown again.
			progressBar.isActionCancelled = false;
			// Shows all three parts with the title as the label text, then applies the start
			// value, truncated: 12.7 gives 12.
			progressBar.setMyComponentsVisible(true, true, true, title, 0);
			setProgress(progressBar, progressAtStart);
		}
	}

	// ____________________________________________________________________________
	public static void undisplay( RvProgressBar progressBar) {
		if ( progressBar != null) {
			// Hides the three parts but leaves the panel itself visible.
			progressBar.setMyComponentsVisible(false);
		}
	}

	public static void incrementProgress( RvProgressBar progressBar,double incr) {
		if ( progressBar != null) {
			// The double increment is narrowed to float before it is added to the accumulator.
			progressBar.incrementProgress((float)incr);
		}
	}

	public static void setProgress( RvProgressBar progressBar,double val) {
		if ( progressBar != null) {
			// Truncates toward zero, so 99.9 shows as 99.
			progressBar.setProgress((int)val);
		}
	}

	public static double getProgress( RvProgressBar progressBar) {
		double val = 0.0;
		if ( progressBar != null) {
			// Reads the field directly without the lock, and returns 0.0 when there is no bar.
			val = progressBar.progressValue;
		}
		return val;
	}
}
