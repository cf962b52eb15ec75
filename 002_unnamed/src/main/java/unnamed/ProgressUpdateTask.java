package unnamed;

/**
 * Sets the value of the progress dialog's progress bar.
 */
class ProgressUpdateTask implements Runnable {

    final Context frame;
    private final int value;

    ProgressUpdateTask(Context frame, int progressValue) {
        this.frame = frame;
        this.value = progressValue;
    }

    @Override
    public void run() {
        frame.progressDialog.getProgressBar().setValue(value);
    }
}
