/*
 * A checkbox menu item whose preferred size is clamped into the range set by its own minimum and
 * maximum sizes, so layouts asking for the preferred size never get a value outside those bounds.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

public class BoundedCheckBoxMenuItem
        extends JCheckBoxMenuItem {

    private static final long serialVersionUID = 1L;

    public BoundedCheckBoxMenuItem(String text, Icon icon) {
        super(text, icon);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        Dimension minimumSize = getMinimumSize();
        Dimension maximumSize = getMaximumSize();

        // Each axis is raised to the minimum first, then cut to the maximum; for example,
        // preferred 300 with minimum 50 and maximum 200 gives 200, and if the minimum exceeds the
        // maximum the maximum wins.
        preferredSize.width = Math.min(Math.max(preferredSize.width, minimumSize.width), maximumSize.width);
        preferredSize.height = Math.min(Math.max(preferredSize.height, minimumSize.height), maximumSize.height);
        return preferredSize;
    }
}
