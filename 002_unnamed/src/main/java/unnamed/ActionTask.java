/*
 * Runnable that, when run, calls execute on the worker held by the given Context.
 */
package unnamed;

/**
 * Runs the frame's worker.
 */
class ActionTask implements Runnable {
    final Context frame;

    ActionTask(Context frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        frame.worker.execute();
    }

}
