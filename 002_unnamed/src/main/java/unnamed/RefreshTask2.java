package unnamed;

/**
 * Refreshes the context instance when run.
 */
class RefreshTask2 implements Runnable {

    final ModelView handler;

    RefreshTask2(ModelView view) {
        this.handler = view;
    }

    @Override
    public void run() {
        Context.getInstance().refresh();
    }
}
