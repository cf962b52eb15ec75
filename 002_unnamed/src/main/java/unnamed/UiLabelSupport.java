package unnamed;

import java.util.Hashtable;
import java.util.function.IntFunction;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;

/** Labels of the Swing controls of the settings panels. */
final class UiLabelSupport {

	private UiLabelSupport() {
	}

	/** Shows the slider's minimum, middle and maximum values under it, each written by the formatter. */
	static JSlider withFormatter(JSlider slider, IntFunction<String> formatter) {
		Hashtable<Integer, JComponent> labels = new Hashtable<>();
		int min = slider.getMinimum();
		int max = slider.getMaximum();
		for (int value : new int[] { min, (min + max) / 2, max }) {
			labels.put(value, new JLabel(formatter.apply(value)));
		}
		slider.setLabelTable(labels);
		slider.setPaintLabels(true);
		return slider;
	}
}
