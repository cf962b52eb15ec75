package unnamed;

import java.util.function.Function;

import javax.swing.JSlider;

/** A slider over a range of decimal values, moving by a fixed step: its positions are 0, 1, 2 ... */
public class ScaledSlider extends JSlider {

	private final double min;
	private final double step;

	public ScaledSlider(double min, double max, double step) {
		super(0, (int) Math.round((max - min) / step));
		this.min = min;
		this.step = step;
	}

	/** The value at a position of the slider. */
	public Function<Integer, Double> getConverter() {
		return position -> this.min + position.intValue() * this.step;
	}

	public double getDoubleValue() {
		return getConverter().apply(Integer.valueOf(getValue())).doubleValue();
	}

	/** Moves the slider to the position nearest the value. */
	public void setDoubleValue(double value) {
		setValue((int) Math.round((value - this.min) / this.step));
	}
}
