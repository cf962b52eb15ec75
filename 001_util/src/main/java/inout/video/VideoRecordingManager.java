package inout.video;

import inout.ScreenshotManager;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.videoio.VideoWriter;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.opencv.RvUtilOCVMat;
import util.orga.Feature;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.threed.RvCanvas3DRenderListener;

/**
 * Records one panel as video: a scheduled task grabs frames into a queue while a separate thread
 * drains that queue into an OpenCV VideoWriter. The two sides share state only through the queue
 * and the m_isRecording flag.
 */
public class VideoRecordingManager {

    /** Le chemin de destination par défaut lorsque Rivets est en mode débogage */
    private static final Path CHEMIN_DE_TEST = Paths.get("C:\\Users\\testuser\\Documents\\Test\\video.mp4");
    /** La file d'images capturées et à enregistrer sur le disque */
    private Queue<Mat> m_imagePool = new ConcurrentLinkedQueue<>();
    /**
     * Read on the capture thread, the encoder thread and the caller. changePanel during a
     * recording switches the source of the next grabbed frame.
     */
    @NotNull
    private RvPanel m_panelToRecord;
    /** Flag indiquant l'état de l'enregistrement */
    private boolean m_isRecording = false;
    /** La tâche planifiée responsable de la capture d'image de l'écran */
    private ScheduledFuture<?> scheduleAtFixedRate;
    /** La dernière image capturée par la tâche planifiée */
    private Mat m_lastImage;
    /** L'écouteur du panneau 3D qui mettra à null m_lastImage pour indiquer qu'une nouvelle image
     * doit être capturée */
    private RvCanvas3DRenderListener m_renderListener;
    /** La fonction de rappel pour renvoyer l'avancement de la vidéo */
    private ProgressConsumer m_progressConsumer;
    /**
     * Le nombre d'images à la fin de l'encodage de la vidéo. N'a que l'intéret de
     * déterminer le pourcentage d'encodage après l'enregistrement des m_lastImages
     */
    private int m_finalPoolSize = -1;
    /** Le nombre d'images sauvegardées */
    private int m_encodedImages = -1;
    /** Le nombre d'images encodées quand l'utilisateur a cassé l'enregistrement */
    private int m_alreadyEncodedImageWhenStopped = -1;
    /** L'image de destination à la fin de l'enregistrement */
    private File m_fileVideoDestination = null;
    /** La dimension maximale des images enregistrées */
    private Dimension m_maxImageDimension = new Dimension();
    
    /**
     * @return l'image de destination à la fin de l'enregistrement, ou bien null si aucun fichier
     *         n'a encore été choisi
     */
    public File getFile() {
        return m_fileVideoDestination;
    }

    /**
     * Crée le moniteur de vidéo.
     * 
     * @param panelToRecord
     *            La panneau duquel il faut capturer l'image
     * @param progressConsumer
     *            L'interface de la fonction de rappel de progression
     */
    public VideoRecordingManager(RvPanel panelToRecord, ProgressConsumer progressConsumer) {
        // Chains to the single-argument constructor first, so the render listener exists before
        // the callback is stored.
        this(panelToRecord);
        if (progressConsumer == null) {
            Rvlog.logger.error("[VIDEO RECORDING] Strange thing that this progressConsumer"
                    + " is set as null");
        }
        // A null callback is only logged; setProgress and encodeAndSave check for null before
        // every use.
        m_progressConsumer = progressConsumer;
    }

    /**
     * Crée le moniteur de vidéo
     * 
     * @param panelToRecord
     *            La panneau duquel il faut capturer l'image
     */
    public VideoRecordingManager(RvPanel panelToRecord) {
        m_panelToRecord = panelToRecord;
        // The listener only clears the cached frame after each render. That is how
        // getRenderedFrame knows to grab a fresh screenshot instead of repeating the previous one.
        m_renderListener = phase -> {
            if (phase == RvCanvas3DRenderListener.Phases.POST_RENDER) {
                // Indique au thread d'enregistrement qu'une nouvelle image sera rendue
                m_lastImage = null;
            }
            // Returns false in every phase.
            return false;
        };
    }

    /**
     * Prépare et initialise l'encodeur avec les bons paramètres
     * 
     * @param file
     *            Le fichier dans lequel la vidéo est écrite
     * @param size
     *            Les dimensions de l'image
     * @return un encodeur de vidéo
     */
    @NotNull
    private VideoWriter prepareEncoder(File file, Size size) {
        Rvlog.logger.info("[VIDEO RECORDING] Preparing encoder");
        // OpenCV's native side is initialised before any VideoWriter is built.
        RvUtilImage.initOCV();
        // Codec de la vidéo
        int fourcc = VideoWriter.fourcc('M', 'P', '4', '2');
        // Nombre d'images par seconde
        final double fps = FRAMERATE;
        // et c'est parti!!!
        return new VideoWriter(file.getAbsolutePath(), fourcc, fps, size);
    }

    /**
     * Encode les images de {@link #m_imagePool} dans la vidéo tant que l'enregistrement est en
     * cours ou qu'il reste des images, puis finalise la vidéo
     */
    private void encodeAndSave(VideoWriter writer) {
        // The counter restarts at 0 for each recording. -1 means no encoding loop has started yet.
        m_encodedImages = 0;
        try {
            // The loop keeps going after stopRecording until the queue is drained, so frames
            // captured before the stop still reach the file.
            while (m_isRecording || !m_imagePool.isEmpty()) {
                // On essaie d'obtenir une image et on passe à la suite tout de suite si on
                // n'en a
                Mat mat = m_imagePool.poll();
                if (mat != null) {
                    m_encodedImages++;
                    // The remaining count is read after the poll. While recording this only
                    // reports "Enregistrement ..."; after the stop it becomes the percentage.
                    setProgress(m_imagePool.size());
                    // Ecrit immédiatement l'image dans le fichier
                    writer.write(mat);
                } else {
                    // Petite pause
                    Thread.yield();
                }                
            }
            Rvlog.logger.info("[VIDEO RECORDING] Finishing video encoding...");
            // Notifie à l'encodeur que c'est fini
            writer.release();
        } catch(Error e) {
            if (m_isRecording) {
                Rvlog.logger.error("[VIDEO RECORDING] Error encoding the image %L",
                        m_encodedImages);
            } else {
                Rvlog.logger.error("[VIDEO RECORDING] Finalizing the video failed");
            }
        }            
        // The final 1f is sent on both the normal path and the Error path.
        if (m_progressConsumer != null) {
            m_progressConsumer.accept(1f, "Fini");
        }
        Rvlog.logger.info("[VIDEO RECORDING] Video ready");
        // Je vide le pool d'images restantes s'il en reste
        m_imagePool.clear();
    }

    /**
     * Méthode pratique qui appelle
     * {@link #startRecording(File) startRecording(vidéoDestination.toFile())}
     * 
     * @see #startRecording(File)
     */
    public boolean startRecording(Path videoDestination) {
        // Only in debug mode does an empty path become the fixed test file. Otherwise the empty
        // path is passed on unchanged.
        if (Feature.DebugMode.toBoolean() && "".equals(videoDestination.toString())) {
            return startRecording(CHEMIN_DE_TEST.toFile());
        } else {
            return startRecording(videoDestination.toFile());
        }
    }

    /**
     * Méthode pratique qui appelle {@link #startRecording(File) startRecording(new
     * File(vidéoDestination))}
     * 
     * @see #startRecording(File)
     */
    public boolean startRecording(String videoDestination) {
        // Same rule as the Path overload: the fallback to the test file applies only when the
        // string is empty and debug mode is on.
        if (Feature.DebugMode.toBoolean() && "".equals(videoDestination)) {
            return startRecording(CHEMIN_DE_TEST.toFile());
        } else {
            new File(videoDestination);
            return startRecording(new File(videoDestination));
        }
    }

    /**
     * Lance l'enregistrement vidéo dans {@code videoDestination}. Cette méthode ne fait rien et
     * retourne 'false' si l'enregistrement est déjà commencé
     * 
     * @param videoDestination
     *            Le chemin de destination de la vidéo
     * @return True si l'enregistrement vient d'être commencée ou faux sinon
     */
    public boolean startRecording(File videoDestination) {
        // The destination is stored before the already-recording check, so getFile reflects the
        // last request even when that call returns false.
        m_fileVideoDestination = videoDestination;
        if (m_isRecording) {
            return false;
        }
        /** L'enregistreur de l'image de l'écran */
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // Both the capture period and the initial delay: 1000 / 60 = 16 ms in integer division,
        // which is about 62.5 captures per second against a declared 60 fps.
        long initialDelay = 1000 / FRAMERATE; // Milliseconds
        // The latch makes the caller wait until the recording thread has either started capturing
        // or failed to create the Robot. The return value then reflects the outcome.
        CountDownLatch latch = new CountDownLatch(1);
        Thread recordThread = new Thread(() -> {
            try {
                // The encoder size comes from the canvas size at start. Frames grabbed later at
                // another size are written as they are.
                RvCanvas3D canvas = m_panelToRecord.canvas();
                // Prépare l'encodeur
                VideoWriter enc = prepareEncoder(videoDestination, new Size(canvas.getWidth(),
                        canvas.getHeight()));
                // Prépare le listener du panneau pour lui dire de capturer l'image 3D
                canvas.addRenderListener(m_renderListener);
                // Crée le robot qui va capturer l'image de l'écran
                Robot roby = new Robot();
                // Capture les images à la fréquence FRAMERATE
                scheduleAtFixedRate = scheduler.scheduleAtFixedRate(() -> getRenderedFrame(roby),
                        initialDelay, initialDelay, TimeUnit.MILLISECONDS);
                // Indique au thread de lancer l'encodage
                m_isRecording = true;
                // Le thread autorisé à continuer
                latch.countDown();
                // Lance la boucle d'enregistrement
                encodeAndSave(enc);
            } catch (AWTException e1) {
                // On this path the flag stays false, so startRecording returns false. The
                // scheduler thread created above is not started in this case.
                Rvlog.logger.error("[VIDEO RECORDING] Cannot create the robot");
            } finally {
                latch.countDown();
                scheduler.shutdown();
            }
        });
        recordThread.start();
        Rvlog.logger.info("[VIDEO RECORDING] Starting recording...");
        try {
            // If the wait is interrupted, the current flag is returned, which may still be false
            // while the thread is starting.
            latch.await();
        } catch (InterruptedException e) { }
        return m_isRecording;
    }

    /**
     * Capture une image qu'on mémorise dans {@link #m_lastImage}. Si on avait déjà une dernière
     * image non nulle, on ne capture pas d'autre image et on réutilise celle-ci !
     * 
     * @param robot
     *            Le robot qui capture l'image de l'écran
     */
    private void getRenderedFrame(Robot robot) {
        // When no render has happened since the last grab, the same Mat reference is queued again,
        // so the video keeps the frame duration in step with real time.
        if (m_lastImage == null) {
            BufferedImage image = ScreenshotManager.screenGrab(robot, m_panelToRecord.canvas());
            m_lastImage = RvUtilOCVMat.imgToMatCV(image);
        }
        m_imagePool.add(m_lastImage);

    }

    /**
     * Arrêt de l'enregistrement. Il dit à l'enregistreur de s'arrêter et arrête la capture des
     * images.
     * 
     * @return true si la capture des images a bien été annulée, false sinon
     */
    public boolean stopRecording() {
        // L'avancement est calculé en fonction de combien reste de la taille initiale de la file
        m_finalPoolSize = m_imagePool.size();
        // Snapshots of the counters taken at the moment of the stop. setProgress switches to
        // percentages only once m_finalPoolSize is no longer -1.
        m_alreadyEncodedImageWhenStopped = m_encodedImages;
        // Dit à l'enregistreur d'arrêter
        m_isRecording = false;
        // Prévient le renderer qu'il ne doit plus se préoccuper de l'enregistrement
        m_panelToRecord.canvas().removeRenderListener(m_renderListener);
        // Arrête l'enregistrement de l'image
        if (scheduleAtFixedRate != null) {
            // cancel(false) lets a capture already running finish, so one more frame can be queued
            // after the stop.
            return scheduleAtFixedRate.cancel(false);
        }
        return false;
    }

    /**
     * Ajoute un pixel à l'image si les dimensions de l'image ne sont pas paires, et la ramène aux
     * dimensions de la première image traitée. Indiquons que le {@code originalImage} n'est pas
     * modifié
     * 
     * @param originalImage
     *            L'image à évaluer
     * @return une copie de l'image aux bonnes dimensions
     */
    private BufferedImage resizeImageIfNeeded(BufferedImage originalImage) {
        // Ajoute un pixel si le nombre n'est pas pair
        int newWidth = originalImage.getWidth();
        int newHeight = originalImage.getHeight();
        // Odd sizes are rounded up to even. For example, 641x481 becomes 642x482.
        if (originalImage.getWidth() % 2 != 0) {
            newWidth++;
        }
        if (originalImage.getHeight() % 2 != 0) {
            newHeight++;
        }
        BufferedImage resizedImage = null;
        Graphics2D g = null;
        // The first image processed fixes the reference size. Every later image is stretched to
        // that size, whatever its aspect ratio.
        if (m_maxImageDimension.getWidth() == 0 && m_maxImageDimension.getHeight() == 0) {
            m_maxImageDimension.setSize(newWidth, newHeight);
            resizedImage = new BufferedImage(newWidth, newHeight, originalImage.getType());
            g = resizedImage.createGraphics();
            g.drawImage(originalImage, 0, 0, newWidth, newHeight, null);
        } else if (newWidth == m_maxImageDimension.getWidth()
                && newHeight == m_maxImageDimension.getHeight()) {
            resizedImage = new BufferedImage(newWidth, newHeight, originalImage.getType());
            g = resizedImage.createGraphics();
            g.drawImage(originalImage, 0, 0, newWidth, newHeight, null);
        } else {
            resizedImage = new BufferedImage((int) m_maxImageDimension.getWidth(),
                    (int) m_maxImageDimension.getHeight(), originalImage.getType());
            g = resizedImage.createGraphics();
            g.drawImage(originalImage, 0, 0, (int) m_maxImageDimension.getWidth(),
                    (int) m_maxImageDimension.getHeight(), null);
        }
        if (g != null) {
            g.dispose();
        }
        return resizedImage;
    }

    /**
     * Change le panneau à enregistrer. Pour assurer la compatibilité du média, assurez-vous que le
     * nouveau panneau possède les mêmes dimensions que l'ancien
     * 
     * @param panelToRecord
     *            Le nouveau panneau à enregistrer
     */
    public void changePanel(RvPanel panelToRecord) {
        // This does not move the render listener to the new panel's canvas.
        m_panelToRecord = panelToRecord;
    }

    /**
     * @return le panel en cours d'enregistrement
     */
    public RvPanel getCurrentPanel() {
        return m_panelToRecord;
    }

    /**
     * Notifie l'avancement de l'enregistrement
     * 
     * @param remaining
     *            Le nombre d'images restants pour finir.
     */
    public void setProgress(int remaining) {
        if (m_progressConsumer == null) {
            return;
        }
        // The percentage is measured against the queue size at the stop. For example, with 200
        // left at the stop and 50 remaining now, 1 - 50/200 = 0.75.
        if (!m_isRecording && m_finalPoolSize != -1) {
            // En % de fin
            float val = 1 - ((float) remaining / m_finalPoolSize);
            m_progressConsumer.accept(val, RvUtil.fmt("plus que {0} frames", remaining));
        } else {
            // A null value means progress is indeterminate during recording.
            m_progressConsumer.accept(null, "Enregistrement ...");
        }
    }

    /** La fonction de rappel pour notifier l'évolution de l'enregistrement de la vidéo */
    @FunctionalInterface
    public interface ProgressConsumer extends BiConsumer<Float, String> {}

    /** La fréquence de l'image */
    private static final int FRAMERATE = 60;
}
