package unnamed;

import java.util.EventListener;

public interface ModelListener extends EventListener {

    void onTransfer(TransferEvent event);

    void onSelectionEvent(Event3 event);

    void onCopyEvent(Event3 event);

    void onCutEvent(Event3 event);

    void onPasteEvent(Event3 event);

    void onClearEvent(Event3 event);

    void onValidateEvent(Event3 event);

    void onResetEvent(Event3 event);

}
