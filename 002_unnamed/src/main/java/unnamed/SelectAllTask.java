/*
 * Runnable that, when run, calls selectAll on the view reached through FocusHandler.getView for
 * its owner.
 */
package unnamed;

class SelectAllTask implements Runnable {
        final FocusHandler owner;

        SelectAllTask(FocusHandler owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            FocusHandler.getView(owner).view.selectAll();
        }
}
