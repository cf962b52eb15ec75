/*
 * Abstract base for the application's docking windows, holding the core and a placeholder path and
 * showing or hiding itself through the main frontend. createMenuItem builds a checkbox item that
 * toggles the dockable. Its checked state, enablement, text, icon, tooltip and visibility are
 * recomputed from overridable hooks each time the menu's popup is about to open. Subclasses supply
 * component() and getIconPathRel(), and the title and menu icons are loaded from that one path at
 * sizes 18 and 24. WithPanel adds a panel() accessor and a screenshot helper for panel-backed
 * dockables.
 */
package dockingframes;

import bibliothek.gui.dock.DefaultDockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.util.Path;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import main.MySurveyAppState;
import main.MySurvey_Core;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvIconHelper;

import view.gen.RvPanel;

/**
 * Base des dockables de l'application.
 */
public abstract class DF_Background extends DefaultDockable {

    //--- Constantes
    public final static String ICON_FOLDER_DOCK_TITLE = "icons/titlebars/s18/";

    //--- Attributs
    @Deprecated protected Path            m_placeholder;

    //--- Implicits
    @Nullable protected final MySurvey_Core m_core;
    public final static int DEF_ICON_TITLE_SIZE = 18;
    public final static int DEF_ICON_MENU_SIZE = 24;
    /**
     * Both getters rely on the constructor's non-null check of the core.
     */
    @NotNull  public final    MySurveyAppState getAppState() { return m_core.appState(); }
    @NotNull   public final    MySurvey_Core    getCore() { return m_core; }

    public abstract Component component();
    
    //METHODES
    @Nullable
    protected DefaultDockActionSource getDefActionOffers() {
      return null;
    }

    protected DF_Background(MySurvey_Core msCore, Path placeHolder) {
        // A null core fails here with a NullPointerException carrying this message.
        m_core = Objects.requireNonNull(msCore,"DF_Background requires Core.");
        m_placeholder = placeHolder;
    }

    public Path getPlaceholder(){ return m_placeholder; }

    public void bringToFront(){
        getController().setFocusedDockable(this, true);
    }

  //--- ACTIONS METHODS
    public void doClose() { getCore().getMainFrontend().hide(this); }

    // met le dockable au premier plan s'il est déjà placé, sinon l'affiche
    public void doShow() {
        if(getDockParent()!=null) getDockParent().setFrontDockable(this);
        else getCore().getMainFrontend().show(this);
    }

    //--- FONCTIONS
    protected void addActionClose( final @NotNull DefaultDockActionSource actions) {
        SimpleButtonAction button = new SimpleButtonAction();
        button.setText(Translation.getString("DF_3DView.ttc.1"));
        button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "close", 18));
        button.addActionListener( e -> doClose() );
        actions.add(button);
    }

    /**
     * Etat du bouton dans le menu d'affichage de la vue
     */
    public boolean isMenuChecked() { return isDockableShowing(); }

    /***********************************************************
     * 
     *  Intitulé dans le menu de l'application
     * 
     ***********************************************************/
    public String getMenuText() { return getTitleText(); }

    /***********************************************************
     * 
     *  Icone dans le menu de l'application
     * 
     ***********************************************************/
    public Icon getMenuIcon() { return defineMenuIcon(); }

    /***********************************************************
     * 
     *  Bouton dans le menu de l'application
     * 
     ***********************************************************/
    public boolean createMenuItem(final @Nullable JMenu menu) {
        // With a null menu, nothing is added and false is returned.
        if(menu==null) return false;
        JCheckBoxMenuItem menuItem= new JCheckBoxMenuItem(getTitleText(), getTitleIcon());
        // Initial check state comes from having a dock parent; the popup listener replaces it with
        // isMenuChecked before each display.
        menuItem.setSelected(getDockParent()!=null);
        menuItem.addActionListener( e -> {
            // Clicking closes a showing dockable and shows a hidden one.
            if(isDockableShowing()) doClose();
            else doShow();
        });
        final JPopupMenu menuPopup = menu.getPopupMenu();
        // One listener per created item is attached to the menu's shared popup, so every item
        // refreshes itself each time the menu opens.
        menuPopup.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                menuItem.setSelected(isMenuChecked());
                menuItem.setEnabled(isMenuEnabled());
                menuItem.setText(getMenuText());
                menuItem.setIcon(getMenuIcon());
                menuItem.setToolTipText(getMenuTooltipText());
                menuItem.setVisible(isMenuVisible());
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            @Override public void popupMenuCanceled(PopupMenuEvent e) {}
        });
        menu.add(menuItem);
        return true;
    }

    protected boolean isFront() {
        // Requires a dock parent, since getDockParent() is dereferenced directly.
        if(getDockParent().getFrontDockable() == this)
            return true;
        return false;
    }

    /***********************************************************
     * 
     *  Tooltip dans le menu de l'application
     * 
     ***********************************************************/
    protected String  getMenuTooltipText() { return getTitleText(); }
    protected boolean isMenuEnabled()      { return true; }
    protected boolean isMenuVisible()      { return true; }

    /**
     * Default sizes equal DEF_ICON_TITLE_SIZE and DEF_ICON_MENU_SIZE; subclasses may override
     * them.
     */
    public          int          getIconTitleSize() { return 18; }
    public          int          getIconMenuSize() { return 24; }

    public final ImageIcon defineTitleIcon() {
        return RvIconHelper.setImageIcon(getIconPathRel(), getIconTitleSize());
    }

    public final ImageIcon defineMenuIcon() {
        return RvIconHelper.setImageIcon(getIconPathRel(), getIconMenuSize());
    }

    /**
     * May return null; the icon helper receives whatever is returned.
     */
    @Nullable abstract protected java.nio.file.Path getIconPathRel();

    protected final void updateTitleIcon() {
        ImageIcon icon = defineTitleIcon();
        // The title icon is replaced only when the icon loads, so a failed load keeps the previous
        // one.
        if( icon != null ) setTitleIcon(icon);
    }

    public void updateTitleText() { setTitleText(getTitleText()); }


    /**
     * Sous types
     */
    protected static abstract class WithPanel extends DF_Background {

        protected WithPanel(MySurvey_Core msCore, Path placeHolder) {
            super(msCore, placeHolder);
        }

        public abstract RvPanel panel();

        /***********************************************************
         * 
         *  Screenshot
         * 
         ***********************************************************/
        protected void screenShot(final ActionEvent _e) {
            // Captures whatever panel() returns at the time of the call.
            getAppState().makeScreenshotPanel(panel());
        }
    }
}
