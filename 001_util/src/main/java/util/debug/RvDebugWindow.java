/*
 * Keeps a shared registry of named Swing components and shows them as tabs in a single debug
 * frame. Static register calls add entries to a synchronized map, which starts with a "Debug
 * Actions" tab for toggling whether points of interest are allowed in panoramas. On the first
 * show, the one window instance is created and copies the map's entries into its own tab list;
 * each show then rebuilds a tabbed pane from that list and makes the frame visible. The instance
 * also listens to its own frame: it pushes a keyboard consumer onto the current app state when the
 * frame opens, activates or gains focus, and removes it on focus loss, deactivation or closing.
 */
package util.debug;

import app.appstate.RvAppState;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import properties.IFieldDescriptor;
import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.PM_Helper;
import properties.PropertyRW;
import properties.TypeField;

import util.RvTranslation;

import view.gen.IEventConsumer;
import view.pov.RvPanelPointOfView;

public class RvDebugWindow extends WindowAdapter {
    private JFrame m_frame;
    /**
     * Push and remove must receive this same instance, so it is created once per window and never
     * replaced.
     */
    private IEventConsumer.KeyboardOnly m_eventConsumer = e -> true; // consume keyboard keys!

    /**
     * Created on the first show and kept from then on; null until then.
     */
    private static RvDebugWindow s_current;

    /**
     * Maps tab id to component; getTabs hands out this same map, so callers see later
     * registrations.
     */
    private static Map<String, JComponent> s_tabs = Collections.synchronizedMap(createDefaultTabs());

    /**
     * Instance field initializers run before this body, so m_tabs is already an empty list even
     * though it is declared further down. Tabs follow the map's iteration order, which the HashMap
     * behind createDefaultTabs does not define.
     */
    public RvDebugWindow(Map<String, JComponent> tabs) {
        tabs.entrySet().stream()
                .map(e -> new Tab(e.getKey(), e.getValue()))
                .forEach(m_tabs::add);
    }

    /**
     * Wraps the descriptors in a property panel and registers it like any other component.
     */
    public static void register(String tabID, IFieldDescriptor[] fields) {
        JComponent panel = PM_Helper.createPropertyPanel(fields);
        register(tabID, panel);
    }

    /**
     * Unregister the tab associated with the tabID. Not implemented yet: nothing is removed.
     *
     * @param tabID identifier of the tab.
     * @return always {@code false}.
     */
    private static boolean unregister(String tabID) {
        return false;
    }

    public static void register(String tabID, JComponent panel) {
        // A repeated tabID replaces the earlier component in the map.
        s_tabs.put(tabID, panel);

        if (s_current != null)  // Opened?
        {
            s_current.setTab(tabID, panel);
        }
    }

    public static Map<String, JComponent> getTabs() {
        return s_tabs;
    }

    private void setTab(String tabID, JComponent panel) {
        // FIXME Implement update of a tab
    }

    /**
     * Repeated calls reuse the same instance; display recreates the frame only if it was closed.
     */
    public static JFrame show() {
        if (s_current == null) {
            s_current = new RvDebugWindow(s_tabs);
        }
        return s_current.display();
    }

    private JFrame display() {
        // m_frame is null before the first display and again after windowClosing.
        if (m_frame == null) {
            JFrame ret = new JFrame(new RvTranslation("debug window").toString());
            m_frame = ret;
            // WindowAdapter implements both listener interfaces, so one object receives both the
            // window events and the focus events.
            m_frame.addWindowListener(this);
            m_frame.addWindowFocusListener(this);
        }

        // A new pane is built on every call and replaces the previous content pane.
        JTabbedPane tp = new JTabbedPane();
        for (Tab tab : m_tabs)
            tp.addTab(new RvTranslation(tab.id).toString(), tab.content);

        // TODO: L'ajout d'un tab va supprimer le contenu actuel du panel...
        m_frame.setContentPane(tp);
        m_frame.setVisible(true);
        m_frame.pack();
        return m_frame;
    }

    @Override
    public void windowGainedFocus(WindowEvent e) {
        // One opening can fire open, activated and focus-gained, so pushConsumer may see the
        // consumer several times.
        RvAppState.getCurrent().pushConsumer(m_eventConsumer);
    }

    @Override
    public void windowOpened(WindowEvent e) {
        RvAppState.getCurrent().pushConsumer(m_eventConsumer);
    }

    @Override
    public void windowActivated(WindowEvent e) {
        RvAppState.getCurrent().pushConsumer(m_eventConsumer);
    }

    @Override
    public void windowLostFocus(WindowEvent e) {
        RvAppState.getCurrent().removeConsumer(m_eventConsumer);
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // The frame is disposed and cleared after removing the consumer, so the next display
        // builds a fresh frame; s_current stays set.
        RvAppState.getCurrent().removeConsumer(m_eventConsumer);
        m_frame.dispose();
        m_frame = null;
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        RvAppState.getCurrent().removeConsumer(m_eventConsumer);
    }

    private final List<RvDebugWindow.Tab> m_tabs = new ArrayList<>();

    private static class Tab {
        /**
         * Both the lookup key and, through RvTranslation, the tab title.
         */
        private String id;
        private JComponent content;

        public Tab(String id, JComponent content) {
            this.id = id;
            this.content = content;
        }
    }

    /**
     * Builds the default tab: one boolean property "allowPoiInPanos" that reads and writes
     * RvPanelPointOfView's static flag. The provider argument is ignored by both the getter and
     * the setter, and the property is always reported as enabled.
     */
    private static Map<String, JComponent> createDefaultTabs() {
        // -- Debug tab --
        // Convert getter/setter into a function apply & accept

        Function<IRvPropertyProvider, Boolean> getter = (_unused) -> RvPanelPointOfView.isAllowPOIInPano();

        BiPredicate<IRvPropertyProvider, Boolean> setter = RvDebugWindow::changeAllowPOIInPano;

        // Build the property
        PropertyRW<IRvPropertyProvider, Boolean> poiInPano = IRvPropertyProvider.createSimpleReadWrite(
                TypeField.BOOLEAN, "allowPoiInPanos", getter, setter, (_unused) -> IProperty.EditableState.ENABLED);

        List<IProperty> actions = List.of(poiInPano);
        Map<String, JComponent> map = new HashMap<>();
        JComponent debugActions = PM_Helper.createPropertyPanel(actions, "DebugWindow");
        map.put("Debug Actions", debugActions);
        return map;
    }

    private static boolean changeAllowPOIInPano(IRvPropertyProvider _unused, Boolean newVal) {
        // A null value is refused with false and leaves the flag unchanged.
        if (newVal != null) {
            boolean allowPOIInPano = newVal;
            RvPanelPointOfView.setAllowPOIInPano(allowPOIInPano);
            return true;
        }

        return false;
    }
}
