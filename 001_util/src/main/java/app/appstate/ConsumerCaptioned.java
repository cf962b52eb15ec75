/*
 * Pairs a Consumer with a display caption so a task can be both run and labelled. A null caption
 * falls back to a non-translated "Generic Task", while a null consumer fails at construction.
 */
package app.appstate;

import java.util.Objects;
import java.util.function.Consumer;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvNonTranslation;
import util.RvTranslation;

/**
 * Simple wrapper
 *
 */
public class ConsumerCaptioned<T> {
    @NotNull
    final Consumer<T> m_consumer;
    @NotNull
    final RvTranslation m_trCaption;

    ConsumerCaptioned(@NotNull Consumer<T> whatToDo, @Nullable RvTranslation trCaption) {
        m_consumer = Objects.requireNonNull(whatToDo, "ConsumerCaptioned requires runnable.");
        m_trCaption = trCaption == null ? new RvNonTranslation("Generic Task") : trCaption;
    }

    public void accept(T as) {
        m_consumer.accept(as);
    }

    public RvTranslation getCaption() {
        return m_trCaption;
    }

}
