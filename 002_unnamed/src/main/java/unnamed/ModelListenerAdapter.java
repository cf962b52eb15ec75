/*
 * Gives all eight ModelListener callbacks empty default bodies, so an implementing class overrides
 * only the events it handles and ignores the rest. A new callback added to ModelListener needs a
 * matching default here.
 */
package unnamed;

public interface ModelListenerAdapter extends ModelListener {

    @Override
    default void onTransfer(TransferEvent event) {
    }

    @Override
    default void onSelectionEvent(BaseEvent event) {
    }

    @Override
    default void onCopyEvent(BaseEvent event) {
    }

    @Override
    default void onCutEvent(BaseEvent event) {
    }

    @Override
    default void onPasteEvent(BaseEvent event) {
    }

    @Override
    default void onClearEvent(BaseEvent event) {
    }

    @Override
    default void onValidateEvent(BaseEvent event) {
    }

    @Override
    default void onResetEvent(BaseEvent event) {
    }

}
