/*
 * Starts an analysis task over a project's map file, and holds a static parameter array that all
 * callers share.
 */
package unnamed;

public class AnalysisLauncher
{
    public static void launchAnalysis(final Project2 project, final CellPanel behavior) {
        final double blockSizeFraction = 0.02500;
        if (project == null) {
            return;
        }
        final MapFile map = project.getMapFile();
        if (map == null) {
            return;
        }
        // A missing project, map file or map bounds ends the launch silently; otherwise the task
        // gets a fixed block size fraction of 0.025.
        if (map.getBounds(true) == null) {
            return;
        }
        final AnalysisTask task = new AnalysisTask(behavior, map, blockSizeFraction, project);
        task.execute();
    }
    
    public static void setParams(final String[] params) {
        AnalysisLauncher.params = params;
    }
    
    public static String[] getParams() {
        return AnalysisLauncher.params;
    }
    
    private static String[] params;

    static {
        if (getParams() == null) {
            setParams(new String[3]);
        }
    }

}
