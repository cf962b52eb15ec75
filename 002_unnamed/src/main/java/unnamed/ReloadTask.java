package unnamed;

class ReloadTask implements Runnable{
	
	final MainFrame owner;
	
	ReloadTask(MainFrame owner){
		this.owner=owner;
	}

	/**
	Run Method
	to refresh overview
	panel.*/
	
	@Override
	public void run(){
		owner.overviewView.refresh();
	}
}
