package unnamed;

/** Owner of a panel whose look follows the theme. */
public interface PanelOwner {}
