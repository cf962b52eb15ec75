/*
 * Runs user actions on a kinematic through Swing dialogs. Editing and deleting first ask the
 * planning which scenario elements use the kinematic, and a non-empty answer stops the action with
 * an information message. Otherwise editing opens an edition panel, and deleting asks for
 * confirmation, adding a second one when wider usage is found. Copying delegates to the planning
 * and registers the result, and exporting writes the kinematic's binary form to a ".cin" file
 * picked in a file chooser.
 */
package planning.my4DElement.kinematics;

import io.CountingDataOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import planning.IHM.kinematic.My4DKinematicEditionPanel;
import planning.IHM.kinematic.My4DKinematicVisualizationPanel;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.scenario.My4DynScenarioElement;

import util.RvFileChooser;
import util.RvTranslation;
import util.logging.Rvlog;

public class My4DynKinematicHelper
{
    /**
     *
     * @param kinematic : the kinematic to edit
     */
    public static void editKinematic(RvMy4DModule module, My4DynKinematic kinematic)
    {
        RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
        // Any non-empty result blocks editing. The flags here are true, true, while
        // deleteKinematic uses true, false and then false, false.
        List<My4DynScenarioElement> kinematicUsedInAScenarioElt = my4dPlanning.isKinematicUsedInAScenarioElt(kinematic, true, true);
        if (kinematicUsedInAScenarioElt.size() > 0) {
            JOptionPane p = new JOptionPane();
            String txt = "Cinématique ne peut pas être modifiée. Utilisée dans au moins un scénario actif.";
            p.showMessageDialog(module, txt, "Information", JOptionPane.INFORMATION_MESSAGE);
        } else {
            My4DKinematicEditionPanel panel = new My4DKinematicEditionPanel(my4dPlanning, kinematic);
            // The panel is made visible before pack() sizes it.
            panel.setVisible(true);
            panel.pack();
        }
    }

    public static void kinematicVisualization(RvMy4DPlanning my4DPlanning, My4DynKinematic kinematic)
    {
        My4DKinematicVisualizationPanel panel = new My4DKinematicVisualizationPanel(my4DPlanning, kinematic);
        panel.setVisible(true);
        panel.pack();
    }

    public static void copyKinematic(RvMy4DPlanning my4DPlanning, My4DynKinematic kinematic)
    {
        // The planning builds the copy, and it is then registered as a kinematic of its own.
        My4DynKinematic kinematicScenario = my4DPlanning.copyKinematic(kinematic);
        my4DPlanning.addKinematic(kinematicScenario, true);
    }

    public static void exportKinematic(RvMy4DModule module, My4DynKinematic kinematic)
    {
        RvFileChooser fdialog = new RvFileChooser();
        fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
        fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fdialog.setAcceptAllFileFilterUsed(false);
        fdialog.addChoosableFileFilter(RvMy4DModule.filter_kinematic);
        fdialog.setFileFilter(RvMy4DModule.filter_kinematic);
        // Proposes the kinematic's name as the file name, resolved against the working directory.
        File file = new File(kinematic.getName());
        fdialog.setSelectedFile(file.getAbsoluteFile());
        int returnValue = fdialog.showDialog(module, RvTranslation.getString("RvElementGCFrame.ttc.export"));
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            // ".cin" is always appended, so choosing "a.cin" produces "a.cin.cin".
            String filePath = fdialog.getSelectedFile().getAbsolutePath() + ".cin";
            // try-with-resources closes the file stream even when the export throws; the error is
            // then only logged.
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                CountingDataOutputStream data_out = new CountingDataOutputStream(fos);
                kinematic.exportBinary(data_out, "v1.2", "v1.4", null, false, null);
                System.out.println("Export Scenario done");
            } catch (Exception e) {
                Rvlog.logger.error("Error in exporting kinematic : " + Rvlog.toString(e));
            }
            fdialog.setVisible(true);
        }
    }

    public static void deleteKinematic(RvMy4DModule module, My4DynKinematic kinematic)
    {
        RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
        List<My4DynScenarioElement> kinematicUsedInAnActiveScenarioElt = my4dPlanning.isKinematicUsedInAScenarioElt(kinematic, true, false);
        if (kinematicUsedInAnActiveScenarioElt.size() > 0) {
            JOptionPane p = new JOptionPane();
            String txt = "Cinématique ne peut pas être supprimée. Utilisée dans au moins un scénario actif.";
            p.showMessageDialog(module, txt, "Information", JOptionPane.INFORMATION_MESSAGE);

        } else {
            String msg = "Voulez-vous vraiment supprimer la cinématique?";
            int result = JOptionPane.showConfirmDialog(module, msg, "Suppression Cinématique", JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                // This second query uses both flags false, so it catches uses that the blocking
                // check let through. Those uses trigger a further confirmation, and any answer but
                // Yes aborts the deletion.
                List<My4DynScenarioElement> kinematicUsedInAScenarioElt = my4dPlanning.isKinematicUsedInAScenarioElt(kinematic, false, false);
                if (kinematicUsedInAScenarioElt.size() > 0) {
                    String msg2 = "Cinématique: \"" + kinematic.getName() + "\" est utilisée dans au moins un scearioElement, voulez-vous vraiment le supprimer?";
                    int result2 = JOptionPane.showConfirmDialog(module, msg2, "Suppression Cinématique", JOptionPane.YES_NO_OPTION);
                    if (result2 != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                // Reached only after every confirmation shown has been answered Yes.
                my4dPlanning.deleteKinematic(kinematic);
            }
        }
    }
}
