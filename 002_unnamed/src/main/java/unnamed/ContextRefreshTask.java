package unnamed;

/**
 * Refreshes the context instance when run.
 */
class ContextRefreshTask implements Runnable {

    final ModelView handler;

    ContextRefreshTask(ModelView view) {
        this.handler = view;
    }

    @Override
    public void run() {
        Context.getInstance().refresh();
    }
}
