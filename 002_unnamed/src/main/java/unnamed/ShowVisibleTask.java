/*
 * Runnable that shows the owner's progress dialog with a fixed message and an indeterminate bar.
 */
package unnamed;

class ShowVisibleTask implements Runnable{
	
	/**Object of
	Main frame*/
	final MainFrame owner;
	
	/**
	 * Built once in the static block by XOR-ing each char with a position-based mask, and shared
	 * by every task.
	 */
	private static final String message;
	static{
		final char[] chars="".toCharArray();
		int index=0;
		do{
			int mask;
			switch(index%7){
				case 0: mask=104; break;
				case 1: mask=11; break;
				case 2: mask=7; break;
				case 3: mask=84; break;
				case 4: mask=9; break;
				case 5: mask=14; break;
				default: mask=36; break;
			}
			chars[index]=(char)(chars[index]^(91^mask));
			index++;
		}while(index<chars.length);
		message=new String(chars).intern();
	}
	
	ShowVisibleTask(MainFrame owner){
		this.owner=owner;
	}
	
	/**
	Shows the progress dialog
	if it is hidden.*/
	@Override
	public void run(){
		// A dialog that is already visible keeps its current message and progress mode.
		if(!owner.progressDialog.isVisible()){
			owner.progressDialog.setVisible(true);
			owner.progressDialog.setMessage(message);
			owner.progressDialog.setIndeterminate(true);
		}
	}

}
