package unnamed;

public interface CheckableNode2 extends TimedElement {

    @Override
    default boolean isExpandable() {
        return true;
    }

    @Override
    default boolean isMixed() {
        return false;
    }

    @Override
    boolean isSelected();

    void setSelected(boolean flag);

    default void setPartial(boolean enabled) {
        throw new UnsupportedOperationException();
    }

    boolean isPartial();
}
