/*
 * Runs a background task that simulates a point cloud from every item of a group and writes it as
 * an XYZ file named after the group in the group's related DE directory. doInBackground drives the
 * whole flow. It shows the progress bar with a cancel action, then has each item, found
 * recursively, feed one shared RvPointCloudSimulator, and then finishes the simulator. If the run
 * is cancelled the written file is deleted. Otherwise the user may build a SIOC from the file
 * through RvUtilPointCloud.createOctreeFromFile.
 */
package beltatra;

import app.deitem.RvDEItemGroup;

import io.files.CloudFileFormat;

import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import tasks.RvTask;

import util.RvMutable;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.pointcloud.RvUtilPointCloud;

class SimulatePointCloudTask extends RvTask {

    private final ContextualMenuManager contextualMenuManager;
    private final String actionName;
    private final RvDEItemGroup group;
    private final RvTranslation itemText;
    /**
     * These three settings are passed unchanged to the RvPointCloudSimulator constructor.
     */
    private final double voxelSize;
    private final double coordPrecision;
    private final boolean greyscale;

    SimulatePointCloudTask(ContextualMenuManager manager, RvProgressBar progressBar, String actionName, RvDEItemGroup group, RvTranslation itemText, double voxelSize, double coordPrecision, boolean greyscale) {
        super(progressBar);
        this.contextualMenuManager = manager;
        this.actionName = actionName;
        this.group = group;
        this.itemText = itemText;
        this.voxelSize = voxelSize;
        this.coordPrecision = coordPrecision;
        this.greyscale = greyscale;
    }

    /**
     * Always returns null. Any exception inside the try block is printed and swallowed, so the
     * closing progress update and the hiding of the bar still run.
     */
    @Override public Integer doInBackground() {
        super.doInBackground();
        int progress = 0;
        publish(progress);
        if(m_progressBar != null) {
            m_progressBar.setMyComponentsVisible(true, true, true, RvTranslation.getString(actionName), 0);
            // The button only calls cancelMe. The item loop below notices the request by polling
            // isRequestingCancellation.
            Action action = new AbstractAction("") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SimulatePointCloudTask.this.cancelMe();
                }
            };
            m_progressBar.setCancelAction(action);
        }
        try {
            String destDir = group.getRelatedDE().DEDirectory();
            Path destFolder = Paths.get(destDir);

            CloudFileFormat formatExport = CloudFileFormat.XYZ;
            // A null or empty group name falls back to "no_name". For example, a group named
            // "Ligne1" gives "Ligne1" followed by the XYZ format's main extension.
            String pointCloudFileNameNoExtension = !RvUtil.isNullOrEmpty(group.name())
                    ? group.name()
                    : "no_name";
            String pointCloudFileName = pointCloudFileNameNoExtension + formatExport.getExtensionMain().getDotExt();
            Path pathOut = destFolder.resolve(pointCloudFileName);

            int nbItems = group.nbItemsRecursive();
            // With an empty group only a message is shown. No simulator is created and no file is
            // written.
            if(nbItems == 0) {
                JOptionPane.showMessageDialog(contextualMenuManager.getCore().getFrame(),
                        "Le groupe sélectionné ne contient aucun item !",
                        itemText.toString(),
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                // Each item gets an equal share of 100 percent. For example, 4 items give 25.0
                // each, and that share is passed to simulateToPointCloud.
                double progressRangePerItem = 100.0 / nbItems;

                RvPointCloudSimulator simulator = new RvPointCloudSimulator(pathOut, formatExport, voxelSize, coordPrecision, greyscale, new Random());
                // A mutable holder is used because the lambda cannot assign a local variable.
                RvMutable.Boolean bAbort = new RvMutable.Boolean(false);
                group.forAllItemsRecursive(item -> {

                    // Once cancellation is requested, each remaining item also takes this branch
                    // and is skipped without simulation.
                    if(isRequestingCancellation()) {
                        /* Confirm that the task is cancellable */
                        setCancellable(true);
                        bAbort.set(true);
                        return;
                    }

                    item.simulateToPointCloud(simulator, m_progressBar, progressRangePerItem);
                });

                // finish runs even after an abort, so the simulator is closed before the partial
                // file is deleted.
                simulator.finish();
                if(bAbort.get()) {
                    JOptionPane.showMessageDialog(contextualMenuManager.getCore().getFrame(),
                            "Action interrompue",
                            itemText.toString(),
                            JOptionPane.INFORMATION_MESSAGE);
                    RvUtilFile.deleteFile(pathOut);
                } else {
                    String strMsg = "Simulation terminée. Fichier généré : " + pathOut.toString();
                    strMsg += "\nSouhaitez-vous générer également un SIOC ?";
                    if(JOptionPane.showConfirmDialog(contextualMenuManager.getCore().getFrame(), strMsg, itemText.toString(),
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                        // progress is still 0 here, so this resets the notification to 0 before
                        // the SIOC build reports its own progress.
                        getNotif().setPercent(Math.min(progress, 0));

                        Path rootFolderSIOC = destFolder.resolve("SIOC").resolve(pointCloudFileNameNoExtension);
                        Path workspaceFolder = destFolder.resolve("SIOC_tmp");

                        boolean bCreateSIOC = RvUtilPointCloud.createOctreeFromFile(workspaceFolder, pathOut, rootFolderSIOC, this, 100);

                        if(bCreateSIOC) {
                            JOptionPane.showMessageDialog(contextualMenuManager.getCore().getFrame(), "SIOC généré : " + rootFolderSIOC.toString(),
                                    itemText.toString(),
                                    JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(contextualMenuManager.getCore().getFrame(), "La génération du SIOC a échoué",
                                    itemText.toString(),
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // This point is reached after success, cancellation, an empty group or a caught exception
        // alike.
        progress = 100;

        getNotif().setPercent(Math.min(progress, 100));

        publish(Math.min(progress, 100));
        // The bar is hidden only after the final 100 percent has been published.
        if(m_progressBar != null) {
            m_progressBar.setMyComponentsVisible(false);
        }
        return null;
    }

    @Override public void then() {

    }
}
