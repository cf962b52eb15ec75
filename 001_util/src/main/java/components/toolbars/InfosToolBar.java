/*
 * Builds a toolbar with one button that shows the locator currently selected in the point-of-view
 * panel. Pressing the button asks the application state to locate that locator on the key plan.
 * Locator change events store the new locator and rewrite the button text and tooltip, and fall
 * back to a translated caption when no locator is selected.
 */
package components.toolbars;

import app.RvPovChangedEvent;
import app.appstate.RvAppState;
import app.appstate.RvAppStateAdapter;
import app.site.RvSiteStructurePov;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import main.MySurvey_Core;

import pov.RvLocator;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.listeners.RvActionListener;
import util.logging.Rvlog;

public class InfosToolBar extends MsToolBar implements RvAppStateAdapter
{
  private static final long serialVersionUID = 1L;


  private JButton m_btnInformations    = null;

  public InfosToolBar (MySurvey_Core I_core, int I_nOrientation)
  {
    super (I_core, I_nOrientation);
    this.create();
  }

  @Override
  public final boolean create()
  {
    getAppState().processChangeInApplication(RvAppState.OperationType.SET_ITEM_CREATE_MODE_CLASS, null);

    try
    {
      this.addButtonInformations();
      return true;
    }
    catch(Exception e)
    {
      Rvlog.logger.debug(Rvlog.toString(e));
      Rvlog.logger.error(e.getLocalizedMessage());
      return false;
    }
  }

  private void addButtonInformations()
  {
    RvTranslation caption = new RvTranslation("MySurvey_Core.ttc.selectedLocatorInfos");

    java.util.List<String> iconStates =  ButtonFeatures.createIconStates("icons/logo32x32.png");

    this.m_btnInformations = ButtonFeatures.createButton(caption, iconStates,
                                                         "", "", null, caption, this.getCurrentIconSize());
    m_btnInformations.setFont(TOUCHSCREEN_BUTTON_FONT);
    m_btnInformations.addActionListener(new RvActionListener(m_core.getFrame(), "perspectives", this.m_btnInformations) {
          @Override
          public void actionPerformed(ActionEvent e)
          {
           // m_currentLocator is read when the button is clicked, not when the listener is built,
           // so the click targets the last locator delivered by locatorChangedInPanelPointOfView,
           // which may be null.
           getAppState().locatePovLocatorOnKeyPlan(m_currentLocator, true, true);
          }
        });
    this.add(m_btnInformations);
  }

  @Override
  public void removeAll()
  {
    super.removeAll();
    m_btnInformations = null;
  }

  private RvLocator m_currentLocator = null;

  @Override
  public void locatorChangedInPanelPointOfView(RvPovChangedEvent ev)
  {
    this.m_currentLocator = ev.locNew;
    if(this.m_currentLocator==null)
    {
      RvTranslation textTranslation = new RvTranslation("MySurvey_Core.ttc.selectedLocatorInfos");
      this.m_btnInformations.setText(textTranslation.toString());
      this.m_btnInformations.setToolTipText(textTranslation.toString());
    }
    else
    {
      // With a locator, the button text becomes the simple path of its site-structure node and the
      // tooltip switches to the locate-POV text.
      RvSiteStructurePov nodePov = this.m_currentLocator.siteStructurePov();
      m_btnInformations.setText(nodePov.getSimplePath(true));
      m_btnInformations.setToolTipText(RvTranslation.getString("DF_PovView.ttc.locatePOV"));
    }
  }
}
