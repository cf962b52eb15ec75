/*
 * Builds a key plan, a small orthographic top view of a site level placed inside a parent panel,
 * with a bar of four buttons above it. The constructor creates the ortho panel, connects it to the
 * app state, loads the given node, names it after the parent and registers it, then lays out the
 * buttons; an exception anywhere in that setup is logged and leaves a partly built panel. Most
 * public methods forward to the ortho panel. Button clicks reach actionPerformed through their
 * action commands and iconify the key plan, step its size, fit the camera to the map, or center it
 * on the locator used by the parent's point of view.
 */
package view.keyplan;

import app.appstate.RvAppState;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JPanel;

import pov.RvPov;

import rv3D.NotNull;

import tuples.Points;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.graphics.RvDisplayManagerTopView2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCursorManager;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;

public class RvPanelKeyPlan extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;
    private RvPanel m_parent;
    private JPanel thispanel;
    /**
     * The ortho view that draws the site level; it is created before the try block in the
     * constructor, so it is set even when later setup fails.
     */
    protected final RvPanelOrtho m_siteLevelPanel;
    /**
     * Size in pixels passed to each menu button.
     */
    private int m_buttonSize = 32;
    private int minimapsize_Min = 200; // used for "dynamic" minimap
    private int minimapsize_Max = 400; // idem
    /**
     * Current side length of the key plan in pixels, sent to the parent as both width and height.
     */
    private int minimapsize=minimapsize_Min;
    private int minimapsize_Increment=100;
    /**
     * Step added to minimapsize on each size click; its sign flips when the size reaches the Min
     * or Max bound.
     */
    private int minimapsize_CurrentIncrement=minimapsize_Increment; // expected to be 100 or -100

    public @NotNull RvPanelOrtho siteLevelPanel () {
        return m_siteLevelPanel;
    }

    public void setWithBackButton(boolean val)
    {
      m_siteLevelPanel.setWithBackButton(val);      
    }

    public void setAllowTranslate(boolean val)
    {
      m_siteLevelPanel.setAllowTranslate(val);      
    }

    /**
     * Scales both bounds by the locator display size before forwarding, e.g. atLeast 2 and atMost
     * 5 with a display size of 10 ask the ortho panel to fit between 20 and 50.
     */
    public void setCenterPositionAndFit(final Points.Point3d center, final IRvProject centerRefProject, final float atLeast, final float atMost) {
      if (m_siteLevelPanel==null)
        return;
      final RvDisplayManagerTopView2D displayManager = m_siteLevelPanel.getDisplayManager();
      final float size = displayManager.getLocatorPositionDisplaySize();
      m_siteLevelPanel.setCenterPositionAndFit(center,centerRefProject, atLeast * size, atMost * size);
    }

    public void setParentPanel(RvPanel panel)
    {
      m_siteLevelPanel.setParentPanel(panel);
    }

    public RvPanel parentPanel()
    {
      return m_siteLevelPanel.parentPanel();
    }

    public RvSiteStructureNode siteStructureNode()
    {
      return m_siteLevelPanel.siteStructureNode();
    }

    public double getCurrentScale()
    {
      return m_siteLevelPanel.getCurrentScale();
    }

    public void setSiteLevel_DUM(RvSiteStructureNode siteStructureNode)
    {
      m_siteLevelPanel.setSiteLevel_DUM(siteStructureNode);
    }

    public void applySiteLevel(RvSiteStructureNode siteStructureNode)
    {
        // Does nothing until the parent has been set.
        if (m_siteLevelPanel!=null && m_parent!=null)
        {
          // The result of the before-action decides the threading below: only Boolean.FALSE moves
          // the processing to a new single-thread executor, and any other result, including null,
          // runs it on the calling thread.
          Object ret = m_parent.getAppState().performBeforeAction(RvAppState.OperationType.APPLY_NODE_IN_SITE_LEVEL_COMPONENT, siteStructureNode);
          // The manager carries the panel and the node under the keys PANEL and NODE to the app
          // state's handler.
          RvConfigurationManager mgr = new RvConfigurationManager();
          mgr.setConfigurationItem("PANEL", m_siteLevelPanel);
          mgr.setConfigurationItem("NODE", siteStructureNode);
          
          // runs in a separate thread when the before-action returned false
          if (ret==Boolean.FALSE)
              Executors.newSingleThreadExecutor().submit(()->{m_parent.getAppState().processChangeInApplication(RvAppState.OperationType.APPLY_NODE_IN_SITE_LEVEL_COMPONENT, mgr);});
          else
              m_parent.getAppState().processChangeInApplication(RvAppState.OperationType.APPLY_NODE_IN_SITE_LEVEL_COMPONENT, mgr);
        }
    }


    public RvPanelKeyPlan(RvAppState appState, RvSiteStructureNode node, RvPanel parent) {
      super();
      // AUTOMATIC content mode with an empty name.
      m_siteLevelPanel = new RvPanelOrtho (appState, RvAppState.PanelContentMode.AUTOMATIC,"");
      try
      {
        //nb, no key plan since it is the key plan here!
        appState.addDEItemListener(m_siteLevelPanel);
        // The canvas is connected to the application before the site level is applied to it.
        m_siteLevelPanel.canvas().plugMeToApp();
        m_siteLevelPanel.applySiteLevel(node, null, null);
        // Without a parent, both key and name use the literal text "null", e.g. the key becomes
        // KEYPLAN_null.
        String parentKey=parent!=null?parent.customKey():"null";
        String parentName=parent!=null?parent.customName():"null";
        m_siteLevelPanel.setCustomKey("KEYPLAN_"+parentKey);
        m_siteLevelPanel.setCustomName("KEYPLAN "+parentName);
        m_siteLevelPanel.setShown(true);
        // Registration comes after the key and name are set, so the app state sees the final
        // identifiers.
        appState.registerPanel(m_siteLevelPanel);

        // m_parent is assigned only after the panel setup calls; if one of them throws, it stays
        // null, which applySiteLevel and the button hover handlers check.
        m_parent = parent;

        thispanel = this;


        Font fnt = new Font("Serif", Font.PLAIN, 3);

        setLayout(new BorderLayout());

        // The top bar holds iconify and resize on its left side and fit and center on its right
        // side.
        JPanel menuBar = new JPanel();
        menuBar.setLayout(new BorderLayout(0, 0));

        JPanel menuBarLeft = new JPanel();
        menuBarLeft.setLayout(new FlowLayout(FlowLayout.LEFT,5,2));
        menuBar.add(menuBarLeft, BorderLayout.WEST);

        JPanel menuBarRight = new JPanel();
        menuBarRight.setLayout(new FlowLayout(FlowLayout.RIGHT,5,2));
        menuBar.add(menuBarRight, BorderLayout.EAST);


        JButton button;
            // Icon paths are read from configuration keys, with bundled defaults; each list is
            // built from a normal icon and a SEL icon.
            List<String> minimapIconStates  = ButtonFeatures.createIconStates(appState.configurationManager().getString("MINIMAP ICONIFY", "icons/minimap/iconify.png"), appState.configurationManager().getString("MINIMAP ICONIFY SEL", "icons/minimap/iconify_SEL.png"));
            // The action command given here is the string matched in actionPerformed, so changing
            // one means changing the other.
            button = ButtonFeatures.createButton(RvTranslation.EMPTY, minimapIconStates, "", "ICONIFY ACTION", null, new RvTranslation("RvPanelKeyPlan.ttc.minimizeKeyMap"),m_buttonSize);
            // Hovering a button switches the parent's canvas to a hand cursor and back.
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    processMouseEntersButton();
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    processMouseExitsButton();
                }
            });
            button.addActionListener(this);
            menuBarLeft.add(button);

            List<String> sizeKeyMapIconStates  = ButtonFeatures.createIconStates(appState.configurationManager().getString("MINIMAP SIZE", "icons/minimap/resize.png"), appState.configurationManager().getString("MINIMAP SIZE SEL", "icons/minimap/resize_SEL.png"));
            button = ButtonFeatures.createButton(RvTranslation.EMPTY, sizeKeyMapIconStates, "", "SIZE1 ACTION", null, new RvTranslation("RvPanelKeyPlan.ttc.sizeKeyMap"),m_buttonSize);
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    processMouseEntersButton();
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    processMouseExitsButton();
                }
            });
            button.addActionListener(this);
            menuBarLeft.add(button);

            List<String> enlargedZoomIconStates = ButtonFeatures.createIconStates(appState.configurationManager().getString("MINIMAP FIT", "icons/minimap/fit.png"), appState.configurationManager().getString("MINIMAP FIT SEL", "icons/minimap/fit_SEL.png"));
            button = ButtonFeatures.createButton(RvTranslation.EMPTY, enlargedZoomIconStates, "", "FIT TO IMAGE ACTION", null, new RvTranslation("RvPanelKeyPlan.ttc.enlargedZoom"),m_buttonSize);
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    processMouseEntersButton();
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    processMouseExitsButton();
                }
            });
            button.addActionListener(this);
            menuBarRight.add(button);

            List<String> stationCenteredIconStates = ButtonFeatures.createIconStates(appState.configurationManager().getString("MINIMAP LOCALIZE", "icons/minimap/localize.png"), appState.configurationManager().getString("MINIMAP LOCALIZE SEL", "icons/minimap/localize_SEL.png"));
            button = ButtonFeatures.createButton(RvTranslation.EMPTY, stationCenteredIconStates, "", "CENTER ACTION", null, new RvTranslation("RvPanelKeyPlan.ttc.stationCentered"),m_buttonSize);
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    processMouseEntersButton();
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    processMouseExitsButton();
                }
            });
            button.addActionListener(this);
            menuBarRight.add(button);


            // The button bar sits above the ortho view, which fills the rest of the panel.
            add(menuBar, BorderLayout.NORTH);
            add(m_siteLevelPanel, BorderLayout.CENTER);

      }
      catch(Exception e)
      {
        // Construction failures are logged and not rethrown, so the caller still gets a panel that
        // may lack its buttons and its parent.
        Rvlog.logger.error("there was a problem creating keyplan");
        Rvlog.logger.debug(Rvlog.toString(e));
      }

    }

    /**
     * Entering sets the hand cursor on the parent's canvas, while exiting resets the parent panel
     * itself to the default cursor key.
     */
    private void processMouseEntersButton() {
        if (m_parent != null)
            m_parent.canvas().setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    private void processMouseExitsButton() {
        if (m_parent != null)
            m_parent.setCursor(RvCursorManager.defaultCursorKey);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The ortho panel's parent, set through setParentPanel, is used here and not the m_parent
        // given to the constructor; each action that needs it is skipped when it is null.
        RvPanel   parentPanel = m_siteLevelPanel.parentPanel();

        String actionCommand = e.getActionCommand();
        
        switch (actionCommand) {
        case "ICONIFY ACTION":
            Rvlog.logger.debug(actionCommand);
            if (parentPanel !=null)
              parentPanel.setKeyPlanIconified(true);
            revalidate();
            break;
        case "SIZE1 ACTION":
              if (parentPanel != null) {                    
                    // minimap size goes back and forth between Min and Max
                    if (minimapsize>=minimapsize_Max)
                      minimapsize_CurrentIncrement=-minimapsize_Increment;
                    else if (minimapsize<=minimapsize_Min)
                      minimapsize_CurrentIncrement=minimapsize_Increment;
                    
                    // Starting at 200 with a step of +100, clicks give 300, then 400; at 400 the
                    // step turns to -100 and clicks give 300, then 200, after which it turns back
                    // to +100.
                    minimapsize+= minimapsize_CurrentIncrement;
                    // Passing the same value for width and height keeps the key plan square.
                    parentPanel.setKeyPlanDimension(minimapsize,minimapsize);
                    revalidate();
              }
              break;
        case "FIT TO IMAGE ACTION":
            m_siteLevelPanel.tryToAutoFitCameraToMap();
            break;
        case "CENTER ACTION":
            if (parentPanel != null) {
                // Centers on the position of the locator the parent view currently uses and keeps
                // the current scale; nothing happens without a point of view or a locator.
                RvPov pov = parentPanel.canvas().getPointOfView();
                if ((pov != null) && (pov.usedLocator() != null))
                  if (m_siteLevelPanel.setCenterPosAndScale(pov.usedLocator().position(), pov.usedLocator().getRelatedProject(), m_siteLevelPanel.getCurrentScale()))
                  {
                    // The panel is revalidated and repainted only when the ortho panel reports
                    // that the new center was applied.
                    revalidate();
                    m_siteLevelPanel.acknowledgeRepaint();
                  }
                
            }
              break;
        default:
            break;
        }
    }
}
