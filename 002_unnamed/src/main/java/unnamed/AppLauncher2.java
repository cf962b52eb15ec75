/*
 * Runnable whose run method does nothing when it is invoked.
 */
package unnamed;

class AppLauncher2 implements Runnable {

	@Override
	public void run() {
	}
}
