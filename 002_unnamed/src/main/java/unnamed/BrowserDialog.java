/*
 * Runs a modeless dialog that puts a file table beside a 3D viewer stacked over a results panel,
 * with all data coming from the AppContext controller. The dialog registers itself on the
 * controller's event model, so incoming events mark it modified and sync the path chooser with the
 * controller. A selection event stores the chosen layer and its shape, rebuilds the viewer's scene
 * from the shape's nodes and frames the camera on the layer bounds. refreshSelection pushes the
 * results panel's settings into the layer and redraws. Escape leads to confirmClose, which asks
 * for confirmation only when the dialog was modified.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

import tuples.Matrices.Mat4d;
import org.jogamp.java3d.BranchGroup;

public class BrowserDialog extends JDialog implements DataHolderListener, DataTreeListener, PropertyChangeListener, PanelOwner {

    private static final long serialVersionUID = 1L;

    /**
     * Bound to Escape in the constructor, so the key takes the same path as confirmClose.
     */
    ActionListener closeAction = (e) -> onCloseAction(e);
    /**
     * Set by handle for events that arrive outside a load, and cleared by refreshFilter and by a
     * confirmed close; while true, confirmClose asks before resetting state.
     */
    private boolean modified = false;
    private AppContext controller = null;

    /**
     * Static and overwritten by every constructor call, so all instances share the last value
     * passed in.
     */
    static ResourceLoader preferences;

    private AppDirectories workspace;
    /**
     * True only while refreshFilter sets the chooser path, so the events this causes do not mark
     * the dialog modified.
     */
    boolean loading = false;

    private PathSelectorPanel pathChooser;
    JPanel filterPanel;
    private ResultsPanel resultsPanel;

    /**
     * Starts as FileUtil.EMPTY_PATH; setCurrentItem replaces it with the workspace config path
     * only while it is still empty, and checkPathChange replaces it whenever the chooser differs.
     */
    private Path currentPath = FileUtil.EMPTY_PATH;
    protected FilterModel filterModel = null;
    private Layer currentItem = null;
    private boolean loaded = false;

    private SearchFilterPanel filterHelper = null;
    private BaseViewPanel viewer;
    public static final String packageLabel;
	/**
	 * The shape of currentItem, or null when no layer is selected; the view code reads it to
	 * resolve scene nodes and the project for the camera.
	 */
	private ProjectDocument currentSelection;

    public BrowserDialog(Window owner, AppContext controller, AppDirectories directories, ResourceLoader preferences) {
        super(owner, ModalityType.MODELESS);
        Toolkit tk = Toolkit.getDefaultToolkit();
        setIconImage(tk.getImage(BrowserDialog.class.getResource(BrowserDialog.strings[10])));
        addWindowListener(new NoOpenCloseListener(this));
        addComponentListener(new ComponentWatcher(this));
        BrowserDialog.preferences = preferences;
        this.controller = controller;
        this.workspace = directories;
        KeyStroke k1 = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().registerKeyboardAction(this.closeAction, k1, JComponent.WHEN_IN_FOCUSED_WINDOW);
        setTitle(BrowserDialog.strings[6]);
        // The controller's path is set before its event model is fetched and before the viewer is
        // bound.
        controller.setPath(Path.of(directories.getConfig().getPath()));
        filterModel = controller.getEvents();
        filterModel.addListener(this);
        viewer = createViewer();
        this.controller.bindViewer(viewer);
        JPanel tablePanel = createTablePanel();
        resultsPanel = new ResultsPanel(this);
        // The viewer must exist before this split, which is why createViewer runs first.
        JSplitPane contentPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, viewer, resultsPanel);
        contentPanel.addPropertyChangeListener(BrowserDialog.strings[7], new ThemeChangeListener(this));
        contentPanel.setOneTouchExpandable(true);
        contentPanel.setContinuousLayout(true);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tablePanel, contentPanel);
        split.addPropertyChangeListener(BrowserDialog.strings[3], new ThemeChangeWatcher(this));
        split.setOneTouchExpandable(true);
        split.setContinuousLayout(true);
        split.setDividerLocation(0.6d);
        // A resize weight of 0.25 gives the table side a quarter of any extra width when the
        // dialog grows.
        split.setResizeWeight(0.25d);
        getContentPane().add(BrowserDialog.strings[0], split);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // A fixed 800x500 size replaces the packed size.
        setSize(800, 500);
        setLocationRelativeTo(controller.getMainWindow());
    }

    /**
     * When the controller has no file tree, an error is logged and an empty panel is returned;
     * otherwise the tree gets the table model, row sorting and a search panel over the
     * controller's columns.
     */
    private JPanel createTablePanel() {
        FileTree file = controller.getFileTree();
        JPanel panel = new JPanel(new BorderLayout());
        if (file == null) {
            Log.logger.error(BrowserDialog.strings[9]);
            return panel;
        }
        file.bindModel(controller.getTableModel());
        file.setAutoCreateRowSorter(true);
        String[] cols = controller.getColumns();
        SearchFilterPanel searchPanel = new SearchFilterPanel(controller, cols);
        searchPanel.bindTable(file);
        panel.add(searchPanel, BrowserDialog.strings[8]);
        JScrollPane tablePane = new JScrollPane(file);
        panel.add(tablePane, BrowserDialog.strings[1]);
        return panel;
    }

    private BaseViewPanel createViewer() {
        Selection viewer3D = new NonPickableView(this, controller, LoadMode.MANUAL, true, null);
        viewer3D.setViewTitle(BrowserDialog.strings[4]);
        viewer3D.setSelectionEnabled(false);
        viewer3D.setQualityOption(Quality.SCAN, false, true);
        viewer3D.setQualityOption(Quality.UHD, false, true);
        viewer3D.setQualityOption(Quality.SCANUHD, false, true);
        viewer3D.setToolbarVisible(false);
        viewer3D.setFilterVisible(false);
        viewer3D.setCompact(false);
        viewer3D.setStatusVisible(false);
        viewer3D.setMinimumSize(new Dimension(300, 300));
        viewer3D.setPrimaryFileName(BrowserDialog.strings[14]);
        viewer3D.setSecondaryFileName(BrowserDialog.strings[13]);
        // Reads currentItem and currentSelection when the button is clicked, so it frames the
        // layer selected at that moment; the event argument is ignored.
        Consumer<view.gen.RvPanelActionHelper.RvPanelMouseEvent> action =
        	(limits) -> {
		        SceneBox bounds = currentItem.getBounds();
		        // Invalid bounds leave the camera where it is.
		        if (!SceneBox.isValid(bounds)) {
		            return;
		        }
		        viewer.canvas().useSuggestedLookAt(bounds, currentSelection.getProject(), true);
        	};
        NavigationControls.addButton(null, viewer3D, BrowserDialog.strings[2], BrowserDialog.strings[16], BrowserDialog.strings[11], action)
                .setVisible(true);
        viewer3D.canvas().setOrientationHelperType(view.gen.RvCanvas3D.OrientationHelperType.ESON);
        return viewer3D;
    }

    /**
     * Does nothing unless both a layer and its shape are selected; otherwise copies the results
     * panel's row filter, column filter and sort order into the layer and redraws with a view
     * reset.
     */
    public void refreshSelection() {
        if (currentItem == null || currentSelection == null)
            return;
        currentItem.setRelative(resultsPanel.getRowFilter());
        currentItem.setStyle(resultsPanel.getColumnFilter());
        currentItem.setUnit(resultsPanel.getSortOrder());
        updateSelection(true);
    }

    private void updateSelection(boolean resetView) {
        // A set keeps one entry when several nodes resolve to the same branch group.
        Collection<BranchGroup> branches = new HashSet<>();
        if (currentSelection != null)
            currentSelection.forEachNode(n -> {
                SceneNodeInfo node = SceneGraphHelper.resolve(n, this.viewer.getEmbeddedPanel());
                // Nodes that do not resolve, or that resolve without data, are left out of the
                // scene.
                if (node != null && node.data != null) {
                    branches.add(node.data);
                }
            });

        // relative layers are shown without an extra transform
        Mat4d transform = (currentItem.isRelative()) ? null : Filters.defaultTransform();
        applyView(branches, transform, resetView);

    }

    /**
     * Replaces the viewer's user-defined objects in every case; with resetView the camera is also
     * reframed, unless the layer bounds are invalid, in which case the objects change but the
     * camera stays.
     */
    private void applyView(Collection<BranchGroup> branches, Mat4d transform, boolean resetView) {
        viewer.canvas().getSceneGraphManager().setUserDefinedObjects(branches, transform);
        if (resetView) {

            SceneBox bounds = currentItem.getBounds();
            if (!SceneBox.isValid(bounds)) {
                return;
            }
            viewer.canvas().useSuggestedLookAt(bounds, currentSelection.getProject(), true);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Layer getCurrentItem() {
        return currentItem;
    }

    /**
     * Uses equals, so an equal path in a new object does not trigger setPath; for example,
     * currentPath EMPTY_PATH and a chooser holding any real path leads to one setPath call.
     */
    public void checkPathChange() {
        if (!pathChooser.getPath().equals(currentPath)) {
            currentPath = pathChooser.getPath();
            setPath(currentPath);
        }
    }

    public void setPath(Path path) {
        controller.setPath(path);
    }

    /**
     * Clears modified and puts the workspace config path back into the chooser, made read-only;
     * any exception is logged at debug level.
     */
    final void refreshFilter() {
        try {
            loading = true;
            modified = false;
            pathChooser.setEditable(false);
            pathChooser.setPath(Path.of(workspace.getConfig().getPath()));
            loading = false;
        } catch (Exception e) {
            Log.logger.debug(Log.describe(e));
        }
    }

    /**
     * option starts as YES_OPTION, so an unmodified dialog closes without a prompt;
     * JOptionPane.OK_OPTION has the same value as YES_OPTION, so OK counts as confirmation.
     */
    final void confirmClose() {
        int option = JOptionPane.YES_OPTION;
        if (modified) {
            option = JOptionPane.showConfirmDialog(this, BrowserDialog.strings[5], BrowserDialog.strings[15],
                    JOptionPane.OK_CANCEL_OPTION);
        }

        if (option == JOptionPane.YES_OPTION) {
            modified = false;
            loaded = false;
            if (filterPanel != null) {
                filterPanel.setVisible(false);
            }

            workspace.setAccount((LicenseManager2) FilterMatcher.current().getAccount());
            if (filterHelper != null) {
                filterHelper.reset();
            }
            setViewerShown(false);
            controller.close();
        }
        // dispose runs whichever option was chosen; only the reset steps above depend on
        // confirmation.
        dispose();
    }

    /**
     * Hides or shows the viewer and the dialog together.
     */
    public void setViewerShown(boolean visible) {
        viewer.setShown(visible);
        setVisible(visible);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
    }

    @Override
    public void handle(DataHolder t) {
        // Events during a load do not mark the dialog modified, but every event still checks the
        // path.
        if (!loading) {
            modified = true;
        }
        checkPathChange();
    }

    /**
     * The config path is read before currentItem is assigned, so if it throws, the previous layer
     * stays and loaded becomes false; a null layer is accepted, clears the selection and still
     * sets loaded to true.
     */
    private void setCurrentItem(Layer layer) {
        try {
            Path path = Path.of(workspace.getConfig().getPath());
            if (currentPath.equals(FileUtil.EMPTY_PATH)) {
                currentPath = path;
            }
            this.currentItem = layer;
            resultsPanel.setLayer(currentItem);
            this.currentSelection = (currentItem != null) ? layer.getShape() : null;
            loaded = true;
        } catch (Exception e) {
            Log.logger.debug(Log.describe(e));
            loaded = false;
        }
    }

    @Override
    public void onSelectionAdded(NodeEvent g) {
        // The node is cast to Layer, so the selection model must deliver Layer nodes.
        setCurrentItem((Layer) g.getNode());
        updateSelection(true);
    }

    @Override
    public void onSelectionRemoved(NodeEvent g) {
    }

    @Override
    public void onSelectionCleared(NodeEvent g) {
    }

    private void onCloseAction(ActionEvent event) {
        confirmClose();
    }

    /**
     * Filled once by the static block below and read by index throughout the class.
     */
    private static final String[] strings;

    // decodes the XOR-encoded string table from two length-prefixed sources
    static {
        // Fills 17 slots from two sources in turn. The first segment's length is given, 6 here;
        // after each segment the char at the next position is read as the next segment's length,
        // and pos++ at the top of the loop steps past it. Each char is XORed with xorKey ^ mask,
        // where mask cycles through seven values by index mod 7; for example, key 1 with mask 27
        // gives 26. When the first source runs out, the second starts with length 26 and key 5,
        // and the loop ends when that one runs out.
        String[] decoded = new String[17];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        int segmentLength = 6;
        int xorKey = 1;
        boolean secondSource = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = source.substring(pos, pos + segmentLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 27;
                        break;
                    case 1:
                        mask = 57;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 27;
                        break;
                    case 5:
                        mask = 99;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (xorKey ^ mask));
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += segmentLength) < sourceLength) {
                segmentLength = source.charAt(pos);
                continue;
            }
            if (secondSource) {
                break;
            }
            source = "";
            sourceLength = source.length();
            segmentLength = 26;
            xorKey = 5;
            secondSource = true;
            pos = -1;
        }
        strings = decoded;
        // packageLabel is static final, so it must be assigned here once the table is filled.
        packageLabel = strings[12];
    }

}
