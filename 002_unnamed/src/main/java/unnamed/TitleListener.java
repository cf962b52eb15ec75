package unnamed;

import java.util.EventListener;

public interface TitleListener extends EventListener {
    /**
     * Triggered when a title changes
     *
     * @param event title event
     */
    void titleChanged(TitleEvent event);
}
