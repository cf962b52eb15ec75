package util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Slider look where the track is filled from the minimum up to the thumb, like a progress bar.
 * With a value transform, the text of the value is drawn next to the thumb.
 */
public class CustomSliderUI extends BasicSliderUI
{
	private static final Color TRACK = new Color(200, 200, 200);
	private static final Color FILL = new Color(35, 170, 255);

	/** text of a value, null to draw no text */
	private Function<Integer, String> m_valueTransform;

	public CustomSliderUI(JSlider slider)
	{
		super(slider);
	}

	public void setValueTransform(Function<Integer, String> valueTransform)
	{
		m_valueTransform = valueTransform;
		slider.repaint();
	}

	@Override
	public void paint(Graphics g, JComponent c)
	{
		super.paint(g, c);
		if (m_valueTransform == null)
			return;
		String text = m_valueTransform.apply(Integer.valueOf(slider.getValue()));
		if (text == null)
			return;
		FontMetrics fm = g.getFontMetrics();
		int x = Math.min(thumbRect.x + thumbRect.width + 2, c.getWidth() - fm.stringWidth(text));
		int y = thumbRect.y + (thumbRect.height + fm.getAscent()) / 2 - 1;
		g.setColor(slider.getForeground());
		g.drawString(text, Math.max(0, x), y);
	}

	@Override
	public void paintTrack(Graphics g)
	{
		Rectangle track = trackRect;
		if (slider.getOrientation() == JSlider.HORIZONTAL)
		{
			int y = track.y + track.height / 2 - 2;
			int filled = thumbRect.x + thumbRect.width / 2 - track.x;
			g.setColor(TRACK);
			g.fillRect(track.x, y, track.width, 4);
			g.setColor(FILL);
			g.fillRect(track.x, y, filled, 4);
		}
		else
		{
			int x = track.x + track.width / 2 - 2;
			int filled = track.y + track.height - (thumbRect.y + thumbRect.height / 2);
			g.setColor(TRACK);
			g.fillRect(x, track.y, 4, track.height);
			g.setColor(FILL);
			g.fillRect(x, track.y + track.height - filled, 4, filled);
		}
	}
}
