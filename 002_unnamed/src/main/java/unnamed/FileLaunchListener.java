/*
 * Button action that starts the configured application on a background thread and passes it the
 * project's selected source folder. The executable path is the config's application path followed
 * by its file name. If no file exists there, the click does nothing.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import panels.Panel_ProjectDetail;

class FileLaunchListener implements ActionListener {
    FileLaunchListener(Panel_ProjectDetail panel) {
        this.panel = panel;
    }

    final Panel_ProjectDetail panel;

    @Override
    public void actionPerformed(ActionEvent e) {
        final String exePath = panel.getSoftwareConfig().get_APPLICATION_PATH() + panel.getSoftwareConfig().get_APPLICATIONFILENAME();
        final File file = new File(exePath);
        if (!file.exists()) {
            return;
        }
        final String s = panel.sourceFolder.get_selectedPath().toString();
        final Thread t = new Thread(new ProcessLauncher(this, exePath, s));
        t.start();
    }
}
