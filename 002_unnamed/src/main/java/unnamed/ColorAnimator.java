/*
 * Thread that animates a StyledLabel until its running flag is false. In mode 3 each tick adds 10
 * to the label's offset. In mode 4 each tick sets the foreground to a blend of the gradient's two
 * colors that swings back and forth along a cosine. Every tick repaints and sleeps label.delay
 * milliseconds.
 */
package unnamed;

import java.awt.Color;

class ColorAnimator extends Thread
{
  ColorAnimator(final StyledLabel label)
  {
    super();
    this.label = label;
  }

  private static final double COS_TO_RGB = 0.3141592653589793;
  private static final double TAU = 2 * Math.PI;

  @Override
  public void run()
  {
    final int[] flags = RuntimeFlags.current();
    // Without flags the first pass runs before the running check.
    boolean first = flags == null;
    while (first || label.running)
    {
      first = false;
      if (label.mode == 3)
        label.offset += 10;
      else if (label.mode == 4 && label.gradient != null)
      {
        // Phase grows by about 0.314 radians a tick, so one full swing left-right-left takes 20
        // ticks.
        phase += COS_TO_RGB;
        final double cos = Math.cos(phase);
        final double triangle = (1 + cos) / 2F;
        // The two weights always sum to 1; at cos 0 each is 0.5, so reds 200 and 0 give 100.
        final double inverse = (1 - cos) / 2F;
        phase %= TAU;
        final Color left = label.gradient.getColor1();
        final Color right = label.gradient.getColor2();
        final int red = (int) (left.getRed() * triangle + right.getRed() * inverse);
        final int green = (int) (left.getGreen() * triangle + right.getGreen() * inverse);
        final int blue = (int) (left.getBlue() * triangle + right.getBlue() * inverse);
        label.setForeground(new Color(
            Math.min(Math.max(red, 0), 255),
            Math.min(Math.max(green, 0), 255),
            Math.min(Math.max(blue, 0), 255)));
      }
      label.repaint();
      try
      {
        sleep(label.delay);
      } catch (final InterruptedException ie)
      {
        if (flags != null)
          break;
      }
    }
  } // -- run ----------------------------------------------------

  double phase = 0;
  final StyledLabel label;
}
