/*
 * Contract for objects taking part in cut, copy and paste: permission checks, preparation stamped
 * with a time, the cut and paste steps themselves, and change detection since a date.
 */
package app.appstate;

import java.util.Date;

public interface IRvCutCopyPasteResponsive {
	boolean allowsCutMe();
	boolean allowsCopyMe();
	boolean allowsPasteInMe(RvCutCopyPasteAction action);
	boolean prepareCutMe(RvCutCopyPasteAction action, Date now);
	boolean prepareCopyMe(RvCutCopyPasteAction action, Date now);
	boolean cutMe(RvCutCopyPasteAction action);
	boolean pasteInMe(RvCutCopyPasteAction action);
	/**
	 * RvCutCopyPasteAction uses this to reject a paste once either side has changed.
	 */
	boolean hasChangedSince(Date since);
}
