/*
 * Times intervals in milliseconds from construction or the last reset, logging a warning when the
 * elapsed time reaches a threshold.
 */
package util.debug;

import rv3D.Nullable;

import util.logging.Rvlog;

/**
 * Measures elapsed wall-clock time and logs it.
 */
public class StopWatch {
    protected long m_iStartTime = System.currentTimeMillis();

    public long stop(@Nullable String sDesc) {
        return stop(sDesc, 0L);
    }

    /**
     * Returns the current time, not the elapsed time; reset uses it as the new start.
     */
    public long stop(@Nullable String sDesc, long iThreshold) {
        long iNow = System.currentTimeMillis();
        long iElapsed = iNow - m_iStartTime;
        // A threshold of 0 logs every call.
        if (iElapsed >= iThreshold) {
            print(iElapsed, sDesc);
        }
        return iNow;
    }

    public long getElapsed() {
        return System.currentTimeMillis() - m_iStartTime;
    }

    public long reset(@Nullable String sDesc) {
        return reset(sDesc, 0L);
    }

    public long reset(@Nullable String sDesc, long iThreshold) {
        m_iStartTime = stop(sDesc, iThreshold);
        return m_iStartTime;
    }

    protected void print(long iElapsed, @Nullable String sDesc) {
        // A null description gets a default label.
        if (sDesc == null) sDesc = "Elapsed time: ";

        Rvlog.logger.warn(sDesc + ": " + Rvlog.durationMilli(iElapsed));
    }
}
