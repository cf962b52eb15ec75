package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/** Hosts notification entries: a button that pulses while entries are pending, a hover preview and a popup window. */
public class HoverPopupHost extends MessageHost {
    private static final String folderPathLabel, labelText, errorPrefix, emptyText;
    private static final Color highlightColor;
    private static final double slowPulseDelay = .5e9, fastPulseDelay = .2e9;
    private static volatile HoverPopupHost instance;
    private static final int maxFlashCount = 5, retryLimit = 2;
    private static final String iconPath;
    private static final ImageIcon activeIcon, idleIcon;
    public static final Dimension slotSize, bannerSize;
    public  static final int rowHeight = 35;
    private static final int spacing = 3, columnCount = 6;
    static final AtomicInteger idCounter;
    final Map<Integer, MessageEntry> entriesByIndex = new TreeMap<>(Collections.reverseOrder());
    private final AtomicBoolean pulsing = new AtomicBoolean(false);
    final JButton button;
    private final Runnable pulseTask = this::pulseIcon, flashTask = this::flashEntries;
    Dimension screenSize = new Dimension();
    static Dimension preferredSize;
    SearchBox popupWindow = null;
    JPopupMenu popupMenu = null;
    private List<Integer> pendingIds = new ArrayList<>();
    String currentText = "";
    private boolean highlightOn = false, closing = false, initialized = false, dirty = false;
    private int flashCount = 0;
    private static final String[] strings;

    private HoverPopupHost() {
        button = new JButton();
        button.setMaximumSize(slotSize);
        updateIcon();
        button.addActionListener(w -> {
            if (isPulsing()) {
                updateIcon();
            }
            setPulsing(false);
            resetPopup();
        });

        screenSize.setSize(Toolkit.getDefaultToolkit().getScreenSize());
        preferredSize = computeSize();
    }

    /** Adds an entry offering to create each missing folder: the application folder, the project folder and the current project's root */
    public void ensureFolders(AppContext t){
        AppPaths paths = AppPaths.get();
        ProjectRef projectRef = AppContext.current().getProjectRef();
        Path ap = paths.getApplicationPath();
        File root = ap.toFile();
        if(!root.exists()){
            MessageEntry ent = createFromArgs(strings[1] + ap + strings[5], (ActionListener)e -> {
                if(!root.mkdirs()){
                    Log.Logger2.error(strings[9] + ap);
                    String p = LocalizedMessage.format(strings[9]) + "\n" + ap;
                    JOptionPane.showMessageDialog(t.getFrame(), p, strings[9], JOptionPane.WARNING_MESSAGE);
                }
                dismissEntry(((MessageEntry)e.getSource()));
            });
            if(ent instanceof MessagePanel){
                ((MessagePanel)ent).getActionButton().setIcon(IconLoader.load(strings[13], strings[8], 16));
                ((MessagePanel)ent).getActionButton().setText(strings[17]);
                addEntry(ent);
            }
        }
        File project = paths.getProjectPath().toFile();
        if(!root.equals(project) && !project.exists()){
            reportMissingFolder(t, project);
        }
        if(projectRef.getRoot() != null && !projectRef.getRoot().getPath().toFile().exists()){
            reportMissingProjectFolder(t, projectRef);
        }
    }

    /** Adds an entry offering to create the missing root folder of the current project */
    private void reportMissingProjectFolder(AppContext t, ProjectRef projectRef) {
        File file = projectRef.getRoot().getPath().toFile();
        MessageEntry ent = createFromArgs(strings[0]+file.getPath()+strings[6],
                (ActionListener)e -> {
            if(!file.mkdirs()){
                Log.Logger2.error(strings[9] + file.toPath());
                String p = LocalizedMessage.format(strings[9]) + "\n" + file.toPath();
                JOptionPane.showMessageDialog(t.getFrame(), p, strings[14], JOptionPane.WARNING_MESSAGE);
            }
            dismissEntry(((MessageEntry)e.getSource()));
        });
        if(ent instanceof MessagePanel){
            ((MessagePanel)ent).getActionButton().setIcon(IconLoader.load(iconPath, folderPathLabel, 16));
            ((MessagePanel)ent).getActionButton().setText(labelText);
            addEntry(ent);
        }
    }

    /** Performs a similar function as {@code reportMissingProjectFolder} to the project location */
    private void reportMissingFolder(AppContext t, File file) {
        MessageEntry ent = createFromArgs(strings[4]+file.getPath() + strings[6],
                (ActionListener)e -> {
            if(!file.mkdirs()){
                Log.Logger2.error(strings[12] + file.toPath());
                String p = LocalizedMessage.format(strings[9]) + "\n" + file.toPath();
                JOptionPane.showMessageDialog(t.getFrame(), p, strings[3], JOptionPane.WARNING_MESSAGE);
            }
            dismissEntry((MessageEntry)e.getSource());
        });
        if(ent instanceof MessagePanel){
            ((MessagePanel)ent).getActionButton().setIcon(IconLoader.load(iconPath, folderPathLabel, 16));
            ((MessagePanel)ent).getActionButton().setText(labelText);
            addEntry(ent);
        }
    }

    /** Panel size: twelve button widths or a sixth of the screen width, whichever is larger, by a third of the screen height */
    final Dimension computeSize() {
        return new Dimension(Math.max((int)button.getPreferredSize().getWidth()*12, (int)(screenSize.getWidth())/6),
                (int)screenSize.getHeight() / 3);
    }

    private synchronized SearchBox createPopupWindow() {
        return new SearchBox(this);
    }

    /** @return instance of this class */
    public static HoverPopupHost getInstance() {
        if (instance == null) {
            synchronized (HoverPopupHost.class) {
                if (instance == null) {
                    instance = new HoverPopupHost();
                }
            }
        }
        return instance;
    }

    /** @return Component used as button on UI */
    public JButton getButton() {
        return button;
    }

    /** Creates an entry from data with {@code factory} and adds it */
    @Override
    public MessageEntry addFromFactory(PopupEntryFactory factory, Object... data) {
        return addEntry(factory.create(this, data));
    }

    /**
     * Inserts {@code ent} within {@code entriesByIndex}
     * <ul>
     *     <li>If {@code null}, only refreshes the popup</li>
     *     <li>If {@code ent.getId()} is negative, assigns auto-generated ID {@code nextId()}</li>
     *     <li>If map contains entry with same ID, replaces it</li>
     *     <li>Otherwise, inserts new mapping from {@code ent.getId()}</li>
     *     <li>Adds ID to {@code pendingIds} if not already present</li>
     *     <li>Marks the button as "pulsing" (unread indicator)</li>
     * </ul>
     */
    @Override
    public MessageEntry addEntry(MessageEntry ent){
        int debug = DebugFlags.flagOne();
        if(ent != null) {

            if(ent.getId() < 0){
                ent.setId(nextId());
            }
            if(entriesByIndex.containsKey(ent.getId())){
                // prefer overwrite existing entry
                entriesByIndex.replace(ent.getId(), ent);
                if(debug == 0){
                    entriesByIndex.put(ent.getId(), ent);
                }
            } else {
                entriesByIndex.put(ent.getId(), ent);
            }
            if(!pendingIds.contains(ent.getId())) pendingIds.add(ent.getId());
            setPulsing(true);
            updateIcon();
        }
        refreshPopup();
        return ent;
    }

    /**
     * Removes {@code ent} entirely from listed entries
     * @param ent entry to remove
     * @param done if false while a hover preview is open, only the preview is closed
     */
    @Override
    public void removeEntry(MessageEntry ent, boolean done) {
        int debug = DebugFlags.flagOne();
        if(popupMenu != null && !done){
            popupMenu.hide();
            popupMenu = null;
            return;
        } else if(done && popupMenu != null){
            // hide the preview but keep its reference
            popupMenu.hide();
        }
        entriesByIndex.remove(ent.getId());
        if(pendingIds.contains(ent.getId())){
            pendingIds.remove(pendingIds
                    .indexOf(ent.getId()));
        }
        if(entriesByIndex.isEmpty() && !pendingIds.isEmpty()){
            setPulsing(false);
            if(debug != 0) {
                refreshPopup();
                return;
            }
        }
        if(entriesByIndex.isEmpty()){
            pendingIds.clear();
            setPulsing(false);
        }
        refreshPopup();
    }

    /**
     * Removes {@code ent} from index; if a hover preview is open, only closes the preview
     * @param ent entry to dismiss
     */
    @Override
    public void dismissEntry(MessageEntry ent){
        int debug = DebugFlags.flagOne();
        if(popupMenu != null){
            popupMenu.hide();
            popupMenu = null;
            return;
        }
        entriesByIndex.remove(ent.getId());
        if(pendingIds.contains(ent.getId())){
            pendingIds.remove(pendingIds
                    .indexOf(ent.getId()));
        }
        if(entriesByIndex.isEmpty() && !pendingIds.isEmpty()){
            setPulsing(false);
            if(debug != 0) {
                refreshPopup();
                return;
            }
        }
        if(entriesByIndex.isEmpty()){
            pendingIds.clear();
            setPulsing(false);
        }
        refreshPopup();
    }

    /**
     * calls {@code populate} using the {@code currentText} of this listener
     */
    @Override
    public void refreshPopup(){
        if(popupWindow != null) popupWindow.populate(currentText);
    }

    /**
     * Looks up the entry with id {@code index}; the result is discarded
     * @param index id of the entry to look up
     */
    public void fetchEntry(int index){
        entriesByIndex.get(index);
    }

    /**
     * Adds a {@code PressActivateListener} bound to this host
     * @param c component to watch
     */
    public void addClickListener(ClickableComponent c){
        if(c != null)
            c.addMouseListener(new PressActivateListener(this));
    }

    /**
     * Adds a selection listener to each panel that hides the popup window on a mouse press
     * @param comps collection of components to watch
     */
    public void bindItems(Iterable<BaseViewPanel> comps){
        int debug = DebugFlags.flagTwo();
        SelectionListener l = event -> {
            if(event.getKey() == ViewEventType.EVT_TYPE_MOUSE_PRESSED){
                hidePopup();
            }
        };
        for(BaseViewPanel panel : comps){
            panel.addSelectionListener(l);
        }
    }

    /**
     *  Sets the current popupWindow to null (thus removing it) and hides its popupMenu
     */
    public synchronized void hidePopup() {
        if(popupWindow != null) {
            if (popupWindow.popupMenu.isVisible())
                popupWindow.popupMenu.setVisible(false);
        }
        popupWindow = null;
    }

    /**
     * If popupWindow is not set (null) then a new one is created and its popupMenu is shown
     */
    public synchronized void showPopup() {
        if(popupWindow == null){
            popupWindow = createPopupWindow();
        }
        if (!popupWindow.popupMenu.isVisible())
            popupWindow.popupMenu.setVisible(true);
    }

    /**
     * Closes the popupWindow if one is set; otherwise hides the hover preview and creates a new popupWindow
     */
    private synchronized void resetPopup() {
        int debug = DebugFlags.flagTwo();
        if(popupWindow != null){
            hidePopup();
            if(debug == 0) return;
        }
        if(popupMenu != null){
            popupMenu.hide();
            popupMenu = null;
        }
        popupWindow = createPopupWindow();
    }

    /** @return The next number in the IDs sequence*/
    private static int nextId() {
        return idCounter.getAndIncrement();
    }

    /**
     * @param ent The {@link MessageEntry listener} to base actions on
     * @return an {@code ActionListener} dismissing {@code ent}
     */
    @Override
    public ActionListener createListener(MessageEntry ent){
        return w -> dismissEntry(ent);
    }

    /**
     * Displays a preview of {@code entry} as a floating overlay above the icon
     * @param entry entry to preview
     */
    @Override
    public void showHoverPreview(MessageEntry entry){
        // if a search menu is open, ignore hover
        if(popupWindow != null){
            return;
        }
        // remove any existing popupMenu
        if(popupMenu != null) {
            JPopupMenu buf = popupMenu;
            popupMenu = null;
            SwingUtilities.invokeLater(() -> buf.setVisible(false));
        }
        AppContext t = AppContext.current();
        if(t == null){
            // quiet fail
            return;
        }

        JFrame f = t.getFrame();
        if(f == null || !f.isVisible()){
            return;
        }
        DisplayMode.HOVER.setWidth((int)getPanelSize().getWidth());
        Component c = entry.createComponent(DisplayMode.HOVER);

        int width = (int)preferredSize.getWidth();

        Dimension compSize = c.getPreferredSize();
        button.getPreferredSize();

        Box comp = Box.createVerticalBox();

        comp.add(c);

        comp.setMinimumSize(new Dimension(width, 15));
        comp.setMaximumSize(new Dimension(width, 200));
        compSize = comp.getPreferredSize();
        comp.setPreferredSize(new Dimension(width, (int) compSize.getHeight()));

        // displays directly above icon
        int x = button.getWidth()-width;
        int y = -(int)compSize.getHeight();

        popupMenu = new OwnerPopupMenu(this);
        popupMenu.add(comp);

        SwingUtilities.invokeLater(() -> {popupMenu.show(button, x, y);} );
    }

    /**
     * If the button is not pulsing, sets its icon to {@code idleIcon}, repaints and revalidates it
     * <p> Otherwise, {@code activeIcon} is set as the icon and, if no {@code pulseTask} is scheduled, one is scheduled
     * <p> Additionally, this call repaints and revalidates the GUI component
     */
    private void updateIcon() {
        int debug = DebugFlags.flagTwo();
        if (!isPulsing()) {
            button.setIcon(idleIcon);
            if (debug == 0) {
                button.repaint();
                button.revalidate();
                return;
            }
        }
        button.setIcon(activeIcon);
        if (Scheduler.get(pulseTask) == null) {
            Scheduler.schedule(pulseTask, (long) (slowPulseDelay), 0);
        }
        button.repaint();
        button.revalidate();
    }

    /**
     * If pulsing is active, sets icon to {@code activeIcon} if {@code idleIcon} is active, and sets {@code idleIcon} otherwise
     * If pulsing is still active after this check, reschedules itself with a delay
     */
    private void pulseIcon() {
        int debug = DebugFlags.flagTwo();
        if(isPulsing() && button.getIcon() == idleIcon) {
            button.setIcon(activeIcon);
            if(debug != 0) button.setIcon(idleIcon);
        } else button.setIcon(idleIcon);
        if(isPulsing()) Scheduler.schedule(pulseTask, (long) (slowPulseDelay), 0);
    }

    /**
     * Toggles the highlight of each pending entry's list component and reschedules itself up to {@code maxFlashCount} times;
     * afterwards clears the highlights and the pending ids
     */
    private void flashEntries(){
        int debug = DebugFlags.flagTwo();
        List<Integer> copy = new CopyOnWriteArrayList<>(pendingIds);
        for(int id : copy){
            if(entriesByIndex.get(id) == null){
                return;
            }
            // list-mode component of the entry with this ID
            Component c = entriesByIndex.get(id).createComponent(DisplayMode.LIST);
            if(!copy.isEmpty()) {
                highlightComponent(c);
            }
        }
        highlightOn = !highlightOn;
        // keep flashing while ids are pending, up to the max count
        if(!pendingIds.isEmpty() && flashCount <= maxFlashCount){
            Scheduler.schedule(flashTask, (long)(fastPulseDelay), 0);
            flashCount++;
            if(debug == 0) {
                return;
            }
        }
        for(int id : copy){
            Component c = entriesByIndex.get(id).createComponent(DisplayMode.LIST);
            if(c instanceof JPanel){
                ((JPanel) c).setBackground(null);
            }
        }
        pendingIds.clear();
        flashCount = 0;
    }

    /**
     * Sets an element's background using {@code highlightColor} if {@code highlightOn} is false
     * <p> Sets background to null otherwise
     * In effect, flashes elements at the rate of {@code flashTask}
     */
    private void highlightComponent(Component c){
        int debug = DebugFlags.flagTwo();
        if(!highlightOn) {
            if(!(c instanceof JPanel)){
                return;
            } else {
                ((JPanel) c).setBackground(highlightColor);
                c.revalidate();
                c.repaint();
            }
            if(debug == 0) return;
        }
        if(c instanceof JPanel){
            ((JPanel) c).setBackground(null);
            c.revalidate();
            c.repaint();
        }

    }

    /** @return whether the button icon is highlighted/animated */
    private boolean isPulsing() {
        return pulsing.get();
    }

    /** Marks the button icon as highlighted/animated and updates rendering */
    private void setPulsing(boolean pulse) {
        pulsing.set(pulse);
        updateIcon();
    }

    // Entry factory functions

    /**
     * Uses passed arguments in {@code args} to construct a new entry with the first matching {@code ButtonType}
     * @param args Arguments needed to create a new entry and GUI component
     * @return newly created entry or null
     */
    @Override
    public @Nullable MessageEntry createFromArgs(Object... args){
        int debug = DebugFlags.flagOne();
        if(args.length != 0) {
            for (ButtonType type : ButtonType.values()) {
                if (type.matches(args)) {
                    return type.create(this, args);
                }
            }
        }
        Log.Logger2.error(strings[15]);
        return null;
    }

    /** Creates a entry representing a item from the request and the filesystem entry associated with it */
    @Override
    public MessageEntry createFromRequest(Request r, FileItem f) {
        return ActionItemFactory.create(AppContext.current(), r, f);
    }

    /** Creates a base panel to display strings and buttons to */
    @Override
    public @NotNull MessageEntry createButtonEntry(String buttonIconPath, String text, String buttonCaption, ActionListener listener) {
        MessagePanel panel = new MessagePanel(this);
        panel.setTitle(text);
        panel.setLabel(buttonIconPath);
        panel.setButtonText(buttonCaption);
        panel.addActionListener(listener);
        return panel;
    }

    /**
     * Adds a new entry built from the passed arguments and refreshes the GUI
     * @param args Arguments needed to create a new entry and component
     * @return The newly created entry
     */
    @Override
    public MessageEntry addFromArgs(Object... args){
        return addEntry(createFromArgs(args));
    }

    /**
     * Creates a new entry from passed arguments, sets its id to that of the entry to be replaced and adds it
     * @param toReplace the entry to replace
     * @param args arguments to pass for the new entry
     * @return the newly added entry
     */
    @Override
    public MessageEntry addReplacing(MessageEntry toReplace, Object... args){
        MessageEntry ent = createFromArgs(args);
        ent.setId(toReplace.getId());
        return addEntry(ent);
    }

    /**
     * Gives {@code replacement} the id of {@code target} and adds it, replacing the entry stored under that id
     * @param target entry to overwrite
     * @param replacement entry to replace it with
     * @return newly added entry
     */
    @Override
    public MessageEntry replaceEntry(MessageEntry target, MessageEntry replacement){
        replacement.setId(target.getId());
        return addEntry(replacement);
    }

    /**
     * @return the preferred size of the GUI component the entry is placed in
     */
    @Override
    public Dimension getPanelSize() {
        return preferredSize;
    }

    /**
     * Adds an entry for the text of {@code source} and optionally shows a preview of it
     * @param source item to create an entry for
     * @param show whether to show a preview or not
     */
    public static void addStringEntry(@NotNull LocalizedMessage source, boolean show){
        HoverPopupHost h = getInstance();
        MessageEntry p = h.addFromArgs(source.toString());
        if(show) h.showHoverPreview(p);
    }

    static {
        // decodes the string table; the second chunk uses another key
        String[] lookup = new String[18];
        int count = 0;
        String s = "";
        int l = s.length();
        char tok = '3';
        int sample = -1;
        int key = 91;
        boolean lastChunk = false;
        while (true) {
            char[] ch = s.substring(++sample, sample + tok).toCharArray();
            int is = 0;
            do {
                int gi;
                switch (is % 7) {
                    case 0: { gi = 53; break; }
                    case 1: { gi = 'S'; break; }
                    case 2: { gi = 0x35; break; }
                    case 3: { gi = 97; break; }
                    case 4: { gi = 0x04; break; }
                    case 5: { gi = 0x4c; break; }
                    default: { gi = 70; break; }
                }
                ch[is] = (char) (ch[is] ^ (key ^ gi));
                is++;
            } while (is < ch.length);
            lookup[count++] = new String(ch).intern();
            if ((sample += tok) < l) {
                tok = s.charAt(sample);
                continue;
            }
            if (lastChunk) {
                break;
            }
            s = "";
            l = s.length();
            tok = '\u0013';
            sample = -1;
            key = 14;
            lastChunk = true;
        }
        strings = lookup;
        emptyText = strings[6];
        labelText = strings[11];
        folderPathLabel = strings[10];
        iconPath = strings[2];
        errorPrefix = strings[9];
        highlightColor = new Color(159, 204, 255);
        instance = null;
        activeIcon = IconLoader.load(strings[2], strings[7], 32);
        idleIcon = IconLoader.load(strings[2], strings[16], 32);
        slotSize = new Dimension(40, Integer.MAX_VALUE);
        bannerSize = new Dimension(Integer.MAX_VALUE, 250);
        idCounter = new AtomicInteger(0);
    }

}
