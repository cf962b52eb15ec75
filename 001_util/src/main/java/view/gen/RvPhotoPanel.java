/*
 * Shows the attachments of one RvDEElement (pictures, videos and links) in a modeless dialog: a
 * list on the left and a card-switched viewer on the right. showWindow stores the element in m_pro
 * and loads its attachments. onListChanged then rebuilds the list model from allDisplayables, and
 * updateViewer picks the card for the selected item. Adding through the file chooser, the link
 * dialog or a drop, and removing by button or Delete key, each change m_pro, call
 * exportAttachedFilesJson and rebuild the list. Video playback runs on the JavaFX thread through
 * m_mediaPlayer, which both the Swing and FX threads touch, while app selection events open,
 * switch or close the dialog.
 */
package view.gen;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;

import calibration.RvImagePanel;

import io.dataformat.Displayable;
import io.dataformat.Picture;
import io.dataformat.URLType;
import io.dataformat.Video;
import io.files.Attachment;
import io.files.Attachments;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import object.obj3d.points.RvPhotoItem;

import rv3D.NotNull;

import util.HyperPath;
import util.RvFileChooser;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.dialogs.RvDoubleStringFieldDialog;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

@SuppressWarnings("serial")

public class RvPhotoPanel extends JDialog implements ListSelectionListener, RvDEItemListener, IEventConsumer.KeyboardOnly, RvSelectionListener {

	/**
	 * Gates dbg output; as a compile-time false constant, dbg prints nothing unless this is
	 * changed.
	 */
	private static final boolean VERBOSE_DEBUG = false;

	/**
	 * Single-selection list backed by m_model; its selected index is handed unchanged to
	 * removeAttachedFile, so list position and attachment index are treated as the same number.
	 */
	private JList<Displayable> m_list;
	private JSplitPane splitPane;
	private JScrollPane listScrollPane;

	/**
	 * Last value applied by setAllowedDrop; repeating the same value is ignored, so the drop
	 * target is only swapped when the value changes.
	 */
	private boolean m_bPhotoItemIsSelected = false;
	/**
	 * Element whose attachments are listed; null after cleanPanel, and deleteSelectedPhoto,
	 * browserForImagesFile and addLink leave it untouched while it is null.
	 */
	private RvDEElement	m_pro;
	private String m_titleFrame = "";
	private JPanel m_rightPanel = new JPanel();
	private JToolBar m_toolbar;
	private JButton m_addImages;
	private JButton m_addLink;
	private JButton m_removeImage;
	private JButton m_scaleButton;
	private DefaultListModel<Displayable> m_model;
	private JLabel lb_imagePath;
	BorderPane m_rootPane;
	private final RvImagePanel m_picturePanel;
	/**
	 * Swing host for the JavaFX scene that holds m_mediaView; the scene itself is attached later
	 * on the FX thread.
	 */
	final JFXPanel m_mediaContent;
	/**
	 * Player currently bound to m_mediaView, or null when no video plays; replaced by setMediaFX
	 * on the FX thread and cleared by disposeVideoIfRunning.
	 */
	private MediaPlayer m_mediaPlayer;
	/**
	 * Switches the right side between the image, video, empty and URL cards, addressed by the
	 * card-name constants below.
	 */
	private final CardLayout m_cardLayout;
	private final JPanel m_cardContainer;
	private final MediaView m_mediaView ;
	
	/**
	 * Card keys; each string must match between m_cardContainer.add and m_cardLayout.show or the
	 * show call silently does nothing.
	 */
	private static final String IMAGE_PANEL_CARD = "Image";
	private final static String VIDEO_PANEL_CARD = "Video";
	private static final String NO_PANEL_CARD = "NOTHING";
	private JTextField m_urlTextField= new JTextField(); // URL text
	private JTextField m_captionTextField= new JTextField(); // Ajout text caption
	private final static String URL_PANEL = "URIPANEL";
	

	/**
	 * An empty name gives the plain viewer title, anything else the second title prefix followed
	 * by the name; a null name throws at equals.
	 */
	public void setFrameTitle(String name) {
			if (name.equals("") )
				m_titleFrame = RvTranslation.getString("RvPhotoPanel.visionneuse1", "");
			else m_titleFrame = RvTranslation.getString("RvPhotoPanel.visionneuse2", "") + name;
			setTitle (m_titleFrame );
	}

	/**
	 * Builds the toolbar, list and split pane, packs the dialog, then creates the JavaFX parts,
	 * whose scene is finished asynchronously on the FX thread.
	 */
	public RvPhotoPanel(Window parent) {
		super(parent, Dialog.ModalityType.MODELESS);

		this.setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource("icons/dialogues/camerab.png")));

		// ----------------- Création des éléments --------------
		m_toolbar = new JToolBar(SwingConstants.HORIZONTAL);
		m_toolbar.setFloatable(false);

		m_addImages = createAddPhotoButton();
		m_addLink = createButton(new RvTranslation("RvPhotoPanel.AddLink"), event ->addLink(), "link.png");
		m_removeImage = createRemoveOnePhoto();
		m_scaleButton = createFitScaleButton();

		// Guards each button before adding it to the toolbar.
		if (m_addImages != null) m_toolbar.add(m_addImages);
		if (m_addLink != null) m_toolbar.add(m_addLink);
		if (m_removeImage != null) m_toolbar.add(m_removeImage);
		if (m_scaleButton != null) m_toolbar.add(m_scaleButton);

		m_model = new DefaultListModel<>();
		m_list = new JList<Displayable>(m_model);
		m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_list.setSelectedIndex(0);
		// The panel itself listens, so every settled selection reaches updateViewer through
		// valueChanged.
		m_list.addListSelectionListener(this);
		m_list.setCellRenderer(new Renderer());
		listScrollPane = new JScrollPane(m_list);

		// Starts without an image; updateViewer feeds it through setBufferedImage.
		m_picturePanel = new RvImagePanel(null, "", ""); // see setBufferedImage

		// One growing column, with a fixed row for the path label above a growing row for the card
		// container.
		m_rightPanel.setLayout(new MigLayout("ins 0", "[1px,grow]", "[][1px,grow]"));

		// ------------------- Mise en forme ------------------
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScrollPane, m_rightPanel);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(150);
		listScrollPane.setMinimumSize(new Dimension(100, 50));
		m_picturePanel.setMinimumSize(new Dimension(100, 200));
		lb_imagePath = new JLabel("Image :");

		splitPane.setPreferredSize(new Dimension(700, 500));

		// -------Affichage dans le JFrame mon panel et la barre d'outil ----------

		setFrameTitle ("");

		getContentPane().add("North", m_toolbar);
		getContentPane().add(splitPane);
		// m_dropTarget is a field initializer, so it has already run before this constructor body
		// and is not null here.
		getContentPane().setDropTarget(m_dropTarget);
		pack();
		// Hiding rather than disposing keeps the dialog reusable; the listener below still stops
		// any playing video on close.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
			    // Queued to the FX thread; disposeVideoIfRunning then queues stop and dispose once
			    // more on that same thread.
			    Platform.runLater(() -> disposeVideoIfRunning());
			}
		});

		// --------------------- set video ----------------------------------------
		// Initialize JavaFX components
		m_mediaContent = new JFXPanel();
		// m_mediaPlayer is still null at this point, so the view starts with no player.
		m_mediaView = new MediaView(m_mediaPlayer);
		m_rootPane = new BorderPane(m_mediaView);

		// JavaFX Scene setup
		Platform.runLater(() -> {
			// JavaFX scene nodes must be built and attached on the FX thread, hence runLater.
			Scene scene = new Scene(m_rootPane);
			// Binding the fit sizes to the pane makes the video scale with the window, with
			// preserveRatio keeping its aspect ratio.
			m_mediaView.fitWidthProperty().bind(m_rootPane.widthProperty());
			m_mediaView.fitHeightProperty().bind(m_rootPane.heightProperty());
			m_mediaView.setPreserveRatio(true);
			m_mediaContent.setScene(scene);
			m_mediaContent.addComponentListener(new MediaContentResizeListener(this));
		});
		// Java Swing setup
		m_cardLayout = new CardLayout();
		m_cardContainer = new JPanel(m_cardLayout);
		m_cardContainer.add(m_picturePanel, IMAGE_PANEL_CARD);
		m_cardContainer.add(m_mediaContent, VIDEO_PANEL_CARD);
		JPanel noSelectionPanel = new JPanel(new BorderLayout());
		noSelectionPanel.add(new JLabel(RvTranslation.getString("RvPhotoPanel.NoSelectionLable"), SwingConstants.CENTER), BorderLayout.CENTER);
		m_cardContainer.add(noSelectionPanel, NO_PANEL_CARD);

		m_rightPanel.add(lb_imagePath, "cell 0 0,growx");
		m_rightPanel.add(m_cardContainer, "cell 0 1,grow");
		// Nothing is selected yet, so the empty card is shown first.
		m_cardLayout.show(m_cardContainer, NO_PANEL_CARD);

		// Pannel URL and Caption 
		
	      JPanel urlPanel = new JPanel();
          
          // Four columns, the third growing; the 100px first row acts as a spacer pushing caption,
          // URL and button rows down.
          urlPanel.setLayout(new MigLayout(
        	        "ins 0",  // layout contraints
        	        "[10px][20px][1px,grow][10px]",  // colum constraints          
        	        "[100px][1px][1px][1px]"));

          

        // Captoin label 
            urlPanel.add(new JLabel("Caption : "), "cell 1 1, growx, wmax 600");
         // Caption field
            urlPanel.add(m_captionTextField,"cell 2 1, growx, wmax 600");
            // Read-only; updateViewer fills it from a URLType's caption.
            m_captionTextField.setEditable(false);
         // URL label 
            urlPanel.add(new JLabel("URL :"), "cell 1 2, growx, wmax 600");
         // URL field
            urlPanel.add(this.m_urlTextField,"cell 2 2, growx, wmax 600");
            m_urlTextField.setEditable(false);

            JButton openLinkButton = new JButton(RvTranslation.getString("PM_RvDEItem.ttc.labelLink "));
            openLinkButton.addActionListener(event -> {
                try {
                	// Uses the current list selection; with none, dp is null and the resulting
                	// exception is caught and printed below.
                	Displayable dp = m_list.getSelectedValue();
                	URI uri = dp.path().getURI();
                	if (Desktop.isDesktopSupported()) {
                		String scheme = uri.getScheme();
                		// File URIs are passed to an explorer process, other schemes to the
                		// default browser; nothing happens when Desktop is unsupported.
                		if ("file".equalsIgnoreCase(scheme)) {
                			Runtime.getRuntime().exec(new String[] { "explorer", uri.toString() });	
                		} else {
                			Desktop.getDesktop().browse(uri);
                		}
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            urlPanel.add(openLinkButton,"cell 2 3, growx, wmax 600");
          
	   // The URL card is added last, after the other three, and updateViewer shows it for URLType
	   // items.
	   m_cardContainer.add(urlPanel, URL_PANEL);
	}

	/**
	 * Opens the file chooser at "C:/" in "adding" mode, the only mode browserForImagesFile acts
	 * on.
	 */
	private JButton createAddPhotoButton() {
		return createButton(new RvTranslation("RvPhotoPanel.AjoutPhotos"),
				event ->browserForImagesFile(RvTranslation.getString("RvPhotoPanel.SelectionnerDossier"), "C:/", "adding"),
				"plus.png");
	}

	/**
	 * Derives icon states from the image name, loads them from "icons/actionpane/" at size 32 with
	 * an empty label and the given tooltip, then attaches the action.
	 */
	private JButton createButton(RvTranslation tooltip, ActionListener action, String imageName) {
		List<String> iconStates = ButtonFeatures.createIconStates(imageName);
		JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, "icons/actionpane/", "", null, tooltip, 32);
		button.addActionListener(action);
		return button;
	}

	/**
	 * Same construction as createButton, but the icon comes from "icons/properties/" and the
	 * action deletes the selected attachment.
	 */
	private JButton createRemoveOnePhoto() {
		List<String> iconStates = ButtonFeatures.createIconStates("pouby.png");
		JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, "icons/properties/", "", null, new RvTranslation("RvPhotoPanel.SupprimerPhoto"), 32);
		button.addActionListener(e -> deleteSelectedPhoto());
		return button;
	}

	// Debug helper: dumps the Swing and JavaFX state of the media view
	private void runSanityCheck() {
	    System.out.println("\n============== RUNNING SANITY CHECK ==============");

	    System.out.println("--- [SWING EDT STATE] ---");
	    System.out.println("Is JDialog visible?       " + isVisible());
	    System.out.println("Is JFXPanel showing?      " + m_mediaContent.isShowing());
	    System.out.println("JFXPanel parent:          " + m_mediaContent.getParent().getClass().getSimpleName());
	    System.out.println("JFXPanel size (Swing):    " + m_mediaContent.getWidth() + "x" + m_mediaContent.getHeight());
	    System.out.println("JFXPanel location on scr: " + m_mediaContent.getLocationOnScreen());

	    // CardLayout keeps only the shown card visible, so the first visible component is the
	    // current card; anything other than the picture or video panel is reported under the
	    // NO_PANEL_CARD label.
	    for (Component comp : m_cardContainer.getComponents()) {
	        if (comp.isVisible()) {
	            if (comp == m_mediaContent) {
	                System.out.println("Visible Card:             VIDEO_PANEL_CARD (Correct for video)");
	            } else if (comp == m_picturePanel) {
	                System.out.println("Visible Card:             IMAGE_PANEL_CARD");
	            } else {
	                System.out.println("Visible Card:             NO_PANEL_CARD");
	            }
	            break;
	        }
	    }

	    Platform.runLater(() -> {
	        System.out.println("\n--- [JAVA FX THREAD STATE] ---");

	        if (m_mediaPlayer == null) {
	            System.out.println("MediaPlayer:              NULL");
	            System.out.println("MediaView's Player:       " + (m_mediaView.getMediaPlayer() == null ? "NULL" : "NOT NULL (INCONSISTENT!)"));
	        } else {
	            System.out.println("MediaPlayer:              NOT NULL (Instance: " + m_mediaPlayer.hashCode() + ")");
	            System.out.println("MediaPlayer Status:       " + m_mediaPlayer.getStatus());
	            if (m_mediaPlayer.getError() != null) {
	                System.out.println("MediaPlayer ERROR:    " + m_mediaPlayer.getError());
	            }
	            System.out.println("MediaView's Player:       " + (m_mediaView.getMediaPlayer() == null ? "NULL (INCONSISTENT!)" : "Instance: " + m_mediaView.getMediaPlayer().hashCode()));
	        }

	        System.out.println("MediaView is visible:     " + m_mediaView.isVisible());
	        System.out.println("MediaView parent:         " + (m_mediaView.getParent() != null ? m_mediaView.getParent().getClass().getSimpleName() : "null"));
	        System.out.println("MediaView scene:          " + m_mediaView.getScene());
	        
	        Bounds bounds = m_mediaView.getLayoutBounds();
	        System.out.println("MediaView Layout Size:    " + bounds.getWidth() + "x" + bounds.getHeight());
	        
	        // localToScreen() returns null when the node is not on a visible stage
	        Bounds screenBounds;
			try {
				// localToScreen may return null or throw, so both outcomes are reported instead of
				// stopping the dump.
				screenBounds = m_mediaView.localToScreen(bounds);
			    if (screenBounds != null) {
			        System.out.println("MediaView Screen Pos:     " + screenBounds.getMinX() + ", " + screenBounds.getMinY());
			        System.out.println("MediaView Screen Size:    " + screenBounds.getWidth() + "x" + screenBounds.getHeight());
			    } else {
			        System.out.println("MediaView Screen Pos:     COULD NOT BE DETERMINED (likely not on a visible stage)");
			    }
			} catch (Exception e) {
		        System.out.println("MediaView Screen Pos:     ERROR getting screen position: " + e.getMessage());
			}
			
	        System.out.println("FX Root Pane Size:        " + m_rootPane.getWidth() + "x" + m_rootPane.getHeight());
	        System.out.println("==================== END CHECK ====================\n");
	    });
	}

	/**
	 * Needs a selection and an element; for example, with the third row selected,
	 * removeAttachedFile(2, true) runs, then the file list is exported and the list rebuilt.
	 */
	private void deleteSelectedPhoto() {
		if (m_list != null && m_list.getSelectedIndex() != -1 && m_pro != null) {
			int index = m_list.getSelectedIndex();
			m_pro.removeAttachedFile(index,true);
			m_pro.exportAttachedFilesJson();
			onListChanged();
		}
	}

	/**
	 * Reloads the selected picture's image into the picture panel; for videos, links or no
	 * selection it does nothing.
	 */
	private JButton createFitScaleButton() {
		List<String> iconStates = ButtonFeatures.createIconStates("extendedZoom.png");
		JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, "icons/actionpane/", "", null, new RvTranslation("RvPhotoPanel.AjusterTaille"), 32);

		button.addActionListener(e -> {
			Displayable val = selectedValue();
			if (val instanceof Picture) {
				Picture p = (Picture) val;
				m_picturePanel.setBufferedImage(p.image());
			}
		});
		return button;
	}

	
	/**
	 * Lets the user pick several files, limited to the IMAGE_AND_VIDEO filter with the all-files
	 * filter removed; only the "adding" type with an element present acts.
	 */
	private void browserForImagesFile(String title, String baseDir, String buttonType) {
		RvFileChooser fdialog = new RvFileChooser();
		fdialog.setCurrentDirectory(new File(baseDir));
		fdialog.setDialogTitle(title);
		fdialog.setMultiSelectionEnabled(true);
		fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fdialog.setAcceptAllFileFilterUsed(false);
		fdialog.addChoosableFileFilter(Attachments.IMAGE_AND_VIDEO);

		int returnValue = fdialog.showDialog(this, RvTranslation.getString("RvPhotoPanel.Lancer"));

		if (returnValue == JFileChooser.APPROVE_OPTION) {
			List<File> selectedFile = Arrays.asList(fdialog.getSelectedFiles());

			if (buttonType.equals("adding") && m_pro != null) {
				
				for (int i = 0; i < selectedFile.size(); i++) {
					m_pro.addAttachment(new Attachment(new HyperPath(selectedFile.get(i))),true);
				}
				
				// Exported and rebuilt once after the loop, not once per file.
				m_pro.exportAttachedFilesJson();
				onListChanged();
			}
		}
	}

	/**
	 * First resets the label, card and image, so a null or unrecognised item leaves the empty
	 * card; the type checks then choose a card, with Video tested before Picture and Picture
	 * before URLType.
	 */
	private void updateViewer(Displayable displayed) {
		Media m = null;

		lb_imagePath.setText(RvTranslation.getString("RvPhotoPanel.SelectionInfo"));
		lb_imagePath.setToolTipText("");
		m_cardLayout.show(m_cardContainer, NO_PANEL_CARD);
		m_picturePanel.setBufferedImage(null);
		if (displayed != null) {
			lb_imagePath.setText(displayed.title());
			lb_imagePath.setToolTipText(displayed.path().getString());
			if (displayed instanceof Video ) {
				Video v = (Video) displayed;
				m = v.video();
				m_cardLayout.show(m_cardContainer, VIDEO_PANEL_CARD);
			} else if (displayed instanceof Picture) {
				Picture p = (Picture) displayed;
				// 1. define image as source IO
				m_picturePanel.setBufferedImage(p.image());
				// 2. show card
				m_cardLayout.show(m_cardContainer, IMAGE_PANEL_CARD);
			} else if (displayed instanceof URLType) {
				URLType url = (URLType)displayed;
				// 1. Set Caption and URL field
				this.m_captionTextField.setText(url.caption());
				this.m_urlTextField.setText(url.path().getString());
				m_cardLayout.show(m_cardContainer, URL_PANEL);
			}
		}
		// Always called, with m null unless the item is a video, so selecting a picture or link
		// after a video stops and disposes the old player.
		setMediaFX(m, 5);
	}

	/**
	 * Re-posts itself to the FX thread when called elsewhere, disposes any previous player, then
	 * creates and plays a new one; with 5 retries, a failing media gets its first attempt plus up
	 * to five more.
	 */
	private void setMediaFX(Media media, int retries) {
	    // Ensure we are running on the JavaFX Application Thread
	    if (!Platform.isFxApplicationThread()) {
	        Platform.runLater(() -> setMediaFX(media, retries));
	        return;
	    }

	    // === LOGGING: Get current thread and the media object passed to this method ===
	    String threadName = Thread.currentThread().getName();
	    dbg("[" + threadName + "] "  + "setFxMedia called with: " + (media != null ? media.getSource() : "null"));

	    // === LOGGING & LOGIC: Dispose of the old player if it exists ===
	    if (m_mediaPlayer != null) {
	        dbg("[" + threadName + "] "  + "Disposing old MediaPlayer: " + m_mediaPlayer.hashCode());
	        m_mediaPlayer.stop();
	        m_mediaPlayer.dispose();
	        m_mediaPlayer = null; // Clear reference
	    }

	    // === LOGIC: Create a new MediaPlayer if the media is not null ===
	    if (media != null) {
	        dbg("[" + threadName + "] " + "Creating new MediaPlayer for " + media.getSource());
	        
	        // Capture a reference to the new player for use in the lambda
	        MediaPlayer mp = new MediaPlayer(media);
	        m_mediaPlayer = mp;

	        m_mediaPlayer.setOnError(() -> {
	            // mp is the player created in this call; the check ignores errors from a player
	            // that has since been replaced, so a stale error cannot restart playback.
	            if (mp == m_mediaPlayer) {
		        	System.err.println("!! MediaPlayer Error Occurred: " + m_mediaPlayer.getError());
		        	if(retries > 0)
		        		setMediaFX(media, retries - 1);
		        	else
		        		System.err.println("too many retries. aborting");
	            }
	        });

	        // Connect the player to the view and start playback
	        m_mediaView.setMediaPlayer(m_mediaPlayer);
	        m_mediaPlayer.play();
	        
	        // Log the final state
	        dbg("[" + threadName + "] New MediaPlayer created and playing: " + m_mediaPlayer.hashCode());
	    } else {
	        dbg("[" + threadName + "] " + "Clearing MediaView player.");
	        // No media: detaching the player leaves the view blank.
	        m_mediaView.setMediaPlayer(null); // Display a black screen
	    }
	}

	private void dbg(String val) {
		if (VERBOSE_DEBUG)
			System.out.println(val);
	}

	/**
	 * Takes the current player, queues stop then dispose on the FX thread, and clears the field at
	 * once so later code sees no running player.
	 */
	private void disposeVideoIfRunning() {
		// Safely get the current player
		final MediaPlayer playerToDispose = m_mediaPlayer;

		if (playerToDispose != null) {
			// Stop and dispose are JavaFX operations; submit to FX thread
			Platform.runLater(() -> {
				playerToDispose.stop(); // first stop media
				playerToDispose.dispose(); // then dispose resources
			});
			// Clear the reference on the current thread (Swing EDT is fine for this)
			m_mediaPlayer = null;
		}
	}

	/**
	 * Skips adjusting events so the viewer updates once per settled selection rather than during a
	 * drag.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting())
			updateViewer(selectedValue());
	}

	/**
	 * Builds a fresh label from value.name() for each cell; selection is marked by a 1px black
	 * border instead of a background colour.
	 */
	private static class Renderer implements ListCellRenderer<Displayable> {
		@Override
		public Component getListCellRendererComponent(JList<? extends Displayable> list, Displayable value, int index, boolean isSelected, boolean cellHasFocus) {

			JLabel jLabel = new JLabel(value.name());

			if (isSelected) {
				jLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
			}
			return jLabel;
		}
	};

	private Displayable selectedValue() {
		return m_list.getSelectedValue();
	}

	/**
	 * Installs m_dropTarget when true and removes it when false.
	 */
	private void setAllowedDrop(boolean val) {
		if (val != m_bPhotoItemIsSelected) {
			m_bPhotoItemIsSelected = val;
			if (val)
				getContentPane().setDropTarget(m_dropTarget);
			else
				getContentPane().setDropTarget(null);
		}
	}


	/**
	 * Remembers the selected item, empties the model and refills it from allDisplayables; the old
	 * item is reselected if an equal one is still present, otherwise the first row is selected.
	 */
	private void onListChanged() {
		Displayable prev = selectedValue();
		m_model.removeAllElements();
		// With no element the list stays empty and the viewer is reset.
		if (m_pro == null)
		{
			updateViewer(null);
			return;
		}
		Collection<Displayable> displayables = m_pro.allDisplayables();
		m_model.addAll(displayables);
		if (m_model.contains(prev)) {
			m_list.setSelectedValue(prev, true);
		}
		else if (!m_model.isEmpty())
		{
			m_list.setSelectedIndex(0);

		}

		// Explicit refresh so the viewer matches the final selection even when restoring it fires
		// no selection event.
		updateViewer(selectedValue());
	}

	/**
	 * m_pro is cleared before onListChanged so the rebuild produces an empty list and viewer.
	 */
	private void cleanPanel() {
		m_pro = null;
		onListChanged();
		setFrameTitle("");
	}

	/**
	 * Reference comparison: only the deletion of the very element being shown clears the panel.
	 */
	public void itemDeleted_PORKASS(RvDEItem item) {
		if (m_pro == item)
			cleanPanel();
	}

	// --------------------------- IEventConsumer.KeyboardOnly -------------------------------------------

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Delete removes the selected attachment on key press only; every key code returns true,
		// so all keyboard events are reported as consumed.
		switch (e.getKeyCode())
		{
		case KeyEvent.VK_DELETE:
			if (e.getID() == KeyEvent.KEY_PRESSED)
				deleteSelectedPhoto();
			return true;
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
			return true;
		default:
			return true;
		}

	}

	/**
	 * Cleans first so no items from the previous element linger, and loadAttachments runs before
	 * onListChanged so the rebuild reads the loaded list; a null element throws at getName.
	 */
	public void showWindow(RvDEElement element) {
		if (!isVisible())
			setVisible(true);

		cleanPanel();

		m_pro = element;
		setFrameTitle(element.getName());
		element.loadAttachments();

		onListChanged();
		toFront();
	}

	/**
	 * Registers as the app's keyboard consumer while visible and unregisters on hide, before the
	 * Swing visibility changes.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible)
			RvAppState.getCurrent().pushConsumer(this);
		else
			RvAppState.getCurrent().removeConsumer(this);
		super.setVisible(visible);
	}

	@Override
	public void onEventItem(RvDEItemEvent e) {
		switch (e.type())
		{
		case ITEM_DELETED:
			cleanPanel();
			break;
		default:
			break;
		}
	}

	@Override
	public void onEventSelection(RvSelectionEvent event) {
		RvSelectionEvent.SelectionEventType type = event.type();
		switch (type)
		{
		case SELECTION_CHANGED:
			Set<RvDEItem> items = event.getCurrentlySelectedItems();
			RvPhotoItem selectedPhoto = null;

			if (!RvUtil.isNullOrEmpty(items) && (items.size() == 1)) {
				RvDEItem item = RvUtil.getFirst(items);
				selectedPhoto = (item instanceof RvPhotoItem) ? (RvPhotoItem) item : null;
			}
			if (selectedPhoto != null) {
				// active ajout photo
				m_addImages.setEnabled(true);
				// active supprimer photo
				m_removeImage.setEnabled(true);

				// Only switches elements if the dialog is already showing; a photo selection alone
				// never opens it.
				if (isShowing() && m_pro != selectedPhoto)
					showWindow(selectedPhoto);

			} else {
				if (isVisible()) {
					m_addImages.setEnabled(false);
					m_removeImage.setEnabled(false);
					setFrameTitle("");
					if (!isVisible())
						return;
					cleanPanel();
					setVisible(false);
					dispose();
				}
			}
			break;

		default:
			break;
		}

	}
	
	/**
	 * Asks for a URL and caption; the callback keeps the dialog open with an error for empty or
	 * non-convertible input and closes it otherwise, adding a link attachment when an element is
	 * present.
	 */
	private void addLink() {
				
		// Function to be run when OK is clicked
		Consumer<RvDoubleStringFieldDialog> saveClicked = addDialog -> {
		  String data = addDialog.getEnteredName(); 
		  String caption = addDialog.getCaption();
		  
		  if(RvUtil.isNullOrEmpty(data) ) {
			  addDialog.setErrorSMS(RvTranslation.getString("RvPhotoPanel.URLNotValid"));
			  return;// do not close dialog
		  }
		  
		  // A null result from HyperPath.toURI means the text could not be turned into a URI.
		  URI uri = HyperPath.toURI(data,false);
		  
		  if (uri== null) { 
			  addDialog.setErrorSMS(RvTranslation.getString("RvPhotoPanel.URLNotValid")); 
			  return;// do not close dialog
		  }
		  
		  if (m_pro == null) {
			  addDialog.dispose();
			  return;
		  }
		  // The index returned by addAttachment is selected before the rebuild, which
		  // onListChanged then tries to restore.
		  int idx = m_pro.addAttachment(new Attachment(uri, caption),true);
		  m_list.setSelectedIndex(idx);
		  m_pro.exportAttachedFilesJson(); 
		  onListChanged();
		  addDialog.dispose();
		};
		
		RvDoubleStringFieldDialog dialog = new RvDoubleStringFieldDialog( //
				RvTranslation.getString("RvPhotoPanel.AddLink"), //
				// { text, caption }
		        "URL", "Caption", saveClicked);

		dialog.showDialog(this);
	}
	

	/**
	 * Built when the instance fields are initialised, ahead of the constructor body, which
	 * installs it on the content pane.
	 */
	private final DropTarget m_dropTarget = //
			new DropTarget() {
				@Override
				public synchronized void drop(DropTargetDropEvent evt) {
					try {
						evt.acceptDrop(DnDConstants.ACTION_COPY);
						Transferable transferable = evt.getTransferable();

						if (transferable == null)
							return;
						// Plain text is tried first and used only when HyperPath yields a URI;
						// otherwise the drop ends without trying the URI-list or file flavors.
						if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
							String data = (String) transferable.getTransferData(DataFlavor.stringFlavor);

							// check if that is an url
							HyperPath hp = new HyperPath(data, URI.class);
							if (hp.getURI(false) == null) {//
								return;
							} else {
								addAttachmentToList(new Attachment(hp.getURI(false),""));
							}
						} else if (transferable.isDataFlavorSupported(new DataFlavor("text/uri-list;class=java.lang.String"))) {
							String uriList = (String) transferable.getTransferData(new DataFlavor("text/uri-list;class=java.lang.String"));
							// Splits on LF or CRLF; blank entries are skipped, and a malformed
							// entry makes URI.create throw, which the catch below logs, dropping
							// any entries after it.
							String[] uris = uriList.split("\r?\n"); // Split by newline

							for (String uri : uris) {
								if (!uri.trim().isEmpty()) { // Check for empty/whitespace
									addAttachmentToList(new Attachment(URI.create(uri),""));
								}
							}
						} else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
							handleFilesDropped(transferable);
						}
					} catch (Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
					}
				}

				// Adds each dropped File that passes the IMAGE_AND_VIDEO filter; other objects and
				// files are skipped, and each accepted file triggers its own export and rebuild.
				private void handleFilesDropped(Transferable transferable) throws UnsupportedFlavorException, IOException {

					@SuppressWarnings("unchecked")
					List<Object> files = (List<Object>) transferable.getTransferData(DataFlavor.javaFileListFlavor);

					for (Object fileObject : files) {
						if (fileObject instanceof File) {
							File file = (File) fileObject;
							if (Attachments.IMAGE_AND_VIDEO.accept(file)) {
								addAttachmentToList(new Attachment(new HyperPath(file)));
							}
						}
					}
				}

				// Uses m_pro without a null check; with no element shown the call throws, and the
				// drop handler's catch logs it at debug level.
				private void addAttachmentToList(@NotNull Attachment att) {
					RvPhotoPanel rvP = RvPhotoPanel.this;

					int idx = m_pro.addAttachment(att,true);
					rvP.m_list.setSelectedIndex(idx);
					m_pro.exportAttachedFilesJson();
					onListChanged();
			
				}

			};

}
