package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class FileLaunchListener implements ActionListener {
    FileLaunchListener(RecordFormPanel panel) {
        this.panel = panel;
    }

    final RecordFormPanel panel;

    @Override
    public void actionPerformed(ActionEvent e) {
        final String exePath = panel.context.getDirectory() + panel.context.getFileName();
        final File file = new File(exePath);
        if (!file.exists()) {
            return;
        }
        final String s = panel.resultPanel.getValue().toString();
        final Thread t = new Thread(new ProcessLauncher(this, exePath, s));
        t.start();
    }
}
