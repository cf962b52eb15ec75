/*
 * On any event, resolves the settings path and the context folder path, each with the uppercased
 * product name, and marks the owner mismatched when the results differ.
 */
package unnamed;

class ValueMismatchListener extends BaseEventAdapter {
    final SummaryPanel owner;

    ValueMismatchListener(SummaryPanel summaryPanel) {
        this.owner = summaryPanel;
    }

    @Override
    public void handle(DataHolder data) {
        if (!FolderSetupDialog
                .resolvePath(
                        owner.settings.getPath(), owner.context.getLicenseManager().getProduct().toString().toUpperCase())
                .equals(
                        FolderSetupDialog.resolvePath(owner.context.getFolderPath(), owner.context.getLicenseManager().getProduct().toString().toUpperCase())
                )) {
            // The flag is only ever set here, never cleared.
            owner.mismatch = true;
        }
    }
}
