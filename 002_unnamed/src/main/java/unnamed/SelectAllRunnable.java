/*
 * Runnable that selects all text in the editor field of the panel's owner.
 */
package unnamed;

class SelectAllRunnable implements Runnable {
    SelectAllRunnable(TextPanel panel) {
        this.panel = panel;
    }

    final TextPanel panel;

    @Override
    public void run() {
        TextPanel.getOwner(panel).editor.getTextfield().selectAll();
    }
}
