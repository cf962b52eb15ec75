package unnamed;

import javax.swing.JComponent;
import javax.swing.border.Border;

import util.components.TitleBorderComponent;

/**
 * Border whose title is a component (an opaque label) drawn over the top line of the given border.
 */
public class EtchedTitleBorder extends TitleBorderComponent {

	public EtchedTitleBorder(JComponent title, JComponent container, Border border) {
		super(title, container, border);
	}
}
