package algo.detection;

/**
 * Root class to build progress information. The class is abstract and should be
 * sub-classed (ex :
 * {@link algo.detection.RvDetectionProgressInfoTube RvDetectionProgressInfoTube}).
 */
public abstract class RvDetectionProgressInfo {

    /**
     * getMessage in the subclasses builds text only for ONGOING, DONE_SUCCESS and DONE_FAIL;
     * PENDING and ABORT leave the message null.
     */
    public enum DetectionState {
        ONGOING, DONE_SUCCESS, DONE_FAIL, PENDING, ABORT
    }

    /**
     * Sphere messages give text only for DETECT and TEXTURING; a PROPAG sphere keeps just the
     * prefix.
     */
    public enum DetectionAction {
        DETECT, PROPAG, TEXTURING
    }

    /**
     * Current task state (waiting, progressing, done)
     */
    protected DetectionState m_state;

    /**
     * Current action being performed.
     */
    protected DetectionAction m_action;

    /**
     * Progress ratio. In %
     */
    protected double m_progressRatio = -1;

    /**
     * Can be used to return current status of object being detected.
     */
    protected Object m_userData;

    /**
     * Link to the detection job
     */
    protected RvDetectionFactory.RvDetectionJob m_detectionJob;

    /**
     * Message information used to give more details on the current job. Set
     * through {@link #setMessageInfo(String)} and retrieved through
     * {@link #getMessageInfo()}
     */
    protected String m_messageInfo;

    /**
     * Build a progress info that will return more information, including detail
     * of the current action.
     *
     * @return Detailed message.
     */
    public abstract String getMessage(boolean bVerbose);

    /**
     * Each subclass returns its own fixed code: 1 for tube, 2 for plane, 3 for sphere.
     */
    public abstract int getDetectionType();

    /**
     * @return Value set through {@link #setMessageInfo(String)}
     */
    public String getMessageInfo() {
        return m_messageInfo;
    }

    /**
     * Set extra information for the progress. This is completely optional.
     *
     * @param msg
     *            message for additional information
     */
    public void setMessageInfo(String msg) {
        m_messageInfo = msg;
    }

    /**
     * Retrieve value set through {@link #setProgressRatio(double)}
     */
    public double getProgressRatio() {
        return m_progressRatio;
    }

    /**
     * Indicates the progress ratio of the object being detected.
     *
     * @param val
     *            current ratio value [0 ... 100]
     */
    public void setProgressRatio(double val) {
        m_progressRatio = val;
    }

    /**
     * Retrieve user data set by {@link #setUserData(Object)}
     */
    public Object getUserData() {
        return m_userData;
    }

    /**
     * User data that any object can set or retrieve. This can be used to
     * identify the object being detected.
     */
    public void setUserData(Object obj) {
        m_userData = obj;
    }

    /**
     * Get the current action.
     */
    public DetectionAction getAction() {
        return m_action;
    }

    /**
     * Set the current action.
     */
    public void setAction(DetectionAction action) {
        m_action = action;
    }

    /**
     * Get the information state of the detection.
     */
    public DetectionState getState() {
        return m_state;
    }

    /**
     * Set the information state of the detection.
     */
    public void setState(DetectionState state) {
        m_state = state;
    }

    public RvDetectionFactory.RvDetectionJob getDetectionJob() {
        return m_detectionJob;
    }

    /**
     * State and action start null; subclasses switch on both in getMessage, so they must be set
     * before it is called.
     */
    public RvDetectionProgressInfo(RvDetectionFactory.RvDetectionJob job) {
        m_detectionJob = job;
    }

}
