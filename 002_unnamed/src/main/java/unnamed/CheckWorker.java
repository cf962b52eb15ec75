package unnamed;

import app.calib.StitchJob;

import javax.swing.SwingWorker;

/**
 * Background worker that runs {@link StitchJob#stitchImage} for one item.
 */
class CheckWorker extends SwingWorker<Boolean, Boolean> {

    /** Input item to process. */
    private final BaseItem input;

    /**
     * Constructs a new CheckWorker.
     *
     * @param item BaseItem instance to process
     */
    CheckWorker(BaseItem item) {
        super();
        this.input = item;
    }

    /**
     * Runs the job in the background thread.
     *
     * @return the job's result
     */
    @Override
    protected Boolean doInBackground() {
        return StitchJob.stitchImage(input);
    }
}
