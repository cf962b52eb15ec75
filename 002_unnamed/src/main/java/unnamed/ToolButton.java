package unnamed;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

/**
 * A button of a capture editor's tool bar that selects one drawing tool; when no tool ends up active,
 * the selection of its group is cleared.
 */
public class ToolButton extends JToggleButton {

	private static final long serialVersionUID = 1L;

	private final Config tool;

	public ToolButton(String text, CaptureDialog owner, ButtonGroup group, Config tool) {
		super(text);
		this.tool = tool;
		addActionListener(e -> {
			if (owner.selectTool(tool) == null) {
				group.clearSelection();
			}
		});
	}

}
