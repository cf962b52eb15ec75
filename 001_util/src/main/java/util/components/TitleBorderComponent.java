package util.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Border whose title is a component (label, check box ...), drawn over the top line of the
 * border. A click on a button title goes to the button, so a check box title stays usable.
 */
public class TitleBorderComponent implements Border {

	/** space between the left edge and the title */
	private static final int OFFSET = 5;

	private final JComponent m_title;
	private final JComponent m_container;
	private final Border m_border;
	private final CellRendererPane m_rendererPane = new CellRendererPane();
	private final Rectangle m_titleBounds = new Rectangle();

	/**
	 * @param title the component drawn as title
	 * @param container the component that gets this border
	 * @param border the border drawn around the container
	 */
	public TitleBorderComponent(JComponent title, JComponent container, Border border) {
		m_title = title;
		m_container = container;
		m_border = border;
		container.add(m_rendererPane);
		container.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (m_title instanceof AbstractButton button && button.isEnabled() && m_titleBounds.contains(e.getPoint())) {
					button.doClick();
					m_container.repaint(m_titleBounds);
				}
			}
		});
	}

	@Override
	public boolean isBorderOpaque() {
		return true;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Insets borderInsets = m_border.getBorderInsets(c);
		Insets insets = getBorderInsets(c);
		// the border line goes through the middle of the title
		int top = y + (insets.top - borderInsets.top) / 2;
		m_border.paintBorder(c, g, x, top, width, height - (top - y));
		Dimension size = m_title.getPreferredSize();
		m_titleBounds.setBounds(x + OFFSET, y, Math.min(size.width, width - 2 * OFFSET), size.height);
		m_rendererPane.paintComponent(g, m_title, (java.awt.Container) c,
				m_titleBounds.x, m_titleBounds.y, m_titleBounds.width, m_titleBounds.height, true);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		Insets insets = m_border.getBorderInsets(c);
		int titleHeight = m_title.getPreferredSize().height;
		return new Insets(Math.max(insets.top, titleHeight) + insets.top, insets.left, insets.bottom, insets.right);
	}
}
