/*
 * Builds the status text for a plane detection job: getMessage joins a translated plane label, an
 * action label and a state label, then adds the area last given to setArea and the progress ratio
 * where they apply.
 */
package algo.detection;

import util.RvTranslation;

/**
 * Progress information on plane detection.
 *
 */
public class RvDetectionProgressInfoPlane extends RvDetectionProgressInfo {

    /**
     * Approximate plane area.
     */
    private double m_area;

    public RvDetectionProgressInfoPlane(RvDetectionFactory.RvDetectionJob job) {
        super(job);
    }

    public void setArea(double val) {
        this.m_area = val;
    }

    /**
     * The action label ends with a space and the state label is prefixed with one, so the two are
     * separated by two spaces.
     */
    @Override
    public String getMessage(boolean bVerbose) {
        String msgactionstr = new RvTranslation("Detection.ttc.plane").toString() + ": ";
        switch (this.m_action) {
        case DETECT:
            msgactionstr += new RvTranslation("Detection.ttc.actionDetect").toString() + " ";
            break;
        case PROPAG:
            msgactionstr += new RvTranslation("Detection.ttc.actionPropag").toString() + " ";
            break;
        case TEXTURING:
            msgactionstr += new RvTranslation("Detection.ttc.actionTexturing").toString() + " ";
            break;
        }
        String message = null;
        // PENDING and ABORT match no case here, so message stays null for them.
        switch (this.m_state) {
        case ONGOING:
            message = msgactionstr;
            message += " " + new RvTranslation("Detection.ttc.actionOngoing");
            // Texturing messages omit the area; otherwise it is printed with two decimals in the
            // default locale, so 12.3456 becomes "12.35".
            if (this.m_action != DetectionAction.TEXTURING)
                message += ": Approx. surface " + String.format("%.2f", m_area) + " m²";
            // The ratio starts at -1 in the base class, so an unset ratio is left out; a set one
            // is truncated, so 42.9 gives "( 42%)".
            if (this.m_progressRatio > 0)
                message += " ( " + (int) this.m_progressRatio + "%)";
            break;
        case DONE_SUCCESS:
            message = msgactionstr;
            message += " " + new RvTranslation("Detection.ttc.actionDone");
            if (this.m_action != DetectionAction.TEXTURING)
                message += ": Approx. surface " + String.format("%.2f", m_area) + " m²";
            break;
        case DONE_FAIL:
            message = msgactionstr;
            message += " " + new RvTranslation("Detection.ttc.actionFailed") + ".";
            break;
        }
        if (bVerbose && this.m_messageInfo != null)
            message += " : " + this.m_messageInfo;

        return message;
    }

    @Override
    public int getDetectionType() {
        return 2;
    }

}
