/*
 * Supplies an empty fieldsModified so subclasses need override nothing.
 */
package components.pathPanel;

public abstract class FolderPanelAdapter implements FolderPanelListener {
	@Override
	public void fieldsModified(FolderPanelEvent event) {
	}
}
