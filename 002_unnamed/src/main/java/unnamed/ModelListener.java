/*
 * Listener contract for model events: one callback takes a TransferEvent, and the selection, copy,
 * cut, paste, clear, validate and reset callbacks each take a BaseEvent.
 */
package unnamed;

import java.util.EventListener;

public interface ModelListener extends EventListener {

    void onTransfer(TransferEvent event);

    void onSelectionEvent(BaseEvent event);

    void onCopyEvent(BaseEvent event);

    void onCutEvent(BaseEvent event);

    void onPasteEvent(BaseEvent event);

    void onClearEvent(BaseEvent event);

    void onValidateEvent(BaseEvent event);

    void onResetEvent(BaseEvent event);

}
