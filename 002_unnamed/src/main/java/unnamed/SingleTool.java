package unnamed;

import java.util.List;

/**
 * Picks one line item and yields its axis (as 001 util.sequential.RvMainAxisSelector); the item selected
 * when the tool was made is selected again at the end.
 */
public class SingleTool extends AsyncToolAction {

	/** Selected again once the axis is picked. */
	private final ProjectItem itemToMimic = SessionContext.getSelectedItem();

	@Override
	protected List<ClassListConfig> createItems() {
		return CollectionUtil.listOf(
				new ClassListConfig(LineSegment.class, new LocalizedMessage("Sequential.ttc.selectItemAxis"), null));
	}

	@Override
	public LocalizedMessage getTitle() {
		return new LocalizedMessage("ContextualMenuManager.createEllipseFromCylinderPlane");
	}

	@Override
	public String getDescription() {
		return "icons/toolbar/sequential/Fr-ellipse-plane-cylinder.png";
	}

	@Override
	public Object compute() {
		return ((LineSegment) history.get(0)).getAxis(true);
	}

	@Override
	protected ToolStatus resolve(Object result) {
		if (itemToMimic != null)
			SessionContext.getInstance().select(itemToMimic);
		return ToolStatus.SILENT;
	}
}
