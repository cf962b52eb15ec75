/*
 * Lists the view actions offered on an element, each pairing a translation key for its menu
 * caption with an icon path, where UNKNOWN has an empty path. The constructor wraps the key in an
 * RvTranslation and rejects null arguments, and package-level accessors return both.
 */
package beltatra;

import java.util.Objects;

import rv3D.NotNull;

import util.RvTranslation;

/**
 * Action that can be performed on item/element (view actions). contextual menu entries to perform the action.
 */
public enum ElemViewAction
{
    UNKNOWN("Unknown", ""),
    LOCATE("ContextualMenuManager.ttc.localizeElement", "icons/contextmenu/localize.png"),
    SHOW("ContextualMenuManager.ttc.showElement", "icons/contextmenu/view_on.png"),
    HIDE("ContextualMenuManager.ttc.hideElement", "icons/contextmenu/view_off.png"),
    ISOLATE("ContextualMenuManager.isolate", "icons/contextmenu/cloudIsolate.png");

    @NotNull
    private final RvTranslation m_caption;

    @NotNull
    private String m_sIcon;

    ElemViewAction(@NotNull String sCaptionKey, @NotNull String sIcon)
    {
        m_caption = Objects.requireNonNull(new RvTranslation( sCaptionKey));
        m_sIcon = Objects.requireNonNull( sIcon);
    }

    @NotNull
    RvTranslation caption() {return m_caption;}

    @NotNull
    String getIcon(){return m_sIcon;}
}
