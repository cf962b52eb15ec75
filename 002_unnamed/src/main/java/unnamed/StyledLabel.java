package unnamed;

import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * A label that can animate: in mode SCROLL its text runs across it, in mode GRADIENT its colour swings
 * between the two colours of a gradient. A ColorAnimator thread moves it every delay milliseconds.
 */
public class StyledLabel extends JLabel {

	public static final int PLAIN = 0;
	public static final int SCROLL = 3;
	public static final int GRADIENT = 4;

	volatile boolean running;
	int mode = PLAIN;
	int offset;
	GradientPaint gradient;
	long delay = 50L;

	private ColorAnimator animator;

	public StyledLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
	}

	public void applyFont(Font font) {
		setFont(font);
	}

	/** Starts the animation of the given mode (SCROLL or GRADIENT), or stops it (PLAIN). */
	public synchronized void setMode(int mode, GradientPaint gradient, long delay) {
		this.mode = mode;
		this.gradient = gradient;
		this.delay = delay;
		this.offset = 0;
		this.running = mode == SCROLL || mode == GRADIENT;
		if (this.running && (this.animator == null || !this.animator.isAlive())) {
			this.animator = new ColorAnimator(this);
			this.animator.setDaemon(true);
			this.animator.start();
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (this.mode != SCROLL || getWidth() <= 0) {
			super.paintComponent(g);
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			int width = getWidth();
			g2.translate(width - this.offset % (2 * width), 0);
			super.paintComponent(g2);
		} finally {
			g2.dispose();
		}
	}
}
