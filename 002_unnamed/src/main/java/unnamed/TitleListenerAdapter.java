/*
 * No-op TitleListener, so subclasses override titleChanged only when they need it.
 */
package unnamed;

public abstract class TitleListenerAdapter implements TitleListener {
    @Override
    public void titleChanged(TitleEvent titleEvent) {}
}
