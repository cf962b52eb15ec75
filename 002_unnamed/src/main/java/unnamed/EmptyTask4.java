/*
 * Runnable whose run method does nothing when it is invoked.
 */
package unnamed;

class EmptyTask4 implements Runnable {

	@Override
	public void run() {
	}
}
