/*
 * On action, reads the page view of the first frame and gives the printer job a one-page printable
 * that paints that view. The job title comes from the second frame. Printing starts only once the
 * user confirms the print dialog.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.AbstractAction;

/** Prints the timeline page, scaled to the width of the paper. */
class PrintAction extends AbstractAction {

    final MainFrame2 frame;
    private final MainFrame2 window;

    PrintAction(MainFrame2 frame, String name, MainFrame2 window) {
        super(name);
        this.frame = frame;
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        PageView page = this.frame.pageView;
        // A missing page or one without width is not printed, and no dialog is shown.
        if (page == null || page.getWidth() <= 0) {
            return;
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(this.window.getTitle());
        job.setPrintable((graphics, format, index) -> {
            if (index > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g = (Graphics2D) graphics;
            g.translate(format.getImageableX(), format.getImageableY());
            // Shrinks but never enlarges: a 1200-wide page on 600 of imageable width gives 0.5,
            // and a 400-wide page stays at 1.
            double scale = Math.min(1.0, format.getImageableWidth() / page.getWidth());
            g.scale(scale, scale);
            g.clipRect(0, 0, page.getWidth(), page.getHeight());
            page.paint(g);
            return Printable.PAGE_EXISTS;
        });
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException exp) {
                Log.Logger2.error(Log.describe(exp));
            }
        }
    }
}
