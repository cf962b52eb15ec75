/*
 * Base for browser-style dockables: a main JPanel with a MiG layout is wrapped in a scroll pane,
 * and addComponents puts the toolbar first. A configuration manager, set through
 * createBrowserViewer, supplies the background colour that createManagers copies into
 * RvTabbedPane. createManagers then calls initVolManagers, which feeds the demolition and clash
 * managers from the active project's items. The static s_bReady flag makes that setup happen at
 * most once across all instances.
 */
package dockingframes;

import app.appstate.RvSelectionManager;
import app.project.RvProject;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.util.Path;

import clash.RvClashManager;

import demolition.RvDemoManager;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import main.MySurvey_Core;

import properties.RvConstraints;

import rv3D.NotNull;

import tuples.Col3f;

import util.browser.RvTabbedPane;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public abstract class DF_Browser extends DF_Background {

  //--- Constantes
  private static boolean s_bReady = false;

  //--- Attributs
  @NotNull  private final JPanel             m_componentMain;
  protected JToolBar         m_toolbar;
  @NotNull protected RvTabbedPane        m_tabbedPane;
  protected boolean               m_isCurrentDialogFocused = false;
  protected RvConfigurationManager    m_paramManager;
  public RvConfigurationManager getParamManager() {
    return m_paramManager;
  }

  @Deprecated
  protected JRadioButton m_btnAlwaysOnTop = null;

  //--- Implicits
  @Override @NotNull  public      JPanel                      component(){ return m_componentMain; }

  //--- Fonctions statiques
  public static boolean isReady() { return s_bReady; }

  //--- METHODES
  @Override @NotNull
  protected final DefaultDockActionSource getDefActionOffers() {
    // A new source is built on each call, hinted to sit left of all actions on the dockable.
    return new DefaultDockActionSource(
      new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT_OF_ALL));
  }

  //--- CONSTRUCTEUR
  public DF_Browser(@NotNull MySurvey_Core core, @NotNull Path placeHolder,
    @NotNull RvConfigurationManager paramManager) {
                      
    // The paramManager argument is not stored here; m_paramManager is assigned in
    // createBrowserViewer, which must run before createManagers reads it.
    super(core, placeHolder);
    m_componentMain = createMainComponent();
    final DefaultDockActionSource actions = getDefActionOffers();
    setActionOffers(actions);
  }

  protected final JPanel createMainComponent() {
    final JPanel comp = new JPanel();
    // Zero insets, one column that grows and fills, and a wrap after each component; the first row
    // keeps its natural height and the second grows.
    RvConstraints.Mig mig = new RvConstraints.Mig(
      "ins 0, wrap 1",
      "[grow, fill]",
      "[][grow,fill]");
    comp.setLayout(mig.construct());
    return comp;

  }

  protected RvTabbedPane createBrowserViewer(@NotNull RvConfigurationManager resourceManager) {

    // A null manager only logs a warning and is still assigned.
    if(resourceManager==null)
      Rvlog.logger.warn("createBrowserViewer missing params!");

    m_paramManager = resourceManager;
    

    return createTabbedPane();
  }

  protected void addComponents() {
    // Clears the content pane and takes the toolbar out of the main panel so calling this again
    // does not add the scroll pane and toolbar twice.
    getContentPane().removeAll();
    component().remove(m_toolbar);

    final JScrollPane scrollPaneDlg = new JScrollPane(component());
    getContentPane().add(scrollPaneDlg);

    // ajout des composants
    component().add(m_toolbar, 0);
  }

  protected JToolBar createToolBar() {
    JToolBar toolbar = new JToolBar(SwingConstants.HORIZONTAL);
    toolbar.setFloatable(false);
    return toolbar;
  }

  // alimente les managers de démolition et de collision avec les items du projet actif
  protected static RvUtil.Result initVolManagers() {
    // Returns SKIP once setup has run for any instance.
    if(isReady())
      return RvUtil.Result.SKIP;

    final RvProject activeProject = RvSelectionManager.getActiveProject();

    // Items are added only when a group structure exists, but the flag is set either way, so later
    // calls skip even if nothing was added.
    if(activeProject.getGroupStructure() != null) {
      activeProject.getGroupStructure().forAllItems( item -> {
        RvDemoManager.getInstance().addFromDE(item);
        RvClashManager.getInstance().addFromDE(item);
      });
    }
    s_bReady = true;
    return RvUtil.Result.SUCCESS;
  }

  public RvUtil.Result createManagers() {

    if(isReady())
      return RvUtil.Result.SKIP;

    // The colour is read only when the key is present; for example, a stored (0, 0.5882353, 0)
    // becomes the float-based Color assigned to the static field that all tabbed panes share.
    if(m_paramManager.containsConfigurationItem("panelBackgroundColor")) {
      Col3f col3f = m_paramManager.get("panelBackgroundColor",
          Col3f.class, new Col3f(0f,0.5882353f,0f));
        RvTabbedPane.s_panelBackgroundColor = new Color(col3f.getX(), col3f.getY(), col3f.getZ());
    }

    return initVolManagers();
  }

  public RvTabbedPane createTabbedPane() {
    return new RvTabbedPane(component());
  }
}
