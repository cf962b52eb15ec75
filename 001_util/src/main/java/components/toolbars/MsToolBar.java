/*
 * Base class for the application's toolbars. It holds the non-null core, makes the bar floatable
 * except on touch screens, and gives subclasses the icon folder, icon size, split pane and app
 * state from the core. Subclasses add their buttons in create, and reCreate clears and rebuilds
 * them. applyFeatureOnComponent enables, disables or hides one component based on license and
 * hardware checks.
 */
package components.toolbars;

import java.awt.Font;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import main.MySurveyAppState;
import main.MySurvey_Core;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.orga.Feature;
import util.orga.RvFunctionManager;

public abstract class MsToolBar extends JToolBar
{
	private static final long serialVersionUID = 1L;

	public static final Font TOUCHSCREEN_BUTTON_FONT = new Font("sans-serif", Font.PLAIN, 20);

	@NotNull
	protected final MySurvey_Core m_core;

	protected MsToolBar(@NotNull MySurvey_Core core, int orientation)
	{
		super(orientation);
		m_core = Objects.requireNonNull(core);
		setFloatable(!Feature.TOUCH_SCREEN.isAvailable()); // Unmovable on touchscreen
	}

	/**
	 * Final because the constructor calls it; a subclass override would run before that subclass's
	 * fields are set.
	 */
	@Override
	public final void setFloatable(boolean b)
	{
		super.setFloatable(b);
	}

	public abstract boolean create();

	public void reCreate()
	{
		// Clearing first keeps a rebuild from adding a second set of buttons.
		removeAll();
		create();
	}

	protected String getPathIcons()
	{
		return "icons/toolbar/";
	}

	protected int getCurrentIconSize()
	{
		return m_core.getCurrentIconSize();
	}

	protected JSplitPane getSplitPane()
	{
		return m_core.get_splitPane();
	}

	protected MySurveyAppState getAppState()
	{
		return m_core.appState();
	}

	public boolean applyLicenseFeatures()
	{
		return true;
	}

	protected void applyFeatureOnComponent(@Nullable JComponent c, boolean bLicenseOK, boolean bHardwareOK)
	{
		if(c == null)
			return;

		boolean bEnabled = bLicenseOK && bHardwareOK;
		c.setVisible(true);
		c.setEnabled(bEnabled);

		if(bEnabled)
			return;

		// Example: a missing license with hidden-features on hides the component. A valid license
		// with missing hardware leaves it visible and disabled, with the no-hardware tooltip. When
		// both checks fail, the license branch wins.
		if(!bLicenseOK)
		{
			if(!RvFunctionManager.isHideDisabledFeatures())
			{
				c.setToolTipText(RvTranslation.getString("System.Errors.FeatureNoLicense", m_core.get_MySurvey_Configuration().getLicenseManager().getLicenseVersion().getName()));
			}
			else
			{
				c.setVisible(false);
			}
		}
		else
		{
			c.setToolTipText(RvTranslation.getString("System.Errors.FeatureNoHardware"));
		}
	}
}
