package unnamed;

class MainLauncher2 implements Runnable {

	@Override
	public void run() {
		LineSegment seg = new LineSegment();
		PointListDialog form = new PointListDialog(seg, null);
		form.setVisible(true);
	}
}
