/*
 * Captures a small rendering of the current view, shows it in a CaptureDialog and uploads it on a
 * background thread while the dialog saves it under a dated folder. A ViewCapture is built either
 * from a ViewedDocument directly or from a PovPanel, whose constructor rejects panels without a
 * capture-capable session; launch and the static captureAndSave are the entry points.
 * captureAndSave chains an asynchronous render, dialog creation and upload, reads or asks for the
 * title on the calling thread, then waits for the dialog before starting it. Messages and
 * file-name parts come from the strings table filled when the class loads.
 */
package unnamed;

import java.awt.AWTException;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Main class used to capture and spawn task to upload the current view
 */
public class ViewCapture {
    /**
     * Session whose name and EDF name go into the log line and the saved file name.
     */
    private final BaseItem session;
    private final ViewedDocument document;
    /**
     * Registered with AppContext at the start of captureAndSave and removed in its finally block,
     * so it lasts for one call only.
     */
    private final WorkspaceBinding keyFilter = new AcceptAllKeyFilter(this);

    public ViewCapture(ViewedDocument document) {
        this.document = document;
        // Unlike the panel constructor, this path checks neither for a null session nor for
        // capture support.
        this.session = document.getSession(true, true, true);
    }

    public ViewCapture(PovPanel panel) {
        // Each failed check throws IllegalStateException with a message from strings; the catch
        // blocks rethrow the same object, so launch receives and logs it.
        if(!panel.drawMouseDistanceInfo())throw(new IllegalStateException(strings[4]));
        try {
            this.session = panel.locator();
            if(session == null)throw(new IllegalStateException(strings[0]));
        }catch(IllegalStateException e) {throw(passThrough(e));}
        // check that this session supports capture
        try {
            if(!session.supportsCapture())throw(new IllegalStateException(strings[2]));
        }catch(IllegalStateException e) {throw(passThrough(e));}
        this.document = panel.getDocument();
    }

    /**
     * Returns the given exception unchanged so that the caller can rethrow it.
     * @param e A {@link IllegalStateException} that should be rethrown directly in the caller
     * @return The given {@link IllegalStateException}
     */
    private static IllegalStateException passThrough(IllegalStateException e) {return e;}

    /**
     * fltAspectRatio is width over height: the preview is rendered 200 pixels wide and 200 / ratio
     * high, so 4.0 / 3 gives 200 x 150. With isQuickSave the user is asked for a title first;
     * otherwise the document's current title is used.
     */
    public void captureAndSave(double fltAspectRatio, boolean isQuickSave) {
        // Read before any dialog opens; a value of 0 makes a quick save use the title as stored
        // back by the document rather than the typed text.
        int state = TransformMode.current();
        AppContext appContext = AppContext.getInstance();
        try {
            JFrame owner = appContext.getFrame();
            appContext.addBinding(keyFilter);

            CompletableFuture<CaptureDialog> grabTask = CompletableFuture
                    // render the image off the calling thread
                    .supplyAsync(() -> document.render(200, (int) (200 / fltAspectRatio)))
                    .thenApply(image -> {
                        try {
                            return new CaptureDialog(owner, image, appContext, 8);
                        } catch(AWTException e) {
                            // Wrapping the checked AWTException fails grabTask, which then
                            // surfaces as ExecutionException from get below.
                            throw new RuntimeException(e);
                        }
                    });

            // start a serial task that will send the data when it is ready
            CompletableFuture<Void> pushTask = grabTask.thenAccept(dialog -> {
                Log.Logger2.info(strings[14] + session.getName());
                // Progress is set to 0.005 before the upload and to false with 1.0 after it; the
                // upload reports intermediate values through the callback.
                new Thread(() -> {
                    dialog.setProgress(true, 0.005);
                    BufferedImage image = dialog.getImage();
                    document.upload(image, p -> dialog.setProgress(true, p));
                    dialog.setProgress(false, 1.0);
                }).start();
            }).exceptionally(e -> {
                Log.Logger2.error(strings[1]);
                Log.Logger2.error(Log.formatThrowable(e));
                return null;
            });

            String strDescription;
            if(isQuickSave) {
                // query a title
                strDescription = JOptionPane.showInputDialog(owner, strings[6]);
                // and save it
                document.setTitle(strDescription, true);
                if(state == 0) {
                    strDescription = document.getTitle();
                }
            } else {
                strDescription = document.getTitle();
            }
            // remove characters that would make this string ill-suited for filename usage
            strDescription = strDescription.replaceAll(strings[8], "");

            // wait for the dialog so that failure can be handled synchronously
            CaptureDialog dialog = grabTask.get(10, TimeUnit.SECONDS);
            // Target is desktopDir, then a folder named by a prefix plus the current date in the
            // strings pattern, then a file name formatted from the session's EDF name, session
            // name and cleaned description; pushTask is handed over with it.
            dialog.startTask(strDescription, desktopDir.resolve(Paths.get(strings[12] + new SimpleDateFormat(strings[5]).format(new Date()))).resolve(
                    CollectionUtil.format(strings[9], new Object[]{session.getEDFName(strings[7], strings[13], strings[11]), session.getName(), strDescription})), pushTask);
            dialog.setVisible(true);
        } catch(InterruptedException e) {
            // get clears the interrupt flag when it throws, so it is set again for callers.
            Thread.currentThread().interrupt();
        } catch(ExecutionException | TimeoutException e) {
            // A 10-second timeout or any failure while rendering or building the dialog ends here
            // and is only logged.
            Log.Logger2.error(strings[10]);
            Log.Logger2.error(Log.formatThrowable(e));
        } finally {
            appContext.removeBinding(keyFilter);
        }
    }

    public static void launch() {
        try {
            PovPanel plotArea = PovPanel.findActive();
            // Any IllegalStateException from the constructor's checks or from the capture itself
            // is logged instead of propagated.
            new ViewCapture(plotArea).captureAndSave(4.0 / 3, true);
        } catch(IllegalStateException e) {
            Log.Logger2.error(strings[3]);
            Log.Logger2.error(Log.formatThrowable(e));
        }
    }

    public static void captureAndSave(ViewedDocument doc, boolean isQuickSave) {
        // Same 4:3 ratio as launch, but the caller chooses whether to ask for a title.
        new ViewCapture(doc).captureAndSave(4.0 / 3, isQuickSave);
    }

    /**
     * Default directory reported by the file chooser's file system view; every saved capture goes
     * below it.
     */
    private static final Path desktopDir;

    /**
     * Log messages, the regex for the file-name filter, the date pattern and the name template
     * used above; indices 0 to 14 are read.
     */
    private static final String[] strings;

    static {
        // decode the two obfuscated string tables; each entry is preceded by its length
        String[] decoded = new String[15];
        int decodedLen = 0;
        String s = "";
        int t = "".length();
        int chunkLen = '1';
        int x = -1;
        int key = 46;
        boolean secondTable = false;
        while(true) {
            x++;
            char[] c = s.substring(x, x + chunkLen).toCharArray();
            int fr = 0;
            do {
                int mask;
                switch(fr % 7) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 68;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                c[fr] = (char)(c[fr] ^ (key ^ mask));
                fr++;
            } while(fr < c.length);
            decoded[decodedLen++] = new String(c).intern();
            x += chunkLen;
            if(x < t) {
                // The character after each chunk gives the length of the next one.
                chunkLen = s.charAt(x);
                continue;
            }
            if(secondTable) {
                break;
            }
            secondTable = true;
            s = "";
            t = "".length();
            chunkLen = '\f';
            x = -1;
            key = 85;
        }
        strings = decoded;
        desktopDir = new JFileChooser().getFileSystemView().getDefaultDirectory().toPath();
    }
}
