package unnamed;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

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
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import util.HyperPath;
import util.components.dialogs.RvDoubleStringFieldDialog;

public class MediaListDialog extends JDialog implements ListSelectionListener, SelectionObserver, KeyHandler {
    private static final boolean DEBUG = false;
    JList<MediaItem> list;
    private JSplitPane splitPane;
    private JScrollPane listScroll;
    private boolean dropEnabled;
    ActiveTool current;
    private String title;
    private JPanel contentPanel;
    private JToolBar toolBar;
    private JButton addButton;
    private JButton urlButton;
    private JButton removeButton;
    private JButton showButton;
    private DefaultListModel<MediaItem> listModel;
    private JLabel infoLabel;
    BorderPane videoPane;
    private final Canvas imagePanel;
    final JFXPanel fxPanel;
    private MediaPlayer player;
    private final CardLayout cardLayout;
    private final JPanel cardPanel;
    private final MediaView mediaView;
    private static final String IMAGE_CARD;
    private static final String VIDEO_CARD;
    private static final String EMPTY_CARD;
    private JTextField urlField;
    private JTextField titleField;
    private static final String DETAIL_CARD;
    private final DropTarget dropTarget;
    private static final String[] strings;
    
    static {
        // decodes the string table: length-prefixed chunks, each XORed with the block key and a rotating mask
        final String[] decoded = new String[96];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = 'Q';
        int key = 72;
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            ++position;
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; ++index) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 54;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 21;
                        break;
                    case 3:
                        mask = 68;
                        break;
                    case 4:
                        mask = 45;
                        break;
                    case 5:
                        mask = 58;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                chars[index] = (char)(chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            data = "";
            dataLength = data.length();
            chunkLength = '\u0005';
            key = 120;
            position = -1;
        }
        strings = decoded;
        EMPTY_CARD = MediaListDialog.strings[86];
        VIDEO_CARD = MediaListDialog.strings[73];
        DETAIL_CARD = MediaListDialog.strings[53];
        IMAGE_CARD = MediaListDialog.strings[43];
    }
    
    public void updateTitle(String string) {
    	Log3[] logs = AudioDevice.loadLogs();
    	
        if (string.equals("")) {
            this.title = Messages.format(MediaListDialog.strings[8], "");
            if (logs != null) {
                this.setTitle(this.title);
                return;
            }
        }
        this.title = Messages.format(MediaListDialog.strings[21], "") + string;
        this.setTitle(this.title);
    }
    
    public MediaListDialog(final Window window) {
        super(window, ModalityType.MODELESS);
        this.dropEnabled = false;
        this.title = "";
        this.contentPanel = new JPanel();
        this.urlField = new JTextField();
        this.titleField = new JTextField();
        this.dropTarget = new DropHandler(this);
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(Resources.toUrl(MediaListDialog.strings[30])));
        (this.toolBar = new JToolBar(SwingConstants.HORIZONTAL)).setFloatable(false);
        this.addButton = this.createAddButton();
        this.urlButton = this.createButton(new Messages(MediaListDialog.strings[51]), e -> this.showUrlDialog(), MediaListDialog.strings[68]);
        this.removeButton = this.createRemoveButton();
        this.showButton = this.createShowButton();
        if (this.addButton != null) {
            this.toolBar.add(this.addButton);
        }
        if (this.urlButton != null) {
            this.toolBar.add(this.urlButton);
        }
        if (this.removeButton != null) {
            this.toolBar.add(this.removeButton);
        }
        if (this.showButton != null) {
            this.toolBar.add(this.showButton);
        }
        this.listModel = new DefaultListModel<MediaItem>();
        (this.list = new JList<MediaItem>(this.listModel)).setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.list.setSelectedIndex(0);
        this.list.addListSelectionListener(this);
        this.list.setCellRenderer(new ItemCellRenderer());
        this.listScroll = new JScrollPane(this.list);
        this.imagePanel = new Canvas(null, "", "");
        this.contentPanel.setLayout(new MigLayout(MediaListDialog.strings[15], MediaListDialog.strings[26], MediaListDialog.strings[39]));
        (this.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.listScroll, this.contentPanel)).setOneTouchExpandable(true);
        this.splitPane.setDividerLocation(150);
        this.listScroll.setMinimumSize(new Dimension(100, 50));
        this.imagePanel.setMinimumSize(new Dimension(100, 200));
        this.infoLabel = new JLabel(MediaListDialog.strings[40]);
        this.splitPane.setPreferredSize(new Dimension(700, 500));
        this.updateTitle("");
        this.getContentPane().add(MediaListDialog.strings[47], this.toolBar);
        this.getContentPane().add(this.splitPane);
        this.getContentPane().setDropTarget(this.dropTarget);
        this.pack();
        this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        this.addWindowListener(new PlayerStopListener(this));
        this.fxPanel = new JFXPanel();
        this.mediaView = new MediaView(this.player);
        this.videoPane = new BorderPane(this.mediaView);
        Platform.runLater(() -> {
            final Scene scene = new Scene(this.videoPane);
            this.mediaView.fitWidthProperty().bind((ObservableValue)this.videoPane.widthProperty());
            this.mediaView.fitHeightProperty().bind((ObservableValue)this.videoPane.heightProperty());
            this.mediaView.setPreserveRatio(true);
            this.fxPanel.setScene(scene);
            this.fxPanel.addComponentListener(new ResizeListener2(this));
        });
        this.cardLayout = new CardLayout();
        this.cardPanel = new JPanel(this.cardLayout);
        this.cardPanel.add(this.imagePanel, MediaListDialog.IMAGE_CARD);
        this.cardPanel.add(this.fxPanel, MediaListDialog.VIDEO_CARD);
        final JPanel comp = new JPanel(new BorderLayout());
        comp.add(new JLabel(Messages.format(MediaListDialog.strings[48], new Object[0]), SwingConstants.CENTER), MediaListDialog.strings[54]);
        this.cardPanel.add(comp, MediaListDialog.EMPTY_CARD);
        this.contentPanel.add(this.infoLabel, MediaListDialog.strings[62]);
        this.contentPanel.add(this.cardPanel, MediaListDialog.strings[52]);
        this.cardLayout.show(this.cardPanel, MediaListDialog.EMPTY_CARD);
        final JPanel panel = new JPanel();
        panel.setLayout(new MigLayout(MediaListDialog.strings[57], MediaListDialog.strings[2], MediaListDialog.strings[32]));
        panel.add(new JLabel(MediaListDialog.strings[20]), MediaListDialog.strings[18]);
        panel.add(this.titleField, MediaListDialog.strings[29]);
        this.titleField.setEditable(false);
        panel.add(new JLabel(MediaListDialog.strings[94]), MediaListDialog.strings[72]);
        panel.add(this.urlField, MediaListDialog.strings[17]);
        this.urlField.setEditable(false);
        final JButton button3 = new JButton(Messages.format(MediaListDialog.strings[66], new Object[0]));
        button3.addActionListener(e -> {
        	Log3[] logs = AudioDevice.loadLogs();
        	
            try {
                final URI location = this.list.getSelectedValue().getLocation().getUri();
                if (Desktop.isDesktopSupported()) {
                    final String scheme = location.getScheme();
                    if (MediaListDialog.strings[64].equalsIgnoreCase(scheme)) {
                        Runtime.getRuntime().exec(MediaListDialog.strings[25] + location.toString());
                        if (logs != null) return;
                    }
                    Desktop.getDesktop().browse(location);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        panel.add(button3, MediaListDialog.strings[1]);
        this.cardPanel.add(panel, MediaListDialog.strings[53]);
    }
    
    private JButton createAddButton() {
        return this.createButton(new Messages(MediaListDialog.strings[95]), e -> chooseFiles(Messages.format(MediaListDialog.strings[23], new Object[0]), MediaListDialog.strings[44], MediaListDialog.strings[3]), MediaListDialog.strings[65]);
    }
    
    private JButton createButton(final Messages messages, final ActionListener actionListener, final String s) {
        final JButton button = ButtonFactory.createButton(Messages.EMPTY, ButtonFactory.toList(new String[] { s }), MediaListDialog.strings[88], "", null, messages, 32);
        button.addActionListener(actionListener);
        return button;
    }
    
    private JButton createRemoveButton() {
        final JButton button = ButtonFactory.createButton(Messages.EMPTY, ButtonFactory.toList(new String[] { MediaListDialog.strings[14] }), MediaListDialog.strings[91], "", null, new Messages(MediaListDialog.strings[34]), 32);
        button.addActionListener(e -> this.removeSelected());
        return button;
    }
    
    private void dumpDiagnostics() {
    	Log3[] logs = AudioDevice.loadLogs();
    	
        System.out.println(MediaListDialog.strings[27]);
        System.out.println(MediaListDialog.strings[82]);
        System.out.println(MediaListDialog.strings[42] + this.isVisible());
        System.out.println(MediaListDialog.strings[92] + this.fxPanel.isShowing());
        System.out.println(MediaListDialog.strings[80] + this.fxPanel.getParent().getClass().getSimpleName());
        System.out.println(MediaListDialog.strings[24] + this.fxPanel.getWidth() + "" + this.fxPanel.getHeight());
        System.out.println(MediaListDialog.strings[59] + String.valueOf(this.fxPanel.getLocationOnScreen()));
        final Component[] components = this.cardPanel.getComponents();
        int index = 0;
        // without logs the first component is examined before the bounds check
        boolean checkBounds = logs != null;
        while (true) {
            if (checkBounds && index >= components.length) {
                break;
            }
            checkBounds = true;
            final Component component = components[index];
            if (component.isVisible()) {
                if (component == this.fxPanel) {
                    System.out.println(MediaListDialog.strings[9]);
                    if (logs != null) {
                        break;
                    }
                }
                if (component == this.imagePanel) {
                    System.out.println(MediaListDialog.strings[84]);
                    if (logs != null) {
                        break;
                    }
                }
                System.out.println(MediaListDialog.strings[33]);
                if (logs != null) {
                    break;
                }
            }
            ++index;
        }
        Platform.runLater(() -> {
        	Log3[] logs2 = AudioDevice.loadLogs();
        	
            System.out.println(MediaListDialog.strings[75]);
            playerState: {
                if (this.player == null) {
                    System.out.println(MediaListDialog.strings[79]);
                    System.out.println(MediaListDialog.strings[36] + ((this.mediaView.getMediaPlayer() == null) ? MediaListDialog.strings[93] : MediaListDialog.strings[74]));
                    if (logs2 != null) {
                        break playerState;
                    }
                }
                System.out.println(MediaListDialog.strings[69] + this.player.hashCode() + "");
                System.out.println(MediaListDialog.strings[60] + String.valueOf(this.player.getStatus()));
                if (this.player.getError() != null) {
                    System.out.println(MediaListDialog.strings[81] + String.valueOf(this.player.getError()));
                }
                System.out.println(MediaListDialog.strings[11] + ((this.mediaView.getMediaPlayer() == null) ? MediaListDialog.strings[85] : (MediaListDialog.strings[76] + this.mediaView.getMediaPlayer().hashCode())));
            }
            System.out.println(MediaListDialog.strings[35] + this.mediaView.isVisible());
            System.out.println(MediaListDialog.strings[5] + ((this.mediaView.getParent() != null) ? this.mediaView.getParent().getClass().getSimpleName() : MediaListDialog.strings[50]));
            System.out.println(MediaListDialog.strings[38] + String.valueOf(this.mediaView.getScene()));
            final Bounds layoutBounds = this.mediaView.getLayoutBounds();
            System.out.println(MediaListDialog.strings[19] + layoutBounds.getWidth() + "" + layoutBounds.getHeight());
            try {
                final Bounds bounds = this.mediaView.localToScreen(layoutBounds);
                if (bounds != null) {
                    System.out.println(MediaListDialog.strings[46] + bounds.getMinX() + MediaListDialog.strings[70] + bounds.getMinY());
                    System.out.println(MediaListDialog.strings[58] + bounds.getWidth() + "" + bounds.getHeight());
                    if (logs2 == null) {
                        System.out.println(MediaListDialog.strings[0]);
                    }
                } else {
                    System.out.println(MediaListDialog.strings[0]);
                }
            }
            catch (Exception ex) {
                System.out.println(MediaListDialog.strings[6] + ex.getMessage());
            }
            System.out.println(MediaListDialog.strings[71] + this.videoPane.getWidth() + "" + this.videoPane.getHeight());
            System.out.println(MediaListDialog.strings[77]);
        });
    }
    
    private void removeSelected() {
        if (this.list == null || this.list.getSelectedIndex() == -1) {
            return;
        }
        if (this.current != null) {
            final int selectedIndex = this.list.getSelectedIndex();
            this.current.select(selectedIndex, true);
            this.current.notifyChanged();
            this.refreshList();
        }
    }
    
    private JButton createShowButton() {
        final JButton button = ButtonFactory.createButton(Messages.EMPTY, ButtonFactory.toList(new String[] { MediaListDialog.strings[63] }), MediaListDialog.strings[61], "", null, new Messages(MediaListDialog.strings[45]), 32);
        button.addActionListener(e -> {
            final MediaItem selectedItem = this.selectedItem();
            if (selectedItem instanceof MediaImageItem) {
                this.imagePanel.setImage(((MediaImageItem)selectedItem).loadImage());
            }
            return;
        });
        return button;
    }
    
    private void chooseFiles(final String dialogTitle, final String s, final String s2) {
    	Log3[] logs = AudioDevice.loadLogs();
    	
        if (this.current == null) {
            return;
        }
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setCurrentDirectory(new File(s));
        fileChooser.setDialogTitle(dialogTitle);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(MediaPlaylist.FILE_FILTER);
        if (fileChooser.showDialog(this, Messages.format(MediaListDialog.strings[89], new Object[0])) == JFileChooser.APPROVE_OPTION) {
            final List<File> list = Arrays.asList(fileChooser.getSelectedFiles());
            if (s2.equals(MediaListDialog.strings[4])) {
                int n = 0;
                // without logs the first file is added before the size check
                boolean checkBounds = logs != null;
                while (true) {
                    if (checkBounds && n >= list.size()) {
                        this.current.notifyChanged();
                        this.refreshList();
                        return;
                    }
                    checkBounds = true;
                    this.current.addItem(new MediaSource(new Explorer(list.get(n))), true);
                    ++n;
                }
            }
        }
    }
    
    private void showItem(final MediaItem item) {
    	Log3[] logs = AudioDevice.loadLogs();
    	
        Media media = null;
        this.infoLabel.setText(Messages.format(MediaListDialog.strings[7], new Object[0]));
        this.infoLabel.setToolTipText("");
        this.cardLayout.show(this.cardPanel, MediaListDialog.strings[28]);
        this.imagePanel.setImage((BufferedImage)null);
        if (item != null) {
            this.infoLabel.setText(item.describe());
            this.infoLabel.setToolTipText(item.getLocation().toString());
            if (item instanceof VideoItem) {
                media = ((VideoItem)item).createMedia();
                this.cardLayout.show(this.cardPanel, MediaListDialog.strings[67]);
            } else {
                if (item instanceof MediaImageItem) {
                    this.imagePanel.setImage(((MediaImageItem)item).loadImage());
                    this.cardLayout.show(this.cardPanel, MediaListDialog.strings[56]);
                    if (logs != null) {
                        this.playMedia(media, 5);
                        return;
                    }
                }
                if (item instanceof PlaceholderItem) {
                    this.titleField.setText(((PlaceholderItem)item).getName());
                    this.urlField.setText(((PlaceholderItem)item).getLocation().toString());
                    this.cardLayout.show(this.cardPanel, MediaListDialog.strings[83]);
                }
            }
        }
        this.playMedia(media, 5);
    }
    
    private void playMedia(final Media media, final int n) {
    	Log3[] logs = AudioDevice.loadLogs();
    	
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> this.playMedia(media, n));
        } else {
	        final String name = Thread.currentThread().getName();
	        this.log("" + name + MediaListDialog.strings[12] + ((media != null) ? media.getSource() : MediaListDialog.strings[13]));
	        if (this.player != null) {
	            this.log("" + name + MediaListDialog.strings[37] + this.player.hashCode());
	            this.player.stop();
	            this.player.dispose();
	            this.player = null;
	        }
	        if (media != null) {
	            this.log("" + name + MediaListDialog.strings[22] + media.getSource());
	            final MediaPlayer newPlayer = new MediaPlayer(media);
	            this.player = newPlayer;
	            this.player.setOnError(() -> {
	            	Log3[] log = AudioDevice.loadLogs();
	            	
	                if (newPlayer == this.player) {
	                    System.err.println(MediaListDialog.strings[31] + String.valueOf(this.player.getError()));
	                    if (n > 0) {
	                        this.playMedia(media, n - 1);
	                        if (log != null) {
	                            return;
	                        }
	                    }
	                    System.err.println(MediaListDialog.strings[55]);
	                }
	                return;
	            });
	            this.mediaView.setMediaPlayer(this.player);
	            this.player.play();
	            this.log("" + name + MediaListDialog.strings[49] + this.player.hashCode());
	            if (logs != null) {
	                return;
	            }
	        }
	        this.log("" + name + MediaListDialog.strings[78]);
	        this.mediaView.setMediaPlayer((MediaPlayer)null);
        }
    }
    
    private void log(final String s) {
    }
    
    final void stopPlayer() {
        if (this.player != null) {
            final MediaPlayer player = this.player;
            Platform.runLater(() -> {
                player.stop();
                player.dispose();
            });
            this.player = null;
        }
    }
    
    @Override
    public void valueChanged(final ListSelectionEvent listSelectionEvent) {
        if (!listSelectionEvent.getValueIsAdjusting()) {
            this.showItem(this.selectedItem());
        }
    }
    
    private MediaItem selectedItem() {
        return this.list.getSelectedValue();
    }
    
    private void setDropEnabled(final boolean b) {
    	Log3[] logs = AudioDevice.loadLogs();
    	
        if (b != this.dropEnabled) {
            this.dropEnabled = b;
            if (b) {
                this.getContentPane().setDropTarget(this.dropTarget);
                if (logs != null) {
                    return;
                }
            }
            this.getContentPane().setDropTarget((DropTarget)null);
        }
    }
    
    final void refreshList() {
    	Log3[] logs = AudioDevice.loadLogs();
    	
        final MediaItem selectedItem = this.selectedItem();
        this.listModel.removeAllElements();
        if (this.current == null) {
            this.showItem((MediaItem)null);
            return;
        }
        this.listModel.addAll((Collection<? extends MediaItem>)this.current.getItems());
        if (this.listModel.contains(selectedItem)) {
            this.list.setSelectedValue(selectedItem, true);
            if (logs != null) {
                this.showItem(this.selectedItem());
                return;
            }
        }
        if (!this.listModel.isEmpty()) {
            this.list.setSelectedIndex(0);
        }
        this.showItem(this.selectedItem());
    }
    
    private void clearSelection() {
        this.current = null;
        this.refreshList();
        this.updateTitle("");
    }
    
    public void onItemRemoved(final SceneItem item6) {
        if (this.current == item6) {
            this.clearSelection();
        }
    }
    
    @Override
    public boolean handleKey(final KeyEvent keyEvent) {
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.VK_DELETE: {
                if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
                    this.removeSelected();
                }
                return true;
            }
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_DOWN:
                return true;
            default:
                return true;
        }
    }
    
    public void openItem(final ActiveTool current) {
        if (!this.isVisible()) {
            this.setVisible(true);
        }
        this.clearSelection();
        this.current = current;
        this.showItem(current.getMediaItem());
        current.activate();
        this.refreshList();
        this.toFront();
    }
    
    @Override
    public void setVisible(final boolean b) {
    	Log3[] logs = AudioDevice.loadLogs();
    	
        if (b) {
            Workspace.getInstance().addKeyHandler(this);
            if (logs == null) {
                Workspace.getInstance().removeKeyHandler(this);
            }
        }
        else {
            Workspace.getInstance().removeKeyHandler(this);
        }
        super.setVisible(b);
    }
    
    @Override
    public void onModeChanged(final WorkspaceEvent changeEvent) {
        final WorkspaceChange kind = changeEvent.getKind();
        switch (kind) {
            case ITEM_DELETED: {
                this.clearSelection();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public void onSelectionChanged(final SelectionEvent selectionEvent) {
    	Log3[] logs = AudioDevice.loadLogs();
    	
        final SelectionEventType type = selectionEvent.getType();
        switch (type) {
            case SELECTION_CHANGED: {
                Group group = null;
                final Set<?> selectedItems = selectionEvent.getItems();
                if (!CollectionUtil.isEmpty((Collection)selectedItems) && selectedItems.size() == 1) {
                    final SceneItem item = (SceneItem)CollectionUtil.first(selectedItems);
                    group = ((item instanceof Group) ? ((Group)item) : null);
                }
                if (group != null) {
                    this.addButton.setEnabled(true);
                    this.removeButton.setEnabled(true);
                    if (!this.isShowing() || this.current == group) {
                        break;
                    }
                    this.openItem((ActiveTool)group);
                    if (logs != null) {
                        break;
                    }
                }
                if (this.isVisible()) {
                    this.addButton.setEnabled(false);
                    this.removeButton.setEnabled(false);
                    this.updateTitle("");
                    if (!this.isVisible()) {
                        return;
                    }
                    this.clearSelection();
                    this.dispose();
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void showUrlDialog() {
        if (this.current == null) {
            return;
        }
        final Consumer<RvDoubleStringFieldDialog> onConfirm = input -> {
            String text = input.getEnteredName();
            String label = input.getCaption();
            if (CollectionUtil.isBlank(text)) {
                input.setErrorSMS(Messages.format(MediaListDialog.strings[10], new Object[0]));
                return;
            }
            final URI uri = HyperPath.toURI(text, false);
            if (uri == null) {
                input.setErrorSMS(Messages.format(MediaListDialog.strings[90], new Object[0]));
            }
            else {
                final int addItem = this.current.addItem(new MediaSource(uri, label), true);
                this.list.setSelectedIndex(addItem);
                this.current.notifyChanged();
                this.refreshList();
                input.dispose();
            }
        };
        new RvDoubleStringFieldDialog(Messages.format(MediaListDialog.strings[16], new Object[0]), MediaListDialog.strings[87], MediaListDialog.strings[41], onConfirm).showDialog(this);
    }
}
