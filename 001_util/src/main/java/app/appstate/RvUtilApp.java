/*
 * Static Swing helpers that switch a frame in and out of full screen, show or hide its menu bar,
 * and ask a user to name a new group. The private constructor blocks instantiation.
 */
package app.appstate;

import app.de.RvDE;
import app.deitem.RvDEItemGroup;

import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;

public class RvUtilApp
{

	private RvUtilApp()
	{

	}

	public static boolean setFullScreen(@NotNull
	final JFrame frame, final boolean bFull)
	{
		// Swing lets setUndecorated run only on a frame that is not displayable. So a shown frame
		// is disposed first and made visible again afterwards.
		final boolean bDisplayable = frame.isDisplayable();
		if (bDisplayable)
		{
			frame.dispose();
		}
		if (bFull)
		{
			// Only entering full screen sets the maximized state; leaving keeps whatever extended
			// state the frame has.
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		}

		frame.setUndecorated(bFull);
		if (bDisplayable)
		{
			frame.setVisible(true);
		}

		return bFull;
	}
	
	public static void hideOrShowMenuBar(JFrame frame , boolean bVisible)
	{
		JMenuBar menu = frame.getJMenuBar();
		if(menu != null)
		{
			menu.setVisible(bVisible);
		}
	}

	public static boolean isFullScreen(@Nullable
	final JFrame frame)
	{
		if (frame == null)
		{
			return false;
		}
		// Full screen is judged from the undecorated flag alone, the same flag setFullScreen sets.
		return frame.isUndecorated();
	}
	
	public static RvDEItemGroup createNewParentGroup(final JTextField nameTxt, final Point screenLocation) {

		// A one-element array lets the button lambda pass back its result, since captured locals
		// must be effectively final.
		final RvDEItemGroup[] destinationGroupPtr = new RvDEItemGroup[] { null };

		nameTxt.setText("NewGroup");
		final JButton saveButton = new JButton(
				String.format("  %s  ", RvTranslation.getString("DF_Search.ttc.Create")));
		final MSPanel panel = new MSPanel(nameTxt);
		panel.add(new JLabel(RvTranslation.getString("DF_Search.ttc.renameLabel")));
		panel.add(nameTxt);
		panel.add(saveButton);

		// Passing an empty options array shows no default buttons, so only saveButton creates a
		// group.
		JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
				null, new Object[] {}, null);

		final JDialog dialog = optionPane.createDialog(RvTranslation.getString("DF_Search.ttc.rename"));

		saveButton.addActionListener(e ->
		{
			final RvDE de = RvSelectionManager.getActiveProject().getDE();
			final String groupName = nameTxt.getText();
			final RvDEItemGroup father = RvSelectionManager.getActiveGroup();
			// Without an active group, the project's structure receives the new group
			destinationGroupPtr[0] = (father != null ? father.getRelatedGroupStructure()
					: RvSelectionManager.getActiveProject().getGroupStructure())
					.createGroupStructureNode(groupName, 0,
							father != null ? father.id() : 0L, null)
					.getItemGroup();
			de.setItemGroupActive(destinationGroupPtr[0], false);
			dialog.dispose();
		});

		dialog.setLocation(screenLocation);
		// The dialog from createDialog is modal, so this call waits until the dialog closes. The
		// result stays null if it is closed without pressing the button.
		dialog.setVisible(true);
		return destinationGroupPtr[0];
	}
}
