package unnamed;

public interface ModelListenerAdapter extends ModelListener {

    @Override
    default void onTransfer(TransferEvent event) {
    }

    @Override
    default void onSelectionEvent(Event3 event) {
    }

    @Override
    default void onCopyEvent(Event3 event) {
    }

    @Override
    default void onCutEvent(Event3 event) {
    }

    @Override
    default void onPasteEvent(Event3 event) {
    }

    @Override
    default void onClearEvent(Event3 event) {
    }

    @Override
    default void onValidateEvent(Event3 event) {
    }

    @Override
    default void onResetEvent(Event3 event) {
    }

}
