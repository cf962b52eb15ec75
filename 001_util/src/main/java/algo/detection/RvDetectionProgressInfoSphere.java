/*
 * Builds the status text for a sphere detection job and offers two static helpers that fill in a
 * progress record for a finished detection and publish it through RvDetectionFactory.fireEvent as
 * an RvDetectionEvent. getMessage joins the translated sphere, action and state labels with no
 * separating spaces, then adds the diameter and progress ratio where they apply.
 */
package algo.detection;

import util.RvTranslation;

/**
 * Progress information on Sphere detection.
 * 
 *
 */
public class RvDetectionProgressInfoSphere extends RvDetectionProgressInfo {

    /**
     * Sphere diameter in meters
     */
    private double m_diameter;

    public RvDetectionProgressInfoSphere(RvDetectionFactory.RvDetectionJob job) {
        super(job);
    }

    public void setDiameter(double val) {
        this.m_diameter = val;
    }

    @Override
    public String getMessage(boolean bVerbose) {
        String msgactionstr = new RvTranslation("Detection.ttc.sphere").toString() + ":";
        // Only DETECT and TEXTURING add a label; PROPAG adds nothing after the colon.
        switch (this.m_action) {
        case DETECT:
            msgactionstr += new RvTranslation("Detection.ttc.actionDetect").toString();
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
            // While ongoing, a zero diameter is skipped, but DONE_SUCCESS prints it even when it
            // is zero, for example "Diametre 0.00 m.".
            if (m_diameter != 0) {
                message += ": ";
                message += "Diametre " + String.format("%.2f", m_diameter) + " m.";
            }
            if (this.m_progressRatio > 0)
                message += " ( " + (int) this.m_progressRatio + "%)";
            break;
        case DONE_SUCCESS:
            message = msgactionstr;
            message += new RvTranslation("Detection.ttc.actionDone").toString() + ": ";
            message += "Diametre " + String.format("%.2f", m_diameter) + " m.";
            break;
        case DONE_FAIL:
            message = msgactionstr;
            message += new RvTranslation("Detection.ttc.actionFailed").toString() + ".";
            break;
        }
        // Verbose callers also get the text from setMessageInfo, appended after " : ".
        if (bVerbose && this.m_messageInfo != null)
            message += " : " + this.m_messageInfo;

        return message;
    }

    /**
     * Publishes a failed DETECT result with no diameter, user data or message info.
     */
    public static void sendMessageFail(RvDetectionFactory.RvDetectionJob job) {
        RvDetectionProgressInfoSphere progressInfo = new RvDetectionProgressInfoSphere(job);
        progressInfo.setAction(RvDetectionProgressInfoSphere.DetectionAction.DETECT);
        progressInfo.setState(RvDetectionProgressInfoSphere.DetectionState.DONE_FAIL);
        RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
    }

    /**
     * Publishes a successful DETECT result whose message reports the given diameter in meters.
     */
    public static void sendMessageSuccess(RvDetectionFactory.RvDetectionJob job, double diameter) {
        RvDetectionProgressInfoSphere progressInfo = new RvDetectionProgressInfoSphere(job);
        progressInfo.setAction(RvDetectionProgressInfoSphere.DetectionAction.DETECT);
        progressInfo.setState(RvDetectionProgressInfoSphere.DetectionState.DONE_SUCCESS);
        progressInfo.setDiameter(diameter);
        RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
    }

    /**
     * Tube progress uses 1 and plane progress uses 2, so this value tells the sphere kind apart.
     */
    @Override
    public int getDetectionType() {
        return 3;
    }
}
