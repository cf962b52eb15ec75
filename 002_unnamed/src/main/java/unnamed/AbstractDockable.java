package unnamed;

import bibliothek.gui.dock.DefaultDockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.util.Path;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Component;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

public abstract class AbstractDockable extends DefaultDockable {
    public static final String defaultTitle;

    public static final int SMALL_ICON_SIZE = 18, LARGE_ICON_SIZE = 24;
    @Nullable
    protected final WindowController owner;
    private static boolean globalFlag;
    @Deprecated
    protected Path path;

    /**
     * @return A reference to this window's owning model
     */
    @NotNull
    public final AppContext getModel() {
        return owner.getModel();
    }

    /**
     * @return A reference to this window's owning controller
     */
    @NotNull
    public final WindowController getOwner() {
        return owner;
    }

    public abstract Component createComponent();

    @Nullable
    protected DefaultDockActionSource createActionSource() {
        return null;
    }

    protected AbstractDockable(WindowController owner, Path path) {
        this.owner = Objects.requireNonNull(owner, strings[2]);
        this.path = path;
    }


    public Path getPath() {
        return path;
    }

    public void focus() {
        getController().setFocusedDockable(this, true);
    }

    public void hide2() {
        getOwner().getFrontend().hide(this);
    }

    public void show2() {
        boolean flagSet = isGlobalFlag();

        if (getDockParent() != null) {
            getDockParent().setFrontDockable(this);
            if (flagSet) return;
        }

        getOwner().getFrontend().show(this);
    }

    protected void addActions(@NotNull DefaultDockActionSource actionsSource) {
        SimpleButtonAction closeAction = new SimpleButtonAction();
        closeAction.setText(SwingMessages.lookupOrDefault(strings[4]));
        closeAction.setIcon(IconLoader.loadIcon(strings[1], strings[0], 18));
        closeAction.addActionListener(e -> hide2());

        actionsSource.add(closeAction);
    }

    public boolean isShowing() {
        return isDockableShowing();
    }

    public String getTitle() {
        return getTitleText();
    }

    public Icon getIcon() {
        return getLargeIcon();
    }

    /**
     * Inserts a menu item controlling this dockable in the given parent menu
     *
     * @param menu The menu in which the item will be put
     * @return {@code true} if the menu item was added, {@code false} if not
     */
    public boolean addToMenu(@Nullable JMenu menu) {
        if (menu == null) {
            return false;
        }

        JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem(getTitleText(), getTitleIcon());

        checkBoxMenuItem.setSelected(getDockParent() != null);

        checkBoxMenuItem.addActionListener(e -> {
            boolean globalFlagWasUp = isGlobalFlag();

            if (isDockableShowing()) {
                hide2();
                if (globalFlagWasUp) return;
            }

            show2();
        });

        menu.getPopupMenu().addPopupMenuListener(new MenuItemSyncListener(this, checkBoxMenuItem));
        menu.add(checkBoxMenuItem);
        return true;
    }

    protected boolean isFrontmost() {
        return getDockParent().getFrontDockable() == this;
    }

    protected String getText() {
        return getTitleText();
    }

    protected boolean isRemovable() {
        return true;
    }

    protected boolean isMovable() {
        return true;
    }

    public int getSmallIconSize() {
        return SMALL_ICON_SIZE;
    }

    public int getLargeIconSize() {
        return LARGE_ICON_SIZE;
    }

    public final ImageIcon getSmallIcon() {
        return IconLoader.loadIconFromPath(String.valueOf(getIconPath()), getSmallIconSize());
    }

    public final ImageIcon getLargeIcon() {
        return IconLoader.loadIconFromPath(String.valueOf(getIconPath()), getLargeIconSize());
    }

    @Nullable
    protected abstract java.nio.file.Path getIconPath();

    protected final void updateTitleIcon() {
        ImageIcon icon = getSmallIcon();
        if (icon != null) {
            setTitleIcon(icon);
        }
    }

    public void refreshTitle() {
        setTitleText(getTitleText());
    }

    public static void setGlobalFlag(boolean f) {
        globalFlag = f;
    }

    public static boolean isGlobalFlag() {
        return globalFlag;
    }

    public static boolean getGlobalFlag() {
        return globalFlag;
    }

    public static boolean isGlobalFlagClear() {
        return !isGlobalFlag();
    }

    private static final String[] strings;

    // Builds the string table
    static {
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        setGlobalFlag(true);
        char chunkLength = '\u0005';
        int position = -1;
        outer:
        while (true) {
            int key = 77;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int currentKey = key;
                int checkLength;
                if (charCount <= 1) {
                    checkLength = 0;
                } else {
                    checkLength = 1;
                }
                while (true) {
                    if (checkLength != 0) {
                        if (charCount <= index) {
                            String value = new String(chars).intern();
                            switch (currentMode) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    strings = decoded;
                                    defaultTitle = AbstractDockable.strings[3];
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = ""
                                            .length();
                                    chunkLength = '\u0014';
                                    position = -1;
                                    break;
                            }
                            key = 28;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            mode = 0;
                            break;
                        }
                        checkLength = 0;
                        continue;
                    }
                    int stepKey = currentKey;
                    char[] target = chars;
                    int targetIndex = index;
                    while (true) {
                        char current = target[targetIndex];
                        int salt;
                        switch (index % 7) {
                            case 0:
                                salt = 9;
                                break;
                            case 1:
                                salt = 105;
                                break;
                            case 2:
                                salt = 98;
                                break;
                            case 3:
                                salt = 65;
                                break;
                            case 4:
                                salt = 22;
                                break;
                            case 5:
                                salt = 16;
                                break;
                            default:
                                salt = 46;
                                break;
                        }
                        target[targetIndex] = (char) (current ^ (stepKey ^ salt));
                        index++;
                        if (currentKey != 0) {
                            checkLength = 1;
                            break;
                        }
                        stepKey = currentKey;
                        target = chars;
                        targetIndex = currentKey;
                    }
                }
            }
        }
    }
}
