/*
 * Builds the status text for a pipe detection job, reporting the summed length and section count,
 * and publishes progress records through a static helper. fireDetectionEvent stores the detected
 * item as user data, derives the length and section count from it, and passes the record to
 * RvDetectionFactory.fireEvent wrapped in an RvDetectionEvent. getMessage then joins the
 * translated piping, action and state labels with these counts and the progress ratio.
 */
package algo.detection;

import app.deitem.RvDEItem;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import util.RvTranslation;

/**
 * Progress information on pipe detection.
 * 
 *
 */
public class RvDetectionProgressInfoTube extends RvDetectionProgressInfo {

    /**
     * Number of pipes found up to now
     */
    private int m_nbPipeFound;

    /**
     * Sum all pipe lengths up to now.
     */
    private double m_pipingLength;

    public RvDetectionProgressInfoTube(RvDetectionFactory.RvDetectionJob job) {
        super(job);
    }

    public void setNbPipes(int val) {
        this.m_nbPipeFound = val;
    }

    public void setLength(double val) {
        this.m_pipingLength = val;
    }

    @Override
    public String getMessage(boolean bVerbose) {
        String msgactionstr = new RvTranslation("Detection.ttc.piping").toString() + ":";
        switch (this.m_action) {
        case DETECT:
            msgactionstr += new RvTranslation("Detection.ttc.actionDetect").toString();
            break;
        case PROPAG:
            msgactionstr += new RvTranslation("Detection.ttc.actionPropag").toString();
            break;
        case TEXTURING:
            msgactionstr += new RvTranslation("Detection.ttc.actionTexturing").toString();
            break;
        }
        String message = null;
        // PENDING and ABORT match no case, leaving message null.
        switch (this.m_state) {
        case ONGOING:
            message = msgactionstr;
            message += new RvTranslation("Detection.ttc.actionOngoing").toString();
            // While ongoing, the length and count appear only when both are nonzero; after success
            // they are printed unconditionally. The length uses two decimals, so 3.456 m over 2
            // sections gives "Longueur 3.46 m.  ( 2 sections)".
            if (m_pipingLength != 0 && m_nbPipeFound != 0) {
                message += ": ";
                message += "Longueur " + String.format("%.2f", m_pipingLength) + " m.  (" + " " + m_nbPipeFound + " sections)";
            }
            // An unset ratio stays at the base-class -1 and is skipped; any other ratio is
            // truncated to a whole percent.
            if (this.m_progressRatio > 0)
                message += " ( " + (int) this.m_progressRatio + "%)";
            break;
        case DONE_SUCCESS:
            message = msgactionstr;
            message += new RvTranslation("Detection.ttc.actionDone").toString() + ": ";
            message += "Longueur " + String.format("%.2f", m_pipingLength) + " m.  (" + " " + m_nbPipeFound + " sections)";
            break;
        case DONE_FAIL:
            message = msgactionstr;
            message += new RvTranslation("Detection.ttc.actionFailed").toString() + ".";
            break;
        }
        if (bVerbose && this.m_messageInfo != null)
            message += " : " + this.m_messageInfo;

        return message;
    }

    /**
     * Pipe detection uses 1, distinct from plane 2 and sphere 3.
     */
    @Override
    public int getDetectionType() {
        return 1;
    }

    /**
     * A null item still fires an event, but the length and section count remain zero.
     */
    public static void fireDetectionEvent(RvDetectionFactory.RvDetectionJob job, DetectionAction action, DetectionState state, RvDEItem detectedItem, String msg) {
        RvDetectionProgressInfoTube progressInfo = new RvDetectionProgressInfoTube(job);
        progressInfo.setAction(action);
        progressInfo.setState(state);
        progressInfo.setUserData(detectedItem);
        if (detectedItem != null) {
            double totalLength = 0.f;
            // Any item that is not a tube is cast to RvGenericCylinderItem, so callers must pass
            // one of these two types.
            if (detectedItem instanceof RvGenericTubeItem)
                totalLength = ((RvGenericTubeItem) detectedItem).getTotalLength();
            else
                totalLength = ((RvGenericCylinderItem) detectedItem).getHeight(false);

            // A tube has one section less than its vertices; a cylinder is a single section.
            int nbPipes = 1;
            if (detectedItem instanceof RvGenericTubeItem) {
                RvGenericTubeItem tubeItem = (RvGenericTubeItem) detectedItem;
                // For example, a tube with 5 calculated vertices reports 4 sections.
                nbPipes = tubeItem.nbCalculatedVertices() - 1;
            }
            progressInfo.setLength(totalLength);
            progressInfo.setNbPipes(nbPipes);

        }
        RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
    }

}
