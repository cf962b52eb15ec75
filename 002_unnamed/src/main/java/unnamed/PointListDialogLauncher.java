/*
 * When run, shows a PointListDialog built on a newly created LineSegment.
 */
package unnamed;

class PointListDialogLauncher implements Runnable {

	@Override
	public void run() {
		LineSegment seg = new LineSegment();
		PointListDialog form = new PointListDialog(seg, null);
		form.setVisible(true);
	}
}
