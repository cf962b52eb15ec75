package app.appstate;
import algo.detection.RvDetectionListener;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import calibration.RvImagePanelListener;

import object.misc.RvPovItem;
import object.misc.RvTrihedronItem;
import pov.RvPov;

import rv3D.NotNull;
import settings.RvGraphicalSettings;
import util.RvTranslation;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
import view.gen.RvPanel;
import view.gen.RvPanelListener;

/**
 * This is a central class describing what can be done
 * according to the app's global state.
 *
 */

public abstract class RvAppState implements
        RvPanelListener,
        RvImagePanelListener,
        RvProjectListener,
        RvDetectionListener
{
    public enum ItemShowMode
    {
        GLOBAL
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        if(panel.frameType() == FrameType.POV)
                        {
                            RvPov pov = panel.canvas().getPointOfView();
                            // In GLOBAL mode a point-of-view panel shows the item only when a
                            // point of view exists, unless quick mode is on and
                            // DISABLE_CAD_IN_QUICKMODE is set.
                            if( pov != null && !(getCurrent().isQuickMode() && RvGraphicalSettings.DISABLE_CAD_IN_QUICKMODE) )
                                return true;
                            return false;
                        }
                        // Panels other than point-of-view fall back to the top view and 3D rule,
                        // so the group browser and other frame types show nothing.
                        return TOPVIEW_AND_3D.itemCanBeDisplayedIntoPanel(item,panel);
                    }
                },
        LOCAL
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        if(panel.frameType() == FrameType.POV)
                        {
                            RvPov pov = panel.canvas().getPointOfView();
                            if (pov == null )
                                return false;
                            // Shown in a point-of-view panel only when the item's source locator
                            // is costationed with the locator used by that point of view;
                            // LOCAL_INVERSE keeps the opposite set.
                            return item.sourceLocatorIsCostationedWithLocator(pov.usedLocator());
                        }
                        // LOCAL shows items in the top view but never in the 3D view, unlike
                        // LOCAL_AND_3D.
                        if(panel.frameType() == FrameType.TOP_VIEW)
                            return true;
                        return false;
                    }
                },
        LOCAL_INVERSE
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        if(panel.frameType() == FrameType.POV)
                        {
                            RvPov pov = panel.canvas().getPointOfView();
                            if (pov == null)
                                return false;
                            return !item.sourceLocatorIsCostationedWithLocator(pov.usedLocator());
                        }
                        return TOPVIEW_AND_3D.itemCanBeDisplayedIntoPanel(item,panel);
                    }
                },
        LOCAL_AND_3D
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        if(panel.frameType() == FrameType.POV)
                        {
                            RvPov pov = panel.canvas().getPointOfView();
                            if (pov == null)
                                return false;
                            return item.sourceLocatorIsCostationedWithLocator(pov.usedLocator());
                        }
                        return TOPVIEW_AND_3D.itemCanBeDisplayedIntoPanel(item,panel);
                    }
                },
        TOPVIEW_AND_3D
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        if(
                                (panel.frameType() == FrameType.VIEW3D)
                                        ||(panel.frameType() == FrameType.TOP_VIEW)
                        )
                            return true;
                        return false;
                    }
                },
        ONLY_3D
                {
                    @Override
                    boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel)
                    {
                        if (panel.frameType() == FrameType.VIEW3D)
                            return true;
                        return false;
                    }
                };

        abstract boolean itemCanBeDisplayedIntoPanel(@NotNull RvDEItem item, @NotNull RvPanel panel);
        /**
         * Null-tolerant entry point: a null panel, item or item show mode yields false before the
         * mode-specific rule is called.
         */
        public static boolean checkItemCanBeDisplayedIntoPanel(RvDEItem item, RvPanel panel)
        {
            if(panel == null
                    ||item == null
                    ||item.showMode() == null) return false;
            return item.showMode().itemCanBeDisplayedIntoPanel(item,panel);
        }
    }
    public enum FrameType
    {
        POV,
        TOP_VIEW,
        VIEW3D,
        GROUP_BROWSER,
        ALL, EXPLORE, UNKNOWN
    }
    public enum ElementType {VERTEX, LINE, SURFACE}
    public enum ElementStatus {UNSELECTED, SELECTED, SELECTED_VERTEX, HOVERED}

    /**
     * Decides once, at construction, which element a delete request on srcElem acts on; a null
     * concerned element means deletion is refused.
     */
    public static class ElementDeletionRights
    {
        private RvDEElement m_srcElement;

        public RvDEElement getConcernedElementForDeletion()
        {
            return m_concernedElementForDeletion;
        }

        private RvDEElement m_concernedElementForDeletion;

        /**
         * Default refusal message; hasGroupDeletionRight replaces it when a trihedron in use
         * blocks the deletion.
         */
        protected String m_cannotDeleteSMS = RvTranslation.getString("MySurveyAppState.ttc.deleteUnauthorized");
        public boolean allowDelete()
        {
            if(m_concernedElementForDeletion != null)
                return true;
            return false;
        }
        public boolean allowDeleteContent()
        {
            if(m_concernedElementForDeletion == null)
                return false;
            // Content deletion is refused for items and for anything in an assembly, so it applies
            // only to non-item elements outside assemblies.
            if(m_concernedElementForDeletion instanceof RvDEItem)
                return false;
            return !m_concernedElementForDeletion.isOrBelongsToAssembly();
        }
        public ElementDeletionRights(RvDEElement srcElem)
        {
            m_srcElement = srcElem;
            m_concernedElementForDeletion = null;
            if(m_srcElement == null)
                return;
            RvProject project = srcElem.getRelatedProject();
            if(project != null )
            {
                // While the related project is not loaded nothing is marked for deletion, so
                // allowDelete() returns false; a null project does not block the checks.
                if(!project.isLoaded()) return;
            }
            // Order matters: the group check runs first and may already pick the assembly root,
            // and the item check can then overwrite it with the source element when the item
            // allows operation 4.
            hasGroupDeletionRight();
            hasItemDeletionRight();
        }

        private boolean hasItemDeletionRight()
        {
            if(
                    (m_srcElement) instanceof RvDEItem
                    )
            {
                RvDEItem item = (RvDEItem)m_srcElement;
                if(
                        (m_srcElement) instanceof RvPovItem
                        )
                {
                    RvPovItem pov = (RvPovItem) m_srcElement;
                    // A point-of-view item can only be deleted while the current state is in
                    // editor mode; ifCurrent falls back to false.
                    if (
                            !ifCurrent(RvAppState::getEditorMode,false)
                            ) return false;
                }
                // Nothing can be deleted while the current state is in create mode, since the
                // element being drawn is still in progress.
                if( !RvAppState.getCurrent().createMode()//we are not drawing (e.g. a surface)
                        && item.allowsOperation((byte) 4) )
                {
                    m_concernedElementForDeletion = m_srcElement;
                }
            }
            return allowDelete();
        }

        private boolean hasGroupDeletionRight()
        {
            if(hasAssemblyDeletionRight())
                return true;
            if(
                    (m_srcElement) instanceof RvDEItemGroup
                    )
            {
                RvDEItemGroup srcGroup  = (RvDEItemGroup)m_srcElement;
                // A group holding the trihedron of the current coordinate system keeps the element
                // null and only changes the message, so allowDelete() stays false.
                if(hasTrihedronInUse(srcGroup))
                    m_cannotDeleteSMS = RvTranslation.getString("MySurveyAppState.ttc.deleteTriadInUse");
                else if(srcGroup
                        .enableDelete()
                )
                {
                    m_concernedElementForDeletion = m_srcElement;
                }
            }
            return allowDelete();
        }
        private boolean hasAssemblyDeletionRight()
        {
            // For an element that is or belongs to an assembly, deletion targets the assembly
            // root, not the element itself; the root is cast to RvDEItemGroup and that cast fails
            // if it is another type.
            if(m_srcElement.isOrBelongsToAssembly())
            {
                RvDEItemGroup srcGroup  = (RvDEItemGroup)m_srcElement
                        .getAssemblyRoot();
                if(srcGroup
                        .enableDelete()
                )
                {
                    m_concernedElementForDeletion = srcGroup;
                }
            }
            return allowDelete();
        }
        private boolean hasTrihedronInUse(RvDEItemGroup group)
        {
            /**
             * Check first that group corresponds to currentCS,
             * and if there is a trihedron in group
             * and if trihedron is not free for manipulation
             */
            RvCoordinateSystem cs =  RvSelectionManager.getCurrent() != null ? RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem() : null;
            // Without a current selection manager or coordinate system there is nothing to compare
            // against, so the trihedron is treated as not in use and deletion stays possible.
            if(cs == null) return false;
            RvProjectManager.getCurrent().getAllProjectCoordinateSystems(true);
            for(IRvCoordinateSystem item : RvProjectManager.getCurrent().getAllProjectCoordinateSystems(true))
            {
                // Names are compared with == so this matches only when both refer to the same
                // String instance; equal text held in distinct String objects does not match.
                if(item.getSystemName() == cs.getSystemName())
                {
                    if(item instanceof RvTrihedronItem)
                    {

                        RvTrihedronItem trihedron = (RvTrihedronItem) item;
                        RvDEItemGroup parent = trihedron.getGroup();
                        // Walks up from the trihedron's group through every ancestor, so a
                        // trihedron nested anywhere below the group still blocks deleting it; the
                        // loop ends when an ancestor's parent is null.
                        while(parent != null)
                        {
                            if(parent == group)
                                return ! trihedron.allowsOperation((byte) 4);
                            parent = parent.getParent();
                        }
                    }
                }

            }
            return false;
        }



    }

    public enum DrawingStyle
    {
        HEDGE, FILLED, FILLED_AND_HEDGE, ROUNDED, SQUARED
    }
}
