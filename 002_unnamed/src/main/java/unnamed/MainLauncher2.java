package unnamed;

class MainLauncher2 implements Runnable {

	@Override
	public void run() {
		Segment2 seg = new Segment2();
		PointListDialog form = new PointListDialog(seg, null);
		form.setVisible(true);
	}
}
