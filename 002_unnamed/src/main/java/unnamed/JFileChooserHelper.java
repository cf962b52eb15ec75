package unnamed;

import util.JSystemFileChooser;

/** A file chooser in the look of the system: {@link JSystemFileChooser}. */
public class JFileChooserHelper extends JSystemFileChooser {
	private static final long serialVersionUID = 1L;
}
