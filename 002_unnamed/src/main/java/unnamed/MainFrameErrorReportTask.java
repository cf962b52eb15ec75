package unnamed;

class MainFrameErrorReportTask implements Runnable{
	
	final MainFrame owner;
	
	private static final String[] labels;
	
	// decodes the label table from two encoded sources
	static {
		final String[] decoded=new String[8];
		int count=0;
		String source="";
		int sourceLength="".length();
		int chunkLength='\u001e';
		int key=42;
		int pos=-1;
		boolean lastSource=false;
		while(true){
			pos++;
			final char[] chars=source.substring(pos,pos+chunkLength).toCharArray();
			int index=0;
			do{
				int mask;
				switch(index%7){
					case 0: mask=113; break;
					case 1: mask=87; break;
					case 2: mask=104; break;
					case 3: mask=94; break;
					case 4: mask=15; break;
					case 5: mask=107; break;
					default: mask=70; break;
				}
				chars[index]=(char)(chars[index]^(key^mask));
				index++;
			}while(index<chars.length);
			decoded[count++]=new String(chars).intern();
			pos+=chunkLength;
			if(pos<sourceLength){
				chunkLength=source.charAt(pos);
				continue;
			}
			if(lastSource){break;}
			source="";
			sourceLength="".length();
			chunkLength='\u0004';
			pos=-1;
			key=66;
			lastSource=true;
		}
		labels=decoded;
	}

	MainFrameErrorReportTask(MainFrame owner){
		this.owner=owner;
	}
	
	/**
	Hides the progress dialog
	and shows the error report.*/
	
	@Override
	public void run(){
		owner.progressDialog.setVisible(false);
		final LocalizedMessage message=
				new LocalizedMessage(labels[ 4 ]);
		owner.platform.setStatus(
				message,3,null);
		final String time=DateTimeUtils
				.formatDuration(DateTimeUtils
						.roundMillis(owner.startTime));
		owner.reportLog.add(labels[ 1 ],labels[ 7 ]+time);
		Log2.log.info(labels[ 0 ]+time);
		owner.reportLog.add(labels[ 6 ],labels[ 3 ]);
		final String text=owner.reportLog.getText();
		final ErrorReportDialog dialog=new ErrorReportDialog(
				LocalizedMessage.format(labels[ 5 ],new Object[]{}),
				message.toString(),text,owner);
		dialog.writeLogFile(labels[ 2 ]);
		dialog.setVisible(true);
		if(owner.treePanel!=null){
			owner.treePanel.rebuild();
		}
	}
}
