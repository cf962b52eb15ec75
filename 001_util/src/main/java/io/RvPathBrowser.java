/*
 * Swing component that lets the user edit a path in a text field, pick one with a JavaFX chooser,
 * or drop a file onto it, and every route ends in setHyper. setHyper keeps the field text, the
 * current HyperPath and its hint in step. It sends a PathChangeEvent to registered ChangeListeners
 * when the value changes and turns the titled border red when the path is not valid. The m_bBusy
 * flag stops the text listener and setHyper from feeding each other. Static helpers store
 * last-used paths per key in user preferences, with a shared LAST entry as the fallback.
 */
package io;

import app.project.RvProjectManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.stage.FileChooser;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import rv3D.NotNull;

import util.HyperPath;
import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.FileDrop;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class RvPathBrowser
    extends Box
    implements IRvTextComponent
{
    private static final long serialVersionUID = 7274601050311952633L;
    public final JTextField      m_textField;
    public final JButton         m_btnBrowse;
    final EventListenerList m_listeners;

    /**
     * Current value. It starts empty and setHyper ignores null, so it is never null; its hint is
     * reused when typed or accepted text is parsed.
     */
    @NotNull private transient HyperPath m_hyperPath = new HyperPath();
    
    /**
     * Preferences node shared by all instances; under LAST it holds the directory most recently
     * saved under any key.
     */
    private static final Preferences s_prefs = Preferences.userNodeForPackage(RvPathBrowser.class);

    private final static String LAST = "LAST";




    /**
     * Looks up the path saved under key. If there is none, it falls back to the LAST directory,
     * and if that is missing too, to the current project's DE folder.
     */
    public static HyperPath getPathPreference(final String key) {
        final String def = s_prefs.get(LAST, RvProjectManager.getCurrent().getDeFolder());
        final String s = s_prefs.get(key, def);
        return new HyperPath(s , Path.class);
    }

    /**
     * Stores value under key and records its directory as LAST. A directory is stored as is, and a
     * file gives its parent, so /data/a.txt sets LAST to /data. A path with no name elements is
     * only logged, and nothing is stored.
     */
    public static void savePathPreference(final String key , final Path value) {

        if (value.toFile().isDirectory()) {
            s_prefs.put(LAST, value .toString());
        } else if (value.getNameCount() <= 0) {
            Rvlog.debugf("Path seems invalid to be saved {0} for key {1}", value .toString() , key);
            return;
        } else {
            s_prefs.put(LAST, value.getParent().toString());
        }
        s_prefs.put(key, value.toString());
    }

    public Class<?> getHint() {
        return m_hyperPath.getHint();
    }
    /**
     * Set while setHyper writes the field text or onChangeText applies it. A text-change
     * notification raised by that write then returns early instead of recursing.
     */
    private final AtomicBoolean m_bBusy = new AtomicBoolean(false);

    private String m_sTitleBorder;
    private transient FileDrop m_dropListener;
    int m_iSelectionMode = 2;


    public void setSelectionMode(final int iSelectionMode) {
        m_iSelectionMode = iSelectionMode;

    }

    @Override
    public void setEnabled(final boolean bEnabled) {
        super.setEnabled(bEnabled);
        m_textField.setEnabled(bEnabled);
        m_btnBrowse.setEnabled(bEnabled);
    }
    
    /**
     * Uses an empty border title, OPEN_ONE mode and no extension filters; folder switches browsing
     * to the directory chooser.
     */
    public RvPathBrowser(HyperPath pathStart, String tooltip, Boolean folder) {
        this("", pathStart, tooltip, IFileChooser.SelectMode.OPEN_ONE, null, folder);
    }
    
    /**
     * Same defaults, browsing for files rather than directories.
     */
    public RvPathBrowser(HyperPath pathStart , String tooltip) {
        this("", pathStart, tooltip, IFileChooser.SelectMode.OPEN_ONE, null, false);
    }
    /**
     * Uses "..." as the browse button label.
     */
    public RvPathBrowser(String titleBorder , HyperPath pathStart ,
                         String tooltip , IFileChooser.SelectMode fileMode ,
                         List<FileChooser.ExtensionFilter> vFilters, Boolean folder)
    {
        this(titleBorder , pathStart , tooltip , "..." , fileMode , vFilters, folder);
    }



    public RvPathBrowser(final String titleBorder , final HyperPath pathStart ,
                         final String translatedTooltip ,
                         final String strButton ,
                         final IFileChooser.SelectMode fileMode ,
                         final List<FileChooser.ExtensionFilter> vFilters, Boolean folder)
    {
        super(BoxLayout.LINE_AXIS);

        m_sTitleBorder = titleBorder;

        m_textField = new JTextField();

        m_btnBrowse = new JButton(strButton);

        m_listeners = new EventListenerList();

        m_textField.setToolTipText(translatedTooltip);


        add(m_textField);
        add(m_btnBrowse);

        // Every change to the field text, including dropped files, is routed through onChangeText.
        RvUtilComponent.addChangeListener(m_textField , this::onChangeText);

        // The chooser mode, filters and folder flag are captured here once and used for every
        // browse click.
        m_btnBrowse.addActionListener(e -> browse(fileMode, vFilters, folder));

        setBorderColor(Color.gray);

        // Caps only the height, so BoxLayout can stretch the field horizontally but not
        // vertically.
        m_textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 35));
        // Registers the box as a drop target with a blue titled border, and manageDroppedFile as
        // the handler.
        m_dropListener = new FileDrop(this, RvUtilComponent.createTitledColorBorder(Color.BLUE, m_sTitleBorder), true,
                this::manageDroppedFile);
        
        // Applied last, once the field and border exist. No ChangeListener can be registered yet,
        // so no one is notified. A null pathStart leaves the field empty.
        setHyper(pathStart) ;
    }


    /**
     * Change event carrying both the previous and the new HyperPath; setHyper builds it before it
     * replaces the current value.
     */
    public static class PathChangeEvent
        extends ChangeEvent
    {
        private static final long serialVersionUID = 6335272121504158369L;
        public final HyperPath newValue;
        public final HyperPath oldValue ;
        public PathChangeEvent(final Object source , final HyperPath hyperOld ,
                               final HyperPath hyperNew)
        {
            super(source);
            this.newValue = hyperNew;
            this.oldValue = hyperOld;

        }
    }

    /**
     * Uses only the first dropped file, and only if it exists. Setting the text lets onChangeText
     * turn it into the current path.
     */
    private void manageDroppedFile(final File[] files) {
        if (files.length <= 0)
            return;
        final File file = files[0];
        if (!file.exists())
            return;

        final String filename = file.getAbsolutePath();

        m_textField.setText(filename);
    }


    /**
     * Sets the field tooltip from the translation's tooltip, and the button tooltip from the key
     * extended with .browse.tooltip. A missing or empty translation leaves that tooltip as it was.
     */
    public void setToolTip(final RvTranslation tr) {
        final RvTranslation trTooltip = tr.getTooltip();
        if (!RvUtil.isNullOrEmpty(trTooltip, true))
            m_textField.setToolTipText(trTooltip.toString());

        final RvTranslation trActionTooltip = tr.appendKey(".browse.tooltip");
        if (!RvUtil.isNullOrEmpty(trActionTooltip, true))
            m_btnBrowse.setToolTipText(trActionTooltip.toString());
    }


    /**
     * Parses the field text with the current hint and applies it, unless setHyper is itself
     * writing the text at that moment.
     */
    private void onChangeText(final ChangeEvent e) {
        final JTextField tf = (JTextField) e.getSource();
        if (tf == null)
            return;
        final String text = tf.getText();

        final HyperPath hyper = new HyperPath(text , getHint() , false);
        if (m_bBusy.get())
            return;
        m_bBusy.set(true);
        setHyper(hyper);
        m_bBusy.set(false);

    }

    /**
     * An empty path counts as valid, so a blank field keeps a gray border. A value without a URI
     * is invalid, a file-system path must exist, and any other URI is accepted without a check.
     */
    private boolean isValidPath() {
        if (RvUtil.isNullOrEmpty(m_hyperPath)) { return true; }

        final URI uri = m_hyperPath.getURI(false);
        if (uri != null) {
            if (m_hyperPath.isPath()) {
                return m_hyperPath.fileExists();
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Focus listeners are forwarded to the text field, since that is the child that receives
     * focus.
     */
    @Override
    public synchronized void addFocusListener(final FocusListener l) {
        m_textField.addFocusListener(l);
    }

    @Override
    public synchronized void removeFocusListener(final FocusListener l) {
        m_textField.removeFocusListener(l);
    }

    /**
     * Adds a ChangeListener notified when the path changes.
     */
    public void addChangeListener(final ChangeListener l) {
        m_listeners.add(ChangeListener.class , l);
    }

    /**
     * Removes a ChangeListener.
     */
    public void removeChangeListener(final ChangeListener l) {
        m_listeners.remove(ChangeListener.class , l);
    }


    /**
     * The chooser starts in the current path's directory, or in its parent when the path names a
     * file, or with no start folder when there is no path. If the dialog is cancelled, path keeps
     * the current value, and setPath simply applies it again.
     */
    private void browse(final IFileChooser.SelectMode fileMode , 
                        final List<FileChooser.ExtensionFilter> vFilters, Boolean folder) {
        Path path = m_hyperPath.getPath() ;
        File startPath = path!=null ? path.toFile() : null ;
         if(startPath!=null) startPath = startPath.isDirectory()?startPath:startPath.getParentFile();
        if(folder) {
            File result = JFXFileChooser.showDirectoryChooser(fileMode, startPath, null );
            if(result != null) {
                path = result.toPath();
            }
        } else {
            final IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(fileMode , startPath ,
                                                                              vFilters);
            if (result.getFile() != null) path = result.getFile().toPath();
        } 
        if(path!=null) setPath(path);

    }



    /**
     * Sets the path and notifies the change listeners if it changed.
     *
     * @param hyper
     */
    public void setHyper(final HyperPath hyper) {
        // Null is ignored and the current value stays unchanged.
        if (hyper == null) { return; }

        final String text = hyper.toString();

        // Skipped when onChangeText is already applying the field's own text, and when the text
        // already matches.
        if (!m_bBusy.get() && 
                  !text.equals(m_textField.getText())) {
            m_bBusy.set(true);
            m_textField.setText(text);
            m_bBusy.set(false);
        }
        // A value without a hint inherits the current hint. Otherwise the current value takes the
        // new hint first, so the old value carried by the event shows it as well.
        final Class<?> clsHint = hyper.getHint();
        if (clsHint == null) {
            hyper.setHint(getHint());
        } else {
            m_hyperPath.setHint(clsHint);
        }

        // Listeners are called only on a real change, after m_hyperPath has been replaced, so a
        // listener reading this component sees the new value.
        if (!hyper.equals(m_hyperPath)) {
            final ChangeEvent e = new PathChangeEvent(this , m_hyperPath , hyper);
            m_hyperPath = hyper;
            for (final ChangeListener l : m_listeners.getListeners(ChangeListener.class)) {
                l.stateChanged(e);
            }
        }
        // The border is recomputed on every call, even when nothing changed.
        setBorderColor(isValidPath() ? Color.gray : Color.red);
    }

    public void setPath(Path path) {
        setHyper(new HyperPath(path));
    }
    /**
     * Sets the border color.
     *
     * @param color
     */
    public void setBorderColor(final Color color) {
        setBorder(RvUtilComponent.createTitledColorBorder(color , m_sTitleBorder));
    }
    public String getText() {
        return m_textField.getText();
    }

    /**
     * @see IRvTextComponent#get()
     */
    @Override
    public String get() {
        return getText();
    }


    /**
     * @see IRvTextComponent#accept(java.lang.String)
     */
    @Override
    public void accept(final String text) {
        // Parses text with the current hint; setHyper then also updates the field.
        setHyper(new HyperPath(text, getHint()));
    }

    /**
     * Read-only mode also disables the browse button.
     */
    public void setEditable(boolean bEditable) {
        m_textField.setEditable(bEditable);
        m_btnBrowse.setEnabled(bEditable);
    }

}
