package unnamed;

import javax.swing.JComponent;

/** The menu entry of the view settings showing the histogram of the node scores (the label they keep up to date). */
public class HistogramOption extends MenuNode {

	private final ViewSettings settings;
	private final LocalizedMessage label;
	private final Setting option;
	private final Accessor accessor;

	public HistogramOption(ViewSettings settings, LocalizedMessage label, Setting option, Accessor accessor) {
		this.settings = settings;
		this.label = label;
		this.option = option;
		this.accessor = accessor;
	}

	public LocalizedMessage getLabel() {
		return this.label;
	}

	@Override
	public String getKey() {
		return String.valueOf(this.option);
	}

	@Override
	public JComponent createComponent() {
		return this.settings.label;
	}
}
