/*
 * Modal dialog that saves a given image to disk. The user picks a folder or file through a
 * SystemFolderPanel and a PNG or JPG format through radio buttons. Save resolves a target file,
 * writes the image, and on success reports the path back to the owning ScreenshotManager and hides
 * the dialog. While shown, the dialog is pushed as a keyboard consumer on the app state and is
 * removed again whenever it is hidden.
 */
package welrovik;

import components.pathPanel.SystemFolderPanel;

import inout.ScreenshotManager;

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
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

@Deprecated
public class Dialog_SaveFileAsImage extends JDialog implements IEventConsumer.KeyboardOnly
{
	protected static final String 			DEFAULT_NAME = "Screenshot";
	
	private final JPanel contentPanel = new JPanel();
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private SystemFolderPanel m_systemFolderPanel;
	private ScreenshotManager m_parentScreenshotManager;

	/**
	 * Escape goes through the same hide path as Cancel, so the keyboard consumer is also removed.
	 */
	ActionListener escapeKeyActionListener 	= (e) -> CancelDialog();
	private MySurveyAppState 				m_appState;

	
	/**
	 * Create the dialog.
	 */
	public Dialog_SaveFileAsImage(ScreenshotManager parentScreenshotManager, BufferedImage imageToSave, MySurveyAppState appState){
		super(parentScreenshotManager);
		m_appState = appState;
		m_parentScreenshotManager = parentScreenshotManager;
		setModal(true);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		
		
		/*
		!------Fermer la fenêtre lorsqu'on appuie sur la touche escape------! 
		*/
		KeyStroke stroke = KeyStroke.getKeyStroke(
		        KeyEvent.VK_ESCAPE, 0);
		
		// WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child component has focus.
		rootPane.registerKeyboardAction(
				escapeKeyActionListener,
		        stroke,
		        JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		setBounds(100, 100, 450, 247);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new MigLayout("", "[424px,grow]", "[52.00px,fill][150px]"));
			JPanel fileChooserPanel = new JPanel();
			m_systemFolderPanel = new SystemFolderPanel(
					fileChooserPanel,
					null,
					null, 
					"Choisir un dossier :", "C:", "Choisir le chemin d'export de l'image", 
					false, 
					false,
					true);
			contentPanel.add(m_systemFolderPanel, "cell 0 0,grow");
		{
			JPanel radioButtonPanel = new JPanel();
			radioButtonPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
			contentPanel.add(radioButtonPanel, "flowx,cell 0 1,growx");
			radioButtonPanel.setLayout(new MigLayout("", "[67px,grow,fill]", "[][22px,grow,fill]"));
			{
				JLabel formatChooserLabel = new JLabel("Choisir le format du fichier d'image export\u00E9 :");
				radioButtonPanel.add(formatChooserLabel, "cell 0 0");
			}
			{
				JRadioButton formatPNG = new JRadioButton(ImageFileExt.PNG.toString());
				formatPNG.setActionCommand(ImageFileExt.PNG.toString());
				buttonGroup.add(formatPNG);
				// PNG starts selected, so the group always has a selection and getSelection in the
				// Save handler is not null.
				formatPNG.setSelected(true);
				radioButtonPanel.add(formatPNG, "flowy,cell 0 1,alignx left,aligny top");
			}
			{
				JRadioButton formatJPG = new JRadioButton(ImageFileExt.JPG.toString());
				formatJPG.setActionCommand(ImageFileExt.JPG.toString());
				buttonGroup.add(formatJPG);
				radioButtonPanel.add(formatJPG, "cell 0 1,grow");
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener((e) ->
				{
					setVisible(false);
				});
				buttonPane.add(cancelButton);
			}
			{
				JButton okButton = new JButton("Save");
				okButton.addActionListener((e) ->
				{
					// The radio button's action command holds the enum's toString, so find maps it
					// back to the chosen ImageFileExt.
					ButtonModel selection = buttonGroup.getSelection();
					ImageFileExt format = ImageFileExt.find(selection.getActionCommand());
					
					Path pathSelected = m_systemFolderPanel.get_selectedPath();
					File fileFullPath = pathSelected.toFile();
					
					// A folder was chosen: find the first free default file name in it
					if(fileFullPath.isDirectory())
					{
						// The first candidate has no numeric suffix. Later candidates use 1, 2,
						// and so on. For example, if "Screenshot" and "Screenshot1" with the
						// chosen extension both exist, the loop stops at "Screenshot2". A path
						// that is not a directory is used unchanged as the target file.
						int number = 0;
						String currentOccurance = number != 0 ? "" + number : "";
						do
						{												
							fileFullPath = pathSelected.resolve(DEFAULT_NAME + currentOccurance + format.getDotExt()).toFile();
							number++;
							currentOccurance = "" + number;
						}while(fileFullPath.exists());
					}
					
					// We have our file!
					// save it
					saveToFile(imageToSave, fileFullPath, format);
				});
				buttonPane.add(okButton);
				// The Save button is the default button, so Enter triggers the save.
				getRootPane().setDefaultButton(okButton);
			}
		}
	}
	
	@Override
	public boolean consumeKeyEvent(KeyEvent e) 
	{
		// Every key event is reported as consumed while this dialog is the active consumer.
		return true;
	}

	/**
	 * The path is remembered and onSave is called only when writing succeeds; on failure an error
	 * is shown and the dialog stays open.
	 */
	public void saveToFile(BufferedImage toSave, File file, ImageFileExt format)
	{
		// On failure the method returns before the path is stored or onSave is called.
		if(!RvUtilImage.saveImage(toSave, file, format))
		{
			Rvlog.logger.error("Impossible to save the file to the current location");
			JOptionPane.showMessageDialog(this, "Impossible d'enregistrer l'image \u00E0 cet emplacement.", "Erreur", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Remember the chosen file location
		m_parentScreenshotManager.setPreferredSavingPath(file.toPath());
		
		// Updating expected results and inform others of the modification just in case
		m_parentScreenshotManager.onSave();
		
		setVisible(false);
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		if(visible)
		{
			// The dialog is centred on the owning ScreenshotManager each time it is shown.
			setLocationRelativeTo(m_parentScreenshotManager);
			// For a modal dialog, super.setVisible(true) blocks until the dialog is hidden.
			// Pushing the consumer before that call means it is registered while the dialog is on
			// screen, not only after it closes.
			m_appState.pushConsumer(this);
		}
		else
		{
			// Cancel, Escape and a successful save all hide through this override, so each of them
			// removes the consumer.
			m_appState.removeConsumer(this);
		}
		super.setVisible(visible);
	}
	
	private void CancelDialog()
	{
		setVisible(false);
	}
}
