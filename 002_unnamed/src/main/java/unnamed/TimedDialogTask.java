/*
 * Runs a callable on the JavaFX thread while a modal, undecorated Swing dialog blocks Swing input
 * until the callable finishes. A start latch tells the caller that the task began, and an abandon
 * flag lets a timed-out task return null without running. A second latch keeps the task from
 * hiding the dialog until the Swing side has queued its release.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Runs a task on the JavaFX thread while a modal, undecorated dialog
 * blocks Swing input until the task has finished.
 */
public class TimedDialogTask<T> {

    public T awaitResult(final long timeout, final TimeUnit unit) throws Exception {
        // Counted down by the JavaFX task at the moment it starts to run.
        final CountDownLatch latch = new CountDownLatch(1);
        // Set when the caller gives up waiting, so the task returns null if it starts later.
        final AtomicBoolean ab = new AtomicBoolean(false);
        FileDialogs.getStatus();
        final JDialog dialog = new JDialog();
        dialog.setModal(true);
        dialog.setUndecorated(true);
        if (! DisplaySupport.keepsDialogOpaque()) {
            // A fully transparent dialog still blocks input as a modal dialog while staying
            // unseen.
            dialog.setOpacity(0.0f);
        }
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // The release is queued on the Swing event queue before the dialog is shown, and the task
        // waits for it so that its hide request is queued after it.
        final var latch1 = new CountDownLatch(1);
        final FutureTask<T> future = new FutureTask(() -> {
                // Locking the start latch makes starting and abandoning exclusive, so the task
                // either runs or returns null and never both.
                synchronized (latch) {
                    if (ab.get()) {
                        return null;
                    }
                    latch.countDown();
                }
                try {
                    return callable.call();
                } finally {
                    latch1.await();
                    SwingUtilities.invokeLater(() -> dialog.setVisible(false));
                }
        });
        Platform.runLater(future);
        if (!latch.await(timeout, unit)) {
            synchronized (latch) {
                // Check the start latch again under the lock, because the task may have started
                // just after the timed wait ran out.
                if (!latch.await(0, TimeUnit.MILLISECONDS)) {
                    ab.set(true);
                    throw new IllegalStateException(messages[0]);
                }
            }
        }
        SwingUtilities.invokeLater(latch1::countDown);
        // setVisible(true) on a modal dialog blocks here until the task's finally block hides it.
        dialog.setVisible(true);
        dialog.dispose();
        T result;
        try {
            result = future.get();
        } catch (final ExecutionException ee) {
            final Throwable resultFailure = ee.getCause();
            // The callable's own exception or error is rethrown unwrapped, and any other throwable
            // is wrapped in an AssertionError.
            if (resultFailure instanceof Exception) {
                throw (Exception) resultFailure;
            }
            if (resultFailure instanceof Error) {
                throw (Error) resultFailure;
            }
            final var interim = new AssertionError(messages[1]);
            interim.initCause(resultFailure);
            throw interim;
        }
        // The status is cleared only when Logger2.current() returns null.
        if (Logger2.current() == null) {
            FileDialogs.setStatus("");
        }
        return result;
    }

    public TimedDialogTask(final FileDialogs owner, final Callable<T> callable)
    {
        this.owner = owner;
        this.callable = callable;
    }

    private final Callable<T> callable;
    final FileDialogs owner;

    private static final String[] messages = { "", "" };
}
