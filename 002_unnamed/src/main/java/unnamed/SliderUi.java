package unnamed;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.function.Function;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * The look of the sliders of the forms: a plain slider that, once given a label function, writes the
 * label of its current value above the thumb.
 */
public class SliderUi extends BasicSliderUI {

	private Function<Integer, String> labelFunction;

	public SliderUi(JSlider slider) {
		super(slider);
	}

	/** Sets the function giving the text shown for a value; null shows none. */
	public void setLabelFunction(Function<Integer, String> labelFunction) {
		this.labelFunction = labelFunction;
		if (slider != null) slider.repaint();
	}

	@Override
	public void paintThumb(Graphics g) {
		super.paintThumb(g);
		if (labelFunction == null) return;
		String text = labelFunction.apply(slider.getValue());
		if (text == null || text.isEmpty()) return;
		FontMetrics fm = g.getFontMetrics();
		int x = thumbRect.x + (thumbRect.width - fm.stringWidth(text)) / 2;
		int y = Math.max(fm.getAscent(), thumbRect.y - 2);
		g.setColor(slider.getForeground());
		g.drawString(text, x, y);
	}
}
