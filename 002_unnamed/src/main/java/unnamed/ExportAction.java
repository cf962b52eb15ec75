/*
 * Runs when the action fires: it takes the page view of the frame, asks for a target file in a
 * save dialog parented to the window, paints the page into an image of the page's own size and
 * writes it as PNG. A missing or zero-sized page, or a cancelled dialog, ends the action with
 * nothing written.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/** Exports the timeline page, as shown, to a PNG image in a chosen file. */
class ExportAction extends AbstractAction {

    final MainFrame2 frame;
    private final MainFrame2 window;

    ExportAction(MainFrame2 frame, String name, MainFrame2 window) {
        super(name);
        this.frame = frame;
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        PageView page = this.frame.pageView;
        // A BufferedImage cannot be made with a width or height of zero, so an unlaid-out page is
        // skipped here.
        if (page == null || page.getWidth() <= 0 || page.getHeight() <= 0) {
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (fileChooser.showSaveDialog(this.window) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fileChooser.getSelectedFile();
        // The check ignores case: "plan" becomes "plan.png", while "Plan.PNG" is kept as it is.
        if (!file.getName().toLowerCase().endsWith(".png")) {
            file = new File(file.getPath() + ".png");
        }
        BufferedImage image = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setClip(0, 0, page.getWidth(), page.getHeight());
            page.paint(g);
        } finally {
            g.dispose();
        }
        try {
            // A failed write is only logged; the user gets no message.
            ImageIO.write(image, "png", file);
        } catch (IOException exp) {
            Log.Logger2.error(Log.describe(exp));
        }
    }
}
