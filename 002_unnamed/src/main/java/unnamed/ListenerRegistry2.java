package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry2 {
    public List<Region> getListeners() { return listeners; }

    public void addListener(Region listener) {
        if (listener == null) { return; }
        if (listeners == null) { listeners = new ArrayList<>(); }
        if (!listeners.contains(listener)) { listeners.add(listener); }
    }

    private List<Region> listeners = new ArrayList<>();

    public static ListenerRegistry2 getInstance() {
        if (instance == null) { instance = new ListenerRegistry2(); }
        return instance;
    }

    private static ListenerRegistry2 instance;
}
