/*
 * Saves only if the user approves a file: the controller's property names are ordered by their
 * mapped integers, joined into one UTF-8 line, and the controller's changed flag is then cleared.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Saves the timeline's property names to a chosen file, on one line in their order, as
 * {@link Controller#load} reads them back.
 */
class SaveDataAction extends AbstractAction {

    final MainFrame2 frame;
    private final MainFrame2 window;

    SaveDataAction(MainFrame2 frame, String name, MainFrame2 window) {
        super(name);
        this.frame = frame;
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (fileChooser.showSaveDialog(this.window) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        List<Map.Entry<String, Integer>> names = new ArrayList<>(this.frame.controller.getProperties().entrySet());
        // The sort is stable, so names with equal values keep the map's iteration order; {b=2,
        // a=1} gives "a b".
        names.sort(Map.Entry.comparingByValue());
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, Integer> name : names) {
            // The space goes only between names, so the line has no leading space.
            line.append(line.length() == 0 ? "" : " ").append(name.getKey());
        }
        try (PrintWriter out = new PrintWriter(fileChooser.getSelectedFile(), "UTF-8")) {
            out.println(line);
            // Reached only when the file could be opened; if opening fails, the error is logged
            // and the flag stays set.
            this.frame.controller.setChanged(false);
        } catch (IOException exp) {
            Log.Logger2.error(Log.describe(exp));
        }
    }
}
