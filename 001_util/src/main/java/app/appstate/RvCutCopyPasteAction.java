/*
 * Holds the state of one cut or copy in progress: the source, the destination, the operation kind,
 * the start time and the app state. prepareAction records the source after checking that it
 * permits the operation. isActionAllowed then requires a live action with every field set. It also
 * requires that neither side has changed since the start and that the destination accepts the
 * paste.
 */
package app.appstate;

import java.util.Date;

public class RvCutCopyPasteAction {

    public enum SourceActionType {COPY, CUT}

    ;

    public IRvCutCopyPasteResponsive srcObject = null;
    public IRvCutCopyPasteResponsive destObject = null;
    /**
     * Must be true for isActionAllowed to pass; prepareAction resets it to false.
     */
    public boolean isAlive = false;
    public SourceActionType srcActionType = null;
    public Date startActionDate = null;
    public RvAppState appState = null;

    public RvCutCopyPasteAction(RvAppState appState) {
        this.appState = appState;
    }

    /**
     * Resets the fields back to empty, but keeps appState.
     */
    public void clear() {
        srcObject = null;
        destObject = null;
        isAlive = false;
        startActionDate = null;
        srcActionType = null;
    }

    public boolean isActionAllowed() {
        if (!isAlive)
            return false;

        if (appState == null)
            return false;

        if (srcObject == null)
            return false;

        if (destObject == null)
            return false;

        if (startActionDate == null)
            return false;

        // Comparing against startActionDate rejects a paste when the source or destination was
        // modified after the cut or copy began.
        if (srcObject.hasChangedSince(startActionDate))
            return false;

        if (destObject.hasChangedSince(startActionDate))
            return false;

        if (!destObject.allowsPasteInMe(this))
            return false;

        return true;
    }


    /**
     * A cut needs both allowsCutMe and allowsCopyMe, while a copy needs only allowsCopyMe. When
     * the source refuses, the previously stored source fields are left as they were.
     */
    public boolean prepareAction(
            SourceActionType srcActionType,
            IRvCutCopyPasteResponsive srcObj, Date now
    ) {

        isAlive = false;

        if (srcObj == null)
            return false;

        switch (srcActionType) {
            case CUT:
                if (!srcObj.allowsCutMe())
                    return false;
                break;
        }

        if (!srcObj.allowsCopyMe())
            return false;


        this.srcActionType = srcActionType;
        this.srcObject = srcObj;
        startActionDate = now;
        return true;
    }

    public boolean performAction(Date now) {
        return false;
    }

}
