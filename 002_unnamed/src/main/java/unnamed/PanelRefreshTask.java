/*
 * Runnable that tells the owning 3D editor panel's selection listener to refresh.
 */
package unnamed;

class PanelRefreshTask implements Runnable{
	
	final EditorPanel3D owner;
	
	PanelRefreshTask(EditorPanel3D owner){
		this.owner=owner;
	}
	
	@Override
	public void run(){
		owner.selectionListener.refresh();
	}
}
