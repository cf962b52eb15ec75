package util.components;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.Toggle;
import util.gen.RvUtil;

/**
 * Like a JPopupMenu, but with more intelligence
 */
@SuppressWarnings({"rawtypes"})
public abstract class RvComponentPopupMenu extends JPopupMenu {
    private static final int HOVER_THRESHOLD = 40;

    protected final int MAX_TEXT = 1000;


    /**
     * Content currently displayed
     */
    @Nullable
    private RvPopupContent m_currentContent;


    /**
     * Whether in advanced mode
     */
    private AtomicBoolean m_advanced = new AtomicBoolean();

    /**
     * Whether the collapsed entries are shown in detail, grouped by provider.
     */
    private static boolean s_bShowBubbleDetails;

    public boolean isAdvanced() {
        return m_advanced.get();
    }

    /**
     * Called when user wants to go in/out advanced mode
     *
     * @param newValue new mode
     * @return old value
     */
    public boolean setAdvanced(boolean newValue) {
        return m_advanced.getAndSet(newValue);
    }

    @Nullable
    public RvPopupContent currentContent() {
        return m_currentContent;
    }

    public void forgetCurrentContent() {
        m_currentContent = null;
    }

    /**
     * Constructs the popup-menu, without border.
     */
    public RvComponentPopupMenu() {
        super();
        setBorderPainted(false);
    }

    /**
     * Shows the menu through the super's setVisible.
     */
    protected void makeSuperVisible() {
        super.setVisible(true);
    }

    @Override
    public void setVisible(boolean bVisible) {
        if (!bVisible) {
            m_currentContent = null;
        }
        super.setVisible(bVisible);
    }

    /**
     * Entry-point for the content of the bubble.
     *
     * @param content the elements for the menu. If the same as the component's current, ignored (fast)
     */
    public final void init(@Nullable RvPopupContent content) {
        // The check is by identity, so passing the same content again keeps the built items. A new
        // but equal content rebuilds them.
        if (content == m_currentContent) {
            return;
        }
        m_currentContent = content;
        removeAll();

        // Heavyweight popups are forced before building.
        setDefaultLightWeightPopupEnabled(false);

        // Advanced mode is only ever switched on here, never off, so it stays on for later
        // contents until toggled.
        addEntries(content != null && content.isAdvanced());
        setFont(RvComponentPopupMenuItem.PREFERRED_FONT);
        updateUI();
    }

    /**
     * Adds the entries, with a separator if the provider is different from the previous entry's.
     *
     * @param advanced whether to switch to advanced mode
     */
    private final void addEntries(boolean advanced) {
        if (m_currentContent == null) return;
        if (advanced) setAdvanced(true);
        List<IRvMenuItem> popupItems = m_currentContent.getEntries();
        List<IRvMenuItem> detailedItems = new ArrayList<IRvMenuItem>();
        IRvPropertyProvider provLast = null; // necessary for separators
        List<JComponent> allAdvanced = new ArrayList<>(); // for hiding the advanced ones if necessary
        for (IRvMenuItem entry : popupItems) {
            // With details shown, collapsed entries are buffered and written as a group once the
            // provider changes.
            if (s_bShowBubbleDetails) flushDetailed(detailedItems, entry);
            // We only add non-collapsed entries here.
            if (entry.isCollapsed() == false) {
                // Add a separator if changing provider.
                if ((provLast != null) && (provLast != entry.getProvider())) addSeparator();

                {
                    JComponent rendered = entry.render(this);
                    add(rendered);
                    if (entry.isAdvanced()) {
                        // Advanced entries are built anyway and only hidden, so the toggle can
                        // show them without rebuilding.
                        rendered.setVisible(isAdvanced());
                        allAdvanced.add(rendered);
                    }
                }

            }
            // Remember for next iteration...
            provLast = entry.getProvider();
        }
        // The null entry flushes whatever collapsed entries remain after the loop.
        if (s_bShowBubbleDetails) flushDetailed(detailedItems, null);
        // The toggle is only added when at least one advanced entry exists.
        if ( !allAdvanced.isEmpty() ) addAvancedHintMenu(allAdvanced);
        pack();
    }

    private static final Icon LESS = RvIconHelper.setImageIcon("icons/actionpane/", "moins", 18);
    private static final Icon MORE = RvIconHelper.setImageIcon("icons/actionpane/", "plus", 18);

    /**
     * Toggle buttons for advanced hinting.
     *
     * @param allAdvanced all the advanced hints
     */

    private void addAvancedHintMenu(List<JComponent> allAdvanced) {

        var itemTextON = new RvTranslation("ContextualMenuManager.ttc.advancedHint");
        var itemTextOFF = new RvTranslation("ContextualMenuManager.ttc.advancedHintOFF");


        // What to do when trying to toggle
        Consumer<Boolean> whatToDoWhenToggled = b -> {
            boolean value = RvUtil.unBox(b);
            setAdvanced(value);
            for (JComponent component : allAdvanced) {
                component.setVisible(value);
            }
            // pack is needed so the popup resizes after entries are shown or hidden.
            pack();
        };
        Supplier<Boolean> howToGetCurrentStatus = this::isAdvanced;
        Toggle toggleAdvanced = Toggle.createToggle(itemTextOFF, itemTextON, whatToDoWhenToggled, howToGetCurrentStatus);
        toggleAdvanced.setCheckType(Toggle.ToggleType.create(LESS, MORE));

        add(toggleAdvanced.render(this));
    }


    private void flushDetailed(@NotNull List<IRvMenuItem> detailedItems, @Nullable IRvMenuItem entry) {
        // The buffer is written before the current entry when that entry's provider differs from
        // the first buffered one, or at the final flush. Collapsed entries are then buffered after
        // the flush.
        if (entry == null && detailedItems.isEmpty()) return;
        // The current entry is from a different provider: Add the collapsed entries before it.
        if ((!detailedItems.isEmpty() &&
                ((entry == null) || (entry.getProvider() != detailedItems.get(0).getProvider())))) {
            addSeparator();
            for (IRvMenuItem entryDetailed : detailedItems) {
                add(entryDetailed.render(this));
            }
            detailedItems.clear();
        }
        if ((entry != null) && entry.isCollapsed()) {
            detailedItems.add(entry);
        }
    }

    /**
     * @return whether the popup must display details..
     */
    public static boolean toggleShowDetails() {
        s_bShowBubbleDetails = !s_bShowBubbleDetails;
        return isDetailShown();
    }

    /**
     * @return whether the popup must display details..
     */
    public static boolean isDetailShown() {
        return s_bShowBubbleDetails;
    }

    @Override
    public void show(Component invoker, int x, int y) {
        // Nothing is shown without content or when the invoker's window is not active.
        if ((m_currentContent == null) || (isFrameBlurred(invoker))) {
            return; // On ne fait rien...
        }
        super.show(invoker, x, y);
    }

    private boolean isFrameBlurred(Component invoker) {
        if (invoker == null) return false;
        Component w = invoker;
        // This walks up the parents to the enclosing Window. With no window, it is not treated as
        // blurred.
        while (!(w instanceof Window) && (w != null)) {
            w = w.getParent();
        }
        if (w instanceof Window f) {
            return (!f.isActive());
        }
        return false;
    }

    public void showNextToMouse(Component invoker) {
        Point position = invoker.getMousePosition();
        // getMousePosition returns null when the mouse is outside the invoker, which throws
        // NullPointerException here.
        show(invoker, position.x, position.y);
    }


    private Point getCenteredTextLoc(Graphics g, String text, Rectangle bounds) {
        FontMetrics metrics = g.getFontMetrics();
        int width = metrics.charsWidth(text.toCharArray(), 0, text.length());
        int height = metrics.getHeight();
        // Text wider than the bounds is cut to at most MAX_TEXT characters plus "...", and may
        // still be wider. The point can then be negative.
        if (width >= (int) bounds.getWidth()) {
            text = text.substring(0, Math.min(MAX_TEXT, text.length()));
            text += "...";
            width = metrics.charsWidth(text.toCharArray(), 0, text.length());
        }

        return new Point((int) ((bounds.getWidth() - width) / 2), (int) ((bounds.getHeight() - height) / 2));
    }

    public boolean isOutsideTolerance(float xScreen, float yScreen) {
        if ((!isVisible()) || (!isShowing())) return true;

        Rectangle tol = getBounds();
        Point posOnScreen = getLocationOnScreen();
        tol.setLocation(posOnScreen);
        double scale = calculateScale();
        // The hover margin follows the screen scale: at 2.0 scale it is 80 pixels on each side.
        int hoverThreshold = (int) (HOVER_THRESHOLD * scale);
        tol.grow(hoverThreshold, hoverThreshold);
        // A hidden popup always counts as outside.
        return !tol.contains(xScreen, yScreen);
    }

    private double calculateScale() {
        GraphicsConfiguration configuration = getGraphicsConfiguration();
        if (configuration == null) return 1.0;
        AffineTransform transform = configuration.getDefaultTransform();
        if (transform == null) return 1.0;
        // Only the X scale is used for both axes.
        return transform.getScaleX();
    }
}
