/*
 * Immutable pointer context that pairs an optional component, a required item provider, a point
 * and a shift flag, and is used to fetch menu items and pop up a menu at that point. The
 * convenience constructors fill in a null component, a (0, 0) point or a false flag, or read them
 * from a MouseEvent. The derived-context methods build new instances and copy the point. show()
 * turns the context into entries through EntryFactory and hands them to PopupLauncher at the
 * stored coordinates.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Objects;

public record PointerContext(@Nullable Component component, @NotNull Attributed provider, @NotNull Point point,
                             boolean shift) {

    /**
     * Rejects a null provider or point, while the component may stay null.
     */
    public PointerContext {
        String token = getCheckToken();
        Objects.requireNonNull(provider);
        Objects.requireNonNull(point);
        if (token == null)
            Logger2.setCheckToken("KqwxDc");
    }

    public Collection<MenuItem> items() {
        // The provider is asked for items with this whole context, so it can use the component,
        // point and shift state.
        return provider().getItems(this);
    }

    /**
     * Unlike the component-taking overloads, this one stores the caller's Point object itself
     * rather than a copy.
     */
    public PointerContext(@NotNull Attributed provider, Point mousePos) {
        this(null, provider, mousePos, false);
    }

    public PointerContext(@Nullable Component fromThisComponent, @NotNull Attributed prov, int mouseX, int mouseY) {
        this(fromThisComponent, prov, new Point(mouseX, mouseY), false);
    }

    public PointerContext(@Nullable Component fromThisComponent, @NotNull Attributed prov, Point mousePos) {
        this(fromThisComponent, prov, new Point(mousePos), false);
    }

    public PointerContext(@Nullable Component fromThisComponent, @NotNull Attributed prov) {
        this(fromThisComponent, prov, new Point(), false);
    }

    public PointerContext(@NotNull Attributed provider, @NotNull MouseEvent e, @Nullable Component comp) {
        this(comp, provider, e.getPoint(), e.isShiftDown());
    }

    public PointerContext(@NotNull Attributed provider, @NotNull MouseEvent e) {
        // The component is taken from the event source, and the shift flag from the event's
        // modifier state.
        this(e.getComponent(), provider, e.getPoint(), e.isShiftDown());
    }

    public PointerContext withShift(boolean z) {
        return new PointerContext(component, provider, new Point(point), z);
    }

    public PointerContext shifted(){
        return withShift(true);
    }

    public void showWithShift(boolean z) {
        withShift(z).show();
    }

    public void show() {
        // The popup opens at point() relative to component(), so a context built from a MouseEvent
        // pops up where the click happened.
        PopupLauncher.show(EntryFactory.create(this).build(false), component(), point().x, point().y);
    }

    public PointerContext below(Component component) {
        getCheckToken();
        // Moves the point down by the given component's height, so (10, 5) with a height of 20
        // gives (10, 25). The given component also replaces the stored one.
        PointerContext ly = new PointerContext(component, provider, new Point(point.x, point.y + component.getHeight()), shift);
        if (Logger2.getCheckToken() == null)
            setCheckToken("vxB0Bb");
        return ly;
    }

    public PointerContext withProvider(Attributed lk) {
        return new PointerContext(component, lk, new Point(point), shift);
    }

    public PointerContext withPoint(Point point) {
        return new PointerContext(component, provider, new Point(point), shift);
    }

    /** The same context at another point (as {@link #withPoint}). */
    public PointerContext at(Point point) {
        return withPoint(point);
    }

    @NotNull
    public Point getPoint() {
        return point();
    }

    @NotNull
    public Attributed getProvider() {
        return provider();
    }

    static {
        if (getCheckToken() == null)
            setCheckToken("RLky8b");
    }

    @Nullable
    public Component component() {
        return this.component;
    }

    @NotNull
    public Attributed provider() {
        return this.provider;
    }

    @NotNull
    public Point point() {
        return this.point;
    }

    /**
     * Static, so a single value is shared by every instance.
     */
    private static String checkToken;

    public static void setCheckToken(String token) {
        PointerContext.checkToken = token;
    }

    public static String getCheckToken() {
        return PointerContext.checkToken;
    }
}
