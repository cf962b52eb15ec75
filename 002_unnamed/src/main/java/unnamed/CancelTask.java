package unnamed;

/** Clears the best stations kept on an element, the standard and the high-resolution one (see MenuBuilder.pairNames). */
class CancelTask extends Task {

	private final ConfigEvent target;

	CancelTask(CellPanel panel, ConfigEvent target) {
		super(panel);
		this.target = target;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();
		for (String key : MenuBuilder.pairNames) {
			target.setProperty(key, null, false);
		}
		return null;
	}
}
