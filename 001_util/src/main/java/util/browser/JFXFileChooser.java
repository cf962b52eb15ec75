package util.browser;

import app.appstate.RvAppState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import rv3D.NotNull;
import rv3D.Nullable;

import util.IFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Wrapper to show the {@link  javafx.stage.FileChooser} and {@link javafx.stage.DirectoryChooser} synchronously from Swing.
 *
 */
public class JFXFileChooser implements IFileChooser {

    /**
     * Public mutable flag; nothing in this class reads it.
     */
    public static boolean USE_NEW_CHOOSER = true;

    private final FileChooser m_factoryFileChooser;
    private final DirectoryChooser m_factoryDirChooser;
    public static File s_directoryLast = null; // store the last selected directory for convenience

    protected JFXFileChooser(FileChooser fileChooserFactory) {
        m_factoryFileChooser = fileChooserFactory;
        m_factoryDirChooser = null;
    }

    public JFXFileChooser(DirectoryChooser fileChooserFactory) {
        m_factoryFileChooser = null;
        m_factoryDirChooser = fileChooserFactory;
    }

    protected <T> T showDialog(Function<FileChooser, T> method) {
        return showDialog(method, 1, TimeUnit.SECONDS);
    }

    /**
     * Runs the given chooser method synchronously; the timeout limits only how long JavaFX may
     * take to start it. If interrupted, the interrupt flag is restored and null is returned.
     */
    protected <T> T showDialog(Function<FileChooser, T> method, long timeout, TimeUnit unit) {
        // Call FileChooser in a blocking, synchronous way
        Callable<T> task = () -> method.apply(m_factoryFileChooser);
        SynchronousJFXCaller<T> caller = new SynchronousJFXCaller<>(task);

        try {
            return caller.call(timeout, unit);
        }
        catch(RuntimeException ex) {
            // Rethrown as is so it is not wrapped by the generic Exception branch below.
            throw ex;
        }
        catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
        catch(Exception ex) {
            throw new AssertionError("Got unexpected checked exception from " +
                    "SynchronousJFXCaller.call()", ex);
        }
    }

    protected <T> T showDialogDir(Function<DirectoryChooser, T> method) {
        return showDialogDir(method, 1, TimeUnit.SECONDS);
    }

    protected <T> T showDialogDir(Function<DirectoryChooser, T> method, long timeout, TimeUnit unit) {
        // Call DirectoryChooser in a blocking, synchronous way
        Callable<T> task = () -> method.apply(m_factoryDirChooser);
        SynchronousJFXCaller<T> caller = new SynchronousJFXCaller<>(task);

        try {
            return caller.call(timeout, unit);
        }
        catch(RuntimeException ex) {
            throw ex;
        }
        catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
        catch(Exception ex) {
            throw new AssertionError("Got unexpected checked exception from " +
                    "SynchronousJFXCaller.call()", ex);
        }
    }

    public File showOpenDialog() {
        if (m_factoryFileChooser != null)
            return showDialog(c -> c.showOpenDialog(null));

        // A directory-backed instance has no file chooser, so opening falls back to the directory
        // dialog.
        return showDialogDir(c -> c.showDialog(null));
    }

    public File showSaveDialog() {
        // Needs a file-chooser instance; on a directory-backed one m_factoryFileChooser is null.
        return showDialog(c -> c.showSaveDialog(null));
    }

    public List<File> showOpenMultipleDialog() {
        return showDialog(c -> c.showOpenMultipleDialog(null));
    }

    @NotNull
    public static FileSelectionResult showFileChooser(SelectMode modeSelect, FileChooser ch) {
        FileSelectionResult results = new FileSelectionResult(null, null);
        // Without JavaFX the result has null files and a null filter, and no dialog is shown.
        if (!RvAppState.ifCurrentTest(RvAppState::isInitJavaFX)) {
            Rvlog.logger.error("JavaFX NOT initialized for FileChooser.");
            return results;
        }

        JFXFileChooser chooser = new JFXFileChooser(ch);
        List<File> vFiles = new ArrayList<>();

        switch (modeSelect) {
            case OPEN_ONE:
                // A cancelled dialog adds null, so the list then holds one null entry instead of
                // being empty.
                vFiles.add(chooser.showOpenDialog());
                break;
            case OPEN_MULTIPLE:
                // May replace the list with null when the user cancels.
                vFiles = chooser.showOpenMultipleDialog();
                break;
            case SAVE_ONE:
                vFiles.add(chooser.showSaveDialog());
                break;
            default:
                Rvlog.logger.error("Unknown file select mode: " + modeSelect);
                break;
        }
        // The filter is read after the dialog closes, so it is the one the user last selected.
        results = new FileSelectionResult(vFiles, ch.getSelectedExtensionFilter());
        return results;
    }

    @NotNull
    public static FileSelectionResult showFileChooser(@NotNull SelectMode modeSelect, @Nullable File dirInit, @Nullable String sFilename, @Nullable List<FileChooser.ExtensionFilter> filters) {
        return showFileChooser(modeSelect, dirInit, sFilename, filters, null, modeSelect.getTitle());
    }

    @NotNull
    public static FileSelectionResult showFileChooser(@NotNull SelectMode modeSelect, @Nullable File dirInit, @Nullable String sFilename, @Nullable List<FileChooser.ExtensionFilter> filters, @Nullable FileChooser.ExtensionFilter format) {
        return showFileChooser(modeSelect, dirInit, sFilename, filters, format, modeSelect.getTitle());
    }

    @NotNull
    public static FileSelectionResult showFileChooser(@NotNull SelectMode modeSelect, @Nullable File dirInit, @Nullable List<FileChooser.ExtensionFilter> filters) {
        return showFileChooser(modeSelect, dirInit, "", filters, null, modeSelect.getTitle());
    }

    @NotNull
    @Override
    public FileSelectionResult show(@NotNull SelectMode modeSelect, @Nullable File dirInit, @Nullable String sFilename, @Nullable List<FileChooser.ExtensionFilter> filters,
                                    @Nullable RvTranslation trTitle) {
        return showFileChooser(modeSelect, dirInit, sFilename, filters, null, trTitle);
    }

    @NotNull
    public static FileSelectionResult showFileChooser(@NotNull SelectMode modeSelect, @Nullable File dirInit, @Nullable String sFilename, @Nullable List<FileChooser.ExtensionFilter> filters,
                                                      @Nullable FileChooser.ExtensionFilter format, @Nullable RvTranslation trTitle) {
        FileChooser ch = new FileChooser();
        if (sFilename != null) {
            ch.setInitialFileName(sFilename);
        }
        ch.setTitle(trTitle == null ? "" : trTitle.toString());

        // If dirInit names a file, its folder becomes the initial directory and its name the
        // initial file name.
        if (dirInit != null && dirInit.exists()) {
            File dir = RvUtilFile.getFolder(dirInit);
            if (dir != null) {
                ch.setInitialDirectory(dir);
            }
            if (!Objects.equals(dir, dirInit)) {
                ch.setInitialFileName(dirInit.getName());
            }
        }
        if (filters != null) {
            for (FileChooser.ExtensionFilter filter : filters) {
                ch.getExtensionFilters().add(filter);
            }
        }
        if (format != null) {
            ch.setSelectedExtensionFilter(format);
        }
        return showFileChooser(modeSelect, ch);
    }

    @Nullable
    public static File showDirectoryChooser(SelectMode modeSelect) {
        return showDirectoryChooser(modeSelect, null, modeSelect.getTitle());
    }

    @Nullable
    public static File showDirectoryChooser(@NotNull SelectMode modeSelect, @Nullable File dirInit, @Nullable RvTranslation trTitle) {
        DirectoryChooser ch = new DirectoryChooser();
        ch.setTitle(trTitle == null ? "" : trTitle.toString());
        // Falls back to the last chosen directory when dirInit is null or does not exist.
        ch.setInitialDirectory((dirInit != null && dirInit.exists()) ? dirInit : s_directoryLast);
        FileSelectionResult res = showDirectoryChooser(modeSelect, ch);
        if (!res.isValid())
            return null;

        // Only a valid selection is remembered, for the next chooser that has no usable initial
        // directory.
        s_directoryLast = res.getFile();
        return s_directoryLast;
    }

    @NotNull
    public static FileSelectionResult showDirectoryChooser(SelectMode modeSelect, DirectoryChooser ch) {
        FileSelectionResult results = new FileSelectionResult(null, null);
        if (!RvAppState.ifCurrentTest(RvAppState::isInitJavaFX)) {
            Rvlog.logger.error("JavaFX NOT initialized for FileChooser.");
            return results;
        }

        JFXFileChooser chooser = new JFXFileChooser(ch);
        List<File> vFiles = new ArrayList<>();

        switch (modeSelect) {
            case OPEN_ONE:
                vFiles.add(chooser.showOpenDialog());
                break;
            case SAVE_ONE:
                // showSaveDialog uses the file chooser, which is null for a directory-backed
                // instance, so the directory dialog is shown instead.
                vFiles.add(chooser.showDialogDir(c -> c.showDialog(null)));
                break;
            default:
                Rvlog.logger.error("Unknown directory select mode: " + modeSelect);
                break;
        }
        results = new FileSelectionResult(vFiles, null);
        return results;
    }

    /**
     * Runs a callable on the JavaFX application thread while a modal dialog blocks the Swing event queue.
     */
    protected class SynchronousJFXCaller<T> {
        private final Callable<T> callable;

        public SynchronousJFXCaller(Callable<T> callable) {
            this.callable = callable;
        }

        /**
         * Blocks the calling Swing thread until the callable finishes on the JavaFX thread. Throws
         * IllegalStateException if JavaFX does not start the task within the start timeout.
         */
        public T call(long startTimeout, TimeUnit startTimeoutUnit) throws Exception {
            // Latch released after JavaFX task starts
            CountDownLatch taskStarted = new CountDownLatch(1);
            // Set to true to prevent a delayed task startup
            AtomicBoolean taskCancelled = new AtomicBoolean(false);

            // Dialog used to block the event dispatch queue until the callable
            // completes
            JDialog modalBlocker = new JDialog();
            modalBlocker.setModal(true);
            modalBlocker.setUndecorated(true);
            // On Linux the blocker stays opaque; elsewhere zero opacity makes it invisible while
            // it still keeps modality.
            if (!RvUtil.OperatingSystem.isLinux())
                modalBlocker.setOpacity(0.0f);  // hide the dialog and its frame to simulate native decoration (not that nice for linux)
            modalBlocker.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // Latch released when the task completes (or throws) AND the modal
            // dialog is visible
            CountDownLatch modalityLatch = new CountDownLatch(1);

            // The future that actually invokes the task. The task will be
            // started by `Platform.runLater()` but may complete in the Swing
            // dispatch thread or the JavaFX application thread
            FutureTask<T> task = new FutureTask<>(() -> {
                // The lock is shared with the timeout branch below, so a task that starts late
                // either sees the cancel flag and does nothing, or counts down before cancellation
                // can be set.
                synchronized (taskStarted) {
                    if (taskCancelled.get()) {
                        return null;
                    }
                    // Release `taskStarted` after the call to `Platform.runLater()`
                    // returns so that if this is called after the timeout in call()
                    // above, it does not run INSTEAD of `latch.countDown()` but
                    // immediately after
                    taskStarted.countDown();
                }
                try {
                    return callable.call();
                } finally {
                    // Wait for the dialog to be visible before hiding it
                    modalityLatch.await();
                    // Schedule the hiding of the dialog in the Swing event queue,
                    // thus scheduling it to happen after the dialog is shown
                    SwingUtilities.invokeLater(() -> {
                        modalBlocker.setVisible(false);
                    });
                }
            });

            Platform.runLater(task);

            // The timeout covers only the task's start on the JavaFX thread, not how long the user
            // keeps the chooser open.
            if (!taskStarted.await(startTimeout, startTimeoutUnit)) {
                // `taskCancelled` gets set to `true` in a synchronized block since
                // we want to make sure the task hasn't started between the `await`
                // call timing out and the instruction that sets cancelled to true
                synchronized (taskStarted) {
                    // Once `taskCancelled` is `true`, the task will not start
                    // thus we need to check if the task actually started inside the
                    // synchronized block since it may have started after the `await` timed
                    // out but before we locked the `taskStarted` object
                    if (!taskStarted.await(0, TimeUnit.MILLISECONDS)) {
                        taskCancelled.set(true);
                        throw new IllegalStateException("JavaFX was shut down or is unresponsive");
                    }
                }
            }

            // Wait for the dialog to be displayed in the event dispatch thread
            SwingUtilities.invokeLater(modalityLatch::countDown);
            // Show the modal dialog (blocker) which blocks the event dispatch queue
            // until the dialog is hidden, allowing the JavaFX file chooser to
            // show, but blocking anything else from happening
            modalBlocker.setVisible(true);
            // The previous call only returns once the modal dialog is hidden again,
            // so dispose it now.
            modalBlocker.dispose();

            try {
                // Unwraps ExecutionException so the chooser's own exception reaches the caller;
                // any other Throwable is wrapped in AssertionError.
                return task.get();
            } catch (ExecutionException ex) {
                Throwable ec = ex.getCause();
                if (ec instanceof Exception) {
                    throw (Exception) ec;
                }
                if (ec instanceof Error) {
                    throw (Error) ec;
                }
                throw new AssertionError("Unexpected exception type", ec);
            }
        }
    }
}
