package unnamed;

class ProgressTask implements Runnable{

	/**Object of
	Main Frame*/
	final MainFrame owner;
	
	/**New value
	for the progress bar*/
	private final int value;
	
	/**
	Class Constructor
	to set value and owner*/
	ProgressTask(MainFrame owner,int value){
		this.owner=owner;
		this.value=value;
	}

	/**Set the new value
	in the progress bar*/
	@Override
	public void run(){
		owner.progressDialog.getModel().setValue(this.value);
	}
}
