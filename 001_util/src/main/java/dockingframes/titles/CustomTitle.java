/*
 * Paints a docking title whose background is a horizontal gradient from the title's background
 * color to a color picked from its text prefix and active state. Whenever its active state is set,
 * it notifies the title listeners registered on the factory that created it.
 */
package dockingframes.titles;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.title.AbstractDockTitle;
import bibliothek.gui.dock.title.DockTitleVersion;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import preferences.Translation;

import util.Rv_DefaultColors;

public class CustomTitle extends AbstractDockTitle {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the same text that paintBackground uses to choose colors.
	 */
	public String getTitle()
	{
		return super.getText();
	}
	private DockableTitleFactory myAttachedFactory = null;
	
	public CustomTitle(Dockable dockable, DockTitleVersion origin, DockableTitleFactory factory) {
		super(dockable, origin);
		myAttachedFactory = factory;
	}
	
	@Override
	protected void paintBackground(final Graphics g, final JComponent component) {

		// The gradient starts at x = 0 in this background color.
		Color col_fixed = getBackground();
		
		String t = getText();
		if (t == null)
			t = "";
		
		// Default colors
		Color col_active = Rv_DefaultColors.Orange;
		Color col_inactive = Color.gray;
		
		String viewRED = Translation.getString("System.PanoView.VIEW_RED");
		String viewGREEN = Translation.getString("System.PanoView.VIEW_GREEN");
		String viewORANGE = Translation.getString("System.PanoView.VIEW_ORANGE");
		String viewVIOLET = Translation.getString("System.PanoView.VIEW_VIOLET");
		
		// Customization
		if (t.startsWith(viewRED))
		{
			col_active = Rv_DefaultColors.Red;
			col_inactive = Rv_DefaultColors.RedLight;
		}
		else if (t.startsWith(viewGREEN))
		{
			col_active = Rv_DefaultColors.Green;
			col_inactive = Rv_DefaultColors.GreenLight;
		}
		else if (t.startsWith(viewORANGE))
		{
			col_active = Rv_DefaultColors.Orange;
			col_inactive = Rv_DefaultColors.OrangeLight;
		}
		else if (t.startsWith(viewVIOLET))
		{
			col_active = Rv_DefaultColors.Violet;
			col_inactive = Rv_DefaultColors.VioletLight;
		}
		
		final Color color = isActive() ?
				col_active
				:
				col_inactive;

		// The gradient runs from x = 0 to the full width, so it varies only horizontally and is
		// stretched over the whole title height.
		final GradientPaint gp = new GradientPaint(0, 0, col_fixed, getWidth(), 0, color);

		final Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(gp);
		g2.fillRect(0, 0, getWidth(), getHeight());
	}
	
    @Override
    public void setActive( boolean isActive ) {
        // Listeners hear every call, whether it activates or deactivates the title. The single
        // event is created only when there is at least one listener.
        super.setActive(isActive);

        // A title built without a factory notifies no one.
        if (this.myAttachedFactory != null) {
            TitleEvent event = null;
            for (final TitleListener listener : this.myAttachedFactory.getTitleListeners()) {
                if (event == null)
                    event = new TitleEvent(this);
                listener.titleClicked(event);
            }
        }
        
        // Always repaint to get the updated viewTitle
        this.repaint();
    }
}
