package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A flow layout whose preferred size follows the width of its container: the components that do not
 * fit on a line go to the next one, and the container asks for the height of all the lines.
 */
public class WrapFlowLayout extends FlowLayout {

	private static final long serialVersionUID = 1L;

	/** A layout with the alignment of {@link FlowLayout} (0: left). */
	public WrapFlowLayout(int align) {
		super(align);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension minimum = layoutSize(target, false);
		minimum.width -= getHgap() + 1;
		return minimum;
	}

	/** The size of the lines the visible components fill within the width of the container. */
	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			int targetWidth = target.getSize().width;
			if (targetWidth == 0) {
				targetWidth = Integer.MAX_VALUE;
			}
			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
			Dimension size = new Dimension(0, 0);
			int lineWidth = 0;
			int lineHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				if (lineWidth > 0 && lineWidth + getHgap() + d.width > maxWidth) {
					size.width = Math.max(size.width, lineWidth);
					size.height += lineHeight + getVgap();
					lineWidth = 0;
					lineHeight = 0;
				}
				lineWidth += (lineWidth > 0 ? getHgap() : 0) + d.width;
				lineHeight = Math.max(lineHeight, d.height);
			}
			size.width = Math.max(size.width, lineWidth);
			size.height += lineHeight;
			size.width += insets.left + insets.right + getHgap() * 2;
			size.height += insets.top + insets.bottom + getVgap() * 2;
			return size;
		}
	}
}
